/*
 * Tests RecordPatientVisit as opened from the first appointment's popup on the main screen, each
 * test on a fresh clinic with one appointment. The tests type into the form, press save, idle so
 * database writes land, then read the stored appointment and patient back. Cases cover a full
 * visit with its later reopening and receipt, a quick appointment, unparsable amounts blocking the
 * save, and the ten-row treatment limit with blank defaults.
 */
package com.telvorio.appointik;

import static com.telvorio.appointik.AppointmentsTest.appointment;
import static com.telvorio.appointik.AppointmentsTest.clinic;
import static com.telvorio.appointik.AppointmentsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvorio.appointik.fragments.AppointmentsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Recording a visit from the appointment popup: vitals, treatments, payment, and what it updates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitTest {

    @Test
    @SuppressWarnings("unchecked")
    public void recordedVisitSavesPaymentAndTreatmentsAndUpdatesThePatient() throws Exception {
        String uid = clinic("visit@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        appointment(uid, "a1", "p1", day(0, 23, 57), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Record visit");
        // The popup's Record visit item starts RecordPatientVisit; the test builds it from that
        // intent.
        RecordPatientVisit visit = Clinic.start(RecordPatientVisit.class, shadowOf(main).getNextStartedActivity());
        View screen = visit.getWindow().getDecorView();
        // Diagnosis suggestions are present before anything is typed.
        assertEquals("Viral fever", ((AutoCompleteTextView) visit.findViewById(R.id.record_visit_diagnosis)).getAdapter().getItem(0));
        Clinic.type(screen, R.id.age_edit_text, "35");
        Clinic.type(screen, R.id.height_edit_text, "171");
        Clinic.type(screen, R.id.weight_edit_text, "72.5");
        Clinic.type(screen, R.id.record_visit_temp, "99.1");
        Clinic.type(screen, R.id.record_visit_bp, "120/80");
        Clinic.type(screen, R.id.record_visit_diagnosis, "Viral fever");
        LinearLayout rows = visit.findViewById(R.id.parentView);
        Clinic.type(rows.getChildAt(0), R.id.treatment_edittext, "Dressing");
        // Typing a known treatment fills in its cost, here 150.00 for Dressing.
        assertEquals("150.00", Clinic.text(rows.getChildAt(0), R.id.treatment_cost));
        Clinic.type(rows.getChildAt(0), R.id.treatment_quantity, "2");
        visit.findViewById(R.id.add_treatment_row_textview).performClick();
        Clinic.type(rows.getChildAt(1), R.id.treatment_edittext, "Injection");
        // Injection's cost is typed by hand; its quantity is left blank.
        Clinic.type(rows.getChildAt(1), R.id.treatment_cost, "200");
        Clinic.type(screen, R.id.record_visit_discount, "10");
        Clinic.type(screen, R.id.record_visit_amount_paid, "300");
        Clinic.type(screen, R.id.record_visit_footnote, "Review after a week");
        Screens.save(visit, "record_visit");
        visit.findViewById(R.id.record_visit_save_button).performClick();
        Clinic.idle();

        // Finishing shows the save passed validation.
        assertTrue(visit.isFinishing());
        Map<String, Object> saved = (Map<String, Object>) Clinic.read("users/" + uid + "/appointments/a1");
        assertEquals(1L, saved.get("appointmentStatus"));
        // Treatment cost is 150 x 2 + 200 x 1 = 500; a discount of 10 takes 10 percent, so payment
        // is 450; 300 paid leaves 150 due.
        assertEquals(500.0, saved.get("treatmentCost"));
        assertEquals(450.0, saved.get("payment"));
        assertEquals(300.0, saved.get("amountPaid"));
        assertEquals(150.0, saved.get("amountDue"));
        // Each name is followed by the separator, the last one included.
        assertEquals("Dressing; Injection; ", saved.get("treatmentPlan"));
        // The second row's blank quantity is stored as 1.
        assertEquals("[{treatment=Dressing, treatmentQuantity=2, treatmentCost=150.0}, "
                + "{treatment=Injection, treatmentQuantity=1, treatmentCost=200.0}]", String.valueOf(saved.get("treatmentRow")));
        assertEquals("99.1", saved.get("temperature"));
        assertEquals("120/80", saved.get("bp"));
        assertEquals("Viral fever", saved.get("diagnosis"));
        assertEquals("Review after a week", saved.get("footnote"));
        Map<String, Object> patient = (Map<String, Object>) Clinic.read("users/" + uid + "/patients/p1");
        // Vitals are stored on the patient as numbers; headCircumference, never typed, is stored
        // as 0.
        assertEquals(35.0, patient.get("age"));
        assertEquals(171.0, patient.get("height"));
        assertEquals(72.5, patient.get("weight"));
        assertEquals(0.0, patient.get("headCircumference"));

        View row = ((android.widget.ListView) Clinic.tab(main, AppointmentsFragment.class, 0).requireView().findViewById(R.id.list)).getChildAt(0);
        // The status image shows on the list row once the visit is recorded.
        assertEquals(View.VISIBLE, row.findViewById(R.id.app_status_image).getVisibility());
        Clinic.popup(main, 0, "Record visit");
        RecordPatientVisit again = Clinic.start(RecordPatientVisit.class, shadowOf(main).getNextStartedActivity());
        rows = again.findViewById(R.id.parentView);
        // Reopening rebuilds both saved rows with their values.
        assertEquals(2, rows.getChildCount());
        assertEquals("Injection", Clinic.text(rows.getChildAt(1), R.id.treatment_edittext));
        // Saved costs come back formatted with two decimals.
        assertEquals("200.00", Clinic.text(rows.getChildAt(1), R.id.treatment_cost));
        assertEquals("2", Clinic.text(rows.getChildAt(0), R.id.treatment_quantity));
        assertEquals("Review after a week", Clinic.text(again, R.id.record_visit_footnote));

        // The footnote reaches the payment receipt.
        Clinic.popup(main, 0, "Payment receipt");
        Intent receipt = shadowOf(main).getNextStartedActivity();
        PaymentReceipt paymentReceipt = Clinic.start(PaymentReceipt.class, receipt);
        assertEquals("Review after a week", Clinic.text(paymentReceipt, R.id.receipt_footnote));
    }

    @Test
    public void quickAppointmentsVisitWritesNoPatient() throws Exception {
        String uid = clinic("quickvisit@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        // The patient id quick marks a quick appointment; the visit still completes it but stores
        // no patient, even with a weight typed.
        appointment(uid, "a1", "quick", day(0, 23, 57), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Record visit");
        RecordPatientVisit visit = Clinic.start(RecordPatientVisit.class, shadowOf(main).getNextStartedActivity());
        Clinic.type(visit, R.id.weight_edit_text, "60");
        visit.findViewById(R.id.record_visit_save_button).performClick();
        Clinic.idle();
        assertEquals(1L, Clinic.read("users/" + uid + "/appointments/a1/appointmentStatus"));
        assertNull(Clinic.read("users/" + uid + "/patients/quick"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unparsableCostDiscountOrPaidStopsTheSaveUntilCorrected() throws Exception {
        String uid = clinic("visit.invalid@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        appointment(uid, "a1", "p1", day(0, 23, 57), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Record visit");
        RecordPatientVisit visit = Clinic.start(RecordPatientVisit.class, shadowOf(main).getNextStartedActivity());
        View row = ((LinearLayout) visit.findViewById(R.id.parentView)).getChildAt(0);
        View save = visit.findViewById(R.id.record_visit_save_button);
        // A lone dot cannot be parsed as a number.
        Clinic.type(row, R.id.treatment_cost, ".");
        save.performClick();
        // The bad field shows an error and the save stops.
        assertEquals("Invalid value!", String.valueOf(((EditText) row.findViewById(R.id.treatment_cost)).getError()));
        Clinic.type(row, R.id.treatment_cost, "500");
        // Each bad field in turn, cost, then discount, then amount paid, blocks the save.
        Clinic.type(visit, R.id.record_visit_discount, ".");
        save.performClick();
        Clinic.type(visit, R.id.record_visit_discount, "10");
        Clinic.type(visit, R.id.record_visit_amount_paid, ".");
        save.performClick();
        Clinic.idle();
        assertFalse(visit.isFinishing());
        // Status stays 0, so no save got through.
        assertEquals(0L, Clinic.read("users/" + uid + "/appointments/a1/appointmentStatus"));
        Clinic.type(visit, R.id.record_visit_amount_paid, "200");
        save.performClick();
        Clinic.idle();
        assertTrue(visit.isFinishing());
        Map<String, Object> saved = (Map<String, Object>) Clinic.read("users/" + uid + "/appointments/a1");
        assertEquals(1, ((List<?>) saved.get("treatmentRow")).size());
        assertEquals(500.0, saved.get("treatmentCost"));
        // 500 less 10 percent is 450; 200 paid leaves 250 due.
        assertEquals(250.0, saved.get("amountDue"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void treatmentRowsStopAtTenAndBlankValuesCountAsOneAndZero() throws Exception {
        String uid = clinic("rows@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        appointment(uid, "a1", "p1", day(0, 23, 57), "No", 0);
        MainActivity main = Clinic.start(MainActivity.class, null);
        Clinic.popup(main, 0, "Record visit");
        RecordPatientVisit visit = Clinic.start(RecordPatientVisit.class, shadowOf(main).getNextStartedActivity());
        LinearLayout rows = visit.findViewById(R.id.parentView);
        View add = visit.findViewById(R.id.add_treatment_row_textview);
        // The form starts with one row, so nine clicks reach ten and the tenth is refused with a
        // toast.
        for (int i = 0; i < 10; i++) {
            add.performClick();
        }
        assertEquals(10, rows.getChildCount());
        assertEquals("Reached maximum rows allowed ... ", ShadowToast.getTextOfLatestToast());
        // A deleted row can be added back after the limit was reached.
        rows.getChildAt(9).findViewById(R.id.treatment_delete).performClick();
        add.performClick();
        assertEquals(10, rows.getChildCount());
        // Deleting at index 2 until two rows remain leaves the first row and a blank second one.
        while (rows.getChildCount() > 2) {
            rows.getChildAt(2).findViewById(R.id.treatment_delete).performClick();
        }
        Clinic.type(rows.getChildAt(0), R.id.treatment_edittext, "Consultation");
        Clinic.type(rows.getChildAt(0), R.id.treatment_cost, "500");
        // Only row 0 gets a name and cost; its quantity and all of row 1 stay blank.
        visit.findViewById(R.id.record_visit_save_button).performClick();
        Clinic.idle();

        Map<String, Object> saved = (Map<String, Object>) Clinic.read("users/" + uid + "/appointments/a1");
        List<Map<String, Object>> treatments = (List<Map<String, Object>>) saved.get("treatmentRow");
        // A blank quantity is saved as 1 and a blank cost as 0.
        assertEquals(1L, treatments.get(0).get("treatmentQuantity"));
        assertEquals(0.0, treatments.get(1).get("treatmentCost"));
        // 500 x 1 + 0 = 500; a blank discount counts as 0, and with nothing paid all 500 is due.
        assertEquals(500.0, saved.get("payment"));
        assertEquals(0.0, saved.get("discount"));
        assertEquals(500.0, saved.get("amountDue"));
    }
}
