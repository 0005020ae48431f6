/*
 * Shows the signed-in user's appointments for one selected day from the Firebase Realtime
 * Database, with day navigation and a pop-up menu of actions on a tapped appointment. onResume
 * registers an auth listener. When a user is present, that listener attaches the profile listener,
 * which caches plan, clinic and notification settings in fields, and it builds the appointment and
 * web-request list adapters. Most menu actions copy fields of the selected appointment and the
 * cached clinic details into an Intent for another screen. Cancelling deletes the appointment, may
 * send a cancellation SMS by a route chosen from the plan, and may open a WhatsApp link; SMS sends
 * write updated counters back to the profile.
 */
package com.telvorio.appointik.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.LabRequestForm;
import com.telvorio.appointik.MainActivity;
import com.telvorio.appointik.NewAppointment;
import com.telvorio.appointik.PatientDetails;
import com.telvorio.appointik.PaymentReceipt;
import com.telvorio.appointik.Prescription;
import com.telvorio.appointik.PrescriptionPrint;
import com.telvorio.appointik.R;
import com.telvorio.appointik.RecordPatientVisit;
import com.telvorio.appointik.ReferralLetter;
import com.telvorio.appointik.ResendNotifications;
import com.telvorio.appointik.SelectPatient;
import com.telvorio.appointik.SendSMS;
import com.telvorio.appointik.WebRequests;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.SmsObject;
import com.telvorio.appointik.models.WebRequest;
import com.telvorio.appointik.utils.Msg91HTTPSend;
import com.telvorio.appointik.utils.NetworkChangeReceiver;
import com.telvorio.appointik.utils.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The listeners share state through fields. The profile listener fills the plan, clinic and
 * notification fields that the SMS, WhatsApp and Intent-building methods read later, so until the
 * first profile snapshot arrives those methods see Java defaults: zero for the numbers and null
 * for the strings.
 */
public class AppointmentsFragment extends Fragment {

    /**
     * The inflated layout is kept so that the spinner helpers can look up the progress bar after
     * onCreateView has returned.
     */
    private View rootView;
    private static final String TAG = "AppointmentsFragment";
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Points at users/<uid>/appointments and is set only inside the auth listener. It is used both
     * for the day query and for deleting a cancelled appointment by its key.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * Points at users/<uid>/profile. The profile listener is attached here, and the SMS counter
     * methods write their updates to the same node.
     */
    private DatabaseReference mDatabaseRefProfile;
    /**
     * Points at the shared patientInfoWeb node; it is filtered by appointikID in
     * setUpFirebaseWebRequestAdapter rather than by user path.
     */
    private DatabaseReference mWRDatabaseRef;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Registered in onResume and removed in onPause, so it is active only while the fragment is
     * resumed.
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    /**
     * Holds the signed-in user's email. Web requests whose appointikID child equals this value are
     * the ones counted in the header.
     */
    private String filterAppointikID;

    //SMS
    private int unicode = 1;
    /**
     * Sender ID put into every SmsObject built by sendSMSMethod. The profile listener may assign
     * it, but it ends up with this same value after each profile update that carries an SMSID.
     */
    String mSMSID = "RMARKS";
    /**
     * Template ID put into every SmsObject. The plan branches that use Msg91HTTPSend assign it;
     * the default branch sends whatever value it last held.
     */
    String dltTEID = "";

    private ListView appointmentListView;
    /**
     * Holds the day being shown. The arrows and the date picker change it, and
     * setUpFirebaseAppointmentAdapter derives the query bounds from a copy of it.
     */
    private Calendar myCalendar;
    /**
     * Captured once in onCreateView. Every plan-validity check compares mPlanEndDate with this
     * instant, so the reference time does not advance while the view lives.
     */
    private Calendar currentCalendar;
    private TextView dateSelector;
    private TextView mAppointmentsCountView;
    private TextView mWRCountView;
    /**
     * Set when a list row is tapped. Every menu action reads it, including the cancel dialog's Yes
     * handler, which runs later.
     */
    private Appointment selectedAppointment;

    //Profile details
    private int mAccountType;
    /**
     * Plan end in epoch milliseconds, taken from the profile. It stays 0 until a profile arrives,
     * so every validity check fails until then.
     */
    private long mPlanEndDate;
    /**
     * Remaining SMS credits from the profile. decrementAvailableSMSCreditsCount lowers this local
     * copy and writes it back.
     */
    private int mSMSCreditsAvailable;
    /**
     * Total SMS parts sent, from the profile. incrementTotalSMSCount adds to this local copy and
     * writes it back, and the next profile snapshot replaces it.
     */
    private int smsCount;
    /**
     * Assigned further down in onCreateView. It must be set before the auth listener first runs,
     * which happens only after onResume registers that listener.
     */
    private ValueEventListener profileListener;
    /**
     * Calling prefix placed in front of the patient number in both wa.me links and smsto URIs.
     */
    private String clinicCountryCode;
    /**
     * Compared with IN in cancelAppointment; any other value switches the send route to the
     * device's SMS app.
     */
    private String clinicCountry;
    /**
     * Chooses which language variant of the cancellation text is sent; null or an unlisted value
     * falls back to the English text.
     */
    private String smsLanguage;
    //End Profile
    private int smsNotify;
    /**
     * Compared with WHATSAPP_ON in cancelAppointment to decide whether the WhatsApp link opens.
     */
    private int whatsAppNotify;

    //Notification payload
    private String clinicName;
    private String clinicAddress;
    private String clinicMobile;
    private String clinicEmail;
    private String clinicWebsite;
    private String clinicLocation;
    //Prescription header
    private int prescriptionHeader;

    private String clinicLogo;
    private String clinicFootnote;
    //End Notification payload

    private FirebaseListAdapter<Appointment> mAppointmentAdapter;
    private FirebaseListAdapter<WebRequest> mWebRequestAdapter;

    // Last updated value written back with every profile update
    private long profileLastUpdated;

    //Medicines and Treatments Array list
    private DatabaseReference mDatabaseMedicinesRef, mDatabaseTreatmentsRef;
    /**
     * Both lists are filled asynchronously by the setup methods and passed on to Prescription and
     * RecordPatientVisit. Each stays null until its read completes.
     */
    private ArrayList<String> medicinesArray, treatmentsArray;


    /**
     * These values are compared with NetworkChangeReceiver.internetStatus; only the not-connected
     * value is actually tested in this class.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    /**
     * Appointment status codes. The completed status gates the print, referral, lab and receipt
     * actions and blocks cancellation.
     */
    private final int APPOINTMENT_SCHEDULED = 0;
    private final int APPOINTMENT_COMPLETED = 1;

    //Account plans
    private final int FREE_PLAN = 0;
    /**
     * Plan codes matched by the switch in sendSMSMethod; the switch's default branch handles any
     * other code.
     */
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;

    //Schedule time
    private final long scheduleTime = 0;

    //Notification statuses
    private final int SMS_OFF = 0;
    /**
     * SMS_ON and WHATSAPP_ON are the only values that turn notifications on; any other stored
     * value counts as off.
     */
    private final int SMS_ON = 1;

    private final int WHATSAPP_OFF = 0;
    private final int WHATSAPP_ON = 1;

    /**
     * Builds the view and wires the day navigation, the auth listener, the item menu and the
     * profile listener, then starts the one-shot medicines and treatments reads. Nothing here
     * subscribes to the appointments query yet, because that needs the user id, which the auth
     * listener supplies after onResume.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_appointments_list, container,false);

        // Check the internet connection and set the flag
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(requireContext());

        //Find Appointment list view that populates list items
        appointmentListView = rootView.findViewById(R.id.list);

        // Find and set empty view on the ListView, so that it will be shown when the appointment list is empty
        View emptyView = rootView.findViewById(R.id.empty_view);
        // The ListView switches to this view whenever the adapter reports zero items, so an empty
        // day shows it instead of a blank list.
        appointmentListView.setEmptyView(emptyView);

        //Initialize Firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Both handles are needed before the listeners below can run and before
        // setupMedicinesArray and setupTreatmentsArray reach the database.
        mFirebaseAuth = FirebaseAuth.getInstance();

        //Check the internet connection and Hide the Spinner and show the error message
        if(NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED){
            // With no connection, the spinner is hidden right away so it does not spin forever
            // while waiting for data that cannot arrive.
            hideSpinner();
            showSnackBar();
        }

        dateSelector = rootView.findViewById(R.id.selected_date_view);
        myCalendar = Calendar.getInstance();
        //Set the current date time
        currentCalendar = Calendar.getInstance();
        // Writes today's date into the selector before the user picks any day.
        updateDate();
        //Set the Profile last updated value
        profileLastUpdated = currentCalendar.getTimeInMillis();

        //Initialize the default appointments count and web requests count
        mAppointmentsCountView = rootView.findViewById(R.id.appointments_count_view);
        mWRCountView = rootView.findViewById(R.id.wr_count_view);

        /*
        Date picker started
         */
        // Create a date picker dialog
        final DatePickerDialog.OnDateSetListener datePickerListener = (view, year, monthOfYear, dayOfMonth) -> {
            // Only the date fields change, so myCalendar keeps its time of day.
            // setUpFirebaseAppointmentAdapter ignores that time by resetting the hours in a copy.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
            //Recreate the list between selected dates
            setUpFirebaseAppointmentAdapter();
        };

        // Handler to launch the date picker dialog when the date field is clicked on
        dateSelector.setOnClickListener(view -> new DatePickerDialog(requireActivity(), datePickerListener,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());

        //Handler to select next date, one day at a time
        ImageView nextDate = rootView.findViewById(R.id.next_date_view);
        // Calendar.add rolls over month and year boundaries, so stepping forward from the last day
        // of a month lands on the first day of the next month.
        nextDate.setOnClickListener(view -> {
            myCalendar.add(Calendar.DAY_OF_MONTH, 1);
            updateDate();
            //Recreate the list between selected dates
            setUpFirebaseAppointmentAdapter();
        });

        //Handler to select previous date, one day at a time
        ImageView prevDate = rootView.findViewById(R.id.prev_date_view);
        // Mirrors the next-day handler. Stepping back from the first day of a month lands on the
        // last day of the previous month.
        prevDate.setOnClickListener(view -> {
            myCalendar.add(Calendar.DAY_OF_MONTH, -1);
            updateDate();
            //Recreate the list between selected dates
            setUpFirebaseAppointmentAdapter();
        });
    /*
    Date picker ended
    */

        mAuthStateListener = firebaseAuth -> {
            // Runs once when registered in onResume and again on each sign-in change. Every
            // signed-in run re-attaches the profile listener and rebuilds both adapters for the
            // current user.
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if(user!=null){
                try {
                    Log.d(TAG, "onAuthStateChanged: signed_in: --> "+user.getUid());
                    //Fetch the profile details
                    mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users")
                            .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("profile");
                    // profileListener is already assigned by this time, because onCreateView
                    // finishes before onResume registers this auth listener.
                    mDatabaseRefProfile.addValueEventListener(profileListener);

                    // This must be set before the next call, because
                    // setUpFirebaseAppointmentAdapter builds its query from this reference.
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                            .child(user.getUid()).child("appointments");

                    setUpFirebaseAppointmentAdapter();

                    // The reference and the email below must both be set before
                    // setUpFirebaseWebRequestAdapter builds its equalTo query.
                    mWRDatabaseRef = mFirebaseDatabase.getReference().child("patientInfoWeb");

                    filterAppointikID = Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getEmail();
                    setUpFirebaseWebRequestAdapter();

                } catch (Exception e) {
                    // Any exception from building references or adapters is only logged, so the
                    // list may stay empty with no message shown to the user.
                    Log.d(TAG, "Error in getting Auth "+e);
                }
            } else {
                // No references are built when signed out, so the appointment and profile fields
                // keep whatever they held before.
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        //Web Requests click handler
        mWRCountView.setOnClickListener(v -> startActivity(new Intent(getActivity(), WebRequests.class)));

        //Set up the app list item click to show options pop-up menu
        appointmentListView.setOnItemClickListener((adapterView, view, position, id) -> {

            //Find the appointment item from the list and become the selected appointment
            selectedAppointment = (Appointment) adapterView.getItemAtPosition(position);

            //Show the pop-up menu
            PopupMenu popupMenu = new PopupMenu(requireActivity(), view);
            // Inflate the menu from xml
            popupMenu.getMenuInflater().inflate(R.menu.app_popup_menu, popupMenu.getMenu());
            // Setup menu item selection
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                // Each handled item returns true to consume the click, and unknown ids return
                // false. The status-gated items open their screen only for completed appointments
                // and otherwise show a toast.
                switch (menuItem.getItemId()) {
                    case R.id.record_visit:
                        //Redirect to the record visit screen
                        recordVisit();
                        return true;
                    case R.id.add_prescription:
                        //Redirect to the Add prescription screen
                        addPrescription();
                        return true;
                    case R.id.print_prescription:
                        // Printing a prescription needs a recorded visit, which the code treats as
                        // the same thing as a completed status.
                        if(selectedAppointment.getAppointmentStatus()==APPOINTMENT_COMPLETED){
                            //Redirect to the Print prescription screen
                            printPrescription();
                        } else
                            Toast.makeText(getActivity(),"Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        return true;
                    case R.id.referral_letter:
                        if(selectedAppointment.getAppointmentStatus()==APPOINTMENT_COMPLETED){
                            //Redirect to the Referral letter screen
                            printReferralLetter();
                        } else
                            Toast.makeText(getActivity(),"Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        return true;
                    case R.id.lab_request:
                        if(selectedAppointment.getAppointmentStatus()==APPOINTMENT_COMPLETED){
                            //Redirect to the Lab request screen
                            printLabRequest();
                        } else
                            Toast.makeText(getActivity(),"Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        return true;
                    case R.id.payment_receipt:
                        if(selectedAppointment.getAppointmentStatus()==APPOINTMENT_COMPLETED){
                            //Redirect to the Payment receipt screen
                            paymentReceipt();
                        } else
                            Toast.makeText(getActivity(),"Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        return true;
                    // Online consultation is not gated by status; onlineConsultation checks plan
                    // validity instead.
                    case R.id.online_consultation:
                        //Redirect to the WhatsApp to start online consultation
                        onlineConsultation();
                        return true;
                    case R.id.app_resend_notification:
                        //Redirect to the Resend Notification screen
                        resendNotifications();
                        return true;
                    case R.id.app_reschedule:
                        //Redirect to the Reschedule Appointment screen
                        rescheduleAppointment();
                        return true;
                    // Status is checked only inside the confirmation dialog, so a completed
                    // appointment still shows the dialog before being refused.
                    case R.id.app_cancel:
                        //Ask for confirmation and cancel the appointment
                        cancelAppointment();
                        return true;
                    // An appointment whose patient key is quick has no linked patient record, so
                    // only a toast is shown for it.
                    case R.id.patient_details:
                        //Opening patient details if the appointment is linked with a patient ID
                        if(!selectedAppointment.getPatientKey().equals("quick")) {
                            //Proceed to the patient details screen
                            patientDetails();
                        }else{
                            //Show a message there is no linked patient record
                            Toast.makeText(getActivity(),"No linked patient record!", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    // Copies the tapped appointment's patient details into a new booking, as
                    // opposed to the FAB, which starts from patient selection.
                    case R.id.app_new:
                        //Redirect to the New Appointment screen
                        createNewAppointment();
                        return true;
                    default:
                        return false;
                }
            });
            // Show the menu
            popupMenu.show();
        });

        //Define the profile listener
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each profile change overwrites every cached field below. A null snapshot leaves
                // the previous values in place, or the defaults if no profile has arrived yet.
                Profile p = dataSnapshot.getValue(Profile.class);
                if(p!=null) {
                    // mAccountType chooses the SMS route. cancelAppointment may overwrite it for
                    // non-IN clinics until the next snapshot restores the stored plan.
                    mAccountType = p.getPlan();
                    mPlanEndDate = p.getPlanEndDate();
                    clinicName = p.getProfileName();
                    clinicLogo = p.getLogoUrl();
                    clinicAddress = p.getAddress();
                    clinicCountry = p.getCountryNameCode();
                    clinicCountryCode = p.getCountryCode();
                    clinicMobile = p.getMobileNumber();
                    clinicEmail = p.getEmail();
                    clinicWebsite = p.getWebsite();
                    clinicLocation = p.getLocationLink();
                    clinicFootnote = p.getFootnote();
                    smsLanguage = p.getLang();
                    mSMSCreditsAvailable = p.getCreditsAvailable();
                    smsCount = p.getSmsCount();
                    smsNotify = p.getSMS();
                    whatsAppNotify = p.getWhatsApp();
                    // Passed to PrescriptionPrint as the header extra.
                    prescriptionHeader = p.getPrescriptionHeader();
                    //SMSID if any
                    if(p.getSMSID()!=null){
                        //Set the SMSID to the one in the profile tree
                        mSMSID = p.getSMSID();
                        //The hard-coded sender ID overrides the profile value
                        mSMSID = "RMARKS";
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // When the read fails, the cached fields keep their last values and only a warning
                // is logged.
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };

        // Both reads resolve the current user directly. With no signed-in user, requireNonNull
        // throws and each method's catch block shows a toast.
        setupMedicinesArray();
        setupTreatmentsArray();

        //Add an appointment
        FloatingActionButton fabAddAppointment = rootView.findViewById(R.id.appointments_fab);
        // New appointments start from patient selection, and the source extra tells SelectPatient
        // that the request came from this list.
        fabAddAppointment.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SelectPatient.class);
            intent.putExtra("source","appointments");
            startActivity(intent);
        });

        return rootView;
    }

    //Get the available medicines
    private void setupMedicinesArray(){
        // Reads users/<uid>/frequentTerms/medicines once, ordered by the medicine child, into a
        // fresh list. A child without a medicine field adds a null entry, and later changes in the
        // database are not picked up.
        try {
            mDatabaseMedicinesRef = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("frequentTerms").child("medicines");
            Query medicinesQuery = mDatabaseMedicinesRef.orderByChild("medicine");
            medicinesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A new list is built on every callback, so a repeated read replaces the
                    // earlier list instead of appending to it.
                    medicinesArray = new ArrayList<>();
                    for(DataSnapshot ds : snapshot.getChildren()){
                        String m = ds.child("medicine").getValue(String.class);
                        medicinesArray.add(m);
                    }
                }

                // A cancelled read leaves medicinesArray as it was, which is null on the first
                // load.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }catch (Exception e){
            // Reached mainly when no user is signed in, because requireNonNull throws before the
            // query is built.
            Log.d(TAG,"Error while setting up DB reference "+e);
            Toast.makeText(getActivity(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }
    }

    //Get the available treatments
    private void setupTreatmentsArray(){
        // Works the same way as setupMedicinesArray but reads frequentTerms/treatments ordered by
        // the treatment child. The result is passed on only by recordVisit.
        try {
            mDatabaseTreatmentsRef = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("frequentTerms").child("treatments");
            Query treatmentsQuery = mDatabaseTreatmentsRef.orderByChild("treatment");
            treatmentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A new list is built on every callback, so a repeated read replaces the
                    // earlier list.
                    treatmentsArray = new ArrayList<>();
                    for(DataSnapshot ds : snapshot.getChildren()){
                        String t = ds.child("treatment").getValue(String.class);
                        treatmentsArray.add(t);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }catch (Exception e){
            // Unlike the medicines version, this catch block shows the toast without logging the
            // exception.
            Toast.makeText(getActivity(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats the selected day as abbreviated weekday, abbreviated month and two-digit day of
     * month. Locale.US keeps the weekday and month names in English whatever the device language.
     */
    private void updateDate(){
        String myFormat = "EEE, MMM dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        dateSelector.setText(sdf.format(myCalendar.getTime()));
    }

    //Get the appointments from Firebase DB and populate the list
    private void setUpFirebaseAppointmentAdapter(){
        // The bounds are the selected day from 00:00:00.000 to 23:59:59.999 in the device time
        // zone. They are taken from a copy so myCalendar keeps its time of day.
        long startDate,endDate;

        // Start and end of the selected day
        Calendar calSelectedDate = Calendar.getInstance();
        // A separate Calendar is used so that zeroing the fields does not alter myCalendar, which
        // the arrows keep stepping from.
        calSelectedDate.setTimeInMillis(myCalendar.getTimeInMillis());

        calSelectedDate.set(Calendar.HOUR_OF_DAY, 0);
        calSelectedDate.set(Calendar.MINUTE, 0);
        calSelectedDate.set(Calendar.SECOND, 0);
        calSelectedDate.set(Calendar.MILLISECOND, 0);
        // For example, if myCalendar is at 14:30 on the selected day, startDate becomes midnight
        // at the start of that same day in local time.
        startDate = calSelectedDate.getTimeInMillis();

        // The copy is reset from myCalendar before the end fields are set, so the end bound comes
        // from the selected day rather than from the just-zeroed start.
        calSelectedDate.setTimeInMillis(myCalendar.getTimeInMillis());
        calSelectedDate.set(Calendar.HOUR_OF_DAY, 23);
        calSelectedDate.set(Calendar.MINUTE, 59);
        calSelectedDate.set(Calendar.SECOND, 59);
        calSelectedDate.set(Calendar.MILLISECOND, 999);
        endDate = calSelectedDate.getTimeInMillis();

        // Shown here, then hidden either by populateView for the first row or by the one-shot read
        // below.
        unHideSpinner();
        try {
            // startAt and endAt are both inclusive on timeInMillis, so an appointment at exactly
            // 23:59:59.999 of the selected day is included.
            Query query = mDatabaseReference.orderByChild("timeInMillis").startAt(startDate).endAt(endDate);
            // The adapter of the day shown before stops listening
            if (mAppointmentAdapter != null) { getLifecycle().removeObserver(mAppointmentAdapter); mAppointmentAdapter.stopListening(); }
            // setLifecycleOwner ties the adapter's listening to this fragment's lifecycle. That is
            // why the previous adapter is removed as an observer and stopped just above, so only
            // the newest day's query keeps feeding the list.
            FirebaseListOptions<Appointment> options = new FirebaseListOptions.Builder<Appointment>()
                    .setLayout(R.layout.list_item_app)
                    .setLifecycleOwner(this)
                    .setQuery(query, Appointment.class)
                    .build();
            // Called for each visible row with the appointment deserialised from its child. Rows
            // can be reused views, so every branch below sets each field explicitly.
            mAppointmentAdapter = new FirebaseListAdapter<Appointment>(options) {
                @Override
                protected void populateView(@NonNull View v, @NonNull Appointment model, int position) {
                    //Reference to list elements
                    TextView patientName = v.findViewById(R.id.app_patient_name_view);
                    TextView reason = v.findViewById(R.id.app_list_reason);
                    TextView onlineConsultation = v.findViewById(R.id.app_list_oc);
                    TextView time = v.findViewById(R.id.app_list_time);
                    ImageView status = v.findViewById(R.id.app_status_image);
                    TextView dName = v.findViewById(R.id.doctor_short_name);

                    patientName.setText(model.getPatientName());
                    reason.setText(model.getReason());
                    // Only the exact value Yes shows Online. Null or any other value clears the
                    // label so that a reused row does not keep a previous row's text.
                    if(model.getOnlineConsultation()!=null){
                        if(model.getOnlineConsultation().equals("Yes"))
                            onlineConsultation.setText("Online");
                         else
                            onlineConsultation.setText("");

                    }else{
                        onlineConsultation.setText("");
                    }

                    time.setText(model.getTime());
                    dName.setText(model.getDoctorName());
                    //Checks the appointment status
                    if(model.getAppointmentStatus() == APPOINTMENT_COMPLETED){
                        status.setVisibility(View.VISIBLE);
                        status.setImageResource(R.drawable.ic_done_black_24dp);
                    }else{
                        status.setVisibility(View.INVISIBLE);
                    }

                    //Hide the loader
                    hideSpinner();
                }

                // Fires after each change to the query results, including when it returns zero
                // items, so the header count also drops to 0 on an empty day.
                @Override
                public void onDataChanged() {
                    // Update the appointments count in the section header
                    int itemsCount = mAppointmentAdapter.getCount();
                    mAppointmentsCountView.setText(String.valueOf(itemsCount));
                }
            };

            // Set the adapter onto the {@link ListView}
            // ListView so that the list can be populated in the user interface
            appointmentListView.setAdapter(mAppointmentAdapter);
            // This separate one-shot read hides the spinner even when the day has no appointments,
            // a case in which populateView never runs.
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    hideSpinner();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // Reading the appointments failed, log a message
                    Log.w(TAG, "onCancelled", error.toException());
                }
            });

        } catch (Exception e){
            // A null mDatabaseReference, for example if this runs before the auth listener, ends
            // up here, and the user sees a toast.
            Log.d(TAG,"Something went wrong."+e);
            Toast.makeText(getActivity(), "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an adapter over patientInfoWeb entries whose appointikID equals the user's email. It
     * is not attached to any view in this class, and only its count is used, shown in the header.
     */
    private void setUpFirebaseWebRequestAdapter(){

        Query query = mWRDatabaseRef.orderByChild("appointikID").equalTo(filterAppointikID);
        // The previous adapter is detached and stopped so that rebuilding on a later auth callback
        // does not leave an old query updating the header.
        if (mWebRequestAdapter != null) { getLifecycle().removeObserver(mWebRequestAdapter); mWebRequestAdapter.stopListening(); }
        FirebaseListOptions<WebRequest> options = new FirebaseListOptions.Builder<WebRequest>()
                .setLayout(R.layout.list_item_web_request)
                .setLifecycleOwner(this)
                .setQuery(query, WebRequest.class)
                .build();
        // populateView is empty because no rows are ever drawn from this adapter here.
        mWebRequestAdapter = new FirebaseListAdapter<WebRequest>(options) {
            @Override
            protected void populateView(@NonNull View v, @NonNull WebRequest model, int position) {

            }

            @Override
            public void onDataChanged() {
                // Update the web requests count in the section header
                String wrCount = " #"+mWebRequestAdapter.getCount();
                // For example, three matching requests show " #3"; with no match the text is "
                // #0".
                mWRCountView.setText(wrCount);
            }
        };
    }

    //Send consultation details via WhatsApp to start online consultation
    private void onlineConsultation() {

        //Check the account validity
        if(mPlanEndDate>currentCalendar.getTimeInMillis()) {
            //Get the patient name and append to the beginning of the message
            String oc = " Dear " + selectedAppointment.getPatientName();
            //Remove the leading 0 from mobile number
            String patientContact = selectedAppointment.getMobileNumber();
            // The regex removes leading zeros but keeps one when the number is all zeros. For
            // example, 0098765 becomes 98765, and 000 becomes 0.
            String formattedMobileNumber = patientContact.replaceAll("^0+(?!$)", "");
            // The country code is prepended without a plus sign, since wa.me takes digits only.
            // For example, 91 and 98765 give 9198765.
            String whatsappNumber = clinicCountryCode+formattedMobileNumber;
            // Uri.encode percent-encodes the greeting, so spaces and the patient name survive in
            // the query string.
            String browserLink = "https://wa.me/"+whatsappNumber+"?text="+Uri.encode(oc);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(browserLink));
            // The chooser wraps the intent, but the check below resolves the inner intent, because
            // a chooser intent always resolves.
            Intent chooser = Intent.createChooser(intent,getResources().getString(R.string.chooser_title));
            //Launch the WhatsApp if it is available
            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(chooser);
            }else{
                //Show WhatsApp not availble if it is not found
                Toast.makeText(getActivity(), "WhatsApp not found!", Toast.LENGTH_SHORT).show();
            }
        }else{
            // Reached when mPlanEndDate is not later than the creation-time timestamp, which
            // includes the case where the profile has not loaded yet.
            Log.d(TAG,"Subscription Plan End Date ----> "+mPlanEndDate);
            Toast.makeText(getActivity(),"Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    //Redirect to the patient details screen
    private void patientDetails() {

        // Passes only identity fields. The patient key lets the target screen find the full
        // record.
        Intent intent = new Intent(getActivity(), PatientDetails.class);
        intent.putExtra("source","apppopup");
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        startActivity(intent);
    }

    //Redirect to the new appointment screen
    private void createNewAppointment() {

        // The source apppopup tells NewAppointment that the patient details come prefilled from an
        // existing appointment.
        Intent intent = new Intent(getActivity(), NewAppointment.class);
        intent.putExtra("source","apppopup");
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("email",selectedAppointment.getEmail());
        intent.putExtra("patientref",selectedAppointment.getReferenceNumber());
        intent.putExtra("address",selectedAppointment.getAddress());
        intent.putExtra("gender",selectedAppointment.getGender());
        intent.putExtra("patientnumber",selectedAppointment.getPatientNumber());
        intent.putExtra("oldpid",selectedAppointment.getOldPID());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("months",selectedAppointment.getAgeMonths());
        intent.putExtra("days",selectedAppointment.getAgeDays());
        intent.putExtra("height",selectedAppointment.getHeight());
        intent.putExtra("weight",selectedAppointment.getWeight());
        intent.putExtra("headcircum",selectedAppointment.getHeadCircumference());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        startActivity(intent);
    }

    //Redirect to the resend notification screen
    private void resendNotifications() {

        // Passes the appointment's date, time and timeInMillis so that the resend screen can
        // rebuild the notification without reading the appointment again.
        Intent intent = new Intent(getActivity(), ResendNotifications.class);
        intent.putExtra("source","apppopup");
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("email",selectedAppointment.getEmail());
        intent.putExtra("patientnumber",selectedAppointment.getPatientNumber());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("millis",selectedAppointment.getTimeInMillis());
        startActivity(intent);
    }

    //Redirect to the reschedule appointment screen with existing parameters
    private void rescheduleAppointment() {

        // Uses NewAppointment with source reschedule. Unlike createNewAppointment, it also passes
        // the doctor, the consultant, the original time, the reason and the appointment key.
        Intent intent = new Intent(getActivity(), NewAppointment.class);
        intent.putExtra("source","reschedule");
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("email",selectedAppointment.getEmail());
        intent.putExtra("address",selectedAppointment.getAddress());
        intent.putExtra("gender",selectedAppointment.getGender());
        intent.putExtra("patientnumber",selectedAppointment.getPatientNumber());
        intent.putExtra("oldpid",selectedAppointment.getOldPID());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("months",selectedAppointment.getAgeMonths());
        intent.putExtra("days",selectedAppointment.getAgeDays());
        intent.putExtra("height",selectedAppointment.getHeight());
        intent.putExtra("weight",selectedAppointment.getWeight());
        intent.putExtra("headcircum",selectedAppointment.getHeadCircumference());
        intent.putExtra("doctor",selectedAppointment.getDoctorName());
        intent.putExtra("consultant",selectedAppointment.getConsultantName());
        intent.putExtra("millis",selectedAppointment.getTimeInMillis());
        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("appoc",selectedAppointment.getOnlineConsultation());
        intent.putExtra("reason",selectedAppointment.getReason());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("appointmentkey",selectedAppointment.getAppointmentKey());

        startActivity(intent);
    }

    //Cancel the appointment
    private void cancelAppointment() {

        // The selected appointment is read only when Yes is pressed, by which point the field
        // still holds the row that opened the menu.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Set the message show for the Delete confirmation
        builder.setMessage("Do you want to cancel the selected appointment?");
        // Not cancelable, so the dialog closes only through No or Yes and never through the back
        // button or an outside touch.
        builder.setCancelable(false);
        builder.setNegativeButton("No", null);
        //Action for Yes in dialog
        builder.setPositiveButton("Yes", (dialog, which) -> {
            //Cancel the appointment if the status is scheduled and not completed
            if(selectedAppointment.getAppointmentStatus()!=APPOINTMENT_COMPLETED) {
                //Delete the appointment in the DB
                mDatabaseReference.child(selectedAppointment.getAppointmentKey()).removeValue();
                // removeValue runs asynchronously. The adapter's own query listener removes the
                // row when the deletion shows up in the results.
                mAppointmentAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), "Appointment cancelled ... ", Toast.LENGTH_SHORT).show();
                //After cancelling appointment notify patient
                if(smsNotify==SMS_ON) {
                    //Changing the account plan to OWN_DEVICE if country is not India
                    if(!clinicCountry.equals("IN")){
                        // This assignment stays in the field until the next profile snapshot
                        // overwrites mAccountType, so for non-IN clinics this send goes through
                        // the device's SMS app branch.
                        mAccountType = OWN_DEVICE;
                    }
                    //Check the internet is connected and send the SMS notification
                    if(NetworkChangeReceiver.internetStatus!=INTERNET_NOT_CONNECTED)
                        sendSMSMethod(selectedAppointment.getPatientName(),selectedAppointment.getMobileNumber(),
                                selectedAppointment.getDate(),selectedAppointment.getTime());
                }

                // Unlike the SMS path, the WhatsApp link is opened without checking the network
                // flag.
                if(whatsAppNotify==WHATSAPP_ON){
                    sendWhatsAppMethod(selectedAppointment.getPatientName(),selectedAppointment.getMobileNumber(),
                            selectedAppointment.getDate(),selectedAppointment.getTime());
                }
            }else{
                // Completed appointments are never deleted; only this toast is shown.
                Toast.makeText(getActivity(), "Appointment cannot be cancelled ... ", Toast.LENGTH_SHORT).show();
            }
        });
        // create and show the alert dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //Redirect to prescription screen
    private void addPrescription() {

        // Passes the appointment's payment and prescription fields, the cached medicines list, and
        // clinic contact details for the target screen.
        Intent intent = new Intent(getActivity(), Prescription.class);
        intent.putExtra("source","appfragment");
        intent.putExtra("appointmentkey",selectedAppointment.getAppointmentKey());

        intent.putExtra("appointmentstatus",selectedAppointment.getAppointmentStatus());
        intent.putExtra("prescriptionstatus",selectedAppointment.getPrescriptionStatus());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("gender",selectedAppointment.getGender());
        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("doctor",selectedAppointment.getDoctorName());
        intent.putExtra("discount",selectedAppointment.getDiscount());
        intent.putExtra("amountpaid",selectedAppointment.getAmountPaid());
        intent.putExtra("payment",selectedAppointment.getPayment());
        intent.putExtra("currency",selectedAppointment.getCurrencySymbol());
        //Follow-up date
        intent.putExtra("followupdateflag",selectedAppointment.getmFollowupDateFlag());
        intent.putExtra("followupdate",selectedAppointment.getmFollowupDate());
        //Prescription details
        intent.putExtra("investigations",selectedAppointment.getInvestigations());
        intent.putExtra("prescriptioninstr",selectedAppointment.getPrescriptionInstr());
        intent.putExtra("othernotes",selectedAppointment.getOtherNotes());
        intent.putExtra("presfootnote",selectedAppointment.getFootnote());
        //Medicines
        intent.putStringArrayListExtra("medicinesarray", medicinesArray);
        //Notification payload
        intent.putExtra("clinicname",clinicName);
        intent.putExtra("clinicaddress",clinicAddress);
        intent.putExtra("clinicmobile",clinicMobile);
        intent.putExtra("clinicemail",clinicEmail);
        intent.putExtra("clinicwebsite",clinicWebsite);

        //Start the activity
        startActivity(intent);
    }

    //Redirect to print prescription screen
    private void printPrescription() {

        // Adds the clinic logo and the prescriptionHeader setting on top of the patient details,
        // for the printed layout.
        Intent intent = new Intent(getActivity(), PrescriptionPrint.class);
        intent.putExtra("source","appfragment");
        intent.putExtra("appointmentkey",selectedAppointment.getAppointmentKey());

        intent.putExtra("appointmentstatus",selectedAppointment.getAppointmentStatus());
        intent.putExtra("prescriptionstatus",selectedAppointment.getPrescriptionStatus());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("address", selectedAppointment.getAddress());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("months",selectedAppointment.getAgeMonths());
        intent.putExtra("days",selectedAppointment.getAgeDays());
        intent.putExtra("patientnumber",selectedAppointment.getPatientNumber());
        intent.putExtra("oldpid",selectedAppointment.getOldPID());
        intent.putExtra("gender",selectedAppointment.getGender());
        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("doctor",selectedAppointment.getDoctorName());
        //Clinic Details
        intent.putExtra("clinicname",clinicName);
        intent.putExtra("cliniclogo",clinicLogo);
        intent.putExtra("clinicaddress",clinicAddress);
        intent.putExtra("clinicmobile",clinicMobile);
        intent.putExtra("clinicemail",clinicEmail);
        intent.putExtra("clinicwebsite",clinicWebsite);
        //Prescription printing header
        intent.putExtra("header",prescriptionHeader);
        //Start the activity
        startActivity(intent);

    }

    //Redirect to add/edit patient visit
    private void recordVisit(){
        // The fullest hand-off of the appointment: vitals, diagnosis notes, referral and lab text,
        // payment fields and the cached treatments list.
        Intent intent = new Intent(getActivity(), RecordPatientVisit.class);

        intent.putExtra("source","appfragment");
        intent.putExtra("appointmentkey",selectedAppointment.getAppointmentKey());

        intent.putExtra("appointmentstatus",selectedAppointment.getAppointmentStatus());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("months",selectedAppointment.getAgeMonths());
        intent.putExtra("days",selectedAppointment.getAgeDays());
        intent.putExtra("height",selectedAppointment.getHeight());
        intent.putExtra("weight",selectedAppointment.getWeight());
        intent.putExtra("headcircum",selectedAppointment.getHeadCircumference());
        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("doctor",selectedAppointment.getDoctorName());
        //Vitals tab
        intent.putExtra("temp",selectedAppointment.getTemperature());
        intent.putExtra("pulse",selectedAppointment.getPulse());
        intent.putExtra("respiration",selectedAppointment.getRespiration());
        intent.putExtra("bp",selectedAppointment.getBp());
        intent.putExtra("spo2",selectedAppointment.getSpo2());
        intent.putExtra("fbs",selectedAppointment.getSugarFBS());
        intent.putExtra("ppbs",selectedAppointment.getSugarPPBS());
        //Diagnosis tab
        intent.putExtra("diagnosis",selectedAppointment.getDiagnosis());
        intent.putExtra("drnotes",selectedAppointment.getDrNotes());
        intent.putExtra("othernotes",selectedAppointment.getOtherNotes());

        intent.putExtra("referralnotes",selectedAppointment.getReferralNotes());
        intent.putExtra("labrequest",selectedAppointment.getLabRequest());
        //Payment tab
        intent.putExtra("treatment",selectedAppointment.getTreatmentPlan());
        intent.putExtra("treatmentcost",selectedAppointment.getTreatmentCost());
        intent.putExtra("discount",selectedAppointment.getDiscount());
        intent.putExtra("amountpaid",selectedAppointment.getAmountPaid());
        intent.putExtra("receiptfootnote",selectedAppointment.getFootnote());
        intent.putExtra("payment",selectedAppointment.getPayment());
        intent.putExtra("currency",selectedAppointment.getCurrencySymbol());
        //Treatments
        intent.putStringArrayListExtra("treatmentsarray", treatmentsArray);

        //Start the activity
        startActivity(intent);
    }

    //Redirects to Payment/Finance receipt activity
    private void paymentReceipt(){

        // Unlike the other screens, no source extra is passed here, and the receipt number and
        // amount due are added.
        Intent intent = new Intent(getActivity(), PaymentReceipt.class);
        intent.putExtra("appointmentkey",selectedAppointment.getAppointmentKey());

        intent.putExtra("appointmentstatus",selectedAppointment.getAppointmentStatus());
        intent.putExtra("receiptnumber",selectedAppointment.getReceiptNumber());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("gender",selectedAppointment.getGender());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("months",selectedAppointment.getAgeMonths());
        intent.putExtra("days",selectedAppointment.getAgeDays());
        intent.putExtra("patientnumber",selectedAppointment.getPatientNumber());
        intent.putExtra("oldpid",selectedAppointment.getOldPID());
        //Clinic Details
        intent.putExtra("clinicname",clinicName);
        intent.putExtra("cliniclogo",clinicLogo);
        intent.putExtra("clinicaddress",clinicAddress);
        intent.putExtra("clinicmobile",clinicMobile);
        intent.putExtra("clinicemail",clinicEmail);
        intent.putExtra("clinicwebsite",clinicWebsite);

        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("doctor",selectedAppointment.getDoctorName());
        //Payment tab
        intent.putExtra("treatment",selectedAppointment.getTreatmentPlan());
        intent.putExtra("treatmentcost",selectedAppointment.getTreatmentCost());
        intent.putExtra("discount",selectedAppointment.getDiscount());
        intent.putExtra("amountpaid",selectedAppointment.getAmountPaid());
        intent.putExtra("amountdue",selectedAppointment.getAmountDue());
        intent.putExtra("payment",selectedAppointment.getPayment());
        intent.putExtra("currency",selectedAppointment.getCurrencySymbol());
        //Start the activity
        startActivity(intent);
    }

    //Redirect to referral letter screen
    private void printReferralLetter() {

        // Passes patient identity, visit details and the clinic letterhead fields. No clinical
        // notes are sent from here.
        Intent intent = new Intent(getActivity(), ReferralLetter.class);
        intent.putExtra("source","appfragment");
        intent.putExtra("appointmentkey",selectedAppointment.getAppointmentKey());

        intent.putExtra("appointmentstatus",selectedAppointment.getAppointmentStatus());
        intent.putExtra("prescriptionstatus",selectedAppointment.getPrescriptionStatus());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("months",selectedAppointment.getAgeMonths());
        intent.putExtra("days",selectedAppointment.getAgeDays());
        intent.putExtra("patientnumber",selectedAppointment.getPatientNumber());
        intent.putExtra("oldpid",selectedAppointment.getOldPID());
        intent.putExtra("gender",selectedAppointment.getGender());
        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("doctor",selectedAppointment.getDoctorName());
        //Clinic Details
        intent.putExtra("clinicname",clinicName);
        intent.putExtra("cliniclogo",clinicLogo);
        intent.putExtra("clinicaddress",clinicAddress);
        intent.putExtra("clinicmobile",clinicMobile);
        intent.putExtra("clinicemail",clinicEmail);
        intent.putExtra("clinicwebsite",clinicWebsite);

        //Start the activity
        startActivity(intent);
    }

    //Redirect to lab request form
    private void printLabRequest() {

        // Passes the same extras as printReferralLetter, but for the LabRequestForm screen.
        Intent intent = new Intent(getActivity(), LabRequestForm.class);
        intent.putExtra("source","appfragment");
        intent.putExtra("appointmentkey",selectedAppointment.getAppointmentKey());

        intent.putExtra("appointmentstatus",selectedAppointment.getAppointmentStatus());
        intent.putExtra("prescriptionstatus",selectedAppointment.getPrescriptionStatus());
        intent.putExtra("patientkey",selectedAppointment.getPatientKey());
        intent.putExtra("name",selectedAppointment.getPatientName());
        intent.putExtra("mobile",selectedAppointment.getMobileNumber());
        intent.putExtra("age",selectedAppointment.getAge());
        intent.putExtra("months",selectedAppointment.getAgeMonths());
        intent.putExtra("days",selectedAppointment.getAgeDays());
        intent.putExtra("patientnumber",selectedAppointment.getPatientNumber());
        intent.putExtra("oldpid",selectedAppointment.getOldPID());
        intent.putExtra("gender",selectedAppointment.getGender());
        intent.putExtra("date",selectedAppointment.getDate());
        intent.putExtra("time",selectedAppointment.getTime());
        intent.putExtra("doctor",selectedAppointment.getDoctorName());
        //Clinic Details
        intent.putExtra("clinicname",clinicName);
        intent.putExtra("cliniclogo",clinicLogo);
        intent.putExtra("clinicaddress",clinicAddress);
        intent.putExtra("clinicmobile",clinicMobile);
        intent.putExtra("clinicemail",clinicEmail);
        intent.putExtra("clinicwebsite",clinicWebsite);

        startActivity(intent);
    }

    /**
     * Builds the cancellation text in six languages, picks one by smsLanguage, and sends it
     * through the route for mAccountType. Some routes send directly through an async task, and
     * others open the device's SMS app. The message weight used for the counters is 3 when unicode
     * is 1 and 1 otherwise.
     */
    private void sendSMSMethod(String patientName, String patientMobile, String patientDate, String patientTime){

        //Max length of inner name should be max 20
        int nameLength = Math.min(patientName.trim().length(), 20);
        // Trimming happens before the length is measured. For example, Alexandria Catherine
        // Johnson is 28 characters long, so min gives 20 and the short name is Alexandria
        // Catherine.
        String shortName = patientName.trim().substring(0, nameLength);

        // Clinic names are capped at 28 characters in the same way. A name shorter than that
        // passes through whole, and a null clinic name throws here.
        int clinicnameLength = Math.min(clinicName.trim().length(), 28);
        String clName = clinicName.trim().substring(0, clinicnameLength);

        //English
        String smstext = "";
        // The English text is built first and stays in smstext when no other language is chosen
        // below.
        String msg1 = "Dear "+shortName.trim()+", ";
        String msg2 = msg1 + "your appointment at "+clName.trim()+" on ";
        String msg3 = msg2 + patientDate +", "+patientTime+" has been cancelled. ";
        smstext = msg3 + "Please call " + clinicMobile + " for any changes.";

        //Kannada
        String smstextKannada = "";
        // The Kannada, Hindi and Marathi variants use the short name and the capped clinic name in
        // their own word order.
        String msgKannada1 = "ಪ್ರಿಯ "+shortName.trim()+", ";
        String msgKannada2 = msgKannada1 + "ನಿಮ್ಮ "+clName.trim()+" ನಲ್ಲಿನ ";
        String msgKannada3 = msgKannada2 + patientDate +", "+patientTime+" ಅಪಾಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು ರದ್ದು ಮಾಡಲಾಗಿದೆ. ";
        smstextKannada = msgKannada3 + "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ "+clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        //Hindi
        String smstextHindi = "";
        String msgHindi1 = "प्रिय "+shortName.trim()+", ";
        String msgHindi2 = msgHindi1 + patientDate +", "+patientTime+" पर "+clName.trim();
        String msgHindi3 = msgHindi2 + " पर आपकी नियुक्ति रद्द कर दी गई है। ";
        smstextHindi = msgHindi3 + "किसी भी परिवर्तन के लिए कृपया " + clinicMobile +" पर कॉल करें।";

        //Marathi
        String smstextMarathi = "";
        String msgMarathi1 = "प्रिय "+shortName.trim()+", ";
        String msgMarathi2 = msgMarathi1 + patientDate +", "+patientTime+" आपली "+clName.trim();
        String msgMarathi3 = msgMarathi2 + " येथे अपॉइंटमेंट रद्द केली गेली आहे. ";
        smstextMarathi = msgMarathi3 + "ककृपया कोणत्याही बदलांसाठी "+clinicMobile +" वर कॉल करा.";

        //Spanish
        String smstextSpanish = "";
        // The Spanish and Portuguese variants use the same truncated names, with the clinic name
        // placed before the date.
        String msgSpanish1 = "Estimado "+shortName.trim() +", su cita en ";
        String msgSpanish2 = msgSpanish1 + clName.trim() +" el "+patientDate +", "+patientTime;
        String msgSpanish3 = msgSpanish2 + " ha sido cancelada. ";
        smstextSpanish = msgSpanish3 + "Por favor llame al "+clinicMobile +" para cualquier cambio.";

        //Portuguese
        String smstextPortuguese = "";
        String msgPortuguese1 = "Caro "+shortName.trim() +", seu compromisso com a ";
        String msgPortuguese2 = msgPortuguese1 + clName.trim() +" em "+patientDate +", "+patientTime;
        String msgPortuguese3 = msgPortuguese2 + " foi cancelado. ";
        smstextPortuguese = msgPortuguese3 + "Ligue para "+clinicMobile +" para quaisquer alterações.";

        // English, any unknown language, or a missing language all send the English text with
        // unicode set to 0. The other languages send with unicode set to 1.
        unicode = 1;
        // unicode is reset to 1 on each call so that the previous send's value does not carry
        // over. Only the English, default and null branches lower it to 0.
        if(smsLanguage != null) {
            switch (smsLanguage) {
                case "English":
                    // English keeps the text built above; only the encoding flag changes.
                    unicode = 0;
                    break;

                case "Kannada":
                    smstext = smstextKannada;
                    break;

                case "Hindi":
                    smstext = smstextHindi;
                    break;

                case "Marathi":
                    smstext = smstextMarathi;
                    break;

                case "Spanish":
                    smstext = smstextSpanish;
                    break;

                case "Portuguese":
                    smstext = smstextPortuguese;
                    break;

                // An unlisted language string keeps the English text and sends it with unicode 0.
                default:
                    unicode = 0;
            }
        }else{
            unicode = 0;
        }

        // Picks the send route and the credit accounting from the plan code cached from the
        // profile, or from the OWN_DEVICE override applied in cancelAppointment.
        switch (mAccountType) {
            case FREE_PLAN:
                // The free plan appends the RMARKS suffix and sends without checking plan validity
                // or credits.
                smstext = smstext + " RMARKS";
                dltTEID = "YOUR_DLT_TEMPLATE_ID";
                // The SmsObject carries the text, the raw patient number, the sender ID, the fixed
                // schedule time of 0, the unicode flag and the template ID.
                new Msg91HTTPSend().execute(new SmsObject(smstext, patientMobile, mSMSID,scheduleTime,unicode,dltTEID));
                //Increment SMS count
                if(unicode == 1){
                    // Counting 3 for unicode text and 1 otherwise keeps smsCount in the same units
                    // the profile stores.
                    incrementTotalSMSCount(3);
                }else{
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                break;
            case PAY_AS_YOU_GO_PLAN:
                // Both a positive credit balance and an unexpired plan are required. The check
                // asks for at least one credit whatever amount is then deducted.
                if(mSMSCreditsAvailable>0 && mPlanEndDate>currentCalendar.getTimeInMillis()) {
                    smstext = smstext + " RMARKS";
                    dltTEID = "YOUR_DLT_TEMPLATE_ID";
                    new Msg91HTTPSend().execute(new SmsObject(smstext, patientMobile, mSMSID,scheduleTime,unicode,dltTEID));
                    //Increment total SMSs sent and decrement available credits
                    if(unicode == 1){
                        incrementTotalSMSCount(3);
                        // For example, with 10 credits a Hindi message takes 3, leaving 7, while
                        // an English one leaves 9. smsCount rises by the same amount.
                        decrementAvailableSMSCreditsCount(3);
                    }else{
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }
                    Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), "Error! Check available credits and validity", Toast.LENGTH_LONG).show();
                }
                break;
            case SUBSCRIPTION_PLAN:
                // The subscription plan checks only the end date, yet still decrements credits
                // like the pay-as-you-go plan.
                if(mPlanEndDate>currentCalendar.getTimeInMillis()) {
                    smstext = smstext + " RMARKS";
                    dltTEID = "YOUR_DLT_TEMPLATE_ID";
                    new Msg91HTTPSend().execute(new SmsObject(smstext, patientMobile, mSMSID,scheduleTime,unicode,dltTEID));
                    //Increment SMS count and decrement available SMS count
                    if(unicode == 1){
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    }else{
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }
                    Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;

            // Opens the device's own SMS app with the text prefilled. No RMARKS suffix is added,
            // and the number gets a leading plus and the country code.
            case OWN_DEVICE:
                if(mPlanEndDate>currentCalendar.getTimeInMillis()) {
                    // The country code is written after a "+"; the mobile number follows without
                    // its leading zeros.
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    // ACTION_SENDTO with an smsto URI targets SMS apps only; the sms_body extra
                    // prefills the message.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", smstext);
                    //Open the default SMS app
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        // The counter below is incremented even when no SMS app resolves, and even
                        // if the user never sends the message.
                        startActivity(intent);
                    }
                    //Increment SMS count
                    if(unicode == 1){
                        incrementTotalSMSCount(3);
                    }else{
                        incrementTotalSMSCount(1);
                    }
                }else{
                    Toast.makeText(getActivity(), "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;

            // Behaves the same as OWN_DEVICE: the device's SMS app, no suffix, and only the total
            // counter is incremented.
            case HYBRID_PLAN4:
                if(mPlanEndDate>currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", smstext);
                    //Open the default SMS app
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    //Increment SMS count
                    if(unicode == 1){
                        incrementTotalSMSCount(3);
                    }else{
                        incrementTotalSMSCount(1);
                    }
                }else{
                    Toast.makeText(getActivity(), "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;

            // This branch has no validity or credit check, and it uses whatever dltTEID was last
            // assigned by an earlier send.
            default:
                //Any other plan sends through the SendSMS task
                smstext = smstext + " RMARKS";
                // SendSMS receives the same SmsObject shape as Msg91HTTPSend, including the
                // appended suffix.
                new SendSMS().execute(new SmsObject(smstext, patientMobile, mSMSID,scheduleTime,unicode,dltTEID));
                //Increment SMS count
                if(unicode == 1){
                    incrementTotalSMSCount(3);
                }else{
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Builds the same localized cancellation text as sendSMSMethod and opens it as a prefilled
     * wa.me link if the plan is valid. The English variant differs in using full names and adding
     * website and location lines.
     */
    private void sendWhatsAppMethod(String patientName, String patientMobile, String patientDate, String patientTime) {

        //Max length of inner name should be max 20
        int nameLength = Math.min(patientName.trim().length(), 20);
        // shortName and clName are used only by the non-English variants below.
        String shortName = patientName.trim().substring(0, nameLength);

        int clinicnameLength = Math.min(clinicName.trim().length(), 28);
        String clName = clinicName.trim().substring(0, clinicnameLength);

        //English
        String smstext = "";
        // Unlike the SMS version, the English WhatsApp text uses the full trimmed patient and
        // clinic names without the 20 and 28 character caps.
        String msg1 = "Dear "+patientName.trim()+", ";
        String msg2 = msg1 + "your appointment at "+clinicName.trim()+" on ";
        String msg3 = msg2 + patientDate +", "+patientTime+" has been cancelled. ";
        smstext = msg3 + "Please call " + clinicMobile + " for any changes.";

        // The website line is added only when the value is non-null and not blank after trimming.
        // Whitespace-only values are skipped.
        if(clinicWebsite!=null){
            if(!clinicWebsite.trim().equals(""))
                smstext = smstext + "\nWebsite: " + clinicWebsite;
        }

        // The location link is added under the same non-null, non-blank rule, on its own line
        // after the website.
        if(clinicLocation!=null){
            if(!clinicLocation.trim().equals(""))
                smstext = smstext + "\nLocation: " + clinicLocation;
        }

        //Kannada
        String smstextKannada = "";
        String msgKannada1 = "ಪ್ರಿಯ "+shortName.trim()+", ";
        String msgKannada2 = msgKannada1 + "ನಿಮ್ಮ "+clName.trim()+" ನಲ್ಲಿನ ";
        String msgKannada3 = msgKannada2 + patientDate +", "+patientTime+" ಅಪಾಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು ರದ್ದು ಮಾಡಲಾಗಿದೆ. ";
        smstextKannada = msgKannada3 + "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ "+clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        //Hindi
        String smstextHindi = "";
        String msgHindi1 = "प्रिय "+shortName.trim()+", ";
        String msgHindi2 = msgHindi1 + patientDate +", "+patientTime+" पर "+clName.trim();
        String msgHindi3 = msgHindi2 + " पर आपकी नियुक्ति रद्द कर दी गई है। ";
        smstextHindi = msgHindi3 + "किसी भी परिवर्तन के लिए कृपया " + clinicMobile +" पर कॉल करें।";

        //Marathi
        String smstextMarathi = "";
        String msgMarathi1 = "प्रिय "+shortName.trim()+", ";
        String msgMarathi2 = msgMarathi1 + patientDate +", "+patientTime+" आपली "+clName.trim();
        String msgMarathi3 = msgMarathi2 + " येथे अपॉइंटमेंट रद्द केली गेली आहे. ";
        smstextMarathi = msgMarathi3 + "ककृपया कोणत्याही बदलांसाठी "+clinicMobile +" वर कॉल करा.";

        //Spanish
        String smstextSpanish = "";
        String msgSpanish1 = "Estimado "+shortName.trim() +", su cita en ";
        String msgSpanish2 = msgSpanish1 + clName.trim() +" el "+patientDate +", "+patientTime;
        String msgSpanish3 = msgSpanish2 + " ha sido cancelada. ";
        smstextSpanish = msgSpanish3 + "Por favor llame al "+clinicMobile +" para cualquier cambio.";

        //Portuguese
        String smstextPortuguese = "";
        String msgPortuguese1 = "Caro "+shortName.trim() +", seu compromisso com a ";
        String msgPortuguese2 = msgPortuguese1 + clName.trim() +" em "+patientDate +", "+patientTime;
        String msgPortuguese3 = msgPortuguese2 + " foi cancelado. ";
        smstextPortuguese = msgPortuguese3 + "Ligue para "+clinicMobile +" para quaisquer alterações.";

        // English, null and unlisted languages all keep the English text, website and location
        // lines included. The other languages get neither line.
        if(smsLanguage != null) {
            switch (smsLanguage) {

                case "Kannada":
                    smstext = smstextKannada;
                    break;

                case "Hindi":
                    smstext = smstextHindi;
                    break;

                case "Marathi":
                    smstext = smstextMarathi;
                    break;

                case "Spanish":
                    smstext = smstextSpanish;
                    break;

                case "Portuguese":
                    smstext = smstextPortuguese;
                    break;

                default:
                    break;
            }
        }

        //Check the account validity
        if(mPlanEndDate>currentCalendar.getTimeInMillis()) {
            //Remove the leading 0 from mobile number
            // Same stripping as the online consultation link: leading zeros go, a number made only
            // of zeros keeps one "0".
            String formattedMobileNumber = patientMobile.replaceAll("^0+(?!$)", "");
            // Same number form as onlineConsultation: the country code followed by the number
            // without its leading zeros, with no plus sign.
            String whatsappNumber = clinicCountryCode+formattedMobileNumber;
            // The whole message, including any newlines, is percent-encoded into the text
            // parameter.
            String browserLink = "https://wa.me/"+whatsappNumber+"?text="+Uri.encode(smstext);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(browserLink));
            // resolveActivity is checked on the inner intent, because the chooser wrapper would
            // resolve even without any handler.
            Intent chooser = Intent.createChooser(intent,getResources().getString(R.string.chooser_title));
            //Launch the WhatsApp if it is available
            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(chooser);
            }else{
                //Show WhatsApp not availble if it is not found
                Toast.makeText(getActivity(), "WhatsApp not found!", Toast.LENGTH_SHORT).show();
            }
        }else{
            // An expired or unloaded plan blocks the WhatsApp message; the appointment has already
            // been deleted by this point.
            Toast.makeText(getActivity(),"Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds recipientSMSCount to the cached smsCount and writes it to the profile together with
     * lastUpdated. Because the base is the local copy, the write is only as current as the last
     * profile snapshot.
     */
    private void incrementTotalSMSCount(int recipientSMSCount){
        try {
            smsCount = smsCount + (recipientSMSCount);
            Map<String, Object> updates = new HashMap<>();
            // For example, a cached smsCount of 40 and a unicode send store 43.
            updates.put("smsCount",smsCount);
            // profileLastUpdated is the creation-time timestamp set in onCreateView, so every
            // write from this view stores the same value.
            updates.put("lastUpdated", profileLastUpdated);
            // updateChildren changes only these two keys and leaves the rest of the profile node
            // intact. A null profile reference throws, and the catch block logs it.
            mDatabaseRefProfile.updateChildren(updates);
        } catch (Exception e) {
            Log.d(TAG,"Error updating Total SMS count "+e);
        }
    }

    /**
     * Works the same way as incrementTotalSMSCount but subtracts from creditsAvailable. Nothing
     * here stops the stored value from going below zero.
     */
    private void decrementAvailableSMSCreditsCount(int recipientSMSCount){
        try {
            Log.d(TAG,"SMS count before dec "+mSMSCreditsAvailable);
            // For example, 2 credits minus a unicode weight of 3 stores -1.
            mSMSCreditsAvailable = mSMSCreditsAvailable - (recipientSMSCount);
            Log.d(TAG,"SMS count after dec "+mSMSCreditsAvailable);
            Map<String, Object> updates = new HashMap<>();
            updates.put("creditsAvailable",mSMSCreditsAvailable);
            updates.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(updates);
        } catch (Exception e) {
            Log.d(TAG,"Error updating Available SMS Credits "+e);
        }
    }

    /**
     * Detaches both listeners so that no profile updates or auth callbacks arrive while the
     * fragment is paused. The list adapters are stopped through their lifecycle owner rather than
     * here.
     */
    @Override
    public void onPause() {
        super.onPause();
        // If the profile listener was never attached, because the user was not signed in,
        // mDatabaseRefProfile is null and the exception is only logged.
        try {
            //Remove listeners
            if(mAuthStateListener!=null)
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            if(profileListener!=null)
                mDatabaseRefProfile.removeEventListener(profileListener);
        } catch (Exception e) {
            Log.d(TAG,"Error removing listeners "+e);
        }

    }

    /**
     * Adding the auth listener triggers it with the current auth state, so each resume re-attaches
     * the profile listener and rebuilds the adapters.
     */
    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    //Show the loading indicator
    private void unHideSpinner(){
        // Both spinner helpers look the bar up on every call. They rely on rootView being
        // inflated, so they work only after onCreateView.
        ProgressBar mProgress = rootView.findViewById(R.id.loading_indicator);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void hideSpinner(){
        ProgressBar mProgress = rootView.findViewById(R.id.loading_indicator);
        mProgress.setVisibility(View.INVISIBLE);
    }

    //If there is no internet connection
    private void showSnackBar(){
        // Uses MainActivity's static layout as the anchor, so the snackbar is shown in the
        // activity's layout rather than inside this fragment's view.
        Snackbar.make(MainActivity.mainLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
