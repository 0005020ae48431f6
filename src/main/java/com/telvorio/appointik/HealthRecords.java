/*
 * Lists one patient's uploaded health-record files, read live from
 * users/<uid>/healthRecords/<patientKey> and sorted by upload time. The patient comes from intent
 * extras. The auth listener is added in onResume and removed in onPause, and each time it sees a
 * signed-in user it builds the database reference, the storage root and a new list adapter.
 * Tapping a row stores that record and opens a popup to view its photo in PhotoPreview, share a
 * downloaded copy, or delete both the stored file and its database entry. The floating button
 * opens NewHealthRecord with the patient's details.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.net.Uri;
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
import androidx.core.content.FileProvider;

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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointik.models.HealthRecord;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class HealthRecords extends AppCompatActivity {

    private static final String TAG = "HealthRecords";
    /**
     * The NetworkChangeReceiver.internetStatus value meaning no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;
    private RelativeLayout healthRecordsLayout;
    /**
     * patientName, patientMobile and patientKey come from intent extras and stay null if the
     * activity starts without any.
     */
    private String patientName;
    private String patientMobile;
    private String patientKey;
    private ListView healthRecordsListView;
    /**
     * The last tapped row; view, share and delete all read it, so each acts on the row whose popup
     * was opened.
     */
    private HealthRecord selectedHealthRecord;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private FirebaseListAdapter<HealthRecord> mHealthRecordAdapter;

    private FirebaseStorage mFirebaseStorage;
    /**
     * The default bucket's root; each record's file is found by the last path segment of its photo
     * URL.
     */
    private StorageReference mStorageReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_records_layout);
        healthRecordsLayout = findViewById(R.id.health_records_layout);

        // IF INTERNET IS NOT AVAILABLE HIDE SPIN AND SHOW SNACK BAR MESSAGE
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            hideSpinner();
            showSnackBar();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.get returns Object, hence the casts; a non-String value here would throw
            // ClassCastException.
            patientKey = (String) extras.get("patientkey");
            patientName = (String) extras.get("patientname");
            patientMobile = (String) extras.get("patientmobile");
        }


        healthRecordsListView = findViewById(R.id.list);

        View emptyView = findViewById(R.id.empty_view);
        healthRecordsListView.setEmptyView(emptyView);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseStorage = FirebaseStorage.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();


        mAuthStateListener = firebaseAuth -> {
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if (firebaseUser != null) {
                try {
                    Log.d(TAG, "onAuthStateChanged: signed_in: --> " + firebaseUser.getUid());

                    // patientKey is a path segment, so this node holds only the passed patient's
                    // records. Any exception while building it is caught below and only logged.
                    mDatabaseReference = mFirebaseDatabase.getReference()
                            .child("users")
                            .child(firebaseUser.getUid())
                            .child("healthRecords")
                            .child(patientKey);

                    mStorageReference = mFirebaseStorage.getReference();

                    setUpFirebaseHealthRecordAdapter();

                } catch (Exception e) {
                    Log.d(TAG, "Error in getting Auth " + e);
                }
            } else {
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        // The same popup serves every row; its handlers read selectedHealthRecord, which is set
        // just before.
        healthRecordsListView.setOnItemClickListener((parent, view, position, id) -> {

            selectedHealthRecord = (HealthRecord) parent.getItemAtPosition(position);

            PopupMenu popupMenu = new PopupMenu(HealthRecords.this, view);
            popupMenu.getMenuInflater().inflate(R.menu.health_record_popup, popupMenu.getMenu());

            //adding click listener
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.health_record_delete:
                        deleteHealthRecord();
                        return true;
                    case R.id.health_record_view:
                        viewHealthRecord();
                        return true;
                    case R.id.health_record_share:
                        shareHealthRecord();
                        return true;
                    default:
                        return false;
                }
            });
            //displaying the popup
            popupMenu.show();

        });

        FloatingActionButton newHealthRecordButton = findViewById(R.id.health_record_fab);
        newHealthRecordButton.setOnClickListener(view -> {
            Intent intent = new Intent(HealthRecords.this, NewHealthRecord.class);
            intent.putExtra("source", "healthrecords");
            intent.putExtra("patientname", patientName);
            intent.putExtra("patientmobile", patientMobile);
            intent.putExtra("patientkey", patientKey);
            // The button does nothing unless a patient name came with the starting intent.
            if (patientName != null) {
                startActivity(intent);
            }

        });

    }

    /**
     * Records without a photo URL are ignored, so tapping "view" on them has no effect.
     */
    private void viewHealthRecord() {
        if (selectedHealthRecord.getPhotoUrl() != null) {
            Intent intent = new Intent(HealthRecords.this, PhotoPreview.class);
            intent.putExtra("source", "healthrecords");
            intent.putExtra("url", selectedHealthRecord.getPhotoUrl());
            startActivity(intent);
        }
    }

    /**
     * Downloads the record's file into the external cache, then shares it through a FileProvider
     * content URI. The fixed file name means each share overwrites the last one. Does nothing for a
     * record without a photo URL.
     */
    private void shareHealthRecord() {

        if (selectedHealthRecord.getPhotoUrl() == null) return;
        Toast.makeText(this, "Downloading file. Wait... ", Toast.LENGTH_SHORT).show();

        // getLastPathSegment drops the query string and decodes escapes, and the result is
        // resolved against the bucket root. requireNonNull throws if the URL has no path.
        Uri fileUri = Uri.parse(selectedHealthRecord.getPhotoUrl());
        StorageReference imageReference = mStorageReference.child(Objects.requireNonNull(fileUri.getLastPathSegment()));

        File rootFolder = new File(getExternalCacheDir(), "Appointik");
        // The mkdirs result is ignored; an already existing folder is fine.
        rootFolder.mkdirs();

        File healthRecordFile = new File(rootFolder, "Health Record.jpg");
        // Clears the copy from the previous share before the download writes to the same path.
        if (healthRecordFile.exists()) {
            healthRecordFile.delete();
        }

        imageReference.getFile(healthRecordFile)
                .addOnSuccessListener(taskSnapshot -> {

                    // Resolves to the same file as healthRecordFile: the cache dir, then
                    // Appointik, then the fixed name.
                    File healthRecord = new File(getExternalCacheDir(), "/Appointik/Health Record.jpg");
                    // The authority must match a FileProvider declared with the package name plus
                    // ".provider", or getUriForFile throws IllegalArgumentException.
                    Uri imageUrl = FileProvider.getUriForFile(HealthRecords.this, getApplicationContext().getPackageName() + ".provider", healthRecord);

                    if (healthRecord.exists()) {
                        // Calling an intent to share the downloaded health record.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The type is always image/jpeg, whatever file type the record lists.
                        shareIntent.setType("image/jpeg");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUrl);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Patient Health Record");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Patient Health Record attached.");
                        // The chooser opens only if some installed app handles ACTION_SEND for
                        // this type; otherwise nothing happens after the download.
                        if (shareIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(shareIntent, "Share Health Record using"));
                        }
                    }


                }).addOnFailureListener(exception -> {
            // Any download failure, not just a missing object, shows this message.
            Toast.makeText(this, "File not found ... ", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Deletes the stored file first and removes the database entry only after that succeeds. If
     * deleting the file fails, the entry stays listed and only a toast appears.
     */
    private void deleteHealthRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Do you want to DELETE the selected health record?");

        builder.setCancelable(false);

        builder.setNegativeButton("No", null);

        builder.setPositiveButton("Yes", (dialogInterface, i) -> {

            // Runs when "Yes" is tapped, using the record selected at that moment; the modal
            // dialog keeps the selection from changing meanwhile.
            Uri fileUri = Uri.parse(selectedHealthRecord.getPhotoUrl());
            StorageReference photoRef = mStorageReference.child(Objects.requireNonNull(fileUri.getLastPathSegment()));
            photoRef.delete().addOnSuccessListener(aVoid -> {

                        // Removing the child makes the live adapter drop the row.
                        mDatabaseReference.child(selectedHealthRecord.getHealthRecordKey()).removeValue();
                        mHealthRecordAdapter.notifyDataSetChanged();
                        Toast.makeText(HealthRecords.this, "Health Record deleted ... ", Toast.LENGTH_SHORT).show();

                    }
            ).addOnFailureListener(exception -> Toast.makeText(HealthRecords.this, "Error deleting file ... ", Toast.LENGTH_SHORT).show());

        });
        // The dialog is shown only for records with a photo URL, so Uri.parse in the "Yes" handler
        // never receives null.
        if (selectedHealthRecord.getPhotoUrl() != null) {
            builder.show();
        }
    }

    private void setUpFirebaseHealthRecordAdapter() {

        // orderByChild sorts ascending, so the oldest upload is listed first.
        Query query = mDatabaseReference.orderByChild("timeInMillis");
        FirebaseListOptions<HealthRecord> options = new FirebaseListOptions.Builder<HealthRecord>()
                .setQuery(query, HealthRecord.class)
                .setLayout(R.layout.list_item_health_record)
                .setLifecycleOwner(this)
                .build();

        // Stops the previous adapter and detaches it from the lifecycle, so only the newest
        // adapter listens to the database.
        if (mHealthRecordAdapter != null) { getLifecycle().removeObserver(mHealthRecordAdapter); mHealthRecordAdapter.stopListening(); }
        mHealthRecordAdapter = new FirebaseListAdapter<HealthRecord>(options) {
            @Override
            public void populateView(@NonNull View v, @NonNull HealthRecord model, int position) {

                TextView healthRecordDescView = v.findViewById(R.id.file_description_view);
                TextView healthRecordDateView = v.findViewById(R.id.date_uploaded_view);
                TextView healthRecordTimeView = v.findViewById(R.id.time_uploaded_view);
                TextView healthRecordTypeView = v.findViewById(R.id.file_type_view);

                healthRecordDescView.setText(model.getFileDescription());

                // Uses the device's default time zone. For example, timeInMillis 0 in a UTC zone
                // shows "01/01/70" and "12:00 AM".
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(model.getTimeInMillis());
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
                healthRecordDateView.setText(dateFormat.format(cal.getTime()));
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                healthRecordTimeView.setText(timeFormat.format(cal.getTime()));

                healthRecordTypeView.setText(model.getFileType());

                // Hiding the spinner on the first bound row covers the case where rows arrive
                // before the single-value callback.
                hideSpinner();
            }
        };


        healthRecordsListView.setAdapter(mHealthRecordAdapter);

        // A one-shot read that clears the spinner even for a patient with no records; errors are
        // only logged.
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
                // Pairs with the add in onResume; without this removal, each resume would stack
                // another registration and trigger extra adapter rebuilds.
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
        // Fetched on every call; INVISIBLE keeps the view's layout space.
        ProgressBar spinner = findViewById(R.id.loading_indicator);
        spinner.setVisibility(View.INVISIBLE);
    }

    private void showSnackBar() {
        Snackbar.make(healthRecordsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();    }

}
