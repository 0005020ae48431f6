/*
 * Lists the signed-in user's saved diagnosis terms and lets the user add, edit or delete them.
 * onResume registers an auth listener; Firebase calls it right away and on each sign-in change,
 * and when a user is present it points mDatabaseReference at users/<uid>/frequentTerms/diagnosis
 * and rebuilds a live list adapter over that node sorted by the diagnosis field. onPause removes
 * the auth listener. Tapping a row stores that record and opens a popup whose update item starts
 * NewFrequentDiagnosis in edit mode and whose delete item confirms and removes the node; the
 * button starts NewFrequentDiagnosis for a new term.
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
import com.telvorio.appointik.models.FrequentDiagnosis;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

public class FrequentDiagnosisList extends AppCompatActivity {

  private static final String TAG = "FrequentDiagList";

  private final int INTERNET_WIFI = 1;
  private final int INTERNET_MOBILE = 2;
  private final int INTERNET_NOT_CONNECTED = 0;
  private ListView frequentDiagnosisListView;
  private RelativeLayout frequentDiagnosisLayout;
  private DatabaseReference mDatabaseReference;
  private FirebaseAuth mFirebaseAuth;
  private FirebaseDatabase mFirebaseDatabase;
  private FirebaseAuth.AuthStateListener mAuthStateListener;

  /**
   * Replaced on every auth callback that has a user; the delete handler uses the current one to
   * redraw the list.
   */
  private FirebaseListAdapter<FrequentDiagnosis> mFrequentDiagnosisAdapter;

  /**
   * Set on each row tap and read later by the popup actions, which run after the click callback
   * has returned.
   */
  private FrequentDiagnosis selectedDiagnosisRecord;
  private ValueEventListener profileListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_frequent_medicines_layout);

    frequentDiagnosisLayout = findViewById(R.id.list_frequent_medicines_layout);
    frequentDiagnosisListView = findViewById(R.id.list);

    // The shared medicines layout is reused with only the empty-state title changed; ListView
    // shows emptyViewLayout whenever the adapter has no rows.
    View emptyViewLayout = findViewById(R.id.empty_view);
    TextView emptyViewTitleText = findViewById(R.id.empty_title_text);
    emptyViewTitleText.setText("No diagnosis records found!");
    frequentDiagnosisListView.setEmptyView(emptyViewLayout);

    mFirebaseDatabase = FirebaseDatabase.getInstance();
    mFirebaseAuth = FirebaseAuth.getInstance();

    // Check for Internet Connection
    if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
      hideSpinner();
      showSnackBar();
    }

    // Runs each time it is registered in onResume, so every return to the screen builds a new
    // reference and adapter for the current user.
    mAuthStateListener =
        firebaseAuth -> {
          FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
          if (firebaseUser != null) {
            // user is signed in
            try {
              Log.d(TAG, "onAuthStateChanged: signed_in: --> " + firebaseUser.getUid());
              mDatabaseReference =
                  mFirebaseDatabase
                      .getReference()
                      .child("users")
                      .child(firebaseUser.getUid())
                      .child("frequentTerms")
                      .child("diagnosis");

              setUpFirebaseFrequentDiagnosisAdapter();
            } catch (Exception ex) {
              Log.d(TAG, "Error in getting Auth " + ex);
            }
          } else {
            // user is signed out
            Log.d(TAG, "onAuthStateChanged: signed_out");
          }
        };

    // Set onItem ClickListener
    frequentDiagnosisListView.setOnItemClickListener(
        (parent, view, position, id) -> {
          // Keep the FrequentDiagnosis object of the selected record
          selectedDiagnosisRecord = (FrequentDiagnosis) parent.getItemAtPosition(position);
          // The popup is anchored to the tapped row view.
          PopupMenu popup = new PopupMenu(FrequentDiagnosisList.this, view);
          MenuInflater inflater = popup.getMenuInflater();
          inflater.inflate(R.menu.frequent_medicines_popup, popup.getMenu());

          popup.setOnMenuItemClickListener(
              item -> {
                switch (item.getItemId()) {
                  case R.id.frequent_medicine_update:
                    updateDiagnosisRecord();
                    return true;
                  case R.id.frequent_medicine_delete:
                    deleteDiagnosisRecord();
                    return true;
                }
                // Any other menu item is left unhandled.
                return false;
              });
          popup.show();
        });

    // Set onClickListener for the fab
    FloatingActionButton fab = findViewById(R.id.frequent_medicines_fab);
    fab.setOnClickListener(
        view -> {
          Intent newFrequentDiagnosis =
              new Intent(FrequentDiagnosisList.this, NewFrequentDiagnosis.class);
          // Source "diagnosis" marks a new entry, while updateDiagnosisRecord sends "foredit"
          // together with the key and text.
          newFrequentDiagnosis.putExtra("source", "diagnosis");
          startActivity(newFrequentDiagnosis);
        });
  }

  /**
   * Passes the selected record's key and text to the edit screen; this list reflects any change to
   * the node through its live adapter.
   */
  private void updateDiagnosisRecord() {
    Intent frequentDiagnosis = new Intent(FrequentDiagnosisList.this, NewFrequentDiagnosis.class);
    frequentDiagnosis.putExtra("source", "foredit");
    frequentDiagnosis.putExtra("diagnosiskey", selectedDiagnosisRecord.getDiagnosisKey());
    frequentDiagnosis.putExtra("diagnosis", selectedDiagnosisRecord.getDiagnosis());

    startActivity(frequentDiagnosis);
  }

  private void deleteDiagnosisRecord() {
    AlertDialog.Builder builder = new AlertDialog.Builder(FrequentDiagnosisList.this);
    builder.setMessage("Do you want to DELETE the selected diagnosis?");
    // Not cancelable: the dialog closes only through No, which has no action, or Yes.
    builder.setCancelable(false);

    builder.setNegativeButton("No", null);
    // positive button
    builder.setPositiveButton(
        "Yes",
        (dialog, which) -> {
          // Deletes the whole node under its key; the live adapter drops the row when the database
          // reports the change, and notifyDataSetChanged redraws the list meanwhile.
          mDatabaseReference.child(selectedDiagnosisRecord.getDiagnosisKey()).removeValue();
          mFrequentDiagnosisAdapter.notifyDataSetChanged();
          Toast.makeText(FrequentDiagnosisList.this, "Diagnosis record deleted ... ", Toast.LENGTH_SHORT).show();
        });
    builder.show();
  }

  private void setUpFirebaseFrequentDiagnosisAdapter() {

    // Rows are sorted by their diagnosis text, e.g. Fever, Asthma, Cough show as Asthma, Cough,
    // Fever.
    Query query = mDatabaseReference.orderByChild("diagnosis");

    // With the activity as lifecycle owner the adapter starts and stops listening with the
    // activity; an observer added during onResume catches up to the current state and starts at
    // once.
    FirebaseListOptions<FrequentDiagnosis> options =
        new FirebaseListOptions.Builder<FrequentDiagnosis>()
            .setQuery(query, FrequentDiagnosis.class)
            .setLayout(R.layout.list_item_frequent_reason)
            .setLifecycleOwner(this)
            .build();

    // A rebuilt adapter replaces the last one, which stops listening and leaves the lifecycle.
    if (mFrequentDiagnosisAdapter != null) { getLifecycle().removeObserver(mFrequentDiagnosisAdapter); mFrequentDiagnosisAdapter.stopListening(); }
    mFrequentDiagnosisAdapter =
        new FirebaseListAdapter<FrequentDiagnosis>(options) {
          @Override
          protected void populateView(@NonNull View v, FrequentDiagnosis model, int position) {

            TextView frequentDiagnosis = v.findViewById(R.id.frequent_medicine_view);
            frequentDiagnosis.setText(model.getDiagnosis());
            // Hiding the spinner here covers rows that arrive before the one-time read below
            // completes.
            hideSpinner();
          }
        };

    frequentDiagnosisListView.setAdapter(mFrequentDiagnosisAdapter);
    // populateView never runs for an empty node, so this one-time read hides the spinner once the
    // query has loaded even when there are no rows.
    query.addListenerForSingleValueEvent(
        new ValueEventListener() {
          @Override
          public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            hideSpinner();
          }

          @Override
          public void onCancelled(@NonNull DatabaseError error) {
            // On failure the spinner stays visible unless a row was already drawn.
            Log.w(TAG, "onCancelled", error.toException());
          }
        });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removing the auth listener stops adapters being rebuilt while paused; the current adapter
    // stops through its lifecycle owner.
    try {
      if (mAuthStateListener != null) {
        mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
      }
    } catch (Exception ex) {
      Log.d(TAG, "Error removing listeners " + ex);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering triggers an immediate callback, which builds the reference and adapter for the
    // signed-in user.
    mFirebaseAuth.addAuthStateListener(mAuthStateListener);
  }

  // Method to hide the spinner

  private void hideSpinner() {
    final ProgressBar spinner = findViewById(R.id.loading_indicator);
    // INVISIBLE keeps the spinner's space in the layout; repeated calls change nothing further.
    spinner.setVisibility(View.INVISIBLE);
  }

  // Method to show a Snackbar message if the Internet is not connected

  private void showSnackBar() {

    // Create snackbar with the message
    Snackbar internetNotAvailableSnackbar =
        Snackbar.make(
            frequentDiagnosisLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);

    // Show the snackBar
    internetNotAvailableSnackbar.show();
  }
}
