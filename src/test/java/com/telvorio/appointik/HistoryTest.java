/*
 * Drives the appointment history screens through Robolectric, using data seeded with the static
 * helpers of AppointmentsTest and Clinic. The first test seeds recent and archived appointments
 * and opens both history views from patient details. It checks their rows, the CSV export and its
 * share intent, then restores and deletes archived entries. The second test runs the yearly
 * archive from the utilities screen and checks which keys moved. The third signs out and expects
 * the utilities screen to close, while the private helpers read and click rows of the list that
 * both history views share.
 */
package com.telvorio.appointik;

import static com.telvorio.appointik.AppointmentsTest.appointment;
import static com.telvorio.appointik.AppointmentsTest.clickDialog;
import static com.telvorio.appointik.AppointmentsTest.clinic;
import static com.telvorio.appointik.AppointmentsTest.date;
import static com.telvorio.appointik.AppointmentsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointik.models.Appointment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** A patient's appointment history (recent and archived), its CSV export, and the yearly archive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    private static ListView rows(AppointmentsHistory history) {
        return history.findViewById(R.id.list);
    }

    private static String rowDate(AppointmentsHistory history, int row) {
        // Casts the adapter item to Appointment and returns its stored date string. The tests
        // compare it with date(day(offset, 0, 0)) although the appointments were booked at 9:00 or
        // 23:57, so the stored value holds the day alone.
        return ((Appointment) rows(history).getAdapter().getItem(row)).getDate();
    }

    private static void clickRow(AppointmentsHistory history, int row) {
        // Clicks the child view at the given index, passing the index as both position and id, so
        // the row must already be laid out in the list.
        rows(history).performItemClick(rows(history).getChildAt(row), row, row);
        Clinic.idle();
    }

    @Test
    public void historyShowsRecentAndOldAppointmentsWithRestoreDeleteAndCsv() throws Exception {
        AppointmentsTest.installApps();
        String uid = clinic("history@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        // Patient p1 gets a1 ten days back and a2 today at 23:57, and p2 gets a3; the recent
        // history opened below shows only p1's two, newest first.
        appointment(uid, "a1", "p1", day(-10, 9, 0), "No", 0);
        Clinic.user(uid).child("appointments").child("a1").child("diagnosis").setValue("Viral fever, mild");
        appointment(uid, "a2", "p1", day(0, 23, 57), "No", 0);
        appointment(uid, "a3", "p2", day(-5, 9, 0), "No", 0);
        // o1 (500 days back) and o2 (450 days back) are created as status-1 appointments, copied
        // under oldappointments and removed from appointments, so they exist only in the archive.
        for (String key : new String[]{"o1", "o2"}) {
            Appointment old = appointment(uid, key, "p1", day(key.equals("o1") ? -500 : -450, 9, 0), "No", 1);
            Clinic.user(uid).child("oldappointments").child(key).setValue(old);
            Clinic.user(uid).child("appointments").child(key).removeValue();
        }
        // The "Patient details" popup item on main row 0 opens the details of the patient whose
        // history is checked below.
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Patient details");
        PatientDetails details = Clinic.start(PatientDetails.class, shadowOf(main).getNextStartedActivity());

        details.findViewById(R.id.appointments_history_view).performClick();
        AppointmentsHistory recent = Clinic.start(AppointmentsHistory.class, shadowOf(details).getNextStartedActivity());
        Screens.save(recent, "appointments_history");
        assertEquals(2, rows(recent).getAdapter().getCount());
        assertEquals(date(day(0, 0, 0)), rowDate(recent, 0));
        assertEquals(date(day(-10, 0, 0)), rowDate(recent, 1));
        // Keeps the latest popup from before the row click; the assertSame after it shows that
        // tapping a recent row opens no new popup.
        PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickRow(recent, 0);
        assertSame(shown, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        shadowOf(recent).clickMenuItem(R.id.action_csv);
        Clinic.idle();
        File csv = new File(recent.getExternalCacheDir(), "Appointik/Appointments_History.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line for each of p1's two recent appointments.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("\"Patient Name\",\"Patient Mobile No.\",\"Reference No.\",\"Appointment Date\""));
        assertTrue(lines.get(1), lines.get(1).startsWith("\"Ravi Kumar\",\"09811111111\",\"R-1\","));
        for (String line : lines) {
            // Splitting on the quote-comma-quote separator with limit -1 keeps trailing empty
            // fields, so every line, header included, must have 19 fields. The diagnosis "Viral
            // fever, mild" holds a comma yet stays one quoted field.
            assertEquals(line, 19, line.split("\",\"", -1).length);
        }
        assertTrue(lines.toString(), lines.toString().contains("\"Viral fever, mild\""));
        // The started activity is a chooser whose EXTRA_INTENT carries the ACTION_SEND intent. Its
        // stream is the provider URI for the exported file, and the read-grant flag lets the
        // receiving app open that URI.
        Intent share = shadowOf(recent).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("content://com.telvorio.appointik.provider/appointik/Appointments_History.csv"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        details.findViewById(R.id.appointments_history_old_view).performClick();
        Intent oldIntent = shadowOf(details).getNextStartedActivity();
        // Keeps oldIntent so that the archived view can be started again after Restore finishes
        // this one.
        AppointmentsHistory old = Clinic.start(AppointmentsHistory.class, oldIntent);
        assertEquals(2, rows(old).getAdapter().getCount());
        // Row 0 is o2 (450 days back), which is newer than o1, so archived rows are also newest
        // first.
        assertEquals(date(day(-450, 0, 0)), rowDate(old, 0));
        clickRow(old, 0);
        Clinic.popupItem("Restore");
        assertTrue(old.isFinishing());
        // Restore moves o2: it is gone from oldappointments and present under appointments with
        // its date unchanged.
        assertNull(Clinic.read("users/" + uid + "/oldappointments/o2"));
        assertEquals(date(day(-450, 0, 0)), Clinic.read("users/" + uid + "/appointments/o2/date"));

        old = Clinic.start(AppointmentsHistory.class, oldIntent);
        assertEquals(1, rows(old).getAdapter().getCount());
        clickRow(old, 0);
        Clinic.popupItem("Delete");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(old.isFinishing());
        // Deleting o1, the last archived entry, leaves the whole oldappointments node absent.
        assertNull(Clinic.read("users/" + uid + "/oldappointments"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void utilitiesArchiveAppointmentsOlderThanAYear() {
        String uid = clinic("archive@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        // Offsets of 400 and 370 days lie beyond the one-year cut, while 360 days lies within it.
        // So x1 and x2 are archived, and x3 and today's x4 stay.
        appointment(uid, "x1", "p1", day(-400, 9, 0), "No", 1);
        appointment(uid, "x2", "p1", day(-370, 9, 0), "No", 1);
        appointment(uid, "x3", "p1", day(-360, 9, 0), "No", 1);
        appointment(uid, "x4", "p1", day(0, 23, 57), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_utils);
        AppointikUtils utils = Clinic.start(AppointikUtils.class, shadowOf(main).getNextStartedActivity());
        utils.findViewById(R.id.archive_appointments).performClick();
        Clinic.idle();

        assertEquals("2 oldest appointments archived.", ShadowToast.getTextOfLatestToast());
        // The key sets are compared as printed strings, so the check also depends on the order of
        // the map that Clinic.read returns.
        assertEquals("[x1, x2]", ((Map<String, Object>) Clinic.read("users/" + uid + "/oldappointments")).keySet().toString());
        assertEquals("[x3, x4]", ((Map<String, Object>) Clinic.read("users/" + uid + "/appointments")).keySet().toString());
    }

    @Test
    public void utilitiesCloseWithoutASignedInUser() {
        // With no user signed in, tapping archive makes the utilities screen finish instead of
        // archiving anything.
        FirebaseAuth.getInstance().signOut();
        AppointikUtils utils = Clinic.start(AppointikUtils.class, null);
        utils.findViewById(R.id.archive_appointments).performClick();
        Clinic.idle();
        assertTrue(utils.isFinishing());
    }
}
