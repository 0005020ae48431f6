package com.telvorio.appointik;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointik.models.FrequentTreatment;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Locale;
import java.util.Objects;

/**
 * Form for adding or editing one frequent treatment, with its cost, under
 * users/<uid>/frequentTerms/treatments. A "source" extra equal to "foredit" selects edit mode. Any
 * other value adds a new entry.
 */
public class NewFrequentTreatment extends AppCompatActivity {
    private static final String TAG = "NewFrequentTreatment";

    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;

    private EditText mFrequentTreatmentEditText;
    private EditText mFrequentTreatmentCostEditText;
    private LinearLayout newFrequentTreatmentLayout;

    private String sourceActivity;
    private String treatmentKey;

    /**
     * Compared against NetworkChangeReceiver.internetStatus. A match only warns, and the save
     * still goes ahead.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    // Set on the first touch of any field, so the setText prefill below does not count as an edit
    private boolean mTreatmentHasChanged = false;

    private final View.OnTouchListener mTouchListener = (View v, MotionEvent event) -> {
        mTreatmentHasChanged = true;
        // Returning false lets the field still handle the touch for focus and cursor.
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_frequent_treatment_layout);

        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // Find all relevant views
        mFrequentTreatmentEditText = findViewById(R.id.frequent_treatment_edit_text);
        mFrequentTreatmentCostEditText = findViewById(R.id.frequent_treatment_cost_edit_text);
        Button mFrequentTreatmentSaveButton = findViewById(R.id.frequent_treatment_save_button);
        newFrequentTreatmentLayout = findViewById(R.id.new_frequent_treatment_layout);

        mFrequentTreatmentEditText.setOnTouchListener(mTouchListener);
        mFrequentTreatmentCostEditText.setOnTouchListener(mTouchListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceActivity = (String) extras.get("source");
            // Edit mode reads "treatmentkey" and "treatment" as strings and "treatmentcost" as a
            // double, as FrequentTreatmentsList sends them. The key names the node the save
            // overwrites.
            if (Objects.equals(sourceActivity, "foredit")) {
                treatmentKey = (String) extras.get("treatmentkey");
                mFrequentTreatmentEditText.setText((String) extras.get("treatment"));
                // Locale.US keeps "." as the decimal separator so Double.parseDouble can read the
                // text back. For example, 12.5 is shown as "12.50".
                mFrequentTreatmentCostEditText.setText(String.format(Locale.US, "%.2f", extras.getDouble("treatmentcost")));
            }
        }

        mFrequentTreatmentSaveButton.setOnClickListener(view -> {
            // Warn if internet is not available
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
                showSnackBar();
            }

            // A blank name is rejected and the form stays open
            if (mFrequentTreatmentEditText.getText().toString().trim().equals("")) {
                mFrequentTreatmentEditText.setError("Treatment Name is required!");
                return;
            }

            // An empty cost field is stored as 0.0. For example, "45" parses to 45.0.
            double treatmentCost = 0.0;
            String costText = mFrequentTreatmentCostEditText.getText().toString().trim();
            if (!costText.isEmpty()) {
                try {
                    treatmentCost = Double.parseDouble(costText);
                } catch (NumberFormatException e) {
                    mFrequentTreatmentCostEditText.setError("Invalid value!");
                    return;
                }
            }

            FrequentTreatment treatment = new FrequentTreatment(null,
                    mFrequentTreatmentEditText.getText().toString().trim(), treatmentCost);
            try {
                DatabaseReference treatmentsRef = mDatabaseReference.child("users")
                        .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                        .child("frequentTerms")
                        .child("treatments");
                // Editing reuses the key passed in; adding makes one with push(). Either way the
                // stored node carries its own key, which the list uses to update and delete it.
                boolean forEdit = "foredit".equals(sourceActivity);
                treatment.setTreatmentKey(forEdit ? treatmentKey : treatmentsRef.push().getKey());
                treatmentsRef.child(treatment.getTreatmentKey()).setValue(treatment);
                Toast.makeText(this, forEdit ? "Treatment record updated ... " : "New treatment added ... ",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d(TAG, "Error saving treatment " + e);
            }
            finish();
        });
    }

    /**
     * Asks whether to discard edits. Discard runs the given listener, while Keep editing only
     * dismisses the dialog and leaves the activity open.
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // If no field was touched, the default back behaviour runs without a prompt.
        if (!mTreatmentHasChanged) {
            super.onBackPressed();
            return;
        }
        showUnsavedChangesDialog((dialog, which) -> finish());
    }

    private void showSnackBar() {
        Snackbar.make(newFrequentTreatmentLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
