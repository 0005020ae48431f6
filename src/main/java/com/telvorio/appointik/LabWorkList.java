/*
 * Shows the signed-in user's lab work records from the Firebase Realtime Database in a list sorted
 * by order date, and lets the user add, edit or delete them. onResume registers an auth listener.
 * When that listener reports a signed-in user, it points mDatabaseReference at that user's labWork
 * node and builds a FirebaseListAdapter tied to this activity's lifecycle. Tapping a row stores
 * the record in selectedLabWorkRecord and opens a popup. The popup either opens NewLabWork with
 * the record's fields as extras or removes the record after a confirmation dialog. onPause removes
 * the auth listener, so each resume adds it again.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.LabWork;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LabWorkList extends AppCompatActivity {

    private static final String TAG = "LabWork";

    private ListView labWorkListView;
    private FirebaseListAdapter<LabWork> mLabWorkAdapter;

    private RelativeLayout labWorkLayout;
    private ValueEventListener profileListener;

    /**
     * Set on every row tap and read by updateRecord and deleteRecord; the popup that calls them
     * only appears after a tap, so it is set by then.
     */
    private LabWork selectedLabWorkRecord;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Null until the auth listener sees a signed-in user; the adapter setup and the delete action
     * both dereference it.
     */
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    // Integer Constants for the internet connectivity status
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    /**
     * Compared with NetworkChangeReceiver.internetStatus at creation; 0 means no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the frequent medicines layout, so every view id below comes from that layout.
        setContentView(R.layout.list_frequent_medicines_layout);

        labWorkLayout = findViewById(R.id.list_frequent_medicines_layout);

        labWorkListView = findViewById(R.id.list);

        View emptyView = findViewById(R.id.empty_view);
        TextView mEmptyStateTextView = findViewById(R.id.empty_title_text);
        mEmptyStateTextView.setText("No lab work records found!");

        // The ListView shows emptyView whenever its adapter is missing or has no rows, which
        // covers the time before sign-in.
        labWorkListView.setEmptyView(emptyView);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Checked once at creation; the spinner is hidden at once instead of waiting for the first
        // bound row or the single-value callback.
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            hideSpinner();
            showSnackBar();
        }

        // Firebase calls this on registration with the current user and again on each sign-in
        // change, so every resume with a signed-in user rebuilds the reference and the adapter.
        mAuthStateListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                try {
                    // signed in
                    Log.d(TAG, "onAuthStateChanged: signed_in: --> " + user.getUid());
                    // For uid "abc" this points at users/abc/labWork.
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(user.getUid()).child("labWork");
                    setUpFirebaseLabWorkAdapter();
                } catch (Exception e) {
                    Log.d(TAG, "Error in getting Auth " + e);
                }
            } else {
                // signed out
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };


        labWorkListView.setOnItemClickListener((parent, view, position, id) -> {

            // The adapter returns the LabWork parsed from the database for that row.
            selectedLabWorkRecord = (LabWork) parent.getItemAtPosition(position);

            PopupMenu popup = new PopupMenu(LabWorkList.this, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.frequent_medicines_popup, popup.getMenu());
            // Returning true marks the menu item as handled; any other id returns false and is
            // left to the default handling.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.frequent_medicine_update:
                        updateRecord();
                        return true;
                    case R.id.frequent_medicine_delete:
                        deleteRecord();
                        return true;
                    default:
                        return false;
                }
            });
            popup.show();
        });

        FloatingActionButton addButton = findViewById(R.id.frequent_medicines_fab);
        addButton.setOnClickListener(view -> {
            Intent intent = new Intent(LabWorkList.this, NewLabWork.class);
            // "labwork" here and "foredit" in updateRecord tell NewLabWork whether it is creating
            // a record or editing one.
            intent.putExtra("source", "labwork");
            startActivity(intent);
        });

    }

    private void updateRecord() {

        Intent intent = new Intent(this, NewLabWork.class);

        intent.putExtra("source", "foredit");
        // NewLabWork must read the same keys; the key identifies the node to overwrite, and the
        // dates travel as stored millisecond longs.
        intent.putExtra("labworkkey",selectedLabWorkRecord.getLabWorkKey());
        intent.putExtra("patientname", selectedLabWorkRecord.getPatientName());
        intent.putExtra("labname",selectedLabWorkRecord.getLabName());
        intent.putExtra("units",selectedLabWorkRecord.getUnits());
        intent.putExtra("workdescription",selectedLabWorkRecord.getWorkDescription());
        intent.putExtra("ordercost",selectedLabWorkRecord.getOrderCost());
        intent.putExtra("orderdate",selectedLabWorkRecord.getOrderDate());
        intent.putExtra("deliverydate", selectedLabWorkRecord.getDeliveryDate());
        intent.putExtra("warrantyenddate",selectedLabWorkRecord.getWarrantyEndDate());
        intent.putExtra("notes",selectedLabWorkRecord.getNotes());


        startActivity(intent);
    }


    private void deleteRecord() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage("Do you want to DELETE the selected Lab Work record?");
        // The dialog ignores back presses and outside taps; "No" has no listener, so it just
        // closes the dialog.
        alert.setCancelable(false);
        alert.setNegativeButton("No", null);

        alert.setPositiveButton("Yes", (dialog, id) -> {

            // mDatabaseReference is only set after a signed-in auth callback, and
            // selectedLabWorkRecord is the row last tapped.
            mDatabaseReference.child(selectedLabWorkRecord.getLabWorkKey()).removeValue();

            // The removal request is not awaited; the adapter's own database listener drops the
            // row when the deletion is reported, and the toast appears straight away.
            mLabWorkAdapter.notifyDataSetChanged();

            Toast.makeText(this, "Lab Work record deleted ... ", Toast.LENGTH_SHORT).show();

        });
        alert.show();

    }

    private void setUpFirebaseLabWorkAdapter() {

        // Sorts ascending by the stored orderDate millis; the same query also feeds the
        // single-value check below.
        Query query = mDatabaseReference.orderByChild("orderDate");

        FirebaseListOptions<LabWork> options = new FirebaseListOptions.Builder<LabWork>()
                .setQuery(query, LabWork.class)
                .setLayout(R.layout.list_item_lab_card)
                .setLifecycleOwner(this)
                .build();


        // A rebuilt adapter replaces the last one, which stops listening and leaves the lifecycle.
        if (mLabWorkAdapter != null) { getLifecycle().removeObserver(mLabWorkAdapter); mLabWorkAdapter.stopListening(); }
        mLabWorkAdapter = new FirebaseListAdapter<LabWork>(options) {
            @Override
            public void populateView(View view, LabWork model, int position) {

                TextView mPatientName = view.findViewById(R.id.lab_card_patient_name);
                TextView mLabName = view.findViewById(R.id.lab_card_lab_name);
                TextView mOrderDate = view.findViewById(R.id.lab_card_order_date);
                TextView mWorkDescription = view.findViewById(R.id.lab_card_work);
                TextView mWorkUnits = view.findViewById(R.id.lab_card_units);
                TextView mCost = view.findViewById(R.id.lab_card_cost);
                TextView mNotes = view.findViewById(R.id.lab_card_notes);
                TextView mDeliveryDate = view.findViewById(R.id.lab_card_delivery_date);
                TextView mWarrantyDate = view.findViewById(R.id.lab_card_warranty_date);

                mPatientName.setText(model.getPatientName());

                mLabName.setText("Lab Name: " + model.getLabName());

                Calendar calendar = Calendar.getInstance();
                // Uses the device time zone and prints a two-digit day, an English three-letter
                // month and a two-digit year.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                if (model.getOrderDate() > 0) {
                    calendar.setTimeInMillis(model.getOrderDate());
                    mOrderDate.setText("Order Date: " + simpleDateFormat.format(calendar.getTime()));
                } else {
                    mOrderDate.setText("Order Date: ");
                }

                if (model.getDeliveryDate() > 0) {
                    calendar.setTimeInMillis(model.getDeliveryDate());
                    mDeliveryDate.setText("Delivery Date: " + simpleDateFormat.format(calendar.getTime()));
                } else {
                    mDeliveryDate.setText("Delivery Date: ");
                }

                mWorkDescription.setText("Description: " + model.getWorkDescription());

                mWorkUnits.setText("Units: " + model.getUnits());

                mNotes.setText("Notes: " + model.getNotes());

                // Always two decimals in US format, so 1500.5 shows as "Cost: 1500.50".
                mCost.setText("Cost: " + String.format(Locale.US, "%.2f",model.getOrderCost()));

                if (model.getWarrantyEndDate() > 0) {
                    calendar.setTimeInMillis(model.getWarrantyEndDate());
                    mWarrantyDate.setText("Warranty Expiry Date: " + simpleDateFormat.format(calendar.getTime()));
                } else {
                    mWarrantyDate.setText("Warranty Expiry Date: ");
                }

                // Hides the spinner as soon as the first row is drawn.
                hideSpinner();

            }

        };

        labWorkListView.setAdapter(mLabWorkAdapter);

        // populateView never runs for an empty node, so this one-time read hides the spinner in
        // that case.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hideSpinner();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read the error is only logged and the spinner stays visible.
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The listener is created in onCreate, so this check only guards against a failed
            // creation.
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause; registering triggers an immediate callback with the
        // current user.
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    private void hideSpinner() {
        View loadingIndicator = findViewById(R.id.loading_indicator);
        // INVISIBLE keeps the indicator's space in the layout rather than collapsing it.
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    private void showSnackBar() {

        // Anchored to the root layout so the message appears at the bottom of this screen for the
        // long duration.
        Snackbar.make(labWorkLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }

}
