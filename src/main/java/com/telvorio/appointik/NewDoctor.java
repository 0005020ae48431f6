/*
 * Shows a form for creating or editing a doctor or consultant record and writes it to the Firebase
 * Realtime Database under the signed-in user's node. onCreate binds the views. When the launching
 * intent carries source "foredit", it fills the fields from the extras, checks and locks the radio
 * button matching displaylistview, and relabels the save button. The save click validates name,
 * mobile and email, builds a Doctor, picks the doctors or consultants branch from the radio
 * buttons, either overwrites the existing key or pushes a new one, then finishes. A shared touch
 * flag makes the back key and the up arrow ask before leaving.
 */
package com.telvorio.appointik;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Objects;

/**
 * Activity that is the form for adding or editing a consultant / doctor
 */
public class NewDoctor extends AppCompatActivity {

    private static final String TAG = "NewDoctor";
    /**
     * Child names under users/<uid> that separate the two lists; the checked radio button decides
     * which one a save writes to, and displayListView is compared against DOCTORS when editing.
     */
    private static final String DOCTORS = "doctors";
    private static final String CONSULTANTS = "consultants";

    private EditText mNameEditText;
    private EditText mMobileEditText;
    private EditText mEmailEditText;
    private EditText mEducationEditText;
    private EditText mSpecialisationEditText;
    private EditText mRegistrationNoEditText;
    private EditText mNotesEditText;
    private Button mDoctorSaveButton;
    private RadioButton mRadioDoctor;
    private RadioButton mRadioConsultant;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private String sourceActivity;
    /**
     * Key of the record being edited, read from the "doctorkey" extra; it is set only on the
     * "foredit" path and reused as the child key, so setValue overwrites that record in place.
     */
    private String doctorKey;
    private String displayListView;
    private LinearLayout newDoctorLayout;

    // Status to check whether there is internet connection
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    /**
     * Of these three values only this one is used, compared against
     * NetworkChangeReceiver.internetStatus before a save.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    //determines whether any of the views in the layout has been touched before saving record
    private boolean mDoctorHasChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_doctor);

        // Firebase handles are obtained before the intent is read, so the save listener below can
        // build its paths from the root reference.
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();

        // Find all relevant views to read user input from
        mNameEditText = findViewById(R.id.name_edit_text);
        mMobileEditText = findViewById(R.id.mobile_edit_text);
        mEmailEditText = findViewById(R.id.email_edit_text);
        mEducationEditText = findViewById(R.id.education_edit_text);
        mSpecialisationEditText = findViewById(R.id.specialisation_edit_text);
        mRegistrationNoEditText = findViewById(R.id.registration_number_edit_text);
        mNotesEditText = findViewById(R.id.notes_edit_view);
        newDoctorLayout = findViewById(R.id.new_doctor_layout);
        // Every text field shares one touch listener, so any touch, even without typing, marks the
        // form as changed for the back and up prompts; the radio buttons are not included.
        mNameEditText.setOnTouchListener(mTouchListener);
        mMobileEditText.setOnTouchListener(mTouchListener);
        mEmailEditText.setOnTouchListener(mTouchListener);
        mEducationEditText.setOnTouchListener(mTouchListener);
        mSpecialisationEditText.setOnTouchListener(mTouchListener);
        mRegistrationNoEditText.setOnTouchListener(mTouchListener);
        mNotesEditText.setOnTouchListener(mTouchListener);
        mDoctorSaveButton = findViewById(R.id.doctor_save_button);
        mRadioDoctor = findViewById(R.id.radio_doctor);
        mRadioConsultant = findViewById(R.id.radio_consultant);

        // Read the extras from intent that initiates this activity
        Bundle extras = getIntent().getExtras();
        // Without extras sourceActivity stays null, so the form behaves as a new-record form and
        // the save pushes a fresh key.
        if (extras != null)  {
            sourceActivity = (String) extras.get("source");

            // Pre-load the record selected for editing in respective fields
            if (Objects.equals(sourceActivity, "foredit")) {
                doctorKey = (String) extras.get("doctorkey");
                String name = (String) extras.get("name");
                mNameEditText.setText(name);
                String mobile = (String) extras.get("mobile");
                mMobileEditText.setText(mobile);
                String email = (String) extras.get("email");
                mEmailEditText.setText(email);
                String education = (String) extras.get("education");
                mEducationEditText.setText(education);
                String specialisation = (String) extras.get("specialisation");
                mSpecialisationEditText.setText(specialisation);
                String registrationNo = (String) extras.get("registrationno");
                mRegistrationNoEditText.setText(registrationNo);
                String notes = (String) extras.get("notes");
                mNotesEditText.setText(notes);
                displayListView = (String) extras.get("displaylistview");
                // Any displaylistview value other than exactly "doctors", including null, checks
                // the consultant button, so the edited record is then written to the consultants
                // branch.
                if (Objects.equals(displayListView, DOCTORS))
                    mRadioDoctor.setChecked(true);
                else
                    mRadioConsultant.setChecked(true);
                // Both radio buttons are disabled and greyed while editing because the key belongs
                // to one branch; switching type would write the same key into the other list and
                // leave the original record untouched.
                mRadioDoctor.setEnabled(false);
                mRadioDoctor.setTextColor(Color.parseColor("#808080"));
                mRadioConsultant.setEnabled(false);
                mRadioConsultant.setTextColor(Color.parseColor("#808080"));
                // The button label is the only visible sign of edit mode; the same click listener
                // serves both modes and branches on sourceActivity.
                mDoctorSaveButton.setText("Update");
            }
        }

        // When the save button is clicked
        mDoctorSaveButton.setOnClickListener(new View.OnClickListener() {
            // The offline snackbar is only a warning: the click still goes on to validate and
            // write, so the write is handed to the Firebase client even without a connection.
            @Override
            public void onClick (View view){

                // Warn if internet is not available
                if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED)
                    showSnackBar();

                // Check if required fields are filled
                if (mNameEditText.getText().toString().trim().equals("")) {
                    // Checks stop at the first failure, so only one field shows an error per
                    // click; for example, a blank name and a blank mobile flag only the name.
                    mNameEditText.setError("Name is required!");
                } else if (mMobileEditText.getText().toString().trim().equals("")) {
                    mMobileEditText.setError("Mobile No. is required!");
                } else if ((!mEmailEditText.getText().toString().trim().isEmpty()) && (!isValidEmail(mEmailEditText.getText().toString().trim()))) {
                    // Email is optional: an empty or all-space value passes, and only a non-empty
                    // trimmed value is matched in isValidEmail.
                    mEmailEditText.setError("Invalid Email!");
                // if all required fields have been filled, then let the record be saved
                } else {

                    // Create a Doctor object which is a POJO (plain old Java object) for holding data associated with a doctor / consultant record
                    Doctor doctor = new Doctor(null,
                            mNameEditText.getText().toString().trim(),
                            mMobileEditText.getText().toString().trim(),
                            mEmailEditText.getText().toString().trim(),
                            mEducationEditText.getText().toString().trim(),
                            mSpecialisationEditText.getText().toString().trim(),
                            mRegistrationNoEditText.getText().toString().trim(),
                            mNotesEditText.getText().toString().trim(),
                            null,
                            "");

                    // The checked radio button, not the source, picks the branch; for a new record
                    // the user may pick either type.
                    if (mRadioDoctor.isChecked()) {
                        if ("foredit".equals(sourceActivity)) {
                            doctor.setDoctorKey(doctorKey);
                            try {
                                // setValue replaces everything at users/<uid>/doctors/<key> with
                                // this object, so every stored field takes the form's value, and
                                // the two trailing constructor arguments are written as null and
                                // an empty string on every save.
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).child(doctor.getDoctorKey()).setValue(doctor);
                                Toast.makeText(NewDoctor.this, "Doctor record updated ... ", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                // A null current user makes getUid throw, which lands here and is
                                // only logged; the activity still finishes below.
                                Log.d(TAG, "Error updating Doctor" + e);
                            }
                        } else {
                            try {
                                // push() generates a new unique key on the client without waiting
                                // for the server; the key is stored in the Doctor before setValue,
                                // so the saved record carries its own key.
                                doctor.setDoctorKey(mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).push().getKey());
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).child(doctor.getDoctorKey()).setValue(doctor);
                                Toast.makeText(NewDoctor.this, "New doctor added ... ", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.d(TAG, "Error adding Doctor" + e);
                            }
                        }
                    } else {
                        if ("foredit".equals(sourceActivity)) {
                            doctor.setDoctorKey(doctorKey);
                            try {
                                // Same overwrite as the doctor branch, but under
                                // users/<uid>/consultants/<key>, using the key passed in the
                                // intent.
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(CONSULTANTS).child(doctor.getDoctorKey()).setValue(doctor);
                                Toast.makeText(NewDoctor.this, "Consultant record updated ... ", Toast.LENGTH_SHORT).show();
                            } catch(Exception e) {
                                Log.d(TAG, "Error updating Consultant" + e);
                            }
                        } else {
                            try {
                                // Same push-then-set order as for doctors, under the consultants
                                // branch.
                                doctor.setDoctorKey(mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(CONSULTANTS).push().getKey());
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(CONSULTANTS).child(doctor.getDoctorKey()).setValue(doctor);
                                Toast.makeText(NewDoctor.this, "New consultant added ... ", Toast.LENGTH_SHORT).show();
                            } catch(Exception e) {
                                Log.d(TAG, "Error adding Consultant" + e);
                            }
                        }
                    }
                    // finish runs after any of the four branches, even when the write threw, and
                    // does not wait for the database to confirm; the toast reports that the write
                    // was requested, not that it was stored.
                    finish();
                }
            }
        });
    }

    /**
     * to check whether the email entered is valid
     * @param target the email text to check
     * @return true/false
     */
    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * method implementing interface for views in layout to be notified when touched and to perform required code
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mDoctorHasChanged = true;
            // Returning false leaves the touch unconsumed, so the field still gets focus, cursor
            // placement and the keyboard; returning true would block editing.
            return false;
        }
    };

    /**
     * to display the Dialog to if user still wants to exit by pressing the back button or the up indicator
     *
     * @param discardButtonClickListener the discard button listener for the Dialog and what's to do when clicked
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {
        // The caller supplies only the discard action, so back and up can leave in different ways;
        // keep editing just closes the dialog and the form stays as it is.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * method implemented to ward off user accidentally exiting by pressing on the back button
     */
    @Override
    public void onBackPressed() {
        // The flag is only ever set to true, so after one touch every later back press prompts,
        // even if the text was put back as it was.
        if (!mDoctorHasChanged) {
            super.onBackPressed();
            return;
        }

        DialogInterface.OnClickListener discardButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Calls finish rather than super.onBackPressed, so discarding closes the activity
                // directly.
                finish();
            }
        };

        showUnsavedChangesDialog(discardButtonClickListener);
    }

    /**
     * method implemented to ward off user accidentally exiting by pressing on the up (back) indicator
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the app bar's up arrow; navigateUpFromSameTask goes to the
            // parent activity declared for this screen and closes this one.
            case android.R.id.home:
                if (!mDoctorHasChanged) {
                    NavUtils.navigateUpFromSameTask(NewDoctor.this);
                    return true;
                }
                DialogInterface.OnClickListener discardButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        NavUtils.navigateUpFromSameTask(NewDoctor.this);
                    }
                };
                showUnsavedChangesDialog(discardButtonClickListener);
                // Returns true so the default up handling does not also run while the dialog is
                // showing.
                return true;
        }
        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // Method to display a SnackBar whenever there is no internet connection
    private void showSnackBar() {
        // Anchored on the form's root layout, which Snackbar uses to find a parent view to attach
        // to.
        Snackbar.make(newDoctorLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .show();
    }

}
