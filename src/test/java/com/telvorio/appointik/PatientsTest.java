package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvorio.appointik.fragments.PatientsFragment;
import com.telvorio.appointik.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

import standin.GatewayServer;

/** Patients: registration (SMS by plan, WhatsApp, appointment offer), the list, details, edit, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientsTest {

    /** The main screen's tab fragment of the given type (selecting its tab first). */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type, int position) {
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(position).select();
        Clinic.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The next activity the screen started that is of the given class (others are skipped). */
    static Intent next(Activity activity, Class<?> type) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("did not start " + type.getSimpleName());
    }

    /** The next started activity with the given action (a chooser, a dial, an SMS app...). */
    static Intent nextAction(Activity activity, String action) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    /** Makes an app on this device answer the action for the URI scheme (a messenger, a dialer...). */
    static void installApp(String action, String scheme) {
        ComponentName app = new ComponentName("org.example." + scheme, "Handler");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** An Indian clinic's profile (the picker stores "IN"), filled in as ProfileEdit leaves it. */
    static Profile indianClinic(int plan, int sms, int whatsApp) {
        Profile profile = Clinic.profile(plan, sms, 1, whatsApp);
        profile.setCountryNameCode("IN");
        return profile;
    }

    /** From the Patients tab's FAB: the new-patient form with name and mobile typed, saved. */
    static NewPatient register(MainActivity main, String name, String mobile) {
        tab(main, PatientsFragment.class, 1).requireView().findViewById(R.id.fab).performClick();
        NewPatient form = Clinic.start(NewPatient.class, next(main, NewPatient.class));
        type(form, R.id.name_edit_text, name);
        type(form, R.id.mobile_edit_text, mobile);
        form.findViewById(R.id.patient_save_button).performClick();
        Clinic.idle();
        return form;
    }

    static String poll(GatewayServer gateway, String path) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String m : gateway.messages()) if (m.startsWith(path)) return m;
            Thread.sleep(50);
            Clinic.idle();
        }
        return null;
    }

    @Test
    public void registerPatientSendsSmsAndWhatsAppThenOffersAppointment() throws Exception {
        GatewayServer gateway = GatewayServer.start();
        Profile profile = indianClinic(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1);
        profile.setPatientCount(41);
        String uid = Clinic.withProfile("register@clinic.example", profile);
        installApp(Intent.ACTION_VIEW, "https");
        MainActivity main = Clinic.start(MainActivity.class, null);

        NewPatient form = register(main, "Ravi Kumar", "09876543210");
        Screens.save(form, "new_patient");

        Map<?, ?> patients = (Map<?, ?>) Clinic.read("users/" + uid + "/patients");
        assertEquals(1, patients.size());
        String key = (String) patients.keySet().iterator().next();
        Map<?, ?> patient = (Map<?, ?>) patients.get(key);
        assertEquals("Ravi Kumar", patient.get("patientName"));
        assertEquals(42L, patient.get("patientNumber"));
        assertEquals("active", patient.get("patientStatus"));
        assertEquals(key, patient.get("patientKey"));
        assertEquals(42L, Clinic.read("users/" + uid + "/profile/patientCount"));

        String sms = poll(gateway, "/msg91");
        assertNotNull(gateway.messages().toString(), sms);
        assertTrue(sms, sms.contains("mobiles=09876543210") && sms.contains("Dear Ravi Kumar, thank you for registering at Sunrise Clinic. Your member ID is P42."));
        assertEquals(1L, Clinic.read("users/" + uid + "/profile/smsCount"));
        assertEquals(99L, Clinic.read("users/" + uid + "/profile/creditsAvailable"));

        Intent whatsApp = nextAction(form, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("https://wa.me/919876543210?text=Dear Ravi Kumar"));

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        Intent appointment = next(form, NewAppointment.class);
        assertEquals(key, appointment.getStringExtra("patientkey"));
        assertEquals("Ravi Kumar", appointment.getStringExtra("name"));
        assertEquals(42, appointment.getIntExtra("patientnumber", 0));
        gateway.stop();
    }
}
