/*
 * Shows one image, whose URL comes from the launching intent's "url" extra, in a zoomable
 * PhotoView loaded by Glide, and offers print and share actions from the options menu. Printing
 * renders the photo_preview_view layout through ViewPrintAdapter on A6 colour paper at 300 by 300
 * dpi with no margins. Sharing downloads the image from Firebase Storage into the external cache
 * and passes a FileProvider URI to a share chooser. onCreate must run first, since it sets
 * photoURL and the storage root reference that sharing uses.
 */
package com.telvorio.appointik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import java.io.File;
import java.util.Objects;

public class PhotoPreview extends AppCompatActivity {

    private static final String TAG = "PhotoPreview";
    private FirebaseStorage mFirebaseStorage;
    private StorageReference mStorageReference;
    private String photoURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_preview);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null){
            // When the intent carries no extras, photoURL stays null.
            photoURL = (String) bundle.get("url");
        }

        PhotoView imageView = findViewById(R.id.imageView);
        Glide.with(this).load(photoURL).into(imageView);

        mFirebaseStorage = FirebaseStorage.getInstance();
        mStorageReference = mFirebaseStorage.getReference();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_preview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                shareHealthRecord();
                return true;

            case R.id.action_print:
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                        .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // The adapter gets the whole preview layout rather than only the image view, so
                // everything in that layout is printed.
                printManager.print("print_any_view_job_name", new ViewPrintAdapter(this, findViewById(R.id.photo_preview_view)), attributes);
                return true;

            default:
                // Menu ids not handled here go to the superclass, which returns false for items it
                // does not handle.
                return super.onOptionsItemSelected(item);
        }
    }

    private void shareHealthRecord() {
        Toast.makeText(this, "Downloading file. Wait... ", Toast.LENGTH_SHORT).show();
        Uri uri = Uri.parse(photoURL);
        // The storage object is looked up directly under the root by the URL's last path segment
        // alone, and requireNonNull throws if the URL has no path segment.
        StorageReference storageRef = mStorageReference.child(Objects.requireNonNull(uri.getLastPathSegment()));

        File dir = new File(getExternalCacheDir(), "Appointik");
        dir.mkdirs();
        File localFile = new File(dir, "Health Record.jpg");
        // Each share writes to the same fixed file name, so the old copy is removed and the cache
        // holds only the latest download.
        if (localFile.exists()) localFile.delete();

        storageRef.getFile(localFile).addOnSuccessListener(taskSnapshot -> {
            Uri imageUri;
            // This rebuilds the same path as localFile, and the authority, the package name plus
            // ".provider", must match the app's FileProvider declaration.
            File imageFile = new File(getExternalCacheDir(), "/Appointik/Health Record.jpg");
            imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);

            if (imageFile.exists()) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.putExtra(Intent.EXTRA_SUBJECT, "Patient Health Record");
                share.putExtra(Intent.EXTRA_TEXT, "Patient Health Record attached.");
                // The chooser opens only when some app accepts ACTION_SEND for image/jpeg;
                // otherwise the download finishes without any message.
                if (share.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(share, "Share Health Record using"));
                }
            }
        }).addOnFailureListener(exception -> Toast.makeText(this, "File not found ... ", Toast.LENGTH_SHORT).show());
    }
}
