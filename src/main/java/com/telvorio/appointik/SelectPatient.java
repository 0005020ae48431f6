/*
 * Lists the signed-in user's patients from the Realtime Database, with a search box and a choice
 * of sorting by number or by name, and acts on the patient the user taps. The "source" intent
 * extra picks what a tap does. For the four custommessage sources, a tap builds a text with
 * getMessage, sends it by SMS through sendCustomMessages and/or WhatsApp through
 * sendWhatsAppMessages, and then closes. For any other source, or none, the patient's details go
 * to NewAppointment. A profile listener keeps the plan, credit, country-code and language fields
 * current, and the send methods read those fields to choose how to send and which profile counters
 * to write back.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.adapters.PatientAdapter;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.SmsObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Allows user to select a patient from Patients List
 */

public class SelectPatient extends AppCompatActivity {

    private static final String TAG = "SelectPatient";

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    private ListView patientListView;
    private DatabaseReference mPatientDBRef;
    private ChildEventListener mChildEventListener;
    private PatientAdapter mPatientAdapter;

    /**
     * Filled from the intent extras in onCreate according to the source. Which of these are set
     * depends on the custommessage variant, and getMessage reads only the ones its variant
     * supplies.
     */
    private String clinicName, clinicMobile, msgDate, msgTime, sourceActivity;
    /**
     * Compared with "required" on each tap in custom-message mode to decide whether an SMS, a
     * WhatsApp message, or both are sent.
     */
    private String smsNotify, whatsAppNotify;
    private String clinicWebsite, clinicLocation, messageText;

    /**
     * Set on each list tap before the send methods run. getMessage, sendCustomMessages and
     * sendWhatsAppMessages all read this field rather than taking a parameter.
     */
    private Patient selectedPatient;

    private Spinner mSortBySpinner;
    /**
     * Text of the chosen spinner item, "Patient ID" or "Patient Name". While it is null,
     * onDataChange falls to the sort by ID.
     */
    private String mSortOrder;
    private SearchView mSearchView;
    private String searchText;

    private RelativeLayout selectPatientLayout;

    private DatabaseReference mDatabaseRefProfile;
    private ValueEventListener profileListener;
    private Calendar currentCalendar, myCalendar;
    /**
     * Captured once in onCreate and written as lastUpdated by both counter updates, so each write
     * from this screen carries the time the screen opened, not the time of the send.
     */
    private long profileLastUpdated;
    /**
     * Copied from the profile by the profile listener. mAccountType picks the branch in
     * sendCustomMessages and can be overwritten with 3, both in the listener and in
     * sendCustomMessages.
     */
    private int mAccountType, smsCount, mSMSCreditsAvailable;
    private String mLanguage, mClinicCountryCode;
    /**
     * Set only when the source is "webrequests" and forwarded to NewAppointment under the
     * wr-prefixed keys on tap.
     */
    private String webRequestMobile, webRequestOC, webRequestReason;
    private long webRequestTimeInMillis, mPlanEndDate;

    // Constants for identifying the type of internet connection for this device..
    private final int INTERNET_WIFI = 1, INTERNET_MOBILE = 2, INTERNET_NOT_CONNECTED = 0;

    /**
     * Asks the server for patients ordered by patientName. The data listener re-sorts in memory on
     * API 24 and above, so below that level the list keeps this name order.
     */
    private Query patientDBQuery;
    private ValueEventListener patientListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_patient);

        patientListView = findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        // The ListView shows this view whenever the adapter has no rows.
        patientListView.setEmptyView(emptyView);

        mSortBySpinner = findViewById(R.id.sortby_spinner);
        mSearchView = findViewById(R.id.search_patient);

        final List<Patient> patientsList = new ArrayList<>();
        // The same list object is handed to the adapter here and cleared and refilled by the data
        // listener below.
        mPatientAdapter = new PatientAdapter(patientsList, SelectPatient.this);

        selectPatientLayout = findViewById(R.id.select_patient_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        // This screen needs a signed-in user and closes at once without one.
        if (user == null) {
            finish();
            return;
        }

        // Profile and patients both sit under users/<uid>, so every read and write on this screen
        // stays inside the signed-in account's subtree.
        mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").child(user.getUid()).child("profile");

        mPatientDBRef = mFirebaseDatabase.getReference().child("users").child(user.getUid()).child("patients");
        patientDBQuery = mPatientDBRef.orderByChild("patientName");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The equals checks below each read only the extras their mode supplies. An unknown or
            // absent source leaves all of them null and leads to the NewAppointment path on tap.
            sourceActivity = (String) extras.get("source");

            if (sourceActivity != null) {
                if (sourceActivity.equals("webrequests")) {
                    webRequestMobile = (String) extras.get("mobile");
                    // The long is unboxed from the extra only when present. A missing extra falls
                    // back to 0, so the value forwarded to NewAppointment is always set.
                    if (extras.get("timeinmillis") != null) {
                        webRequestTimeInMillis = (long) extras.get("timeinmillis");
                    } else {
                        webRequestTimeInMillis = 0;
                    }
                    webRequestOC = (String) extras.get("onlineconsultation");
                    webRequestReason = (String) extras.get("reason");
                }

                if (sourceActivity.equals("custommessage")) {
                    clinicName = (String) extras.get("clinicname");
                    clinicMobile = (String) extras.get("clinicmobile");
                    msgDate = (String) extras.get("msgdate");
                    msgTime = (String) extras.get("msgtime");
                    smsNotify = (String) extras.get("sms");
                    whatsAppNotify = (String) extras.get("whatsapp");
                }

                if (sourceActivity.equals("custommessage2")) {
                    clinicName = (String) extras.get("clinicname");
                    clinicMobile = (String) extras.get("clinicmobile");
                    msgDate = (String) extras.get("msgdate");
                    msgTime = (String) extras.get("msgtime");
                    clinicWebsite = (String) extras.get("clinicwebsite");
                    smsNotify = (String) extras.get("sms");
                    whatsAppNotify = (String) extras.get("whatsapp");
                }

                if (sourceActivity.equals("custommessage3")) {
                    clinicName = (String) extras.get("clinicname");
                    clinicMobile = (String) extras.get("clinicmobile");
                    messageText = (String) extras.get("message");
                    msgDate = (String) extras.get("msgdate");
                    msgTime = (String) extras.get("msgtime");
                    clinicWebsite = (String) extras.get("clinicwebsite");
                    smsNotify = (String) extras.get("sms");
                    whatsAppNotify = (String) extras.get("whatsapp");
                }

                if (sourceActivity.equals("custommessage4")) {
                    clinicName = (String) extras.get("clinicname");
                    clinicMobile = (String) extras.get("clinicmobile");
                    msgDate = (String) extras.get("msgdate");
                    msgTime = (String) extras.get("msgtime");
                    clinicWebsite = (String) extras.get("clinicwebsite");
                    clinicLocation = (String) extras.get("cliniclocation");
                    smsNotify = (String) extras.get("sms");
                    whatsAppNotify = (String) extras.get("whatsapp");
                }
            }
        }

        if (sourceActivity != null && sourceActivity.equals("webrequests")) {
            // Puts the request's mobile number in the search box. The query-text listener is
            // attached further down in onCreate, so it is not yet registered when this runs.
            mSearchView.setQuery(webRequestMobile, false);
        }

        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();

        profileLastUpdated = myCalendar.getTimeInMillis();

        // Until the profile's first callback, mAccountType, mPlanEndDate and the counters keep
        // their zero defaults, and mAccountType 0 takes the case 0 branch of sendCustomMessages.
        loadProfileData();

        setupSortBySpinner();

        // Runs on the first load and again on every change under the patients node, rebuilding the
        // list from the full snapshot each time.
        patientListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clear adapter for new data
                patientsList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Patient patient = postSnapshot.getValue(Patient.class);
                    String patientStatus = null;
                    // A patient with no status is kept. Only the exact status "inactive" is
                    // dropped.
                    if (patient.getPatientStatus() != null) {
                        patientStatus = patient.getPatientStatus();
                        // inactive patients are left out of the list
                        if (!Objects.equals(patientStatus, "inactive")) {
                            patientsList.add(patient);
                        }
                    } else {
                        patientsList.add(patient);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // sorting patient list by the selected order, Id unless name is selected
                    if ("Patient Name".equals(mSortOrder)) {
                        // nullsLast puts patients with no name at the end instead of failing the
                        // comparison.
                        patientsList.sort(Comparator.comparing(Patient::getPatientName, Comparator.nullsLast(Comparator.naturalOrder())));
                    } else {
                        // The arguments are swapped to get descending order, e.g. numbers 3, 7, 5
                        // become 7, 5, 3.
                        patientsList.sort((p1, p2) -> Integer.compare(p2.getPatientNumber(), p1.getPatientNumber()));
                    }
                }

                // Setting the adapter again after the list was refilled in place makes the view
                // show the new contents.
                patientListView.setAdapter(mPatientAdapter);
                hideSpinner();

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Reading the patients failed, log a message
                Log.w(TAG, "loadPost:onCancelled", error.toException());
                hideSpinner();
                Toast.makeText(SelectPatient.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        };

        // The indicator stays visible until the first onDataChange or onCancelled hides it.
        unHideSpinner();
        patientDBQuery.addValueEventListener(patientListener);

        patientListView.setTextFilterEnabled(true);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint("Search Patient ...");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView. Both callbacks filter the
                // same way, so typing alone narrows the list.
                mPatientAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mPatientAdapter.getFilter().filter(newText);
                return true;
            }
        });

        mSortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored in the field so that later database updates in onDataChange keep the
                // chosen order.
                mSortOrder = mSortBySpinner.getSelectedItem().toString();

                // Show the loading indicator when the sort order is selected
                unHideSpinner();

                // Sorts the list already loaded, in place, without a new query. Any exception is
                // caught, logged and shown as a toast, and hideSpinner is skipped on that path, so
                // the indicator stays visible.
                try {
                    // Any value other than exactly "Patient ID" falls to the name sort.
                    if (mSortOrder.equals("Patient ID")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // sorting patient list by Id DESC order
                            patientsList.sort((p1, p2) -> Integer.compare(p2.getPatientNumber(), p1.getPatientNumber()));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // sorting patient list by name ASC order
                            patientsList.sort(Comparator.comparing(Patient::getPatientName));
                        }
                    }
                    patientListView.setAdapter(mPatientAdapter);
                    hideSpinner();
                } catch (Exception e) {
                    Log.d(TAG, "Something went wrong ---> ");
                    Toast.makeText(SelectPatient.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        patientListView.setOnItemClickListener((adapterView, view, i, l) -> {

            // The position is resolved through the adapter, so it refers to the row as the adapter
            // currently presents it.
            selectedPatient = (Patient) adapterView.getItemAtPosition(i);

            // In custom-message mode the screen only sends and closes. SMS is handled before
            // WhatsApp, and either or both may run depending on the extras.
            if (sourceActivity != null &&
                    (sourceActivity.equals("custommessage")
                            || sourceActivity.equals("custommessage2")
                            || sourceActivity.equals("custommessage3")
                            || sourceActivity.equals("custommessage4"))) {

                if (smsNotify.equals("required")) {
                    sendCustomMessages();
                }

                if (whatsAppNotify.equals("required")) {
                    sendWhatsAppMessages();
                }
                // The screen closes after a custom-message tap whether or not either send was
                // required.
                finish();
            } else {
                // Every field of the tapped patient is forwarded as an extra. "source" is
                // "selectpatient" unless the web-request block below replaces it.
                Intent patientIntent = new Intent(this, NewAppointment.class);
                patientIntent.putExtra("source", "selectpatient");
                patientIntent.putExtra("name", selectedPatient.getPatientName());
                patientIntent.putExtra("mobile", selectedPatient.getMobileNumber());
                patientIntent.putExtra("email", selectedPatient.getEmail());
                patientIntent.putExtra("patientref", selectedPatient.getReferenceNumber());
                patientIntent.putExtra("address", selectedPatient.getAddress());
                patientIntent.putExtra("gender", selectedPatient.getGender());
                patientIntent.putExtra("patientnumber", selectedPatient.getPatientNumber());
                patientIntent.putExtra("oldpid", selectedPatient.getOldPID());
                patientIntent.putExtra("age", selectedPatient.getAge());
                patientIntent.putExtra("months", selectedPatient.getAgeMonths());
                patientIntent.putExtra("days", selectedPatient.getAgeDays());
                patientIntent.putExtra("height", selectedPatient.getHeight());
                patientIntent.putExtra("weight", selectedPatient.getWeight());
                patientIntent.putExtra("headcircum", selectedPatient.getHeadCircumference());
                patientIntent.putExtra("patientkey", selectedPatient.getPatientKey());

                if (sourceActivity != null && sourceActivity.equals("webrequests")) {
                    // putExtra with the same key replaces the earlier "selectpatient" value, so
                    // NewAppointment receives "webrequests" together with the wr-prefixed request
                    // details.
                    patientIntent.putExtra("source", "webrequests");
                    patientIntent.putExtra("wrtimeinmillis", webRequestTimeInMillis);
                    patientIntent.putExtra("wroc", webRequestOC);
                    patientIntent.putExtra("wrreason", webRequestReason);
                }

                startActivity(patientIntent);
                // finish removes this list from the back stack, so Back from NewAppointment does
                // not return here.
                finish();
            }
        });
    }

    /**
     * Opens a wa.me link to the patient with the message prefilled. Website, location and
     * payment-link lines are appended when each is non-null and not blank. The number in the link
     * is mClinicCountryCode followed by the mobile number with its leading zeros stripped, keeping
     * one digit if the number is all zeros: code 91 and "09876" give wa.me/919876, and "000" stays
     * "0". The chooser starts only when some app can handle the VIEW intent. Otherwise a toast is
     * shown.
     */
    private void sendWhatsAppMessages() {
        String mobileNumber = selectedPatient.getMobileNumber();
        // removing leading zeroes
        String rMobileNo = mobileNumber.replaceAll("^0+(?!$)", "");

        String message = getMessage();
        if (clinicWebsite != null && !clinicWebsite.trim().equals("")) {
            message = message + "\nWebsite: " + clinicWebsite;
        }
        if (clinicLocation != null && !clinicLocation.trim().equals("")) {
            message = message + "\nLocation: " + clinicLocation;
        }
        // clinicPaymentLink is filled only by the profile listener, so it stays null and is
        // skipped until the profile has loaded.
        if (clinicPaymentLink != null && !clinicPaymentLink.trim().equals("")) {
            message = message + "\nUPI id/Payment Link: " + clinicPaymentLink;
        }
        // Uri.encode escapes the whole message, newlines included, so it is carried as a single
        // text query parameter.
        String url = "https://wa.me/" + mClinicCountryCode + rMobileNo + "?text=" + Uri.encode(message);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        Intent chooser = Intent.createChooser(i, getResources().getString(R.string.chooser_title));

        // resolveActivity is checked on the plain VIEW intent, not on the chooser that wraps it.
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        } else {
            Toast.makeText(SelectPatient.this, "WhatsApp not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Payment link from the profile, read only by sendWhatsAppMessages.
     */
    private String clinicPaymentLink;

    /**
     * Attaches a listener on the profile node that copies plan, expiry, country code, language,
     * both counters, location link and payment link into fields on every change. Once the profile
     * has loaded, any country code other than 91 forces the account type to 3, which sends such
     * clinics down the case 3 branch of sendCustomMessages. A snapshot with no profile leaves the
     * fields unchanged.
     */
    private void loadProfileData() {

        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Profile myProfile = dataSnapshot.getValue(Profile.class);
                if (myProfile != null) {
                    mAccountType = myProfile.getPlan();
                    mPlanEndDate = myProfile.getPlanEndDate();
                    mClinicCountryCode = myProfile.getCountryCode();

                    // Compared as a string, so only the exact text "91" keeps the stored plan.
                    if (!mClinicCountryCode.equals("91")) {
                        mAccountType = 3;
                    }

                    mLanguage = myProfile.getLang();
                    smsCount = myProfile.getSmsCount();
                    mSMSCreditsAvailable = myProfile.getCreditsAvailable();
                    // Replaces any location passed in the custommessage4 extras whenever profile
                    // data arrives.
                    clinicLocation = myProfile.getLocationLink();
                    clinicPaymentLink = myProfile.getPaymentLink();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };

        // A failure to attach is only logged, and the fields then keep their zero or null
        // defaults.
        try {
            mDatabaseRefProfile.addValueEventListener(profileListener);
        } catch (Exception e) {
            Log.d(TAG, "Error while adding profileListener --> " + e);
        }

    }

    /**
     * Sends the SMS for the selected patient in the way mAccountType selects, then updates the
     * profile counters. Types 0 and 1, and any value not listed, hand an SmsObject to SendSMS with
     * " RMARKS" added to the text. Types 2, 3 and 4 open the device's messaging app with an smsto:
     * address of "+", the country code, and the number with leading zeros stripped. Every branch
     * except type 0 and the default requires mPlanEndDate to be later than the time captured in
     * onCreate, and type 1 also needs credits above zero.
     */
    private void sendCustomMessages() {
        String rMessage;
        String message;

        message = getMessage();

        // These two variants always go through the case 3 branch whatever the stored plan, and the
        // field keeps the value 3 afterwards.
        if (sourceActivity.equals("custommessage3") || sourceActivity.equals("custommessage4")) {
            mAccountType = 3;
        }

        String rMobileNo = selectedPatient.getMobileNumber();
        // Computed from the text before the " RMARKS" suffix is added, because getSMSCredits
        // already allows for those 7 characters.
        int smsLength = getSMSCredits(message);

        switch (mAccountType) {
            case 1:
                // Both the credit and expiry checks must pass. The send then charges smsLength to
                // both counters, e.g. a 200-character message gives ceil(207/160) = 2.
                if (mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    rMessage = message + " RMARKS";
                    Log.d(TAG, "In plan 1 sms para message ---> " + rMessage);

                    SmsObject smsObject = new SmsObject(rMessage, rMobileNo, "RMARKS", 0, 0, "");
                    new SendSMS().execute(smsObject);
                    incrementTotalSMSCount(smsLength);
                    decrementAvailableSMSCreditsCount(smsLength);
                    Toast.makeText(SelectPatient.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SelectPatient.this, "Error! Check available credits and validity", Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                // The text goes to the device's messaging app here, and this branch charges
                // smsLength to both counters.
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:+" + mClinicCountryCode + rMobileNo.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", message);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    // UPDATE THE SMS COUNT IN PROFILE
                    incrementTotalSMSCount(smsLength);
                    decrementAvailableSMSCreditsCount(smsLength);
                    Toast.makeText(SelectPatient.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
                    Toast.makeText(SelectPatient.this, "Your subscription is expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                // Types 3 and 4 do the same thing: a device SMS behind the expiry check, with only
                // the total count raised, by 1 whatever the length.
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:+" + mClinicCountryCode + rMobileNo.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", message);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    // UPDATE THE SMS COUNT IN PROFILE
                    incrementTotalSMSCount(1);
                } else {
                    Toast.makeText(SelectPatient.this, "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:+" + mClinicCountryCode + rMobileNo.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", message);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    // UPDATE THE SMS COUNT IN PROFILE
                    incrementTotalSMSCount(1);
                } else {
                    Toast.makeText(SelectPatient.this, "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;
            case 0: {
                // No plan or credit check is made on this path. The total grows by smsLength and
                // the available credits are left unchanged.
                rMessage = message + " RMARKS";

                SmsObject smsObject = new SmsObject(rMessage, rMobileNo, "RMARKS", 0, 0, "");
                new SendSMS().execute(smsObject);
                incrementTotalSMSCount(smsLength);
                Toast.makeText(SelectPatient.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                // Reached for any type below 0 or above 4. It sends through SendSMS without checks
                // and counts 1.
                rMessage = message + " RMARKS";

                SmsObject smsObject = new SmsObject(rMessage, rMobileNo, "RMARKS", 0, 0, "");
                new SendSMS().execute(smsObject);
                incrementTotalSMSCount(1);
                Toast.makeText(SelectPatient.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Builds the text for the current custommessage variant from the extras and the patient name.
     * An unknown source returns the empty string.
     */
    private String getMessage() {
        String message;
        String patientName = selectedPatient.getPatientName();
        message = "";
        if (sourceActivity.equals("custommessage")) {
            message = "Dear " + patientName + ", specialist\'s visit will be on ";
            message = message + msgDate + " from " + msgTime + " onwards at " + clinicName + ". ";
            message = message + "Please call " + clinicMobile + " for any assistance.";
        }

        if (sourceActivity.equals("custommessage2")) {
            // sms draft changed based on language used
            if ("Spanish".equals(mLanguage)) {
                // Only the exact value "Spanish" switches the wording. Any other language value,
                // null included, gives the English text.
                message = "Estimado " + patientName + ", ahora puede reservar una cita en línea en ";
                message = message + clinicWebsite + " para " + clinicName;
                message = message + ". Llame al " + clinicMobile + " para obtener ayuda.";
            } else {
                message = "Dear " + patientName + ", now you can book appointments online at ";
                message = message + clinicWebsite + " for " + clinicName;
                message = message + ". Please call " + clinicMobile + " for any assistance.";
            }
        }

        if (sourceActivity.equals("custommessage3")) {
            // The text from the "message" extra is used as given, without the patient's name.
            message = messageText;
        }

        if (sourceActivity.equals("custommessage4")) {
            message = "Dear " + patientName + ", thank you for choosing ";
            message = message + clinicName + " to serve your medical needs. ";
            message = message + "We reaffirm our commitment towards best treatment. Please rate us and write review on ";
            message = message + "Google business to serve you better. Thank you! ";
            // Ends with the location from the extras or, once the profile has loaded, the
            // profile's location link.
            message = message + clinicLocation;
        }
        return message;
    }

    /**
     * Counts 160-character SMS parts for the text plus 7 characters, the length of the " RMARKS"
     * suffix that the SendSMS branches add. For example, 153 characters gives ceil(160/160) = 1
     * part, 154 gives ceil(161/160) = 2, and an empty text counts as 1.
     */
    private int getSMSCredits(String message) {
        int smsLength;
        if (message.length() > 0) {
            smsLength = (int) Math.ceil((message.length() + 7) / 160.00);
        } else {
            smsLength = 1;
        }

        return smsLength;
    }

    /**
     * Adds to the in-memory smsCount, last copied from the database by the profile listener, and
     * writes the resulting total, not a delta, together with lastUpdated in one updateChildren
     * call. The catch covers only exceptions thrown while building or issuing the update.
     */
    private void incrementTotalSMSCount(int smsCredits) {
        try {
            smsCount += smsCredits;
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("smsCount", smsCount);
            childUpdates.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(childUpdates);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Total SMS count " + e);
        }
    }

    /**
     * Works like incrementTotalSMSCount but for creditsAvailable. The result is written as is, so
     * 1 credit minus a 2-part message stores -1.
     */
    private void decrementAvailableSMSCreditsCount(int smsCredits) {
        try {
            mSMSCreditsAvailable = mSMSCreditsAvailable - smsCredits;
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("creditsAvailable", mSMSCreditsAvailable);
            childUpdates.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(childUpdates);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Available SMS Credits " + e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "On pause : ---> ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "On resume : ---> ");
    }

    /**
     * Set up the spinner for user to select sort order..
     */
    private void setupSortBySpinner() {
        // These item texts are the same strings compared in onItemSelected and onDataChange, so
        // renaming an entry here changes which sort applies.
        List<String> sortOrder = new ArrayList<>();
        sortOrder.add("Patient ID");
        sortOrder.add("Patient Name");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sortOrder);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSortBySpinner.setAdapter(dataAdapter);
    }

    private void unHideSpinner() {
        // Shows the loading ProgressBar. This has nothing to do with the sort-by Spinner widget.
        ProgressBar loadingIndicator = findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        ProgressBar loadingIndicator = findViewById(R.id.loading_indicator);
        // INVISIBLE keeps the indicator's layout space, so the surrounding views do not shift when
        // it hides.
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "On Destroy : ---> ");
        // The patient query and profile listeners live for the whole activity and are removed only
        // here, so sends after a pause count from the current profile.
        if (patientDBQuery != null) patientDBQuery.removeEventListener(patientListener);
        if (profileListener != null && mDatabaseRefProfile != null) {
            mDatabaseRefProfile.removeEventListener(profileListener);
        }
    }

}
