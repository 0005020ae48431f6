package com.telvorio.appointik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.FrequentTreatment;
import com.telvorio.appointik.models.TreatmentRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Screen for recording one appointment's visit: measurements, vitals, diagnosis, notes, up to ten
 * treatment rows and the payment figures. Saving writes the visit into the appointment and copies
 * the body measurements onto the patient record.
 */
public class RecordPatientVisit extends AppCompatActivity {
    private static final String TAG = "RecordPatientVisit";
    //Define constants
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * These status codes are compared with the "appointmentstatus" extra. Scheduled is 0, the
     * default for an int field, so a start with no extras is handled as a scheduled visit.
     */
    private final int APPOINTMENT_SCHEDULED = 0;
    private final int APPOINTMENT_COMPLETED = 1;
    //Define Database reference variables
    private DatabaseReference mDatabaseReference;
    private DatabaseReference mDatabaseTreatmentsRef;
    private DatabaseReference mPatientDatabaseReference;
    //Database event listener
    private ValueEventListener appointmentListener;
    //Define auth variables
    private FirebaseAuth mFirebaseAuth;
    //Firebase database variables
    private FirebaseDatabase mFirebaseDatabase;
    private ArrayList<String> treatmentNamesArray;
    private ArrayList<String> diagnosisArray;
    private ArrayList<FrequentTreatment> treatmentsArray;
    private List<TreatmentRow> treatmentRowArray;
    private String appointmentKey;
    private String intentSource;
    private String patientKey;
    //Define UI Variables
    private EditText mAgeEditText;
    private EditText mAgeMonthsET;
    private EditText mAgeDaysET;
    private EditText mHeightEditText;
    private EditText mWeightEditText;
    private EditText mHeadCircumET;
    private EditText mTempEditText;
    private EditText mPulseEditText;
    private EditText mRespirationEditText;
    private EditText mBpEditText;
    private EditText mSpo2EditText;
    private EditText mSugarFBSET;
    private EditText mSugarPPBSET;
    private AutoCompleteTextView mDiagnosisACT;
    private EditText mAmountPaidEditText;
    private EditText mDiscountEditText;
    private EditText mReceiptFootnoteET;
    //Define Lab request tab layout fields;
    private EditText mDrNotesEditText;
    private EditText mOtherNotesEditText;
    private EditText mReferralNotesEditText;
    private EditText mLabRequestEditText;
    /**
    * This linear layout holds the dynamic rows
    */
    private LinearLayout mContainerView;
    //Define Adapter needed to support AutoTextView
    private ArrayAdapter<String> autoCompletionAdapter;
    private ArrayAdapter<String> autoCompletionDiagnosisAdapter;
    //Define Linear Layout for the main activity and the button for save
    private LinearLayout recordVisitLayout;
    private TextView addTreatmentRow;
    private double mTotalTreatmentCost = 0;
    private double mPayment;
    private double mDiscount;
    private double mAmountPaid;
    private boolean mVisitDataChanged = false;
    /**
     * Counts rows added through inflateEditRow and removed through onDeleteClicked. This count,
     * not the container's child count, decides when the ten-row limit is reached.
     */
    private int rowCounter = 0; //This counter is used to track how many rows have been inflated so that at most 10 rows are added
    private int appointmentStatus;
    private double doubleAge;
    private int ageMonths;
    private int ageDays;
    private double doubleHeight;
    private double doubleWeight;
    private double doubleHeadCircum;
    /**
     * OnTouchListener that listens for any user touches on a View, implying that they are modifying
     * the view, and we change the mVisitDataChanged boolean to true.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mVisitDataChanged = true;
            // Returning false leaves the touch unconsumed, so the field still gets focus, cursor
            // and keyboard as usual.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_patient_visit);

        //Find header views
        TextView mHeaderNameTV = findViewById(R.id.record_visit_name_view);
        TextView mHeaderDateTV = findViewById(R.id.record_visit_date);
        TextView mHeaderTimeTV = findViewById(R.id.record_visit_time);
        TextView mHeaderDoctorTV = findViewById(R.id.record_visit_doctor);

        mAgeEditText = findViewById(R.id.age_edit_text);
        mAgeMonthsET = findViewById(R.id.age_months_edit_text);
        mAgeDaysET = findViewById(R.id.age_days_edit_text);

        mHeightEditText = findViewById(R.id.height_edit_text);
        mWeightEditText = findViewById(R.id.weight_edit_text);
        mHeadCircumET = findViewById(R.id.head_circum_edit_text);

        mTempEditText = findViewById(R.id.record_visit_temp);
        mPulseEditText = findViewById(R.id.record_visit_pulse);
        mRespirationEditText = findViewById(R.id.record_visit_respiration);
        mBpEditText = findViewById(R.id.record_visit_bp);
        mSpo2EditText = findViewById(R.id.record_visit_spo2);

        mSugarFBSET = findViewById(R.id.record_visit_fbs);
        mSugarPPBSET = findViewById(R.id.record_visit_ppbs);

        mDiagnosisACT = findViewById(R.id.record_visit_diagnosis);

        mDrNotesEditText = findViewById(R.id.record_visit_drnotes);
        mOtherNotesEditText = findViewById(R.id.record_visit_othernotes);
        mReferralNotesEditText = findViewById(R.id.record_visit_referral_notes);
        mLabRequestEditText = findViewById(R.id.record_visit_lab_request);

        mDiscountEditText = findViewById(R.id.record_visit_discount);
        mAmountPaidEditText = findViewById(R.id.record_visit_amount_paid);
        mReceiptFootnoteET = findViewById(R.id.record_visit_footnote);

        recordVisitLayout = findViewById(R.id.record_visit_layout);

        Button mSaveButton = findViewById(R.id.record_visit_save_button);
        addTreatmentRow = findViewById(R.id.add_treatment_row_textview);

        //Get a Firebase Instance and an instance of Firebase Authentication
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        //Get a reference of the database for appointments
        try {
            // Every path used here sits under the signed-in user's uid. requireNonNull throws when
            // nobody is signed in, and the catch only logs it.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
            mPatientDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients");
        } catch (Exception e) {
            Log.d(TAG, "Error in setting DB reference" + e);
        }

        setupDiagnosisAutoCompletionAdapter();
        //Get a reference of the database for treatments required for AutoComplete
        try {
            mDatabaseTreatmentsRef = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("frequentTerms").child("treatments");
            // treatmentsArray stays null until this one-time read returns. Until then, typing a
            // treatment name does not auto-fill its cost.
            mDatabaseTreatmentsRef.orderByChild("treatment").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    treatmentsArray = new ArrayList<>();
                    for (DataSnapshot treatmentSnapshot : dataSnapshot.getChildren()) {
                        FrequentTreatment treatment = treatmentSnapshot.getValue(FrequentTreatment.class);
                        treatmentsArray.add(treatment);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            //Error occurred
            Toast.makeText(this, "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }


        //Get the intent that opened this activity
        Bundle mBundle = getIntent().getExtras();

            // Each numeric extra is unboxed by a direct cast, so the caller must supply every key
            // with the matching boxed type: "age", "height", "weight", "headcircum", "discount"
            // and "amountpaid" as Double, and "months", "days" and "appointmentstatus" as Integer.
            // A missing key makes the unboxing throw.
            if (mBundle != null) {
                // Source of this intent is patient list to open for completing patient information
                appointmentKey = (String) mBundle.get("appointmentkey");
                intentSource = (String) mBundle.get("source");
                patientKey = (String) mBundle.get("patientkey");
                appointmentStatus = (int) mBundle.get("appointmentstatus");

                mHeaderNameTV.setText((String) mBundle.get("name"));
                mHeaderDateTV.setText((String) mBundle.get("date"));
                mHeaderTimeTV.setText((String) mBundle.get("time"));
                mHeaderDoctorTV.setText((String) mBundle.get("doctor"));

                // Age is rounded for display, so 4.6 shows as 5. Any value of 0 or less leaves the
                // field blank.
                int age = (int) Math.round((double) mBundle.get("age"));
                if (age > 0) {
                    mAgeEditText.setText(Integer.toString(age));
                }

                int months = (int) mBundle.get("months");
                if (months > 0) {
                    mAgeMonthsET.setText(Integer.toString(months));
                }

                int days = (int) mBundle.get("days");
                if (days > 0) {
                    mAgeDaysET.setText(Integer.toString(days));
                }

                double height = (double) mBundle.get("height");
                if (height > 0) {
                    mHeightEditText.setText(Double.toString(height));
                }

                double weight = (double) mBundle.get("weight");
                if (weight > 0) {
                    mWeightEditText.setText(Double.toString(weight));
                }

                double headCircum = (double) mBundle.get("headcircum");
                if (headCircum > 0) {
                    mHeadCircumET.setText(Double.toString(headCircum));
                }

                mTempEditText.setText((String) mBundle.get("temp"));
                mPulseEditText.setText((String) mBundle.get("pulse"));
                mRespirationEditText.setText((String) mBundle.get("respiration"));
                mBpEditText.setText((String) mBundle.get("bp"));
                mSpo2EditText.setText((String) mBundle.get("spo2"));

                mSugarFBSET.setText((String) mBundle.get("fbs"));
                mSugarPPBSET.setText((String) mBundle.get("ppbs"));

                mDiagnosisACT.setText((String) mBundle.get("diagnosis"));

                mDrNotesEditText.setText((String) mBundle.get("drnotes"));
                mOtherNotesEditText.setText((String) mBundle.get("othernotes"));
                mReferralNotesEditText.setText((String) mBundle.get("referralnotes"));
                mLabRequestEditText.setText((String) mBundle.get("labrequest"));

                //Check if this treatments array retrieved from DB for completed appointments is not null, then create auto text adapter from this list and inflate and populate rows of view with existing treatments
                treatmentNamesArray = mBundle.getStringArrayList("treatmentsarray");
                // With no "treatmentsarray" extra the adapter stays null, and the treatment rows
                // then offer no suggestions.
                if (treatmentNamesArray != null) {
                    autoCompletionAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, treatmentNamesArray);
                }
                //Populate treatment rows for completed appointments
                if (appointmentStatus == APPOINTMENT_COMPLETED) {
                    // The listener answers asynchronously, after onCreate has returned, so
                    // mContainerView (assigned below) is already set when the rows are filled.
                    populateTreatmentRows();
                }

                double discount = (double) mBundle.get("discount");
                if (discount > 0) {
                    mDiscountEditText.setText(Double.toString(discount));
                }

                double amountPaid = (double) mBundle.get("amountpaid");
                if (amountPaid > 0) {
                    mAmountPaidEditText.setText(Double.toString(amountPaid));
                }

                mReceiptFootnoteET.setText((String) mBundle.get("receiptfootnote"));
            }
        //Attach a touchlistener to all the editable views to listen to generate an update when a change occurs
        mAgeEditText.setOnTouchListener(mTouchListener);
        mAgeMonthsET.setOnTouchListener(mTouchListener);
        mAgeDaysET.setOnTouchListener(mTouchListener);
        mHeightEditText.setOnTouchListener(mTouchListener);
        mWeightEditText.setOnTouchListener(mTouchListener);
        mHeadCircumET.setOnTouchListener(mTouchListener);
        mTempEditText.setOnTouchListener(mTouchListener);
        mPulseEditText.setOnTouchListener(mTouchListener);
        mRespirationEditText.setOnTouchListener(mTouchListener);
        mBpEditText.setOnTouchListener(mTouchListener);
        mSpo2EditText.setOnTouchListener(mTouchListener);
        mSugarFBSET.setOnTouchListener(mTouchListener);
        mSugarPPBSET.setOnTouchListener(mTouchListener);

        mDiagnosisACT.setOnTouchListener(mTouchListener);
        mDrNotesEditText.setOnTouchListener(mTouchListener);
        mOtherNotesEditText.setOnTouchListener(mTouchListener);
        mReferralNotesEditText.setOnTouchListener(mTouchListener);
        mLabRequestEditText.setOnTouchListener(mTouchListener);
        mDiscountEditText.setOnTouchListener(mTouchListener);
        mAmountPaidEditText.setOnTouchListener(mTouchListener);
        mReceiptFootnoteET.setOnTouchListener(mTouchListener);

        //Obtain the id of linear layout container which will hold the child views
        mContainerView = findViewById(R.id.parentView);
        treatmentRowArray = new ArrayList<>();

        //Inflate an initial treatment row into the parent view for this patient if this is the first time ... if status is scheduled
        if (appointmentStatus == APPOINTMENT_SCHEDULED) {
            Log.d(TAG, "appointmentStatus for first row ---> " + appointmentStatus);
            inflateEditRow();
        }

        //Inflate additional row when value of addButton is clicked ... row gets inflated to reference card view as parentview
        addTreatmentRow.setOnClickListener(v -> inflateEditRow());

        //Save button to retrieve field values and save to database
        mSaveButton.setOnClickListener(v -> {
            //Get values as they exist in the edit Text Views
            //Check age
            if (mAgeEditText.getText().toString().trim().isEmpty()) {
                doubleAge = 0;
            } else {
                doubleAge = Double.parseDouble(mAgeEditText.getText().toString().trim());
            }
            //Check months
            if (mAgeMonthsET.getText().toString().trim().isEmpty()) {
                ageMonths = 0;
            } else {
                ageMonths = Integer.parseInt(mAgeMonthsET.getText().toString().trim());
            }
            //Check days
            if (mAgeDaysET.getText().toString().trim().isEmpty()) {
                ageDays = 0;
            } else {
                ageDays = Integer.parseInt(mAgeDaysET.getText().toString().trim());
            }
            //Check height
            if (mHeightEditText.getText().toString().trim().isEmpty() || mHeightEditText.getText().toString().trim().equals(".")) {
                doubleHeight = 0;
            } else {
                doubleHeight = Double.parseDouble(mHeightEditText.getText().toString().trim());
            }
            //Check weight
            if (mWeightEditText.getText().toString().trim().isEmpty() || mWeightEditText.getText().toString().trim().equals(".")) {
                doubleWeight = 0;
            } else {
                doubleWeight = Double.parseDouble(mWeightEditText.getText().toString().trim());
            }
            //Check head circumference
            if (mHeadCircumET.getText().toString().trim().isEmpty() || mHeadCircumET.getText().toString().trim().equals(".")) {
                doubleHeadCircum = 0;
            } else {
                doubleHeadCircum = Double.parseDouble(mHeadCircumET.getText().toString().trim());
            }

            //Read the values of each treatment row
            int childRowsCount = mContainerView.getChildCount();
            int rowIndex;
            int mQuantity;
            double mCost;
            String treatmentNamePlan = "";
            // A save stopped by an invalid value starts the rows and total afresh when tried again
            treatmentRowArray.clear();
            mTotalTreatmentCost = 0;
            //Get all treatment data and write to list to be stored in the appointment treatmentList
            for (rowIndex = 0; rowIndex < childRowsCount; rowIndex++) {
                View rowView = mContainerView.getChildAt(rowIndex);
                EditText treatmentName = rowView.findViewById(R.id.treatment_edittext);
                EditText treatmentQuantity = rowView.findViewById(R.id.treatment_quantity);
                EditText treatmentCost = rowView.findViewById(R.id.treatment_cost);
                // A blank quantity counts as 1. An unparsable quantity or cost is flagged on the
                // field and the save stops there.
                if (treatmentQuantity.getText().toString().trim().isEmpty()) {
                    mQuantity = 1;
                } else {
                    try {
                        mQuantity =Integer.parseInt(treatmentQuantity.getText().toString().trim());
                    } catch (Exception e) {
                        treatmentQuantity.setError("Invalid value!");
                        return;
                    }
                }
                if (treatmentCost.getText().toString().trim().isEmpty()) {
                    mCost = 0;
                } else {
                    try {
                        mCost = Double.parseDouble(treatmentCost.getText().toString().trim());
                    } catch (Exception e) {
                        treatmentCost.setError("Invalid value!");
                        return;
                    }
                }

                //Update the treatment row
                treatmentRowArray.add(new TreatmentRow(treatmentName.getText().toString().trim(), mQuantity, mCost));
                //Update the treatment plan text
                treatmentNamePlan = treatmentNamePlan + treatmentName.getText().toString().trim()+"; ";
                //Update payment
                mTotalTreatmentCost += mQuantity*mCost;
            }

            //Now calculate payment total across all treatments and discount etc.
            try {
                String discount = mDiscountEditText.getText().toString().trim();
                if (discount.isEmpty()) {
                    mDiscount = 0;
                } else {
                    mDiscount = Double.parseDouble(discount);
                }
            } catch (Exception e) {
                mDiscountEditText.setError("Invalid value!");
                return;
            }
            // The discount is a percentage of the total. For a total of 500 with a discount of 10,
            // the payment is 500 − 50 = 450.
            mPayment = mTotalTreatmentCost-((mDiscount*mTotalTreatmentCost)/100);
            try {
                String amountPaid = mAmountPaidEditText.getText().toString().trim();
                if (amountPaid.isEmpty()) {
                    mAmountPaid = 0;
                } else {
                    mAmountPaid = Double.parseDouble(amountPaid);
                }
            } catch (Exception e) {
                mAmountPaidEditText.setError("Invalid value!");
                return;
            }
            double mAmountDue;
            // Amount due is the payment less what was paid. For a payment of 450 with 200 paid,
            // 250 is due. A payment larger than the amount paid leaves a positive balance.
            mAmountDue = mPayment-mAmountPaid;

            //Save patient record(visit) details
            Map<String, Object> appointmentRecordMap = new HashMap<>();
            appointmentRecordMap.put("payment", mPayment);
            appointmentRecordMap.put("treatmentCost", mTotalTreatmentCost);
            appointmentRecordMap.put("discount", mDiscount);
            appointmentRecordMap.put("amountPaid", mAmountPaid);
            appointmentRecordMap.put("amountDue", mAmountDue);
            appointmentRecordMap.put("age",doubleAge);
            appointmentRecordMap.put("ageMonths", ageMonths);
            appointmentRecordMap.put("ageDays", ageDays);
            appointmentRecordMap.put("height", doubleHeight);
            appointmentRecordMap.put("weight", doubleWeight);
            appointmentRecordMap.put("headCircumference", doubleHeadCircum);
            appointmentRecordMap.put("temperature", mTempEditText.getText().toString().trim());
            appointmentRecordMap.put("pulse", mPulseEditText.getText().toString().trim());
            appointmentRecordMap.put("respiration", mRespirationEditText.getText().toString().trim());
            appointmentRecordMap.put("bp", mBpEditText.getText().toString().trim());
            appointmentRecordMap.put("spo2", mSpo2EditText.getText().toString().trim());
            appointmentRecordMap.put("sugarFBS", mSugarFBSET.getText().toString().trim());
            appointmentRecordMap.put("sugarPPBS", mSugarPPBSET.getText().toString().trim());

            appointmentRecordMap.put("diagnosis", mDiagnosisACT.getText().toString().trim());
            appointmentRecordMap.put("drNotes", mDrNotesEditText.getText().toString().trim());
            appointmentRecordMap.put("otherNotes", mOtherNotesEditText.getText().toString().trim());
            appointmentRecordMap.put("referralNotes", mReferralNotesEditText.getText().toString().trim());
            appointmentRecordMap.put("labRequest", mLabRequestEditText.getText().toString().trim());

            appointmentRecordMap.put("treatmentPlan", treatmentNamePlan);
            appointmentRecordMap.put("treatmentRow", treatmentRowArray);
            appointmentRecordMap.put("footnote", mReceiptFootnoteET.getText().toString().trim());
            appointmentRecordMap.put("appointmentStatus", APPOINTMENT_COMPLETED);

            try {
                // updateChildren writes only the keys in the map and leaves the appointment's
                // other children as they are. It also marks the appointment completed.
                mDatabaseReference.child(appointmentKey).updateChildren(appointmentRecordMap);
                Toast.makeText(this, "Patient visit details recorded ... ", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d(TAG, "Error in recording patient visit details"+e);
            }
            // finish() only asks for the activity to close, so the patient update below still
            // runs.
            RecordPatientVisit.this.finish();

            // The patient record takes this visit's measurements, so its age, height, weight and
            // head circumference follow the latest recorded visit. Blank fields write 0 here too.
            Map<String, Object> patientRecordMap = new HashMap<>();
            //Also update patient properties such as height and weight
            patientRecordMap.put("age",doubleAge);
            patientRecordMap.put("ageMonths", ageMonths);
            patientRecordMap.put("ageDays", ageDays);
            patientRecordMap.put("height", doubleHeight);
            patientRecordMap.put("weight", doubleWeight);
            patientRecordMap.put("headCircumference", doubleHeadCircum);
            try {
                if (!patientKey.equals("quick")) mPatientDatabaseReference.child(patientKey).updateChildren(patientRecordMap);
            } catch (Exception e) {
                Log.d(TAG, "Error in recording patient visit details in patient record"+e);
            }
            RecordPatientVisit.this.finish();
        });
    }

    /**
     * Method to set up the diagnosis array and set up the data adapter for diagnosis AutoCompleteTextView
     */
    private void setupDiagnosisAutoCompletionAdapter() {
        //Get a reference of the database for diagnosis required for AutoComplete
        mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("frequentTerms").child("diagnosis").orderByChild("diagnosis").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Create a diagnosis ArrayList to hold the diagnosis
                diagnosisArray = new ArrayList<>();
                String diagnosisValue;
                for(DataSnapshot diagnosisSnapshot : Objects.requireNonNull(dataSnapshot).getChildren()) {
                    // A child with no "diagnosis" value adds null to the list.
                    diagnosisValue = diagnosisSnapshot.child("diagnosis").getValue(String.class);
                    diagnosisArray.add(diagnosisValue);
                }
                //Now create an adapter from this retrieved Diagnosis array from DB
                autoCompletionDiagnosisAdapter = new ArrayAdapter<>(RecordPatientVisit.this, android.R.layout.select_dialog_item, diagnosisArray);
                // Suggestions appear once two characters are typed. The adapter is only attached
                // after this read returns, so there are no diagnosis suggestions before that.
                mDiagnosisACT.setThreshold(2);
                mDiagnosisACT.setAdapter(autoCompletionDiagnosisAdapter);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * This method populates the inflated edit rows views for the treatments already recorded for this appointment
     */
    private void populateTreatmentRows() {
        //Defines a "ValueEventListener" to the appointment being added to listen for data changes
        //for this appointment at this database path
        appointmentListener = new ValueEventListener() {
                    // This is a continuing listener, not a one-time read, and it stays attached
                    // until onPause removes it.
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Appointment appointment = dataSnapshot.getValue(Appointment.class);
                        if (appointment.getTreatmentRow() != null) {
                        // Row j is added and then read back with getChildAt(j). This relies on the
                        // container holding no rows before the loop runs.
                        for (int j = 0; j < appointment.getTreatmentRow().size(); j++) {
                            inflateEditRow();
                            View rowView = mContainerView.getChildAt(j);
                            EditText treatmentName = rowView.findViewById(R.id.treatment_edittext);
                            EditText treatmentQuantity = rowView.findViewById(R.id.treatment_quantity);
                            EditText treatmentCost = rowView.findViewById(R.id.treatment_cost);
                                TreatmentRow treatmentRow = appointment.getTreatmentRow().get(j);
                                treatmentName.setText(treatmentRow.getTreatment());
                                // A quantity or cost of 0 or less leaves that field blank. On
                                // save, a blank quantity becomes 1 and a blank cost becomes 0.
                                if (treatmentRow.getTreatmentQuantity() > 0)
                                    treatmentQuantity.setText(String.format(Locale.US, "%d", treatmentRow.getTreatmentQuantity()));
                                if (treatmentRow.getTreatmentCost() > 0)
                                    treatmentCost.setText(String.format(Locale.US,"%.2f",treatmentRow.getTreatmentCost()));
                            }
                            }
                        }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
                }
        };
        //Use value listener so as to get changes if any in DB for this path
        try {
            mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error loading appointment "+e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Remove any listeners attached
        try {
            if (appointmentListener != null) {
                // child(appointmentKey) creates a new reference here, but the listener is matched
                // by path, so the one added in populateTreatmentRows is still removed. Nothing
                // attaches it again on resume.
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners "+e);
        }
    }

    /**
     * Delete a treatment row view.
     */
    public void onDeleteClicked(View v) {
        //Decrement treatment row counter
        rowCounter--;
        mContainerView.removeView((View) v.getParent());
    }

    /**
     * Add a new treatment row View
      */
    private void inflateEditRow() {
        Log.d(TAG, "Row counter in ADD BEFORE" + rowCounter);
        //Increment treatment row counter
        rowCounter++;
        Log.d(TAG, "Row counter in ADD AFTER" + rowCounter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated with no parent. addView below attaches it and applies the
        // container's layout params.
        @SuppressLint("InflateParams") final View rowView = inflater.inflate(R.layout.row_item_treatment, null);
        ImageView imageViewDelete = rowView.findViewById(R.id.treatment_delete);

        AutoCompleteTextView mEditTextTreatment = rowView.findViewById(R.id.treatment_edittext);
        mEditTextTreatment.setThreshold(2);
        // Suggestions start after two typed characters. A null adapter simply gives no
        // suggestions.
        mEditTextTreatment.setAdapter(autoCompletionAdapter);
        EditText mCostTextView = rowView.findViewById(R.id.treatment_cost);
        //Set up a TextWatcher for the treatment edit text so that it can populate the cost based on whatever is typed ... used to link using treatment Array
        mEditTextTreatment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) { //Check if not empty ...
                    if (treatmentsArray != null) {
                        FrequentTreatment frequentTreatment;
                        for (int i = 0; i < treatmentsArray.size(); i++) {
                            frequentTreatment = treatmentsArray.get(i);
                            // The name must match a stored treatment exactly, including case. When
                            // it does, the stored cost replaces whatever was typed. If several
                            // entries match, the last one wins.
                            if (s.toString().equals(frequentTreatment.getTreatment())) {
                                // Locale.US keeps "." as the decimal separator so the save step
                                // can parse the cost.
                                mCostTextView.setText(String.format(Locale.US, "%.2f", frequentTreatment.getTreatmentCost()));
                            }
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //Limit the number of rows inflated to 10
        if (rowCounter < 11) {
            // Appending at the current child count keeps rows in the order they were added, and
            // the save loop relies on that order.
            mContainerView.addView(rowView, mContainerView.getChildCount());
        } else {
            rowCounter--;
            Toast.makeText(RecordPatientVisit.this, "Reached maximum rows allowed ... ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pop up a dialog for unsaved changes when the back button is pressed without saving
     * @param discardButtonClickListener is the click listener for what to do when the user confirms they want to discard their changes
     */
    private void showUnsavedChangesDialog (DialogInterface.OnClickListener discardButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * This method is called when the back button is pressed .. it gives an option for discarding changes if any
     */
    @Override
    public void onBackPressed() {
        // If the appointment hasn't changed, continue with handling back button pressed and close activity without prompting to decide to discard changes
        if (!mVisitDataChanged) {
            super.onBackPressed();
            return;
        }

        //Create a click listener to handle if user decides to discard changes
        DialogInterface.OnClickListener discardButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked "Discard" button, so close activity
                        finish();
                    }
                };
        //Show the dialog with discard and keep editing options
        showUnsavedChangesDialog(discardButtonClickListener);
    }

    /**
     * This method overrides the homebutton on pressing the icon at the top to go back to the parent activity also with the option to discard changes
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to a click on the "Home" up button in the app bar
            case android.R.id.home:
                // If the appointment hasn't changed, continue with navigating up to parent activity
                if (!mVisitDataChanged) {
                    //Navigate the user back to the parent activity using Android's standard methods
                    NavUtils.navigateUpFromSameTask(RecordPatientVisit.this);
                    return true;
                    }

                //If any changes have been made, show the discard changes dialog
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialog, which) -> {
                            // User clicked "Discard" button, navigate to parent activity.
                            NavUtils.navigateUpFromSameTask(RecordPatientVisit.this);
                        };
                //Show the warning dialog
                showUnsavedChangesDialog(discardButtonClickListener);
                    return true;
                }
                //Call the superclass method when it doesn't need to be handled here
                return super.onOptionsItemSelected(item);
        }
}
