/*
 * Shows one patient's record from the signed-in user's Firebase Realtime Database tree and
 * launches follow-up actions from it. The patient key arrives as an intent extra. onCreate builds
 * user-scoped references to patients and appointments, starts a one-time sum of amounts due over
 * that patient's appointments, and builds a listener that copies the Patient into fields and
 * views. The listener is attached in onResume and detached in onPause, so the cached fields fill
 * only after the first snapshot and refresh whenever the record changes while the screen is
 * visible. Click handlers and the edit menu read those cached fields to dial, text, email,
 * message, open history or health records, mark the patient inactive, or hand the data to the
 * appointment and patient-editing screens.
 */
package com.telvorio.appointik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Patient;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PatientDetails extends AppCompatActivity {

    /**
     * Log tag shared by every Log call in this activity.
     */
    private static final String TAG = "Patient Details";

   private TextView mRegistrationDateView, mPatientIdView, mNameTextView, mMobileTextView, mAltMobileTextView, mGenderTextView,
            mEmailTextView, mRefNumTextView, mOccupationTextView, mAddressTextView, mTagsTextView, mDOBTextView, mPatientNotesTextView,
            mTreatmentsTextView, mAllergiesTextView, mMedicationTextView, deletePatientTV, mHealthRecordsView,
            mAppointmentsHistoryView, mAppointmentsHistoryOldView, mWhatsAppTextView, mSMSTextView, mAgeTextView,
            mHeightTextView, mWeightTextView, mHeadCircumTV, mBMITextView, mBMICommentTextView;

    /**
     * Cached copies of the patient's text fields, written by patientListener and read later by the
     * click handlers and intent builders; they stay null until the first snapshot with a patient
     * arrives.
     */
    private String patientKey, name, mobile, altMobile, email,refNum, occupation, address, tags, patientNotes, treatments,
            allergies, medication, oldPID;

    private LinearLayout patientDetailsLayout;

    private FirebaseDatabase mFirebaseDatabase;
    /**
     * mDatabaseReference points at the user's patients node and mAppointmentsDBRef at the user's
     * appointments node; both are set in onCreate before any listener or query uses them.
     */
    private DatabaseReference mDatabaseReference, mAppointmentsDBRef;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Built once in onCreate, then attached in onResume and detached in onPause on the same
     * patient path.
     */
    private ValueEventListener patientListener;
    private Query appointmentsQuery;

    /**
     * gender is stored as a code: 1 shows male, 2 shows female, and any other value leaves the
     * gender view unchanged.
     */
    private int patientNumber, gender, ageMonths, ageDays;
    private long dob, patientRegisteredDate;
    /**
     * age may be fractional as stored, but it is overwritten with whole years when a date of birth
     * is present.
     */
    private double age, height, weight, headCircum;

    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_details);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // The key selects the patient node under the patients reference and filters the
            // appointments query, so every database path here depends on it.
            patientKey = (String) bundle.get("patientkey");
        }

        mRegistrationDateView = findViewById(R.id.patient_registration_date_view);
        mPatientIdView = findViewById(R.id.patient_id_view);
        mNameTextView = findViewById(R.id.patient_details_name);
        mMobileTextView = findViewById(R.id.patient_details_mobile);
        mAltMobileTextView = findViewById(R.id.patient_details_alt_mobile);
        mSMSTextView = findViewById(R.id.patient_details_sms);
        mWhatsAppTextView = findViewById(R.id.patient_details_whatsapp);
        mGenderTextView = findViewById(R.id.patient_details_gender);
        mAgeTextView = findViewById(R.id.patient_details_age);
        mDOBTextView = findViewById(R.id.patient_details_dob);
        mHeightTextView = findViewById(R.id.patient_details_height);
        mWeightTextView = findViewById(R.id.patient_details_weight);
        mHeadCircumTV = findViewById(R.id.patient_details_head_circum);
        mBMITextView = findViewById(R.id.patient_bmi);
        mBMICommentTextView = findViewById(R.id.patient_bmi_comment);
        mEmailTextView = findViewById(R.id.patient_details_email);
        mRefNumTextView = findViewById(R.id.patient_details_refnum);
        mOccupationTextView = findViewById(R.id.patient_details_occupation);
        mAddressTextView = findViewById(R.id.patient_details_address);
        mTagsTextView = findViewById(R.id.patient_details_tags);
        mPatientNotesTextView = findViewById(R.id.patient_details_notes);
        mTreatmentsTextView = findViewById(R.id.patient_details_treatments);
        mAllergiesTextView = findViewById(R.id.patient_details_allergies);
        mMedicationTextView = findViewById(R.id.patient_details_medication);
        patientDetailsLayout = findViewById(R.id.patient_details_layout);
        deletePatientTV = findViewById(R.id.patient_delete);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Both references are scoped to the signed-in user's uid. If no user is signed in,
        // requireNonNull throws, the exception is logged and the screen closes.
        try {

            // The reference chain follows users, then the signed-in uid, then patients.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                    .child("patients");

            mAppointmentsDBRef = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                    .child("appointments");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            finish();
            return;
        }

        // Must run after mAppointmentsDBRef is assigned, because the query is built on that
        // reference.
        populateAmountDue();

        patientListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue maps the snapshot onto Patient and returns null when the node is
                // absent, in which case no field or view is updated.
                Patient patient = snapshot.getValue(Patient.class);
                if (patient != null) {
                    name = patient.getPatientName();
                    gender = patient.getGender();
                    age = patient.getAge();
                    ageMonths = patient.getAgeMonths();
                    ageDays = patient.getAgeDays();
                    dob = patient.getDOB();
                    height = patient.getHeight();
                    weight = patient.getWeight();
                    headCircum = patient.getHeadCircumference();
                    mobile = patient.getMobileNumber();
                    altMobile = patient.getAltMobileNumber();
                    email = patient.getEmail();
                    refNum = patient.getReferenceNumber();
                    occupation = patient.getOccupation();
                    address = patient.getAddress();
                    tags = patient.getPatientTags();
                    patientNotes = patient.getPatientNotes();
                    treatments = patient.getTreatment();
                    allergies = patient.getAllergy();
                    medication = patient.getMedication();
                    patientRegisteredDate = patient.getRegistrationDate();
                    patientNumber = patient.getPatientNumber();
                    oldPID = patient.getOldPID();

                    // Patient number 42 displays as "P42"; a non-empty oldPID replaces it in the
                    // view just below.
                    String patientId = "P" + patientNumber;

                    mPatientIdView.setText(patientId);

                    if (patient.getOldPID() != null && !patient.getOldPID().isEmpty())
                        mPatientIdView.setText(patient.getOldPID());



                    Calendar patientRegisterCalendar = Calendar.getInstance();
                    patientRegisterCalendar.setTimeInMillis(patientRegisteredDate);
                    // Formats as a two-digit day, a short US-English month name and a two-digit
                    // year, in the device's time zone.
                    SimpleDateFormat patientRegisterDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                    mRegistrationDateView.setText(patientRegisterDateFormat.format(patientRegisterCalendar.getTime()));


                    mNameTextView.setText(name);
                    mMobileTextView.setText(mobile);
                    mAltMobileTextView.setText(altMobile);

                    if (gender == 1) {
                        mGenderTextView.setText(R.string.male);
                    } else if (gender == 2) {
                        mGenderTextView.setText(R.string.female);
                    }

                    // Stored age is rounded before display, so 3.6 years shows as 4. The text is
                    // set only if some part is non-zero; otherwise the view keeps its layout text.
                    int ageInt = (int) Math.round(age);
                    if (ageInt > 0 || ageMonths > 0 || ageDays > 0) {
                        String ageText = ageInt +"y  "+ ageMonths+"m  "+ageDays+"d";
                        mAgeTextView.setText(ageText);
                    }
                    // A stored date of birth wins over the stored age. Period.between counts whole
                    // years, then months, then days up to today, so a birth date one year, two
                    // months and five days back shows "1y  2m  5d". The recomputed values also
                    // overwrite the cached age fields, which the BMI check and the outgoing
                    // intents then use.
                    if(dob > 0) {
                        Calendar dobCalendar = Calendar.getInstance();
                        dobCalendar.setTimeInMillis(dob);
                        SimpleDateFormat dobFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                        mDOBTextView.setText(dobFormat.format(dobCalendar.getTime()));
                        LocalDate startDate = Instant.ofEpochMilli(dob).atZone(ZoneId.systemDefault()).toLocalDate();
                        LocalDate endDate = LocalDate.now();

                        Period diff = Period.between(startDate, endDate);
                        age = diff.getYears();
                        ageMonths = diff.getMonths();
                        ageDays = diff.getDays();
                        String ageText = diff.getYears() +"y  "+ ageMonths+"m  "+ageDays+"d";
                        mAgeTextView.setText(ageText);

                    }
                    // Zero or negative height, weight or head circumference leaves the matching
                    // view untouched.
                    if (height > 0) {
                        String heightText = height + " Cms";
                        mHeightTextView.setText(heightText);
                    }
                    if (weight > 0) {
                        String weightText = weight + " Kgs";
                        mWeightTextView.setText(weightText);
                    }
                    if (headCircum > 0) {
                        String headCircumText = headCircum + " Cms";
                        mHeadCircumTV.setText(headCircumText);
                    }

                    try {
                        // BMI needs a positive age, height and weight. Height is stored in
                        // centimetres, so it is divided by 100 first. For example, 170 cm and 65
                        // kg give 65 / (1.7 × 1.7) = 22.49, shown as "22.49".
                        if (age > 0 && height > 0 && weight > 0) {
                            double heightInM = height/100;
                            double bmi = weight / (heightInM*heightInM);
                            String bmiText = String.format(Locale.US, "%.2f", bmi);
                            mBMITextView.setText(bmiText);

                            // Adult categories apply only above 17 years, using cut-offs of 18.5,
                            // 25 and 30. For 17 or younger the comment view is cleared, while the
                            // numeric BMI still shows.
                            if (age > 17) {
                                if (bmi < 18.5)
                                    mBMICommentTextView.setText(R.string.underweight);
                                else if (bmi < 25)
                                    mBMICommentTextView.setText(R.string.normal);
                                else if (bmi < 30)
                                    mBMICommentTextView.setText(R.string.overweight);
                                else
                                    mBMICommentTextView.setText(R.string.obese);
                            }
                            else
                                mBMICommentTextView.setText("");

                        }

                    } catch (Exception e) {
                        Log.d(TAG, "Error while calculating BMI" + e);
                    }

                    mEmailTextView.setText(email);
                    mRefNumTextView.setText(refNum);
                    mOccupationTextView.setText(occupation);
                    mAddressTextView.setText(address);
                    mTagsTextView.setText(tags);
                    mPatientNotesTextView.setText(patientNotes);
                    mTreatmentsTextView.setText(treatments);
                    mAllergiesTextView.setText(allergies);
                    mMedicationTextView.setText(medication);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "loadPatient:onCancelled", databaseError.toException());
            }
        };

        mHealthRecordsView = findViewById(R.id.health_records_view);
        // Opens health records for this patient. CLEAR_TOP removes any activities above an
        // existing instance of the target in the task.
        mHealthRecordsView.setOnClickListener(v -> {
            Intent recordsIntent = new Intent(PatientDetails.this, HealthRecords.class);
            recordsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            recordsIntent.putExtra("patientkey", patientKey);
            recordsIntent.putExtra("patientname", name);
            recordsIntent.putExtra("patientmobile", mobile);
            startActivity(recordsIntent);

        });

        mAppointmentsHistoryView = findViewById(R.id.appointments_history_view);
        // Both history buttons open the same screen and differ only in the "historydata" extra,
        // "recent" here and "old" below.
        mAppointmentsHistoryView.setOnClickListener(v -> {
            Intent historyIntent = new Intent(PatientDetails.this, AppointmentsHistory.class);
            historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            historyIntent.putExtra("patientkey", patientKey);
            historyIntent.putExtra("historydata", "recent");
            startActivity(historyIntent);

        });


        mAppointmentsHistoryOldView = findViewById(R.id.appointments_history_old_view);
        mAppointmentsHistoryOldView.setOnClickListener(v -> {
            Intent oldHistoryIntent = new Intent(PatientDetails.this, AppointmentsHistory.class);
            oldHistoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            oldHistoryIntent.putExtra("patientkey", patientKey);
            oldHistoryIntent.putExtra("historydata", "old");
            startActivity(oldHistoryIntent);

        });



        mMobileTextView.setOnClickListener(v -> {
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not
            // place the call. If no app handles it, startActivity throws, and the exception is
            // only logged.
            Uri number = Uri.parse("tel:" + mobile);
            Intent dialPhone = new Intent(Intent.ACTION_DIAL, number);
            try {
                startActivity(dialPhone);
            } catch (Exception e) {
                Log.d(TAG, "Activity not found" + e);
            }
        });

        mSMSTextView.setOnClickListener(v -> {
            // Opens a messaging app addressed to the primary mobile; a missing handler is logged,
            // as with the dialer.
            Uri smsURI = Uri.parse("sms:" + mobile);
            Intent sendSMS = new Intent(Intent.ACTION_VIEW, smsURI);
            try {
                startActivity(sendSMS);
            } catch (Exception e) {
                Log.d(TAG, "Activity not found" + e);
            }
        });

        mAltMobileTextView.setOnClickListener(v -> {
            Uri number = Uri.parse("tel:" + altMobile);
            Intent dialPhone = new Intent(Intent.ACTION_DIAL, number);
            try {
                startActivity(dialPhone);
            } catch (Exception e) {
                Log.d(TAG, "Activity not found" + e);
            }
        });

        mWhatsAppTextView.setOnClickListener(v -> {

            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(PatientDetails.this);

            // The country code comes from default shared preferences and falls back to an empty
            // string. The link is then "+", the code and the mobile run together, so code "44" and
            // mobile "7000000000" give phone=+447000000000.
            String countryCode = preferences.getString("countrycode", "");

            String url = "https://api.whatsapp.com/send?phone=+" + countryCode + mobile;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            // check for app installation (optional)

            Intent shareIntent = Intent.createChooser(i, getResources().getString(R.string.chooser_title));

            // The check resolves the bare VIEW intent, not the chooser wrapper. When no app can
            // open the link, a toast appears and nothing starts.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "WhatsApp not found!", Toast.LENGTH_SHORT).show();
            }

        });

        mEmailTextView.setOnClickListener(v -> {
            // The one recipient is the patient's email. SENDTO with a bare "mailto:" limits handlers
            // to email apps, and the intent is started only if one resolves.
            String[] addresses = new String[1];
            addresses[0] = email;
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject of the email will go here...");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Your message will go here...");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);

            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        });


        deletePatientTV.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PatientDetails.this);
            builder.setTitle("Alert !!");
            builder.setMessage("Once deleted, data cannot be recovered. Continue?");
            // Back or an outside tap cannot dismiss the dialog, so the user must pick Yes or No;
            // No has no listener and only closes it.
            builder.setCancelable(false);
            builder.setNegativeButton("No", null);

            builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                // Deletion is a soft delete: only patientStatus is set to "inactive", and the
                // patient node stays in the database.
                Map<String, Object> statusUpdate = new HashMap<>();
                statusUpdate.put("patientStatus", "inactive");
                try {
                    mDatabaseReference.child(patientKey).updateChildren(statusUpdate);
                    // The toast appears as soon as the update is issued, without waiting for the
                    // write to complete.
                    Toast.makeText(PatientDetails.this, "Patient record deleted", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.d(TAG, "Error in updating patient record" + e);
                }

            });

            builder.show();
        });

        FloatingActionButton newAppointmentFAB = findViewById(R.id.patient_details_fab);
        newAppointmentFAB.setOnClickListener(v -> {
            // Passes the cached patient data to the new-appointment screen with source
            // "patientdetails". If a date of birth was present, age, months and days are the
            // values recomputed from it.
            Intent newAppointmentIntent = new Intent(PatientDetails.this, NewAppointment.class);
            newAppointmentIntent.putExtra("source","patientdetails");
            newAppointmentIntent.putExtra("name", name);
            newAppointmentIntent.putExtra("mobile", mobile);
            newAppointmentIntent.putExtra("patientkey", patientKey);
            newAppointmentIntent.putExtra("email", email);
            newAppointmentIntent.putExtra("patientref", refNum);
            newAppointmentIntent.putExtra("address", address);
            newAppointmentIntent.putExtra("gender", gender);
            newAppointmentIntent.putExtra("patientnumber", patientNumber);
            newAppointmentIntent.putExtra("oldpid", oldPID);
            newAppointmentIntent.putExtra("age", age);
            newAppointmentIntent.putExtra("months", ageMonths);
            newAppointmentIntent.putExtra("days", ageDays);
            newAppointmentIntent.putExtra("dob", dob);
            newAppointmentIntent.putExtra("height", height);
            newAppointmentIntent.putExtra("weight", weight);
            newAppointmentIntent.putExtra("headcircum", headCircum);

            // The screen is launched only after a snapshot has supplied a name, and this activity
            // then finishes, so Back from the new appointment skips it.
            if (name != null) {
                startActivity(newAppointmentIntent);
                finish();
            }
        });


    }

    /**
     * Sums getAmountDue over every appointment whose patientKey child equals this patient's key
     * and shows the total. It reads once, so the total is not refreshed on resume.
     */
    private void populateAmountDue() {

        TextView amountDueTextView = findViewById(R.id.patient_details_amount_due);
        TextView currencyTextView = findViewById(R.id.patient_details_currency_symbol);

        appointmentsQuery = mAppointmentsDBRef
                .orderByChild("patientKey")
                .equalTo(patientKey);

        appointmentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                double amount;
                double totalAmount = 0;

                // The currency view takes the symbol of each appointment in turn, so it ends with
                // the last one's symbol. With no matching appointments the loop is skipped, the
                // currency view is left as is and the total shows "0.00".
                for (DataSnapshot appointmentSnapshot : snapshot.getChildren()) {
                    Appointment currentAppointment = appointmentSnapshot.getValue(Appointment.class);
                    amount = currentAppointment.getAmountDue();
                    totalAmount += amount;

                    currencyTextView.setText(currentAppointment.getCurrencySymbol());
                }

                // US grouping and two decimals, so 1234.5 displays as "1,234.50".
                String displayCurrency = String.format(Locale.US, "%,.2f", totalAmount);

                amountDueTextView.setText(displayCurrency);
            }


            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }

        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        // Returning true lets the inflated edit menu appear.
        return true;
    }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

       int id = item.getItemId();
       switch (id) {
           case (R.id.action_edit):
               // Only the edit item is handled here; every other item, including Up navigation,
               // falls through to the superclass.
               editPatientDetails();
               return true;
       }

       return super.onOptionsItemSelected(item);
   }


    /**
     * Sends every cached field, including registration date and patient number, to the patient
     * form with source "foredit". Unlike the new-appointment path, this activity stays open so the
     * record is shown again when the user returns.
     */
    private void editPatientDetails() {
        Intent editIntent = new Intent(PatientDetails.this, NewPatient.class);
        editIntent.putExtra("source", "foredit");
        editIntent.putExtra("name", name);
        editIntent.putExtra("gender", gender);
        editIntent.putExtra("age", age);
        editIntent.putExtra("months", ageMonths);
        editIntent.putExtra("days", ageDays);
        editIntent.putExtra("dob", dob);
        editIntent.putExtra("height", height);
        editIntent.putExtra("weight", weight);
        editIntent.putExtra("headcircum", headCircum);
        editIntent.putExtra("mobile", mobile);
        editIntent.putExtra("altmobile", altMobile);
        editIntent.putExtra("email", email);
        editIntent.putExtra("patientref", refNum);
        editIntent.putExtra("occupation", occupation);
        editIntent.putExtra("address", address);
        editIntent.putExtra("tags", tags);
        editIntent.putExtra("patientnotes", patientNotes);
        editIntent.putExtra("treatments", treatments);
        editIntent.putExtra("allergies", allergies);
        editIntent.putExtra("medication", medication);
        editIntent.putExtra("registrationdate", patientRegisteredDate);
        editIntent.putExtra("patientnumber", patientNumber);
        editIntent.putExtra("patientkey", patientKey);


        // Guards against opening the form before the first snapshot has filled the cached fields.
        if (name != null) {
            startActivity(editIntent);
        }
    }






    @Override
    public void onPause() {
        super.onPause();
        if (patientListener != null) {
            try {
                // Detaches the listener from the same patient path used in onResume, so no updates
                // reach the views while the screen is paused. Failures are only logged.
                mDatabaseReference.child(patientKey).removeEventListener(patientListener);
            } catch (Exception e){
                Log.d(TAG, " Error while removing event listener --->" + " " + e);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reattaching on every resume makes the listener fire again with current data, so
            // edits saved from the patient form show when the user comes back. Failures are only
            // logged.
            mDatabaseReference.child(patientKey).addValueEventListener(patientListener);
        } catch (Exception e) {
            Log.d(TAG, "Error while adding patientListener --> " + e);
        }
    }


}
