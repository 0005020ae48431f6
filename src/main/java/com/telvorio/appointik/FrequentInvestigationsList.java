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
import com.telvorio.appointik.models.FrequentInvestigation;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

/**
 * Lists the signed-in user's frequent investigations.
 */
public class FrequentInvestigationsList extends AppCompatActivity {
    private static final String TAG = "FrequentInvestList";

    private RelativeLayout frequentInvestLayout;
    private ListView frequentInvestListView;
    private ValueEventListener profileListener;
    private FrequentInvestigation selectedInvestRecord;

    // Firebase references
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private FirebaseListAdapter<FrequentInvestigation> mFrequentInvestAdapter;

    // variables for NetworkChangeReceiver
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the medicines list layout, so the view ids below, and the popup menu ids further
        // down, carry medicine names even on this screen.
        setContentView(R.layout.list_frequent_medicines_layout);

        // identify the parent layout for use with SnackBar
        frequentInvestLayout = findViewById(R.id.list_frequent_medicines_layout);
        frequentInvestListView = findViewById(R.id.list);

        View emptyView = findViewById(R.id.empty_view);
        TextView emptyTextTitle = findViewById(R.id.empty_title_text);
        emptyTextTitle.setText("No investigation records found!");

        // The ListView shows this view whenever it has no adapter or an empty one, so it is also
        // visible before sign-in sets the adapter up.
        frequentInvestListView.setEmptyView(emptyView);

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
                            .child("investigations");

                    // get the list of frequently used investigations
                    setUpFirebaseFrequentInvestAdapter();
                } catch (Exception e) {
                    Log.d(TAG, "Error in getting Auth " + e);
                }
            } else {
                // user is signed out
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        // IF USER CLICKS AN INVESTIGATION ITEM
        frequentInvestListView.setOnItemClickListener((parent, view, position, id) -> {
            // Kept in a field because the popup and dialog callbacks run later and act on the row
            // clicked last.
            selectedInvestRecord = (FrequentInvestigation) parent.getItemAtPosition(position);
            PopupMenu popupMenu = new PopupMenu(FrequentInvestigationsList.this, view);
            popupMenu.getMenuInflater().inflate(R.menu.frequent_medicines_popup, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.frequent_medicine_delete) {
                    deleteInvestRecord();
                    return true;
                } else if (itemId == R.id.frequent_medicine_update) {
                    updateInvestRecord();
                    return true;
                } else {
                    return false;
                }
            });

            // show the popup menu
            popupMenu.show();
        });

        // set the FAB button to start "NewFrequentInvestigation" activity
        FloatingActionButton fab = findViewById(R.id.frequent_medicines_fab);
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(FrequentInvestigationsList.this, NewFrequentInvestigation.class);
            // "source" tells the editor which mode to open in: "investigation" here for a new
            // entry, "foredit" in updateInvestRecord. The value must match what
            // NewFrequentInvestigation checks.
            intent.putExtra("source", "investigation");
            startActivity(intent);
        });
    }

    // update the selected investigation record
    private void updateInvestRecord() {
        // open the editor with the selected record
        final Intent intent = new Intent(FrequentInvestigationsList.this, NewFrequentInvestigation.class);
        intent.putExtra("source", "foredit");
        // The key is the record's child name under "investigations", the same key
        // deleteInvestRecord removes.
        intent.putExtra("investigationkey", selectedInvestRecord.getInvestigationKey());
        intent.putExtra("investigation", selectedInvestRecord.getInvestigation());
        startActivity(intent);
    }

    // delete the currently selected investigation record
    private void deleteInvestRecord() {
        // create the alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(FrequentInvestigationsList.this);
        builder.setMessage("Do you want to DELETE the selected investigation?");
        // Back and outside taps do not dismiss the dialog, so the user must answer, and the
        // selected record cannot change while it is open.
        builder.setCancelable(false);
        builder.setNegativeButton("No", null);

        // if yes, delete the investigation from the database and update the Listview using the adapter
        builder.setPositiveButton("Yes",
                (dialogInterface, i) -> {
                    // delete the record from the database
                    mDatabaseReference.child(selectedInvestRecord.getInvestigationKey()).removeValue();

                    // removeValue is asynchronous and its result is not observed. The toast does
                    // not wait for the server, and the row goes away when the adapter's query sees
                    // the removal.
                    mFrequentInvestAdapter.notifyDataSetChanged();
                    Toast.makeText(FrequentInvestigationsList.this, "Investigation record deleted ... ", Toast.LENGTH_SHORT).show();
                });

        //create and display the alert dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    //
    // Firebase Adapter
    //
    private void setUpFirebaseFrequentInvestAdapter() {
        // Rows sort by the value of each child's "investigation" field. The same query feeds both
        // the adapter and the one-shot listener below.
        Query query = mDatabaseReference.orderByChild("investigation");

        FirebaseListOptions<FrequentInvestigation> options =
                new FirebaseListOptions.Builder<FrequentInvestigation>()
                        .setQuery(query, FrequentInvestigation.class)
                        .setLayout(R.layout.list_item_frequent_reason)
                        .setLifecycleOwner(this)
                        .build();

        // setLifecycleOwner ties listening to this activity: it starts at onStart and stops at
        // onStop. A rebuilt adapter replaces the last one, which stops listening and leaves the
        // lifecycle.
        if (mFrequentInvestAdapter != null) { getLifecycle().removeObserver(mFrequentInvestAdapter); mFrequentInvestAdapter.stopListening(); }
        mFrequentInvestAdapter = new FirebaseListAdapter<FrequentInvestigation>(options) {
            @Override
            public void populateView(@NonNull View v, @NonNull FrequentInvestigation investigationRecord, final int position) {
                // Bind the text views
                TextView frequentInvestigation =
                        v.findViewById(R.id.frequent_medicine_view);
                frequentInvestigation.setText(investigationRecord.getInvestigation());

                // hide the spinner
                hideSpinner();
            }
        };

        // This is the main step to align the list of items to our ListView
        frequentInvestListView.setAdapter(mFrequentInvestAdapter);

        // After loading the frequent investigations, hide the progress bar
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
        Snackbar.make(frequentInvestLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .show();
    }
}
