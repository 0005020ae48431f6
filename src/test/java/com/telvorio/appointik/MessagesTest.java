/*
 * Exercises the custom message templates. A template button in CustomMessages starts
 * SelectPatient, and tapping its one patient sends the message by a route chosen from the
 * profile's plan, ticked channels, credits and country code. SMS sent through the gateway are read
 * back from a local GatewayServer. SMS-app and WhatsApp sends are read from the intents
 * SelectPatient starts, which resolve because setup registers an SMS app and a browser. The update
 * helper changes one profile field between sends, send runs the button-to-patient sequence, and
 * clinicWithPatient seeds the single patient Ravi Kumar.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointik.models.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.GatewayServer;

/** Custom messages from the main menu: a template's button, a patient tapped, the message sent by the plan's route. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * A new server is started before each test and stopped after it, so each test reads only the
     * gateway requests of its own sends.
     */
    private GatewayServer gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayServer.start();
        // an SMS app and a browser (for wa.me links) on the device
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers one component for ACTION_SENDTO on smsto and one for ACTION_VIEW on https,
        // each with the default category, so that smsto: and wa.me intents started by the app find
        // an activity.
        for (String[] app : new String[][] {{Intent.ACTION_SENDTO, "smsto"}, {Intent.ACTION_VIEW, "https"}}) {
            ComponentName component = new ComponentName("com.example." + app[1], "com.example.App");
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(app[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(app[1]);
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    @After
    public void stopGateway() throws Exception {
        gateway.stop();
    }

    @Test
    public void templateSentBySmsToTappedPatient() throws Exception {
        clinicWithPatient("messages.sms@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        MainActivity main = Clinic.start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_custom_messages);
        CustomMessages messages = Clinic.start(CustomMessages.class, shadowOf(main).getNextStartedActivity());
        // The template text is filled in from the profile's clinic name and phone number.
        assertTrue(Clinic.text(messages, R.id.template1).endsWith("at Sunrise Clinic. Please call 9800000001 for any assistance."));
        // The date and time shown in the form are read back so that the expected SMS text can be
        // built from them.
        String date = ((EditText) messages.findViewById(R.id.template1_date)).getText().toString();
        String time = ((EditText) messages.findViewById(R.id.template1_time)).getText().toString();

        SelectPatient select = send(messages, R.id.template1_button);
        // The gateway request carries the number without the 91 country code, and the message with
        // " RMARKS" appended.
        String sms = Clinic.messages(gateway, "/sms ", 1).get(0);
        assertTrue(sms, sms.contains("numbers=9811111111&message=Dear Ravi Kumar, specialist's visit will be on "
                + date + " from " + time + " onwards at Sunrise Clinic. Please call 9800000001 for any assistance. RMARKS"));
        assertEquals("SMS sent...", ShadowToast.getTextOfLatestToast());
        assertTrue(select.isFinishing());
        // Starting from 100 credits, one gateway SMS counts one message and takes one credit,
        // giving 1 and 99.
        assertEquals(1L, Clinic.profileValue("smsCount"));
        assertEquals(99L, Clinic.profileValue("creditsAvailable"));
    }

    @Test
    public void profileWithoutLanguageFillsTheTemplatesAndTheSmsKeepsTheClinicName() throws Exception {
        Profile profile = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0);
        profile.setLang(null);
        profile.setProfileName("Skin + Care & Co");
        clinicWithPatient("messages.nolang@clinic.example", profile);
        CustomMessages messages = Clinic.start(CustomMessages.class, null);
        assertTrue(Clinic.text(messages, R.id.template2).startsWith("Dear PATIENT NAME, now you can book appointments online"));
        // Even with no language set, template 2 gets its English text with PATIENT NAME as
        // placeholder, and the template 1 button stays enabled.
        assertTrue(messages.findViewById(R.id.template1_button).isEnabled());
        send(messages, R.id.template1_button);
        String sms = Clinic.messages(gateway, "/sms ", 1).get(0);
        // The clinic name with "+" and "&" appears as written in the captured request, followed by
        // the sender parameter.
        assertTrue(sms, sms.contains("onwards at Skin + Care & Co. Please call 9800000001 for any assistance. RMARKS&sender=RMARKS"));
    }

    @Test
    public void routesByPlanChannelsAndCredits() throws Exception {
        Profile profile = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0);
        profile.setLocationLink("https://maps.example/sunrise");
        profile.setWebsite("www.sunrise-clinic-pune.example.in");
        String uid = clinicWithPatient("messages.routes@clinic.example", profile);
        CustomMessages messages = Clinic.start(CustomMessages.class, null);
        String path = "users/" + uid + "/profile/";

        // SMS and WhatsApp ticked: both go out; a 154-character text costs two credits
        ((CheckBox) messages.findViewById(R.id.cm_sms_checkbox)).setChecked(true);
        ((CheckBox) messages.findViewById(R.id.cm_whatsapp_checkbox)).setChecked(true);
        // With both channels ticked, one tap sends the SMS through the gateway and also starts a
        // chooser for WhatsApp.
        SelectPatient select = send(messages, R.id.template2_button);
        String sms = Clinic.messages(gateway, "/sms ", 1).get(0);
        String text = "Dear Ravi Kumar, now you can book appointments online at www.sunrise-clinic-pune.example.in for Sunrise Clinic."
                + " Please call 9800000001 for any assistance.";
        // The SMS carries the template text alone, while the WhatsApp text adds lines for the
        // website and the location.
        assertTrue(sms, sms.contains("&message=" + text + " RMARKS&"));
        Intent chooser = shadowOf(select).getNextStartedActivity();
        Uri whatsApp = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("wa.me", whatsApp.getHost());
        // The wa.me path is the patient's number with 91 in front.
        assertEquals("/919811111111", whatsApp.getPath());
        assertEquals(text + "\nWebsite: www.sunrise-clinic-pune.example.in\nLocation: https://maps.example/sunrise",
                whatsApp.getQueryParameter("text"));
        // Sending this 154-character text moves smsCount from 0 to 2 and credits from 100 to 98.
        assertEquals(154, text.length());
        assertEquals(2L, Clinic.read(path + "smsCount"));
        assertEquals(98L, Clinic.read(path + "creditsAvailable"));

        // WhatsApp only: no SMS
        ((CheckBox) messages.findViewById(R.id.cm_sms_checkbox)).setChecked(false);
        select = send(messages, R.id.template4_button);
        // With only WhatsApp ticked, the next started activity is the chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(select).getNextStartedActivity().getAction());
        Clinic.messages(gateway, "/sms ", 1);

        // Own text (template 3) always goes through the phone's SMS app, one credit counted
        ((CheckBox) messages.findViewById(R.id.cm_sms_checkbox)).setChecked(true);
        ((CheckBox) messages.findViewById(R.id.cm_whatsapp_checkbox)).setChecked(false);
        ((EditText) messages.findViewById(R.id.template3)).setText(" Clinic closed on Monday. ");
        select = send(messages, R.id.template3_button);
        // The template 3 text is trimmed and goes to smsto:+91 and the number through the SMS app,
        // and smsCount moves from 2 to 3.
        Intent smsApp = shadowOf(select).getNextStartedActivity();
        assertEquals("smsto:+919811111111", smsApp.getDataString());
        assertEquals("Clinic closed on Monday.", smsApp.getStringExtra("sms_body"));
        assertEquals(3L, Clinic.read(path + "smsCount"));

        // Pay as you go without credits: refused, nothing sent
        update(uid, "creditsAvailable", 0);
        send(messages, R.id.template1_button);
        assertEquals("Error! Check available credits and validity", ShadowToast.getTextOfLatestToast());
        Clinic.messages(gateway, "/sms ", 1);

        // A clinic outside India (country code not 91) sends through the phone's SMS app
        update(uid, "countryCode", "44");
        select = send(messages, R.id.template1_button);
        // With country code 44, the smsto URI puts +44 in front of the same number.
        assertEquals("smsto:+449811111111", shadowOf(select).getNextStartedActivity().getDataString());
        Clinic.messages(gateway, "/sms ", 1);
    }

    /** A send after the screen was paused counts on from the profile's current SMS count. */
    @Test
    public void sendAfterAPauseCountsFromTheCurrentProfile() throws Exception {
        String uid = clinicWithPatient("messages.pause@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        CustomMessages messages = Clinic.start(CustomMessages.class, null);
        messages.findViewById(R.id.template1_button).performClick();
        // SelectPatient is built through a controller so that it can be paused and resumed.
        // smsCount is set to 10 only after that, and the send must leave 11.
        ActivityController<SelectPatient> select = Robolectric.buildActivity(SelectPatient.class, shadowOf(messages).getNextStartedActivity()).setup();
        Clinic.idle();
        select.pause().resume();
        update(uid, "smsCount", 10);
        ListView list = select.get().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Clinic.messages(gateway, "/sms ", 1);
        assertEquals(11L, Clinic.profileValue("smsCount"));
    }

    /** The online-booking text goes out in English when the profile has no language. */
    @Test
    public void bookingTemplateWithoutAProfileLanguageIsSentInEnglish() throws Exception {
        Profile profile = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0);
        profile.setLang(null);
        clinicWithPatient("messages.nolang@clinic.example", profile);
        // Starts SelectPatient directly with the extras a template button passes: custommessage2
        // as source, the clinic's name, phone and website, sms set to "required" and whatsapp left
        // empty.
        SelectPatient select = Clinic.start(SelectPatient.class, new Intent(RuntimeEnvironment.getApplication(), SelectPatient.class)
                .putExtra("source", "custommessage2").putExtra("clinicname", "Sunrise Clinic").putExtra("clinicmobile", "9800000001")
                .putExtra("clinicwebsite", "www.clinic.example").putExtra("sms", "required").putExtra("whatsapp", ""));
        ListView list = select.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        String sms = Clinic.messages(gateway, "/sms ", 1).get(0);
        assertTrue(sms, sms.contains("message=Dear Ravi Kumar, now you can book appointments online at www.clinic.example for Sunrise Clinic."));
    }

    /** With no user signed in the patient list closes (Android does not resume a screen that finished in onCreate). */
    @Test
    public void selectPatientClosesWithNoUserSignedIn() {
        FirebaseAuth.getInstance().signOut();
        // Only create runs, since the screen finishes there; destroy then tears the controller
        // down without a resume.
        ActivityController<SelectPatient> select = Robolectric.buildActivity(SelectPatient.class).create();
        assertTrue(select.get().isFinishing());
        select.destroy();
    }

    @Test
    public void freeAndSubscriptionPlansAndAProfileWithoutClinicName() throws Exception {
        String uid = clinicWithPatient("messages.plans@clinic.example", Clinic.profile(0, 1, 1, 0));
        String path = "users/" + uid + "/profile/";
        CustomMessages messages = Clinic.start(CustomMessages.class, null);

        // Free plan: through the SMS gateway whatever the plan's end, credits untouched
        update(uid, "planEndDate", 1L);
        send(messages, R.id.template1_button);
        assertTrue(Clinic.messages(gateway, "/sms ", 1).get(0).contains("numbers=9811111111&message=Dear Ravi Kumar"));
        assertEquals(1L, Clinic.read(path + "smsCount"));
        assertEquals(100L, Clinic.read(path + "creditsAvailable"));

        // Subscription: refused once expired; while valid, through the phone's SMS app, credits charged
        update(uid, "plan", 2);
        send(messages, R.id.template1_button);
        assertEquals("Your subscription is expired. Please renew.", ShadowToast.getTextOfLatestToast());
        // A plan end one day ahead makes the subscription valid, so the send uses the SMS app and
        // takes one credit, from 100 to 99.
        update(uid, "planEndDate", System.currentTimeMillis() + 24L * 3600 * 1000);
        SelectPatient select = send(messages, R.id.template1_button);
        assertEquals("smsto:+919811111111", shadowOf(select).getNextStartedActivity().getDataString());
        assertEquals(99L, Clinic.read(path + "creditsAvailable"));
        Clinic.messages(gateway, "/sms ", 1);

        // The profile made at first sign-in has no clinic name yet: the templates send nothing
        Clinic.signIn("messages.new@clinic.example");
        MainActivity main = Clinic.start(MainActivity.class, null);
        // A newly signed-in account makes MainActivity start a screen with source "firsttime", and
        // template 2 then starts no activity.
        assertEquals("firsttime", shadowOf(main).getNextStartedActivity().getStringExtra("source"));
        messages = Clinic.start(CustomMessages.class, null);
        messages.findViewById(R.id.template2_button).performClick();
        assertNull(shadowOf(messages).getNextStartedActivity());
    }

    private static void update(String uid, String field, Object value) {
        Map<String, Object> change = new HashMap<>();
        change.put(field, value);
        // updateChildren changes only the given field and leaves the rest of the profile as it is.
        Clinic.user(uid).child("profile").updateChildren(change);
        Clinic.idle();
    }

    /** Taps a template's button, then the one patient in SelectPatient. */
    private static SelectPatient send(CustomMessages messages, int button) {
        messages.findViewById(button).performClick();
        SelectPatient select = Clinic.start(SelectPatient.class, shadowOf(messages).getNextStartedActivity());
        ListView list = select.findViewById(R.id.list);
        // Each test seeds exactly one patient, and the helper taps row 0.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Clinic.idle();
        return select;
    }

    private static String clinicWithPatient(String email, Profile profile) {
        String uid = Clinic.withProfile(email, profile);
        Map<String, Object> patient = new HashMap<>();
        patient.put("patientKey", "p1");
        patient.put("patientName", "Ravi Kumar");
        patient.put("mobileNumber", "9811111111");
        patient.put("patientNumber", 1);
        // The mobile number is stored without a country code; the sends above add 91 or the
        // profile's country code where the route needs one.
        Clinic.user(uid).child("patients").child("p1").setValue(patient);
        Clinic.idle();
        return uid;
    }

}
