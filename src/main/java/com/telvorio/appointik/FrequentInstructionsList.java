/*
 * Lists the signed-in user's saved prescription instructions and lets the user add, edit or delete
 * them. Each onResume registers an auth listener, which Firebase calls at once and on sign-in
 * changes; with a user present it sets mDatabaseReference to
 * users/<uid>/frequentTerms/instructions and builds a fresh live adapter sorted by the instruction
 * field. onPause unregisters that listener. A row tap records the chosen item and opens a popup:
 * update starts NewFrequentInstruction in edit mode, delete asks for confirmation and removes the
 * node. The floating button starts NewFrequentInstruction for a new entry.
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
import com.telvorio.appointik.models.FrequentInstruction;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

public class FrequentInstructionsList extends AppCompatActivity {

  private static final String TAG = "FrequentInstrsList";

  private final int INTERNET_WIFI = 1;
  private final int INTERNET_MOBILE = 2;
  private final int INTERNET_NOT_CONNECTED = 0;
  private ListView frequentInstrsListView;
  private RelativeLayout frequentInstrLayout;
  private DatabaseReference mDatabaseReference;
  private FirebaseAuth mFirebaseAuth;
  private FirebaseDatabase mFirebaseDatabase;
  private FirebaseAuth.AuthStateListener mAuthStateListener;

  /**
   * Rebuilt on every auth callback that has a user; the delete handler calls notifyDataSetChanged
   * on whichever adapter is current.
   */
  private FirebaseListAdapter<FrequentInstruction> mFrequentInstrsAdapter;

  /**
   * Holds the row last tapped, since the popup's update and delete actions run only after the
   * click callback has finished.
   */
  private FrequentInstruction selectedInstrRecord;
  private ValueEventListener profileListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_frequent_medicines_layout);

    frequentInstrLayout = findViewById(R.id.list_frequent_medicines_layout);
    frequentInstrsListView = findViewById(R.id.list);

    // The medicines list layout is reused and only its empty-state title is replaced; the ListView
    // switches to emptyViewLayout while the adapter holds no rows.
    View emptyViewLayout = findViewById(R.id.empty_view);
    TextView emptyViewTitleText = findViewById(R.id.empty_title_text);
    emptyViewTitleText.setText("No prescription instructions found!");
    frequentInstrsListView.setEmptyView(emptyViewLayout);

    mFirebaseDatabase = FirebaseDatabase.getInstance();
    mFirebaseAuth = FirebaseAuth.getInstance();

    // Check for Internet Connection
    if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
      hideSpinner();
      showSnackBar();
    }

    // Called on every registration in onResume, so each return to this screen creates a new
    // reference and adapter.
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
                      .child("instructions");

              setUpFirebaseFrequentInstrAdapter();
            } catch (Exception ex) {
              Log.d(TAG, "Error in getting Auth " + ex);
            }
          } else {
            // user is signed out
            Log.d(TAG, "onAuthStateChanged: signed_out");
          }
        };

    // Set onItem ClickListener
    frequentInstrsListView.setOnItemClickListener(
        (parent, view, position, id) -> {
          // Keep the FrequentInstruction object of the selected record
          selectedInstrRecord = (FrequentInstruction) parent.getItemAtPosition(position);
          // The popup opens anchored to the tapped row's view.
          PopupMenu popup = new PopupMenu(FrequentInstructionsList.this, view);
          MenuInflater inflater = popup.getMenuInflater();
          inflater.inflate(R.menu.frequent_medicines_popup, popup.getMenu());
          popup.setOnMenuItemClickListener(
              item -> {
                switch (item.getItemId()) {
                  case R.id.frequent_medicine_update:
                    updateInstrRecord();
                    return true;
                  case R.id.frequent_medicine_delete:
                    deleteInstrRecord();
                    return true;
                }
                // Menu items other than update and delete are not consumed.
                return false;
              });
          popup.show();
        });

    // Set onClickListener for the fab
    FloatingActionButton fab = findViewById(R.id.frequent_medicines_fab);
    fab.setOnClickListener(
        view -> {
          Intent newFrequentInstructions =
              new Intent(FrequentInstructionsList.this, NewFrequentInstruction.class);
          // Source "instruction" opens the form for a new entry; updateInstrRecord uses "foredit"
          // with the key and text instead.
          newFrequentInstructions.putExtra("source", "instruction");
          startActivity(newFrequentInstructions);
        });
  }

  /**
   * Hands the selected record's key and text to the edit screen; any change to that node reaches
   * this list through the live adapter.
   */
  private void updateInstrRecord() {
    Intent frequentInstruction = new Intent(FrequentInstructionsList.this, NewFrequentInstruction.class);
    frequentInstruction.putExtra("source", "foredit");
    frequentInstruction.putExtra("instructionkey", selectedInstrRecord.getInstructionKey());
    frequentInstruction.putExtra("instruction", selectedInstrRecord.getInstruction());

    startActivity(frequentInstruction);

  }

  private void deleteInstrRecord() {
    AlertDialog.Builder builder =
            new AlertDialog.Builder(FrequentInstructionsList.this);
    builder.setMessage("Do you want to DELETE the selected instruction?");
    // Because it cannot be cancelled, the dialog closes only via No, which does nothing, or Yes.
    builder.setCancelable(false);

    builder.setNegativeButton("No", null);
    // positive button
    builder.setPositiveButton(
            "Yes",
            (dialog, which) -> {
              // Removes the instruction's whole node by key; the adapter drops the row when the
              // database reports the removal, and notifyDataSetChanged redraws the list in the
              // meantime.
              mDatabaseReference.child(selectedInstrRecord.getInstructionKey()).removeValue();
              mFrequentInstrsAdapter.notifyDataSetChanged();
              Toast.makeText(FrequentInstructionsList.this, "Instruction record deleted ... ", Toast.LENGTH_SHORT).show();
            });
    builder.show();
  }

  private void setUpFirebaseFrequentInstrAdapter() {

    // Rows appear in the order of their instruction text, e.g. Twice daily, After food, Before bed
    // show as After food, Before bed, Twice daily.
    Query query = mDatabaseReference.orderByChild("instruction");

    // Giving the activity as lifecycle owner ties the adapter's listening to the activity's start
    // and stop; added during onResume, it catches up and starts listening at once.
    FirebaseListOptions<FrequentInstruction> options =
        new FirebaseListOptions.Builder<FrequentInstruction>()
            .setQuery(query, FrequentInstruction.class)
            .setLayout(R.layout.list_item_frequent_reason)
            .setLifecycleOwner(this)
            .build();

    // A rebuilt adapter replaces the last one, which stops listening and leaves the lifecycle.
    if (mFrequentInstrsAdapter != null) { getLifecycle().removeObserver(mFrequentInstrsAdapter); mFrequentInstrsAdapter.stopListening(); }
    mFrequentInstrsAdapter =
        new FirebaseListAdapter<FrequentInstruction>(options) {
          @Override
          protected void populateView(@NonNull View v, FrequentInstruction model, int position) {

            TextView frequentInstruction = v.findViewById(R.id.frequent_medicine_view);
            frequentInstruction.setText(model.getInstruction());
            // Hiding the spinner when a row is drawn covers data that arrives before the one-time
            // read below returns.
            hideSpinner();
          }
        };

    frequentInstrsListView.setAdapter(mFrequentInstrsAdapter);
    // An empty node produces no populateView calls, so this one-time read is what hides the
    // spinner when there are no instructions.
    query.addListenerForSingleValueEvent(
        new ValueEventListener() {
          @Override
          public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            hideSpinner();
          }

          @Override
          public void onCancelled(@NonNull DatabaseError error) {
            // After a failed read the spinner remains unless some row was already drawn.
            Log.w(TAG, "onCancelled", error.toException());
          }
        });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering the auth listener keeps adapters from being rebuilt while paused; the existing
    // adapter stops through its lifecycle owner.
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
    // Adding the listener fires it immediately, which sets up the reference and adapter for
    // whoever is signed in.
    mFirebaseAuth.addAuthStateListener(mAuthStateListener);
  }

  // Method to hide the spinner

  private void hideSpinner() {
    final ProgressBar spinner = findViewById(R.id.loading_indicator);
    // INVISIBLE hides the spinner but keeps its space in the layout; calling it again has no
    // further effect.
    spinner.setVisibility(View.INVISIBLE);
  }

  // Method to show a Snackbar message if the Internet is not connected

  private void showSnackBar() {

    // Create snackbar with the message
    Snackbar internetNotAvailableSnackbar =
        Snackbar.make(
            frequentInstrLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);

    // Show the snackBar
    internetNotAvailableSnackbar.show();
  }
}
