/*
 * Shows one patient's appointment history from the signed-in user's current or archived node, lets
 * the user restore or permanently delete archived entries, and exports the history as a shared CSV
 * file. Intent extras pick the patient and the node. An auth listener registered in onResume
 * attaches a child listener once a user is signed in, and onPause, sign-out and back press detach
 * it and empty the list. mDatabaseReference is set only during that attach and is reused by delete
 * and by the CSV query. The export queries again, builds rows in csvFileData, writes them to the
 * external cache and then offers the file to other apps.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.adapters.AppointmentHistoryAdapter;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.utils.CsvUtil;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppointmentsHistory extends AppCompatActivity {

    private static final String TAG = "AppointmentsHistory";
    public static final int RC_SIGN_IN = 1;
    /**
     * Only appointments whose patientKey equals this value are listed or exported; it stays null
     * when the intent has no extras, and then no row passes the list filter.
     */
    private String patientKey;
    /**
     * "old" selects the oldappointments node and enables the restore/delete popup; any other value
     * reads the appointments node and row taps show nothing.
     */
    private String historyData;
    private ListView mAppointmentListView;
    /**
     * Set on every row tap and read later by the popup actions, so they act on the row tapped
     * last.
     */
    private Appointment selectedAppointment;
    // Firebase instance variables
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mAppointmentsDBRef;
    private DatabaseReference mOldAppointmentsDBRef;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private Query myQuery;
    private ChildEventListener mChildEventListener;
    private AppointmentHistoryAdapter mAppointmentHistAdapter;
    /**
     * Rebuilt on every export: the header row first, then one 19-column row per appointment, in
     * the order the query returns them.
     */
    private List<String[]> csvFileData;
    private Query csvQuery;
    /**
     * Points at the node chosen in attachDatabaseReadListener; detach removes the listener from
     * it, so it must be the same node the child listener was added to.
     */
    private DatabaseReference mDatabaseReference;
    private RelativeLayout appointmentsHistLayout;

    /**
     * Codes compared with NetworkChangeReceiver.internetStatus; this screen checks only the
     * not-connected value.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    public AppointmentsHistory() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments_hist);

        appointmentsHistLayout = findViewById(R.id.appointments_hist_layout);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            patientKey = (String) extras.get("patientkey"); // Reference of selected patient
            historyData = (String) extras.get("historydata");
        }

        mAppointmentListView = findViewById(R.id.list);

        /*
      The empty view is only visible when the list has no items.
     */
        View empty_view = findViewById(R.id.empty_view);
        // The ListView shows empty_view by itself whenever the adapter count is zero, including
        // before the first data arrives.
        mAppointmentListView.setEmptyView(empty_view);

        // Create a new adapter that takes an empty list of appointments as input
        List<Appointment> appointmentsList = new ArrayList<>();
        mAppointmentHistAdapter = new AppointmentHistoryAdapter(this, R.layout.list_item_app_hist,
                appointmentsList);

        mAppointmentListView.setAdapter(mAppointmentHistAdapter);

        // Initialize Firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Set DB Ref
        try {
            // If nobody is signed in, requireNonNull throws and the catch only logs, so both
            // references stay null while the screen keeps running.
            mAppointmentsDBRef = mFirebaseDatabase.getReference().child("users").
                    child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
            mOldAppointmentsDBRef = mFirebaseDatabase.getReference().child("users").
                    child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("oldappointments");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
        }

        // Checking for internet availability
        int networkStatus = NetworkChangeReceiver.internetStatus;
        // The status is read once at creation; later connectivity changes do not show the Snackbar
        // here.
        if (networkStatus == INTERNET_NOT_CONNECTED) {
            // SnackBar appears when no internet connection is available
            showSnackBar();
        }

        // Firebase calls this listener when it is registered and on each sign-in or sign-out, so
        // every onResume repeats the attach that onPause undid.
        mAuthStateListener = firebaseAuth -> {

            FirebaseUser user = firebaseAuth.getCurrentUser();

            if (user != null) {
                // user is signed in
                onSignedInInitialize(user.getDisplayName());
            } else {
                // user is signed out
                onSignedOutCleanup();
            }
        };

        // Set up the onItemClickListener on the List Item (entire row) to show Popup menu
        mAppointmentListView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Getting the selected item
            selectedAppointment = (Appointment) adapterView.getItemAtPosition(i);

            PopupMenu patientPopup = new PopupMenu(AppointmentsHistory.this, view);
            patientPopup.getMenuInflater().inflate(R.menu.app_history_popup_menu, patientPopup.getMenu());
            patientPopup.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.appointments_history_delete:
                        deleteAppointment();
                        return true;
                    case R.id.appointments_history_restore:
                        restoreAppointment();
                        return true;
                }
                return false;
            });
            // The popup is built on every tap but shown only for archived history.
            if (historyData.equals("old")) {
                patientPopup.show();
            }
        });
    }

    // Method to restore an appointment from history
    private void restoreAppointment() {

        // The record is written back under the key it was archived with, and the archived copy's
        // removal is issued right after, without waiting for the write.
        mAppointmentsDBRef.child(selectedAppointment.getAppointmentKey()).setValue(selectedAppointment);
        mOldAppointmentsDBRef.child(selectedAppointment.getAppointmentKey()).removeValue();
        // The screen closes right after, so the list is not updated in place; it is read again
        // from the database the next time history is opened.
        mAppointmentHistAdapter.notifyDataSetChanged();
        Toast.makeText(AppointmentsHistory.this, "Selected appointment record restored ... "
                , Toast.LENGTH_SHORT).show();
        finish();

    }

    // Method to delete an appointment from history
    private void deleteAppointment() {

        // First show Alert Dialog to confirm Delete Action from user
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage("Do you want to permanently DELETE the selected appointment?");
        // Not cancelable, so only the two buttons close the dialog; "No" has no listener and just
        // dismisses it.
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("No", null);
        alertDialog.setPositiveButton("Yes",
                (dialog, id) -> {
                    // Removes from the node the list was loaded from; since the popup only appears
                    // for archived history, this is the oldappointments node.
                    mDatabaseReference.child(selectedAppointment.getAppointmentKey()).removeValue();
                    mAppointmentHistAdapter.notifyDataSetChanged();
                    Toast.makeText(AppointmentsHistory.this, "Appointment record deleted ... "
                            , Toast.LENGTH_SHORT).show();
                    finish();
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The auth listener is removed first so no auth event can reattach while paused;
            // clearing the adapter matters because a re-added child listener reports every
            // existing child again, which would otherwise duplicate rows.
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
            mAppointmentHistAdapter.clear();
            detachDatabaseReadListener();
        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method" + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration triggers a callback with the current user, which shows the spinner and
        // attaches the read listener.
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    private void onSignedInInitialize(String username) {

        // To show loading indicator while fetching data from DB
        unHideSpinner();
        attachDatabaseReadListener();
    }

    private void onSignedOutCleanup() {
        // Empties the list and stops listening, so no rows from the signed-out session stay on
        // screen.
        mAppointmentHistAdapter.clear();
        detachDatabaseReadListener();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same cleanup as onPause, then the activity is closed.
        try {
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
            mAppointmentHistAdapter.clear();
            detachDatabaseReadListener();
        } catch (Exception e) {
            Log.d(TAG, "Error in onBackPressed method" + e);
        }
        finish();
    }


    private void detachDatabaseReadListener() {
        // The null check makes repeated detaches harmless, and resetting to null lets the next
        // attach build a fresh listener.
        if (mChildEventListener != null) {
            mDatabaseReference.removeEventListener(mChildEventListener);
            mChildEventListener = null;
        }
    }

    private void attachDatabaseReadListener() {
        // Guard against a second listener on the same node, which would add every row twice.
        if (mChildEventListener == null) {
            mChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Fires once for each existing child right after attaching and then for each
                    // child written later; rows of other patients are skipped but still trigger
                    // the sort and the spinner hide.
                    Appointment appointmentHistory = dataSnapshot.getValue(Appointment.class);
                    if (appointmentHistory != null && appointmentHistory.getPatientKey() != null &&
                            patientKey != null && appointmentHistory.getPatientKey().
                            equals(patientKey)) {
                        mAppointmentHistAdapter.add(appointmentHistory);
                    }
                    // Sorts newest first: for times 1000 and 2000, Long.compare(2000, 1000) is
                    // positive, so the 2000 record goes above the 1000 one.
                    mAppointmentHistAdapter.sort((p1, p2) -> Long.compare(p2.getTimeInMillis(),
                            p1.getTimeInMillis()));
                    hideSpinner();
                }

                // Changes, removals and moves are not reflected; the list only grows until it is
                // cleared.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            // Appointments DB reference based on selection
            try {
                // Any value other than "old" reads current appointments; requireNonNull again
                // needs a signed-in user.
                if (!historyData.equals("old")) {
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                            .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                            .child("appointments");
                } else {
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                            .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                            .child("oldappointments");
                }

                // The query is ordered but not filtered, so every appointment of the user is
                // downloaded and filtered by patient in onChildAdded.
                myQuery = mDatabaseReference.orderByChild("timeInMillis");
                myQuery.addChildEventListener(mChildEventListener);
            } catch (Exception e) {
                Log.d(TAG, "Error querying for appointments" + e);
            }

            // A one-shot read on the same query also fires when no child exists, so the spinner is
            // hidden for empty results, where onChildAdded never runs.
            myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    hideSpinner();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w(TAG, "onCancelled", databaseError.toException());
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.download_option, menu);
        return true;
    }

    // Method to generate CSV file for sharing upon selecting menu option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_csv) {
            Toast.makeText(this, "Generating CSV file. Wait...", Toast.LENGTH_LONG).show();
            // The export runs asynchronously; the toast appears before any data is read.
            loadAppointmentsHistory();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Method to query appointment data from database and load it to a list
    private void loadAppointmentsHistory() {

        // Query the appointments for selected patient and return a List of appointments
        csvQuery = mDatabaseReference.orderByChild("patientKey").equalTo(patientKey);
        csvQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                csvFileData = new ArrayList<>();
                // Nineteen header columns; every data row below must keep this count and order.
                String[] firstRow = {"Patient Name", "Patient Mobile No.", "Reference No.", "Appointment Date",
                        "Appointment Time", "Appointment Reason", "Doctor Name", "Gender", "Age",
                        "Height", "Weight", "Vitals", "Diagnosis", "Notes", "Treatment Plan",
                        "Prescription Summary", "Total Amount", "Amount Paid", "Amount Due"};
                csvFileData.add(firstRow);
                for (DataSnapshot appointmentSnapshot : dataSnapshot.getChildren()) {

                    Appointment appointment = appointmentSnapshot.getValue(Appointment.class);
                    String gender = "", vitals = "", age = "", heightCm = "", weightKg = "";
                    // Gender code 1 gives "Male", 2 gives "Female", and any other value leaves the
                    // cell empty.
                    if (appointment.getGender() == 1) {
                        gender = "Male";
                    } else if (appointment.getGender() == 2) {
                        gender = "Female";
                    }
                    // Example: age 34.6, 2 months, 0 days rounds to 35 and gives "35y 2m 0d"; when
                    // all three are zero the cell stays empty.
                    int ageInYears = (int) Math.round(appointment.getAge());
                    if (ageInYears > 0 || appointment.getAgeMonths() > 0 || appointment.getAgeDays() > 0) {
                        age = ageInYears + "y " + appointment.getAgeMonths() + "m " +
                                appointment.getAgeDays() + "d";
                    }
                    // Zero or negative height or weight is treated as not recorded and leaves the
                    // cell empty.
                    if (appointment.getHeight() > 0) {
                        heightCm = appointment.getHeight() + " Cms";
                    }
                    if (appointment.getWeight() > 0) {
                        weightKg = appointment.getWeight() + " Kgs";
                    }
                    // Each vital is appended only when non-empty, with two leading spaces, so a
                    // record with just pulse 72 gives "  Pulse-72/min"; only temperature, pulse
                    // and respiration are trimmed.
                    if (appointment.getTemperature() != null && !TextUtils.isEmpty(appointment.getTemperature())) {
                        vitals = "Temp-" + appointment.getTemperature().trim() + "\u00B0F";
                    }
                    if (appointment.getPulse() != null && !TextUtils.isEmpty(appointment.getPulse())) {
                        vitals = vitals + "  Pulse-" + appointment.getPulse().trim() + "/min";
                    }
                    if (appointment.getRespiration() != null && !TextUtils.isEmpty(appointment.getRespiration())) {
                        vitals = vitals + "  Resp-" + appointment.getRespiration().trim() + "/min";
                    }
                    if (appointment.getBp() != null && !TextUtils.isEmpty(appointment.getBp())) {
                        vitals = vitals + "  BP-" + appointment.getBp();
                    }
                    if (appointment.getSpo2() != null && !TextUtils.isEmpty(appointment.getSpo2())) {
                        vitals = vitals + "  SPO2-" + appointment.getSpo2() + "%";
                    }
                    if (appointment.getSugarFBS() != null && !TextUtils.isEmpty(appointment.getSugarFBS())) {
                        vitals = vitals + "  FBS-" + appointment.getSugarFBS() + "mg/dL";
                    }
                    if (appointment.getSugarPPBS() != null && !TextUtils.isEmpty(appointment.getSugarPPBS())) {
                        vitals = vitals + "  PPBS-" + appointment.getSugarPPBS() + "mg/dL";
                    }
                    // A null text field is written as the text "null".
                    String[] eachRow = {appointment.getPatientName(), appointment.getMobileNumber(),
                            appointment.getReferenceNumber(), appointment.getDate(), appointment.getTime(),
                            appointment.getReason(), appointment.getDoctorName(), gender,
                            age, heightCm, weightKg, vitals, appointment.getDiagnosis(), appointment.getOtherNotes(),
                            appointment.getTreatmentPlan(), appointment.getPrescriptionSummary(), String.valueOf(appointment.getPayment()),
                            String.valueOf(appointment.getAmountPaid()), String.valueOf(appointment.getAmountDue())};
                    csvFileData.add(eachRow);

                }

                // File generation and sharing run in this callback in order; sharing reads the
                // file just written, found by the same path.
                generateAppointmentCsvFile();
                shareAppointmentFile();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });

    }

    private void generateAppointmentCsvFile() {
        // Create new file
        File folder = new File(getExternalCacheDir(), "Appointik");
        // The folder is created on the first export under the app's external cache directory.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File csvFile = new File(folder, "Appointments_History.csv");
        // The previous export is removed so the file holds only the current rows.
        if (csvFile.exists()) {
            csvFile.delete();
        }
        // The writer is closed when the try ends, also when a write fails.
        try (FileWriter writer = new FileWriter(csvFile)) {
            for (String[] rowValue : csvFileData) {
                // CsvUtil.toCsvLine turns one row array into text; the newline added here puts
                // each row on its own line.
                writer.append(CsvUtil.toCsvLine(rowValue));
                writer.append("\n");
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        }
    }

    private void shareAppointmentFile() {

        // Share the file
        File sharedFile = new File(getExternalCacheDir(), "/Appointik/Appointments_History.csv");
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
        // authority covers the file's directory.
        Uri uri = FileProvider.getUriForFile(AppointmentsHistory.this,
                getApplicationContext().getPackageName() + ".provider", sharedFile);

        // If the write failed before the file was created, nothing is shared and no message is
        // shown.
        if (sharedFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/csv");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Appointments History Report");
            intent.putExtra(Intent.EXTRA_TEXT, "Appointments history report is attached.");
            // For verifying that the intent will resolve to an activity
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(Intent.createChooser(intent, "Share CSV file using"));
                } catch (Exception ex) {
                    Log.d(TAG, "Error while sharing CSV file " + ex);
                    Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    private void unHideSpinner() {
        View loadingIndicator = findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        View loadingIndicator = findViewById(R.id.loading_indicator);
        // INVISIBLE keeps the indicator's space in the layout, so the list does not shift when it
        // hides.
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    // Method to show internet connection status
    private void showSnackBar() {

        // Anchored to the root layout so the message shows at the bottom of this screen.
        Snackbar.make(appointmentsHistLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .show();
    }
}
