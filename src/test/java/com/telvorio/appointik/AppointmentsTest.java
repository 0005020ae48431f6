/*
 * Drives the Appointments tab and the booking, rescheduling, cancelling and resending screens
 * under Robolectric. Each test seeds a clinic through clinic(), starts activities with
 * Clinic.start and works their views. It then calls Clinic.idle() so pending work and database
 * listeners finish before it checks stored values, toasts, dialogs, started intents and the
 * messages the GatewayServer received. A fresh gateway is started before and stopped after every
 * test, and apps for the SMS, link, calendar and share intents the screens start are registered
 * each time. The static helpers are package-visible for the other test classes.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointik.fragments.AppointmentsFragment;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.models.FrequentDiagnosis;
import com.telvorio.appointik.models.FrequentReason;
import com.telvorio.appointik.models.FrequentTreatment;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.WebRequest;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.GatewayServer;

/**
 * The Appointments tab, booking (SelectPatient -> NewAppointment, QuickAppointment), the
 * appointment popup and the notices each plan sends. Helpers here are shared with VisitTest and
 * HistoryTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppointmentsTest {

    /**
     * Mobile of patient p1 with a leading 0; the SMS-app and chat notices expect it as +91 or 91
     * followed by the remaining ten digits.
     */
    static final String RAVI = "09811111111";
    /**
     * gateway.messages() lists each received request as its path, a space and the rest, which the
     * route tests split on the first space.
     */
    private GatewayServer gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayServer.start();
        installApps();
    }

    @After
    public void stopGateway() throws Exception {
        gateway.stop();
    }

    /** A signed-in clinic with patients, doctors and frequent terms. */
    static String clinic(String email, Profile profile) {
        // Clinic.withProfile returns the clinic's uid, and every later write in this helper goes
        // under that user's node.
        String uid = Clinic.withProfile(email, profile);
        // p1 carries the mobile in RAVI, an email and the reference R-1; p2 has only a mobile.
        Clinic.user(uid).child("patients/p1").setValue(new Patient("p1", "active", 1L, "Ravi Kumar", 2, "", 1, 34, 0, 0, 0L,
                170, 70, 0, RAVI, "", "ravi@mail.example", "R-1", "", "Pune", "", "", "", "", "", null));
        Clinic.user(uid).child("patients/p2").setValue(new Patient("p2", "active", 1L, "Asha Rao", 1, "", 2, 30, 0, 0, 0L,
                160, 55, 0, "9833333333", "", "", "", "", "", "", "", "", "", "", null));
        // The tests rely on doctor spinner indexes 1 and 2 and on consultant spinner index 1, so
        // these entries set what those indexes hold.
        Clinic.user(uid).child("doctors/d1").setValue(new Doctor("d1", "Dr Mehta", "9822222222", "", "", "", "", "", "", ""));
        Clinic.user(uid).child("doctors/d2").setValue(new Doctor("d2", "Dr Bose", "9822222223", "", "", "", "", "", "", ""));
        Clinic.user(uid).child("consultants/c1").setValue(new Doctor("c1", "Dr Iyer", "9844444444", "", "", "", "", "", "", ""));
        Clinic.user(uid).child("frequentTerms/reasons/r1").setValue(new FrequentReason("r1", "Fever and cold"));
        Clinic.user(uid).child("frequentTerms/treatments/t1").setValue(new FrequentTreatment("t1", "Dressing", 150));
        Clinic.user(uid).child("frequentTerms/diagnosis/g1").setValue(new FrequentDiagnosis("g1", "Viral fever"));
        // Lets the writes land before the caller starts any screen that reads them.
        Clinic.idle();
        return uid;
    }

    /** The phone's SMS app, browser/WhatsApp, calendar and share targets. */
    static void installApps() throws Exception {
        // Handlers for smsto sends, https views, content inserts and shares of any type, the four
        // kinds of intent the notices and the calendar step start.
        Clinic.installApp(Intent.ACTION_SENDTO, "smsto", null);
        Clinic.installApp(Intent.ACTION_VIEW, "https", null);
        Clinic.installApp(Intent.ACTION_INSERT, "content", null);
        Clinic.installApp(Intent.ACTION_SEND, null, "*/*");
    }

    /** Today plus the given days, at hh:mm:30. */
    static Calendar day(int days, int hour, int minute) {
        // Starts from the real current time, so results depend on the day the test runs; tests
        // compare against date() of the same Calendar rather than fixed strings.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // A seconds value of 30 keeps times off minute boundaries, which is why several checks
        // compare timeInMillis divided by 60000.
        c.set(Calendar.SECOND, 30);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String date(Calendar c) {
        // Day, short month and two-digit year in US English, the format the saved date field and
        // the notice texts use in these tests.
        return new SimpleDateFormat("dd MMM yy", Locale.US).format(c.getTime());
    }

    /** An appointment as NewAppointment writes it, for Ravi Kumar unless the key says otherwise. */
    static Appointment appointment(String uid, String key, String patientKey, Calendar at, String online, int status) {
        // The arguments the tests vary are the key, the status (1 cannot be cancelled and shows
        // the status icon in the day list), patientKey, the time with its date and hh:mm a text,
        // and the online flag "Yes" or "No"; the reason Checkup is what the reschedule test
        // expects prefilled.
        Appointment a = new Appointment(key, status, 0, 7, patientKey, "Ravi Kumar", RAVI, "ravi@mail.example", "R-1",
                "Pune", 1, 2, "", 34, 0, 0, 170, 70, 0, "Dr Mehta", "", at.getTimeInMillis(), date(at),
                new SimpleDateFormat("hh:mm a", Locale.US).format(at.getTime()), online, "Checkup", "", "", "", "", "",
                "", "", "", "", "", "", null, null, 0, 0, 0, 0, 0, "IN", "\u20B9", "", false, "", "", "", "", "",
                "Get well soon");
        Clinic.user(uid).child("appointments").child(key).setValue(a);
        Clinic.idle();
        return a;
    }

    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so the button's handler and any writes it starts finish before the caller asserts.
        Clinic.idle();
    }

    /** The intents an activity started, oldest first (the chooser's target in place of the chooser). */
    static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity hands back the newest intent first and removes it; inserting each
        // at index 0 puts them back in start order, and the queue is left empty so a later call
        // sees only newer intents.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A chooser is replaced by the intent it wraps so callers can check the target's data
            // directly.
            intents.add(0, Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i);
        }
        return intents;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> onlyAppointment(String uid) {
        Map<String, Object> all = (Map<String, Object>) Clinic.read("users/" + uid + "/appointments");
        // The map itself is the failure message, so every stored appointment is shown when the
        // count is not 1.
        assertEquals(String.valueOf(all), 1, all.size());
        return (Map<String, Object>) all.values().iterator().next();
    }

    /** FAB -> SelectPatient (search) -> NewAppointment for Asha Rao; returns the intent the app sends. */
    private Intent selectAsha(MainActivity main) {
        main.findViewById(R.id.appointments_fab).performClick();
        // Clinic.start builds SelectPatient from the intent the FAB click just started, so nothing
        // may start another activity in between.
        SelectPatient select = Clinic.start(SelectPatient.class, shadowOf(main).getNextStartedActivity());
        ((SearchView) select.findViewById(R.id.search_patient)).setQuery("asha", false);
        Clinic.idle();
        ListView list = select.findViewById(R.id.list);
        // The search for "asha" must leave exactly one row before row 0 is clicked.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Picking a patient finishes SelectPatient and starts the booking screen; that intent is
        // returned for the caller to start.
        assertTrue(select.isFinishing());
        return shadowOf(select).getNextStartedActivity();
    }

    /** Books a future appointment for Asha three days on at 10:30 with Dr Mehta. */
    private NewAppointment bookFuture(Intent intent) {
        // Each call opens a new booking screen from the same intent, so the route test books once
        // per route.
        NewAppointment book = Clinic.start(NewAppointment.class, intent);
        ((Spinner) book.findViewById(R.id.doctor_spinner)).setSelection(2);
        ((RadioButton) book.findViewById(R.id.radio_future)).setChecked(true);
        // day(3, 10, 30) lies three days ahead; pickTime then sets only the hour and minute.
        Clinic.pickDate(book, R.id.new_appointment_date, day(3, 10, 30));
        Clinic.pickTime(book, R.id.new_appointment_time, 10, 30);
        Clinic.type(book, R.id.new_appointment_reason_edittext, "Fever and cold");
        book.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();
        return book;
    }

    @Test
    public void dayListShowsThatDaysAppointmentsByTime() throws Exception {
        String uid = clinic("day.list@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        // Added out of time order (11:00, 09:00, 10:00) so the list must sort them; a1 has status
        // 1 and a2 is online.
        appointment(uid, "a3", "p1", day(0, 11, 0), "No", 0);
        appointment(uid, "a1", "p1", day(0, 9, 0), "No", 1);
        appointment(uid, "a2", "p1", day(0, 10, 0), "Yes", 0);
        // b1 tomorrow and c1 yesterday must not count toward today.
        appointment(uid, "b1", "p1", day(1, 12, 0), "No", 0);
        appointment(uid, "c1", "p1", day(-1, 12, 0), "No", 0);
        // c2 sits exactly at yesterday's 00:00:00.000, with the seconds reset from the 30 that
        // day() sets, the boundary the previous-day check covers.
        Calendar midnight = day(-1, 0, 0);
        midnight.set(Calendar.SECOND, 0);
        appointment(uid, "c2", "p1", midnight, "No", 0);
        // A request carrying this clinic's email, written straight under patientInfoWeb, feeds the
        // web request counter.
        FirebaseDatabase.getInstance().getReference().child("patientInfoWeb/wr-day").setValue(new WebRequest("wr-day", "day.list@clinic.example",
                "Web Patient", "9877777777", "", "Male", 40, "", 0L, "No", "Cough", 0L));
        MainActivity main = Clinic.start(MainActivity.class, null);
        View tab = Clinic.tab(main, AppointmentsFragment.class, 0).requireView();
        Screens.save(main, "appointments_day");

        // Only today's three appointments are counted.
        assertEquals("3", Clinic.text(tab, R.id.appointments_count_view));
        ListView list = tab.findViewById(R.id.list);
        String[] times = {"09:00 AM", "10:00 AM", "11:00 AM"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(times[i], Clinic.text(row, R.id.app_list_time));
            // Only row 0, 09:00 with status 1, shows the status image; the other rows hide it as
            // INVISIBLE, which keeps its space in the layout.
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.app_status_image).getVisibility());
            // Row 1 is a2 at 10:00, the only online appointment, so only it is labelled Online.
            assertEquals(i == 1 ? "Online" : "", Clinic.text(row, R.id.app_list_oc));
        }

        // The next day holds only b1 at 12:00 PM, and the header shows that day as EEE, MMM dd.
        tab.findViewById(R.id.next_date_view).performClick();
        Clinic.idle();
        assertEquals(new SimpleDateFormat("EEE, MMM dd", Locale.US).format(day(1, 0, 0).getTime()),
                Clinic.text(tab, R.id.selected_date_view));
        assertEquals("1", Clinic.text(tab, R.id.appointments_count_view));
        assertEquals("12:00 PM", ((TextView) list.getChildAt(0).findViewById(R.id.app_list_time)).getText().toString());
        tab.findViewById(R.id.prev_date_view).performClick();
        tab.findViewById(R.id.prev_date_view).performClick();
        Clinic.idle();
        // The day before also lists its 00:00:00.000 appointment.
        assertEquals("2", Clinic.text(tab, R.id.appointments_count_view));
        // Picking a date on the header jumps straight back to today.
        Clinic.pickDate(main, R.id.selected_date_view, day(0, 0, 0));
        assertEquals("3", Clinic.text(tab, R.id.appointments_count_view));

        TextView webRequests = tab.findViewById(R.id.wr_count_view);
        // The counter shows a space, # and the number of requests, and clicking it opens
        // WebRequests.
        assertEquals(" #1", webRequests.getText().toString());
        webRequests.performClick();
        assertEquals(WebRequests.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void walkInBookingFromSelectPatientTakesTheNextReceiptNumber() throws Exception {
        String uid = clinic("walk.in@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 1));
        MainActivity main = Clinic.start(MainActivity.class, null);
        main.findViewById(R.id.appointments_fab).performClick();
        SelectPatient select = Clinic.start(SelectPatient.class, shadowOf(main).getNextStartedActivity());
        Screens.save(select, "select_patient");
        ListView patients = select.findViewById(R.id.list);
        assertEquals("Ravi Kumar", ((Patient) patients.getAdapter().getItem(0)).getPatientName());
        ((Spinner) select.findViewById(R.id.sortby_spinner)).setSelection(1);
        Clinic.idle();
        // Sort spinner index 1 puts p2 first, while the default order starts with p1.
        assertEquals("Asha Rao", ((Patient) patients.getAdapter().getItem(0)).getPatientName());
        Intent intent = selectAsha(main);
        assertEquals("selectpatient", intent.getStringExtra("source"));
        assertEquals("p2", intent.getStringExtra("patientkey"));

        NewAppointment book = Clinic.start(NewAppointment.class, intent);
        Screens.save(book, "new_appointment");
        assertTrue(((RadioButton) book.findViewById(R.id.radio_walk_in)).isChecked());
        Spinner doctors = book.findViewById(R.id.doctor_spinner);
        // The doctor at index 2 is d1 and the consultant at index 1 is c1; the frequent reasons
        // become the reason field's suggestions.
        assertEquals("Dr Mehta", doctors.getAdapter().getItem(2));
        assertEquals("Dr Iyer", ((Spinner) book.findViewById(R.id.consultant_spinner)).getAdapter().getItem(1));
        assertEquals("Fever and cold", ((AutoCompleteTextView) book.findViewById(R.id.new_appointment_reason_edittext))
                .getAdapter().getItem(0));
        // With no date picked, the booking stays a walk-in.
        doctors.setSelection(2);
        ((RadioButton) book.findViewById(R.id.oc_radio_yes)).setChecked(true);
        book.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();

        assertEquals("Appointment scheduled ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(book.isFinishing());
        Map<String, Object> saved = onlyAppointment(uid);
        // The profile starts at receipt number 100, so the first booking takes 101 and the profile
        // is raised to match.
        assertEquals(101L, saved.get("receiptNumber"));
        assertEquals("Asha Rao", saved.get("patientName"));
        assertEquals("p2", saved.get("patientKey"));
        assertEquals("Dr Mehta", saved.get("doctorName"));
        assertEquals("Yes", saved.get("onlineConsultation"));
        assertEquals(101L, Clinic.profileValue("receiptNumber"));
        // A walk-in sends no notices.
        assertEquals(0L, Clinic.profileValue("smsCount"));
        assertTrue(started(book).isEmpty());
    }

    @Test
    public void futureBookingSendsTheNoticesTheSwitchesAskFor() throws Exception {
        String uid = clinic("future@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 1));
        // The slot day(3, 10, 30) is used both for an existing appointment and for the new
        // booking.
        Calendar slot = day(3, 10, 30);
        appointment(uid, "taken", "p1", slot, "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        NewAppointment book = Clinic.start(NewAppointment.class, selectAsha(main));
        ((Spinner) book.findViewById(R.id.doctor_spinner)).setSelection(2);
        ((Spinner) book.findViewById(R.id.consultant_spinner)).setSelection(1);
        Clinic.idle();
        ((CheckBox) book.findViewById(R.id.consultant_notify_checkbox)).setChecked(true);
        ((RadioButton) book.findViewById(R.id.radio_future)).setChecked(true);
        Clinic.pickDate(book, R.id.new_appointment_date, slot);
        Clinic.pickTime(book, R.id.new_appointment_time, slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE));
        // The existing appointment at the same slot is reported before saving, and saving still
        // goes ahead.
        assertEquals("1 appointment(s) found at this slot!",
                Clinic.text(book, R.id.new_appointment_duplicates));
        book.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();

        String when = date(slot) + ", 10:30 AM";
        // Three gateway messages are expected: the patient's confirmation, the day-before reminder
        // and the consultant's notice that the ticked checkbox asks for.
        String all = Clinic.messages(gateway, "", 3).toString();
        // The confirmation goes as a mobiles= request and the reminder as a numbers= one; the
        // texts carry the clinic name and contact number from the profile.
        assertTrue(all, all.contains("/msg91 authkey=YOUR_MSG91_AUTH_KEY&mobiles=9833333333&message=Dear Asha Rao, your "
                + "appointment at Sunrise Clinic on " + when + " has been confirmed. Please call 9800000001 for any changes. RMARKS"));
        assertTrue(all, all.contains("numbers=9833333333&message=Dear Asha Rao, this is a reminder for your appointment"));
        assertTrue(all, all.contains("numbers=9844444444&message=Dear Dr Iyer, you have appointment(s) at Sunrise Clinic on "
                + date(slot) + ", starting from 10:30 AM."));
        // Each gateway SMS costs one credit, so three sends take 100 credits to 97 and smsCount to
        // 3.
        assertEquals(3L, Clinic.profileValue("smsCount"));
        assertEquals(97L, Clinic.profileValue("creditsAvailable"));
        // The chat notice is the first started intent, addressed to 91 followed by p2's ten-digit
        // mobile.
        Intent whatsApp = started(book).get(0);
        assertTrue(whatsApp.getDataString(), Uri.decode(whatsApp.getDataString()).startsWith("https://wa.me/919833333333?text=Dear Asha Rao, "
                + "your appointment at Sunrise Clinic on "));

        // The positive button of the follow-up dialog starts a calendar insert for a result.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent event = shadowOf(book).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // Begin times are compared in whole minutes, since the slot's 30 seconds need not survive
        // the pickers.
        assertEquals(slot.getTimeInMillis() / 60000, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 60000);
        shadowOf(book).receiveResult(event, Activity.RESULT_OK, null);
        Clinic.idle();
        List<Intent> after = started(book);
        // After the calendar result the screen returns to MainActivity, the last intent started.
        assertEquals(MainActivity.class.getName(), after.get(after.size() - 1).getComponent().getClassName());
    }

    @Test
    public void bookingSmsGoesTheWayThePlanSays() throws Exception {
        String uid = clinic("sms.routes@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 0, 0));
        Intent intent = selectAsha(Clinic.start(MainActivity.class, null));
        // plan, country, credits -> gateway paths (patient SMS, day-before reminder), SMS-app intent
        Object[][] routes = {
                {0, "IN", 100, "/msg91 /sms", false},
                {2, "IN", 100, "/msg91 /sms", false},
                {3, "IN", 100, "", true},
                {4, "IN", 100, "/sms", true},
                {1, "GB", 100, "", true},
                {1, "IN", 0, "", false},
        };
        // The same clinic, patient and intent are reused; only plan, country code and credits
        // change between bookings, and each booking adds another appointment.
        for (Object[] route : routes) {
            Clinic.user(uid).child("profile/plan").setValue(route[0]);
            Clinic.user(uid).child("profile/countryNameCode").setValue(route[1]);
            Clinic.user(uid).child("profile/creditsAvailable").setValue(route[2]);
            // Counting messages before each booking isolates the ones that booking caused.
            int before = gateway.messages().size();
            NewAppointment book = bookFuture(intent);
            String expected = (String) route[3];
            List<String> paths = new ArrayList<>();
            // The expected count is the number of space-separated paths: "/msg91 /sms" gives 2,
            // while "".split(" ") yields one empty string, so 1 is subtracted for an empty entry
            // to give 0.
            for (String m : Clinic.messages(gateway, "", before + expected.split(" ").length - (expected.isEmpty() ? 1 : 0)).subList(before,
                    gateway.messages().size())) {
                // Only the path before the first space is kept, and sorting makes the order of the
                // two sends irrelevant.
                paths.add(m.substring(0, m.indexOf(' ')));
            }
            paths.sort(String::compareTo);
            assertEquals("plan " + route[0], expected, String.join(" ", paths));
            List<Intent> apps = started(book);
            // The fifth column says whether the phone's SMS app was asked to send; for plan 1 with
            // GB that is the only route used.
            assertEquals("plan " + route[0], route[4], !apps.isEmpty());
            if (!apps.isEmpty()) {
                // The SMS-app intent uses +91 before the ten-digit mobile, on the GB route as
                // well.
                assertEquals("smsto:+919833333333", apps.get(0).getDataString());
                assertTrue(apps.get(0).getStringExtra("sms_body").startsWith("Dear Asha Rao, your appointment at Sunrise Clinic"));
            }
        }
        // The last route, with 0 credits, sends nothing and leaves this toast.
        assertEquals("Error! Check available credits & Validity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredPlanRefusesBookings() throws Exception {
        Profile expired = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 0, 0);
        // A planEndDate one second in the past makes the plan expired by the time of saving.
        expired.setPlanEndDate(System.currentTimeMillis() - 1000);
        String uid = clinic("expired@clinic.example", expired);
        MainActivity main = Clinic.start(MainActivity.class, null);
        NewAppointment book = Clinic.start(NewAppointment.class, selectAsha(main));
        book.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();
        assertEquals("Plan validity has expired! Please renew.", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.quick_appointment);
        QuickAppointment quick = Clinic.start(QuickAppointment.class, shadowOf(main).getNextStartedActivity());
        Clinic.type(quick, R.id.new_appointment_name_view, "Meena Joshi");
        Clinic.type(quick, R.id.new_appointment_mobile_view, "9855555555");
        quick.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();
        assertEquals("Plan validity has expired! Please renew.", ShadowToast.getTextOfLatestToast());
        // Neither screen writes an appointment, raises the receipt number above 100 or sends an
        // SMS.
        assertNull(Clinic.read("users/" + uid + "/appointments"));
        assertEquals(100L, Clinic.profileValue("receiptNumber"));
        assertEquals(0L, Clinic.profileValue("smsCount"));
    }

    @Test
    public void quickAppointmentNeedsNameAndMobileAndCanRegisterThePatient() throws Exception {
        String uid = clinic("quick@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 0, 0));
        MainActivity main = Clinic.start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.quick_appointment);
        Intent intent = shadowOf(main).getNextStartedActivity();
        QuickAppointment quick = Clinic.start(QuickAppointment.class, intent);
        Screens.save(quick, "quick_appointment");
        TextView name = quick.findViewById(R.id.new_appointment_name_view);
        TextView mobile = quick.findViewById(R.id.new_appointment_mobile_view);
        View save = quick.findViewById(R.id.appointment_save_button);
        name.setText("Al");
        save.performClick();
        // Two letters fall short of the minimum of three, so the name field gets an error and
        // nothing is saved.
        assertEquals("Name is required, at least 3 characters!", String.valueOf(name.getError()));
        name.setText("Meena Joshi");
        mobile.setText("9855");
        save.performClick();
        // Four digits fall short of the minimum of five.
        assertEquals("Mobile No. is required, at least 5 digits!", String.valueOf(mobile.getError()));
        assertNull(Clinic.read("users/" + uid + "/appointments"));
        mobile.setText("9855555555");
        ((CheckBox) quick.findViewById(R.id.new_patient_checkbox)).setChecked(true);
        save.performClick();
        Clinic.idle();

        assertTrue(quick.isFinishing());
        Map<String, Object> saved = onlyAppointment(uid);
        String key = (String) saved.get("patientKey");
        assertEquals("Meena Joshi", Clinic.read("users/" + uid + "/patients/" + key + "/patientName"));
        // Ticking new patient registers the name as a patient with number 1, raises patientCount
        // from 0 to 1 and links the appointment to the new key.
        assertEquals(1L, Clinic.read("users/" + uid + "/patients/" + key + "/patientNumber"));
        assertEquals(1L, Clinic.profileValue("patientCount"));
        assertEquals("9855555555", saved.get("mobileNumber"));
        assertEquals(101L, saved.get("receiptNumber"));
        // One gateway message goes out on the /sms path, confirming with the saved date and time.
        String sms = Clinic.messages(gateway, "", 1).get(0);
        assertTrue(sms, sms.startsWith("/sms ") && sms.contains("numbers=9855555555&message=Dear Meena Joshi, your appointment"
                + " at Sunrise Clinic on " + saved.get("date") + ", " + saved.get("time") + " has been confirmed."));

        // Without the tick the appointment stays unlinked.
        quick = Clinic.start(QuickAppointment.class, intent);
        Clinic.type(quick, R.id.new_appointment_name_view, "Walk In");
        Clinic.type(quick, R.id.new_appointment_mobile_view, "9866666666");
        quick.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();
        // The second quick booking takes receipt 102 but registers no patient; its appointment
        // carries patientKey "quick".
        assertEquals(102L, Clinic.profileValue("receiptNumber"));
        assertEquals(1L, Clinic.profileValue("patientCount"));
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> all = (Map<String, Map<String, Object>>) Clinic.read("users/" + uid + "/appointments");
        assertTrue(all.values().stream().anyMatch(a -> "quick".equals(a.get("patientKey")) && "Walk In".equals(a.get("patientName"))));
    }

    @Test
    public void rescheduleUpdatesTheAppointmentAndKeepsTheScreenForTheEvent() throws Exception {
        String uid = clinic("reschedule@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        // Placed late today so it is the day's only row when MainActivity opens.
        appointment(uid, "a1", "p1", day(0, 23, 58), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Reschedule");
        NewAppointment edit = Clinic.start(NewAppointment.class, shadowOf(main).getNextStartedActivity());
        // Opened from the popup, the booking screen edits a1: its button reads Re-schedule, and
        // the doctor and reason come from the stored appointment.
        assertEquals("Re-schedule", Clinic.text(edit, R.id.appointment_save_button));
        Spinner doctors = edit.findViewById(R.id.doctor_spinner);
        assertEquals("Dr Mehta", doctors.getSelectedItem());
        assertEquals("Checkup", Clinic.text(edit, R.id.new_appointment_reason_edittext));
        Calendar moved = day(2, 11, 15);
        Clinic.pickDate(edit, R.id.new_appointment_date, moved);
        Clinic.pickTime(edit, R.id.new_appointment_time, moved.get(Calendar.HOUR_OF_DAY), moved.get(Calendar.MINUTE));
        doctors.setSelection(1);
        Clinic.type(edit, R.id.new_appointment_reason_edittext, "Follow-up");
        edit.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();

        @SuppressWarnings("unchecked")
        Map<String, Object> saved = (Map<String, Object>) Clinic.read("users/" + uid + "/appointments/a1");
        // The change is saved on the same node a1 rather than on a new one.
        assertEquals(date(moved), saved.get("date"));
        assertEquals("11:15 AM", saved.get("time"));
        assertEquals("Dr Bose", saved.get("doctorName"));
        assertEquals("Follow-up", saved.get("reason"));
        assertEquals(moved.getTimeInMillis() / 60000, (long) saved.get("timeInMillis") / 60000);
        // Two gateway messages are expected: the re-scheduled notice and a new reminder for the
        // moved time.
        String sms = Clinic.messages(gateway, "", 2).toString();
        assertTrue(sms, sms.contains("message=Dear Ravi Kumar, your appointment at Sunrise Clinic has been re-scheduled to "
                + date(moved) + ", 11:15 AM."));
        assertTrue(sms, sms.contains("message=Dear Ravi Kumar, this is a reminder for your appointment"));
        // The event notice is on and WhatsApp off: the screen stays for the event.
        assertFalse(edit.isFinishing());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent event = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(moved.getTimeInMillis() / 60000, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 60000);
    }

    @Test
    public void cancelRemovesTheAppointmentThenNotifies() throws Exception {
        String uid = clinic("cancel@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 0, 1));
        // a1 has status 1, which the cancel step refuses; a2 with status 0 can be cancelled.
        appointment(uid, "a1", "p1", day(0, 23, 57), "No", 1);
        appointment(uid, "a2", "p1", day(0, 23, 58), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Cancel");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Appointment cannot be cancelled ... ", ShadowToast.getTextOfLatestToast());
        Clinic.popup(main, 1, "Cancel");
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        // The cancelled appointment's node is deleted and the day count drops from 2 to 1.
        assertNull(Clinic.read("users/" + uid + "/appointments/a2"));
        assertEquals("1", ((TextView) Clinic.tab(main, AppointmentsFragment.class, 0).requireView().findViewById(R.id.appointments_count_view)).getText().toString());
        String cancelled = "Dear Ravi Kumar, your appointment at Sunrise Clinic on " + date(day(0, 0, 0)) + ", 11:58 PM has been cancelled.";
        String sms = Clinic.messages(gateway, "", 1).get(0);
        // The notice still carries the removed appointment's date and its 11:58 PM time.
        assertTrue(sms, sms.startsWith("/msg91 ") && sms.contains("mobiles=" + RAVI + "&message=" + cancelled));
        Intent whatsApp = started(main).get(0);
        // The chat link uses 91 plus the mobile without its leading 0, so 09811111111 becomes
        // 919811111111.
        assertTrue(whatsApp.getDataString(), Uri.decode(whatsApp.getDataString()).startsWith("https://wa.me/919811111111?text=" + cancelled));
    }

    @Test
    public void ownDeviceNoticesDropTheLeadingZeroAndKeepTheWholeWhatsAppText() throws Exception {
        // Plan 3 sends through the phone's own SMS app, as the route tables show.
        Profile profile = Clinic.profile(3, 1, 0, 1);
        // & and # in the clinic name would cut a link's text short if left unencoded; reading the
        // text query parameter back checks that the whole text arrived.
        profile.setProfileName("Skin & Care #1");
        String uid = clinic("own.device@clinic.example", profile);
        appointment(uid, "a1", "p1", day(0, 23, 57), "No", 0);
        appointment(uid, "a2", "p1", day(0, 23, 58), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        String clinic = "your appointment at Skin & Care #1 ";

        Clinic.popup(main, 0, "Cancel");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        List<Intent> apps = started(main);
        // Each notice starts the SMS app first and the chat link second.
        assertEquals("smsto:+919811111111", apps.get(0).getDataString());
        assertTrue(apps.get(1).getData().getQueryParameter("text").startsWith("Dear Ravi Kumar, " + clinic + "on "));

        Clinic.popup(main, 0, "Reschedule");
        NewAppointment edit = Clinic.start(NewAppointment.class, shadowOf(main).getNextStartedActivity());
        edit.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();
        apps = started(edit);
        assertEquals("smsto:+919811111111", apps.get(0).getDataString());
        assertTrue(apps.get(apps.size() - 1).getData().getQueryParameter("text").contains(clinic + "has been re-scheduled"));

        shadowOf(main).clickMenuItem(R.id.quick_appointment);
        QuickAppointment quick = Clinic.start(QuickAppointment.class, shadowOf(main).getNextStartedActivity());
        Clinic.type(quick, R.id.new_appointment_name_view, "Meena Joshi");
        // A mobile typed with a leading 0 still becomes +91 and ten digits.
        Clinic.type(quick, R.id.new_appointment_mobile_view, "09855555555");
        quick.findViewById(R.id.appointment_save_button).performClick();
        Clinic.idle();
        apps = started(quick);
        assertEquals("smsto:+919855555555", apps.get(0).getDataString());
        assertTrue(apps.get(1).getData().getQueryParameter("text").startsWith("Dear Meena Joshi, " + clinic + "on "));
    }

    @Test
    public void resendSendsNoSmsWithoutInternet() throws Exception {
        String uid = clinic("resend.offline@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 0, 0));
        appointment(uid, "a1", "p1", day(0, 23, 57), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Resend notifications");
        ResendNotifications resend = Clinic.start(ResendNotifications.class, shadowOf(main).getNextStartedActivity());
        int status = NetworkChangeReceiver.internetStatus;
        // internetStatus is static and shared by every test, so it is set to 0 (not connected)
        // only around the click and restored in finally.
        NetworkChangeReceiver.internetStatus = 0;
        try {
            resend.findViewById(R.id.send_notification_button).performClick();
            Clinic.idle();
        } finally {
            NetworkChangeReceiver.internetStatus = status;
        }
        // With no connection, no credit is used and smsCount stays 0.
        assertEquals(0L, Clinic.profileValue("smsCount"));
        assertEquals(100L, Clinic.profileValue("creditsAvailable"));
        // Passes an expected total of 0, in the same way the other calls pass the total they
        // expect.
        Clinic.messages(gateway, "", 0);
    }

    @Test
    public void popupOpensResendOnlineConsultationPatientDetailsAndNewAppointment() throws Exception {
        String uid = clinic("popup@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 1));
        appointment(uid, "a1", "p1", day(0, 23, 57), "Yes", 0);
        appointment(uid, "a2", "quick", day(0, 23, 58), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);

        Clinic.popup(main, 0, "Online consultation");
        // Online consultation opens a chat link whose text is only a space and the greeting,
        // encoded as %20.
        assertEquals("https://wa.me/919811111111?text=%20Dear%20Ravi%20Kumar", started(main).get(0).getDataString());
        Clinic.popup(main, 0, "Patient details");
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(PatientDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("p1", details.getStringExtra("patientkey"));
        Clinic.popup(main, 1, "Patient details");
        // a2's patientKey "quick" marks a quick booking with no patient record, so the details
        // screen is refused.
        assertEquals("No linked patient record!", ShadowToast.getTextOfLatestToast());
        Clinic.popup(main, 0, "New appointment");
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(NewAppointment.class.getName(), again.getComponent().getClassName());
        assertEquals("p1", again.getStringExtra("patientkey"));
        // The new-appointment intent carries the patient's key and reference, so the booking
        // screen starts for the same patient.
        assertEquals("R-1", again.getStringExtra("patientref"));

        Clinic.popup(main, 0, "Resend notifications");
        ResendNotifications resend = Clinic.start(ResendNotifications.class, shadowOf(main).getNextStartedActivity());
        Screens.save(resend, "resend_notifications");
        // The SMS checkbox starts ticked.
        assertTrue(((CheckBox) resend.findViewById(R.id.sms_checkbox)).isChecked());
        resend.findViewById(R.id.send_notification_button).performClick();
        Clinic.idle();
        String confirmed = "Dear Ravi Kumar, your appointment at Sunrise Clinic on " + date(day(0, 0, 0)) + ", 11:57 PM has been confirmed.";
        String sms = Clinic.messages(gateway, "", 1).get(0);
        assertTrue(sms, sms.startsWith("/sms ") && sms.contains("numbers=" + RAVI + "&message=" + confirmed));
        // Resend sends the confirmation, opens the chat notice and then offers the calendar event.
        assertTrue(Uri.decode(started(resend).get(0).getDataString()).startsWith("https://wa.me/919811111111?text=" + confirmed));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_INSERT, shadowOf(resend).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void resendSmsGoesTheWayThePlanSays() throws Exception {
        String uid = clinic("resend.routes@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 0, 0));
        appointment(uid, "a1", "p1", day(0, 23, 57), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Resend notifications");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // plan -> gateway path or the SMS device socket, SMS-app intent; plans past 4 use the device
        Object[][] routes = {{0, "/sms", false}, {1, "/sms", false}, {2, "/msg91", false}, {3, null, true},
                {4, "device", true}, {5, "device", false}};
        // Each round reuses the same intent and appointment, changing only the plan.
        for (Object[] route : routes) {
            Clinic.user(uid).child("profile/plan").setValue(route[0]);
            int before = gateway.messages().size();
            ResendNotifications resend = Clinic.start(ResendNotifications.class, intent);
            resend.findViewById(R.id.send_notification_button).performClick();
            Clinic.idle();
            // A null path means neither a gateway nor a device message, so the expected total
            // stays at before.
            List<String> got = Clinic.messages(gateway, "", before + (route[1] == null ? 0 : 1));
            if (route[1] != null) {
                String sms = got.get(before);
                assertTrue(sms, sms.startsWith(route[1] + " "));
                // Device messages are the socket line mobile|message, with the mobile kept as
                // stored (leading 0), while gateway requests use &message=.
                assertTrue(sms, sms.contains(RAVI + (route[1].equals("device") ? "|" : "&message=") + "Dear Ravi Kumar, your appointment"));
            }
            List<Intent> apps = started(resend);
            assertEquals("plan " + route[0], route[2], !apps.isEmpty());
            // When the SMS app is used, it gets +91 and the ten-digit mobile.
            if (!apps.isEmpty()) assertEquals("smsto:+919811111111", apps.get(0).getDataString());
        }
    }
}
