/*
 * Lets a user pick a gallery image and store it as either a doctor's signature or a profile logo,
 * chosen by the "source" intent extra. onCreate reads the extras, previews the existing image and
 * builds the database reference for that mode. choosePhoto gets read permission and opens the
 * picker, whose result comes back through onActivityResult to uploadPhoto. uploadPhoto saves the
 * file under a random storage name, removes the previous file, then writes the new download URL to
 * the database and keeps it in signatureUrl or logoUrl, so later uploads and deleteImage act on
 * the current file. Permission results flow through EasyPermissions, which reruns choosePhoto once
 * access is granted.
 */
package com.telvorio.appointik.utils;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointik.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class ImageActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "ImageActivity";
    private static final int RC_IMAGE_PERMS = 102;
    private static final String PERMS = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Request code for the gallery picker, matched in onActivityResult to tell a chosen image
     * apart from a return from the app settings screen.
     */
    private static final int RC_CHOOSE_PHOTO = 101;

    @BindView(R.id.button_choose_photo)
    Button mUploadButton;

    @BindView(R.id.button_delete_image)
    Button mDeleteImage;

    @BindView(R.id.first_image)
    ImageView mImageView;

    @BindView(R.id.existing_image)
    ImageView mExistingImage;

    private FirebaseDatabase mFirebaseDatabase;
    /**
     * mDocRef is built only in signature mode and mProfileRef only in logo mode; the other one
     * stays null.
     */
    private DatabaseReference mDatabaseReference, mDocRef, mProfileRef;
    private FirebaseAuth mFirebaseAuth;

    /**
     * Storage location of the most recent upload, set in uploadPhoto and read by its callbacks and
     * by showDownloadUI.
     */
    private StorageReference mImageRef;

    /**
     * signatureUrl and logoUrl hold the download URL of the image stored for that mode; null or
     * empty means there is nothing to preview or delete.
     */
    private String doctorKey, docFlag, signatureUrl, logoUrl;
    private String downloadUrl;

    /**
     * Starts as an empty string so the equals checks below never run on null when the extra is
     * absent; any value other than "signature" or "logo" turns both modes off.
     */
    private String sourceActivity="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.get("source") != null) {
                sourceActivity = (String) extras.get("source");
            }

            // Signature mode also needs doctorkey and docflag, which name the database node that
            // uploads and deletions update.
            if (sourceActivity.equals("signature")) {

                doctorKey = (String) extras.get("doctorkey");
                docFlag = (String) extras.get("docflag");
                signatureUrl = (String) extras.get("signatureurl");
                // Only a non-empty URL is previewed; signatures are sized to 250 by 75 pixels and
                // logos to 150 by 150, the same sizes showDownloadUI uses for a new image.
                if (signatureUrl!=null && !signatureUrl.equals("")) {
                    Glide.with(ImageActivity.this)
                            .load(signatureUrl)
                            .apply(new RequestOptions()
                                    .override(250, 75))
                            .transition(withCrossFade())
                            .into(mExistingImage);
                }

            }

            if (sourceActivity.equals("logo")) {
                logoUrl = (String) extras.get("logourl");
                if (logoUrl !=null && !logoUrl.equals("")) {
                    Glide.with(ImageActivity.this)
                            .load(logoUrl)
                            .apply(new RequestOptions()
                                    .override(150, 150))
                            .transition(withCrossFade())
                            .into(mExistingImage);
                }

            }

        }

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();


        // For example, docflag "x" and doctorkey "k" give the record users/<uid>/x/k, whose
        // signatureUrl child is what uploads and deletions change.
        if (sourceActivity.equals("signature")) {
            mDocRef = mDatabaseReference.
                    child("users/" + mFirebaseAuth.getCurrentUser().getUid())
                    .child(docFlag)
                    .child(doctorKey);
        }

        // Logo mode always targets the signed-in user's profile node and its logoUrl child.
        if (sourceActivity.equals("logo")) {
            mProfileRef = mFirebaseDatabase.getReference().child("users")
                    .child(mFirebaseAuth.getCurrentUser().getUid())
                    .child("profile");
        }



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick arrives with a result code other than RESULT_OK and only shows a toast.
        if (requestCode == RC_CHOOSE_PHOTO) {
            if (resultCode == RESULT_OK) {
                uploadPhoto(data.getData());
            } else {
                Toast.makeText(this, "No image chosen", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE){
            if(EasyPermissions.hasPermissions(ImageActivity.this, PERMS)){
                choosePhoto();
            }
        }
    }

    /**
     * Runs from the button and, through the annotation, again once EasyPermissions reports the
     * permission granted, so the picker opens without a second tap.
     */
    @OnClick(R.id.button_choose_photo)
    @AfterPermissionGranted(RC_IMAGE_PERMS)
    protected void choosePhoto() {

        // Without the permission this only asks for it and returns; the picker opens on the later
        // rerun.
        if (!EasyPermissions.hasPermissions(ImageActivity.this, PERMS)) {
            EasyPermissions.requestPermissions(ImageActivity.this,
                    getString(R.string.rational_image_perm),
                    RC_IMAGE_PERMS, PERMS);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, RC_CHOOSE_PHOTO);

    }

    /**
     * Chains asynchronous steps: the upload, then, on its success, deletion of the previous file
     * and a request for the new download URL, each reporting through toasts.
     */
    private void uploadPhoto(Uri uri) {

        hideDownloadUI();
        Toast.makeText(this,"Uploading...please wait",Toast.LENGTH_SHORT).show();

        // Each upload gets a fresh UUID name at the storage root, so a new image never overwrites
        // the old one; the old file is removed separately after the upload succeeds.
        String randomKey = UUID.randomUUID().toString();
        mImageRef = FirebaseStorage.getInstance().getReference(randomKey);

        // Passing the activity scopes these listeners to its lifecycle, so they are dropped if the
        // activity stops before the upload finishes.
        mImageRef.putFile(uri)
                .addOnSuccessListener(this, taskSnapshot -> {

                    //Existing file deletion - start
                    if (sourceActivity.equals("signature")) {
                        // The old file is located by taking the last path segment of its download
                        // URL as an object name under the root, which matches how uploads here are
                        // named. This deletion proceeds even if the later database write fails.
                        if (signatureUrl!=null && !signatureUrl.equals("")) {
                            Uri file = Uri.parse(signatureUrl);
                            
                            StorageReference storageReferenceToDelete = FirebaseStorage.getInstance().getReference();
                            String fileName = file.getLastPathSegment();

                            storageReferenceToDelete
                                    .child(fileName)
                                    .delete()
                                    .addOnSuccessListener(aVoid ->
                                            Toast.makeText(ImageActivity.this,
                                                    "Existing image deleted ... ",
                                                    Toast.LENGTH_SHORT)
                                            .show()
                                    )
                                    .addOnFailureListener(e ->
                                            Toast.makeText(ImageActivity.this,
                                                    "Error deleting existing file ... ",
                                                    Toast.LENGTH_SHORT)
                                            .show());

                        }
                    }

                    // Same deletion as the signature branch, applied to the previous logo.
                    if (sourceActivity.equals("logo")) {
                        if (logoUrl != null && !logoUrl.equals("")) {
                            Uri file = Uri.parse(logoUrl);

                            StorageReference storageReferenceToDelete = FirebaseStorage.getInstance().getReference();
                            String fileName = file.getLastPathSegment();

                            storageReferenceToDelete
                                    .child(fileName)
                                    .delete()
                                    .addOnSuccessListener(aVoid ->
                                            Toast.makeText(ImageActivity.this,
                                                    "Existing image deleted ... ",
                                                    Toast.LENGTH_SHORT)
                                                    .show()
                                    )
                                    .addOnFailureListener(e ->
                                            Toast.makeText(ImageActivity.this,
                                                    "Error deleting existing file ... ",
                                                    Toast.LENGTH_SHORT)
                                                    .show());
                        }
                    }
                    //Existing file deletion - end

                    mImageRef.getDownloadUrl().addOnSuccessListener(downloadUri -> {
                        // Only once the URL arrives are the database and the in-memory URL
                        // updated, so a second upload deletes this file rather than the one before
                        // it.
                        downloadUrl = downloadUri.toString();

                        try {

                            // The try catches exceptions thrown while issuing the write; the
                            // returned task is not observed, so a write the server rejects later
                            // raises no toast here.
                            if (sourceActivity.equals("signature")) {
                                Map<String, Object> childUpd = new HashMap<>();
                                childUpd.put("signatureUrl", downloadUrl);
                                mDocRef.updateChildren(childUpd);
                                signatureUrl = downloadUrl;
                            }

                            if (sourceActivity.equals("logo")) {
                                Map<String, Object> childUpd = new HashMap<>();
                                childUpd.put("logoUrl", downloadUrl);
                                mProfileRef.updateChildren(childUpd);
                                logoUrl = downloadUrl;
                            }
                            Toast.makeText(ImageActivity.this, "Image uploaded", Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "Download url obtained");
                        } catch (Exception ex) {
                            Log.d(TAG, "Error updating signature img meta data " + ex);
                            Toast.makeText(ImageActivity.this, "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
                        }

                    }).addOnFailureListener(e -> {
                        Log.d(TAG, "Download url failed ---> " + e);
                        Toast.makeText(ImageActivity.this, "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
                    });

                    // This runs as soon as the URL request is issued, not when it returns. The
                    // preview therefore loads from the storage reference even if the database
                    // update later fails, which the toast above then reports.
                    showDownloadUI();
                })
                .addOnFailureListener(this, e -> {
                    // On upload failure nothing is deleted or written, and the preview stays
                    // hidden from hideDownloadUI.
                    Log.w(TAG, "uploadPhoto:onError", e);
                    Toast.makeText(ImageActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                });

    }

    /**
     * Deletes the stored file for the current mode first and clears the database field to an empty
     * string only once that deletion succeeds; with no known URL nothing happens.
     */
    @OnClick(R.id.button_delete_image)
    protected void deleteImage(){
        if (sourceActivity.equals("signature")) {
            if (signatureUrl!=null && !signatureUrl.equals("")) {
                Uri file = Uri.parse(signatureUrl);

                StorageReference storageReferenceToDelete = FirebaseStorage.getInstance().getReference();
                String fileName = file.getLastPathSegment();

                storageReferenceToDelete
                        .child(fileName)
                        .delete()
                        .addOnSuccessListener(aVoid -> {
                                    Toast.makeText(ImageActivity.this,
                                            "Existing image deleted ... ",
                                            Toast.LENGTH_SHORT)
                                            .show();
                            Map<String, Object> childUpd = new HashMap<>();
                            childUpd.put("signatureUrl", "");
                            try {
                                mDocRef.updateChildren(childUpd);
                            } catch (Exception ex) {
                                Log.d(TAG, "Error updating signature img meta data " + ex);
                                Toast.makeText(ImageActivity.this, "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
                            }
                                }
                        )
                        .addOnFailureListener(e ->
                                Toast.makeText(ImageActivity.this,
                                        "Error deleting old file ... ",
                                        Toast.LENGTH_SHORT)
                                        .show());

            }
        }

        // Same flow for the logo, clearing the profile's logoUrl.
        if (sourceActivity.equals("logo")) {
            if (logoUrl != null && !logoUrl.equals("")) {
                Uri file = Uri.parse(logoUrl);

                StorageReference storageReferenceToDelete = FirebaseStorage.getInstance().getReference();
                String fileName = file.getLastPathSegment();

                storageReferenceToDelete
                        .child(fileName)
                        .delete()
                        .addOnSuccessListener(aVoid -> {
                                    Toast.makeText(ImageActivity.this,
                                            "Existing image deleted ... ",
                                            Toast.LENGTH_SHORT)
                                            .show();

                                    Map<String, Object> childUpd = new HashMap<>();
                                    childUpd.put("logoUrl", "");
                                    try {
                                        mProfileRef.updateChildren(childUpd);
                                    } catch (Exception ex) {
                                        Log.d(TAG, "Error updating signature img meta data " + ex);
                                        Toast.makeText(ImageActivity.this, "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                        )
                        .addOnFailureListener(e ->
                                Toast.makeText(ImageActivity.this,
                                        "Error deleting old file ... ",
                                        Toast.LENGTH_SHORT)
                                        .show());

            }
        }
    }

    /**
     * Clearing the resource drops the previous preview; INVISIBLE keeps the view's layout space so
     * the screen does not shift during the upload.
     */
    private void hideDownloadUI() {
        mImageView.setImageResource(0);
        mImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads straight from the upload's storage reference rather than a download URL, so it does
     * not depend on the URL request.
     */
    private void showDownloadUI() {
        mImageView.setVisibility(View.VISIBLE);


        if (sourceActivity.equals("signature")) {
            GlideApp.with(this)
                    .load(mImageRef)
                    .apply(new RequestOptions()
                            .override(250, 75))
                    .transition(withCrossFade())
                    .into(mImageView);
        }

        if (sourceActivity.equals("logo")) {
            GlideApp.with(this)
                    .load(mImageRef)
                    .apply(new RequestOptions()
                            .override(150, 150))
                    .transition(withCrossFade())
                    .into(mImageView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, ImageActivity.this);
    }

    /**
     * Left empty because the annotated choosePhoto handles the granted case.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial opens the dialog leading to app settings; after an ordinary
        // denial the button can simply ask again.
        if (EasyPermissions.somePermissionPermanentlyDenied(ImageActivity.this, Collections.singletonList(PERMS))) {
            new AppSettingsDialog.Builder(ImageActivity.this)
                    .build()
                    .show();
        }
    }

}
