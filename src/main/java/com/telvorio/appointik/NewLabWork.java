/*
 * Provides the form for creating or editing one lab work record for the signed-in user and stores
 * it in Firebase Realtime Database under users/<uid>/labWork/<key>. onCreate binds the fields and
 * fills them from intent extras when the "source" extra is "foredit". It also attaches date
 * pickers that write into one Calendar per date field and then redisplay that date through the
 * matching update method. The save button checks the required fields, parses the cost, and turns
 * each non-blank date field into milliseconds (0 when blank). It then builds a LabWork and either
 * overwrites the record at the existing key or pushes a new one, then closes. The
 * mLabWorkHasChanged flag is set by field touches and date picks, and decides whether back or up
 * navigation first asks before discarding changes.
 */
package com.telvorio.appointik;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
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
import com.telvorio.appointik.models.LabWork;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class NewLabWork extends AppCompatActivity {

    /**
     * Log tag, used only when a database write throws.
     */
    private static final String TAG = "NewLabWork";

    private EditText mPatientNameEditText;
    private EditText mOrderDateET;
    private EditText mLabNameEditText;
    private EditText mUnitsET;
    private EditText mWorkDescriptionEditText;
    private EditText mOrderCostET;
    private EditText mDeliveryDateET;
    private EditText mWarrantyEndDateET;
    private EditText mNotesET;
    private Button mLabWorkSaveButton;
    private LinearLayout newLabWorkLayout;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;

    private String sourceActivity;
    private String labWorkKey;

    /**
     * Parsed order cost; assigned only in the save handler, just before the LabWork is built, and
     * 0 when the cost field is blank.
     */
    private double mOrderCost;

    private Calendar myCalendar;
    private Calendar currentCalendar;

    /**
     * Each date field has its own Calendar starting at the current moment; the pickers change only
     * year, month and day, so the saved milliseconds keep the time of day the Calendar was created
     * with or restored from.
     */
    private Calendar orderDateCal;
    private Calendar deliveryDateCal;
    private Calendar warrantyEndDateCal;

    //int variables to represent internet
    private final int INTERNET_WIFI=1;
    /**
     * Compared against NetworkChangeReceiver.internetStatus in the save handler, where only the
     * not-connected value changes what happens.
     */
    private final int INTERNET_MOBILE=2;
    private final int INTERNET_NOT_CONNECTED=0;

    //set by the onTouch listener of the input fields and by the date pickers.
    private boolean mLabWorkHasChanged=false;

    /**
     * Returning false leaves the touch unconsumed, so the EditText still takes focus and opens the
     * keyboard; the flag is set on any touch, even if nothing is typed.
     */
    private final View.OnTouchListener mTouchListener=(view, event) -> {
        mLabWorkHasChanged=true;
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.new_labwork_layout);

        //Initialise Firebase components
        mFirebaseDatabase=FirebaseDatabase.getInstance();
        mFirebaseAuth=FirebaseAuth.getInstance();
        // Root reference; the per-user path is built from it on each save.
        mDatabaseReference=mFirebaseDatabase.getReference();

        //links UI components with the values in the xml file
        mPatientNameEditText=findViewById(R.id.labwork_Patient_name);
        mOrderDateET=findViewById(R.id.labwork_order_date);
        mLabNameEditText=findViewById(R.id.labwork_lab_name);
        mUnitsET=findViewById(R.id.labwork_units);
        mWorkDescriptionEditText=findViewById(R.id.labwork_work_description);
        mOrderCostET=findViewById(R.id.labwork_order_cost);
        mDeliveryDateET=findViewById(R.id.labwork_delivery_date);
        mWarrantyEndDateET=findViewById(R.id.labwork_warranty_end_date);
        mNotesET=findViewById(R.id.labwork_notes);
        mLabWorkSaveButton=findViewById(R.id.labwork_save_button);
        newLabWorkLayout=findViewById(R.id.new_labwork_layout);

        //Add input components to onTouchListener
        mPatientNameEditText.setOnTouchListener(mTouchListener);
        mLabNameEditText.setOnTouchListener(mTouchListener);
        mUnitsET.setOnTouchListener(mTouchListener);
        mWorkDescriptionEditText.setOnTouchListener(mTouchListener);
        mOrderCostET.setOnTouchListener(mTouchListener);
        // The three date fields get no touch listener; their changes are flagged only inside the
        // date set listeners.
        mNotesET.setOnTouchListener(mTouchListener);

        myCalendar=Calendar.getInstance();
        currentCalendar=Calendar.getInstance();

        orderDateCal =Calendar.getInstance();
        deliveryDateCal =Calendar.getInstance();
        warrantyEndDateCal =Calendar.getInstance();

        // Without extras the form stays blank and sourceActivity stays null, so saving takes the
        // new-record path.
        Bundle extras=getIntent().getExtras();

        if (extras!=null){
            // Only the value "foredit" changes behaviour, both for prefilling here and for
            // choosing overwrite over push at save time.
            sourceActivity=(String)extras.get("source");
            if (Objects.equals(sourceActivity, "foredit")){
                // Kept so that saving writes back to the same child instead of creating a new
                // record.
                labWorkKey=(String)extras.get("labworkkey");
                String name=(String)extras.get("patientname");
                mPatientNameEditText.setText(name);
                String labName=(String)extras.get("labname");
                mLabNameEditText.setText(labName);
                String units=(String)extras.get("units");
                mUnitsET.setText(units);
                String wrkDesc=(String)extras.get("workdescription");
                mWorkDescriptionEditText.setText(wrkDesc);
                // Defaults to 0 when the extra is absent; Locale.US keeps a dot as decimal
                // separator, e.g. 12.5 shows as "12.50", which Double.parseDouble reads back
                // unchanged on save.
                double workCost = 0;
                if (extras.get("ordercost") != null) {
                     workCost=(double)extras.get("ordercost");
                }
                mOrderCostET.setText(String.format(Locale.US, "%.2f",workCost));

                String notes=(String)extras.get("notes");
                mNotesET.setText(notes);

                // Dates travel as milliseconds and 0 means no date, the same value save writes for
                // a blank field; with 0 the text stays empty and the Calendar keeps the current
                // time.
                if (extras.get("orderdate")!=null){
                    long orderDate=(long)extras.get("orderdate");
                    if (orderDate>0){
                        orderDateCal.setTimeInMillis(orderDate);
                        updateOrderDate();
                    }
                }

                if (extras.get("deliverydate")!=null){
                    long delDate=(long)extras.get("deliverydate");
                    if (delDate>0){
                        deliveryDateCal.setTimeInMillis(delDate);
                        updateDeliveryDate();
                    }
                }

                if (extras.get("warrantyenddate")!=null){
                    long warranty=(long)extras.get("warrantyenddate");
                    if (warranty>0){
                        warrantyEndDateCal.setTimeInMillis(warranty);
                        updateWarrantyEndDate();
                    }
                }
            }
        }

        //Order Date
        DatePickerDialog.OnDateSetListener orderDate=(datePicker, year, monthOfYear, dayOfMonth) -> {

            // The picker's month is zero-based like Calendar.MONTH, so it is stored without
            // adjustment.
            orderDateCal.set(Calendar.YEAR, year);
            orderDateCal.set(Calendar.MONTH,monthOfYear);
            orderDateCal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            mLabWorkHasChanged=true;

            updateOrderDate();
        };

        // The picker opens on the Calendar's present value: the prefilled date when editing,
        // otherwise today.
        mOrderDateET.setOnClickListener(view -> new DatePickerDialog(this,
                orderDate,
                orderDateCal.get(Calendar.YEAR),
                orderDateCal.get(Calendar.MONTH),
                orderDateCal.get(Calendar.DAY_OF_MONTH)
        ).show());

        //Delivery Date
        DatePickerDialog.OnDateSetListener delDate=(datePicker, year, monthOfYear, dayOfMonth) -> {

            deliveryDateCal.set(Calendar.YEAR, year);
            deliveryDateCal.set(Calendar.MONTH,monthOfYear);
            deliveryDateCal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            mLabWorkHasChanged=true;

            updateDeliveryDate();
        };

        mDeliveryDateET.setOnClickListener(view -> new DatePickerDialog(this,
                delDate,
                deliveryDateCal.get(Calendar.YEAR),
                deliveryDateCal.get(Calendar.MONTH),
                deliveryDateCal.get(Calendar.DAY_OF_MONTH)
        ).show());

        //Warranty End Date
        DatePickerDialog.OnDateSetListener warrantyDate=(datePicker, year, monthOfYear, dayOfMonth) -> {

            warrantyEndDateCal.set(Calendar.YEAR, year);
            warrantyEndDateCal.set(Calendar.MONTH,monthOfYear);
            warrantyEndDateCal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            mLabWorkHasChanged=true;

            updateWarrantyEndDate();
        };

        mWarrantyEndDateET.setOnClickListener(view -> new DatePickerDialog(this,
                warrantyDate,
                warrantyEndDateCal.get(Calendar.YEAR),
                warrantyEndDateCal.get(Calendar.MONTH),
                warrantyEndDateCal.get(Calendar.DAY_OF_MONTH)
        ).show());

        mLabWorkSaveButton.setOnClickListener(view -> {

            //check internet connection status. If there is no internet, warn the user.
            if (NetworkChangeReceiver.internetStatus==INTERNET_NOT_CONNECTED){

                showSnackBar();

            }

            //check for values in mandatory fields.
            if (mPatientNameEditText.getText().toString().trim().equals("")){

                mPatientNameEditText.setError("Patient Name is required!");

            }else if (mLabNameEditText.getText().toString().trim().equals("")){

                mLabNameEditText.setError("Lab Name is required!");

            }else if (mWorkDescriptionEditText.getText().toString().trim().equals("")){

                mWorkDescriptionEditText.setError("Work description is required!");

            }else {
                try{
                    // Blank cost becomes 0; text such as "12,5" makes parseDouble throw, which
                    // flags the field and returns before anything is written.
                    String workCost=mOrderCostET.getText().toString().trim();

                    if (workCost.isEmpty()){

                        mOrderCost=0;

                    }else {
                        mOrderCost = Double.parseDouble(workCost);
                    }

                }catch (Exception e){

                    mOrderCostET.setError("Invalid value!");
                    return;

                }


                // Each Calendar always holds a time, so the field's text is what shows whether a
                // date was chosen; blank text stores 0.
                long orderDateInMs=0;
                if (!mOrderDateET.getText().toString().trim().equals("")){
                    orderDateInMs=orderDateCal.getTimeInMillis();
                }

                //Delivery date
                long deliveryDateInMs=0;

                if (!mDeliveryDateET.getText().toString().trim().equals("")) {
                    deliveryDateInMs = deliveryDateCal.getTimeInMillis();
                }

                //Warranty end date
                long warrantyEndInMs=0;

                if (!mWarrantyEndDateET.getText().toString().trim().equals("")) {
                    warrantyEndInMs = warrantyEndDateCal.getTimeInMillis();
                }

                // The key starts null and is set in both branches below before the record is
                // written.
                LabWork newLabWork=new LabWork(
                        null,
                        mPatientNameEditText.getText().toString().trim(),
                        mLabNameEditText.getText().toString().trim(),
                        mUnitsET.getText().toString().trim(),
                        mWorkDescriptionEditText.getText().toString().trim(),
                        mOrderCost,
                        orderDateInMs,
                        deliveryDateInMs,
                        warrantyEndInMs,
                        mNotesET.getText().toString().trim()
                );

                // Editing writes the whole LabWork to the existing key with setValue, replacing
                // every stored field of that record.
                if ("foredit".equals(sourceActivity)){

                    newLabWork.setLabWorkKey(labWorkKey);
                    try {
                        // requireNonNull throws if no user is signed in; the exception is caught
                        // and logged, and finish() below still runs.
                        mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("labWork")
                                .child(newLabWork.getLabWorkKey())
                                .setValue(newLabWork);


                        // The toast appears once setValue has been called; no completion listener
                        // is attached, so it does not wait for the server.
                        Toast.makeText(NewLabWork.this,"Lab Work record updated ... ",Toast.LENGTH_SHORT).show();

                    }catch (Exception e){

                        Log.d(TAG, "Error updating Lab Work record" + e);

                    }
                }else {
                    //When new Lab record is added
                    try {
                        // push() creates a unique child key on the client; the key is stored
                        // inside the record and also used as its child name.
                        newLabWork.setLabWorkKey(mDatabaseReference.child("users")
                                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("labWork")
                                .push().getKey());

                        // getCurrentUser() was already checked non-null at the push call in the
                        // same try block.
                        mDatabaseReference.child("users")
                                .child(mFirebaseAuth.getCurrentUser().getUid())
                                .child("labWork")
                                .child(newLabWork.getLabWorkKey())
                                .setValue(newLabWork);

                        Toast.makeText(NewLabWork.this,"New Lab Work added ... ",Toast.LENGTH_SHORT).show();

                    }catch (Exception e){

                        Log.d(TAG, "Error adding Lab Work" + e);
                    }
                }

                // Reached after either branch, including when a write threw and was only logged;
                // validation failures above never get here.
                finish();
            }
        });
    }

    //method to show warning message for unsaved edits, while navigating away from the activity.
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {

        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Discard runs the caller's listener; Keep Editing only dismisses, leaving the flag set so
        // the next back or up press asks again.
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, ((dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        }));

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //for back button clicks
    @Override
    public void onBackPressed() {

        // If the lab work hasn't changed, continue with handling back button's
        // press out logic
        if (!mLabWorkHasChanged) {
            // With no recorded changes, back behaves as usual and closes the activity without
            // asking.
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

    //for home button clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // If the lab work hasn't changed, continue with navigating up to parent activity.
                if (!mLabWorkHasChanged) {
                    // navigateUpFromSameTask returns to the parent activity declared for this
                    // activity rather than simply finishing.
                    NavUtils.navigateUpFromSameTask(NewLabWork.this);
                    return true;
                }

                // Otherwise if there are unsaved changes, setup a dialog to warn the user.
                // Create a click listener to handle the user confirming that changes should be discarded.
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialogInterface, i) -> {
                            // User clicked "Discard" button, navigate to parent activity.
                            NavUtils.navigateUpFromSameTask(NewLabWork.this);
                        };

                // Show a dialog that notifies the user they have unsaved changes
                showUnsavedChangesDialog(discardButtonClickListener);
                // The event counts as handled even though navigation waits for the user's answer
                // in the dialog.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateOrderDate(){

        // "dd MMM yy" with Locale.US gives, for example, "05 Mar" followed by a two-digit year;
        // the text is only for display, since saving reads the Calendar and not this text.
        String myFormat="dd MMM yy";
        SimpleDateFormat sdf=new SimpleDateFormat(myFormat, Locale.US);
        mOrderDateET.setText(sdf.format(orderDateCal.getTime()));

    }

    private void updateDeliveryDate(){

        // Same pattern and locale as the order date, so every date field reads alike.
        String myFormat="dd MMM yy";
        SimpleDateFormat sdf=new SimpleDateFormat(myFormat, Locale.US);
        mDeliveryDateET.setText(sdf.format(deliveryDateCal.getTime()));

    }

    private void updateWarrantyEndDate(){

        // Same format again; this text is replaced whenever the warranty picker sets a date.
        String myFormat="dd MMM yy";
        SimpleDateFormat sdf=new SimpleDateFormat(myFormat, Locale.US);
        mWarrantyEndDateET.setText(sdf.format(warrantyEndDateCal.getTime()));

    }

    private void showSnackBar(){
        // Anchored to the form's root layout and shown for the long duration; called only from the
        // save handler when the receiver reports no connection.
        Snackbar.make(newLabWorkLayout,R.string.no_internet_connection,Snackbar.LENGTH_LONG).show();
    }

}
