package com.telvorio.appointik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.telvorio.appointik.models.FrequentMedicine;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Locale;

/**
 * Lists the signed-in user's frequent medicines with instruction and cost, sorted by medicine
 * name. Tapping a row offers update or delete.
 */
public class FrequentMedicinesList extends AppCompatActivity {

    private static final String TAG = "FrequentMedicinesList";
    private RelativeLayout frequentMedicinesLayout;
    private ListView frequentMedicinesListView;
    private ValueEventListener profileListener;
    private FrequentMedicine selectedMedicineRecord;

    // Firebase references
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private FirebaseListAdapter<FrequentMedicine> mFrequentMedicinesAdapter;

    // variables for NetworkChangeReceiver
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_frequent_medicines_layout);

        // identify the parent layout for use with SnackBar
        frequentMedicinesLayout = findViewById(R.id.list_frequent_medicines_layout);
        frequentMedicinesListView = findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        // The ListView shows this view whenever it has no adapter or an empty one, including
        // before sign-in sets the adapter up.
        frequentMedicinesListView.setEmptyView(emptyView);

        // Firebase get a reference to database
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Test for internet connection
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            hideSpinner();
            showSnackBar();
        }

        // Set the firebase reference once the user is signed in
        mAuthStateListener = auth -> {
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                // exception handler for user
                try {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged: signed_in: --> " + user.getUid());
                    // Rows can only appear after this is assigned. The click, update and delete
                    // handlers therefore always see a non-null reference.
                    mDatabaseReference = mFirebaseDatabase
                            .getReference()
                            .child("users")
                            .child(user.getUid())
                            .child("frequentTerms")
                            .child("medicines");

                    // get the list of frequently used medicines
                    setUpFirebaseFrequentMedicineAdapter();
                } catch (Exception e) {
                    Log.d(TAG, "Error in getting Auth " + e);
                }
            } else {
                // user is signed out
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        // IF USER CLICKS A MEDICINE ITEM
        frequentMedicinesListView.setOnItemClickListener((parent, view, position, id) -> {
            // Kept in a field because the popup and dialog callbacks run later and act on the row
            // clicked last.
            selectedMedicineRecord = (FrequentMedicine) parent.getItemAtPosition(position);
            PopupMenu popupMenu = new PopupMenu(FrequentMedicinesList.this, view);
            popupMenu.getMenuInflater().inflate(R.menu.frequent_medicines_popup, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.frequent_medicine_delete) {
                    deleteMedicineRecord();
                    return true;
                } else if (itemId == R.id.frequent_medicine_update) {
                    updateMedicineRecord();
                    return true;
                } else {
                    return false;
                }
            });

            // show the popup menu
            popupMenu.show();
        });

        // set the FAB button to start "NewFrequentMedicine" activity
        FloatingActionButton fab = findViewById(R.id.frequent_medicines_fab);
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(FrequentMedicinesList.this, NewFrequentMedicine.class);
            // "source" tells the editor which mode to open in: "medicines" here for a new entry,
            // "foredit" in updateMedicineRecord. The value must match what NewFrequentMedicine
            // checks.
            intent.putExtra("source", "medicines");
            startActivity(intent);
        });
    }

    // update the selected medicine record
    private void updateMedicineRecord() {
        // open the editor with the selected record
        final Intent intent = new Intent(FrequentMedicinesList.this, NewFrequentMedicine.class);
        intent.putExtra("source", "foredit");
        // The key is the record's child name under "medicines", the same key deleteMedicineRecord
        // removes. The other extras prefill the editor's fields.
        intent.putExtra("medicinekey", selectedMedicineRecord.getMedicineKey());
        intent.putExtra("medicine", selectedMedicineRecord.getMedicine());
        intent.putExtra("instruction", selectedMedicineRecord.getInstruction());
        intent.putExtra("medicinecost", selectedMedicineRecord.getMedicineCost());
        startActivity(intent);
    }

    // delete the currently selected medicine record
    private void deleteMedicineRecord() {
        // create the alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(FrequentMedicinesList.this);
        builder.setMessage("Do you want to DELETE the selected Medicine?");
        // Back and outside taps do not dismiss the dialog, so the user must answer, and the
        // selected record cannot change while it is open.
        builder.setCancelable(false);
        builder.setNegativeButton("No", null);

        // if yes, delete the medicine from the database and update the Listview using the adapter
        builder.setPositiveButton("Yes",
                (dialogInterface, i) -> {
                    // delete the record from the database
                    mDatabaseReference.child(selectedMedicineRecord.getMedicineKey()).removeValue();

                    // removeValue is asynchronous and its result is not observed. The toast does
                    // not wait for the server, and the row goes away when the adapter's query sees
                    // the removal.
                    mFrequentMedicinesAdapter.notifyDataSetChanged();
                    Toast.makeText(FrequentMedicinesList.this, "Medicine record deleted ... ", Toast.LENGTH_SHORT).show();
                });

        //create and display the alert dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    //
    // Firebase Adapter
    //
    private void setUpFirebaseFrequentMedicineAdapter() {
        // Rows sort by the value of each child's "medicine" field. The same query feeds both the
        // adapter and the one-shot listener below.
        Query query = mDatabaseReference.orderByChild("medicine");

        FirebaseListOptions<FrequentMedicine> options =
                new FirebaseListOptions.Builder<FrequentMedicine>()
                        .setQuery(query, FrequentMedicine.class)
                        .setLayout(R.layout.list_item_frequent_medicine)
                        .setLifecycleOwner(this)
                        .build();

        // setLifecycleOwner ties listening to this activity: it starts at onStart and stops at
        // onStop. A rebuilt adapter replaces the last one, which stops listening and leaves the
        // lifecycle.
        if (mFrequentMedicinesAdapter != null) { getLifecycle().removeObserver(mFrequentMedicinesAdapter); mFrequentMedicinesAdapter.stopListening(); }
        mFrequentMedicinesAdapter = new FirebaseListAdapter<FrequentMedicine>(options) {

            @Override
            public void populateView(@NonNull View v, @NonNull FrequentMedicine medicineRecord, final int position) {
                // Bind the text views
                TextView frequentMedicine =
                        v.findViewById(R.id.frequent_medicine_view);
                frequentMedicine.setText(medicineRecord.getMedicine());

                TextView frequentInstruction =
                        v.findViewById(R.id.frequent_instruction_view);
                frequentInstruction.setText(medicineRecord.getInstruction());

                TextView frequentMedicineCost =
                        v.findViewById(R.id.frequent_medicine_cost_view);
                // Locale.US keeps a dot as the decimal separator on every device, and the cost is
                // rounded to two places, e.g. 12.5 gives "Cost: 12.50" and 3.456 gives "Cost:
                // 3.46".
                String medicineCost = "Cost: " + String.format(Locale.US, "%.2f", medicineRecord.getMedicineCost());
                frequentMedicineCost.setText(medicineCost);

                // hide the spinner
                hideSpinner();
            }
        };

        // This is the main step to align the list of items to our ListView
        frequentMedicinesListView.setAdapter(mFrequentMedicinesAdapter);

        // After loading the frequent medicines, hide the progress bar
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            // Fires even when the node is empty, so the spinner is hidden for an empty list too.
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // hide the spinner
                hideSpinner();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On cancellation the spinner stays visible and the list stays as it was.
                Log.w(TAG, "onCancelled", error.toException());
            }
        });
    }

    // Method to remove the firebase auth state listener
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mAuthStateListener != null) {
                // Removing the listener on pause stops sign-in callbacks and adapter rebuilds
                // while in the background. onResume adds it back.
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    // Method to add the firebase auth state listener
    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    // Method to hide the ProgressBar
    private void hideSpinner() {
        ProgressBar mProgressbar = findViewById(R.id.loading_indicator);
        // INVISIBLE keeps the bar's space in the layout rather than collapsing it.
        mProgressbar.setVisibility(View.INVISIBLE);
    }

    // Method to show a SnackBar
    private void showSnackBar() {
        // display notice using SnackBar if there is no internet connection
        Snackbar.make(frequentMedicinesLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .show();
    }
}
