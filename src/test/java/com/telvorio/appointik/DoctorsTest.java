/*
 * Drives the doctor and consultant screens under Robolectric with native graphics and checks what
 * they write under users/<uid> in the database. Each test sets up a signed-in profile through
 * Clinic and seeds doctor or consultant records before MainActivity starts. It then reaches the
 * doctors tab as tab index 2 and moves on to NewDoctor, DoctorDetails or ImageActivity by taking
 * the intent the previous screen started and passing it to Clinic.start. The private helpers chain
 * these steps: add fills in and saves the form, openFirstDoctor and openSignature walk from the
 * list to the details and signature screens, and choose hands a picture back as a gallery result.
 * Clinic.idle follows each action whose stored or displayed effect is asserted next.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.lifecycle.LifecycleRegistry;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointik.fragments.DoctorsFragment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.utils.ImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Doctors and consultants: the tab, NewDoctor, DoctorDetails and the signature image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorsTest {

    /**
     * Builds every row afresh through the adapter's getView with a null convertView, so the result
     * does not depend on which rows the ListView has laid out. Each row must show a TextDrawable
     * avatar, and its text is the name and mobile views joined by " | ". The mobile view can carry
     * a specialisation suffix, as the expected "9833300003 - Orthopaedics" shows.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof TextDrawable);
            rows.add(((TextView) row.findViewById(R.id.patient_name_text_view)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.patient_mobile_text_view)).getText());
        }
        return rows;
    }

    /** Doctors tab FAB -> NewDoctor, filled in (consultant if asked) and saved. */
    private static NewDoctor add(MainActivity main, View tab, boolean consultant, String name, String mobile, String email, String specialisation) {
        // The FAB click only records a started intent; Clinic.next takes it as a NewDoctor intent
        // and Clinic.start launches the form with it.
        tab.findViewById(R.id.doctors_fab).performClick();
        NewDoctor form = Clinic.start(NewDoctor.class, Clinic.next(main, NewDoctor.class));
        // The consultant radio is clicked before any typing; without it the form's own default
        // type is kept.
        if (consultant) form.findViewById(R.id.radio_consultant).performClick();
        Clinic.type(form, R.id.name_edit_text, name);
        Clinic.type(form, R.id.mobile_edit_text, mobile);
        Clinic.type(form, R.id.email_edit_text, email);
        Clinic.type(form, R.id.specialisation_edit_text, specialisation);
        form.findViewById(R.id.doctor_save_button).performClick();
        // Idling after save lets the write and the list update finish before the caller asserts.
        // The form is returned so callers can check isFinishing or the field errors.
        Clinic.idle();
        return form;
    }

    /**
     * Only the key, name and mobile vary; the qualification, specialisation and registration are
     * fixed, and the ninth argument is null.
     */
    private static Doctor doctor(String key, String name, String mobile) {
        return new Doctor(key, name, mobile, "", "MD", "Cardiology", "R-1", "", null, "");
    }

    @Test
    public void doctorsTabListsDoctorsOrConsultantsAndNewDoctorSavesToEither() throws Exception {
        // The consultant c1 is written before MainActivity starts, so the consultants list already
        // holds one entry while the doctors list starts empty.
        String uid = Clinic.withProfile("doctors@clinic.example", Clinic.profile(1, 0, 1, 0));
        Clinic.user(uid).child("consultants").child("c1").setValue(doctor("c1", "Vora", "9833300001"));
        MainActivity main = Clinic.start(MainActivity.class, null);
        View tab = Clinic.tab(main, DoctorsFragment.class, 2).requireView();
        ListView list = tab.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());

        NewDoctor form = add(main, tab, false, "Bina Rao", "9833300003", "bina@example.org", "Orthopaedics");
        assertTrue(form.isFinishing());
        // This doctor has an empty email and a blank specialisation. Its row shows the mobile
        // alone, "Anil Mehta | 9833300002", so a blank specialisation adds no " - " suffix.
        add(main, tab, false, "Anil Mehta", "9833300002", "", " ");
        Map<?, ?> doctors = (Map<?, ?>) Clinic.read("users/" + uid + "/doctors");
        assertEquals(2, doctors.size());
        // Every record keeps its own database key in doctorKey, matching the node it is stored
        // under.
        for (Map.Entry<?, ?> e : doctors.entrySet()) assertEquals(e.getKey(), ((Map<?, ?>) e.getValue()).get("doctorKey"));
        // The list is sorted by name: the doctor added second comes first.
        assertEquals(Arrays.asList("Anil Mehta | 9833300002", "Bina Rao | 9833300003 - Orthopaedics"), rows(list));
        Screens.save(main, "doctors");

        ToggleButton doctorsToggle = tab.findViewById(R.id.doctors_tog_view);
        ToggleButton consultantsToggle = tab.findViewById(R.id.consultants_tog_view);
        // The two toggles act as a pair. Checking consultants unchecks doctors and switches the
        // list to the consultants node.
        consultantsToggle.performClick();
        Clinic.idle();
        assertTrue(consultantsToggle.isChecked());
        assertFalse(doctorsToggle.isChecked());
        assertEquals(Arrays.asList("Vora | 9833300001 - Cardiology"), rows(list));

        add(main, tab, true, "Chitra Iyer", "9833300004", "", "Dermatology");
        // The radio click routed this doctor to consultants, which now holds it and c1.
        assertEquals(2, ((Map<?, ?>) Clinic.read("users/" + uid + "/consultants")).size());
        // The new consultant sorts ahead of the seeded one.
        assertEquals(Arrays.asList("Chitra Iyer | 9833300004 - Dermatology", "Vora | 9833300001 - Cardiology"), rows(list));

        // After the name sort, position 1 is c1. The details intent carries its key and the list
        // name under the lowercase extras "doctorkey" and "displaylistview".
        list.performItemClick(null, 1, 1);
        Intent details = Clinic.next(main, DoctorDetails.class);
        assertEquals("c1", details.getStringExtra("doctorkey"));
        assertEquals("consultants", details.getStringExtra("displaylistview"));

        doctorsToggle.performClick();
        Clinic.idle();
        // Toggling back shows the two doctors saved earlier.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Toggling the lists and pausing the screen leave one list adapter observing the tab. */
    @Test
    public void doctorsTabKeepsOneAdapterAcrossTogglesAndResumes() {
        Clinic.withProfile("doctors.adapters@clinic.example", Clinic.profile(1, 0, 1, 0));
        // Built with buildActivity instead of Clinic.start so the controller is kept for pause and
        // resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DoctorsFragment tab = Clinic.tab(main.get(), DoctorsFragment.class, 2);
        // The baseline is taken after setup. A toggle or resume that attached a new observer
        // without removing the old one would raise the count.
        int observers = ((LifecycleRegistry) tab.getLifecycle()).getObserverCount();
        tab.requireView().findViewById(R.id.consultants_tog_view).performClick();
        tab.requireView().findViewById(R.id.doctors_tog_view).performClick();
        main.pause().resume();
        Clinic.idle();
        assertEquals(observers, ((LifecycleRegistry) tab.getLifecycle()).getObserverCount());
    }

    @Test
    public void newDoctorNeedsNameAndMobileAndAValidEmail() {
        String uid = Clinic.withProfile("doctors.rules@clinic.example", Clinic.profile(1, 0, 1, 0));
        MainActivity main = Clinic.start(MainActivity.class, null);
        View tab = Clinic.tab(main, DoctorsFragment.class, 2).requireView();
        // A name of only a space is refused like an empty one; the errors surface one per save
        // click, in the order name, mobile, email.
        NewDoctor form = add(main, tab, false, " ", "9833300002", "", "");
        assertEquals("Name is required!", ((EditText) form.findViewById(R.id.name_edit_text)).getError());
        Clinic.type(form, R.id.name_edit_text, "Anil Mehta");
        Clinic.type(form, R.id.mobile_edit_text, "");
        form.findViewById(R.id.doctor_save_button).performClick();
        assertEquals("Mobile No. is required!", ((EditText) form.findViewById(R.id.mobile_edit_text)).getError());
        Clinic.type(form, R.id.mobile_edit_text, "9833300002");
        // An address with no dot after the @ part is refused as invalid.
        Clinic.type(form, R.id.email_edit_text, "anil@example");
        form.findViewById(R.id.doctor_save_button).performClick();
        assertEquals("Invalid Email!", ((EditText) form.findViewById(R.id.email_edit_text)).getError());
        Clinic.idle();
        assertFalse(form.isFinishing());
        // Three refused saves leave the form open and the doctors node absent.
        assertNull(Clinic.read("users/" + uid + "/doctors"));
    }

    /** Doctors tab, the first doctor's row, then DoctorDetails. */
    private static DoctorDetails openFirstDoctor(MainActivity main) {
        // Position 0 is the first doctor by name order; the tests that use this helper seed a
        // single doctor.
        ListView list = Clinic.tab(main, DoctorsFragment.class, 2).requireView().findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        return Clinic.start(DoctorDetails.class, Clinic.next(main, DoctorDetails.class));
    }

    @Test
    public void doctorDetailsDialsWhatsAppsEmailsAndEdits() throws Exception {
        String uid = Clinic.withProfile("doctor.details@clinic.example", Clinic.profile(1, 0, 1, 0));
        // Every field is filled so the details screen can be checked for all of them at once.
        Doctor anil = new Doctor("d1", "Anil Mehta", "9833300002", "anil@example.org", "MBBS, MD", "Cardiology", "MH-77", "Mornings", null, "");
        Clinic.user(uid).child("doctors").child("d1").setValue(anil);
        MainActivity main = Clinic.start(MainActivity.class, null);
        DoctorDetails details = openFirstDoctor(main);
        Screens.save(details, "doctor_details");
        assertTrue(Screens.texts(details).containsAll(Arrays.asList("Anil Mehta", "9833300002", "anil@example.org", "MBBS, MD", "Cardiology", "MH-77", "Mornings")));

        details.findViewById(R.id.doctor_details_mobile).performClick();
        // The mobile starts a plain ACTION_DIAL with a tel: URI, without a chooser.
        assertEquals("tel:9833300002", Clinic.nextAction(details, Intent.ACTION_DIAL).getDataString());
        details.findViewById(R.id.doctor_details_whatsapp).performClick();
        // With no app handling an https view intent, the screen shows a toast instead of starting
        // anything.
        assertEquals("WhatsApp not found!", ShadowToast.getTextOfLatestToast());
        Clinic.installApp(Intent.ACTION_VIEW, "https", null);
        details.findViewById(R.id.doctor_details_whatsapp).performClick();
        Intent whatsApp = Clinic.nextAction(details, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The installed handler lets the screen wrap its view intent in a chooser; the ten-digit
        // mobile gets a +91 prefix in the URL.
        assertEquals("https://api.whatsapp.com/send?phone=+919833300002", whatsApp.getDataString());
        Clinic.installApp(Intent.ACTION_SENDTO, "mailto", null);
        details.findViewById(R.id.doctor_details_email).performClick();
        // The address travels as the first element of EXTRA_EMAIL on an ACTION_SENDTO intent.
        assertEquals("anil@example.org", Clinic.nextAction(details, Intent.ACTION_SENDTO).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Edit opens NewDoctor in update mode: the fields are prefilled, the type radio is locked
        // on doctor and the button reads Update.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_edit));
        NewDoctor form = Clinic.start(NewDoctor.class, Clinic.next(details, NewDoctor.class));
        assertEquals("Anil Mehta", ((EditText) form.findViewById(R.id.name_edit_text)).getText().toString());
        assertTrue(((RadioButton) form.findViewById(R.id.radio_doctor)).isChecked());
        assertFalse(form.findViewById(R.id.radio_consultant).isEnabled());
        assertEquals("Update", Clinic.text(form, R.id.doctor_save_button));
        Clinic.type(form, R.id.specialisation_edit_text, "Interventional Cardiology");
        form.findViewById(R.id.doctor_save_button).performClick();
        Clinic.idle();
        assertTrue(form.isFinishing());
        // The update reuses key d1: the count stays at one, the unchanged name is kept, the open
        // details screen shows the new specialisation and no consultants node appears.
        assertEquals(1, ((Map<?, ?>) Clinic.read("users/" + uid + "/doctors")).size());
        assertEquals("Interventional Cardiology", Clinic.read("users/" + uid + "/doctors/d1/specialisation"));
        assertEquals("Anil Mehta", Clinic.read("users/" + uid + "/doctors/d1/doctorName"));
        assertEquals("Interventional Cardiology", Clinic.text(details, R.id.doctor_details_specialisation));
        assertNull(Clinic.read("users/" + uid + "/consultants"));
    }

    /** A doctor deleted elsewhere stays on the open details screen; with no user signed in the screen closes. */
    @Test
    public void doctorDetailsOutlivesADeletedDoctorAndClosesWithNoUser() {
        String uid = Clinic.withProfile("doctor.deleted@clinic.example", Clinic.profile(1, 0, 1, 0));
        Clinic.user(uid).child("doctors").child("d1").setValue(doctor("d1", "Anil Mehta", "9833300002"));
        DoctorDetails details = openFirstDoctor(Clinic.start(MainActivity.class, null));
        // The record is removed while the details screen is open; the screen keeps showing the
        // last values it loaded.
        Clinic.user(uid).child("doctors").child("d1").removeValue();
        Clinic.idle();
        assertEquals("Anil Mehta", Clinic.text(details, R.id.doctor_details_name));

        // Android does not resume a screen that finished in onCreate, so it is only created here.
        FirebaseAuth.getInstance().signOut();
        // The extras match what the doctors list sends for d1.
        details = Robolectric.buildActivity(DoctorDetails.class, new Intent(RuntimeEnvironment.getApplication(), DoctorDetails.class)
                .putExtra("doctorkey", "d1").putExtra("displaylistview", "doctors")).create().get();
        assertTrue(details.isFinishing());
    }

    /** DoctorDetails -> the signature screen; a chosen picture comes back from the gallery. */
    private static ImageActivity openSignature(MainActivity main) {
        DoctorDetails details = openFirstDoctor(main);
        details.findViewById(R.id.signature_image).performClick();
        // Clicking the signature also finishes the details screen, so each later visit starts
        // again from the list.
        assertTrue(details.isFinishing());
        return Clinic.start(ImageActivity.class, Clinic.next(details, ImageActivity.class));
    }

    private static void choose(ImageActivity screen, File picture) {
        // Expects the screen's next for-result intent to be ACTION_PICK, then answers it with
        // RESULT_OK and the picture's file Uri. The idle lets the upload and the URL write finish.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Clinic.idle();
    }

    @Test
    public void signatureIsUploadedShownReplacedAndDeleted() throws Exception {
        String uid = Clinic.withProfile("signature@clinic.example", Clinic.profile(1, 0, 1, 0));
        Clinic.user(uid).child("doctors").child("d1").setValue(doctor("d1", "Anil Mehta", "9833300002"));
        // The doctor's signatureUrl field, read back after each step.
        String signatureUrl = "users/" + uid + "/doctors/d1/signatureUrl";
        MainActivity main = Clinic.start(MainActivity.class, null);
        ImageActivity screen = openSignature(main);

        // Without the storage permission the screen asks for it; once granted the gallery opens.
        screen.findViewById(R.id.button_choose_photo).performClick();
        // With the permission not granted, the click only requests READ_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric records the permission request as an activity started for result. Consuming
        // it here leaves the gallery's ACTION_PICK as the next one that choose reads.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted in the shadow and the callback is then called directly, with
        // the grant result the system would pass.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        File first = HealthRecordsTest.picture("signature1.jpg", Color.BLUE);
        choose(screen, first);
        // The stored URL parses to a local file path, so the uploaded object can be compared byte
        // for byte with the chosen picture.
        String firstUrl = (String) Clinic.read(signatureUrl);
        File firstObject = new File(Uri.parse(firstUrl).getPath());
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(firstObject.toPath()));
        HealthRecordsTest.assertShows(screen.findViewById(R.id.first_image), Color.BLUE);

        // Choosing again replaces the picture and removes the old file.
        screen.findViewById(R.id.button_choose_photo).performClick();
        choose(screen, HealthRecordsTest.picture("signature2.jpg", Color.GREEN));
        String secondUrl = (String) Clinic.read(signatureUrl);
        // A second upload gets a new URL, and the first object's file is gone.
        assertFalse(secondUrl.equals(firstUrl));
        assertFalse(firstObject.exists());

        // Opened again, the screen shows the stored signature; Delete removes it and clears the URL.
        screen = openSignature(main);
        // The reopened screen loads the stored green signature into existing_image, not
        // first_image.
        HealthRecordsTest.assertShows(screen.findViewById(R.id.existing_image), Color.GREEN);
        screen.findViewById(R.id.button_delete_image).performClick();
        Clinic.idle();
        // Delete removes the file and sets the URL to an empty string, not null, while the
        // doctor's other fields stay.
        assertFalse(new File(Uri.parse(secondUrl).getPath()).exists());
        assertEquals("", Clinic.read(signatureUrl));
        assertEquals("Anil Mehta", Clinic.read("users/" + uid + "/doctors/d1/doctorName"));
    }
}
