/*
 * Collects an image, a description and a file type for one patient's health record, then stores
 * them in two steps: the image goes to Firebase Storage first, and the database record is written
 * only once the image's download URL comes back. onCreate reads the patient fields from the extras
 * and wires the buttons, onActivityResult fills mImageUri from the picker, and the save button
 * checks its inputs before calling uploadHealthRecord. mImageUri is the state that links the
 * picker result to the upload. A failure at either storage step re-enables the save button so the
 * user can try again.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointik.models.HealthRecord;

import java.util.Objects;
import java.util.UUID;

/**
 * Uploads one image with a description and file type as a health record of the patient passed in
 * the extras. The file goes to the storage root under a random name, and the record is pushed
 * under users/<uid>/healthRecords/<patientKey> with the file's download URL.
 */
public class NewHealthRecord extends AppCompatActivity {

    private static final String TAG = "NewHealthRecord";
    /**
     * Matched in onActivityResult to pick out the image picker's result; results for any other
     * request code are ignored there.
     */
    private static final int RC_CHOOSE_IMAGE = 101;

    /**
     * Read from the "patientkey", "patientname" and "patientmobile" extras and left null when
     * there are no extras; patientKey names the child node under healthRecords, and the record
     * copies all three.
     */
    private String patientKey, patientName, patientMobile;
    /**
     * Set only by a successful picker result, and a later pick replaces it; the save button
     * refuses to upload while it is null.
     */
    private Uri mImageUri;

    private ImageView mImageView;
    private EditText mDescriptionEditText;
    private RadioGroup mFileTypeGroup;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_health_record_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The values are cast to String, so a non-String extra under one of these keys throws
            // ClassCastException.
            patientKey = (String) extras.get("patientkey");
            patientName = (String) extras.get("patientname");
            patientMobile = (String) extras.get("patientmobile");
        }

        mImageView = findViewById(R.id.health_record_image);
        mDescriptionEditText = findViewById(R.id.health_record_description);
        mFileTypeGroup = findViewById(R.id.health_record_file_type);
        mSaveButton = findViewById(R.id.health_record_save_button);
        Button chooseButton = findViewById(R.id.health_record_choose_button);

        chooseButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, RC_CHOOSE_IMAGE);
        });

        mSaveButton.setOnClickListener(view -> {
            // The checks run in order, image first and then description, so each tap shows at most
            // one message, and the upload starts only when both pass.
            if (mImageUri == null) {
                Toast.makeText(this, "Choose an image first", Toast.LENGTH_SHORT).show();
            } else if (mDescriptionEditText.getText().toString().trim().equals("")) {
                mDescriptionEditText.setError("Description is required!");
            } else {
                uploadHealthRecord();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null result leaves the previous image and URI in place.
        if (requestCode == RC_CHOOSE_IMAGE && resultCode == RESULT_OK && data != null) {
            mImageUri = data.getData();
            mImageView.setImageURI(mImageUri);
        }
    }

    /**
     * Uploads the file, then fetches its download URL, then pushes the record and finishes. The
     * random name has no "/", so the URL's last path segment is the object's name, which is how
     * HealthRecords finds the file to share or delete it.
     */
    private void uploadHealthRecord() {
        // Disabled while uploading so a second tap does not upload the file twice.
        mSaveButton.setEnabled(false);
        Toast.makeText(this, "Uploading...please wait", Toast.LENGTH_SHORT).show();

        RadioButton fileTypeButton = findViewById(mFileTypeGroup.getCheckedRadioButtonId());
        // The stored file type is the visible label of the checked radio button.
        String fileType = fileTypeButton.getText().toString();
        String description = mDescriptionEditText.getText().toString().trim();

        // A fresh random UUID per upload gives each upload its own object, so two uploads of the
        // same image do not overwrite each other.
        StorageReference fileRef = FirebaseStorage.getInstance().getReference().child(UUID.randomUUID().toString());
        fileRef.putFile(mImageUri)
                .addOnSuccessListener(taskSnapshot -> fileRef.getDownloadUrl().addOnSuccessListener(uri -> {
                    try {
                        DatabaseReference recordsRef = FirebaseDatabase.getInstance().getReference()
                                .child("users")
                                .child(Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).getUid())
                                .child("healthRecords")
                                .child(patientKey);
                        // The push key is made on the device and passed into the record as well,
                        // so the stored record holds its own key.
                        String key = recordsRef.push().getKey();
                        HealthRecord healthRecord = new HealthRecord(key, patientKey, patientName, patientMobile,
                                System.currentTimeMillis(), fileType, description, uri.toString());
                        recordsRef.child(key).setValue(healthRecord);
                        Toast.makeText(NewHealthRecord.this, "Health Record added ... ", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d(TAG, "Error adding health record " + e);
                    }
                    // finish comes after the catch, so the screen closes even when the database
                    // write throws.
                    finish();
                }).addOnFailureListener(e -> {
                    Log.d(TAG, "Download url failed ---> " + e);
                    mSaveButton.setEnabled(true);
                }))
                .addOnFailureListener(e -> {
                    // mImageUri is kept, so tapping save again retries the upload with the same
                    // image.
                    Toast.makeText(NewHealthRecord.this, "Upload failed. Try again!", Toast.LENGTH_SHORT).show();
                    mSaveButton.setEnabled(true);
                });
    }
}
