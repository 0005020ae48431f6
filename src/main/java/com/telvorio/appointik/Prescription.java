/*
 * Lets a signed-in user write or edit the prescription for one appointment and saves it in
 * Firebase Realtime Database under users/<uid>/appointments/<appointmentKey>. onCreate reads the
 * appointment, patient and clinic details from the launching intent's extras. It also starts
 * one-time reads of the user's frequent medicines, investigations and instructions, which feed
 * autocompletion and instruction autofill. It then either adds one blank medicine row or, for a
 * prescription already generated, rebuilds the rows from a live listener on the appointment. The
 * preview button reads the inflated rows back in order, writes them with the other fields through
 * updateChildren and closes the screen, while touching a free-text field makes back and up
 * navigation ask before discarding.
 */
package com.telvorio.appointik;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.FrequentMedicine;
import com.telvorio.appointik.models.MedicineRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Its fields carry state between onCreate, the Firebase callbacks and the view listeners, which
 * all run on the main thread, so none of them need synchronization.
 */
public class Prescription extends AppCompatActivity {

    private static final String TAG = "Prescription";
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Default used when the intent has no "appointmentstatus" extra.
     */
    private final int APPOINTMENT_SCHEDULED = 0;
    private final int APPOINTMENT_COMPLETED = 1;
    /**
     * Default status when the intent has no "prescriptionstatus" extra; this value makes onCreate
     * add one blank medicine row instead of loading saved rows.
     */
    private final int PRESCRIPTION_NOT_GENERATED = 0;
    private final int PRESCRIPTION_GENERATED = 1;

    private TextView addMedicineRow;
    private ArrayList<String> medicinesArray;
    private ArrayAdapter<String> autoCompletionAdapter;
    private ArrayList<String> investigationsArray;
    private ArrayAdapter<String> autoCompletionInvestAdapter;
    private ArrayList<String> instructionsArray;
    private ArrayAdapter<String> autoCompletionInstrAdapter;

    private LinearLayout mContainerView;
    /**
     * Filled only inside the preview button handler, rebuilt from the row views each time; it is
     * the list written to the "medicineRow" key.
     */
    private List<MedicineRow> medicineRowArray;
    private AutoCompleteTextView prescriptionInvestigationsView;
    private AutoCompleteTextView prescriptionInstructionsView;
    private EditText mPresFootnoteET;
    private LinearLayout newPrescriptionView;
    private int appointmentStatus;
    private int prescriptionStatus;
    private ValueEventListener appointmentListener;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseMedicinesRef;
    /**
     * Stays null until the one-time medicines read completes, and the instruction autofill in
     * inflateEditRow skips its lookup while it is null.
     */
    private ArrayList<FrequentMedicine> medicineObjsArray;
    private String patientKey;
    private String patientName;
    private double patientAge;
    private int patientGender;
    private String appointmentKey;
    private String intentSource;
    private String appointmentDate;
    private String appointmentTime;
    private String appointmentDoctor;
    private boolean mFollowupDateFlag;
    private LinearLayout mFollowupDateLayout;
    private RadioGroup mFollowupDateRadioGroup;
    private RadioButton mFollowupYes;
    private RadioButton mFollowupNo;
    private EditText mFollowupDate;
    private Calendar myCalendar;

    private String mClinicName;
    private String mClinicAddress;
    private String mClinicMobile;
    private String mClinicEmail;
    private String mClinicWebsite;

    /**
     * Set only by mTouchListener, which is attached to the investigations, instructions, footnote
     * and follow-up date fields; the medicine rows do not use it.
     */
    private boolean mPrescriptionHasChanged = false;

    /**
     * Returning false leaves the touch unconsumed, so the view still takes focus, moves its cursor
     * and fires its click listener, such as the date picker on the follow-up field.
     */
    private final  View.OnTouchListener mTouchListener = (View view, MotionEvent motionEvent) -> {
        // Set the mPrescriptionHasChanged boolean to true
        mPrescriptionHasChanged = true;
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_prescription_layout);
        TextView prescription_name_view = findViewById(R.id.prescription_name_view);
        TextView prescription_date = findViewById(R.id.prescription_date);
        TextView prescription_time = findViewById(R.id.prescription_time);
        TextView prescription_doctor = findViewById(R.id.prescription_doctor);
        Button prescriptionPreviewButton;
        addMedicineRow = findViewById(R.id.add_medicine_row_textview);
        mContainerView = findViewById(R.id.parentView);
        prescriptionInvestigationsView = findViewById(R.id.prescription_investigations_auto);
        prescriptionInstructionsView = findViewById(R.id.prescription_instructions_auto);
        mPresFootnoteET = findViewById(R.id.prescription_footnote_edittext);
        newPrescriptionView = findViewById(R.id.new_prescription_layout);
        prescriptionPreviewButton = findViewById(R.id.prescription_preview_button);
        mFollowupYes = findViewById(R.id.radio_followup_yes);
        mFollowupNo = findViewById(R.id.radio_followup_no);
        mFollowupDateRadioGroup = findViewById(R.id.followup_date_radio_group);
        mFollowupDateLayout = findViewById(R.id.followup_date_layout);
        mFollowupDate = findViewById(R.id.follow_up_date);

        prescriptionInvestigationsView.setOnTouchListener(mTouchListener);
        prescriptionInstructionsView.setOnTouchListener(mTouchListener);
        mPresFootnoteET.setOnTouchListener(mTouchListener);
        mFollowupDate.setOnTouchListener(mTouchListener);

        // Starts at the current date and time; it is the date shown by updateDate until the user
        // picks one in the date picker.
        myCalendar = Calendar.getInstance();

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // If no user is signed in, getCurrentUser() returns null and getUid() throws. The
        // exception is logged and the screen closes, since mDatabaseReference stays null.
        try {
            mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                    .child(mFirebaseAuth.getCurrentUser().getUid())
                    .child("appointments");
        } catch (Exception e) {
            Log.d(TAG, "Error in setting DB reference" + e);
            finish();
            return;
        }

        // Both helpers call getCurrentUser() again, so they must run after the signed-in check
        // above has passed.
        setupInvestigationsAutoCompletionAdapter();
        setupInstructionsAutoCompletionAdapter();

        //creating a new event listener for medicines database
        try {
            mDatabaseMedicinesRef = mFirebaseDatabase.getReference()
                    .child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                    .child("frequentTerms")
                    .child("medicines");

        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }
        // Asynchronous one-time read, ordered by the "medicine" child, that turns each child into
        // a FrequentMedicine. Rows added before it returns simply get no instruction autofill.
        mDatabaseMedicinesRef.orderByChild("medicine").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                medicineObjsArray = new ArrayList<>();
                for (DataSnapshot medObjSnapshot : dataSnapshot.getChildren()) {
                    FrequentMedicine freqMed = medObjSnapshot.getValue(FrequentMedicine.class);
                    medicineObjsArray.add(freqMed);
                }
            }

            @Override
            public void onCancelled(DatabaseError error){}
        });

        // Every value below comes from the extras of the launching intent; with no extras the
        // statuses keep their zero defaults and medicinesArray stays null.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            appointmentKey = (String) bundle.get("appointmentkey");
            intentSource = (String) bundle.get("source");
            patientKey = (String) bundle.get("patientkey");
            // bundle.get returns Object, so the cast unboxes an Integer; a missing key falls back
            // to APPOINTMENT_SCHEDULED instead of failing on null.
            if((bundle.get("appointmentstatus") != null))
                appointmentStatus = (int) bundle.get("appointmentstatus");
            else
                appointmentStatus = APPOINTMENT_SCHEDULED;
            if((bundle.get("prescriptionstatus") != null))
                prescriptionStatus = (int) bundle.get("prescriptionstatus");
            else
                prescriptionStatus = PRESCRIPTION_NOT_GENERATED;
            patientName = (String) bundle.get("name");
            prescription_name_view.setText(patientName);
            appointmentDate = (String) bundle.get("date");
            prescription_date.setText(appointmentDate);
            appointmentTime = (String) bundle.get("time");
            prescription_time.setText(appointmentTime);
            appointmentDoctor = (String) bundle.get("doctor");
            prescription_doctor.setText(appointmentDoctor);

            // The cast needs a Boolean extra; when the key is absent the follow-up date is treated
            // as not set.
            if((bundle.get("followupdateflag") != null))
                mFollowupDateFlag = (boolean) bundle.get("followupdateflag");
            else
                mFollowupDateFlag = false;
            // setChecked runs before the radio group listener is registered further down, so that
            // listener does not fire here and the layout is shown directly.
            if(mFollowupDateFlag){
                mFollowupYes.setChecked(true);
                mFollowupDateLayout.setVisibility(View.VISIBLE);
                String followupDate = (String) bundle.get("followupdate");
                mFollowupDate.setText(followupDate);
            }else{
                updateDate();
            }

            prescriptionInvestigationsView.setText((String) bundle.get("investigations"));
            prescriptionInstructionsView.setText((String) bundle.get("prescriptioninstr"));
            mPresFootnoteET.setText((String) bundle.get("presfootnote"));

            // The cast goes through Double, so the caller must put age as a double; an Integer
            // extra would throw ClassCastException.
            if((bundle.get("age") != null))
                patientAge = (double) bundle.get("age");
            else
                patientAge = 0;
            if((bundle.get("gender") != null))
                patientGender = (int) bundle.get("gender");
            else
                patientGender = 0;

            mClinicName = (String) bundle.get("clinicname");
            mClinicAddress = (String) bundle.get("clinicaddress");
            mClinicMobile = (String) bundle.get("clinicmobile");
            mClinicEmail = (String) bundle.get("clinicemail");
            mClinicWebsite = (String) bundle.get("clinicwebsite");


            // requireNonNull makes "medicinesarray" a required extra: without it onCreate throws
            // instead of building an adapter with no suggestions.
            medicinesArray = bundle.getStringArrayList("medicinesarray");
            autoCompletionAdapter = new ArrayAdapter<>
                    (this, android.R.layout.select_dialog_item, Objects.requireNonNull(medicinesArray));

            // For a prescription already generated the rows come from the database listener;
            // otherwise the follow-up field shows myCalendar's date, which is today's at this
            // point.
            if(prescriptionStatus == PRESCRIPTION_GENERATED){
                populateMedicineRows();
            }else{
                updateDate();
            }

        }
        // Created here so it exists whichever branch ran above; it is filled only when the preview
        // button is pressed.
        medicineRowArray = new ArrayList<>();

        // A new prescription starts with one empty row; a generated one gets its rows
        // asynchronously from populateMedicineRows.
        if(prescriptionStatus == PRESCRIPTION_NOT_GENERATED)
            inflateEditRow();
        addMedicineRow.setOnClickListener(view -> inflateEditRow());

        // Keeps mFollowupDateFlag in step with the Yes button and hides the date field when No is
        // chosen; the date text itself is left unchanged.
        mFollowupDateRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if(mFollowupYes.isChecked()){
                mFollowupDateLayout.setVisibility(View.VISIBLE);
                mFollowupDateFlag = true;
            }else{
                mFollowupDateLayout.setVisibility(View.GONE);
                mFollowupDateFlag = false;
            }
        });

        // DatePicker and Calendar both count months from 0, so monthOfYear is stored unchanged
        // before the field is reformatted.
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        };

        // The picker opens on myCalendar's date, which is not parsed from the field, so a
        // follow-up date loaded from the intent still opens the picker at today or at the last
        // picked date.
        mFollowupDate.setOnClickListener(view -> new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar
                .get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show());


        // Despite the button's name this saves and closes: it reads each row view in on-screen
        // order, writes the collected values and finishes the activity.
        prescriptionPreviewButton.setOnClickListener(view -> {
            // Number of active views in the linear layout
            int count = mContainerView.getChildCount();
            //reset the medicine row array list before adding entries again
            medicineRowArray.clear();
            // Collects the medicine names, each followed by "; "; with rows "A" and "B" it becomes
            // "A; B; ", keeping the trailing separator, and an empty row adds just "; ".
            String prescriptionSummaryString = "";
            //loop through the active views
            for(int i=0;i < count; i++) {
                View childView = mContainerView.getChildAt(i);

                AutoCompleteTextView medicine = childView.findViewById(R.id.medicine_edittext);
                EditText dosage = childView.findViewById(R.id.dosage_edittext);
                Spinner dosage_unit = childView.findViewById(R.id.dosage_spinner);
                EditText duration = childView.findViewById(R.id.duration_edittext);
                Spinner duration_unit = childView.findViewById(R.id.duration_spinner);
                EditText morning_count = childView.findViewById(R.id.morning_count);
                EditText afternoon_count = childView.findViewById(R.id.afternoon_count);
                EditText night_count = childView.findViewById(R.id.night_count);
                EditText instructions = childView.findViewById(R.id.instructions_edittext);

                // Each child of mContainerView must be a row_item_prescription view, or the
                // findViewById calls above return null and this line throws.
                prescriptionSummaryString += medicine.getText().toString().trim() + "; ";
                String morningCount = morning_count.getText().toString().trim();
                // A blank dose count is saved as "0", so a row with only the morning field set to
                // "1" is stored as "1", "0", "0".
                if(morningCount.equals("")) morningCount = "0";
                String afternoonCount = afternoon_count.getText().toString().trim();
                if(afternoonCount.equals("")) afternoonCount = "0";
                String nightCount = night_count.getText().toString().trim();
                if(nightCount.equals("")) nightCount = "0";
                // The four boolean arguments are the same constants for every row; only the text
                // fields and spinner selections vary.
                medicineRowArray.add(new MedicineRow(medicine.getText().toString().trim(),
                        dosage.getText().toString().trim(),
                        dosage_unit.getSelectedItem().toString(),
                        duration.getText().toString().trim(),
                        duration_unit.getSelectedItem().toString(),
                        false,
                        false,
                        false,
                        true,
                        morningCount,
                        afternoonCount,
                        nightCount,
                        instructions.getText().toString().trim()));

            }
            // updateChildren overwrites only these keys, so other fields of the appointment, such
            // as its date and patient, stay as they are.
            Map<String,Object> taskMap = new HashMap<>();
            taskMap.put("medicineRow", medicineRowArray);
            taskMap.put("prescriptionStatus", PRESCRIPTION_GENERATED);
            taskMap.put("mFollowupDateFlag",mFollowupDateFlag);
            // The date text is saved whether or not the flag is set, so readers must check
            // mFollowupDateFlag before using it.
            taskMap.put("mFollowupDate",mFollowupDate.getText().toString().trim());
            taskMap.put("investigations", prescriptionInvestigationsView.getText().toString().trim());
            taskMap.put("prescriptionInstr", prescriptionInstructionsView.getText().toString().trim());
            taskMap.put("prescriptionSummary", prescriptionSummaryString);
            taskMap.put("footnote", mPresFootnoteET.getText().toString().trim());


            try {
                // The write is asynchronous and no completion listener is attached, so the toast
                // appears once the write is issued, not after the server confirms it.
                mDatabaseReference.child(appointmentKey).updateChildren(taskMap);
                Toast.makeText(Prescription.this, "Prescription is recorded ... " , Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d(TAG, "Error in recording prescription details" + e);
            }

            // Runs even when the write threw, so the screen closes either way; the failure appears
            // only in the log.
            finish();
        });
    }
    /**
     * Uses Locale.US so the month abbreviation stays in English whatever the device language is;
     * the pattern gives a two-digit day, three-letter month and two-digit year.
     */
    private void updateDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
        mFollowupDate.setText(sdf.format(myCalendar.getTime()));
    }
    /**
     * Reads frequentTerms/investigations once, ordered by the "investigation" child, and attaches
     * the adapter only in the callback, so the field offers no suggestions until the data arrives.
     */
    private void setupInvestigationsAutoCompletionAdapter(){
        //creating a new event listener for investigations database
        DatabaseReference investigationsRef = mFirebaseDatabase.getReference()
                .child("users")
                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                .child("frequentTerms")
                .child("investigations");
        investigationsRef.orderByChild("investigation").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Objects.requireNonNull(dataSnapshot);
                investigationsArray = new ArrayList<>();
                for(DataSnapshot snapshot: dataSnapshot.getChildren()){
                    // Each child must hold its text under the key "investigation"; a child without
                    // it adds null to the list.
                    String investigation = snapshot.child("investigation").getValue(String.class);
                    investigationsArray.add(investigation);
                }
                autoCompletionInvestAdapter = new ArrayAdapter<>
                        (Prescription.this, android.R.layout.select_dialog_item, investigationsArray);
                // Suggestions appear after two typed characters.
                prescriptionInvestigationsView.setThreshold(2);
                prescriptionInvestigationsView.setAdapter(autoCompletionInvestAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Same flow as the investigations helper, but for frequentTerms/instructions and the
     * "instruction" child key, feeding the general instructions field.
     */
    private void setupInstructionsAutoCompletionAdapter(){
        //creating a new event listener for instructions database
        DatabaseReference instructionsRef = mFirebaseDatabase.getReference()
                .child("users")
                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                .child("frequentTerms")
                .child("instructions");
        instructionsRef.orderByChild("instruction").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Objects.requireNonNull(dataSnapshot);
                instructionsArray = new ArrayList<>();
                for(DataSnapshot snapshot: dataSnapshot.getChildren()){
                    String instruction = snapshot.child("instruction").getValue(String.class);
                    instructionsArray.add(instruction);
                }
                autoCompletionInstrAdapter = new ArrayAdapter<>
                        (Prescription.this, android.R.layout.select_dialog_item, instructionsArray);
                prescriptionInstructionsView.setThreshold(2);
                prescriptionInstructionsView.setAdapter(autoCompletionInstrAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Counts rows added minus rows deleted. Saving does not use it; it uses
     * mContainerView.getChildCount() instead.
     */
    private int rowCounter = 0;
    /**
     * Inflates one medicine row, sets up its autocompletion, spinners and instruction autofill,
     * and appends it to mContainerView; populateMedicineRows relies on that append order.
     */
    @SuppressLint("ClickableViewAccessibility")
    // Add a new Edit Row to the linear layout
    private void inflateEditRow(){
        rowCounter++;
        // Inflating with a null parent ignores the root's layout_ attributes, and addView then
        // gives the row default LinearLayout parameters.
        View rowView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_item_prescription, null);

        ImageView delete = rowView.findViewById(R.id.medicine_row_delete);
        AutoCompleteTextView medicine_edittext = rowView.findViewById(R.id.medicine_edittext);
        // A threshold of 1 plus the touch listener below opens the medicine suggestions on first
        // touch and after one character.
        medicine_edittext.setThreshold(1);
        medicine_edittext.setAdapter(autoCompletionAdapter);
        medicine_edittext.setOnTouchListener((view, event) -> {
            medicine_edittext.showDropDown();
            return false;
        });
        EditText dosage_edittext = rowView.findViewById(R.id.dosage_edittext);
        Spinner dosage_spinner = rowView.findViewById(R.id.dosage_spinner);
        EditText duration_edittext = rowView.findViewById(R.id.duration_edittext);
        Spinner duration_spinner = rowView.findViewById(R.id.duration_spinner);
        EditText instructions_edittext = rowView.findViewById(R.id.instructions_edittext);

        setupDosageSpinner(dosage_spinner);
        setupDurationSpinner(duration_spinner);

        //autofill the instruction space after medicine selection
        medicine_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Only an exact, case-sensitive match copies the saved instruction; there is no break,
            // so with duplicate names the last match in medicineObjsArray wins.
            @Override
            public void afterTextChanged(Editable s) {
                if(!s.toString().isEmpty()) {
                    if (medicineObjsArray != null) {
                        for (int i = 0; i < medicineObjsArray.size(); i++) {
                            FrequentMedicine freqMed = medicineObjsArray.get(i);
                            if (s.toString().equals(freqMed.getMedicine())) {
                                instructions_edittext.setText(freqMed.getInstruction());
                            }
                        }
                    }
                }
            }
        });

        // Add the layout to the parent layout
        mContainerView.addView(rowView,mContainerView.getChildCount());
    }

    /**
     * Each spinner gets its own adapter from the resource array; populateMedicineRows looks up
     * saved units against the same array.
     */
    private void setupDosageSpinner(Spinner spinner) {
        ArrayAdapter<CharSequence> dosageSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.dosage_unit_array, android.R.layout.simple_spinner_item);
        dosageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(dosageSpinnerAdapter);
    }
    private void setupDurationSpinner(Spinner spinner) {
        ArrayAdapter<CharSequence> durationSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.duration_unit_array, android.R.layout.simple_spinner_item);
        durationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(durationSpinnerAdapter);
    }

    /**
     * v's grandparent must be a row that is a direct child of mContainerView; the clicked view
     * therefore has to sit one container below the row root.
     */
    public void onDeleteClicked(View v) {
        // Remove the row from its parent (the container view).
        rowCounter--;
        mContainerView.removeView((View) v.getParent().getParent());
    }

    /**
     * Rebuilds the row views from the saved appointment, applying each MedicineRow's values to the
     * row just inflated for it.
     */
    private void populateMedicineRows(){
        // The listener is attached with addValueEventListener, so it fires on the first load and
        // again on each later change to the appointment; each time the rows are built afresh.
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Appointment appointment = dataSnapshot.getValue(Appointment.class);
                // A deleted appointment leaves the form as it is.
                if (appointment == null) return;
                mContainerView.removeAllViews();
                if(appointment.getMedicineRow() != null){
                    for(int i = 0; i < appointment.getMedicineRow().size(); i++){
                        // inflateEditRow appends to the container emptied above, so getChildAt(i)
                        // is the row just inflated.
                        inflateEditRow();
                        View rowView = mContainerView.getChildAt(i);
                        AutoCompleteTextView medicine_edittext = rowView.findViewById(R.id.medicine_edittext);
                        EditText dosage_edittext = rowView.findViewById(R.id.dosage_edittext);
                        Spinner dosage_spinner = rowView.findViewById(R.id.dosage_spinner);
                        EditText duration_edittext = rowView.findViewById(R.id.duration_edittext);
                        Spinner duration_spinner = rowView.findViewById(R.id.duration_spinner);
                        EditText morning_count = rowView.findViewById(R.id.morning_count);
                        EditText afternoon_count = rowView.findViewById(R.id.afternoon_count);
                        EditText night_count = rowView.findViewById(R.id.night_count);
                        EditText instructions_edittext = rowView.findViewById(R.id.instructions_edittext);

                        MedicineRow medicineRow = appointment.getMedicineRow().get(i);

                        // Setting the medicine name triggers the autofill watcher, which may write
                        // a frequent instruction; the saved instruction set further down then
                        // overwrites it, so that order has to stay.
                        medicine_edittext.setText(medicineRow.getMedicine());
                        dosage_edittext.setText(medicineRow.getDosage());
                        // This adapter is built only to find the saved unit's index in the same
                        // resource array the spinner uses; getPosition gives -1 for a unit not in
                        // that array.
                        ArrayAdapter<CharSequence> dosageUnitAdapter = ArrayAdapter.createFromResource(Prescription.this,
                                R.array.dosage_unit_array, android.R.layout.simple_spinner_item);
                        int spinnerPosition_dosage = dosageUnitAdapter.getPosition(medicineRow.getDosageUnit());
                        dosage_spinner.setSelection(spinnerPosition_dosage);
                        duration_edittext.setText(medicineRow.getDuration());
                        ArrayAdapter<CharSequence> durationUnitAdapter = ArrayAdapter.createFromResource(Prescription.this,
                                R.array.duration_unit_array, android.R.layout.simple_spinner_item);
                        int spinnerPosition_duration = durationUnitAdapter.getPosition(medicineRow.getDurationUnit());
                        duration_spinner.setSelection(spinnerPosition_duration);
                        // A null count leaves the field blank, which the save step turns back into
                        // "0".
                        if(medicineRow.getMorningCount() != null)
                            morning_count.setText(medicineRow.getMorningCount());
                        if(medicineRow.getAfternoonCount() != null)
                            afternoon_count.setText(medicineRow.getAfternoonCount());
                        if(medicineRow.getNightCount() != null)
                            night_count.setText(medicineRow.getNightCount());
                        instructions_edittext.setText(medicineRow.getInstr());
                    }

                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };
        // A null appointmentKey makes the child lookup throw; the exception is only logged and no
        // rows are loaded.
        try {
            //noinspection ConstantConditions
            mDatabaseReference.child(appointmentKey)
                    .addValueEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error loading appointment " + e);
        }
    }
    /**
     * Detaches the live appointment listener; it is attached only in onCreate, so after a pause
     * and resume saved rows are no longer refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            //noinspection ConstantConditions
            if(appointmentListener != null)
                mDatabaseReference.child(appointmentKey)
                        .removeEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }
    /**
     * The caller supplies the discard action, so back and up navigation can share this dialog;
     * "Keep editing" only closes the dialog.
     */
    private void showUnsavedChangesDialog(
            DialogInterface.OnClickListener discardButtonClickListener) {

        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            // User clicked the "Keep editing" button, so dismiss the dialog
            // and continue editing the prescription.
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * With no touch on the tracked fields, back goes straight to the default handling; otherwise
     * the dialog decides, and Discard calls finish().
     */
    @Override
    public void onBackPressed() {
        // If the prescription hasn't changed, continue with handling back button press
        if (!mPrescriptionHasChanged) {
            super.onBackPressed();
            return;
        }

        // Otherwise if there are unsaved changes, setup a dialog to warn the user.
        // Create a click listener to handle the user confirming that
        // changes should be discarded.
        DialogInterface.OnClickListener discardButtonClickListener =
                (dialogInterface, i) -> {
                    // User clicked "Discard" button, close the current activity.
                    finish();
                };

        // Show dialog that there are unsaved changes
        showUnsavedChangesDialog(discardButtonClickListener);
    }

        /**
         * Handles the action bar's up button with the same unsaved-changes check as back, but
         * discarding navigates to the parent activity instead of finishing.
         */
        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (!mPrescriptionHasChanged) {
                // navigateUpFromSameTask needs a parent activity declared for this activity, or it
                // cannot find the target.
                NavUtils.navigateUpFromSameTask(Prescription.this);
                return true;
            }
            DialogInterface.OnClickListener discardButtonClickListener =
                    (dialogInterface, i) -> NavUtils.navigateUpFromSameTask(Prescription.this);
            // Show dialog that there are unsaved changes
            showUnsavedChangesDialog(discardButtonClickListener);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Shows the no-internet message as a long Snackbar anchored to the prescription layout.
     */
    private void showSnackBar() {

        Snackbar.make(newPrescriptionView, R.string.no_internet_connection,
                Snackbar.LENGTH_LONG).show();

    }

}
