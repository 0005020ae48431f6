/*
 * Covers the web-requests list opened from the main menu after a first sign-in, which adds a
 * sample request. Two more requests are written straight to the database, one for the signed-in
 * email and one for another address. The test checks which requests appear and how, then uses each
 * row's popup to open NewPatient, to open SelectPatient, and to delete a request after
 * confirmation.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointik.models.WebRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;

/** Web requests from the main menu: the user's own requests, and a new patient, a new appointment or a delete from each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebRequestsTest {

    @Test
    public void listsOwnRequestsAndActsOnThem() throws Exception {
        GatewayServer gateway = GatewayServer.start(); // takes the welcome mail
        String email = "web.requests@clinic.example";
        Clinic.signIn(email);
        MainActivity main = Clinic.start(MainActivity.class, null); // first sign-in: the sample request
        long now = System.currentTimeMillis();
        // Same email as the signed-in user, so it should be listed.
        FirebaseDatabase.getInstance().getReference().child("patientInfoWeb").child("wrX1").setValue(new WebRequest(
                "wrX1", email, "Meera Nair", "9822222222", null, "Male", 34.6, "", now, "Yes", "Back pain", now));
        // Another user's request, which the list must leave out.
        FirebaseDatabase.getInstance().getReference().child("patientInfoWeb").child("wrX2").setValue(new WebRequest(
                "wrX2", "other@clinic.example", "Not Mine", "9833333333", null, "Male", 40, "", now, "No", "Cough", now));

        // The menu item starts WebRequests; the test builds it from that intent.
        shadowOf(main).clickMenuItem(R.id.action_web_requests);
        WebRequests requests = Clinic.start(WebRequests.class, shadowOf(main).getNextStartedActivity());
        Screens.save(requests, "web-requests");
        ListView list = requests.findViewById(R.id.list);
        // Two rows: the sample request and the user's own.
        assertEquals(2, list.getCount());
        assertEquals("Demo Patient", ((WebRequest) list.getItemAtPosition(0)).getName());
        assertEquals("Name: Meera Nair", ((TextView) list.getChildAt(1).findViewById(R.id.app_patient_name_view)).getText().toString());
        // The age appears as stored, 34.6.
        assertEquals("Gender: Male,  Age: 34.6 Yrs",
                ((TextView) list.getChildAt(1).findViewById(R.id.app_list_gender_age)).getText().toString());

        // New patient: NewPatient prefilled from the request
        Clinic.popup(list, 1, R.id.web_request_new_patient);
        NewPatient patient = Clinic.start(NewPatient.class, shadowOf(requests).getNextStartedActivity());
        assertEquals("Meera Nair", Clinic.text(patient, R.id.name_edit_text));
        assertEquals("9822222222", ((EditText) patient.findViewById(R.id.mobile_edit_text)).getText().toString());
        // 34.6 appears rounded to 35 in the new-patient form.
        assertEquals("35", ((EditText) patient.findViewById(R.id.age_edit_text)).getText().toString());
        assertTrue(((RadioButton) patient.findViewById(R.id.radio_male)).isChecked());
        // The email field holds a single space.
        assertEquals(" ", ((EditText) patient.findViewById(R.id.email_edit_text)).getText().toString());

        // New appointment: SelectPatient searching the request's mobile
        Clinic.popup(list, 1, R.id.web_request_new_appointment);
        SelectPatient select = Clinic.start(SelectPatient.class, shadowOf(requests).getNextStartedActivity());
        // The search starts on the request's mobile number, and the reason travels as an intent
        // extra.
        assertEquals("9822222222", ((SearchView) select.findViewById(R.id.search_patient)).getQuery().toString());
        assertEquals("Back pain", select.getIntent().getStringExtra("reason"));

        // Delete the sample request after the prompt
        String sample = ((WebRequest) list.getItemAtPosition(0)).getKey();
        // The sample's key is read from row 0 before the delete and must still exist here.
        assertNotNull(Clinic.read("patientInfoWeb/" + sample));
        // Choosing delete opens a prompt; only its positive button removes the request.
        Clinic.popup(list, 0, R.id.web_request_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        assertNull(Clinic.read("patientInfoWeb/" + sample));
        // Once the removal lands, the list shows one row.
        assertEquals(1, list.getCount());
        gateway.stop();
    }
}
