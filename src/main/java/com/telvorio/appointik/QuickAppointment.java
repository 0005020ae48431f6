/*
 * Books one appointment from a short form and stores it under the signed-in user's appointments
 * node in the Firebase Realtime Database. In onCreate a profile listener is attached; it copies
 * the clinic details, plan, counters and notification switches into fields and enables the save
 * button, so the save handler depends on those fields already being loaded. On save, the form is
 * checked, an optional new Patient is written first so that its key and number flow into the
 * Appointment, and plan validity then gates the write and the SMS, WhatsApp and calendar
 * follow-ups. Each SMS send writes updated smsCount and creditsAvailable totals back to the
 * profile, and onPause detaches the profile listener.
 */
package com.telvorio.appointik;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.SmsObject;
import com.telvorio.appointik.utils.Msg91HTTPSend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity behind the quick-appointment screen: its save handler, the three notification senders
 * and the counter updaters all share the profile-derived fields below and the single myCalendar
 * holding the chosen slot.
 */
public class QuickAppointment extends AppCompatActivity {

    //constants
    private final static String TAG = "QuickAppointment";
    /**
     * Request code passed to startActivityForResult for the calendar insert; onActivityResult
     * matches it to send the user back to MainActivity.
     */
    private static final int EVENT_REQUEST = 1;
    /**
     * Appointment status codes stored in the record; a booking made here is always saved with
     * APPOINTMENT_SCHEDULED.
     */
    private final int APPOINTMENT_SCHEDULED = 0;
    private final int APPOINTMENT_COMPLETED = 1;
    /**
     * Prescription flags stored in the record; new bookings always carry
     * PRESCRIPTION_NOT_GENERATED.
     */
    private final int PRESCRIPTION_NOT_GENERATED = 0;
    private final int PRESCRIPTION_GENERATED = 1;
    /**
     * Plan codes compared with profile.getPlan() (held in mAccountType); sendSMSMethod switches on
     * them to choose how the SMS goes out and whether credits are charged.
     */
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    /**
     * Also forced into mAccountType by the save handler whenever the clinic country is not "IN",
     * which routes the SMS through the device's own messaging app.
     */
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;

    //Firebase
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;

    //Database References
    private DatabaseReference mDatabaseReference;
    /**
     * Points at users/<uid>/profile; it is read by profileListener and receives every counter
     * update made by this screen.
     */
    private DatabaseReference mDatabaseRefProfile;
    /**
     * Points at users/<uid>/appointments, where each saved Appointment lands under a push() key.
     */
    private DatabaseReference mDBRefAppointments;

    /**
     * Plan code from the profile; it can be overwritten with OWN_DEVICE by the save handler until
     * the listener next fires.
     */
    private int mAccountType;
    /**
     * Plan expiry in epoch milliseconds; every send and the appointment write require it to be
     * later than currentCalendar.
     */
    private long mPlanEndDate;
    /**
     * Stored patient total; createPatientRecord uses it plus one as the new patient's number.
     */
    private int mPatientCount;
    /**
     * Patient number written into the appointment; it stays 0 unless the new-patient checkbox
     * creates a record.
     */
    private int mPatientNumber = 0;

    //UI - declare views
    private CheckBox mNewPatient;
    private EditText newAppointmentName;
    private EditText newAppointmentMobile;
    private EditText newAppointmentDate;
    private EditText newAppointmentTime;
    private AutoCompleteTextView newAppointmentReason;
    /**
     * Enabled from the profile listener once a profile has been read, so saving runs with loaded
     * plan and counter values.
     */
    private Button mAppointmentSaveButton;

    //Profile listener
    private ValueEventListener profileListener;

    //Adapter
    private ArrayAdapter<String> autoCompletionAdapter;

    //calendar
    private Calendar myCalendar;
    /**
     * Captured once in onCreate, so every validity check compares the plan end date with the
     * moment the screen opened, not the moment Save was tapped.
     */
    private Calendar currentCalendar;
    /**
     * Cut-off at 23:59:59 tomorrow; a day-before reminder is sent only for appointments later than
     * this, so a booking for today or tomorrow gets no reminder.
     */
    private Calendar tomorrowEODCalendar;

    //array list
    private ArrayList<String> reasonsArray;

    //counters
    private int mReceiptNumber;

    //profile attributes
    private long profileLastUpdated;
    /**
     * Set to the screen's opening time and written as lastUpdated with every profile update made
     * here.
     */
    private String clinicName;
    private String clinicAddress;
    private String clinicCountry;
    private String clinicCountryCode;
    private String mCurrencySymbol;
    private String clinicMobile;
    private String clinicEmail;
    private String clinicWebsite;
    private String clinicLocation;
    private String clinicPaymentLink;
    private String clinicFootnote;
    private String smsLanguage;

    //patient attributes
    private String patientName;
    private String patientMobile;
    /**
     * Key written into the appointment; it stays "quick" unless createPatientRecord replaces it
     * with a pushed patient key.
     */
    private String patientKey = "quick";

    //patient related data
    private final String patientEmail = ""; private final String patientRef = ""; private final String patientAddress = "";
    /**
     * Fixed blank or zero patient details passed into every Appointment, since this form collects
     * only name, mobile, date, time and reason.
     */
    private final int patientGender = 0; private final String oldPID = ""; private final double patientAge = 0;
    private final int patientAgeMonths = 0; private final int patientAgeDays = 0; private final double patientHeight = 0;
    private final double patientWeight = 0; private final double patientHeadCircum = 0;

    //SMS Related
    private long scheduleTime = 0;
    /**
     * Profile switch for SMS; only SMS_ON together with a valid plan triggers sendSMSMethod.
     */
    private int smsNotify;
    /**
     * Local copy of the profile's total SMS units; incrementTotalSMSCount adds to it and writes
     * the whole value back.
     */
    private int smsCount;
    /**
     * Local copy of the profile's remaining credits; paid routes check it is above zero and
     * decrementAvailableSMSCreditsCount lowers it.
     */
    private int mSMSCreditsAvailable;
    /**
     * 1 for non-English text, which is counted as 3 units per message; sendSMSMethod sets it to 0
     * when the English text is chosen, which counts 1 or 2 units depending on length.
     */
    private int unicode = 1;
    private int SMS_OFF = 0;
    private int SMS_ON = 1;
    /**
     * Sender id and template id packed into each SmsObject; dltTEID stays empty except in the
     * subscription branch, which sets it before building the message.
     */
    String mSMSID = "RMARKS"; String dltTEID = "";

    //event & Whatsapp related
    private int eventNotify;
    private int EVENT_OFF = 0;
    private int EVENT_ON = 1;
    /**
     * Profile switch for WhatsApp; with WHATSAPP_ON and a valid plan the WhatsApp chooser is
     * opened after the SMS step.
     */
    private int whatsAppNotify;
    private int WHATSAPP_OFF = 0;
    private int WHATSAPP_ON = 1;
    /**
     * Set by sendSMSMethod to 19:00:00 on the day before the appointment; its time in seconds
     * schedules the reminder SMS.
     */
    private Calendar apntPrevDayCalendar;
    /**
     * Compared with "reschedule" in every message builder to pick re-scheduled wording; any other
     * value gives confirmation wording.
     */
    private String sourceActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.quick_appointment_layout);

        //GET THE FIREBASE INSTANCE
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Root reference; createPatientRecord builds the patients path from it.
        mDatabaseReference = mFirebaseDatabase.getReference();

        //set the UI componenets
        mNewPatient = findViewById(R.id.new_patient_checkbox);
        newAppointmentName = findViewById(R.id.new_appointment_name_view);
        newAppointmentMobile = findViewById(R.id.new_appointment_mobile_view);
        newAppointmentDate = findViewById(R.id.new_appointment_date);
        newAppointmentTime = findViewById(R.id.new_appointment_time);
        newAppointmentReason = findViewById(R.id.new_appointment_reason_edittext);
        mAppointmentSaveButton = findViewById(R.id.appointment_save_button);

        // Holds the chosen slot, starting at the current moment; both pickers edit it in place and
        // its milliseconds become the appointment time, reminder base and calendar event start.
        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        // Fixed at screen creation and reused for every lastUpdated value written to the profile.
        profileLastUpdated = currentCalendar.getTimeInMillis();

        // If the screen opens at 10:00 on day D, this becomes day D+1 at 23:59:59; the
        // milliseconds field is left as it was.
        tomorrowEODCalendar = Calendar.getInstance();
        tomorrowEODCalendar.add(Calendar.DATE, 1);
        tomorrowEODCalendar.set(Calendar.HOUR_OF_DAY, 23);
        tomorrowEODCalendar.set(Calendar.MINUTE,59);
        tomorrowEODCalendar.set(Calendar.SECOND,59);

        // Starts a one-time read of saved reasons; suggestions appear on the reason field only
        // after that read returns.
        setupReasonsAutoCompletionAdapter();
        // Fills the date and time fields with the current moment, so saving without opening a
        // picker books the present time.
        updateDate();
        updateTime();

        //update the new appointment date from the date picker dialog
        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            // Only year, month and day change here, so a time already picked is kept.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        };

        //show the date picker dialog
        newAppointmentDate.setOnClickListener(view -> new DatePickerDialog(QuickAppointment.this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());

        //update the time picker
        final TimePickerDialog.OnTimeSetListener time = (timePicker, hourOfDay, minute) -> {
            // Only hour and minute change, so the picked date is kept; the seconds stay at
            // whatever they were when the screen opened.
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            updateTime();
        };

        //update the new appointment time from the time picker dialog
        newAppointmentTime.setOnClickListener(view -> new TimePickerDialog(QuickAppointment.this, time, myCalendar
                .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false).show());

        // If no user is signed in, getCurrentUser() returns null, the resulting exception is
        // logged and both references stay null; attaching the listener below then fails inside its
        // own try block.
        try {
            //Set the Firebase Datbase reference
            mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").
                    child(mFirebaseAuth.getCurrentUser().getUid()).child("profile");
            mDBRefAppointments = mFirebaseDatabase.getReference().child("users").
                    child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");

        } catch (Exception exception) {
            Log.d(TAG, "Error while setting DB reference" + exception);
        }

        //Create Listener for profile
        profileListener = new ValueEventListener() {

            // Runs once when attached and again after every change to the profile, including the
            // updates this screen writes itself, so the local counters are refreshed from the
            // database each time.
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                Profile profile = snapshot.getValue(Profile.class);
                if(profile != null) {
                    mAccountType = profile.getPlan();
                    // Holds the next receipt number: a stored value of 41 gives 42 for this
                    // appointment, and 42 is written back on save.
                    mReceiptNumber = profile.getReceiptNumber() + 1;
                    mPlanEndDate = profile.getPlanEndDate();
                    mPatientCount = profile.getPatientCount();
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
                    clinicFootnote = profile.getFootnote();
                    smsLanguage = profile.getLang();
                    smsCount = profile.getSmsCount();
                    mSMSCreditsAvailable = profile.getCreditsAvailable();
                    smsNotify = profile.getSMS();
                    eventNotify = profile.getEvent();
                    whatsAppNotify = profile.getWhatsApp();
                    // The button is enabled only when a profile exists; with no profile the toast
                    // below shows and the button is left as the layout set it.
                    mAppointmentSaveButton.setEnabled(true);
                } else{
                    Toast.makeText(QuickAppointment.this,"Profile not found ...", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting profile failed, log a message
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };

        try{
        // The listener stays attached until onPause removes it.
        mDatabaseRefProfile.addValueEventListener(profileListener);
        } catch(Exception e){
            Log.d(TAG, "Error while adding profile listener" + e);
        }

        //ON CLICK OF SAVE BUTTON REGISTER THE CURRENT APPOINTMENT
        mAppointmentSaveButton.setOnClickListener(v -> {

            //CHECK NAME IS NOT EMPTY
            String pName = newAppointmentName.getText().toString().trim();
            // Names under 3 characters after trimming are rejected, e.g. "Al"; the error is shown
            // on the field and nothing is saved.
            if (pName.length() < 3) {
                newAppointmentName.setError("Name is required, at least 3 characters!");
            } else {
                String pMobile = newAppointmentMobile.getText().toString().trim();
                // The check counts characters after trimming, so any 5-character entry passes;
                // shorter entries show an error and stop the save.
                if (pMobile.length() < 5) {
                    newAppointmentMobile.setError("Mobile No. is required, at least 5 digits!");
                } else {
                    // Copied to fields because createPatientRecord and every notification method
                    // read them from there.
                    patientName = newAppointmentName.getText().toString().trim();
                    patientMobile = newAppointmentMobile.getText().toString().trim();

                    //IF NEW PATIENT IS CHECKED
                    if (mNewPatient.isChecked()) {
                        // Must run before the Appointment is built so that the new patientKey and
                        // mPatientNumber go into the record.
                        createPatientRecord();
                    }

                    //CREATE AN INSTANCE FOR APPOINTMENT
                    Appointment appointment = new Appointment(
                            null,
                            APPOINTMENT_SCHEDULED,
                            PRESCRIPTION_NOT_GENERATED,
                            mReceiptNumber,
                            patientKey,
                            patientName,
                            patientMobile,
                            patientEmail,
                            patientRef,
                            patientAddress,
                            patientGender,
                            mPatientNumber,
                            oldPID,
                            patientAge,
                            patientAgeMonths,
                            patientAgeDays,
                            patientHeight,
                            patientWeight,
                            patientHeadCircum,
                            "",
                            "",
                            myCalendar.getTimeInMillis(),
                            newAppointmentDate.getText().toString(),
                            newAppointmentTime.getText().toString(),
                            "No",
                            newAppointmentReason.getText().toString(),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            null,
                            null,
                            0.00,
                            0.00,
                            0.00,
                            0.00,
                            0.00,
                            clinicCountry,
                            mCurrencySymbol,
                            "",
                            false,
                            "",
                            "",
                            "",
                            "",
                            "",
                            clinicFootnote);

                    //INSERT OR UPDATE THE APPOINTMENT DETAILS
                    appointment.setAppointmentKey(mDBRefAppointments.push().getKey());

                    // The appointment key comes from push() before the validity check, and nothing
                    // is written under it when the plan has expired.
                    try {
                        //check the plan validity
                        if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                            // setValue stores the whole Appointment under its pushed key.
                            mDBRefAppointments.child(appointment.getAppointmentKey()).setValue(appointment);
                            Toast.makeText(QuickAppointment.this, "Appointment scheduled ... ", Toast.LENGTH_SHORT).show();
                            Map<String, Object> profileUpdatesMap = new HashMap<>();
                            // Writing the receipt number back makes the listener's next plus-one
                            // yield the following number.
                            profileUpdatesMap.put("receiptNumber", mReceiptNumber);
                            profileUpdatesMap.put("lastUpdated", profileLastUpdated);
                            mDatabaseRefProfile.updateChildren(profileUpdatesMap);
                        } else {
                            // With an expired plan nothing is written, and the SMS, WhatsApp and
                            // event steps below are skipped by their own validity checks; the
                            // screen still finishes.
                            Toast.makeText(QuickAppointment.this, "Plan validity has expired! Please renew.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "Error creating appointment! " + ex);
                    }

                    //CHECK IF SMS IS ENABLED
                    if (smsNotify == SMS_ON && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                        //outside India the SMS is sent from the own device
                        if(clinicCountry.equals("IN")){
                            //do no change
                        } else{
                            // This assignment overrides the account type from the profile, so
                            // sendSMSMethod takes the own-device branch.
                            mAccountType = OWN_DEVICE;
                        }
                        // The date and time are passed as displayed text, in the formats set by
                        // updateDate and updateTime.
                        sendSMSMethod(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                    }

                    //IF WHATSAPP OPTION CHOSEN
                    if(whatsAppNotify == WHATSAPP_ON && mPlanEndDate > currentCalendar.getTimeInMillis()){
                        // Runs after the SMS step, so on plans that open the messaging app both
                        // apps may be launched in turn.
                        sendWhatsAppNotification(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                    }

                    //IF ADD EVENT IS CHOSEN FROM SETTINGS
                    if (eventNotify == EVENT_ON && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                        // The event path ends the screen through the dialog buttons or
                        // onActivityResult; every other case finishes right away.
                        sendEventNotification();
                    } else {
                        //GO TO MAIN ACTIVITY
                        finish();
                    }
                }
            }
        });

    }

    //SAVES THE NEW PATIENT RECORD PRIOR TO SAVING AN APPOINTMENT
    private void createPatientRecord(){
        // Numbers patients sequentially from the loaded count: a stored count of 120 gives patient
        // 121, and 121 is written back as patientCount.
        mPatientNumber = mPatientCount + 1;
        // Only name, number, mobile, status and creation time are filled; the other fields get
        // empty or zero values.
        Patient patient = new Patient(
                null,
                "active",
                currentCalendar.getTimeInMillis(),
                patientName,
                mPatientNumber,
                "",
                0,
                0.00,
                0,
                0,
                0L,
                0.00,
                0.00,
                0.00,
                patientMobile,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                null);
        try{
            // push() generates a new unique key under the user's patients node, and it becomes the
            // patient's own key.
            patient.setPatientKey(mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("patients").push().getKey());
            mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("patients").child(patient.getPatientKey()).setValue(patient);
            // Replacing the default "quick" key links the appointment built next to this patient
            // record.
            patientKey = patient.getPatientKey();
            Toast.makeText(QuickAppointment.this, "New patient registered. ", Toast.LENGTH_SHORT).show();
            //Update the patient count
            Map<String, Object> profileUpdatesMap = new HashMap<>();
            // The count is updated from the local number rather than re-read, so it relies on the
            // profile listener having loaded mPatientCount.
            profileUpdatesMap.put("patientCount", mPatientNumber);
            profileUpdatesMap.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(profileUpdatesMap);

        } catch(Exception exception){
            Log.d(TAG, "Error registering patient" + exception);
        }
    }

    /**
     * Reads users/<uid>/frequentTerms/reasons once, ordered by each child's reason value, and
     * attaches the list as suggestions for the reason field.
     */
    private void setupReasonsAutoCompletionAdapter() {
        try {
            mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid())
                    .child("frequentTerms").child("reasons").orderByChild("reason")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            reasonsArray = new ArrayList<>();
                            // Children arrive in the order requested by orderByChild, so the
                            // suggestion list follows that sort.
                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                String reasonValue = item.child("reason").getValue(String.class);
                                reasonsArray.add(reasonValue);
                            }

                            autoCompletionAdapter = new ArrayAdapter<>
                                    (QuickAppointment.this, android.R.layout.select_dialog_item, reasonsArray);
                            // Suggestions appear only after two characters are typed.
                            newAppointmentReason.setThreshold(2);
                            newAppointmentReason.setAdapter(autoCompletionAdapter);
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        } catch (Exception e) {
            // Reached when building the path throws, for example with no signed-in user; the
            // reason field then has no suggestions.
            Log.d(TAG, "Something went wrong! " + e);
            Toast.makeText(QuickAppointment.this, "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
        }

    }


    //METHOD TO SEND SMS FOR A REGISTRATION
    private void sendSMSMethod(String apptDate, String apptTime){

        // Example: an appointment on day D at 10:30 gives a reminder time of day D-1 at 19:00:00;
        // the clone leaves myCalendar untouched.
        apntPrevDayCalendar = (Calendar)myCalendar.clone();
        apntPrevDayCalendar.add(Calendar.DATE, -1);
        apntPrevDayCalendar.set(Calendar.HOUR_OF_DAY, 19);
        apntPrevDayCalendar.set(Calendar.MINUTE,0);
        apntPrevDayCalendar.set(Calendar.SECOND,0);

        //shorten the names to keep the SMS length down
        String shortPatientName = patientName.trim().substring(0, Math.min(patientName.trim().length(), 20));
        // Truncation keeps at most 20 characters of the patient name and 28 of the clinic name, so
        // a 35-character clinic name keeps its first 28.
        String shortClinicName = clinicName.trim().substring(0, Math.min(clinicName.trim().length(), 28));

        //MESSAGE TO BE SENT TO PATIENT - ENGLISH
        String enAptText = "Dear "+ shortPatientName.trim() + ", " + "your appointment at " + shortClinicName.trim();
        // The confirmation text has two wordings chosen by sourceActivity; the call-back sentence
        // with the clinic number is always appended.
        if (sourceActivity.equals("reschedule")){
          enAptText = enAptText + " has been re-scheduled to " + apptDate + ", "+ apptTime + ". ";
        } else {
            enAptText = enAptText + " on " + apptDate + ", "+ apptTime + " has been confirmed. ";

        }
        enAptText = enAptText + "Please call "+ clinicMobile + " for any changes.";

        //MESSAGE TO BE SENT TO PATIENT - KANNADA
        String kaAptText = "ಪ್ರಿಯ " + shortPatientName + ", ";
        // The same choice of re-scheduled or confirmed wording is repeated for every language
        // built below.
        if (sourceActivity.equals("reschedule")){
            kaAptText = kaAptText + "ನಿಮ್ಮ " + shortClinicName + " ನಲ್ಲಿನ ಅಪ್ಪೋಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು " + apptDate + " " + apptTime +" ಗೆ ಬದಲಾಯಿಸಲಾಗಿದೆ. ಮತ್ತೆ ";
        } else {
            kaAptText = kaAptText + "ನಿಮ್ಮ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ " + shortClinicName + " ನಲ್ಲಿ " + apptDate + " " + apptTime +" ಗೆ ನಿಗದಿ ಪಡಿಸಲಾಗಿದೆ. ";
        }
        kaAptText = kaAptText + "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile +" ಗೆ ಕರೆ ಮಾಡಿ.";
        //MESSAGE TO BE SENT TO PATIENT - HINDI
        String hiAptText = "प्रिय " + shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            hiAptText = hiAptText + shortClinicName +" पर आपकी नियुक्ति को " + apptDate + ", "+ apptTime +" पर पुनः अनुसूचित किया गया है।";
        } else {
            hiAptText = hiAptText + apptDate + ", "+ apptTime  + " पर " + shortClinicName + " पर आपकी नियुक्ति की पुष्टि की गई है। ";
        }
        hiAptText = hiAptText + "किसी भी परिवर्तन के लिए कृपया "+ clinicMobile +" पर कॉल करें।";

        //MESSAGE TO BE SENT TO PATIENT - MARATHI
        String mrAptText = "प्रिय " + shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            mrAptText = mrAptText + "तुमची " + shortClinicName + " येथे " + apptDate + ",  अपॉइंटमेंट "+ apptTime +" वाजता बदल केली गेली आहे. ";
        } else {
            mrAptText = mrAptText + apptDate + ", "+ apptTime  + " रोजी " + shortClinicName + " मध्ये तुमची अपॉइंटमेंट निश्चित झाली आहे. ";
        }
        mrAptText = mrAptText + "कृपया कोणत्याही बदलांसाठी "+ clinicMobile +" वर कॉल करा.";

        //MESSAGE TO BE SENT TO PATIENT - SPANISH
        String esAptText ="Estimada "+ shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            esAptText += "su cita en " + shortClinicName + " ha sido reprogramada para el " + apptDate + ", "+ apptTime + ". ";
        } else{
            esAptText += "su cita en el " + shortClinicName + " el " + apptDate + ", "+ apptTime + " ha sido confirmada. ";
        }

        esAptText += "Por favor llame al "+ clinicMobile + " para cualquier cambio.";

        //MESSAGE TO BE SENT TO PATIENT - PORTUGUESE
        String ptAptText ="Caro "+ shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            ptAptText += "seu compromisso na " + shortClinicName + " foi remarcado para " + apptDate + ", "+ apptTime + " . ";
        } else{
            ptAptText += "sua consulta no " + shortClinicName + " em " + apptDate + ", "+ apptTime + "  foi confirmada. ";
        }

        ptAptText += "Ligue para "+ clinicMobile + " para quaisquer alterações .";

        //MESSAGE REMINDER - ENGLISH
        String enRmText = "Dear "+ shortPatientName + ", " + "this is a reminder for your appointment at ";
        // Reminder texts have a single wording each and are used only for the day-before message.
        enRmText = enRmText + shortClinicName  + ", " + apptDate +" @ "+ apptTime +". " + "Please call "+ clinicMobile + " for any changes.";

        //MESSAGE REMINDER - KANNADA
        String kaRmText = "ಪ್ರಿಯ "+ shortPatientName + ", " + "ನಾಳೆ "+ apptDate +" ನಿಮಗೆ "+shortClinicName+"ನಲ್ಲಿ "+apptTime;
        kaRmText = kaRmText + " ಗಂಟೆಗೆ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ ಇದೆ. ";
        kaRmText = kaRmText + "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ "+ clinicMobile +" ಗೆ ಕರೆ ಮಾಡಿ.";

        //MESSAGE REMINDER - HINDI
        String hiRmText ="प्रिय "+ shortPatientName + ", " + "यह आपकी नियुक्ति के लिए "+ shortClinicName + ", कल " + apptDate + " @ ";
        hiRmText = hiRmText + apptTime + " पर एक अनुस्मारक है। ";
        hiRmText = hiRmText + "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        //MESSAGE REMINDER - MARATHI
        String mrRmText = "प्रिय "+ shortPatientName + ", " + "उद्या " + apptDate + " @ " + apptTime + " वाजता, ";
        mrRmText = mrRmText + shortClinicName + " येथे आपल्या तपासणीसाठी हे एक रिमाइंडर आहे. ";
        mrRmText = mrRmText + "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        //MESSAGE REMINDER - SPANISH
        String esRmText = "Estimada "+ shortPatientName + ", ";
        esRmText += "este es un recordatorio para su cita en "+ shortClinicName + ", " + apptDate +" a las "+ apptTime + ". ";
        esRmText += " Por favor llame al "+ clinicMobile + " para cualquier cambio." ;

        //MESSAGE reMINDER - PORTUGUESE
        String ptRmText ="Caro "+ shortPatientName + ", ";
            ptRmText += "este é um lembrete para sua consulta na "+ shortClinicName + ", " + apptDate + " às " + apptTime;
            ptRmText += " Ligue para "+ clinicMobile + " para quaisquer alterações.";

        // Appended with a space to each SMS text built for the gateway routes; the device-app
        // routes send the confirmation without it.
        String branding = "RMARKS";

        //CHECK THE SMS LANGUAGE PREFERENCE
        if(smsLanguage != null) {
            // The hi variables act as the chosen texts: Hindi keeps them, the other named
            // languages overwrite them, and English, an unknown value or null all use English with
            // unicode set to 0.
            switch(smsLanguage){
                case "English":
                    hiAptText = enAptText;
                    hiRmText = enRmText;
                    unicode = 0;
                    break;
                case "Kannada":
                    hiAptText = kaAptText;
                    hiRmText = kaRmText;
                    break;
                case "Marathi":
                    hiAptText = mrAptText;
                    hiRmText = mrRmText;
                    break;
                case "Portuguese":
                    hiAptText = ptAptText;
                    hiRmText = ptRmText;
                    break;
                case "Spanish":
                    hiAptText = esAptText;
                    hiRmText = esRmText;
                    break;
                case "Hindi":
                    break;
                default:
                    hiAptText = enAptText;
                    hiRmText = enRmText;
                    unicode = 0;
            }
        } else{
            hiAptText = enAptText;
            hiRmText = enRmText;
            unicode = 0;
        }


        SmsObject smsObject;
                // Any plan code not listed falls into the free-plan branch through the shared
                // default label.
                switch (mAccountType){
                    case FREE_PLAN:
                    default:
                        //add branding
                        hiAptText = hiAptText + " " + branding;

                        // The free route sends through SendSMS with scheduleTime, which stays 0,
                        // and counts units without deducting credits.
                        smsObject = new SmsObject(hiAptText, patientMobile, mSMSID, scheduleTime, unicode, dltTEID);
                        new SendSMS().execute(smsObject);

                        // Unicode text is counted as 3 units and English as 1, whatever the actual
                        // length.
                        if(unicode == 1){
                            incrementTotalSMSCount(3);
                        } else{
                            incrementTotalSMSCount(1);
                        }

                        Toast.makeText(QuickAppointment.this,"SMS sent...", Toast.LENGTH_SHORT).show();

                        //send a day prior reminder
                        if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                            //add branding
                            hiRmText = hiRmText + " " + branding;
                            // The reminder time is given in seconds, so milliseconds are divided
                            // by 1000.
                            smsObject = new SmsObject(hiRmText, patientMobile,  mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                            new SendSMS().execute(smsObject);

                            if(unicode == 1){
                                incrementTotalSMSCount(3);
                            } else{
                                incrementTotalSMSCount(1);
                            }
                        }
                        break;
                    // The hybrid route opens the device's messaging app for the confirmation and
                    // charges credits only for the reminder, which goes through SendSMS.
                    case HYBRID_PLAN4:
                        if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                            // The regex strips leading zeros but keeps a lone "0"; with country
                            // code "91" and mobile "09876" the URI becomes "smsto:+919876".
                            Uri smsUri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                            smsIntent.putExtra("sms_body", hiAptText);
                            // The messaging app is started only when an activity can handle the
                            // smsto intent.
                            if (smsIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(smsIntent);
                            }
                            if(unicode == 1){
                                incrementTotalSMSCount(3);
                            } else{
                                incrementTotalSMSCount(1);
                            }
                        } else{
                            Toast.makeText(QuickAppointment.this, "Error! Validity has expired.",Toast.LENGTH_LONG).show();
                        }

                        //for reminder check sms tx count > 0
                        if(mSMSCreditsAvailable> 0){
                            //send a day prior reminder
                            if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()) {
                                //add branding
                                hiRmText = hiRmText + " " + branding;

                                // The reminder is sent only when credits remain and the
                                // appointment is later than tomorrow's cut-off.
                                smsObject = new SmsObject(hiRmText, patientMobile,  mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                                new SendSMS().execute(smsObject);

                                if(unicode == 1){
                                    incrementTotalSMSCount(3);
                                    decrementAvailableSMSCreditsCount(3);
                                } else{
                                    int smses = 1;
                                    // English text over 159 characters counts as 2 units, e.g. 170
                                    // characters counts 2 and 150 counts 1.
                                    if(hiRmText.length()>159){
                                        smses = 2;
                                    }
                                    incrementTotalSMSCount(smses);
                                    decrementAvailableSMSCreditsCount(smses);
                                }
                            }
                        } else {
                            Toast.makeText(QuickAppointment.this, "No SMS credits. Please BUY SMS credits !!",Toast.LENGTH_LONG).show();
                        }
                        break;
                    // The own-device route sends only the confirmation through the messaging app;
                    // no reminder is scheduled and no credits change.
                    case OWN_DEVICE:
                        if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                            Uri smsUri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                            smsIntent.putExtra("sms_body", hiAptText);
                            if (smsIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(smsIntent);
                            }
                            if(unicode == 1){
                                incrementTotalSMSCount(3);
                            } else{
                                incrementTotalSMSCount(1);
                            }
                        } else{
                            Toast.makeText(QuickAppointment.this, "Error! Validity has expired.",Toast.LENGTH_LONG).show();
                        }
                        break;
                    case PAY_AS_YOU_GO_PLAN:
                        // Pay-as-you-go needs both a positive credit balance and a valid plan; the
                        // check is made once before the confirmation and the reminder is sent
                        // without checking again.
                        if(mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                            //add branding
                            hiAptText = hiAptText + " " + branding;

                            smsObject = new SmsObject(hiAptText, patientMobile,  mSMSID, scheduleTime, unicode, dltTEID);
                            new SendSMS().execute(smsObject);

                            if(unicode == 1){
                                incrementTotalSMSCount(3);
                                decrementAvailableSMSCreditsCount(3);
                            } else{
                                int smses = 1;
                                // The unit count uses the text length after branding is appended.
                                if(hiAptText.length()>159){
                                    smses = 2;
                                }
                                incrementTotalSMSCount(smses);
                                decrementAvailableSMSCreditsCount(smses);
                            }
                            Toast.makeText(QuickAppointment.this,"SMS sent...", Toast.LENGTH_SHORT).show();
                            //send a day prior reminder
                            if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                                //add branding
                                hiRmText = hiRmText + " " + branding;
                                smsObject = new SmsObject(hiRmText, patientMobile,  mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                                new SendSMS().execute(smsObject);
                                if(unicode == 1){
                                    incrementTotalSMSCount(3);
                                    decrementAvailableSMSCreditsCount(3);
                                } else{
                                    int smses = 1;
                                    if(hiRmText.length()>159){
                                        smses = 2;
                                    }
                                    incrementTotalSMSCount(smses);
                                    decrementAvailableSMSCreditsCount(smses);
                                }
                            }
                        } else {
                            Toast.makeText(QuickAppointment.this, "Error! Check available credits & Validity",Toast.LENGTH_LONG).show();
                        }
                        break;

                    // The subscription route sends the confirmation through Msg91HTTPSend with a
                    // template id and the reminder through SendSMS, charging credits for both.
                    case SUBSCRIPTION_PLAN:
                        if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                            //add branding
                            hiAptText = hiAptText + " " + branding;
                            if(sourceActivity.equals("reschedule")){
                                // The template id is chosen by the same reschedule test that
                                // picked the wording, and it is reused for the reminder below.
                                dltTEID = "1307161065187340575";
                            }else{
                                dltTEID ="1307161064834272035";
                            }

                            smsObject = new SmsObject(hiAptText, patientMobile,  mSMSID, scheduleTime, unicode, dltTEID);
                            new Msg91HTTPSend().execute(smsObject);

                            if(unicode == 1){
                                incrementTotalSMSCount(3);
                                decrementAvailableSMSCreditsCount(3);
                            } else{
                                int smses = 1;
                                if(hiAptText.length()>159){
                                    smses = 2;
                                }
                                incrementTotalSMSCount(smses);
                                decrementAvailableSMSCreditsCount(smses);
                            }
                            Toast.makeText(QuickAppointment.this,"SMS sent...", Toast.LENGTH_SHORT).show();
                            //send a day prior reminder
                            if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()){
                                //add branding
                                hiRmText = hiRmText + " " + branding;
                                smsObject = new SmsObject(hiRmText, patientMobile,  mSMSID, apntPrevDayCalendar.getTimeInMillis()/1000, unicode, dltTEID);
                                new SendSMS().execute(smsObject);
                                if(unicode == 1){
                                    incrementTotalSMSCount(3);
                                    decrementAvailableSMSCreditsCount(3);
                                } else{
                                    int smses = 1;
                                    if(hiRmText.length()>159){
                                        smses = 2;
                                    }
                                    incrementTotalSMSCount(smses);
                                    decrementAvailableSMSCreditsCount(smses);
                                }
                            }
                        } else {
                            // Logs the stored end date so an expired plan can be checked in the
                            // log.
                            Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
                            Toast.makeText(QuickAppointment.this, "Your subscription has expired. Please renew.",Toast.LENGTH_LONG).show();
                        }
                        break;
                }
    }

    /**
     * Adds i units to the local total and writes the new total with lastUpdated; the profile
     * listener then brings the change back into the local fields.
     */
    private void incrementTotalSMSCount(int i) {
        try{
            Log.d(TAG, "SMS count before inc " + smsCount);
            smsCount = smsCount + i;
            Log.d(TAG, "SMS count after inc " + smsCount);
            Map<String, Object> profileUpdatesMap = new HashMap<>();
            profileUpdatesMap.put("smsCount", smsCount);
            profileUpdatesMap.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(profileUpdatesMap);
        }catch(Exception ex){
            Log.d(TAG, "Error updating Total SMS count " + ex);
        }

    }

    /**
     * Subtracts i from the local balance and writes the result; there is no floor, so with 1
     * credit left a Unicode send brings it to -2.
     */
    private void decrementAvailableSMSCreditsCount(int i) {
        try{
            Log.d(TAG, "SMS count before dec " + mSMSCreditsAvailable);
            mSMSCreditsAvailable = mSMSCreditsAvailable - i;
            Log.d(TAG, "SMS count after dec " + mSMSCreditsAvailable);
            Map<String, Object> profileUpdatesMap = new HashMap<>();
            profileUpdatesMap.put("creditsAvailable", mSMSCreditsAvailable);
            profileUpdatesMap.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(profileUpdatesMap);
        }catch(Exception ex){
            Log.d(TAG, "Error updating Available SMS Credits " + ex);
        }
    }

    /**
     * Asks whether to add a calendar event for the patient; either answer leads back to
     * MainActivity, directly or through onActivityResult.
     */
    private void sendEventNotification() {

        // The event spans 15 minutes from the chosen slot, e.g. 10:30 to 10:45; the clone leaves
        // myCalendar unchanged.
        Calendar endTime = (Calendar) myCalendar.clone();
        endTime.add(Calendar.MINUTE, 15);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(QuickAppointment.this);
        alertDialogBuilder.setMessage("Send appointment reminder as an Event to Patient?");
        // Not cancelable, so the user must pick a button and the flow always ends in one of the
        // two paths.
        alertDialogBuilder.setCancelable(false);

        // CLEAR_TOP brings an existing MainActivity to the front and removes activities above it,
        // then this screen finishes.
        alertDialogBuilder.setNegativeButton("NO", (dialog, which) -> {
            Intent intent = new Intent(QuickAppointment.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

       // Uses the full patient and clinic names, unlike the truncated SMS texts, plus the clinic
       // mobile and website.
       alertDialogBuilder.setPositiveButton("OKAY", (dialog, which) -> {
           String desc ="Dear " +patientName+",";
           if (sourceActivity.equals("reschedule")){
               desc = desc + "\n\nYour appointment has been re-scheduled.";
           } else {
               desc = desc + "\n\nYour appointment has been confirmed.";
           }
           desc = desc + "\n\nIf you want to RE-SCHEDULE or CANCEL the appointment, please contact the clinic.";
           desc = desc + "\n\nThank you!" + "\n" + clinicName;
           desc = desc + "\nContact No. "+clinicMobile + "\n" +clinicWebsite;
           String title = "Doctor Appointment!";
           String loc = clinicName + "\n" + clinicAddress;
           Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                   .setData(CalendarContract.Events.CONTENT_URI)
                   .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, myCalendar.getTimeInMillis())
                   .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                   .putExtra(CalendarContract.Events.TITLE, title)
                   .putExtra(CalendarContract.Events.DESCRIPTION, desc)
                   .putExtra(CalendarContract.Events.EVENT_LOCATION, loc)
                   .putExtra(CalendarContract.Events.AVAILABILITY,
                           CalendarContract.Events.AVAILABILITY_BUSY)
                   .putExtra(Intent.EXTRA_EMAIL, "");
                   // If no calendar app can handle the insert, nothing starts and the screen stays
                   // open.
                   if (calendarIntent.resolveActivity(getPackageManager()) != null) {
                   // Whatever the calendar app returns is handled in onActivityResult.
                   startActivityForResult(calendarIntent, EVENT_REQUEST);
               }
       });

        alertDialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including cancel, leads back to MainActivity; this screen is not
        // finished here.
        if (requestCode == EVENT_REQUEST) {
            Intent intent = new Intent(QuickAppointment.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Builds the confirmation in the chosen language and opens it through a wa.me link, gated by
     * plan validity but not by credits.
     */
    private void sendWhatsAppNotification(String apptDate, String apptTime) {

        //shortened names for the translated messages
        String shortPatientName = patientName.trim().substring(0, Math.min(patientName.trim().length(), 20));
        String shortClinicName = clinicName.trim().substring(0, Math.min(clinicName.trim().length(), 28));

        //ENGLISH
        String enAptText = "Dear "+ patientName.trim() + ", " + "your appointment at " + clinicName.trim();
        if (sourceActivity.equals("reschedule")){
            enAptText = enAptText + " has been re-scheduled to " + apptDate + ", "+ apptTime + ". ";
        } else {
            enAptText = enAptText + " on " + apptDate + ", "+ apptTime + " has been confirmed. ";
        }
        enAptText = enAptText + "Please call "+ clinicMobile + " for any changes.";
        // Website, location and payment link lines are added only when present and non-blank, and
        // only to the English text.
        if(clinicWebsite != null && !clinicWebsite.trim().equals(""))
            enAptText = enAptText + "\nWebsite: " + clinicWebsite;
        if(clinicLocation != null && !clinicLocation.trim().equals(""))
            enAptText = enAptText + "\nLocation: " + clinicLocation;
        if(clinicPaymentLink != null && !clinicPaymentLink.trim().equals(""))
            enAptText = enAptText + "\nUPI id/Payment Link: " + clinicPaymentLink;

        //++++++++++KANNADA
        String kaMLText = "ಪ್ರಿಯ "+ shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            kaMLText = kaMLText + "ನಿಮ್ಮ " + shortClinicName + " ನಲ್ಲಿನ ಅಪ್ಪೋಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು " + apptDate + " " + apptTime +" ಗೆ ಬದಲಾಯಿಸಲಾಗಿದೆ. ಮತ್ತೆ ";
        } else {
            kaMLText = kaMLText + "ನಿಮ್ಮ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ " + shortClinicName  + " ನಲ್ಲಿ " + apptDate + " " + apptTime +" ಗೆ ನಿಗದಿ ಪಡಿಸಲಾಗಿದೆ. ";
        }
        kaMLText = kaMLText + "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile +" ಗೆ ಕರೆ ಮಾಡಿ.";

        //+++++++++HINDI+++++++++++++++++++++
        String hiMLText = "प्रिय " + shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            hiMLText = hiMLText + shortClinicName +" पर आपकी नियुक्ति को " + apptDate + ", "+ apptTime +" पर पुनः अनुसूचित किया गया है।";
        } else {
            hiMLText = hiMLText + apptDate + ", "+ apptTime  + " पर " + shortClinicName + " पर आपकी नियुक्ति की पुष्टि की गई है। ";
        }
        hiMLText = hiMLText + "किसी भी परिवर्तन के लिए कृपया "+ clinicMobile +" पर कॉल करें।";

        //+++MARATHI+++++++++++++++++++++++++++
        String mrMLText = "प्रिय " + shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            mrMLText = mrMLText + "तुमची " + shortClinicName  + " येथे " + apptDate + ",  अपॉइंटमेंट "+ apptTime +" वाजता बदल केली गेली आहे. ";
        } else {
            mrMLText = mrMLText + apptDate + ", "+ apptTime  + " रोजी " + shortClinicName + " मध्ये तुमची अपॉइंटमेंट निश्चित झाली आहे. ";
        }
        mrMLText = mrMLText + "कृपया कोणत्याही बदलांसाठी "+ clinicMobile +" वर कॉल करा.";

        //SPANISH
        String esMLText ="Estimada "+ shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            esMLText += "su cita en " + shortClinicName + " ha sido reprogramada para el " + apptDate + ", "+ apptTime + ". ";
        } else{
            esMLText += "su cita en el " + shortClinicName + " el " + apptDate + ", "+ apptTime + " ha sido confirmada. ";
        }
        esMLText += "Por favor llame al "+ clinicMobile + " para cualquier cambio.";

        //PORTUGUESE
        String ptMLText ="Caro "+ shortPatientName + ", ";
        if (sourceActivity.equals("reschedule")){
            ptMLText += "seu compromisso na " + shortClinicName + " foi remarcado para " + apptDate + ", "+ apptTime + ". ";
        } else{
            ptMLText += "sua consulta no " + shortClinicName + " em " + apptDate + ", "+ apptTime + " foi confirmada. ";
        }
        ptMLText += "Ligue para "+ clinicMobile + " para quaisquer alterações .";

        Log.d(TAG, "SMS Language from db --->" + smsLanguage);

        //DETERMINE THE SMS LANGUAGE PREFERENCE - ENGLISH - BY DEFAULT
        if(smsLanguage != null) {
            // English is the default here: a null or unlisted language leaves enAptText as is, and
            // Hindi is among the listed overrides.
            switch(smsLanguage){
                case "English": break;
                case "Kannada": enAptText = kaMLText; break;
                case "Marathi": enAptText = mrMLText; break;
                case "Portuguese": enAptText = ptMLText; break;
                case "Spanish": enAptText = esMLText; break;
                case "Hindi": enAptText = hiMLText; break;
            }
        }

        //OPEN WHATSAPP WITH THE MESSAGE
        if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
            String number = patientMobile.replaceAll("^0+(?!$)", "");
            // Uri.encode escapes spaces, line breaks and non-Latin characters so the message
            // survives as a query parameter.
            String url = "https://wa.me/" + clinicCountryCode + number + "?text=" + Uri.encode(enAptText);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse(url));
            // The chooser wraps the intent, but the resolve check below is made on the wrapped
            // intent itself.
            Intent chooser = Intent.createChooser(sendIntent, getResources().getString(R.string.chooser_title));
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(chooser);
            } else{
                Toast.makeText(QuickAppointment.this, "WhatsApp not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
            // The plan end date is logged before the toast so an expired plan can be checked in
            // the log.
            Toast.makeText(QuickAppointment.this, "Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows myCalendar's date as two-digit day, English short month and two-digit year; Locale.US
     * keeps English month names on any device, and this text is saved and used in messages.
     */
    private void updateDate() {
        //creating a formatting type for the date.
        String myFormat = "dd MMM yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        //set the date
        newAppointmentDate.setText(sdf.format(myCalendar.getTime()));
    }

    private void updateTime() {
        //creating a formatting type for the time.
        String myFormat = "hh:mm a";
        // The 12-hour pattern with a marker turns 14:05 into "02:05 PM"; Locale.US keeps the AM/PM
        // text in English.
        SimpleDateFormat tf = new SimpleDateFormat(myFormat, Locale.US);
        //set the time
        newAppointmentTime.setText(tf.format(myCalendar.getTime()));
    }

    //remove the listeners onPause
    @Override
    public void onPause() {
        super.onPause();
        try {
            // The listener is removed so that profile changes no longer reach this screen once it
            // is paused; if the reference is null, the exception is caught and logged.
            if (profileListener != null) mDatabaseRefProfile.removeEventListener(profileListener);
        } catch (Exception ex) {
            Log.d(TAG, "Error in onPause method " + ex);
        }
    }
}
