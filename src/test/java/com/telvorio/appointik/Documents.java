package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telvorio.appointik.fragments.AppointmentsFragment;
import com.telvorio.appointik.models.Appointment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Clinic.idle();
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppointmentsFragment) {
                ListView list = ((AppointmentsFragment) fragment).requireView().findViewById(R.id.list);
                shadowOf(list).populateItems();
                list.performItemClick(list.getChildAt(0), 0, 0);
            }
        }
        Clinic.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        shadowOf(items).populateItems();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                Clinic.idle();
                return main;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Chooses the popup item TITLE and starts the screen it opens, with the intent the app sent. */
    static <T extends Activity> T open(String title, Class<T> type) {
        Intent intent = shadowOf(choose(title)).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Clinic.start(type, intent);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    /**
     * Installs an app that takes any shared file, so share choosers have a target. Also makes
     * FileProvider forget the folders it cached for an earlier test (each test has its own).
     */
    static void shareTarget() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The share the screen started last (through a chooser); null if it started none. */
    static Intent shared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The file a share sends: its stream Uri's file in the screen's Appointik cache folder. */
    static File sharedFile(Activity activity, Intent share) {
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        return new File(new File(activity.getExternalCacheDir(), "Appointik"), stream.getLastPathSegment());
    }
}
