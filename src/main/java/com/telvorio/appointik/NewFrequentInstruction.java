package com.telvorio.appointik;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import com.telvorio.appointik.models.FrequentInstruction;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Objects;

/**
 * Activity that is the form to add a prescription instruction to the list of frequently used prescription instructions for reuse
 */
public class NewFrequentInstruction extends AppCompatActivity {

    private static final String TAG = "NewFrequentInstruction";
    private EditText mFrequentInstrEditText;
    private Button mFrequentInstrSaveButton;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private String sourceActivity;
    private String instructionKey;
    private LinearLayout newFrequentInstrLayout;

    // Status to check whether there is internet connection
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    /**
     * Only INTERNET_NOT_CONNECTED is compared. A match only warns, and the save still goes ahead.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    //determines whether any of the views in the layout has been touched before saving record
    private boolean mInstrHasChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout is shared with the other frequent-term forms. Its view ids name medicine,
        // and the hint set below relabels the single field for instructions.
        setContentView(R.layout.new_frequent_reason_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();
        mFrequentInstrEditText = findViewById(R.id.frequent_medicine_edit_text);
        mFrequentInstrEditText.setHint("Prescription Instruction");
        mFrequentInstrSaveButton = findViewById(R.id.frequent_medicine_save_button);
        newFrequentInstrLayout = findViewById(R.id.new_frequent_medicine_layout);
        // Only a touch sets the change flag, so the setText pre-load below does not count as an
        // edit.
        mFrequentInstrEditText.setOnTouchListener(mTouchListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null)  {
            sourceActivity = (String) extras.get("source");
            // With no extras, or a source other than "foredit", a new instruction is added.
            if (Objects.equals(sourceActivity, "foredit")) {
                instructionKey = (String) extras.get("instructionkey");
                String instr = (String) extras.get("instruction");
                mFrequentInstrEditText.setText(instr);
            }
        }

        // When the save button is clicked
        mFrequentInstrSaveButton.setOnClickListener(view -> {

            // Warn if internet is not available
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED)
                showSnackBar();

            // Make sure that the required field is filled
            if (mFrequentInstrEditText.getText().toString().trim().equals("")) {
                // Blank or whitespace-only input is refused and the form stays open.
                mFrequentInstrEditText.setError("Prescription instruction is required!");
            } else {

                // Create a FrequentInstruction object which is a POJO (plain old Java object) for holding data associated with a new prescription instruction
                FrequentInstruction instruction = new FrequentInstruction(null,
                        mFrequentInstrEditText.getText().toString().trim());
                // Records live at users/<uid>/frequentTerms/instructions/<key>. Editing reuses the
                // key passed in; adding makes one with push().
                if ("foredit".equals(sourceActivity)) {
                    instruction.setInstructionKey(instructionKey);
                    try {
                        // setValue replaces the whole node at this key. With no signed-in user,
                        // the null from getCurrentUser() throws here and the error is only logged.
                        mDatabaseReference.child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("frequentTerms").child("instructions").child(instruction.getInstructionKey()).setValue(instruction);
                        Toast.makeText(NewFrequentInstruction.this, "Instruction record updated ... ", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating reason record" + e);
                    }
                } else {
                    try {
                        // The pushed key is set on the object before writing, so the stored record
                        // carries its own node name.
                        instruction.setInstructionKey(mDatabaseReference.child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("frequentTerms").child("instructions").push().getKey());
                        mDatabaseReference.child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("frequentTerms").child("instructions").child(instruction.getInstructionKey()).setValue(instruction);
                        Toast.makeText(NewFrequentInstruction.this, "New prescription instruction added ... ", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d(TAG, "Error adding prescription instruction" + e);
                    }
                }
                // Runs even when a write threw, so a failed save still closes the form.
                finish();
            }
        });
    }

    /**
     * method implementing interface for views in layout to be notified when touched and to perform required code
     */
    private final View.OnTouchListener mTouchListener = (View v, MotionEvent event) -> {
        mInstrHasChanged = true;
        // Returning false lets the field still handle the touch for focus and cursor.
        return false;
    };

    /**
     * to display the Dialog to if user still wants to exit by pressing the back button or the up indicator
     *
     * @param discardButtonClickListener the discard button listener for the Dialog and what's to do when clicked
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            if (dialog != null)
                dialog.dismiss();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * method implemented to ward off user accidentally exiting by pressing on the back button
     */
    @Override
    public void onBackPressed() {
        if (!mInstrHasChanged) {
            super.onBackPressed();
            return;
        }

        DialogInterface.OnClickListener discardButtonClickListener = (dialogInterface, i) -> finish();

        showUnsavedChangesDialog(discardButtonClickListener);
    }

    /**
     * method implemented to ward off user accidentally exiting by pressing on the up (back) indicator
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!mInstrHasChanged) {
                    NavUtils.navigateUpFromSameTask(NewFrequentInstruction.this);
                    return true;
                }
                DialogInterface.OnClickListener discardButtonClickListener = (dialogInterface, i) -> NavUtils.navigateUpFromSameTask(NewFrequentInstruction.this);
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Method to display a SnackBar whenever there is no internet connection
    private void showSnackBar() {
        Snackbar.make(newFrequentInstrLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .show();
    }
}
