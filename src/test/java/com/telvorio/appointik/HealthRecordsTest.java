/*
 * Tests one patient's health records through the app's screens: NewHealthRecord uploads a picture
 * chosen from a content picker, HealthRecords lists records and acts on them from a row popup, and
 * PhotoPreview shows a record through Glide, then prints and shares it. openRecords walks from
 * MainActivity's patients tab (index 1) through PatientDetails to HealthRecords. Stored objects
 * come back as file URIs, so uploads are compared byte for byte and deletions checked with
 * File.exists. Documents.shareTarget is called before the screens open, so an app is installed to
 * take shared files. picture and assertShows are package-level and reused by DoctorsTest for the
 * signature screen.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvorio.appointik.fragments.PatientsFragment;
import com.telvorio.appointik.models.HealthRecord;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** A patient's health records: upload, list, view (Glide), share (FileProvider), print, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthRecordsTest {

    /** A small picture in a file, as a gallery would hand it over. */
    static File picture(String name, int color) throws Exception {
        // A 60 by 40 bitmap filled with one colour and saved as JPEG at quality 90 in the app's
        // cache. Because JPEG is lossy, assertShows allows a small error per channel.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Runs the main thread while Glide works on its own threads until the image view shows a picture
     * and checks the picture's colour at its centre.
     */
    static void assertShows(ImageView view, int color) throws InterruptedException {
        // Polls at most 100 times. Each round sleeps 20 ms so Glide's threads can progress, then
        // runs 20 ms of main-looper work so its results are posted; that gives about two seconds
        // before the null check fails.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull("no image shown", view.getDrawable());
        Drawable drawable = view.getDrawable();
        if (drawable instanceof LayerDrawable) {
            // Glide's cross-fade: the picture is the top layer.
            drawable = ((LayerDrawable) drawable).getDrawable(((LayerDrawable) drawable).getNumberOfLayers() - 1);
        }
        // Draws the drawable at its intrinsic size and samples the centre pixel, away from any
        // edge effects.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel must be within 15 of the expected one; for Color.BLUE that accepts red and
        // green from 0 to 15 and blue from 240 to 255.
        assertTrue(Integer.toHexString(shown), Math.abs(Color.red(shown) - Color.red(color)) < 16
                && Math.abs(Color.green(shown) - Color.green(color)) < 16 && Math.abs(Color.blue(shown) - Color.blue(color)) < 16);
    }

    /** Patients tab, the patient's row, then Health records on the patient's details. */
    private static HealthRecords openRecords() {
        MainActivity main = Clinic.start(MainActivity.class, null);
        ListView patients = Clinic.tab(main, PatientsFragment.class, 1).requireView().findViewById(R.id.list);
        // Row 0 is the patient the calling test added.
        patients.performItemClick(null, 0, 0);
        PatientDetails details = Clinic.start(PatientDetails.class, Clinic.next(main, PatientDetails.class));
        details.findViewById(R.id.health_records_view).performClick();
        return Clinic.start(HealthRecords.class, Clinic.next(details, HealthRecords.class));
    }

    private static void clickRow(HealthRecords records, int position) throws Exception {
        // The click passes the child view at the position, so the row must already be laid out for
        // the popup to anchor.
        Screens.save(records, "health_records");
        ListView list = records.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void healthRecordIsUploadedListedViewedSharedPrintedAndDeleted() throws Exception {
        String uid = Clinic.withProfile("records@clinic.example", Clinic.profile(1, 0, 1, 0));
        // Records are stored under healthRecords/<patientKey>, using the key returned for the new
        // patient.
        String key = PatientsTest.addPatient(uid, PatientsTest.patient(5, "Kiran Rao", "9811111111", "active"));
        // An older record whose file URL points at nothing; with its earlier timestamp it sorts
        // first.
        Clinic.user(uid).child("healthRecords").child(key).child("old").setValue(
                new HealthRecord("old", key, "Kiran Rao", "9811111111", 1700000000000L, "Other", "Old letter", "file:///missing/old"));
        Documents.shareTarget();

        HealthRecords records = openRecords();
        records.findViewById(R.id.health_record_fab).performClick();
        NewHealthRecord form = Clinic.start(NewHealthRecord.class, Clinic.next(records, NewHealthRecord.class));
        form.findViewById(R.id.health_record_choose_button).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picker uses ACTION_GET_CONTENT; the picture's file Uri comes back as the result
        // data.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File scan = picture("scan.jpg", Color.RED);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scan)));
        Clinic.type(form, R.id.health_record_description, "Blood test");
        form.findViewById(R.id.file_type_prescription).performClick();
        Screens.save(form, "new_health_record");
        form.findViewById(R.id.health_record_save_button).performClick();
        Clinic.idle();
        assertTrue(form.isFinishing());

        Map<?, ?> stored = (Map<?, ?>) Clinic.read("users/" + uid + "/healthRecords/" + key);
        // Two records: the seeded one and the upload.
        assertEquals(2, stored.size());
        Map<?, ?> record = null;
        // The upload's key is generated, so its record is found by description.
        for (Object r : stored.values()) if ("Blood test".equals(((Map<?, ?>) r).get("fileDescription"))) record = (Map<?, ?>) r;
        assertEquals("Prescription", record.get("fileType"));
        assertEquals("Kiran Rao", record.get("patientName"));
        File object = new File(Uri.parse((String) record.get("photoUrl")).getPath());
        assertArrayEquals(Files.readAllBytes(scan.toPath()), Files.readAllBytes(object.toPath()));

        // Listed oldest first.
        ListView list = records.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Oldest first puts the seeded record at 0, so the upload is row 1 in the clicks below.
        assertEquals("Old letter", ((HealthRecord) list.getAdapter().getItem(0)).getFileDescription());
        assertTrue(Screens.texts(records).containsAll(java.util.Arrays.asList("Blood test", "Prescription", "Old letter")));

        // View: the image in PhotoPreview through Glide; print hands the shown view to the print service.
        clickRow(records, 1);
        Clinic.popupItem("View");
        Intent view = Clinic.next(records, PhotoPreview.class);
        assertEquals(record.get("photoUrl"), view.getStringExtra("url"));
        PhotoPreview preview = Clinic.start(PhotoPreview.class, view);
        assertShows(preview.findViewById(R.id.imageView), Color.RED);
        Screens.save(preview, "photo_preview");
        assertTrue(shadowOf(preview).clickMenuItem(R.id.action_print));
        assertTrue(ShadowPrintManager.adapter instanceof ViewPrintAdapter);
        // The print adapter must wrap the preview view itself; its private mView field is read by
        // reflection from the adapter ShadowPrintManager recorded.
        assertEquals(preview.findViewById(R.id.photo_preview_view), ReflectionHelpers.getField(ShadowPrintManager.adapter, "mView"));
        assertEquals(PrintAttributes.MediaSize.ISO_A6, ShadowPrintManager.attributes.getMediaSize());
        assertTrue(shadowOf(preview).clickMenuItem(R.id.action_share));
        Clinic.idle();
        // The share copies the picture to "Health Record.jpg" as image/jpeg, with the same bytes
        // as the original.
        assertArrayEquals(Files.readAllBytes(scan.toPath()), Documents.sharedFile(preview, "image/jpeg", "Health Record.jpg"));

        // Share from the list: the stored file through the FileProvider.
        clickRow(records, 1);
        Clinic.popupItem("Share");
        assertArrayEquals(Files.readAllBytes(scan.toPath()), Documents.sharedFile(records, "image/jpeg", "Health Record.jpg"));

        // Delete: the stored file and the record go.
        clickRow(records, 1);
        Clinic.popupItem("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        assertFalse(object.exists());
        // Only the seeded record is left, in the store and in the list.
        assertEquals(1, ((Map<?, ?>) Clinic.read("users/" + uid + "/healthRecords/" + key)).size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void recordNeedsImageAndDescriptionAndMissingFilesAreReported() throws Exception {
        String uid = Clinic.withProfile("records.rules@clinic.example", Clinic.profile(1, 0, 1, 0));
        String key = PatientsTest.addPatient(uid, PatientsTest.patient(6, "Sana Iqbal", "9822222222", "active"));
        // Two records for the same patient: one points at a file that does not exist, the other
        // has no URL at all. Their timestamps put the missing-file record at row 0 and the one
        // with no URL at row 1.
        Clinic.user(uid).child("healthRecords").child(key).child("gone").setValue(
                new HealthRecord("gone", key, "Sana Iqbal", "9822222222", 1700000000000L, "Other", "Lost scan", "file:///missing/gone"));
        Clinic.user(uid).child("healthRecords").child(key).child("bare").setValue(
                new HealthRecord("bare", key, "Sana Iqbal", "9822222222", 1700000001000L, "Other", "No file", null));
        Documents.shareTarget();
        HealthRecords records = openRecords();

        records.findViewById(R.id.health_record_fab).performClick();
        NewHealthRecord form = Clinic.start(NewHealthRecord.class, Clinic.next(records, NewHealthRecord.class));
        // Saving before choosing an image only shows a toast.
        form.findViewById(R.id.health_record_save_button).performClick();
        assertEquals("Choose an image first", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.health_record_choose_button).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        File vanished = picture("vanished.jpg", Color.BLUE);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(vanished)));
        form.findViewById(R.id.health_record_save_button).performClick();
        // With an image chosen, the description is the next check.
        assertEquals("Description is required!", ((TextView) form.findViewById(R.id.health_record_description)).getError());
        Clinic.type(form, R.id.health_record_description, "X-ray");
        // The picture is deleted after it was chosen, so the upload fails. The button is enabled
        // again and the form stays open.
        assertTrue(vanished.delete());
        form.findViewById(R.id.health_record_save_button).performClick();
        Clinic.idle();
        assertEquals("Upload failed. Try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.health_record_save_button).isEnabled());
        assertFalse(form.isFinishing());

        // A record whose stored file is gone: sharing reports it, and deleting keeps the record.
        clickRow(records, 0);
        Clinic.popupItem("Share");
        // Sharing a record whose file is missing reports it with a toast.
        assertEquals("File not found ... ", ShadowToast.getTextOfLatestToast());
        clickRow(records, 0);
        Clinic.popupItem("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        // Deleting fails on the missing file, and the record stays in the store.
        assertEquals("Error deleting file ... ", ShadowToast.getTextOfLatestToast());
        assertNotNull(Clinic.read("users/" + uid + "/healthRecords/" + key + "/gone"));
        // A record with no file: Share does nothing.
        clickRow(records, 1);
        Clinic.popupItem("Share");
        // A record with no URL starts no chooser when shared.
        assertNull(Clinic.nextAction(records, Intent.ACTION_CHOOSER));
    }
}
