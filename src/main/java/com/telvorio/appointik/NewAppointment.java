/*
 * Books a new appointment for a patient whose details arrive as intent extras, or moves an
 * existing appointment when started with source "reschedule", and then notifies the patient.
 * onCreate reads the extras, wires the date and time pickers, and starts one-shot reads that fill
 * the doctor, consultant and reason lists from the signed-in user's Firebase tree. It also keeps a
 * live listener on the clinic profile, which supplies the plan code, SMS credits, counters,
 * switches and clinic details that the rest of the class reads from fields. The save button either
 * writes a full Appointment under a freshly pushed key or updates seven children of the existing
 * key. It then calls sendSMSMethod, notifyConsultantSMS, sendWhatsAppNotification and
 * sendEventNotification as the profile switches allow. sendSMSMethod always runs before
 * notifyConsultantSMS, which reuses the unicode and dltTEID values it leaves behind.
 */
package com.telvorio.appointik;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.SmsObject;
import com.telvorio.appointik.utils.Msg91HTTPSend;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class NewAppointment extends AppCompatActivity {

    private static final String TAG = "New Appointment";
    /**
     * Starts at 1, and sendSMSMethod only ever sets it to 0, for English, an unknown language or
     * no language. Once it is 0 it stays 0 for the rest of this activity, and notifyConsultantSMS
     * passes the same value on.
     */
    private int unicode = 1; // flag to check if sms uses english / numeric / special char / unicode
    /**
     * mSMSID is passed as the sender argument of every SmsObject built here. sendSMSMethod sets
     * dltTEID only in the free, pay-as-you-go and subscription branches. The other branches, and
     * notifyConsultantSMS, send whatever value an earlier call left, which is empty on the first
     * send.
     */
    String mSMSID = "RMARKS", dltTEID = "";
    /**
     * Request code that onActivityResult matches when the calendar insert screen returns.
     */
    private static final int EVENT_REQUEST = 1;
    /**
     * Connection states compared with NetworkChangeReceiver.internetStatus. Only the not-connected
     * value is actually tested in this class.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Plan codes matched against profile.getPlan() in the switches of sendSMSMethod and
     * notifyConsultantSMS. OWN_DEVICE is also forced onto mAccountType whenever the clinic's
     * country code is not "IN".
     */
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;
    /**
     * Status values written into a new Appointment. Only the scheduled and not-generated values
     * are used here.
     */
    private final int APPOINTMENT_SCHEDULED = 0;
    private final int APPOINTMENT_COMPLETED = 1;
    private final int PRESCRIPTION_NOT_GENERATED = 0;
    private final int PRESCRIPTION_GENERATED = 1;
    /**
     * Switch values compared with the profile's getSMS, getEvent and getWhatsApp results, which
     * decide which notifications run after a save.
     */
    private final int SMS_OFF = 0;
    private final int SMS_ON = 1;
    private final int EVENT_OFF = 0;
    private final int EVENT_ON = 1;
    private final int WHATSAPP_OFF = 0;
    private final int WHATSAPP_ON = 1;
    private final long scheduleTime = 0;
    /**
     * Walk-in versus future decides whether a past time triggers a warning and whether any
     * notification is sent. The No/Yes pair is the online-consultation flag, which is stored as
     * the strings "No" and "Yes".
     */
    private RadioButton mRadioWalkIn, mRadioFuture, mRadioNo, mRadioYes;
    private TextView newAppointmentName, newAppointmentMobile;
    private Spinner mDoctorSpinner, mConsultantSpinner;
    private EditText newAppointmentDate, newAppointmentTime;
    private AutoCompleteTextView newAppointmentReason;
    private LinearLayout newAppointmentLayout;
    private TextView mProfileAlertTextView;
    private CheckBox mConsultantNotify;
    private Button mAppointmentSaveButton;
    /**
     * mReceiptNumber holds the stored receipt number plus one, ready for the next new appointment.
     * mSMSCreditsAvailable and smsCount are local copies of profile counters that the increment
     * and decrement helpers change and write back.
     */
    private int mAccountType, mReceiptNumber, mSMSCreditsAvailable, smsCount;
    /**
     * mPlanEndDate, in milliseconds, is compared with currentCalendar to gate writes and sends.
     * profileLastUpdated is fixed when the screen opens and is written as lastUpdated with every
     * profile update from this screen.
     */
    private long mPlanEndDate,profileLastUpdated;
    // variable to track event changes to EditText fields
    private boolean mAppointmentHasChanged = false;
    /**
     * myCalendar holds the chosen appointment instant. currentCalendar is "now" frozen at
     * onCreate, so every past-time and validity check compares against the moment the screen
     * opened, not the moment of saving. apntPrevDayCalendar is rebuilt on each sendSMSMethod call.
     */
    private Calendar myCalendar, currentCalendar,tomorrowEODCalendar,apntPrevDayCalendar;
    /**
     * OCFlag is the online-consultation value read from extras, and newAppointmentOC is the value
     * read from the radio buttons at save time. docName and consultantName only preselect the
     * spinners when rescheduling. messageToBeSent is shared by both SMS builders, and each call
     * overwrites it.
     */
    private String newAppointmentOC, OCFlag, appointmentKey, docName, consultantName,messageToBeSent;
    private String consultantMobile, patientRef, patientAddress, selectedConsultant, selectedDoctor;
    /**
     * patientName and sourceActivity start as empty strings, so the trim and equals calls made on
     * them later work even when no extras were passed.
     */
    private String patientMobile, patientEmail, patientKey, patientName = "", sourceActivity = "", clinicMobile, clinicEmail, clinicWebsite;
    private String clinicName, clinicAddress, clinicCountry, clinicCountryCode, clinicLocation, clinicPaymentLink, clinicFootnote, clinicWhatsAppNote;
    /**
     * smsLanguage chooses the message language in both sendSMSMethod and sendWhatsAppNotification.
     * A missing or unknown value falls back to English.
     */
    private String mCurrencySymbol, smsLanguage,oldPID;
    /**
     * Filled only when source is "webrequests". The time seeds myCalendar and the reason prefills
     * the reason field.
     */
    private long webRequestTimeInMillis;
    private String webRequestReason;
    private int patientNumber, patientAgeDays, patientAgeMonths, patientGender;
    private int eventNotify, smsNotify, whatsAppNotify;
    private double patientAge, patientHeight, patientWeight, patientHeadCircum;
    private ArrayAdapter<String> autoCompletionAdapter;
    private ArrayList<String> reasonsArray;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseRefProfile, mDatabaseRefConsultant;
    private FirebaseListAdapter<Appointment> mAppointmentAdapter;
    /**
     * Kept in a field so that onPause can remove this exact listener instance.
     */
    private ValueEventListener profileListener;
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * mDatabaseReference starts at the database root. onCreate repoints it to the user's
     * appointments node, and every appointment read and write in this class goes through that
     * node.
     */
    private DatabaseReference mDatabaseReference, mDoctorDbRef;

    // OnTouchListener that listens for any user touches on a View, implying that they are modifying
    // the view, and we change the mAppointmentHasChanged boolean to true.
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Any touch on one of the watched views counts as an edit. onBackPressed and the Up
            // button use this flag to decide whether to ask before leaving.
            mAppointmentHasChanged = true;
            // Returning false leaves the event unconsumed, so the date and time fields still get
            // their clicks and open their pickers.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_appointment);

        // Get the instance of the Firebase database
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Temporary root reference. It is replaced below by the user's appointments node once the
        // user id is known.
        mDatabaseReference = mFirebaseDatabase.getReference();
        mRadioWalkIn = findViewById(R.id.radio_walk_in);
        mRadioFuture = findViewById(R.id.radio_future);
        mRadioNo = findViewById(R.id.oc_radio_no);
        mRadioYes = findViewById(R.id.oc_radio_yes);
        newAppointmentName = findViewById(R.id.new_appointment_name_view);
        newAppointmentMobile = findViewById(R.id.new_appointment_mobile_view);
        mDoctorSpinner = findViewById(R.id.doctor_spinner);
        mConsultantSpinner = findViewById(R.id.consultant_spinner);
        newAppointmentDate = findViewById(R.id.new_appointment_date);
        newAppointmentTime = findViewById(R.id.new_appointment_time);
        newAppointmentReason = findViewById(R.id.new_appointment_reason_edittext);
        newAppointmentLayout = findViewById(R.id.new_appointment_layout);
        mConsultantNotify = findViewById(R.id.consultant_notify_checkbox);
        mAppointmentSaveButton = findViewById(R.id.appointment_save_button);
        mProfileAlertTextView = findViewById(R.id.clinic_profile_alert);

        // This only warns. Nothing in onCreate stops or waits because the device is offline.
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED)
            showSnackBar();

        // Only these five views mark the screen as changed. The radio buttons and the consultant
        // checkbox do not set the flag.
        mDoctorSpinner.setOnTouchListener(mTouchListener);
        mConsultantSpinner.setOnTouchListener(mTouchListener);
        newAppointmentDate.setOnTouchListener(mTouchListener);
        newAppointmentTime.setOnTouchListener(mTouchListener);
        newAppointmentReason.setOnTouchListener(mTouchListener);


        // For a new appointment, the current instant is the default slot until a picker or a
        // web-request time changes it.
        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        // Captured once, so every profile update written from this screen carries this same
        // lastUpdated value.
        profileLastUpdated = currentCalendar.getTimeInMillis();
        // Reminder SMS are only scheduled for appointments after 23:59:59 tomorrow. An appointment
        // tomorrow at 18:00 gets no reminder, while one the day after gets one. The millisecond
        // part is left as it was at opening.
        tomorrowEODCalendar = Calendar.getInstance();
        tomorrowEODCalendar.add(Calendar.DATE,1); // Add +1 day from current day
        tomorrowEODCalendar.set(Calendar.HOUR_OF_DAY,23);
        tomorrowEODCalendar.set(Calendar.MINUTE,59);
        tomorrowEODCalendar.set(Calendar.SECOND,59);

        // setting up according to the intent extras

        Bundle extras = getIntent().getExtras();
        // Without extras, every patient field keeps its default and sourceActivity stays empty,
        // which the save button treats as a new appointment.
        if (extras != null) {
            // getting the information from intent extras
            if (extras.get("source") != null)
                sourceActivity = (String) extras.get("source");
            // String extras are read by key with no check, so a missing name, mobile, email,
            // reference or address simply becomes null.
            patientName = (String) extras.get("name");
            newAppointmentName.setText(patientName);
            patientMobile = (String) extras.get("mobile");
            newAppointmentMobile.setText(patientMobile);
            patientKey = (String) extras.get("patientkey");
            patientEmail = (String) extras.get("email");
            patientRef = (String) extras.get("patientref");
            patientAddress = (String) extras.get("address");
            // Numeric extras default to 0 when absent. When present, they must be boxed as Integer
            // for the int fields and Double for the double fields, because these casts unbox and
            // throw ClassCastException on any other type.
            if (extras.get("gender") != null)
                patientGender = (int) extras.get("gender");
            else
                patientGender = 0;

            if (extras.get("patientnumber") != null)
                patientNumber = (int) extras.get("patientnumber");
            else
                patientNumber = 0;

            oldPID = (String) extras.get("oldpid");

            if (extras.get("age") != null)
                patientAge = (double) extras.get("age");
            else
                patientAge = 0.0;

            if (extras.get("months") != null)
                patientAgeMonths = (int) extras.get("months");
            else
                patientAgeMonths = 0;

            if (extras.get("days") != null)
                patientAgeDays = (int) extras.get("days");
            else
                patientAgeDays = 0;

            if (extras.get("height") != null)
                patientHeight = (double) extras.get("height");
            else
                patientHeight = 0.0;

            if (extras.get("weight") != null)
                patientWeight = (double) extras.get("weight");
            else
                patientWeight = 0.0;

            if (extras.get("headcircum") != null)
                patientHeadCircum = (double) extras.get("headcircum");
            else
                patientHeadCircum = 0.0;

            // When re-scheduling, set the layout fields from the existing appointment
            if (sourceActivity.equals("reschedule")) {
                // appointmentKey names the existing node that the save button updates in place
                // instead of creating a new one.
                appointmentKey = (String) extras.get("appointmentkey");
                // Bring the old values retrieved via intent extras into the layout elements
                docName = (String) extras.get("doctor");
                consultantName = (String) extras.get("consultant");
                // When millis is absent, myCalendar is set to the epoch start. The date and time
                // text below comes from the extras as given and is not reformatted from
                // myCalendar, so the two can differ until a picker is used.
                long millis = 0;
                if (extras.get("millis") != null)
                    millis = (long) extras.get("millis");
                myCalendar.setTimeInMillis(millis);
                String date = (String) extras.get("date");
                newAppointmentDate.setText(date);
                String time = (String) extras.get("time");
                newAppointmentTime.setText(time);

                // Any value other than exactly "Yes", including null, selects No.
                OCFlag = (String) extras.get("appoc");
                if (OCFlag != null) {
                    if (OCFlag.equals("Yes"))
                        mRadioYes.setChecked(true);
                    else
                        mRadioNo.setChecked(true);
                } else
                    mRadioNo.setChecked(true);

                String reason = (String) extras.get("reason");
                newAppointmentReason.setText(reason);
                // The button label is the only visible sign that the screen is in reschedule mode.
                mAppointmentSaveButton.setText("Re-schedule"); // name of the button
            }
            // For a web request, only myCalendar is set here. The date and time fields are filled
            // further down by updateDate and updateTime, because this source is not "reschedule".
            if (sourceActivity.equals("webrequests")) {

                // A missing request time gives 0, so the fields then show the epoch start.
                if (extras.get("wrtimeinmillis") != null)
                    webRequestTimeInMillis = (long) extras.get("wrtimeinmillis");
                else
                    webRequestTimeInMillis = 0;

                myCalendar.setTimeInMillis(webRequestTimeInMillis);

                OCFlag = (String) extras.get("wroc");
                if (OCFlag != null) {
                    if (OCFlag.equals("Yes"))
                        mRadioYes.setChecked(true);
                    else
                        mRadioNo.setChecked(true);
                } else
                    mRadioNo.setChecked(true);

                webRequestReason = (String) extras.get("wrreason");
                newAppointmentReason.setText(webRequestReason);

            }
        }

        // Creating references in the Firebase Database
        try {
            // All four references sit under users/{uid}. requireNonNull throws when no user is
            // signed in, and the catch only logs it. The references then keep their earlier
            // values: null for three of them, and the root for mDatabaseReference.
            mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("profile");
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");
            mDoctorDbRef = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("doctors");
            mDatabaseRefConsultant = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("consultants");
        } catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference" + e);
        }

        // These three calls only start one-shot reads. Their results arrive later and fill the
        // spinners and the reason suggestions asynchronously.
        setupDoctorSpinner();
        setupConsultantSpinner();
        setupReasonsAutoCompletionAdapter();

        // sourceActivity is never null here, since it starts empty and only non-null extras are
        // assigned to it. In effect, rescheduled appointments keep the text from the extras and
        // every other case shows myCalendar formatted.
        if (sourceActivity != null) {
            if (!sourceActivity.equals("reschedule")) {
                updateDate();
                updateTime();
            }
        }

        // Defining date "picker" event for the date field
        DatePickerDialog.OnDateSetListener onDate = (view, year, month, day) -> {
            // Picker months are 0-based like Calendar's, so they are copied as they are, and the
            // hour and minute stay unchanged. Changing the date does not rerun
            // checkDuplicateAppointments; only the time picker does.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            updateDate();
        };

        // Assigning onDate function to the date text box
        newAppointmentDate.setOnClickListener(view -> new DatePickerDialog(NewAppointment.this, onDate, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());

        // Defining time "picker" event for the time field
        TimePickerDialog.OnTimeSetListener onTime = (view, hour, minute) -> {
            // Seconds and milliseconds keep whatever myCalendar already had, which is the
            // screen-opening moment for a new appointment. The duplicate check then queries the
            // whole picked minute.
            myCalendar.set(Calendar.HOUR_OF_DAY, hour);
            myCalendar.set(Calendar.MINUTE, minute);
            updateTime();
            checkDuplicateAppointments();
        };

        // Assigning onTime function to the time text box
        newAppointmentTime.setOnClickListener(view -> new TimePickerDialog(NewAppointment.this, onTime, myCalendar
                .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),
                false).show());

        // A live listener. It fires once with the current profile and again after every profile
        // write, including the receipt and SMS counter updates made by this screen, so the fields
        // below are refreshed from the stored values each time.
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Get Profile object and use the values to update the UI
                Profile profile = dataSnapshot.getValue(Profile.class);
                if (profile != null){
                    mAccountType = profile.getPlan();
                    mReceiptNumber = profile.getReceiptNumber();
                    // This is the receipt number that the next new appointment will use. A stored
                    // value of 41 gives 42. Saving writes 42 back, which refires this listener and
                    // prepares 43 for any later save.
                    mReceiptNumber += 1;
                    mPlanEndDate = profile.getPlanEndDate();
                    clinicName = profile.getProfileName();
                    clinicAddress = profile.getAddress();
                    clinicCountry = profile.getCountryNameCode();
                    clinicCountryCode = profile.getCountryCode();
                    mCurrencySymbol = profile.getCurrencySymbol();
                    clinicMobile = profile.getMobileNumber();
                    clinicEmail = profile.getEmail();
                    clinicWebsite = profile.getWebsite();
                    clinicLocation = profile.getLocationLink();
                    clinicPaymentLink = profile.getPaymentLink();
                    clinicWhatsAppNote = profile.getWhatsAppNote();
                    clinicFootnote = profile.getFootnote();
                    smsLanguage = profile.getLang();
                    smsCount = profile.getSmsCount();
                    mSMSCreditsAvailable = profile.getCreditsAvailable();
                    smsNotify = profile.getSMS();
                    eventNotify = profile.getEvent();
                    whatsAppNotify = profile.getWhatsApp();
                    if (profile.getSMSID() != null){
                        mSMSID = profile.getSMSID();
                        mSMSID = "RMARKS";
                    }

                    // A clinic name of a single space counts as missing. The save button is
                    // enabled only in the else branch, so until a usable profile arrives it stays
                    // in whatever state the layout gives it.
                    if (clinicName.equals(" ")) {
                        clinicProfileMissing();
                    }
                    else{
                        mAppointmentSaveButton.setEnabled(true); // Enable save button
                    }
                }
                else
                    clinicProfileMissing();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Getting Profile failed, log a message
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };

        // Removed again in onPause. While attached, it keeps the plan, credits and counters in
        // step with the database.
        mDatabaseRefProfile.addValueEventListener(profileListener);

        // A Spinner also reports its initial selection after the adapter is set, and it reports
        // the reschedule preselection too. The placeholder is skipped, and any other name starts
        // an asynchronous lookup that fills consultantMobile.
        mConsultantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getSelectedItem is read from the spinner itself rather than from position, so
                // the lookup uses the displayed consultant name.
                selectedConsultant = mConsultantSpinner.getSelectedItem().toString();
                if (!selectedConsultant.equals("Select Consultant"))
                    getConsultantMobile(selectedConsultant);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The save flow branches on sourceActivity. Reschedule updates the existing node, and
        // everything else, including web requests, creates a new appointment. Each branch may end
        // with notifications.
        mAppointmentSaveButton.setOnClickListener(v -> {

            // Offline only triggers the warning. The writes below still run.
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED)
                showSnackBar();

            // Set the selectedDoctor and selectedConsultant values
            try {
                // Both the placeholder and a spinner with no items (getSelectedItem returns null,
                // so toString throws and the catch runs) end up as an empty doctor name.
                selectedDoctor = mDoctorSpinner.getSelectedItem().toString();
                if (selectedDoctor.equals("Select Doctor"))
                    selectedDoctor = "";
            } catch (Exception e) {
                selectedDoctor = "";
            }
            try {
                selectedConsultant = mConsultantSpinner.getSelectedItem().toString();
                if (selectedConsultant.equals("Select Consultant"))
                    selectedConsultant = "";
            } catch (Exception e) {
                selectedConsultant = "";
            }
            // The flag is stored as a string, "No" when No is checked and "Yes" otherwise.
            // sendSMSMethod and sendWhatsAppNotification compare it with "Yes".
            if (mRadioNo.isChecked())
                newAppointmentOC = "No";
            else
                newAppointmentOC = "Yes";

            if (sourceActivity != null) {
                if (sourceActivity.equals("reschedule")) {
                    // Only these seven children change. Patient data, status and receipt number
                    // keep their stored values.
                    Map<String, Object> appointmentRescheduleUpdates = new HashMap<>();
                    appointmentRescheduleUpdates.put("date", newAppointmentDate.getText().toString());
                    appointmentRescheduleUpdates.put("time", newAppointmentTime.getText().toString());
                    appointmentRescheduleUpdates.put("doctorName", selectedDoctor);
                    appointmentRescheduleUpdates.put("consultantName", selectedConsultant);
                    appointmentRescheduleUpdates.put("timeInMillis", myCalendar.getTimeInMillis());
                    appointmentRescheduleUpdates.put("onlineConsultation", newAppointmentOC);
                    appointmentRescheduleUpdates.put("reason", newAppointmentReason.getText().toString());
                    // check if date & time of appointment is in the past
                    if (myCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Appointment date and time is in the past. Continue?");
                        builder.setCancelable(false);
                        builder.setNegativeButton("No", null);
                        // Confirming a past reschedule writes the update and closes the screen
                        // without any SMS, WhatsApp or calendar step.
                        builder.setPositiveButton("Yes", (dialog, which) -> {
                            try {
                                // updateChildren runs asynchronously. The catch covers only
                                // exceptions thrown while starting the write, not a failure
                                // reported later by the database.
                                mDatabaseReference.child(appointmentKey).updateChildren(appointmentRescheduleUpdates);
                                Toast.makeText(this, "Appointment re-scheduled ... ", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.d(TAG, "Error updating appointment! " + e);
                            }
                            finish();
                        });
                        builder.show();
                    } else {
                        try {
                            mDatabaseReference.child(appointmentKey).updateChildren(appointmentRescheduleUpdates);
                            Toast.makeText(this, "Appointment re-scheduled ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error updating appointment! " + e);
                        }
                        if (smsNotify == SMS_ON) {
                            // For any country code other than "IN", the plan field itself is
                            // replaced by OWN_DEVICE. That means notifyConsultantSMS and any later
                            // send from this screen also go through the phone's SMS app.
                            if (!clinicCountry.equals("IN"))
                                mAccountType = OWN_DEVICE;
                            if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                                // Send SMS to Patient
                                sendSMSMethod(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                                // Sends SMS to Consultant if one is selected and Notify Consultant box is checked
                                if (selectedConsultant != null) {
                                    // selectedConsultant is empty when the placeholder was chosen,
                                    // so a consultant SMS needs a real consultant plus the ticked
                                    // checkbox. consultantMobile comes from the earlier
                                    // asynchronous lookup.
                                    if (mConsultantNotify.isChecked() && !selectedConsultant.equals(""))
                                        notifyConsultantSMS(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                                }
                            }
                        }

                        // WhatsApp and the calendar step run after the SMS step, and each may open
                        // another app on top of this screen.
                        if (whatsAppNotify == WHATSAPP_ON)
                            sendWhatsAppNotification(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                        // When events are on, sendEventNotification leaves the screen through its
                        // dialog buttons or the calendar result. finish is called directly only
                        // when events are off.
                        if (eventNotify == EVENT_ON)
                            sendEventNotification();
                        else
                            finish();
                    }
                } else {
                    // Create and add a new Appointment
                    Appointment appointment = new Appointment(null, APPOINTMENT_SCHEDULED,
                            PRESCRIPTION_NOT_GENERATED, mReceiptNumber, patientKey, patientName,
                            patientMobile, patientEmail, patientRef, patientAddress, patientGender, patientNumber, oldPID, patientAge, patientAgeMonths,
                            patientAgeDays, patientHeight, patientWeight, patientHeadCircum, selectedDoctor, selectedConsultant,
                            myCalendar.getTimeInMillis(), newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString(),
                            newAppointmentOC, newAppointmentReason.getText().toString(), "",
                            "", "", "", "",
                            "", "", "", "",
                            "", "", null, null,
                            0, 0, 0, 0, 0,
                            clinicCountry, mCurrencySymbol, "", false, "",
                            "", "", "", "", clinicFootnote);

                    // Set the key for appointment
                    appointment.setAppointmentKey(mDatabaseReference.push().getKey());
                    // push().getKey() creates a unique key locally and writes nothing. The
                    // past-time warning applies only to future bookings, so a walk-in earlier than
                    // the opening time is saved without asking.
                    if (myCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis() && mRadioFuture.isChecked()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Appointment date and time is in the past. Continue?");
                        builder.setCancelable(false);
                        builder.setNegativeButton("No", null);
                        builder.setPositiveButton("Yes", (dialog, which) -> {
                            try {
                                // An expired plan skips both the appointment and the receipt write
                                // and shows a toast, but the screen still closes.
                                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                                    mDatabaseReference.child(appointment.getAppointmentKey()).setValue(appointment);
                                    Toast.makeText(this, "Appointment scheduled ... ", Toast.LENGTH_SHORT).show();
                                    // Update last receipt number in Profile
                                    Map<String, Object> profileUpdates = new HashMap<>();
                                    // The receipt counter is stored only together with an
                                    // appointment that was actually written, which keeps it in
                                    // step with the receipt numbers in use.
                                    profileUpdates.put("receiptNumber", mReceiptNumber);
                                    profileUpdates.put("lastUpdated", profileLastUpdated);
                                    mDatabaseRefProfile.updateChildren(profileUpdates);
                                } else {
                                    Toast.makeText(this, "Plan validity has expired! Please renew.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "Error creating appointment! " + e);
                            }
                            finish();
                        });
                        builder.show();
                    } else {
                        try {
                            // The same validity gate as in the dialog path. An expired plan writes
                            // nothing here either.
                            if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                                mDatabaseReference.child(appointment.getAppointmentKey()).setValue(appointment);
                                Toast.makeText(this, "Appointment scheduled ... ", Toast.LENGTH_SHORT).show();
                                // Update last receipt number in Profile
                                Map<String, Object> profileUpdates = new HashMap<>();
                                profileUpdates.put("receiptNumber", mReceiptNumber);
                                profileUpdates.put("lastUpdated", profileLastUpdated);
                                mDatabaseRefProfile.updateChildren(profileUpdates);
                            } else {
                                Toast.makeText(this, "Plan validity has expired! Please renew.", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Error creating appointment! " + e);
                        }
                        // Notifications for a new appointment need the matching switch, a future
                        // booking and a valid plan. Walk-ins never trigger SMS, WhatsApp or a
                        // calendar event.
                        if (smsNotify == SMS_ON && mRadioFuture.isChecked() && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                            if (!clinicCountry.equals("IN"))
                                mAccountType = OWN_DEVICE;
                            if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                                // Send SMS to Patient
                                sendSMSMethod(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                                // Sends SMS to Consultant if one is selected and Notify Consultant box is checked
                                if (selectedConsultant != null) {
                                    if (mConsultantNotify.isChecked() && !selectedConsultant.equals(""))
                                        notifyConsultantSMS(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                                }
                            }
                        }
                        if (whatsAppNotify == WHATSAPP_ON && mRadioFuture.isChecked() && mPlanEndDate > currentCalendar.getTimeInMillis())
                            sendWhatsAppNotification(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());

                        // With events off, or for walk-ins, the screen closes right after saving
                        // and the other notifications.
                        if (eventNotify == EVENT_ON && mRadioFuture.isChecked() && mPlanEndDate > currentCalendar.getTimeInMillis())
                            sendEventNotification();
                        else
                            finish();
                    }
                }
            }

        });
    }

    /**
     * Shows how many stored appointments fall in the same minute as myCalendar. A pick of 10:30
     * queries from 10:30:00 to 10:30:59 on that day, with both ends keeping myCalendar's
     * millisecond part.
     */
    private void checkDuplicateAppointments() {
        long timeInMillis = myCalendar.getTimeInMillis();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(timeInMillis);
        start.set(Calendar.SECOND,0);
        long startingTimeInMillis = start.getTimeInMillis();
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(timeInMillis);
        end.set(Calendar.SECOND,59);
        long endingTimeInMillis = end.getTimeInMillis();
        // The query orders appointments by their stored timeInMillis, so only nodes holding that
        // child can match the range.
        Query query = mDatabaseReference
                .orderByChild("timeInMillis").startAt(startingTimeInMillis).endAt(endingTimeInMillis);

        // The builder needs a layout, but populateView draws nothing and the adapter is never
        // attached to a view. It is used only for its live count. The lifecycle owner lets
        // FirebaseUI start and stop listening together with this activity.
        FirebaseListOptions<Appointment> options = new FirebaseListOptions.Builder<Appointment>()
                .setLayout(R.layout.list_item_app)
                .setLifecycleOwner(this)
                .setQuery(query, Appointment.class)
                .build();

        // A new adapter is created on every time pick, and the latest one is the one whose count
        // is read.
        mAppointmentAdapter = new FirebaseListAdapter<Appointment>(options) {
            @Override
            protected void populateView(View v, Appointment model, int position) {
            }

            @Override
            public void onDataChanged() {
                // Called each time there is a new data snapshot.

                int count = mAppointmentAdapter.getCount();
                // When rescheduling to the same minute, the appointment being moved is counted
                // too, because it is still stored at that time.
                if (count > 0) {
                    String appointmentsCount = count + " appointment(s) found at this slot!";
                    TextView duplicateAppsTextView = findViewById(R.id.new_appointment_duplicates);
                    duplicateAppsTextView.setText(appointmentsCount);
                } else {
                    TextView duplicateAppsTextView = findViewById(R.id.new_appointment_duplicates);
                    duplicateAppsTextView.setText("");
                }
            }
        };

    }

    /**
     * Reads users/{uid}/frequentTerms/reasons once, ordered by each child's reason value, and
     * offers those strings as suggestions in the reason field.
     */
    private void setupReasonsAutoCompletionAdapter() {

        DatabaseReference frequentTermsDbRef = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("frequentTerms").child("reasons");

        frequentTermsDbRef.orderByChild("reason").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Each child contributes its "reason" string in query order. Duplicates
                        // are kept, since ArrayList does not filter them.
                        reasonsArray = new ArrayList<>();
                        for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                            String reason = snapshot.child("reason").getValue(String.class);
                            reasonsArray.add(reason);
                        }
                        autoCompletionAdapter = new ArrayAdapter<>(NewAppointment.this, android.R.layout.select_dialog_item, reasonsArray);
                        // Suggestions appear once two characters have been typed.
                        newAppointmentReason.setThreshold(2);
                        newAppointmentReason.setAdapter(autoCompletionAdapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                }
        );

    }

    /**
     * A dialog that cannot be cancelled and has a single button, which opens settings and closes
     * this screen. Because the profile listener is live, it can appear again whenever the profile
     * changes while details are still missing.
     */
    private void clinicProfileMissing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Clinic details are missing!");
        builder.setCancelable(false);
        builder.setPositiveButton("GO TO SETTINGS",
                (dialog, id) -> {
                    // The activity is finished after starting settings, so returning from settings
                    // does not come back to this half-filled form.
                    startActivity(new Intent(this, SettingsActivity.class));
                    finish();
                });
        // Set up the alert dialog
        builder.show();
    }

    /**
     * Builds a confirmation text and a day-before reminder text in six languages, picks one pair
     * by smsLanguage, then sends according to mAccountType. Sends go through the phone's SMS app
     * (OWN_DEVICE, and the main message of HYBRID_PLAN4), through the Msg91HTTPSend task (free,
     * pay-as-you-go, subscription) or through SendSMS (reminders, and any other plan code). Every
     * send raises smsCount, and the credit-spending plans also lower creditsAvailable.
     */
    private void sendSMSMethod(String date, String time) {

        String mPatientName; // for checking patient name
        String mClinicName;
        String messageContentEnglish;
        String messageContentEnglishSmartReminderSMS;
        String messageContentKannada;
        String messageContentKannadaSmartReminderSMS;
        String messageContentHindi;
        String messageContentHindiSmartReminderSMS;
        String messageContentMarathi;
        String messageContentMarathiSmartReminderSMS;
        String messageContentSpanish;
        String messageContentSpanishSmartReminderSMS;
        String messageContentPortuguese;
        String messageContentPortugueseSmartReminderSMS;
        String smartReminderSMS;

        // The reminder is scheduled for 19:00:00 on the day before the appointment. An appointment
        // at 10:30 gives a reminder at 19:00 the previous evening, and clone keeps myCalendar
        // itself untouched.
        apntPrevDayCalendar = (Calendar) myCalendar.clone(); // Clone the appointment date calendar object
        apntPrevDayCalendar.add(Calendar.DATE,-1); // subtract -1 day from appointment day
        apntPrevDayCalendar.set(Calendar.HOUR_OF_DAY,19); // Set to 7PM of the day before the appointment
        apntPrevDayCalendar.set(Calendar.MINUTE,0);
        apntPrevDayCalendar.set(Calendar.SECOND,0);

        // patientName defaults to an empty string, so the greeting still forms when no name was
        // passed.
        mPatientName = patientName.trim();
        mClinicName = clinicName.trim();
        messageContentEnglish = "Dear " + mPatientName + ", ";
        // The English text differs between reschedule ("re-scheduled to") and a new booking ("has
        // been confirmed"). Both end with the clinic phone.
        if (sourceActivity.equals("reschedule")) {
            messageContentEnglish += "your appointment at " + mClinicName.trim() + " has been re-scheduled to ";
            messageContentEnglish += date + ", " + time + ". ";
        } else {
            messageContentEnglish += "your appointment at " + mClinicName.trim() + " on ";
            messageContentEnglish += date + ", " + time + " has been confirmed. ";
        }
        messageContentEnglish += "Please call " + clinicMobile + " for any changes.";
        // An online consultation replaces the whole English text, whether or not this is a
        // reschedule. The other languages have no online variant.
        if (newAppointmentOC.equals("Yes"))
        {
            messageContentEnglish = "Dear " + mPatientName + ", ";
            messageContentEnglish += "your appointment at " + mClinicName.trim() + " has been confirmed for ";
            messageContentEnglish += date + ", " + time + ". ";
            messageContentEnglish += "Please be online on your registered WhatsApp number 5 mins before time.";
        }
        // Each language text follows the same parts: greeting, clinic, date and time as shown in
        // the fields, then the clinic phone. For these languages unicode stays as it is.
        messageContentKannada = "ಪ್ರಿಯ " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule"))
            messageContentKannada += "ನಿಮ್ಮ " + mClinicName + " ನಲ್ಲಿನ ಅಪ್ಪೋಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು ";
        else
            messageContentKannada += "ನಿಮ್ಮ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ " + mClinicName + " ನಲ್ಲಿ ";
        messageContentKannada += date + " " + time + " ಗೆ ";
        if (sourceActivity.equals("reschedule"))
            messageContentKannada += "ಬದಲಾಯಿಸಲಾಗಿದೆ. ಮತ್ತೆ ";
        else
            messageContentKannada += "ನಿಗದಿ ಪಡಿಸಲಾಗಿದೆ. ";
        messageContentKannada += "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        // Hindi puts the clinic name before the date only when rescheduling, and after the date
        // and time for a new booking.
        messageContentHindi = "प्रिय " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule"))
            messageContentHindi += mClinicName + " पर आपकी नियुक्ति को ";
        messageContentHindi += date + ", " + time;
        if (sourceActivity.equals("reschedule"))
            messageContentHindi += " पर पुनः अनुसूचित किया गया है।";
        else
            messageContentHindi += " पर " + mClinicName + " पर आपकी नियुक्ति की पुष्टि की गई है। ";
        messageContentHindi += "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        // Marathi message
        messageContentMarathi = "प्रिय " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule")) {
            messageContentMarathi += "तुमची " + mClinicName + " येथे " + date + ", ";
            messageContentMarathi += " अपॉइंटमेंट " + time + " वाजता बदल केली गेली आहे. ";
        }
        else {
            messageContentMarathi += date + ", " + time + " रोजी " + mClinicName;
            messageContentMarathi += " मध्ये तुमची अपॉइंटमेंट निश्चित झाली आहे. ";
        }
        messageContentMarathi += "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        // Spanish message
        messageContentSpanish = "Estimada " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule")) {
            messageContentSpanish += "su cita en " + mClinicName + " ha sido reprogramada para el " + date + ", ";
            messageContentSpanish += time + ". ";
        }
        else {
            messageContentSpanish += "su cita en el " + mClinicName + " el " + date + ", " + time;
            messageContentSpanish += " ha sido confirmada. ";
        }
        messageContentSpanish += "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        // Portuguese Message
        messageContentPortuguese = "Caro " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule")) {
            messageContentPortuguese += "seu compromisso na " + mClinicName + " foi remarcado para " + date + ", ";
            messageContentPortuguese += time + " . ";
        }
        else {
            messageContentPortuguese += "sua consulta no " + mClinicName + " em " + date + ", " + time;
            messageContentPortuguese += "  foi confirmada. ";
        }
        messageContentPortuguese += "Ligue para " + clinicMobile + " para quaisquer alterações .";

        // Smart reminder message bodies, one per language
        messageContentEnglishSmartReminderSMS = "Dear " + mPatientName + ", ";
        // Reminder texts are the same for new and rescheduled appointments and do not depend on
        // the online-consultation flag.
        messageContentEnglishSmartReminderSMS += "this is a reminder for your appointment at ";
        messageContentEnglishSmartReminderSMS += mClinicName + ", " + date + " @ " + time + ". ";
        messageContentEnglishSmartReminderSMS += "Please call " + clinicMobile + " for any changes.";

        // Kannada Smart Reminder SMS
        messageContentKannadaSmartReminderSMS = "ಪ್ರಿಯ " + mPatientName + ", ";
        messageContentKannadaSmartReminderSMS += "ನಾಳೆ " + date + " ನಿಮಗೆ " + mClinicName + "ನಲ್ಲಿ " + time;
        messageContentKannadaSmartReminderSMS += " ಗಂಟೆಗೆ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ ಇದೆ. ";
        messageContentKannadaSmartReminderSMS += "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        // Hindi Smart Reminder SMS
        messageContentHindiSmartReminderSMS = "प्रिय " + mPatientName + ", ";
        messageContentHindiSmartReminderSMS += "यह आपकी नियुक्ति के लिए " + mClinicName;
        messageContentHindiSmartReminderSMS += ", कल " + date + " @ " + time + " पर एक अनुस्मारक है। ";
        messageContentHindiSmartReminderSMS += "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        // Marathi Smart Reminder SMS
        messageContentMarathiSmartReminderSMS = "प्रिय " + mPatientName + ", ";
        messageContentMarathiSmartReminderSMS += "उद्या " + date + " @ " + time;
        messageContentMarathiSmartReminderSMS += " वाजता, " + mClinicName;
        messageContentMarathiSmartReminderSMS += " येथे आपल्या तपासणीसाठी हे एक रिमाइंडर आहे. ";
        messageContentMarathiSmartReminderSMS += "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        // Spanish Smart Reminder SMS
        messageContentSpanishSmartReminderSMS = "Estimada " + mPatientName + ", ";
        messageContentSpanishSmartReminderSMS += "este es un recordatorio para su cita en " + mClinicName;
        messageContentSpanishSmartReminderSMS += ", " + date + " a las " + time + ". ";
        messageContentSpanishSmartReminderSMS += " Por favor llame al " + clinicMobile + " para cualquier cambio.";

        // Portuguese Smart Reminder SMS
        messageContentPortugueseSmartReminderSMS = "Caro " + mPatientName + ", ";
        messageContentPortugueseSmartReminderSMS += "este é um lembrete para sua consulta na " + mClinicName;
        messageContentPortugueseSmartReminderSMS += ", " + date + " às " + time;
        messageContentPortugueseSmartReminderSMS += " Ligue para " + clinicMobile + " para quaisquer alterações.";

        // Only English, the default case and a null language set unicode to 0. The other four
        // languages leave it at its current value.
        if (smsLanguage != null) {
            switch (smsLanguage) {
                case "English":
                    messageToBeSent = messageContentEnglish;
                    smartReminderSMS = messageContentEnglishSmartReminderSMS;
                    unicode = 0;
                    break;
                case "Kannada":
                    messageToBeSent = messageContentKannada;
                    smartReminderSMS = messageContentKannadaSmartReminderSMS;
                    break;
                case "Hindi":
                    messageToBeSent = messageContentHindi;
                    smartReminderSMS = messageContentHindiSmartReminderSMS;
                    break;
                case "Marathi":
                    messageToBeSent = messageContentMarathi;
                    smartReminderSMS = messageContentMarathiSmartReminderSMS;
                    break;
                case "Spanish":
                    messageToBeSent = messageContentSpanish;
                    smartReminderSMS = messageContentSpanishSmartReminderSMS;
                    break;
                case "Portuguese":
                    messageToBeSent = messageContentPortuguese;
                    smartReminderSMS = messageContentPortugueseSmartReminderSMS;
                    break;
                default:
                    messageToBeSent = messageContentEnglish;
                    smartReminderSMS = messageContentEnglishSmartReminderSMS;
                    unicode = 0;
                    break;
            }
        }
        else
        {
            // No SMS language set. English is used by default
            messageToBeSent = messageContentEnglish;
            smartReminderSMS = messageContentEnglishSmartReminderSMS;
            unicode = 0;
        }

        SmsObject smsObject;
        SmsObject smsObjectReminder;
        // mAccountType may already have been replaced by OWN_DEVICE in the save handler for
        // clinics outside "IN".
        switch (mAccountType) {
            case OWN_DEVICE: // Use the phone's native SMS app
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // The number is + country code + mobile with leading zeros removed. The regex
                    // keeps a lone "0", so "0123" with code "44" gives smsto:+44123.
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", messageToBeSent);
                    // If no app can take the intent, nothing opens, yet the counter below still
                    // increases.
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    // Counted as 3 for unicode text and 1 otherwise, whatever the length. No
                    // credits are spent on this plan.
                    if (unicode == 1)
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                } else {
                    Toast.makeText(this, "Error! Validity has expired.", Toast.LENGTH_LONG).show();
                }
                break;

            case PAY_AS_YOU_GO_PLAN:
                // Needs at least one credit and a valid plan. A single send can use up to 3
                // credits.
                if (mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {

                    // The suffix is added before the length check below, so it counts toward the
                    // 159-character limit.
                    messageToBeSent += " RMARKS";

                    // One template id is used for reschedules and another for new bookings. The
                    // online-consultation value then overrides both.
                    if (sourceActivity.equals("reschedule"))
                        dltTEID = "1307161065187340575";
                    else
                        dltTEID = "1307161064834272035";

                    if (newAppointmentOC.equals("Yes"))
                        dltTEID = "1307167380529697947";

                    // Create a SmsObject object
                    smsObject = new SmsObject(messageToBeSent, patientMobile, mSMSID, 0, unicode, dltTEID);

                    // Call the async task to perform actual send
                    new Msg91HTTPSend().execute(smsObject);

                    // Unicode text always counts 3. Other text counts 2 above 159 characters and 1
                    // otherwise, so a 170-character English message counts 2 and a 120-character
                    // one counts 1.
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        int smsSegments;
                        boolean smsSignatureAdded;
                        smsSignatureAdded = messageToBeSent.length() > 159;
                        if (smsSignatureAdded)
                            smsSegments = 2;
                        else
                            smsSegments = 1;
                        incrementTotalSMSCount(smsSegments);
                        decrementAvailableSMSCreditsCount(smsSegments);
                    }
                    Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                    // The reminder goes only for appointments after 23:59:59 tomorrow. Its send
                    // time is passed in seconds (milliseconds divided by 1000), and it reuses the
                    // template id of the main message.
                    if (myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                        smartReminderSMS += " RMARKS";
                        smsObjectReminder = new SmsObject(smartReminderSMS, patientMobile,
                                mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                        new SendSMS().execute(smsObjectReminder);

                        if (unicode == 1) {
                            incrementTotalSMSCount(3);
                            decrementAvailableSMSCreditsCount(3);
                        } else {
                            int smsSegments;
                            boolean smsSignatureAdded;
                            smsSignatureAdded = smartReminderSMS.length() > 159;
                            if (smsSignatureAdded)
                                smsSegments = 2;
                            else
                                smsSegments = 1;
                            incrementTotalSMSCount(smsSegments);
                            decrementAvailableSMSCreditsCount(smsSegments);
                        }
                    }
                }
                else
                    Toast.makeText(this, "Error! Check available credits & Validity", Toast.LENGTH_LONG).show();
                break;

            // The free plan checks neither validity nor credits. Only smsCount changes;
            // creditsAvailable is left alone.
            case FREE_PLAN:
                messageToBeSent += " RMARKS";
                if (sourceActivity.equals("reschedule"))
                    dltTEID = "1307161065187340575";
                else
                    dltTEID = "1307161064834272035";

                if (newAppointmentOC.equals("Yes"))
                    dltTEID = "1307167380529697947";
                // Create a SmsObject object
                smsObject = new SmsObject(messageToBeSent, patientMobile, mSMSID, 0, unicode, dltTEID);

                // Call the async task to perform actual send
                new Msg91HTTPSend().execute(smsObject);
                if (unicode == 1)
                    incrementTotalSMSCount(3);
                else
                    incrementTotalSMSCount(1);

                Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                if (myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                    smartReminderSMS += " RMARKS";
                    smsObjectReminder = new SmsObject(smartReminderSMS, patientMobile,
                            mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                    new SendSMS().execute(smsObjectReminder);

                    if (unicode == 1)
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                }
                break;

            // The subscription plan spends credits as well as counting, and it skips the reminder
            // for online consultations.
            case SUBSCRIPTION_PLAN:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    messageToBeSent += " RMARKS";
                    if (sourceActivity.equals("reschedule"))
                        dltTEID = "1307161065187340575";
                    else
                        dltTEID = "1307161064834272035";

                    if (newAppointmentOC.equals("Yes"))
                        dltTEID = "1307167380529697947";
                    // Create a SmsObject object
                    smsObject = new SmsObject(messageToBeSent, patientMobile, mSMSID, 0, unicode, dltTEID);

                    // Call the async task to perform actual send
                    new Msg91HTTPSend().execute(smsObject);
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        int smsSegments = 0;
                        boolean smsSignatureAdded = false;
                        smsSignatureAdded = messageToBeSent.length() > 159;
                        if (smsSignatureAdded)
                            smsSegments = 2;
                        else
                            smsSegments = 1;
                        incrementTotalSMSCount(smsSegments);
                        decrementAvailableSMSCreditsCount(smsSegments);
                    }

                    Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                    // The reminder is left out for online consultations only in this plan; the
                    // other plans send it whenever the date is late enough.
                    if (!newAppointmentOC.equals("Yes")){
                        if (myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                            smartReminderSMS += " RMARKS";
                            smsObjectReminder = new SmsObject(smartReminderSMS, patientMobile,
                                    mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                            new SendSMS().execute(smsObjectReminder);

                            if (unicode == 1) {
                                incrementTotalSMSCount(3);
                                decrementAvailableSMSCreditsCount(3);
                            } else {
                                int smsSegments = 0;
                                boolean smsSignatureAdded = false;
                                smsSignatureAdded = smartReminderSMS.length() > 159;
                                if (smsSignatureAdded)
                                    smsSegments = 2;
                                else
                                    smsSegments = 1;
                                incrementTotalSMSCount(smsSegments);
                                decrementAvailableSMSCreditsCount(smsSegments);
                            }

                        }
                    }
                }
                else {
                    // Expired subscription: nothing is sent and no counter changes.
                    Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
                    Toast.makeText(this, "Your subscription has expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;

            // The main message goes through the phone's SMS app while the plan is valid. The
            // reminder depends only on available credits, not on the end date checked here, and
            // dltTEID is not set in this branch.
            case HYBRID_PLAN4: // Phone's native SMS app for the message, SMS credits for the smart reminder
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {// check validity
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", messageToBeSent);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    if (unicode == 1)
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                } else {
                    Toast.makeText(this, "Error! Validity has expired.", Toast.LENGTH_LONG).show();
                }
                // The toast about credits also shows for appointments too soon to get a reminder,
                // since the credit check comes first.
                if (mSMSCreditsAvailable > 0) {
                    if (myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                        smartReminderSMS += " RMARKS";
                        smsObjectReminder = new SmsObject(smartReminderSMS, patientMobile,
                                mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000,unicode, dltTEID);
                        new SendSMS().execute(smsObjectReminder);

                        if (unicode == 1) {
                            incrementTotalSMSCount(3);
                            decrementAvailableSMSCreditsCount(3);
                        } else {
                            int smsSegments = 0;
                            boolean smsSignatureAdded = false;
                            smsSignatureAdded = smartReminderSMS.length() > 159;
                            if (smsSignatureAdded)
                                smsSegments = 2;
                            else
                                smsSegments = 1;
                            incrementTotalSMSCount(smsSegments);
                            decrementAvailableSMSCreditsCount(smsSegments);
                        }
                    }

                }
                else
                    Toast.makeText(this, "No SMS credits. Please BUY SMS credits !!", Toast.LENGTH_LONG).show();
                break;

            // Any other plan code sends through SendSMS with no validity or credit check and uses
            // whatever dltTEID was left by an earlier call.
            default:
                messageToBeSent += " RMARKS";
                smsObject = new SmsObject(messageToBeSent, patientMobile, mSMSID, 0, unicode, dltTEID);
                new SendSMS().execute(smsObject);
                if (unicode == 1)
                    incrementTotalSMSCount(3);
                else
                    incrementTotalSMSCount(1);
                Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                if (myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                    smartReminderSMS += " RMARKS";
                    smsObjectReminder = new SmsObject(smartReminderSMS, patientMobile,
                            mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                    new SendSMS().execute(smsObjectReminder);
                    if (unicode == 1)
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                }
                break;
        }

    }

    /**
     * Sends the consultant a fixed English text, so the language setting has no effect here.
     * Consultant and clinic names are trimmed and cut to 30 characters, so a 42-character clinic
     * name keeps only its first 30.
     */
    private void notifyConsultantSMS(String date, String time) {
        // send sms automatically to the consultant
        // Name of the consultant
        int consultantNameLength = Math.min(selectedConsultant.trim().length(), 30);
        // substring(0, n) with n as the smaller of the length and 30 never goes past the end, and
        // an empty name stays empty.
        String mConsultantName = selectedConsultant.trim().substring(0, consultantNameLength);
        // Name of the clinic
        int clinicNameLength = Math.min(clinicName.trim().length(), 30);
        String mClinicName = clinicName.trim().substring(0, clinicNameLength);
        // SMS message is send here:
        messageToBeSent = "Dear " + mConsultantName + ", you have appointment(s) at ";
        messageToBeSent += mClinicName + " on " + date + ", starting from " + time + ". Thank you!";

        // The suffix is also added on the OWN_DEVICE path, where the text goes to the phone's SMS
        // app.
        messageToBeSent += " RMARKS";
        // Create a SmsObject object
        SmsObject smsObject = new SmsObject(messageToBeSent, consultantMobile, mSMSID, 0, unicode, dltTEID);
        // mAccountType, unicode and dltTEID all hold the values that the preceding sendSMSMethod
        // call left.
        switch (mAccountType) {
            case OWN_DEVICE:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // The consultant number is used as stored, with no leading zeros removed,
                    // unlike the patient number.
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + consultantMobile);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", messageToBeSent);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    // Each consultant message counts 1 whatever its length or unicode setting.
                    incrementTotalSMSCount(1);
                }
                else
                    Log.d(TAG, "Own device Plan End Date ----> " + mPlanEndDate);
                break;

            case PAY_AS_YOU_GO_PLAN:
                // Pay-as-you-go spends exactly one credit per consultant message.
                if (mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // Call the async task to perform actual send
                    new SendSMS().execute(smsObject);
                    incrementTotalSMSCount(1);
                    decrementAvailableSMSCreditsCount(1);
                }
                else
                    Log.d(TAG, "Available SMS Credits & validity ----> " + mSMSCreditsAvailable);
                break;

            case SUBSCRIPTION_PLAN:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // Call the async task to perform actual send
                    new SendSMS().execute(smsObject);
                    incrementTotalSMSCount(1);
                }
                else
                    Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
                break;

            case HYBRID_PLAN4:
                // No consultant SMS for this plan
                break;

            // The free plan and any unknown code send with no validity check.
            case FREE_PLAN:
            default:
                // Call the async task to perform actual send
                new SendSMS().execute(smsObject);
                incrementTotalSMSCount(1);
                break;

        }
    }

    /**
     * Looks up the consultant node whose doctorName equals the selected name and stores its mobile
     * number in consultantMobile. The answer arrives asynchronously after the selection.
     */
    private void getConsultantMobile(String consultantName) {
        // Each selection adds a new child listener. If no consultant matches, it never fires and
        // stays attached.
        mDatabaseRefConsultant.orderByChild("doctorName").equalTo(consultantName).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                // With several matches, the first child delivered sets the number before the
                // listener is removed.
                Doctor doctor = dataSnapshot.getValue(Doctor.class);
                // Get consultant mobile number
                consultantMobile = doctor.getMobileNumber();
                // One answer is enough: the next selection adds its own listener
                mDatabaseRefConsultant.orderByChild("doctorName").equalTo(consultantName).removeEventListener(this);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Adds to the local copy and then writes the whole value with lastUpdated. Since the profile
     * listener is live, the write comes back and resets smsCount to the stored value, which is the
     * same number.
     */
    private void incrementTotalSMSCount(int count) {
        try {
            Log.d(TAG, "SMS count before inc " + smsCount);
            smsCount += count;
            Log.d(TAG, "SMS count after inc " + smsCount);
            Map<String, Object> profileUpdates = new HashMap<>();
            profileUpdates.put("smsCount", smsCount);
            profileUpdates.put("lastUpdated", profileLastUpdated);
            // updateChildren changes only these two children and leaves the rest of the profile as
            // it is.
            mDatabaseRefProfile.updateChildren(profileUpdates);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Total SMS count " + e);
        }
    }

    /**
     * Subtracts from the local credit copy and writes the result with lastUpdated. The
     * pay-as-you-go and subscription branches, and the HYBRID_PLAN4 reminder, call it right after
     * sending.
     */
    private void decrementAvailableSMSCreditsCount(int count) {
        try {

            Log.d(TAG, "SMS count before dec " + mSMSCreditsAvailable);
            mSMSCreditsAvailable -= count;
            Log.d(TAG, "SMS count after dec " + mSMSCreditsAvailable);
            Map<String, Object> profileUpdates = new HashMap<>();
            profileUpdates.put("creditsAvailable", mSMSCreditsAvailable);
            profileUpdates.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(profileUpdates);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Available SMS Credits " + e);
        }
    }

    /**
     * Asks whether to add the appointment to a calendar. NO returns to MainActivity, and OKAY
     * opens the calendar insert screen, after which onActivityResult returns to MainActivity.
     */
    private void sendEventNotification() {
        Calendar endTime = (Calendar) myCalendar.clone();
        // The event lasts a fixed 15 minutes from the appointment time.
        endTime.add(Calendar.MINUTE,15);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Send appointment reminder as an Event to Patient?");
        builder.setCancelable(false);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and closes the
        // activities above it. finish closes this one in any case.
        builder.setNegativeButton("NO", (dialog, which) -> {
            // User cancelled the dialog
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        // The description text always stays in English, whatever language the SMS uses.
        builder.setPositiveButton("OKAY", (dialog, which) -> {
            // creating event
            String emailMessage = "Dear " + patientName + ",";
            if (sourceActivity.equals("reschedule"))
                emailMessage += "\n\nYour appointment has been re-scheduled.";
            else
                emailMessage += "\n\nYour appointment has been confirmed.";
            emailMessage += "\n\nIf you want to RE-SCHEDULE or CANCEL the appointment, please contact the clinic.";
            emailMessage += "\n\nThank you!\n";
            emailMessage += clinicName;
            emailMessage += "\nContact No. " + clinicMobile;
            // Appended even when clinicWebsite is null, in which case the text ends with "null".
            emailMessage += "\n" + clinicWebsite;

            // The location is the clinic name and address on two lines.
            String location = clinicName + "\n" + clinicAddress;

            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, myCalendar.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, "Doctor Appointment!")
                    .putExtra(CalendarContract.Events.DESCRIPTION, emailMessage)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                    .putExtra(Intent.EXTRA_EMAIL, patientEmail);
            // When no calendar app resolves, nothing starts and the screen stays open.
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(intent, EVENT_REQUEST);
        });
        builder.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored, so saving or cancelling in the calendar app both lead
        // back to MainActivity.
        if (requestCode == EVENT_REQUEST) { // Returning from the calendar event screen
            Intent appIntent = new Intent(this, MainActivity.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(appIntent);
        }
    }

    /**
     * Builds the patient message like sendSMSMethod but with an English weekday name before the
     * date, appends clinic links while the plan is valid, and opens a WhatsApp link through a
     * chooser.
     */
    private void sendWhatsAppNotification(String apntDate, String apntTime) {
        String whatsAppMessage;

        String messageContentEnglish;
        String messageContentEnglishDay;
        String messageContentKannada;
        String messageContentHindi;
        String messageContentMarathi;
        String messageContentSpanish;
        String messageContentPortuguese;
        String mPatientName;
        String mClinicName;
        String dayOfWeek;
        mPatientName = patientName.trim();
        mClinicName = clinicName.trim();

        // Get the day of week
        int day = myCalendar.get(Calendar.DAY_OF_WEEK);
        // Weekday names are always English, even inside the other language texts. The default case
        // cannot occur for a Calendar field.
        switch (day) {
            case Calendar.SUNDAY:
                dayOfWeek = "Sunday";
                break;
            case Calendar.MONDAY:
                dayOfWeek = "Monday";
                break;
            case Calendar.TUESDAY:
                dayOfWeek = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = "Wednesday";
                break;
            case Calendar.THURSDAY:
                dayOfWeek = "Thursday";
                break;
            case Calendar.FRIDAY:
                dayOfWeek = "Friday";
                break;
            case Calendar.SATURDAY:
                dayOfWeek = "Saturday";
                break;
            default:
                dayOfWeek = "";

        }

// Message body without language check
        messageContentEnglish = "Dear " + patientName.trim() + ", ";
        // The English text is split into a lead and a tail so that the weekday sits between the
        // clinic and the date.
        if (sourceActivity.equals("reschedule")) {
            messageContentEnglish += "your appointment at " + clinicName.trim() + " has been re-scheduled to ";
            messageContentEnglishDay = dayOfWeek + ", " + apntDate + ", " + apntTime + ". Please call " + clinicMobile + " for any changes.";
        } else {
            messageContentEnglish += "your appointment at " + clinicName.trim() + " on ";
            messageContentEnglishDay = dayOfWeek + ", " + apntDate + ", " + apntTime + " has been confirmed. Please call " + clinicMobile + " for any changes.";
        }
        messageContentEnglish = messageContentEnglish + messageContentEnglishDay;

        // As in the SMS text, an online consultation replaces the English message and leaves out
        // the weekday.
        if (newAppointmentOC.equals("Yes"))
        {
            messageContentEnglish = "Dear " + mPatientName + ", ";
            messageContentEnglish += "your appointment at " + mClinicName.trim() + " has been confirmed for ";
            messageContentEnglish += apntDate + ", " + apntTime + ". ";
            messageContentEnglish += "Please be online on your registered WhatsApp number 5 mins before time.";
        }
// Kannada Message
        messageContentKannada = "ಪ್ರಿಯ " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule"))
            messageContentKannada += "ನಿಮ್ಮ " + mClinicName + " ನಲ್ಲಿನ ಅಪ್ಪೋಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು ";
        else
            messageContentKannada += "ನಿಮ್ಮ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ " + mClinicName + " ನಲ್ಲಿ ";
        messageContentKannada += dayOfWeek + ", " + apntDate + " " + apntTime + " ಗೆ ";
        if (sourceActivity.equals("reschedule"))
            messageContentKannada += "ಬದಲಾಯಿಸಲಾಗಿದೆ. ಮತ್ತೆ ";
        else
            messageContentKannada += "ನಿಗದಿ ಪಡಿಸಲಾಗಿದೆ. ";
        messageContentKannada += "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

// Hindi Message

        messageContentHindi = "प्रिय " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule"))
            messageContentHindi += mClinicName + " पर आपकी नियुक्ति को ";
        messageContentHindi += dayOfWeek + ", " + apntDate + ", " + apntTime;
        if (sourceActivity.equals("reschedule"))
            messageContentHindi += " पर पुनः अनुसूचित किया गया है।";
        else
            messageContentHindi += " पर " + mClinicName + " पर आपकी नियुक्ति की पुष्टि की गई है। ";
        messageContentHindi += "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        // Marathi message
        messageContentMarathi = "प्रिय " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule")) {
            messageContentMarathi += "तुमची " + mClinicName + " येथे " + dayOfWeek + ", " + apntDate + ", ";
            messageContentMarathi += " अपॉइंटमेंट " + apntTime + " वाजता बदल केली गेली आहे. ";
        }
        else {
            messageContentMarathi += dayOfWeek + ", " + apntDate + ", " + apntTime + " रोजी " + mClinicName;
            messageContentMarathi += " मध्ये तुमची अपॉइंटमेंट निश्चित झाली आहे. ";
        }
        messageContentMarathi += "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        // Spanish message
        messageContentSpanish = "Estimada " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule")) {
            messageContentSpanish += "su cita en " + mClinicName + " ha sido reprogramada para el " + dayOfWeek + ", " + apntDate + ", ";
            messageContentSpanish += apntTime + ". ";
        }
        else {
            messageContentSpanish += "su cita en el " + mClinicName + " el " + dayOfWeek + ", " + apntDate + ", " + apntTime;
            messageContentSpanish += " ha sido confirmada. ";
        }
        messageContentSpanish += "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        // Portuguese Message
        messageContentPortuguese = "Caro " + mPatientName + ", ";
        if (sourceActivity.equals("reschedule")) {
            messageContentPortuguese += "seu compromisso na " + mClinicName + " foi remarcado para " + dayOfWeek + ", " + apntDate + ", ";
            messageContentPortuguese += apntTime + ". ";
        }
        else {
            messageContentPortuguese += "sua consulta no " + mClinicName + " em " + dayOfWeek + ", " + apntDate + ", " + apntTime;
            messageContentPortuguese += " foi confirmada. ";
        }
        messageContentPortuguese += "Ligue para " + clinicMobile + " para quaisquer alterações .";

        Log.d(TAG, "SMS Language from db --->" + smsLanguage);
        // The selection mirrors sendSMSMethod but has no unicode handling, since WhatsApp has no
        // segment count.
        if (smsLanguage != null) {
            switch (smsLanguage) {
                case "English":
                    whatsAppMessage = messageContentEnglish;
                    break;
                case "Kannada":
                    whatsAppMessage = messageContentKannada;
                    break;
                case "Hindi":
                    whatsAppMessage = messageContentHindi;
                    break;
                case "Marathi":
                    whatsAppMessage = messageContentMarathi;
                    break;
                case "Spanish":
                    whatsAppMessage = messageContentSpanish;
                    break;
                case "Portuguese":
                    whatsAppMessage = messageContentPortuguese;
                    break;
                default:
                    whatsAppMessage = messageContentEnglish;
                    break;
            }
        } else
            whatsAppMessage = messageContentEnglish;

        // An expired plan sends nothing and shows only a toast.
        if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
            // Add website, location, payment link, whatsapp note to whatsAppMessage
            if (clinicWebsite != null)
                if (!clinicWebsite.trim().equals(""))
                    whatsAppMessage += "\nWebsite: " + clinicWebsite;
            if (clinicLocation != null)
                if (!clinicLocation.trim().equals(""))
                    whatsAppMessage += "\nLocation: " + clinicLocation;
            if (clinicPaymentLink != null)
                if (!clinicPaymentLink.trim().equals(""))
                    whatsAppMessage += "\nUPI id/Payment Link: " + clinicPaymentLink;
            if (clinicWhatsAppNote != null)
                if (!clinicWhatsAppNote.trim().equals(""))
                    whatsAppMessage += "\nNote: " + clinicWhatsAppNote;
            // Get the whatsApp contact of the patient
            String phoneNoUpdated = patientMobile.replaceAll("^0+(?!$)", "");
            // The link carries the country code and the number without leading zeros and without a
            // plus sign. The message is URL-encoded with Uri.encode so that line breaks and
            // non-Latin text survive.
            String url = "https://wa.me/" + clinicCountryCode + phoneNoUpdated + "?text=" +
                    Uri.encode(whatsAppMessage);
            Intent intentWhatsApp = new Intent(Intent.ACTION_VIEW);
            intentWhatsApp.setData(Uri.parse(url));
            // The chooser wraps the view intent, but resolveActivity checks the inner intent, so
            // the toast shows only when no app can open the link.
            Intent shareIntent = Intent.createChooser(intentWhatsApp, getResources().getString(R.string.chooser_title));
            PackageManager packageManager = getPackageManager();
            boolean activityStarted = false;
            if (intentWhatsApp.resolveActivity(packageManager) != null) {
                activityStarted = true;
                startActivity(shareIntent);
            }
            if (!activityStarted)
                Toast.makeText(this, "WhatsApp not found!", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
            Toast.makeText(this, "Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes myCalendar as a two-digit day, a three-letter month and a two-digit year. Locale.US
     * keeps the month names in English, whatever the device language.
     */
    private void updateDate() {
        String dateFormat = "dd MMM yy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        newAppointmentDate.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Uses a 12-hour clock with AM/PM, such as 02:05 PM, again with Locale.US.
     */
    private void updateTime() {
        String timeFormat = "hh:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
        newAppointmentTime.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Reads the user's doctors once, ordered by doctorName, and fills the spinner with a
     * placeholder first. On reschedule it then selects the doctor taken from the extras.
     */
    private void setupDoctorSpinner() {
        // reads the doctors once to fill the spinner
        try {
            mDoctorDbRef.orderByChild("doctorName").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // get the input data to a list
                            List<String> sListOfDoctors = new ArrayList<>();
                            // The placeholder stays at position 0, and the save handler turns it
                            // into an empty doctor name.
                            sListOfDoctors.add("Select Doctor");
                            for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                                String doctorName = snapshot.child("doctorName").getValue(String.class);
                                sListOfDoctors.add(doctorName);
                            }
                            // creating adapter for spinner
                            ArrayAdapter<String> doctorSpinnerAdapter = new ArrayAdapter<>(NewAppointment.this,
                                    android.R.layout.simple_spinner_item, sListOfDoctors);
                            // dropdown layout style
                            doctorSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // attaching data adapter to spinner
                            mDoctorSpinner.setAdapter(doctorSpinnerAdapter);

                            // set the doctor spinner preference according to source activity
                            if (sourceActivity != null) {
                                // An empty or null stored doctor selects the placeholder.
                                // getPosition gives -1 for a name that is no longer in the list.
                                if (sourceActivity.equals("reschedule")) {
                                    if (docName != null) {
                                        if (docName.equals(""))
                                            mDoctorSpinner.setSelection(doctorSpinnerAdapter.getPosition("Select Doctor"));
                                        else
                                            mDoctorSpinner.setSelection(doctorSpinnerAdapter.getPosition(docName));
                                    } else
                                        mDoctorSpinner.setSelection(doctorSpinnerAdapter.getPosition("Select Doctor"));
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    }
            );
        } catch (Exception e)
        {
            Log.d(TAG, "Something went wrong while setting up the doctor spinner ----> " + e);
        }

    }

    /**
     * Same pattern as the doctor spinner, read from the consultants node. The selection it makes
     * on reschedule also triggers the consultant mobile lookup.
     */
    private void setupConsultantSpinner() {
        // reads the consultants once to fill the spinner
        try {
            mDatabaseRefConsultant.orderByChild("doctorName").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // get the input data to a list
                            List<String> sListOfConsultants = new ArrayList<>();
                            sListOfConsultants.add("Select Consultant");
                            for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                                String consultantName = snapshot.child("doctorName").getValue(String.class);
                                sListOfConsultants.add(consultantName);
                            }
                            // creating adapter for spinner
                            ArrayAdapter<String> consultantSpinnerAdapter = new ArrayAdapter<>(NewAppointment.this,
                                    android.R.layout.simple_spinner_item, sListOfConsultants);
                            // dropdown layout style
                            consultantSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // attaching data adapter to spinner
                            mConsultantSpinner.setAdapter(consultantSpinnerAdapter);

                            // Here consultantName is the field from the extras. The one inside the
                            // loop above is a local that shadows it.
                            if (sourceActivity != null) {
                                if (sourceActivity.equals("reschedule")) {
                                    if (consultantName != null) {
                                        if (consultantName.equals(""))
                                            mConsultantSpinner.setSelection(consultantSpinnerAdapter.getPosition("Select Consultant"));
                                        else
                                            mConsultantSpinner.setSelection(consultantSpinnerAdapter.getPosition(consultantName));
                                    } else
                                        mConsultantSpinner.setSelection(consultantSpinnerAdapter.getPosition("Select Consultant"));
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    }
            );
        } catch (Exception e)
        {
            Log.d(TAG, "Something went wrong ---> ");
        }

    }

    /**
     * This method is called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        // If the appointment hasn't changed, continue with handling back button press
        if (!mAppointmentHasChanged) {
            // Without touch edits, back works as usual. Otherwise the dialog below decides, and
            // Discard just finishes.
            super.onBackPressed();
            return;
        }

        // Otherwise if there are unsaved changes, setup a dialog to warn the user.
        // Create a click listener to handle the user confirming that
        // changes should be discarded.
        DialogInterface.OnClickListener discardButtonClickListener =
                (dialogInterface, i) -> finish();

        // Show dialog that there are unsaved changes
        showUnsavedChangesDialog(discardButtonClickListener);
    }

    /**
     * Prompt the user to confirm that they want to discard changes
     */
    private void showUnsavedChangesDialog(
            DialogInterface.OnClickListener discardButtonClickListener) {
        // Create an AlertDialog.Builder and set the message, and click listeners
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Discard runs the listener passed in by the caller, while Keep editing only closes the
        // dialog.
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            // User clicked the "Keep editing" button, so dismiss the dialog
            // and continue editing the appointment.
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // After pausing, the plan, credits and counters keep their last values until the
            // screen is created again.
            if (profileListener != null)
                mDatabaseRefProfile.removeEventListener(profileListener);
        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method " + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                // If the appointment hasn't changed, continue with navigating up to parent activity.
                if (!mAppointmentHasChanged) {
                    // navigateUpFromSameTask goes to the parent activity declared for this screen.
                    NavUtils.navigateUpFromSameTask(NewAppointment.this);
                    return true;
                }
                // Otherwise if there are unsaved changes, setup a dialog to warn the user.
                // Create a click listener to handle the user confirming that changes should be discarded.
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialogInterface, i) -> {
                            // User clicked "Discard" button, navigate to parent activity.
                            NavUtils.navigateUpFromSameTask(NewAppointment.this);
                        };
                // Show a dialog that notifies the user they have unsaved changes
                showUnsavedChangesDialog(discardButtonClickListener);
                // Returning true marks the Up press as handled, whether the dialog shows or not.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // method to set information when no internet connection
    private void showSnackBar() {
        // Anchored to the main layout, so it shows as a short bar at the bottom of this screen.
        Snackbar snack = Snackbar.make(newAppointmentLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        snack.show();
    }

}
