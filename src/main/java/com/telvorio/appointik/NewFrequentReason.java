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
import com.telvorio.appointik.models.FrequentReason;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Objects;

/**
 * Form for adding or editing one frequent appointment reason under
 * users/<uid>/frequentTerms/reasons. A "source" extra equal to "foredit" selects edit mode. Any
 * other value adds a new entry.
 */
public class NewFrequentReason extends AppCompatActivity {
    private static final String TAG = "NewFrequentReason";

    private FirebaseDatabase mFirebaseDatabase; // entry point for our app to access db
    private DatabaseReference mDatabaseReference; // represents specific location in db

    private FirebaseAuth mFirebaseAuth;

    private EditText mFrequentReasonEditText;
    private Button mFrequentReasonSaveButton;

    private LinearLayout newFrequentReasonLayout;

    private String sourceActivity;
    private String reasonKey;

    // Network connection types
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    /**
     * The save handler compares NetworkChangeReceiver.internetStatus against this value, so it
     * must match the code that receiver stores for no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * This is set on the first touch of the text field, not on an actual edit. Prefilling with
     * setText leaves it false.
     */
    private boolean mReasonHasChanged = false;

    // OnTouchListener that listens for any user touches on a View and records changes
    private final View.OnTouchListener mTouchListener = (view, event) -> {
        mReasonHasChanged = true;
        // Returning false lets the touch still reach the EditText, so focus and the cursor behave
        // normally.
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_frequent_reason_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();

        // Find all relevant views
        mFrequentReasonEditText = findViewById(R.id.frequent_medicine_edit_text);
        // The layout uses frequent_medicine_* ids, so the hint is set in code to suit reasons.
        mFrequentReasonEditText.setHint("Appointment Reason");
        mFrequentReasonSaveButton = findViewById(R.id.frequent_medicine_save_button);
        newFrequentReasonLayout = findViewById(R.id.new_frequent_medicine_layout);

        // Set on touch listeners on editText field
        mFrequentReasonEditText.setOnTouchListener(mTouchListener);

        // Fetch intent which started this activity
        Intent detailIntent = getIntent();

        // Get intent bundle
        Bundle currBundle = detailIntent.getExtras();

        if (currBundle != null){

            // Get source activity
            sourceActivity = (String) currBundle.get("source");

            // If activity is invoked from edit context menu
            if (Objects.equals(sourceActivity, "foredit")){

                // Edit mode reads "reasonkey" and "reason" as strings. The key names the existing
                // node that the save will overwrite.
                reasonKey = (String) currBundle.get("reasonkey");

                String reason = (String) currBundle.get("reason");

                mFrequentReasonEditText.setText(reason);
            }
        }
        // Set on click on mFrequentReasonSaveButton button
        mFrequentReasonSaveButton.setOnClickListener(view -> {
            // If internet connection is not available
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED){
                // Show snackbar saying no internet
                showSnackBar();
            }

            // If editTexts are blank show error
            if (mFrequentReasonEditText.getText().toString().trim().equals("")){
                // Blank or whitespace-only input is rejected here and the activity stays open. The
                // offline snackbar above does not stop a non-blank save.
                mFrequentReasonEditText.setError("Appointment Reason is required!");
            } else {
                // Create a FrequentReason object
                FrequentReason reason = new FrequentReason(
                        null,
                        mFrequentReasonEditText.getText().toString().trim());

                // The object was built with a null key. Each branch sets the key before writing.
                // A start without a "source" extra adds a new entry.
                if (Objects.equals(sourceActivity, "foredit")){

                    reason.setReasonKey(reasonKey);

                    // Update entry in database
                    try {
                        // setValue replaces the whole node at the existing key. With no signed-in
                        // user, requireNonNull throws, the catch only logs it, and the activity
                        // still finishes.
                        mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("reasons")
                                .child(reason.getReasonKey())
                                .setValue(reason);

                        // The toast shows as soon as the write is issued and does not wait for
                        // setValue to complete.
                        Toast.makeText(NewFrequentReason.this,
                                "Reason record updated ... ",
                                Toast.LENGTH_SHORT).show();

                    } catch (Exception e){
                        Log.d(TAG, "Error updating reason record" + e);
                    }

                } else {
                    // Add entry to database
                    try {
                        // push() makes a unique, time-ordered key on the client, so the key is
                        // known before the write below.
                        reason.setReasonKey(mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("reasons")
                                .push().getKey());

                        // New reason has to be added to the list of existing reasons
                        mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("reasons")
                                .child(reason.getReasonKey())
                                .setValue(reason);

                        Toast.makeText(NewFrequentReason.this,
                                "New appointment reason added ... ",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e){
                        Log.d(TAG, "Error adding appointment reason" + e);
                    }
                }

                // Finish activity
                finish();
            }

        });
    }

    /**
     * Discard runs the given listener, while Keep editing only dismisses the dialog and leaves the
     * activity open.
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
        if (!mReasonHasChanged){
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
                if (!mReasonHasChanged) {
                    // navigateUpFromSameTask needs a parent activity declared for this activity in
                    // the manifest.
                    NavUtils.navigateUpFromSameTask(NewFrequentReason.this);
                    return true;
                }

                // Else show prompt saying if should be discarded
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialog, which) -> {
                            // User clicked "Discard" button, navigate to parent activity.
                            NavUtils.navigateUpFromSameTask(NewFrequentReason.this);
                        };
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSnackBar(){
        // Show a snackbar saying no internet
        Snackbar mySnackBar = Snackbar.make(newFrequentReasonLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        mySnackBar.show();
    }
}
