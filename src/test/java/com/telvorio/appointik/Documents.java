package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvorio.appointik.models.Appointment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for an appointment's documents: a visit recorded today, the main screen's appointment
 * popup that opens their screens, and the files those screens share.
 */
final class Documents {

    private Documents() {
    }

    /** A visit recorded today for Ravi Kumar with Dr Meera Shah; callers fill in the rest. */
    static Appointment recorded() {
        Appointment a = new Appointment();
        a.setAppointmentStatus(1);
        a.setPatientKey("quick");
        a.setPatientName("Ravi Kumar");
        a.setMobileNumber("9800000002");
        a.setGender(1);
        a.setPatientNumber(7);
        a.setAge(40);
        a.setDoctorName("Dr Meera Shah");
        a.setTimeInMillis(System.currentTimeMillis());
        a.setDate("17 Dec 26");
        a.setTime("10:30 AM");
        a.setReason("Fever");
        return a;
    }

    /** Writes the appointment under users/UID/appointments and returns its key. */
    static String save(String uid, Appointment appointment) {
        String key = Clinic.user(uid).child("appointments").push().getKey();
        appointment.setAppointmentKey(key);
        Clinic.user(uid).child("appointments").child(key).setValue(appointment);
        Clinic.idle();
        return key;
    }

    /** Opens the main screen, clicks today's first appointment and then the popup item TITLE. */
    static MainActivity choose(String title) {
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, title);
        return main;
    }

    /** Chooses the popup item TITLE and starts the screen it opens, with the intent the app sent. */
    static <T extends Activity> T open(String title, Class<T> type) {
        Intent intent = shadowOf(choose(title)).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Clinic.start(type, intent);
    }

    /** The texts of a table row's cells. */
    static List<String> cells(View row) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            cells.add(((TextView) ((ViewGroup) row).getChildAt(i)).getText().toString());
        }
        return cells;
    }

    /** A small picture saved as a PNG file (a logo or signature); returns its file: Uri. */
    static String image(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(21, 101, 192));
        File file = File.createTempFile(name, ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /** Installs an app that takes any shared file, so share choosers have a target. */
    static void shareTarget() throws Exception {
        Clinic.installApp(Intent.ACTION_SEND, null, "*/*");
    }

    /**
     * The file the screen has just shared as TYPE through a chooser, read through its content URI;
     * it is NAME in the external cache's Appointik folder.
     */
    static byte[] sharedFile(Activity activity, String type, String name) throws IOException {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.telvorio.appointik.provider/appointik/" + Uri.encode(name), uri.toString());
        assertTrue(new File(activity.getExternalCacheDir(), "Appointik/" + name).exists());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
