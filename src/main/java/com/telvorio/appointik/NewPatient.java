/*
 * Registers a new patient or edits an existing one, storing a Patient object under the signed-in
 * user's "patients" node in Firebase Realtime Database. onCreate wires the form and attaches a
 * profile listener that copies plan, clinic and messaging settings into fields and enables the
 * save button. It then prefills the form from intent extras when the source is "webrequests" or
 * "foredit". The save click validates input and derives age from the date of birth when one is
 * set. It then either overwrites the record at the known key or pushes a new one and bumps the
 * profile's patientCount. After a new registration it may send a registration SMS or WhatsApp
 * message according to the profile, then asks whether to open NewAppointment with the patient's
 * data. A touch listener marks the form dirty, and the Back and Up handlers consult that flag
 * before leaving.
 */
package com.telvorio.appointik;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.SmsObject;
import com.telvorio.appointik.utils.Msg91HTTPSend;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Activity holding both the form views and the profile values read from the database; the
 * messaging methods read those profile fields, so they only produce sensible text after the
 * profile listener has delivered a snapshot.
 */
public class NewPatient extends AppCompatActivity {

    // Tag for the log messages
    private static final String TAG = "NewPatient";

    // Gender constants
    private static final int UNKNOWN = 0;
    /**
     * Gender codes stored in Patient; in edit mode the "gender" extra is compared with these ints,
     * while web requests pass gender as the strings "Male" or "Female".
     */
    private static final int MALE = 1;
    private static final int FEMALE = 2;
    /**
     * Holds the date of birth being edited: the date picker writes into it, updateDate formats it,
     * and the save handler reads its millis only when the DOB field has text. It starts at the
     * time the screen was created.
     */
    private Calendar myCalendar;
    /**
     * Snapshot of the time at onCreate, used as "now" when comparing against mPlanEndDate in the
     * messaging methods.
     */
    private Calendar currentCalendar;

    /**
     * Total sent-message counter copied from the profile, increased locally and written back by
     * incrementTotalSMSCount.
     */
    private int smsCount;
    /**
     * Patient count from the profile; a new patient gets this value plus one as its number.
     */
    private int mPatientCount;
    /**
     * Plan code from the profile; the save handler overrides it with OWN_DEVICE for clinics whose
     * country code is not "IN" before messages are routed.
     */
    private int mAccountType;
    /**
     * Plan expiry in epoch millis; a plan counts as valid only while this is strictly greater than
     * currentCalendar's millis.
     */
    private long mPlanEndDate;

    private String mClinicName;
    private String mClinicWebsite;

    private AutoCompleteTextView mNameEditText;
    private EditText mAgeEditText;
    private EditText mAgeMonthsET;
    private EditText mAgeDaysET;
    private RadioButton mRadioMale;
    private RadioButton mRadioFemale;
    private EditText mDOBEditText;
    private long mDOB;
    private int mGender;
    private EditText mHeightEditText;
    private EditText mWeightEditText;
    private EditText mHeadCircumET;
    private EditText mMobileEditText;
    private EditText mAltMobileEditText;
    private EditText mEmailEditText;
    private EditText mPatientRefEditText;
    private EditText mOccupationEditText;
    private EditText mAddressEditText;
    private EditText mTagsEditText;
    private EditText mPatientNotesEditText;
    private EditText mTreatmentsEditText;
    private EditText mAllergiesEditText;
    private EditText mDailyMedicationEditText;
    /**
     * Numeric values parsed or derived in the save handler and reused in the Patient object and
     * the NewAppointment extras.
     */
    private double doubleAge, doubleHeight, doubleWeight, doubleHeadCircum;
    private int ageMonths, ageDays;

    /**
     * For edits this comes from the "patientnumber" extra; for new patients it is recomputed on
     * each save click as mPatientCount + 1. Messages show it prefixed with "P", so 42 reads "P42".
     */
    private int mPatientNumber;
    private String mPatientName;
    private String mPatientMobile;
    private String mPatientAltMobile;
    /**
     * Database key of the record; set from extras in edit mode, or from the pushed key after a new
     * save, and then forwarded to NewAppointment.
     */
    private String patientKey;
    /**
     * Defaults to the creation time of this screen; in edit mode it is replaced by the
     * "registrationdate" extra, or 0 when that extra is absent, so an edit keeps the stored date.
     */
    private long patientRegisteredDate;
    /**
     * Filled by the one-time name query in setupPatientNameAutoCompletionAdapter and backing
     * autoCompletionAdapter.
     */
    private ArrayList<String> patientNamesArray;
    private ArrayAdapter<String> autoCompletionAdapter;
    private LinearLayout newPatientLayout;
    private Button mPatientSaveButton;

    /*
     * Firebase Variables
     * */
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseRefProfile;       // Reference for User Profile DB
    private ValueEventListener profileListener;          // Listener for DB User Profile table

    // Authentication
    public static final int RC_SIGN_IN = 1;
    public static final String ANONYMOUS = "anonymous";

    // Internet Status
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    // Account plan types
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;
    /**
     * Captured once in onCreate and written as "lastUpdated" with every profile update from this
     * screen, so all such updates carry the same timestamp.
     */
    private long profileLastUpdated;

    // Boolean flag to detect if screen values are changed
    private boolean mPatientHasChanged = false;

    /**
     * Compared with the profile's SMS and WhatsApp settings; only the ON values trigger a message
     * after a new registration.
     */
    private final int SMS_OFF = 0;
    private final int SMS_ON = 1;
    private final int WHATSAPP_OFF = 0;
    private final int WHATSAPP_ON = 1;

    // Define the source Activity for using in later part.
    private String sourceActivity;
    private String mClinicCountry;
    private String mClinicCountryCode;
    private String mClinicMobile;
    /**
     * Always 0 here; passed into every SmsObject built by sendSMSMethod.
     */
    private final long scheduleTime = 0;
    /**
     * Starts at 1 and is only ever set to 0, by the English and default language branches in
     * sendSMSMethod. It chooses the credit count charged per message: 3 when 1, otherwise 1 or 2.
     */
    private int unicode = 1;
    private int smsNotify;
    private int whatsAppNotify;

    // SMS API Variables
    String movedToFirestore;
    /**
     * Credits from the profile; the pay-as-you-go branch refuses to send when this is zero or less
     * and lowers it after sending.
     */
    private int mSMSCreditsAvailable;
    /**
     * Sender ID placed in each SmsObject.
     */
    String mSMSID = "RMARKS";
    /**
     * Empty until the pay-as-you-go branch assigns it. Because it is a field, the assigned value
     * stays for later SmsObjects built by this activity.
     */
    String dltTEID = "";
    /**
     * Language name from the profile that selects the message text; null falls back to English.
     */
    private String smsLanguage;

    /**
     * Builds the screen, starts the profile and name loads, prefills from extras, and installs the
     * date picker and save listeners. The save listener needs the profile values, which arrive
     * asynchronously through profileListener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_patient);

        // Initialize Firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Initialize Firebase database reference
        mDatabaseReference = mFirebaseDatabase.getReference();

        // Each view looked up here is read by the save handler, so every ID must exist in
        // activity_new_patient or the listener setup below throws.
        mNameEditText = findViewById(R.id.name_edit_text);
        mAgeEditText = findViewById(R.id.age_edit_text);
        mAgeMonthsET = findViewById(R.id.age_months_edit_text);
        mAgeDaysET = findViewById(R.id.age_days_edit_text);
        mDOBEditText = findViewById(R.id.dob_edit_text);
        mRadioMale = findViewById(R.id.radio_male);
        mRadioFemale = findViewById(R.id.radio_female);
        mHeightEditText = findViewById(R.id.height_edit_text);
        mWeightEditText = findViewById(R.id.weight_edit_text);
        mHeadCircumET = findViewById(R.id.head_circumference_edit_text);
        mMobileEditText = findViewById(R.id.mobile_edit_text);
        mAltMobileEditText = findViewById(R.id.altmobile_edit_text);
        mEmailEditText = findViewById(R.id.email_edit_text);
        mPatientRefEditText = findViewById(R.id.patient_ref_edit_text);
        mOccupationEditText = findViewById(R.id.patient_occupation);
        mAddressEditText = findViewById(R.id.address_edit_text);
        mTagsEditText = findViewById(R.id.tags_edit_text);
        mPatientNotesEditText = findViewById(R.id.patient_notes_edit_text);
        mTreatmentsEditText = findViewById(R.id.treatments_edit_text);
        mAllergiesEditText = findViewById(R.id.allergies_edit_text);
        mDailyMedicationEditText = findViewById(R.id.daily_medication_edit_text);
        newPatientLayout = findViewById(R.id.new_patient_layout);
        mPatientSaveButton = findViewById(R.id.patient_save_button);
        // Setup OnTouchListeners
        mNameEditText.setOnTouchListener(mTouchListener);
        mAgeEditText.setOnTouchListener(mTouchListener);
        mAgeMonthsET.setOnTouchListener(mTouchListener);
        mAgeDaysET.setOnTouchListener(mTouchListener);
        mDOBEditText.setOnTouchListener(mTouchListener);
        mRadioMale.setOnTouchListener(mTouchListener);
        mRadioFemale.setOnTouchListener(mTouchListener);
        mHeightEditText.setOnTouchListener(mTouchListener);
        mWeightEditText.setOnTouchListener(mTouchListener);
        mHeadCircumET.setOnTouchListener(mTouchListener);
        mMobileEditText.setOnTouchListener(mTouchListener);
        mAltMobileEditText.setOnTouchListener(mTouchListener);
        mEmailEditText.setOnTouchListener(mTouchListener);
        mPatientRefEditText.setOnTouchListener(mTouchListener);
        mOccupationEditText.setOnTouchListener(mTouchListener);
        mAddressEditText.setOnTouchListener(mTouchListener);
        mTagsEditText.setOnTouchListener(mTouchListener);
        mPatientNotesEditText.setOnTouchListener(mTouchListener);
        mTreatmentsEditText.setOnTouchListener(mTouchListener);
        mAllergiesEditText.setOnTouchListener(mTouchListener);
        mDailyMedicationEditText.setOnTouchListener(mTouchListener);

        // Reads "movedtofirestore" from the default shared preferences, with an empty string when
        // the key is absent.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        movedToFirestore = sharedPreferences.getString("movedtofirestore","");

        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();

        // Both timestamps come from the same calendar read, so a new registration and its profile
        // updates share one instant.
        patientRegisteredDate = myCalendar.getTimeInMillis();
        profileLastUpdated = myCalendar.getTimeInMillis();

        // Reference to User Profile
        try {
            // requireNonNull throws when no user is signed in. The catch then leaves
            // mDatabaseRefProfile null, so the listener is not attached below and the profile
            // updates in the save handler fail inside their try blocks.
            mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("profile");
        } catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference" + e);
        }

        // Starts the asynchronous one-time name query; suggestions appear only after it returns.
        setupPatientNameAutoCompletionAdapter();

        // New instance of ValueEventListener for Profile
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get Profile object and use the values to update the UI
                Profile profile = dataSnapshot.getValue(Profile.class);
                if (profile != null) {
                    mAccountType = profile.getPlan();
                    mPlanEndDate = profile.getPlanEndDate();
                    mPatientCount = profile.getPatientCount();
                    mClinicCountry = profile.getCountryNameCode();
                    mClinicCountryCode = profile.getCountryCode();
                    mClinicName = profile.getProfileName();
                    mClinicWebsite = profile.getWebsite();
                    mClinicMobile = profile.getMobileNumber();
                    smsLanguage = profile.getLang();
                    smsNotify = profile.getSMS();
                    whatsAppNotify = profile.getWhatsApp();
                    smsCount = profile.getSmsCount();
                    mSMSCreditsAvailable = profile.getCreditsAvailable();
                    if (profile.getSMSID() != null) {
                        mSMSID = profile.getSMSID();
                        mSMSID = "RMARKS";
                    }
                    // Enabling save only here means a click after the first snapshot already has
                    // mPatientCount, the plan and the messaging settings, which the new-patient
                    // number and the messages depend on.
                    mPatientSaveButton.setEnabled(true);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };
        // Profile data add listener
        if (mDatabaseRefProfile != null) {
            mDatabaseRefProfile.addValueEventListener(profileListener);
        }

        /*
          Check the Intent
         */
        Intent intent = getIntent();
        // Without extras, sourceActivity stays null.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Set the values if extras are passed
            sourceActivity = (String) extras.get("source");
            if (sourceActivity != null) {

                // Web requests carry gender as text, and only exact "Male" or "Female" checks a
                // radio button.
                if (sourceActivity.equals("webrequests")) {

                    String name = (String) extras.get("name");
                    mNameEditText.setText(name);

                    String mobile = (String) extras.get("mobile");
                    mMobileEditText.setText(mobile);

                    String email = (String) extras.get("email");
                    mEmailEditText.setText(email);

                    String gender = (String) extras.get("gender");
                    if (gender != null) {
                        if (gender.equals("Male")) {
                            mRadioMale.setChecked(true);
                        } else if (gender.equals("Female")) {
                            mRadioFemale.setChecked(true);
                        }
                    }

                    double ageYears;
                    // The cast unboxes the extra as a Double, so the sender must put the age as a
                    // double; an Integer value would throw ClassCastException.
                    if (extras.get("age") != null) {
                        ageYears = (double) extras.get("age");
                    } else {
                        ageYears = 0.0;
                    }

                    // Round the age to avoid showing extra decimal digits
                    int rounded = (int) Math.round(ageYears);
                    if (rounded > 0) {
                        String age = Integer.toString(rounded);
                        mAgeEditText.setText(age);
                    }


                } if (sourceActivity.equals("foredit")) {

                    // Get the patientkey for edit
                    patientKey = (String) extras.get("patientkey");

                    // Get the registration date (used for edit profile)
                    if (extras.get("registrationdate") != null) {
                        // Keeps the record's original registration date on update; the default of
                        // 0 applies when the caller omits it.
                        patientRegisteredDate = (long) extras.get("registrationdate");
                    } else {
                        patientRegisteredDate = 0;
                    }

                    // Get the patient number
                    if (extras.get("patientnumber") != null) {
                        mPatientNumber = (int) extras.get("patientnumber");
                    } else {
                        mPatientNumber = 0;
                    }

                    String name = (String) extras.get("name");
                    mNameEditText.setText(name);

                    // Gender arrives here as the int codes MALE or FEMALE; UNKNOWN or any other
                    // value leaves both buttons unchecked.
                    int gender;
                    if (extras.get("gender") != null) {
                        gender = (int) extras.get("gender");
                    } else {
                        gender = UNKNOWN;
                    }

                    if (gender == MALE) {
                        mRadioMale.setChecked(true);
                    } else if (gender == FEMALE) {
                        mRadioFemale.setChecked(true);
                    }

                    double ageYears;

                    if (extras.get("age") != null) {
                        ageYears = (double) extras.get("age");
                    } else {
                        ageYears = 0.0;
                    }

                    // Round the age to avoid showing extra decimal digits
                    int rounded = (int) Math.round(ageYears);
                    if (rounded > 0) {
                        String age = Integer.toString(rounded);
                        mAgeEditText.setText(age);
                    }

                    // Months and days are shown only when positive, so zero leaves the field
                    // empty, like age.
                    int months;
                    if (extras.get("months") != null) {
                        months = (int) extras.get("months");
                    }
                    else {
                        months = 0;
                    }
                    if (months > 0) {
                        String ageMonths = Integer.toString(months);
                        mAgeMonthsET.setText(ageMonths);
                    }

                    int days;
                    if (extras.get("days") != null) {
                        days = (int) extras.get("days");
                    }
                    else {
                        days = 0;
                    }
                    if (days > 0) {
                        String ageDays = Integer.toString(days);
                        mAgeDaysET.setText(ageDays);
                    }


                    // Get the DOB
                    if (extras.get("dob") != null) {
                        // The DOB extra is epoch millis and must be a Long for this cast to
                        // succeed.
                        mDOB = (long) extras.get("dob");
                    } else {
                        mDOB = 0;
                    }

                    // Loading the stored DOB into myCalendar makes the date picker open at that
                    // date and lets updateDate format it.
                    myCalendar.setTimeInMillis(mDOB);
                    Log.d(TAG, "mDOB value ---> " + mDOB);

                    // With a DOB the age fields are recomputed from today and locked, so they
                    // always agree with the DOB. Example: born on the 20th of March and today is
                    // the 5th of June seven years later; Period.between gives 7 years, 2 months
                    // and 16 days.
                    if (mDOB > 0) {
                        updateDate();
                        LocalDate today = LocalDate.now();         // Today's Date
                        LocalDate birthDate = Instant.ofEpochMilli(mDOB).atZone(ZoneId.systemDefault()).toLocalDate();
                        Period p = Period.between(birthDate, today);
                        mAgeEditText.setText(String.valueOf(p.getYears()));
                        mAgeEditText.setEnabled(false);
                        mAgeMonthsET.setText(String.valueOf(p.getMonths()));
                        mAgeMonthsET.setEnabled(false);
                        mAgeDaysET.setText(String.valueOf(p.getDays()));
                        mAgeDaysET.setEnabled(false);
                    }

                    // Stored measurements are shown only when positive; Double.toString renders
                    // 172.5 as "172.5" and 70.0 as "70.0".
                    double ht;
                    if (extras.get("height") != null) {
                        ht = (double) extras.get("height");
                    } else {
                        ht = 0.0;
                    }
                    if (ht > 0) {
                        String height = Double.toString(ht);
                        mHeightEditText.setText(height);
                    }

                    double wt;
                    if (extras.get("weight") != null) {
                        wt = (double) extras.get("weight");
                    } else {
                        wt = 0.0;
                    }
                    if (wt > 0) {
                        String weight = Double.toString(wt);
                        mWeightEditText.setText(weight);
                    }

                    double headCircum;
                    if (extras.get("headcircum") != null) {
                        headCircum = (double) extras.get("headcircum");
                    } else {
                        headCircum = 0.0;
                    }
                    if (headCircum > 0) {
                        String headCir = Double.toString(headCircum);
                        mHeadCircumET.setText(headCir);
                    }

                    String mobile = (String) extras.get("mobile");
                    mMobileEditText.setText(mobile);

                    String altMobile = (String) extras.get("altmobile");
                    mAltMobileEditText.setText(altMobile);

                    String email = (String) extras.get("email");
                    mEmailEditText.setText(email);

                    String patientRef = (String) extras.get("patientref");
                    mPatientRefEditText.setText(patientRef);

                    String occupation = (String) extras.get("occupation");
                    mOccupationEditText.setText(occupation);

                    String address = (String) extras.get("address");
                    mAddressEditText.setText(address);

                    String tags = (String) extras.get("tags");
                    mTagsEditText.setText(tags);

                    String patientNotes = (String) extras.get("patientnotes");
                    mPatientNotesEditText.setText(patientNotes);

                    String treatments = (String) extras.get("treatments");
                    mTreatmentsEditText.setText(treatments);

                    String allergies = (String) extras.get("allergies");
                    mAllergiesEditText.setText(allergies);

                    String medication = (String) extras.get("medication");
                    mDailyMedicationEditText.setText(medication);

                    // The same button then performs the update branch of the save handler.
                    mPatientSaveButton.setText("Update");

                }
            }
        }

        /*
          Date picker dialog for the DOB field
         */
        DatePickerDialog.OnDateSetListener date = (view, year, month, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        };

        // The picker opens at myCalendar's date: the creation time for a new patient, or the
        // stored DOB when editing.
        mDOBEditText.setOnClickListener(view -> new DatePickerDialog(NewPatient.this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());

        /*
          Listener for Patient Save button
         */
        mPatientSaveButton.setOnClickListener(view -> {
            // Set the patient count as the PK in DB
            if (!sourceActivity.equals("foredit")) {
                mPatientNumber = mPatientCount + 1;
            }

            // Check for empty fields before adding the record, especially for NullPointerExceptions
            if (mNameEditText.getText().toString().trim().length() < 3) {
                mNameEditText.setError("Name is required, at least 3 characters!");
            } else if (mMobileEditText.getText().toString().trim().length() < 5) {
                mMobileEditText.setError("Mobile No. is required, at least 5 digits!");
            } else if (!mEmailEditText.getText().toString().trim().isEmpty() && !isValidEmail(mEmailEditText.getText().toString().trim())) {
                mEmailEditText.setError("Invalid Email!");
            } else {

                // Get the gender from the radio buttons
                if (mRadioMale.isChecked()) {
                    mGender = MALE;
                } else if (mRadioFemale.isChecked()) {
                    mGender = FEMALE;
                } else {
                    mGender = UNKNOWN;
                }

                // Get the values from EditText fields, defaulting to 0 if they are empty
                if (mAgeEditText.getText().toString().trim().isEmpty()) {
                    doubleAge = 0.0;
                } else {
                    doubleAge = Double.parseDouble(mAgeEditText.getText().toString().trim());
                }

                if (mAgeMonthsET.getText().toString().trim().isEmpty()) {
                    ageMonths = 0;
                } else {
                    ageMonths = Integer.parseInt(mAgeMonthsET.getText().toString().trim());
                }

                if (mAgeDaysET.getText().toString().trim().isEmpty()) {
                    ageDays = 0;
                } else {
                    ageDays = Integer.parseInt(mAgeDaysET.getText().toString().trim());
                }

                // A non-empty DOB field means myCalendar holds a picked or loaded DOB. The derived
                // years, months and days then override whatever was typed.
                if (mDOBEditText.getText().toString().trim().isEmpty()) {
                    mDOB = 0;
                } else {
                    mDOB = myCalendar.getTimeInMillis();
                    LocalDate todayDate = LocalDate.now();         // Today's Date
                    LocalDate birthdateDB = Instant.ofEpochMilli(mDOB).atZone(ZoneId.systemDefault()).toLocalDate();
                    Period patientAge = Period.between(birthdateDB, todayDate);
                    doubleAge = patientAge.getYears();
                    ageMonths = patientAge.getMonths();
                    ageDays = patientAge.getDays();
                }

                /*
                  Numerical input fields may throw NumberFormatException, so parse them in a try-catch block;
                  a value that does not parse stops the save
                 */
                try {
                    if (mHeightEditText.getText().toString().trim().isEmpty()) {
                        doubleHeight = 0.0;
                    } else {
                        doubleHeight = Double.parseDouble(mHeightEditText.getText().toString().trim());
                    }

                    if (mWeightEditText.getText().toString().trim().isEmpty()) {
                        doubleWeight = 0.0;
                    } else {
                        doubleWeight = Double.parseDouble(mWeightEditText.getText().toString().trim());
                    }

                    if (mHeadCircumET.getText().toString().trim().isEmpty()) {
                        doubleHeadCircum = 0.0;
                    } else {
                        doubleHeadCircum = Double.parseDouble(mHeadCircumET.getText().toString().trim());
                    }

                } catch (Exception e) {
                    Log.d(TAG, "Something went wrong " + e);
                    Toast.makeText(this, "Invalid height, weight or head circumference!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Kept in fields because the message methods and the appointment intent read them
                // after this handler.
                mPatientName = mNameEditText.getText().toString().trim();
                mPatientMobile = mMobileEditText.getText().toString().trim();
                mPatientAltMobile = mAltMobileEditText.getText().toString().trim();

                // Create the Patient object
                Patient patient = new Patient(
                        null,
                        "active",
                        patientRegisteredDate,              // For Edit Profile, use the value from DB. For a new request, this is the current date
                        mPatientName,
                        mPatientNumber,
                        "",
                        mGender,
                        doubleAge,
                        ageMonths,
                        ageDays,
                        mDOB,
                        doubleHeight,
                        doubleWeight,
                        doubleHeadCircum,
                        mPatientMobile,
                        mPatientAltMobile,
                        mEmailEditText.getText().toString().trim(),
                        mPatientRefEditText.getText().toString().trim(),
                        mOccupationEditText.getText().toString().trim(),
                        mAddressEditText.getText().toString().trim(),
                        mTagsEditText.getText().toString().trim(),
                        mPatientNotesEditText.getText().toString().trim(),
                        mTreatmentsEditText.getText().toString().trim(),
                        mAllergiesEditText.getText().toString().trim(),
                        mDailyMedicationEditText.getText().toString().trim(),
                        null);

                // Edit mode writes with setValue at the existing key, replacing the whole stored
                // record with the values from this form.
                if (sourceActivity.equals("foredit")) {

                    patient.setPatientKey(patientKey);
                    try {
                        mDatabaseReference.child("users/" + Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients").child(patient.getPatientKey()).setValue(patient);
                        Toast.makeText(this, "Patient record updated ... ", Toast.LENGTH_SHORT).show();

                    } catch ( Exception e) {
                        Log.d(TAG, "Error updating patient record" + e);
                    }
                    // The screen closes even if the write above threw, after logging the error.
                    finish();
                } else {
                    // New patient record
                    try {
                        // Create a new patient record
                        patient.setPatientKey(mDatabaseReference.child("users/" + Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients").push().getKey());
                        mDatabaseReference.child("users/" + Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients").child(patient.getPatientKey()).setValue(patient);
                        // Stored so the appointment dialog can forward the key to NewAppointment.
                        patientKey = patient.getPatientKey();
                        Toast.makeText(this, "New patient registered. ", Toast.LENGTH_SHORT).show();

                        // Update the Patient Count (PK) in the profile
                        Map<String, Object> patientCountUpdate = new HashMap<>();
                        patientCountUpdate.put("patientCount", mPatientNumber);
                        patientCountUpdate.put("lastUpdated", profileLastUpdated);
                        mDatabaseRefProfile.updateChildren(patientCountUpdate);

                        // Forcing OWN_DEVICE for non-"IN" clinics also changes the WhatsApp test
                        // below, because the plan is then no longer SUBSCRIPTION_PLAN.
                        if (smsNotify == SMS_ON) {
                            if (!mClinicCountry.equals("IN")) {
                                mAccountType = OWN_DEVICE;           // If country is anything other than India
                            }
                            if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                                sendSMSMethod();
                            }
                        }

                        // WhatsApp runs independently of the SMS path and of the network check,
                        // but it is skipped on the subscription plan.
                        if (whatsAppNotify == WHATSAPP_ON && mAccountType != SUBSCRIPTION_PLAN) {
                            // WhatsApp API Method
                            sendWhatsAppMethod();
                        }
                    } catch (Exception e) {
                        // Any exception in the insert or notification steps is logged. The
                        // appointment dialog below is still shown, so the user can continue either
                        // way.
                        Log.d(TAG, "Error registering patient" + e);
                    }

                    // Build an alert dialog to confirm if the user wants to schedule an appointment
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewPatient.this);
                    builder.setMessage("Do you want to schedule an appointment for the new patient?");
                    builder.setCancelable(false);
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // If yes, pass the patient data to New Appointment
                            Intent newAppointmentIntent = new Intent(NewPatient.this, NewAppointment.class);
                            // Put Extras in the appointment activity
                            newAppointmentIntent.putExtra("source", "newpatient");
                            newAppointmentIntent.putExtra("name", mPatientName);
                            newAppointmentIntent.putExtra("mobile",mPatientMobile);
                            newAppointmentIntent.putExtra("patientkey", patientKey);
                            newAppointmentIntent.putExtra("email", mEmailEditText.getText().toString().trim());
                            newAppointmentIntent.putExtra("patientref",mPatientRefEditText.getText().toString().trim());
                            newAppointmentIntent.putExtra("address", mAddressEditText.getText().toString().trim());
                            newAppointmentIntent.putExtra("gender", mGender);
                            newAppointmentIntent.putExtra("patientnumber",mPatientNumber);
                            newAppointmentIntent.putExtra("oldpid","");
                            newAppointmentIntent.putExtra("age", doubleAge);
                            newAppointmentIntent.putExtra("months",ageMonths);
                            newAppointmentIntent.putExtra("days",ageDays);
                            newAppointmentIntent.putExtra("height", doubleHeight);
                            newAppointmentIntent.putExtra("weight", doubleWeight);
                            newAppointmentIntent.putExtra("headcircum",doubleHeadCircum);
                            startActivity(newAppointmentIntent);
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Loads all patient names once, ordered by "patientName", and installs them as suggestions on
     * the name field. The listener is single-shot, so names added later are not picked up while
     * this screen is open.
     */
    private void setupPatientNameAutoCompletionAdapter() {
        // Get patients' names from DB so the autocompletion adapter will come prefilled with all the existing patients
        mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients").orderByChild("patientName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Initialize the arraylist
                patientNamesArray = new ArrayList<>();

                String fetchedPatientName;
                // Get children from DataSnapshot - Each patient record.
                for (DataSnapshot patient: dataSnapshot.getChildren()) {
                    // In each patient record, get the name
                    fetchedPatientName = patient.child("patientName").getValue(String.class);
                    // Create arraylist of patient names
                    patientNamesArray.add(fetchedPatientName);
                }

                // Create the ArrayAdapter using the fetched string data and a default dialog item layout
                autoCompletionAdapter = new ArrayAdapter<>(NewPatient.this, android.R.layout.select_dialog_item, patientNamesArray);

                // Set up threshold before popup happens
                mNameEditText.setThreshold(3);

                // Set the adapter to the AutoCompleteTextView field.
                mNameEditText.setAdapter(autoCompletionAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /*
        Helper method to update date
         */
    private void updateDate() {
        String myFormat = "dd MMM yy";
        /*
          US Locale for date Format
         */
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        mDOBEditText.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Builds the registration text in six languages, picks one by smsLanguage, and then routes it
     * by mAccountType: a provider call, an SMS app intent, or nothing. Each successful path also
     * updates the profile's message counters.
     */
    private void sendSMSMethod () {

        String pName = mPatientName.trim();
        String cName = mClinicName.trim();

        // English
        String buildMsg;
        String enMsg1 = "Dear " + pName.trim() + ", ";
        String enMsg2 = "thank you for registering at " + cName.trim() + ". ";
        String enMsg3 = "Your member ID is P";
        String enMsg4 = "Please call " + mClinicMobile + " for appointments.";
        // English text with the member ID formed as "P" plus the patient number, e.g. "Your member
        // ID is P42." for patient 42.
        String enMsg = enMsg1 + enMsg2 + enMsg3 + mPatientNumber + ". " + enMsg4;

        // Kannada
        String knMsg1 = "ಆತ್ಮೀಯ " + pName.trim() + ", ";
        String knMsg2 = cName.trim() + " ನಲ್ಲಿ ನೋಂದಾಯಿಸಿದ್ದಕ್ಕಾಗಿ ಧನ್ಯವಾದಗಳು. ";
        String knMsg3 = "ನಿಮ್ಮ ಸದಸ್ಯ ID P";
        String knMsg4 = " ಆಗಿದೆ. ";
        String knMsg5 = "ನೇಮಕಾತಿಗಳಿಗಾಗಿ ದಯವಿಟ್ಟು " + mClinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";
        String knMsg = knMsg1 + knMsg2 + knMsg3 + mPatientNumber + knMsg4 + knMsg5;

        // Hindi
        String hiMsg1 = "प्रिय " + pName.trim() + ", ";
        String hiMsg2 = cName.trim() + " में पंजीकरण के लिए धन्यवाद। ";
        String hiMsg3 = "आपकी सदस्य ID P";
        String hiMsg4 = " है। ";
        String hiMsg5 = "नियुक्तियों के लिए कृपया " + mClinicMobile + " पर कॉल करें।";
        String hiMsg = hiMsg1 + hiMsg2 + hiMsg3 + mPatientNumber + hiMsg4 + hiMsg5;

        // Marathi
        String maMsg1 = "प्रिय " + pName.trim() + ", ";
        String maMsg2 = cName.trim() + "मध्ये नोंदणी केल्याबद्दल धन्यवाद. ";
        String maMsg3 = "आपला सदस्य ID P";
        String maMsg4 = " आहे. ";
        String maMsg5 = "कृपया भेटीसाठी " + mClinicMobile + " वर कॉल करा.";
        String maMsg = maMsg1 + maMsg2 + maMsg3 + mPatientNumber + maMsg4 + maMsg5;

        // Spanish
        String esMsg1 = "Estimada  " + pName.trim() + ", ";
        String esMsg2 = "Gracias por registrarse en " + cName.trim() + ". ";
        String esMsg3 = "Su identificación de miembro es P";
        String esMsg4 = "Por favor llame al " + mClinicMobile + " para citas.";
        String esMsg = esMsg1 + esMsg2 + esMsg3 + mPatientNumber + ". " + esMsg4;

        // Portuguese
        String poMsg1 = "Caro " + pName.trim() + ", ";
        String poMsg2 = "Obrigado por se registrar no " + cName.trim() + ". ";
        String poMsg3 = "O seu ID de membro é P";
        String poMsg4 = "Ligue para " + mClinicMobile + " para consultas.";
        String poMsg = poMsg1 + poMsg2 + poMsg3 + mPatientNumber + ". " + poMsg4;

        // Without a language setting the English text is sent and the unicode flag is left unchanged
        buildMsg = enMsg;
        if (smsLanguage != null) {
            // Only the English and default branches clear unicode; the other languages keep its
            // current value.
            switch (smsLanguage) {
                case "English":
                    buildMsg = enMsg;
                    unicode = 0;
                    break;
                case "Kannada":
                    buildMsg = knMsg;
                    break;
                case "Hindi":
                    buildMsg = hiMsg;
                    break;
                case "Marathi":
                    buildMsg = maMsg;
                    break;
                case "Spanish":
                    buildMsg = esMsg;
                    break;
                case "Portuguese":
                    buildMsg = poMsg;
                    break;
                default:
                    buildMsg = enMsg;
                    unicode = 0;
            }
        }

        // Routing by plan; the counts charged depend on unicode and, for pay-as-you-go, on message
        // length.
        switch (mAccountType) {
            // Free Plan
            case FREE_PLAN:
                // The suffix is appended after the language is chosen, so it follows every
                // language variant on this path.
                buildMsg = buildMsg + " RMARKS";

                SmsObject smsFree = new SmsObject(buildMsg, mPatientMobile, mSMSID, scheduleTime, unicode, dltTEID);

                // The message is handed to SendSMS, and the counter and toast below do not wait
                // for its result.
                new SendSMS().execute(smsFree);

                // Increment the total sms counter in DB
                if (unicode == 1) {
                    // Messages are counted as 3 units when unicode is 1, otherwise 1.
                    incrementTotalSMSCount(3);
                } else {
                    incrementTotalSMSCount(1);
                }

                Toast.makeText(NewPatient.this ,"SMS sent...", Toast.LENGTH_SHORT).show();
                break;
            case PAY_AS_YOU_GO_PLAN:
                // If the value is less than 1, that means they have no SMS credits available.
                if (mSMSCreditsAvailable <= 0 || mPlanEndDate <= currentCalendar.getTimeInMillis()) {
                    Toast.makeText(NewPatient.this, "Error! Check available credits and validity", Toast.LENGTH_LONG).show();
                } else {
                    buildMsg = buildMsg + " RMARKS";
                    dltTEID = "DLT_TEMPLATE_ID";
                    SmsObject smsPayAsYouGo = new SmsObject(buildMsg, mPatientMobile, mSMSID, scheduleTime, unicode, dltTEID);
                    // SMS sent via MSG91
                    new Msg91HTTPSend().execute(smsPayAsYouGo);
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        // Non-unicode messages over 159 characters count as 2 units. For example,
                        // 170 characters charges 2 to both the total and the available credits,
                        // and 120 characters charges 1.
                        incrementTotalSMSCount(buildMsg.length() > 159 ? 2 : 1);
                        decrementAvailableSMSCreditsCount(buildMsg.length() > 159 ? 2 : 1);
                    }
                    Toast.makeText(NewPatient.this,"SMS sent...", Toast.LENGTH_SHORT).show();
                }
                break;
            // Subscription plans send nothing through this method.
            case SUBSCRIPTION_PLAN:
                // No message is sent for the subscription plan
                break;
            case OWN_DEVICE:
                // Sends through the device's messaging app via an SMSTO intent with the text
                // prefilled. The counter is raised even when no app resolves the intent.
                if (mPlanEndDate <= currentCalendar.getTimeInMillis()) {
                    Toast.makeText(NewPatient.this, "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                } else {
                    // The number is built as "+", country code, then the mobile with its leading
                    // zeros stripped, as for the WhatsApp link.
                    Uri sender = Uri.parse("smsto:" + "+" + mClinicCountryCode + mPatientMobile.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, sender);
                    smsIntent.putExtra("sms_body", buildMsg);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                    }
                }

                break;
            case HYBRID_PLAN4:
                // Same path as OWN_DEVICE: an expiry check, the device messaging app, and a
                // counter increase.
                if (mPlanEndDate <= currentCalendar.getTimeInMillis()) {
                    Toast.makeText(NewPatient.this, "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                } else {
                    Uri senderHybrid = Uri.parse("smsto:" + "+" + mClinicCountryCode + mPatientMobile.replaceAll("^0+(?!$)", ""));
                    Intent hybridSmsIntent = new Intent(Intent.ACTION_SENDTO, senderHybrid);
                    hybridSmsIntent.putExtra("sms_body", buildMsg);
                    if (hybridSmsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(hybridSmsIntent);
                    }
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                    }
                }
                break;
            default:
                // Unknown plan codes take the free-plan path: suffix, SendSMS and count, with no
                // validity or credit check.
                buildMsg = buildMsg + " RMARKS";
                SmsObject smsDefault = new SmsObject(buildMsg, mPatientMobile, mSMSID, scheduleTime, unicode, dltTEID);
                new SendSMS().execute(smsDefault);
                // Assume notification sent successfully for DEFAULT Plan
                if (unicode == 1) {
                    incrementTotalSMSCount(3);
                } else {
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(NewPatient.this ,"SMS sent...", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the same registration text and opens it as a prefilled wa.me link, but only while the
     * plan end date is in the future. Only the English variant mentions the clinic website, and
     * only when it is non-empty.
     */
    private void sendWhatsAppMethod() {

        String pName = mPatientName.trim();
        String cName = mClinicName.trim();

        // English
        String wpBuildMsg;
        String enMsg1 = "Dear " + mPatientName.trim() + ", ";
        String enMsg2 = "thank you for registering at " + mClinicName.trim() + ". ";
        String enMsg3 = "Your member ID is P";
        String enMsg4 = ". ";
        String enMsg5 = "Please call " + mClinicMobile + " for appointments";
        String enMsg6 = " or book appointments online at ";
        String enMsg7 = ".";
        String enMsg = enMsg1 + enMsg2 + enMsg3 + mPatientNumber + enMsg4;
        // A blank website drops the online-booking sentence, leaving "Please call ... for
        // appointments."
        if (!mClinicWebsite.trim().equals(""))
            enMsg = enMsg + enMsg5 + enMsg6 + mClinicWebsite + enMsg7;
        else
            enMsg = enMsg + enMsg5 + enMsg7;

        // Kannada
        String knMsg1 = "ಆತ್ಮೀಯ " + pName.trim() + ", ";
        String knMsg2 = cName.trim() + " ನಲ್ಲಿ ನೋಂದಾಯಿಸಿದ್ದಕ್ಕಾಗಿ ಧನ್ಯವಾದಗಳು. ";
        String knMsg3 = "ನಿಮ್ಮ ಸದಸ್ಯ ID P";
        String knMsg4 = " ಆಗಿದೆ. ";
        String knMsg5 = "ನೇಮಕಾತಿಗಳಿಗಾಗಿ ದಯವಿಟ್ಟು " + mClinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";
        String knMsg = knMsg1 + knMsg2 + knMsg3 + mPatientNumber + knMsg4 + knMsg5;

        // Hindi
        String hiMsg1 = "प्रिय " + pName.trim() + ", ";
        String hiMsg2 = cName.trim() + " में पंजीकरण के लिए धन्यवाद। ";
        String hiMsg3 = "आपकी सदस्य ID P";
        String hiMsg4 = " है। ";
        String hiMsg5 = "नियुक्तियों के लिए कृपया " + mClinicMobile + " पर कॉल करें।";
        String hiMsg = hiMsg1 + hiMsg2 + hiMsg3 + mPatientNumber + hiMsg4 + hiMsg5;

        // Marathi
        String maMsg1 = "प्रिय " + pName.trim() + ", ";
        String maMsg2 = cName.trim() + "मध्ये नोंदणी केल्याबद्दल धन्यवाद. ";
        String maMsg3 = "आपला सदस्य ID P";
        String maMsg4 = " आहे. ";
        String maMsg5 = "कृपया भेटीसाठी " + mClinicMobile + " वर कॉल करा.";
        String maMsg = maMsg1 + maMsg2 + maMsg3 + mPatientNumber + maMsg4 + maMsg5;

        // Spanish
        String esMsg1 = "Estimada  " + pName.trim() + ", ";
        String esMsg2 = "Gracias por registrarse en " + cName.trim() + ". ";
        String esMsg3 = "Su identificación de miembro es P";
        String esMsg4 = "Por favor llame al " + mClinicMobile + " para citas.";
        String esMsg = esMsg1 + esMsg2 + esMsg3 + mPatientNumber + ". " + esMsg4;

        // Portuguese
        String poMsg1 = "Caro " + pName.trim() + ", ";
        String poMsg2 = "Obrigado por se registrar no " + cName.trim() + ". ";
        String poMsg3 = "O seu ID de membro é P";
        String poMsg4 = "Ligue para " + mClinicMobile + " para consultas.";
        String poMsg = poMsg1 + poMsg2 + poMsg3 + mPatientNumber + ". " + poMsg4;

        // Switch the Language for the message and create message text for Patient registration
        switch (smsLanguage == null ? "" : smsLanguage) {
            case "English":
                wpBuildMsg = enMsg;
                break;
            case "Kannada":
                wpBuildMsg = knMsg;
                break;
            case "Hindi":
                wpBuildMsg = hiMsg;
                break;
            case "Marathi":
                wpBuildMsg = maMsg;
                break;
            case "Spanish":
                wpBuildMsg = esMsg;
                break;
            case "Portuguese":
                wpBuildMsg = poMsg;
                break;
            default:
                wpBuildMsg = enMsg;
        }

        // The message is offered only while the plan end is strictly after now; otherwise the user
        // is told to check validity.
        if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
            // Open WhatsApp with the message prefilled, leading zeros stripped from the number
            // Strips leading zeros but keeps a lone zero, because the lookahead refuses to match
            // up to the end of the string. For example, "00987" becomes "987" while "0" stays "0".
            // The country code is then prefixed without a plus, as the wa.me link expects.
            String patientNum = mPatientMobile.replaceAll("^0+(?!$)","");
            // Uri.encode percent-escapes the message so spaces and non-Latin text survive inside
            // the query parameter.
            String whatsAppUrl = "https://wa.me/" + mClinicCountryCode + patientNum + "?text=" + Uri.encode(wpBuildMsg);
            // The MAIN action given to the constructor is replaced by ACTION_VIEW on the next
            // line, so the intent opens the link.
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setAction(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse(whatsAppUrl));
            // The chooser lets the user pick the app. resolveActivity is checked on the inner
            // intent because the chooser itself always resolves.
            Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.chooser_title));
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "WhatsApp not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
            Toast.makeText(NewPatient.this, "Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    //  Methods to increment/decrement the total SMS counter
    private void incrementTotalSMSCount(int smsCountIncr) {

        try {
            Log.d(TAG, "SMS count before inc " + smsCount);
            smsCount = smsCount + smsCountIncr;
            Log.d(TAG, "SMS count after inc " + smsCount);
            Map<String, Object> smsCountUpdate = new HashMap<>();
            smsCountUpdate.put("smsCount", smsCount);
            smsCountUpdate.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsCountUpdate);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Total SMS count " + e);
        }

    }

    /**
     * Subtracts from the local credit count and writes the absolute result back with the shared
     * lastUpdated timestamp.
     */
    private void decrementAvailableSMSCreditsCount(int smsCredits) {
        try {
            Log.d(TAG, "SMS count before dec " + mSMSCreditsAvailable);
            mSMSCreditsAvailable = mSMSCreditsAvailable - smsCredits;
            Log.d(TAG, "SMS count after dec " + mSMSCreditsAvailable);
            Map<String, Object> smsCountUpdate = new HashMap<>();
            smsCountUpdate.put("creditsAvailable", mSMSCreditsAvailable);
            smsCountUpdate.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsCountUpdate);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Available SMS Credits " + e);
        }
    }

    /**
     * Empty or null text is rejected before the Android email pattern is tried, so a blank value
     * is never treated as a valid address.
     */
    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Shows the discard-or-keep-editing dialog; the caller supplies the discard action, either
     * finishing the screen or navigating up.
     */
    private void showUnsavedChangesDialog(
            DialogInterface.OnClickListener discardButtonClickListener) {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the postive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked the "Keep editing" button, so dismiss the dialog
                // and continue editing the patient.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*
      Remove the profile listener when the activity is paused
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (profileListener != null) {
                // Inside the try because mDatabaseRefProfile may be null when no user was signed
                // in during onCreate.
                mDatabaseRefProfile.removeEventListener(profileListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method" + e);
        }
    }

    /*
      Handles the device Back button
     */

    @Override
    public void onBackPressed() {

        // If the patient has not been changed, then no point in checking and showing a dialog
        if (!mPatientHasChanged) {
            super.onBackPressed();
            return;
        }

        // Otherwise if there are unsaved changes, setup a dialog to warn the user.
        DialogInterface.OnClickListener discardButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // User clicked "Discard" button, close the current activity.
                        finish();
                    }
                };

        // Show dialog that there are unsaved changes
        showUnsavedChangesDialog(discardButtonClickListener);

    }

    /**
     * This method is invoked on clicking the Up button in the app bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the app-bar Up button with the same dirty check as Back, navigating to the
        // parent activity instead of finishing.
        switch (item.getItemId()) {
            // Respond to a click on the "Up & Back" button
            case android.R.id.home:
                // If the patient hasn't changed, navigate up to the parent activity.
                if (!mPatientHasChanged) {
                    NavUtils.navigateUpFromSameTask(NewPatient.this);
                    return true;
                }
                // Otherwise if there are unsaved changes, set up a dialog to warn the user.
                // Create a click listener to handle the user confirming that
                // changes should be discarded.
                DialogInterface.OnClickListener discardButtonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // User clicked "Discard" button, navigate to parent activity.
                                NavUtils.navigateUpFromSameTask(NewPatient.this);
                            }
                        };
                // Show dialog that there are unsaved changes
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
      OnTouchListener that listens for any user touches on a View, implying that they are modifying
      the view, and we change the mPatientHasChanged boolean to true.
    */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        // Any touch on a watched field counts as a change, even without editing. Returning false
        // lets the view still handle the touch normally.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mPatientHasChanged = true;
            return false;
        }
    };

    /*
      Helper method for the Snackbar shown when there is no Internet connection.
     */
    private void showSnackBar() {
        // Shows the no-internet message anchored to the form's root layout.
        Snackbar.make(newPatientLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
