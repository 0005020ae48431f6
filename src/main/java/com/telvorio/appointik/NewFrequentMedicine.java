package com.telvorio.appointik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointik.models.FrequentMedicine;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Locale;
import java.util.Objects;

/**
 * Form for adding or editing one frequent medicine, with instruction and cost, under
 * users/<uid>/frequentTerms/medicines. A "source" extra equal to "foredit" selects edit mode. Any
 * other value adds a new entry.
 */
public class NewFrequentMedicine extends AppCompatActivity {
    private static final String TAG = "NewFrequentMedicine";

    private FirebaseDatabase mFirebaseDatabase; // entry point for our app to access db
    private DatabaseReference mDatabaseReference; // represents specific location in db

    private FirebaseAuth mFirebaseAuth;

    private EditText mFrequentMedicineEditText;
    private EditText mFrequentInstructionEditText;
    private EditText mFrequentMedicineCostEditText;
    private Button mFrequentMedicineSaveButton;

    /**
     * Holds the parsed cost between parsing and building the FrequentMedicine in the save handler.
     */
    private double mMedicineCost;

    private LinearLayout newFrequentMedicineLayout;

    private String sourceActivity;
    private String medicineKey;

    // Network connection types
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    /**
     * The save handler compares NetworkChangeReceiver.internetStatus against this value, so it
     * must match the code that receiver stores for no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * This is set on the first touch of any field, not on an actual edit. Prefilling with setText
     * leaves it false.
     */
    private boolean mMedicineHasChanged = false;

    // OnTouchListener that listens for any user touches on a View and records changes
    private final View.OnTouchListener mTouchListener = (view, event) -> {
        mMedicineHasChanged = true;
        // Returning false lets the touch still reach the EditText, so focus and the cursor behave
        // normally.
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_frequent_medicine_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();

        // Find all relevant views
        mFrequentMedicineEditText = findViewById(R.id.frequent_medicine_edit_text);
        mFrequentInstructionEditText = findViewById(R.id.frequent_instruction_edit_text);
        mFrequentMedicineCostEditText = findViewById(R.id.frequent_medicine_cost_edit_text);
        mFrequentMedicineSaveButton = findViewById(R.id.frequent_medicine_save_button);
        newFrequentMedicineLayout = findViewById(R.id.new_frequent_medicine_layout);

        // Set on touch listeners on editText field
        mFrequentMedicineEditText.setOnTouchListener(mTouchListener);
        mFrequentInstructionEditText.setOnTouchListener(mTouchListener);
        // All three fields share one listener, so touching any of them marks the form as changed.
        mFrequentMedicineCostEditText.setOnTouchListener(mTouchListener);

        // Fetch intent which started this activity
        Intent detailIntent = getIntent();

        // Get intent bundle
        Bundle currBundle = detailIntent.getExtras();

        if (currBundle != null){

            // Get source activity
            sourceActivity = (String) currBundle.get("source");

            // If activity is invoked from edit context menu
            if (Objects.equals(sourceActivity, "foredit")){

                // Edit mode reads "medicinekey", "medicine" and "instruction" as strings. The key
                // names the existing node that the save will overwrite.
                medicineKey = (String) currBundle.get("medicinekey");

                String medicine = (String) currBundle.get("medicine");

                mFrequentMedicineEditText.setText(medicine);

                String instruction = (String) currBundle.get("instruction");

                mFrequentInstructionEditText.setText(instruction);

                double medicineCost;
                // When present, the "medicinecost" extra must be stored as a double for this cast.
                // When absent, the field shows 0.00.
                if (currBundle.get("medicinecost") != null){
                    medicineCost = (double) currBundle.get("medicinecost");
                } else {
                    medicineCost = 0;
                }

                // Locale.US keeps "." as the decimal separator so Double.parseDouble can read the
                // text back. For example, 12.5 is shown as "12.50".
                mFrequentMedicineCostEditText.setText(String.format(Locale.US, "%.2f", medicineCost));
            }
        }
        // Set on click on mFrequentMedicineSaveButton button
        mFrequentMedicineSaveButton.setOnClickListener(view -> {
            // If internet connection is not available
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED){
                // Show snackbar saying no internet
                showSnackBar();
            }

            // If editTexts are blank show error
            if (mFrequentMedicineEditText.getText().toString().trim().equals("")){
                // A blank or whitespace-only name is rejected here and the activity stays open.
                // The offline snackbar above does not stop a save.
                mFrequentMedicineEditText.setError("Medicine Name is required!");
            } else {

                // Get medicine cost value
                try {
                    String medicineCost = mFrequentMedicineCostEditText.getText().toString().trim();
                    // An empty cost field is stored as 0.0. For example, "45" parses to 45.0.
                    if (medicineCost.isEmpty()){
                        mMedicineCost = 0.0;
                    } else {
                        mMedicineCost = Double.parseDouble(medicineCost);
                    }
                } catch (Exception e){
                    mFrequentMedicineCostEditText.setError("Invalid value!");
                    return;
                }

                // Create a FrequentMedicine object
                FrequentMedicine medicine = new FrequentMedicine(
                        null,
                        mFrequentMedicineEditText.getText().toString().trim(),
                        mFrequentInstructionEditText.getText().toString().trim(),
                        mMedicineCost);
                // If activity is invoked from edit context menu
                if (Objects.equals(sourceActivity, "foredit")){

                    // The object was built with a null key. Each branch sets the key before
                    // writing, so the stored node carries the same key as its child name. Without
                    // a "source" extra the entry is added as new.
                    medicine.setMedicineKey(medicineKey);

                    // Update entry in database
                    try {
                        // setValue replaces the whole node, including instruction and cost. With
                        // no signed-in user, requireNonNull throws, the catch only logs it, and
                        // the activity still finishes.
                        mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("medicines")
                                .child(medicine.getMedicineKey())
                                .setValue(medicine);

                        // The toast shows as soon as the write is issued. setValue completes
                        // asynchronously and this does not wait for it.
                        Toast.makeText(NewFrequentMedicine.this,
                                "Medicine record updated ... ",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e){
                        Log.d(TAG, "Error updating medicine record" + e);
                    }

                } else {
                    // Add entry to database
                    try {
                        // push() makes a unique, time-ordered key on the client without a round
                        // trip, so the key is known before the write below.
                        medicine.setMedicineKey(mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("medicines")
                                .push().getKey());

                        // New medicine has to be added to the list of existing medicines
                        mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("medicines")
                                .child(medicine.getMedicineKey())
                                .setValue(medicine);
                        // Create a toast saying medicine is added
                        Toast.makeText(NewFrequentMedicine.this,
                                "New medicine added ... ",
                                Toast.LENGTH_SHORT).show();

                    } catch (Exception e){
                        Log.d(TAG, "Error adding medicine" + e);
                    }
                }

                // Finish activity
                finish();
            }

        });
    }

    /**
     * Asks whether to discard edits. Discard runs the given listener, while Keep editing only
     * dismisses the dialog and leaves the activity open.
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener){

        // Create an alert dialog builder from current context that asks if the edits have to
        // saved or discarded before moving on
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            if (dialog != null){
                dialog.dismiss();
            }
        });

        // Create and show alert dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {

        // If nothing has changed go back
        if (!mMedicineHasChanged){
            // If no field was touched, the default back behaviour runs without a prompt.
            super.onBackPressed();
            return;
        }
        showUnsavedChangesDialog((dialog, which) -> {
            // If user discards the changes go back
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When an item in the options editMenu is selected
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigate back to parent activity if nothing has changed
                if (!mMedicineHasChanged) {
                    // navigateUpFromSameTask needs a parent activity declared for this activity in
                    // the manifest.
                    NavUtils.navigateUpFromSameTask(NewFrequentMedicine.this);
                    return true;
                }

                // Else show prompt saying if should be discarded
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialog, which) -> {
                            // User clicked "Discard" button, navigate to parent activity.
                            NavUtils.navigateUpFromSameTask(NewFrequentMedicine.this);
                        };
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        // Items other than Up fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showSnackBar(){
        // Show a snackbar saying no internet
        Snackbar mySnackBar = Snackbar.make(newFrequentMedicineLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        mySnackBar.show();
    }
}
