/*
 * Drives the clinic profile editor, Settings, time slots, logo and main menu screens under
 * Robolectric with native graphics, so Screens.save renders real pixels. Each test signs in or
 * stores a profile through Clinic, then opens the next screen from the intent the previous one
 * started. It clicks views, then checks what is shown, toasts, started intents and the values
 * stored under the user's profile or timeSlots node. Clicks that are expected to write are
 * followed by Clinic.idle() before the stored values are read back. The private helpers at the end
 * format slot labels, pick profile fields in a given order and look up EditTexts.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.TimeSlot;
import com.telvorio.appointik.utils.ImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import standin.GatewayServer;

/**
 * The clinic profile editor and Settings: what it shows per plan, what its switches write, the logo
 * and the time slots; and the main menu's other items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * One day in milliseconds, used to set plan end dates a whole number of days before or after
     * now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void firstTimeSetupSavesProfileAndOpensSettings() throws Exception {
        GatewayServer gateway = GatewayServer.start(); // takes the welcome mail
        String uid = Clinic.signIn("settings.first@clinic.example");
        MainActivity main = Clinic.start(MainActivity.class, null);
        // With no profile saved yet, MainActivity opens the editor at once and marks the launch
        // with source "firsttime".
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals("firsttime", setup.getStringExtra("source"));

        ProfileEdit edit = Clinic.start(ProfileEdit.class, setup);
        // The greeting uses the part of the sign-in email before the @.
        assertTrue(Clinic.text(edit, R.id.sign_message_view).startsWith("Dear Dr settings.first, "));
        Screens.save(edit, "profile-first-time");
        // The surrounding spaces are there to show that the name is stored trimmed, as the check
        // on the stored fields later expects.
        field(edit, R.id.name_edit_text).setText(" Lotus Clinic ");
        field(edit, R.id.address_edit_view).setText("4 Lake Street, London");
        field(edit, R.id.mobile_edit_text).setText("7700900123");
        ((CountryCodePicker) edit.findViewById(R.id.ccp)).setCountryForNameCode("gb");
        ((Spinner) edit.findViewById(R.id.sms_language_spinner)).setSelection(5);
        edit.findViewById(R.id.profile_save_button).performClick();
        Clinic.idle();

        // The profile helper lists the fields in the order asked. The country, code, currency and
        // symbol all follow from picking "gb" in the picker.
        assertEquals("[Lotus Clinic, 4 Lake Street, London, 7700900123, United Kingdom, GB, 44, GBP, \u00A3, Spanish]",
                profile(uid, "profileName", "address", "mobileNumber", "countryName", "countryNameCode", "countryCode",
                        "currency", "currencySymbol", "lang"));
        assertEquals("Clinic profile updated ... ", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // After a save the editor starts Settings and finishes itself.
        assertTrue(edit.isFinishing());
        gateway.stop();
    }

    @Test
    public void editFromSettingsIsPrefilledAndRefusesBlankRequiredFields() throws Exception {
        String uid = Clinic.withProfile("settings.edit@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        SettingsActivity settings = Clinic.start(SettingsActivity.class, null);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // The editor is opened with the exact intent that the Edit menu item started, so it sees
        // the same extras.
        ProfileEdit edit = Clinic.start(ProfileEdit.class, shadowOf(settings).getNextStartedActivity());
        Screens.save(edit, "profile-edit");
        assertEquals("Sunrise Clinic", field(edit, R.id.name_edit_text).getText().toString());
        assertEquals("9800000001", field(edit, R.id.mobile_edit_text).getText().toString());
        assertEquals("English", ((Spinner) edit.findViewById(R.id.sms_language_spinner)).getSelectedItem());
        assertEquals("IN", ((CountryCodePicker) edit.findViewById(R.id.ccp)).getSelectedCountryNameCode());

        // Name, address and mobile are required, in that order, one error per click
        int[] required = {R.id.name_edit_text, R.id.address_edit_view, R.id.mobile_edit_text};
        for (int id : required) {
            // A single space counts as blank, so input is checked after trimming.
            field(edit, id).setText(" ");
            edit.findViewById(R.id.profile_save_button).performClick();
            assertNotNull(field(edit, id).getError());
            // A refused save starts no activity, so the next-started queue stays empty.
            assertNull(shadowOf(edit).getNextStartedActivity());
            // The mobile field is also refilled with the name text here. That only gets the loop
            // past it, and the number is replaced just below.
            field(edit, id).setText(id == R.id.address_edit_view ? "9 New Road" : "Sunrise Clinic");
        }
        field(edit, R.id.mobile_edit_text).setText("9800000002");
        edit.findViewById(R.id.profile_save_button).performClick();
        Clinic.idle();
        // Fields the editor did not touch, such as the footnote, keep their stored values, and the
        // currency still follows the country.
        assertEquals("[9 New Road, 9800000002, INR, Get well soon]", profile(uid, "address", "mobileNumber", "currency", "footnote"));
        // The Settings screen that is already open shows the new address without being restarted.
        assertEquals("9 New Road", Clinic.text(settings, R.id.clinic_address));

        // A country without a currency is not saved, and the editor stays open
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        edit = Clinic.start(ProfileEdit.class, shadowOf(settings).getNextStartedActivity());
        ((CountryCodePicker) edit.findViewById(R.id.ccp)).setCountryForNameCode("aq");
        // No idle is needed here: the refusal happens during the click, and the stored country
        // code is checked to be unchanged.
        edit.findViewById(R.id.profile_save_button).performClick();
        assertFalse(edit.isFinishing());
        assertEquals("IN", Clinic.profileValue("countryNameCode"));
        ((CountryCodePicker) edit.findViewById(R.id.ccp)).setCountryForNameCode("in");
        edit.findViewById(R.id.profile_save_button).performClick();
        Clinic.idle();
        assertTrue(edit.isFinishing());

        // The subscription plan locks the SMS language
        Clinic.user(uid).child("profile").setValue(Clinic.profile(2, 1, 1, 0));
        settings = Clinic.start(SettingsActivity.class, null);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        edit = Clinic.start(ProfileEdit.class, shadowOf(settings).getNextStartedActivity());
        assertFalse(edit.findViewById(R.id.sms_language_spinner).isEnabled());
    }

    @Test
    public void settingsShowsTheClinicAndEachPlan() throws Exception {
        String uid = Clinic.withProfile("settings.show@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        Map<String, Object> counts = new HashMap<>();
        // With a receipt number of 142 the dashboard shows 42 appointments.
        counts.put("receiptNumber", 142);
        counts.put("patientCount", 17);
        counts.put("smsCount", 5);
        Clinic.user(uid).child("profile").updateChildren(counts);
        SettingsActivity settings = Clinic.start(SettingsActivity.class, null);
        Screens.save(settings, "settings");
        assertTrue(Screens.texts(settings).containsAll(Arrays.asList("Dr settings.show", "settings.show@clinic.example",
                "Sunrise Clinic", "+91 9800000001", "India", "Get well soon", "English")));
        assertEquals("42", Clinic.text(settings, R.id.dashboard_appointments_count)); // receipt number - 100
        assertEquals("17", Clinic.text(settings, R.id.dashboard_patients_count));
        assertEquals("5", Clinic.text(settings, R.id.clinic_sms_count));
        assertTrue(((Switch) settings.findViewById(R.id.sms_switch)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.whatsapp_switch)).isChecked());

        // plan, credits, days to the plan's end -> plan, validity (null: the end date), SMS available, alert
        Object[][] plans = {
                {0, 100, 30, "Free plan", "Lifetime", "Unlimited", null},
                {1, 100, 30, "Pay as you go", null, "100", null},
                {1, 99, 30, "Pay as you go", null, "99", "Your SMS credits are LOW. Please buy credits."},
                {1, 0, 30, "Pay as you go", null, "0", "You ran out of SMS credits. Please buy credits."},
                {1, 100, -1, "Pay as you go", null, "100", "Plan validity has expired. Please renew."},
                {2, 100, 10, "Subscription", null, "100", "Your subscription will be expiring soon. Please renew."},
                {3, 100, 30, "Own device", null, "Unlimited", null},
                {4, 50, 30, "Hybrid", null, "50", "Your SMS credits are LOW. Please buy credits."},
        };
        for (Object[] plan : plans) {
            Profile profile = Clinic.profile((int) plan[0], 1, 1, 0);
            profile.setCreditsAvailable((int) plan[1]);
            profile.setPlanEndDate(System.currentTimeMillis() + (int) plan[2] * DAY);
            // Replacing the whole profile and starting a fresh Settings makes each row independent
            // of the one before.
            Clinic.user(uid).child("profile").setValue(profile);
            settings = Clinic.start(SettingsActivity.class, null);
            // When the row has no fixed validity text, the screen must show the end date in this
            // format, for example "05 Mar 25".
            String validity = new SimpleDateFormat("dd MMM yy", Locale.US).format(new Date(profile.getPlanEndDate()));
            assertEquals(plan[3], Clinic.text(settings, R.id.clinic_plan_view));
            assertEquals(plan[4] != null ? plan[4] : validity, Clinic.text(settings, R.id.clinic_plan_validity_view));
            assertEquals(plan[5], Clinic.text(settings, R.id.clinic_sms_available));
            TextView alert = settings.findViewById(R.id.clinic_profile_alert);
            // A hidden alert is mapped to null so that it can be compared with the row's null.
            assertEquals(plan[6], alert.isShown() ? alert.getText().toString() : null);
            // Only the own-device plan, code 3, hides the SMS-available block.
            assertEquals((int) plan[0] == 3, !settings.findViewById(R.id.sms_available_view).isShown());
        }
    }

    @Test
    public void switchesWriteOnlyWithTheClinicsMobileOrEmail() {
        Profile profile = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0);
        // An empty email is what later makes the event switch refuse to turn on.
        profile.setEmail("");
        // The header starts at 0, so one tap must store 1.
        profile.setPrescriptionHeader(0);
        String uid = Clinic.withProfile("settings.switches@clinic.example", profile);
        String path = "users/" + uid + "/profile/";
        SettingsActivity settings = Clinic.start(SettingsActivity.class, null);

        tap(settings, R.id.sms_switch);
        tap(settings, R.id.whatsapp_switch);
        tap(settings, R.id.pres_header_switch);
        // Stored whole numbers read back as Long, so the expected values are 1L, not 1.
        assertEquals(1L, Clinic.read(path + "sms"));
        assertEquals(1L, Clinic.read(path + "whatsApp"));
        assertEquals(1L, Clinic.read(path + "prescriptionHeader"));

        // No clinic email: the event switch goes back off and nothing is written
        tap(settings, R.id.event_switch);
        assertFalse(((Switch) settings.findViewById(R.id.event_switch)).isChecked());
        assertEquals("Clinic details are missing ... ", ShadowToast.getTextOfLatestToast());
        // The event value stays 0 because the refused tap wrote nothing.
        assertEquals(0L, Clinic.read(path + "event"));

        // No clinic mobile: the SMS switch does the same; with an email now, the event switch writes
        Map<String, Object> noMobile = new HashMap<>();
        noMobile.put("mobileNumber", "");
        noMobile.put("email", "clinic@clinic.example");
        Clinic.user(uid).child("profile").updateChildren(noMobile);
        // The update has to reach the open activity before the next taps. Otherwise the switches
        // would still see the old mobile and email.
        Clinic.idle();
        tap(settings, R.id.sms_switch);
        tap(settings, R.id.event_switch);
        assertFalse(((Switch) settings.findViewById(R.id.sms_switch)).isChecked());
        // The SMS tap without a mobile leaves the switch off but writes nothing, so the stored 1
        // from the first tap remains.
        assertEquals(1L, Clinic.read(path + "sms"));
        assertEquals(1L, Clinic.read(path + "event"));

        settings.findViewById(R.id.playstore_link).performClick();
        // The store link opens a market URI built from the app's package id.
        assertEquals("market://details?id=com.telvorio.appointik",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void timeSlotsAreGeneratedListedDeletedAndAddedOneByOne() throws Exception {
        String uid = Clinic.withProfile("settings.slots@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        String node = "users/" + uid + "/timeSlots";
        SettingsActivity settings = Clinic.start(SettingsActivity.class, null);
        settings.findViewById(R.id.time_slots_link).performClick();
        TimeSlots slots = Clinic.start(TimeSlots.class, shadowOf(settings).getNextStartedActivity());
        // The start and end times are picked before the interval is tried, so only the interval
        // can be the reason for a refusal.
        Clinic.pickTime(slots, R.id.ts_start_time, 9, 0);
        Clinic.pickTime(slots, R.id.ts_end_time, 10, 0);
        assertEquals("09:00 AM", Clinic.text(slots, R.id.ts_start_time));

        // An empty or zero interval is refused; 30 minutes from 09:00 to 10:00 gives three slots, the end included
        for (String interval : new String[] {"", "0"}) {
            field(slots, R.id.ts_interval).setText(interval);
            slots.findViewById(R.id.ts_create_button).performClick();
            assertNotNull(field(slots, R.id.ts_interval).getError());
            // Nothing is written for a refused interval: the whole timeSlots node still reads as
            // null.
            assertNull(Clinic.read(node));
        }
        field(slots, R.id.ts_interval).setText("30");
        slots.findViewById(R.id.ts_create_button).performClick();
        Clinic.idle();
        ListView list = slots.findViewById(R.id.ts_time_slots);
        // From 60 minutes at a 30-minute step, 60 / 30 + 1 gives three slots.
        assertEquals("[09:00 AM, 09:30 AM, 10:00 AM]", slotTimes(list));
        TimeSlot first = (TimeSlot) list.getItemAtPosition(0);
        // Each stored slot records the user's email under appointikID.
        assertEquals("settings.slots@clinic.example", Clinic.read(node + "/" + first.getKey() + "/appointikID"));
        assertEquals("active", first.getStatus());
        Screens.save(slots, "time-slots");

        // Position 1 is the 09:30 slot. Its row popup offers Delete, which must be confirmed in
        // the dialog.
        Clinic.popup(list, 1, R.id.time_slot_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        // The same ListView is read again, so the list follows database changes while the screen
        // stays open.
        assertEquals("[09:00 AM, 10:00 AM]", slotTimes(list));

        // Add one slot: a time must be picked; the others stay
        settings.findViewById(R.id.add_time_slots_link).performClick();
        AddTimeSlots add = Clinic.start(AddTimeSlots.class, shadowOf(settings).getNextStartedActivity());
        add.findViewById(R.id.ts_add_button).performClick();
        // Clicking Add before a time is picked marks the field with an error.
        assertNotNull(field(add, R.id.ts_slot_time).getError());
        Clinic.pickTime(add, R.id.ts_slot_time, 9, 45);
        add.findViewById(R.id.ts_add_button).performClick();
        Clinic.idle();
        assertTrue(add.isFinishing());
        // The new slot is placed in time order among the existing ones.
        assertEquals("[09:00 AM, 09:45 AM, 10:00 AM]", slotTimes(list));
        // The node holds 3 entries: the 2 left after the delete plus the added one.
        assertEquals(3, ((Map<?, ?>) Clinic.read(node)).size());
    }

    @Test
    public void logoIsUploadedShownAndDeleted() throws Exception {
        Clinic.withProfile("settings.logo@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        SettingsActivity settings = Clinic.start(SettingsActivity.class, null);
        settings.findViewById(R.id.signature_image).performClick();
        ImageActivity image = Clinic.start(ImageActivity.class, shadowOf(settings).getNextStartedActivity());
        // Read permission is granted before the Choose click, which the test then expects to start
        // an ACTION_PICK request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        image.findViewById(R.id.button_choose_photo).performClick();
        Intent pick = shadowOf(image).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 40 by 40 all-red PNG in a temp file stands for the picked logo, so both its size and a
        // pixel colour can be checked later.
        File picked = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.RED);
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick result is delivered to the request that was actually started, with the temp
        // file as its data URI.
        shadowOf(image).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Clinic.idle();
        String logoUrl = (String) Clinic.profileValue("logoUrl");
        File stored = new File(Uri.parse(logoUrl).getPath());
        // The stored logoUrl is a file URI, and the stored copy has the same byte length as the
        // picked file.
        assertEquals(picked.length(), stored.length());
        assertEquals("Image uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(image.findViewById(R.id.first_image).isShown());

        // Opened again from Settings, the stored logo is shown; Delete clears it
        settings = Clinic.start(SettingsActivity.class, null);
        settings.findViewById(R.id.signature_image).performClick();
        image = Clinic.start(ImageActivity.class, shadowOf(settings).getNextStartedActivity());
        ImageView existing = image.findViewById(R.id.existing_image);
        // The logo loads asynchronously. The loop polls up to 100 times with a 50 ms pause, about
        // five seconds in all, until the ImageView has a drawable.
        for (int i = 0; i < 100 && existing.getDrawable() == null; i++) {
            Thread.sleep(50);
            Clinic.idle();
        }
        // Layer 1 of the transition is the loaded image, so its first pixel must be the red of the
        // picked logo.
        Drawable shown = ((TransitionDrawable) existing.getDrawable()).getDrawable(1); // cross-faded in
        assertEquals(Color.RED, ((BitmapDrawable) shown).getBitmap().getPixel(0, 0));
        Screens.save(image, "logo"); // the first draw starts the cross-fade
        // Moving the main looper on by one second lets the cross-fade finish, so the second save
        // overwrites logo.png with the fully faded-in image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.save(image, "logo");

        // A second logo replaces the first; Delete on the same screen removes the new one
        image.findViewById(R.id.button_choose_photo).performClick();
        pick = shadowOf(image).getNextStartedActivityForResult().intent;
        // The same picked file is chosen again. The upload still gets a new stored file, and the
        // earlier one is deleted.
        shadowOf(image).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Clinic.idle();
        File second = new File(Uri.parse((String) Clinic.profileValue("logoUrl")).getPath());
        assertTrue(second.exists());
        assertFalse(stored.exists());
        image.findViewById(R.id.button_delete_image).performClick();
        Clinic.idle();
        // After a delete, logoUrl is an empty string, not removed, and the stored file is gone.
        assertEquals("", Clinic.profileValue("logoUrl"));
        assertFalse(second.exists());
    }

    @Test
    public void mainMenuOpensHelpAndLinksAndSignsOut() throws Exception {
        Clinic.withProfile("settings.menu@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A share target that accepts ACTION_SEND with text/plain is registered, so that kind of
        // intent resolves to an activity in the test.
        ComponentName share = new ComponentName("com.example.share", "com.example.share.Send");
        pm.addActivityIfNotPresent(share);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        pm.addIntentFilterForActivity(share, send);
        MainActivity main = Clinic.start(MainActivity.class, null);

        // Each menu click is followed by a read of the intent it started, so every check sees only
        // the intent from its own item.
        shadowOf(main).clickMenuItem(R.id.action_help);
        Help help = Clinic.start(Help.class, shadowOf(main).getNextStartedActivity());
        assertTrue(Screens.texts(help).toString().contains("Settings holds your clinic profile"));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        assertEquals("https://www.clinic-app.example/privacy.html", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.action_whatsapp);
        assertEquals("wa.me", shadowOf(main).getNextStartedActivity().getData().getHost());
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and its text carries the app's store id.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("id=com.telvorio.appointik"));

        shadowOf(main).clickMenuItem(R.id.sign_out_menu);
        Clinic.idle();
        // Signing out clears the Firebase current user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("You are signed out", ShadowToast.getTextOfLatestToast());
        // After signing out, the main screen starts LandingPage and finishes itself.
        assertEquals(LandingPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Returns the labels of all list items in list order, in List.toString form, so they can be
     * compared with strings such as "[09:00 AM, 10:00 AM]".
     */
    private static String slotTimes(ListView list) {
        List<String> times = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            times.add(((TimeSlot) list.getItemAtPosition(i)).getTimeSlot());
        }
        return times.toString();
    }

    /** One tap at a time: each switch's write comes back through the profile listener before the next. */
    private static void tap(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        Clinic.idle();
    }

    /**
     * Reads the stored profile map and lists the requested fields in the given order. A field that
     * is not stored shows up as null in the result.
     */
    private static String profile(String uid, String... fields) {
        Map<?, ?> profile = (Map<?, ?>) Clinic.read("users/" + uid + "/profile");
        return Arrays.stream(fields).map(profile::get).collect(Collectors.toList()).toString();
    }

    /**
     * Relies on the generic findViewById, so a wrong id fails at the first EditText call instead
     * of at the cast.
     */
    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

}
