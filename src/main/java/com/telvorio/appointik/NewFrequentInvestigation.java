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
import com.telvorio.appointik.models.FrequentInvestigation;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Objects;

/**
 * Form for adding or editing one frequent investigation under
 * users/<uid>/frequentTerms/investigations. A "source" extra equal to "foredit" selects edit mode.
 * Any other value adds a new entry.
 */
public class NewFrequentInvestigation extends AppCompatActivity {
    private static final String TAG = "NewFrequentInvest";

    private FirebaseDatabase mFirebaseDatabase; // entry point for our app to access db
    private DatabaseReference mDatabaseReference; // represents specific location in db

    private FirebaseAuth mFirebaseAuth;

    private EditText mFrequentInvestEditText;
    private Button mFrequentInvestSaveButton;

    private LinearLayout newFrequentInvestLayout;

    private String sourceActivity;
    private String investigationKey;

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
    private boolean mInvestHasChanged = false;

    // OnTouchListener that listens for any user touches on a View and records changes
    private final View.OnTouchListener mTouchListener = (view, event) -> {
        mInvestHasChanged = true;
        // Returning false lets the touch still reach the EditText, so focus and the cursor behave
        // normally.
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reason layout is shared here, so it must define the frequent_medicine_* ids looked
        // up below. The hint is set in code to suit investigations.
        setContentView(R.layout.new_frequent_reason_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();

        // Find all relevant views
        mFrequentInvestEditText = findViewById(R.id.frequent_medicine_edit_text);
        mFrequentInvestEditText.setHint("Investigation");
        mFrequentInvestSaveButton = findViewById(R.id.frequent_medicine_save_button);
        newFrequentInvestLayout = findViewById(R.id.new_frequent_medicine_layout);

        // Set on touch listeners on editText field
        mFrequentInvestEditText.setOnTouchListener(mTouchListener);

        // Fetch intent which started this activity
        Intent detailIntent = getIntent();

        // Get intent bundle
        Bundle currBundle = detailIntent.getExtras();

        if (currBundle != null){

            // Get source activity
            sourceActivity = (String) currBundle.get("source");

            // If activity is invoked from edit context menu
            if (Objects.equals(sourceActivity, "foredit")){

                // Edit mode reads "investigationkey" and "investigation" as strings. The key names
                // the existing node that the save will overwrite.
                investigationKey = (String) currBundle.get("investigationkey");

                String investigation = (String) currBundle.get("investigation");

                mFrequentInvestEditText.setText(investigation);
            }
        }
        // Set on click on mFrequentInvestSaveButton button
        mFrequentInvestSaveButton.setOnClickListener(view -> {
            // If internet connection is not available
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED){
                // Show snackbar saying no internet
                showSnackBar();
            }

            // If editTexts are blank show error
            if (mFrequentInvestEditText.getText().toString().trim().equals("")){
                // Blank or whitespace-only input is rejected here and the activity stays open. The
                // offline snackbar above does not stop a non-blank save.
                mFrequentInvestEditText.setError("Investigation is required!");
            } else {
                // Create a FrequentInvestigation object
                FrequentInvestigation investigation = new FrequentInvestigation(
                        null,
                        mFrequentInvestEditText.getText().toString().trim());

                // The object was built with a null key. Each branch sets the key before writing,
                // so the stored node carries the same key as its child name. Without a "source"
                // extra the entry is added as new.
                if (Objects.equals(sourceActivity, "foredit")){

                    investigation.setInvestigationKey(investigationKey);

                    // Update entry in database
                    try {
                        // setValue replaces the whole node at the existing key. With no signed-in
                        // user, requireNonNull throws, the catch only logs it, and the activity
                        // still finishes.
                        mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("investigations")
                                .child(investigation.getInvestigationKey())
                                .setValue(investigation);

                        // The toast shows as soon as the write is issued. setValue completes
                        // asynchronously and this does not wait for it.
                        Toast.makeText(NewFrequentInvestigation.this,
                                "Investigation record updated ... ",
                                Toast.LENGTH_SHORT).show();

                    } catch (Exception e){
                        Log.d(TAG, "Error updating reason record" + e);
                    }

                } else {
                    // Add entry to database
                    try {
                        // push() makes a unique, time-ordered key on the client without a round
                        // trip, so the key is known before the write below.
                        investigation.setInvestigationKey(mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("investigations")
                                .push().getKey());

                        // New investigation has to be added to the list of existing investigations
                        mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("frequentTerms")
                                .child("investigations")
                                .child(investigation.getInvestigationKey())
                                .setValue(investigation);

                        Toast.makeText(NewFrequentInvestigation.this,
                                "New investigation record added ... ",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e){
                        Log.d(TAG, "Error adding prescription instruction" + e);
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
        if (!mInvestHasChanged){
            // If the field was never touched, the default back behaviour runs without a prompt.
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
                if (!mInvestHasChanged) {
                    // navigateUpFromSameTask needs a parent activity declared for this activity in
                    // the manifest.
                    NavUtils.navigateUpFromSameTask(NewFrequentInvestigation.this);
                    return true;
                }

                // Else show prompt saying if should be discarded
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialog, which) -> {
                            // User clicked "Discard" button, navigate to parent activity.
                            NavUtils.navigateUpFromSameTask(NewFrequentInvestigation.this);
                        };
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        // Items other than Up fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showSnackBar(){
        // Show a snackbar saying no internet
        Snackbar mySnackBar = Snackbar.make(newFrequentInvestLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        mySnackBar.show();
    }
}
