/*
 * Runs the patient screens under Robolectric against the Firebase database reached through Clinic
 * and a local message gateway. Each test seeds a clinic profile, starts MainActivity or a patient
 * screen, drives its views, then checks stored records, profile counters, outgoing intents and
 * shown texts. The helpers put patients in place either through the real form (register) or
 * straight into the database the way the app stores them (addPatient), and poll the list while its
 * filter runs off the main thread. Clinic.idle follows each action whose effect is asynchronous,
 * so the assertions see the settled state.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.database.DatabaseReference;
import com.telvorio.appointik.fragments.PatientsFragment;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.GatewayServer;

/** Patients: registration (SMS by plan, WhatsApp, appointment offer), the list, details, edit, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientsTest {

    /** From the Patients tab's FAB: the new-patient form with name and mobile typed, saved. */
    static NewPatient register(MainActivity main, String name, String mobile) {
        // Clicks the Patients tab's add button, then starts the form from the intent that click
        // queued, so the caller holds the real NewPatient instance.
        Clinic.tab(main, PatientsFragment.class, 1).requireView().findViewById(R.id.fab).performClick();
        NewPatient form = Clinic.start(NewPatient.class, Clinic.next(main, NewPatient.class));
        Clinic.type(form, R.id.name_edit_text, name);
        Clinic.type(form, R.id.mobile_edit_text, mobile);
        // Idling after the save lets database writes, gateway requests and the follow-up dialog
        // happen before the caller asserts. The form is returned even when validation refused the
        // save, so callers can read the field errors.
        form.findViewById(R.id.patient_save_button).performClick();
        Clinic.idle();
        return form;
    }

    @Test
    public void registerPatientSendsSmsAndWhatsAppThenOffersAppointment() throws Exception {
        GatewayServer gateway = GatewayServer.start();
        // The count starts at 41, so the new patient must get number 42 and member ID P42 (count
        // plus one), and the profile's patientCount must rise to 42.
        Profile profile = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 1);
        profile.setPatientCount(41);
        String uid = Clinic.withProfile("register@clinic.example", profile);
        // Registers a handler for https view intents, so the WhatsApp link resolves and is offered
        // through a chooser.
        Clinic.installApp(Intent.ACTION_VIEW, "https", null);
        MainActivity main = Clinic.start(MainActivity.class, null);

        NewPatient form = register(main, "Ravi Kumar", "09876543210");
        Screens.save(form, "new_patient");

        // Exactly one child must exist under patients, and its push key must also be stored inside
        // the record as patientKey.
        Map<?, ?> patients = (Map<?, ?>) Clinic.read("users/" + uid + "/patients");
        assertEquals(1, patients.size());
        String key = (String) patients.keySet().iterator().next();
        Map<?, ?> patient = (Map<?, ?>) patients.get(key);
        assertEquals("Ravi Kumar", patient.get("patientName"));
        assertEquals(42L, patient.get("patientNumber"));
        assertEquals("active", patient.get("patientStatus"));
        assertEquals(key, patient.get("patientKey"));
        assertEquals(42L, Clinic.profileValue("patientCount"));

        // Waits for one request on the pay-as-you-go gateway path. It must carry the mobile
        // exactly as typed, leading 0 included, and the greeting with the name and member ID.
        String sms = Clinic.messages(gateway, "/msg91", 1).get(0);
        assertTrue(sms, sms.contains("mobiles=09876543210") && sms.contains("Dear Ravi Kumar, thank you for registering at Sunrise Clinic. Your member ID is P42."));
        // After one English SMS the counter reads 1 and credits read 99, so that message is
        // charged as a single unit.
        assertEquals(1L, Clinic.profileValue("smsCount"));
        assertEquals(99L, Clinic.profileValue("creditsAvailable"));

        // The chooser wraps the WhatsApp view intent. The mobile loses its leading 0 and gains the
        // 91 country code, and the text is URL-encoded, with spaces as %20.
        Intent whatsApp = Clinic.nextAction(form, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("https://wa.me/919876543210?text=Dear%20Ravi%20Kumar"));

        // Accepting the dialog shown after saving must open NewAppointment with the new patient's
        // key, name and number 42 as extras.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        Intent appointment = Clinic.next(form, NewAppointment.class);
        assertEquals(key, appointment.getStringExtra("patientkey"));
        assertEquals("Ravi Kumar", appointment.getStringExtra("name"));
        assertEquals(42, appointment.getIntExtra("patientnumber", 0));
        gateway.stop();
    }

    /** A new clinic with this profile registers "Asha Patil", 9876543210, from the Patients tab. */
    private static NewPatient registerAt(String email, Profile profile) {
        Clinic.withProfile(email, profile);
        return register(Clinic.start(MainActivity.class, null), "Asha Patil", "9876543210");
    }

    @Test
    public void shortNameOrMobileOrBadEmailIsRefusedWithTheFieldsError() {
        // None of the three refusals may write anything, so the patients node stays absent, the
        // count stays 0 and no dialog appears.
        String uid = Clinic.withProfile("refuse@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        MainActivity main = Clinic.start(MainActivity.class, null);
        // The name is refused because it has only two letters once the surrounding spaces are set
        // aside, below the three-character minimum.
        NewPatient form = register(main, " Al ", "9876543210");
        assertEquals("Name is required, at least 3 characters!", ((EditText) form.findViewById(R.id.name_edit_text)).getError());

        Clinic.type(form, R.id.name_edit_text, "Ali");
        // Four digits fail the five-digit minimum. With a valid name and then "12345" as the
        // mobile, only the malformed email is left to stop the save.
        Clinic.type(form, R.id.mobile_edit_text, "1234");
        form.findViewById(R.id.patient_save_button).performClick();
        assertEquals("Mobile No. is required, at least 5 digits!", ((EditText) form.findViewById(R.id.mobile_edit_text)).getError());

        Clinic.type(form, R.id.mobile_edit_text, "12345");
        Clinic.type(form, R.id.email_edit_text, "ali@");
        form.findViewById(R.id.patient_save_button).performClick();
        Clinic.idle();
        assertEquals("Invalid Email!", ((EditText) form.findViewById(R.id.email_edit_text)).getError());

        assertNull(Clinic.read("users/" + uid + "/patients"));
        assertEquals(0L, Clinic.profileValue("patientCount"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registrationSmsTakesThePlansRouteAndIsCounted() throws Exception {
        // The gateway starts before any registration, and at the end exactly one request must have
        // reached it across all the clinics below.
        GatewayServer gateway = GatewayServer.start();
        // Handlers for smsto and https let the own-device SMS intent and the WhatsApp link
        // resolve.
        Clinic.installApp(Intent.ACTION_SENDTO, "smsto", null);
        Clinic.installApp(Intent.ACTION_VIEW, "https", null);
        // Each clinic below is new, so its first patient is number 1, hence P1 in the shared
        // expected body.
        String english = "Dear Asha Patil, thank you for registering at Sunrise Clinic. Your member ID is P1. "
                + "Please call 9800000001 for appointments.";

        // Free plan: the SMS gateway, one unit for English text.
        registerAt("free@clinic.example", Clinic.profile(0, 1, 1, 0));
        // The gateway request names the recipient with "numbers=" and carries the English body
        // followed by a fixed suffix.
        String sms = Clinic.messages(gateway, "/sms", 1).get(0);
        assertTrue(sms, sms.contains("numbers=9876543210") && sms.contains(english + " RMARKS"));
        assertEquals(1L, Clinic.profileValue("smsCount"));

        // Own device: the SMS app with the text, one unit.
        NewPatient form = registerAt("own@clinic.example", Clinic.profile(3, 1, 1, 0));
        // The own-device route sends an SENDTO intent to the number with +91 in front, and its
        // body has no suffix.
        Intent smsApp = Clinic.nextAction(form, Intent.ACTION_SENDTO);
        assertEquals("smsto:+919876543210", smsApp.getDataString());
        assertEquals(english, smsApp.getStringExtra("sms_body"));
        assertEquals(1L, Clinic.profileValue("smsCount"));

        // Hybrid plan in Hindi: the SMS app, three units for Unicode text.
        Profile hindi = Clinic.profile(4, 1, 1, 0);
        hindi.setLang("Hindi");
        form = registerAt("hybrid@clinic.example", hindi);
        // The Hindi body starts with a non-Latin word before the name.
        assertTrue(Clinic.nextAction(form, Intent.ACTION_SENDTO).getStringExtra("sms_body").startsWith("\u092A\u094D\u0930\u093F\u092F Asha Patil"));
        assertEquals(3L, Clinic.profileValue("smsCount"));

        // A clinic outside India takes the own-device route whatever its plan; the trunk 0 is dropped.
        Profile abroad = Clinic.profile(0, 1, 1, 0);
        abroad.setCountryNameCode("GB");
        abroad.setCountryCode("44");
        Clinic.withProfile("abroad@clinic.example", abroad);
        form = register(Clinic.start(MainActivity.class, null), "Asha Patil", "09876543210");
        // Plan 0 is the same plan that used the gateway above. With GB and 44 set, the SMS instead
        // goes to the device app, addressed to +44 and the remaining ten digits.
        assertEquals("smsto:+449876543210", Clinic.nextAction(form, Intent.ACTION_SENDTO).getDataString());

        // Subscription: neither SMS nor WhatsApp.
        form = registerAt("subscription@clinic.example", Clinic.profile(2, 1, 1, 1));
        // No SMS intent is sent and no unit is counted.
        assertNull(Clinic.nextAction(form, Intent.ACTION_SENDTO));
        assertEquals(0L, Clinic.profileValue("smsCount"));

        // Pay as you go without credits, and own device past its end date: refused.
        Profile noCredits = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0);
        // Zero credits on pay as you go must block the SMS and show the credits toast.
        noCredits.setCreditsAvailable(0);
        registerAt("nocredits@clinic.example", noCredits);
        assertEquals("Error! Check available credits and validity", ShadowToast.getTextOfLatestToast());
        Profile expired = Clinic.profile(3, 1, 1, 0);
        // An end date one second in the past makes the own-device plan expired.
        expired.setPlanEndDate(System.currentTimeMillis() - 1000);
        form = registerAt("expired@clinic.example", expired);
        assertEquals("Error! Check plan validity.", ShadowToast.getTextOfLatestToast());
        // The expired plan also sends no intent and counts no unit.
        assertNull(Clinic.nextAction(form, Intent.ACTION_SENDTO));
        assertEquals(0L, Clinic.profileValue("smsCount"));

        // The 200 ms wait gives any late gateway request time to arrive. The count must still be
        // one, the free-plan message, and the full list is the failure text.
        Thread.sleep(200);
        assertEquals(gateway.messages().toString(), 1, gateway.messages().size());
        gateway.stop();
    }

    /** Writes a patient as the app stores one and returns its key. */
    static String addPatient(String uid, Patient patient) {
        // push creates a new unique key. It is copied into patientKey before setValue, so the
        // stored record carries its own key the way the form's save does, and idling lets the
        // write land before any screen starts.
        DatabaseReference ref = Clinic.user(uid).child("patients").push();
        patient.setPatientKey(ref.getKey());
        ref.setValue(patient);
        Clinic.idle();
        return ref.getKey();
    }

    /**
     * Builds a minimal patient. The status may be null, and the list test shows such a patient is
     * still listed.
     */
    static Patient patient(int number, String name, String mobile, String status) {
        Patient patient = new Patient();
        patient.setPatientNumber(number);
        patient.setPatientName(name);
        patient.setMobileNumber(mobile);
        patient.setPatientStatus(status);
        return patient;
    }

    /**
     * Reads the adapter's items rather than the drawn rows, so the order checked is the filtered
     * and sorted data. Each item must be a Patient.
     */
    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Patient) adapter.getItem(i)).getPatientName());
        return names;
    }

    /** Types a search and waits for the filter (it runs on its own thread) to show the expected names. */
    private static void search(ListView list, SearchView search, String query, String... expected) throws InterruptedException {
        // Submit false fires only the text-change filter.
        search.setQuery(query, false);
        // Polls up to 100 times, 20 ms apart (about two seconds), and idles the main looper each
        // time so the filter's published result reaches the adapter.
        for (int i = 0; i < 100 && !names(list).equals(Arrays.asList(expected)); i++) {
            Thread.sleep(20);
            Clinic.idle();
        }
        // The query is the failure message, so a timeout shows which search did not settle.
        assertEquals(query, Arrays.asList(expected), names(list));
    }

    @Test
    public void patientsTabListsActivePatientsNewestFirstSearchesSortsAndOpensDetails() throws Exception {
        // Four patients are seeded with numbers 1 to 4. One is inactive and one has a null status.
        String uid = Clinic.withProfile("list@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 1, 0));
        Patient zoe = patient(1, "Zoe Adams", "9000000001", "active");
        zoe.setPatientTags("diabetic, knee");
        String zoeKey = addPatient(uid, zoe);
        addPatient(uid, patient(2, "adam Roy", "9000000002", null));
        Patient meera = patient(3, "Meera Shah", "9000000003", "active");
        meera.setOldPID("OLD-7");
        meera.setAltMobileNumber("9000000033");
        addPatient(uid, meera);
        addPatient(uid, patient(4, "Ian Gone", "9000000004", "inactive"));

        MainActivity main = Clinic.start(MainActivity.class, null);
        PatientsFragment tab = Clinic.tab(main, PatientsFragment.class, 1);
        ListView list = tab.requireView().findViewById(R.id.list);
        // Newest first means descending patient number (3, 2, 1). The inactive number 4 is left
        // out, while the null-status patient is kept.
        assertEquals(Arrays.asList("Meera Shah", "adam Roy", "Zoe Adams"), names(list));
        // When an old PID is set, the row's ID text shows it in place of the P-number.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.patient_id_text_view);
        assertEquals("OLD-7", row.getText().toString());
        Screens.save(main, "patients");

        SearchView search = tab.requireView().findViewById(R.id.search_patient);
        // Search ignores case and matches tags, the P-prefixed number, the old PID, part of the
        // alternate mobile and any part of a name. So "ADAM" hits two patients, kept in list
        // order, and an empty query restores all three.
        search(list, search, "KNEE", "Zoe Adams");
        search(list, search, "p2", "adam Roy");
        search(list, search, "old-7", "Meera Shah");
        search(list, search, "0033", "Meera Shah");
        search(list, search, "ADAM", "adam Roy", "Zoe Adams");
        search(list, search, "", "Meera Shah", "adam Roy", "Zoe Adams");

        Spinner sortBy = tab.requireView().findViewById(R.id.sortby_spinner);
        // Option 1 orders names by character code, so capitals come before the lowercase "adam".
        // idleFor lets the spinner's selection callback run, and option 0 goes back to newest
        // first.
        sortBy.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Meera Shah", "Zoe Adams", "adam Roy"), names(list));
        sortBy.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Meera Shah", "adam Roy", "Zoe Adams"), names(list));

        // Position 2 in the newest-first list is patient number 1, so the details intent must
        // carry that patient's key.
        list.performItemClick(null, 2, 2);
        assertEquals(zoeKey, Clinic.next(main, PatientDetails.class).getStringExtra("patientkey"));
    }

    @Test
    public void patientWithAnEmptyNameIsListed() {
        String uid = Clinic.withProfile("noname@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 1, 0));
        // A record with an empty name still gets a row, and its mobile text shows the row was
        // bound.
        addPatient(uid, patient(1, "", "9000000001", "active"));
        ListView list = Clinic.tab(Clinic.start(MainActivity.class, null), PatientsFragment.class, 1).requireView().findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("9000000001", Clinic.text(row, R.id.patient_mobile_text_view));
    }

    @Test
    public void patientDetailsShowsTheRecordAndDuesAndOpensContactsEditDeleteAndAppointment() throws Exception {
        String uid = Clinic.withProfile("details@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 1, 0));
        // Birth is the 1st of the month 30 years back, so the age reads 30y, 0m and (today's day −
        // 1)d, and the date shows "01" with the short month and year. For example, on the 15th the
        // age is "30y  0m  14d".
        LocalDate born = LocalDate.now().minusYears(30).withDayOfMonth(1);
        // dob is local midnight of that day in epoch milliseconds, the form the record stores and
        // the later extras and saved value are compared against.
        long dob = born.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String key = addPatient(uid, new Patient(null, "active", 1700000000000L, "Meera Shah", 7, "", 2, 0, 0, 0, dob,
                170, 65, 0, "9876500007", "9876500008", "meera@example.org", "R-12", "Teacher", "5 Lake Road",
                "diabetic", "Prefers mornings", "Physiotherapy", "Penicillin", "Metformin", null));
        DatabaseReference appointments = Clinic.user(uid).child("appointments");
        // Dues add up this patient's appointments only: 250.5 + 1000 = 1250.5, shown as
        // "1,250.50". The third appointment has another patientKey and is left out.
        appointments.child("a1").setValue(Map.of("patientKey", key, "amountDue", 250.5, "currencySymbol", "\u20B9"));
        appointments.child("a2").setValue(Map.of("patientKey", key, "amountDue", 1000, "currencySymbol", "\u20B9"));
        appointments.child("a3").setValue(Map.of("patientKey", "someone-else", "amountDue", 99));
        Clinic.installApp(Intent.ACTION_VIEW, "https", null);
        Clinic.installApp(Intent.ACTION_SENDTO, "mailto", null);

        MainActivity main = Clinic.start(MainActivity.class, null);
        ListView list = Clinic.tab(main, PatientsFragment.class, 1).requireView().findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        PatientDetails details = Clinic.start(PatientDetails.class, Clinic.next(main, PatientDetails.class));
        Screens.save(details, "patient_details");
        List<String> shown = Screens.texts(details);
        // The BMI expected here is 65 / 1.70² = 65 / 2.89 = 22.49, which falls in the Normal band.
        for (String expected : new String[] {"P7", "Meera Shah", "9876500007", "9876500008", "Female",
                "30y  0m  " + (LocalDate.now().getDayOfMonth() - 1) + "d", "01 " + born.format(DateTimeFormatter.ofPattern("MMM yy", Locale.US)),
                "170.0 Cms", "65.0 Kgs", "22.49", "Normal", "meera@example.org", "R-12", "Teacher", "5 Lake Road",
                "diabetic", "Prefers mornings", "Physiotherapy", "Penicillin", "Metformin", "\u20B9", "1,250.50"}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }

        // Each contact view fires its own intent: a dial for either mobile, an sms: view, WhatsApp
        // through a chooser with +91 added, and mailto with the email as the first recipient.
        details.findViewById(R.id.patient_details_mobile).performClick();
        assertEquals("tel:9876500007", Clinic.nextAction(details, Intent.ACTION_DIAL).getDataString());
        details.findViewById(R.id.patient_details_alt_mobile).performClick();
        assertEquals("tel:9876500008", Clinic.nextAction(details, Intent.ACTION_DIAL).getDataString());
        details.findViewById(R.id.patient_details_sms).performClick();
        assertEquals("sms:9876500007", Clinic.nextAction(details, Intent.ACTION_VIEW).getDataString());
        details.findViewById(R.id.patient_details_whatsapp).performClick();
        Intent whatsApp = Clinic.nextAction(details, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://api.whatsapp.com/send?phone=+919876500007", whatsApp.getDataString());
        details.findViewById(R.id.patient_details_email).performClick();
        assertEquals("meera@example.org", Clinic.nextAction(details, Intent.ACTION_SENDTO).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Edit: the form comes filled in, age fixed by the date of birth; the change is saved in place.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_edit));
        NewPatient form = Clinic.start(NewPatient.class, Clinic.next(details, NewPatient.class));
        assertEquals("Meera Shah", Clinic.text(form, R.id.name_edit_text));
        // The age field is filled from the date of birth and locked, so it cannot disagree with
        // it.
        assertEquals("30", Clinic.text(form, R.id.age_edit_text));
        assertFalse(form.findViewById(R.id.age_edit_text).isEnabled());
        assertEquals("Update", Clinic.text(form, R.id.patient_save_button));
        Clinic.type(form, R.id.name_edit_text, "Meera S. Shah");
        Clinic.type(form, R.id.weight_edit_text, "70");
        form.findViewById(R.id.patient_save_button).performClick();
        Clinic.idle();
        // Update finishes the form and overwrites the same key. The number, registration time and
        // dob are kept, and patientCount stays 0 because no new patient was created.
        assertTrue(form.isFinishing());
        Map<?, ?> saved = (Map<?, ?>) Clinic.read("users/" + uid + "/patients/" + key);
        assertEquals("Meera S. Shah", saved.get("patientName"));
        assertEquals(70.0, saved.get("weight"));
        assertEquals(7L, saved.get("patientNumber"));
        assertEquals(1700000000000L, saved.get("registrationDate"));
        assertEquals(dob, saved.get("dob"));
        assertEquals(0L, Clinic.profileValue("patientCount"));
        // The details screen, still open, shows the new name without being restarted.
        assertEquals("Meera S. Shah", Clinic.text(details, R.id.patient_details_name));

        // Delete marks the patient inactive, and the Patients tab no longer lists it.
        details.findViewById(R.id.patient_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The record stays in the database with status inactive, and the Patients tab's live
        // adapter drops it.
        Clinic.idle();
        assertEquals("inactive", Clinic.read("users/" + uid + "/patients/" + key + "/patientStatus"));
        assertEquals(0, list.getAdapter().getCount());

        // The FAB passes the edited name, the age 30 as a double and dob as a long to
        // NewAppointment.
        details.findViewById(R.id.patient_details_fab).performClick();
        Intent appointment = Clinic.next(details, NewAppointment.class);
        assertEquals(key, appointment.getStringExtra("patientkey"));
        assertEquals("Meera S. Shah", appointment.getStringExtra("name"));
        assertEquals(30.0, appointment.getDoubleExtra("age", 0), 0);
        assertEquals(dob, appointment.getLongExtra("dob", 0));
    }

    /** With no user signed in, the details screen closes and the Patients tab opens without its list. */
    @Test
    public void patientScreensWithNoUserSignedInDoNotCrash() {
        // With no user signed in, the details screen must finish during start instead of reading
        // the record.
        FirebaseAuth.getInstance().signOut();
        PatientDetails details = Clinic.start(PatientDetails.class,
                new Intent(RuntimeEnvironment.getApplication(), PatientDetails.class).putExtra("patientkey", "p1"));
        assertTrue(details.isFinishing());

        FragmentActivity host = Clinic.start(FragmentActivity.class, null);
        PatientsFragment tab = new PatientsFragment();
        // commitNow attaches the fragment at once, so its view exists for the check. The second
        // commitNow runs the teardown path without a user.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        assertEquals(0, ((ListView) tab.requireView().findViewById(R.id.list)).getCount());
        host.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
    }

    /** BMI and its category (adults only), and the age shown from the stored age when there is no date of birth. */
    @Test
    public void bmiCategoryAndAgeFollowTheRecord() {
        String uid = Clinic.withProfile("bmi@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 1, 0));
        // Each case is age, weight, the expected BMI text and the expected category, all at height
        // 170 (2.89 m²). The BMIs are 50/2.89 = 17.30, 80/2.89 = 27.68 and 95/2.89 = 32.87. Age 15
        // still gets 22.49 but no category, and weight 0 leaves the BMI blank.
        Object[][] cases = {
                {40.0, 50.0, "17.30", "Underweight"}, {40.0, 80.0, "27.68", "Overweight"},
                {40.0, 95.0, "32.87", "Obese"}, {15.0, 65.0, "22.49", ""}, {2.6, 0.0, "", ""}};
        for (Object[] c : cases) {
            Patient patient = patient(1, "Case " + c[0] + "/" + c[1], "9000000001", "active");
            patient.setAge((double) c[0]);
            patient.setHeight(170);
            patient.setWeight((double) c[1]);
            // Each case adds a fresh patient and opens its details by key, skipping the list.
            String key = addPatient(uid, patient);
            PatientDetails details = Clinic.start(PatientDetails.class,
                    new Intent(RuntimeEnvironment.getApplication(), PatientDetails.class).putExtra("patientkey", key));
            assertEquals(c[2], Clinic.text(details, R.id.patient_bmi));
            assertEquals(c[3], Clinic.text(details, R.id.patient_bmi_comment));
            // With no dob, the age comes from the stored age rounded to whole years: 2.6 becomes
            // "3y  0m  0d".
            assertEquals(Math.round((double) c[0]) + "y  0m  0d", Clinic.text(details, R.id.patient_details_age));
            // None of these patients has appointments, so the dues read 0.00.
            assertEquals("0.00", Clinic.text(details, R.id.patient_details_amount_due));
        }
    }
}
