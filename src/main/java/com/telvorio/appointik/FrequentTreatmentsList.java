/*
 * Shows the signed-in user's saved treatments as a live list read from the Firebase Realtime
 * Database under users/<uid>/frequentTerms/treatments, sorted by each entry's "treatment" child.
 * The auth listener is added in onResume and removed in onPause. Each time it reports a signed-in
 * user, it builds the database reference and a new list adapter. Tapping a row stores that record
 * and opens a popup to delete it (after a confirmation dialog) or edit it in NewFrequentTreatment.
 * The floating button opens the same screen to add an entry. The loading spinner is hidden when
 * the first row is drawn, when the one-shot read returns, or at once if the device is offline at
 * creation.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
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
import com.telvorio.appointik.models.FrequentTreatment;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.util.Locale;

public class FrequentTreatmentsList extends AppCompatActivity {

    private static final String TAG = "FrequentTreatmentsList";
    /**
     * Codes for NetworkChangeReceiver.internetStatus; onCreate compares it only with
     * INTERNET_NOT_CONNECTED (0).
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    private RelativeLayout frequentTreatmentsLayout;

    private ListView frequentTreatmentsListView;
    /**
     * Set by the row click listener before the popup opens, so the delete and edit handlers always
     * act on the last tapped row.
     */
    private FrequentTreatment selectedTreatmentRecord;

    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Null until the auth listener sees a signed-in user. Rows only exist after the adapter is
     * built from this reference, so delete always finds it set.
     */
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private ValueEventListener profileListener;

    /**
     * Replaced each time the auth listener reports a user; setUpFirebaseFrequentTreatmentAdapter
     * stops the previous one first.
     */
    private FirebaseListAdapter<FrequentTreatment> mFrequentTreatmentsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_frequent_medicines_layout);

        frequentTreatmentsLayout = findViewById(R.id.list_frequent_medicines_layout);
        frequentTreatmentsListView = findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        TextView emptyTextView = findViewById(R.id.empty_title_text);
        emptyTextView.setText("No treatments found!");
        frequentTreatmentsListView.setEmptyView(emptyView);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // IF INTERNET IS NOT AVAILABLE HIDE SPIN AND SHOW SNACK BAR MESSAGE
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            hideSpinner();
            showSnackBar();
        }

        // Firebase calls this on each registration in onResume as well as on sign-in changes, so
        // every resume rebuilds the reference and adapter for the current user.
        mAuthStateListener = firebaseAuth -> {
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if (firebaseUser != null) {
                try {
                    Log.d(TAG, "onAuthStateChanged: signed_in: --> " + firebaseUser.getUid());

                    // Each child under this node is keyed by the treatment's key, which delete and
                    // edit later use to address it.
                    mDatabaseReference = mFirebaseDatabase.getReference()
                            .child("users")
                            .child(firebaseUser.getUid())
                            .child("frequentTerms")
                            .child("treatments");

                    setUpFirebaseFrequentTreatmentAdapter();

                } catch (Exception e) {
                    Log.d(TAG, "Error in getting Auth " + e);
                }
            } else {
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        frequentTreatmentsListView.setOnItemClickListener((parent, view, position, id) -> {

            // The adapter's items are models deserialized as FrequentTreatment, the class given to
            // setQuery, so the cast holds.
            selectedTreatmentRecord = (FrequentTreatment) parent.getItemAtPosition(position);

            PopupMenu popupMenu = new PopupMenu(FrequentTreatmentsList.this, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.frequent_medicines_popup, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.frequent_medicine_delete:
                        deleteTreatmentRecord();
                        return true;
                    case R.id.frequent_medicine_update:
                        updateTreatmentRecord();
                        return true;
                    default:
                        return false;
                }
            });
            popupMenu.show();
        });


        FloatingActionButton mNewFrequentTreatmentButton = findViewById(R.id.frequent_medicines_fab);
        mNewFrequentTreatmentButton.setOnClickListener(view -> {
            Intent intent = new Intent(FrequentTreatmentsList.this, NewFrequentTreatment.class);
            // A new entry carries only this source value. updateTreatmentRecord instead sends
            // "foredit" plus the record's key, name and cost.
            intent.putExtra("source", "treatments");
            startActivity(intent);
        });


    }

    private void updateTreatmentRecord() {
        Intent intent = new Intent(FrequentTreatmentsList.this, NewFrequentTreatment.class);
        intent.putExtra("source", "foredit");
        intent.putExtra("treatmentkey", selectedTreatmentRecord.getTreatmentKey());
        intent.putExtra("treatment", selectedTreatmentRecord.getTreatment());
        intent.putExtra("treatmentcost", selectedTreatmentRecord.getTreatmentCost());
        startActivity(intent);
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; only "Yes" removes the child stored
     * under the selected record's key.
     */
    private void deleteTreatmentRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Do you want to DELETE the selected Treatment?");

        builder.setCancelable(false);

        builder.setNegativeButton("No", null);

        builder.setPositiveButton("Yes", (dialogInterface, i) -> {

            // Once the database removes the child, the live adapter drops the row itself.
            mDatabaseReference.child(selectedTreatmentRecord.getTreatmentKey()).removeValue();
            mFrequentTreatmentsAdapter.notifyDataSetChanged();
            Toast.makeText(this, "Treatment record deleted ... ", Toast.LENGTH_SHORT).show();
        });
        builder.show();
    }

    private void setUpFirebaseFrequentTreatmentAdapter() {
        Query query = mDatabaseReference.orderByChild("treatment");
        // setLifecycleOwner ties the adapter's listening to this activity's start and stop, so it
        // needs no manual startListening call.
        FirebaseListOptions<FrequentTreatment> options = new FirebaseListOptions.Builder<FrequentTreatment>()
                .setQuery(query, FrequentTreatment.class)
                .setLayout(R.layout.list_item_frequent_treatment)
                .setLifecycleOwner(this)
                .build();

        // A rebuilt adapter replaces the last one, which stops listening and leaves the lifecycle.
        if (mFrequentTreatmentsAdapter != null) { getLifecycle().removeObserver(mFrequentTreatmentsAdapter); mFrequentTreatmentsAdapter.stopListening(); }
        mFrequentTreatmentsAdapter = new FirebaseListAdapter<FrequentTreatment>(options) {
            @Override
            public void populateView(@NonNull View v, @NonNull FrequentTreatment model, int position) {

                TextView treatmentView = v.findViewById(R.id.frequent_treatment_view);
                TextView treatmentCostView = v.findViewById(R.id.frequent_treatment_cost_view);

                treatmentView.setText("Name: " + model.getTreatment());
                // The cost always shows two decimals with US formatting, e.g. 150.5 becomes "Cost:
                // 150.50".
                treatmentCostView.setText("Cost: " + String.format(Locale.US, "%.2f", model.getTreatmentCost()));

                // Also hides the spinner here, so a non-empty list clears it even before the
                // single-value callback below arrives.
                hideSpinner();
            }
        };

        frequentTreatmentsListView.setAdapter(mFrequentTreatmentsAdapter);

        // A one-shot read that hides the spinner even when the node is empty, leaving the empty
        // view visible. On cancellation it only logs, and the spinner stays.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hideSpinner();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mAuthStateListener != null) {
                // Pairs with the add in onResume; without this removal, each resume would register
                // another listener and rebuild the adapter more than once.
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    private void hideSpinner() {
        // Looks the view up on every call; INVISIBLE keeps its layout space.
        ProgressBar spinner = findViewById(R.id.loading_indicator);
        spinner.setVisibility(View.INVISIBLE);
    }

    private void showSnackBar() {
        Snackbar.make(frequentTreatmentsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
