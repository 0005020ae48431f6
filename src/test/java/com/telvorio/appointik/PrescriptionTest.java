/*
 * Tests the Prescription form and the PrescriptionPrint screen for one recorded visit. Each test
 * seeds a clinic profile and a visit through Documents, opens the screen with Documents.open and
 * its label, and acts on the views. It then reads fields back from the visit's path under users,
 * appointments and its key with Clinic.read. The print tests also wait for images, check the
 * vitals line, and inspect the printed and shared PDF through ShadowPrintManager and
 * ShadowPdfDocument, and they show the print screen following live changes to the visit. fill and
 * row mirror each other: fill types a medicine row's fields and row reads back the nine saved
 * fields.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.models.FrequentInstruction;
import com.telvorio.appointik.models.FrequentInvestigation;
import com.telvorio.appointik.models.FrequentMedicine;
import com.telvorio.appointik.models.MedicineRow;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Writing a prescription from the appointment popup, and printing and sharing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrescriptionTest {

    @Test
    public void writePrescriptionSavesItReopensItAndPrintsItsFootnote() {
        // Frequent medicines, investigations and instructions are seeded under frequentTerms, so
        // the form's autocomplete adapters offer them.
        String uid = Clinic.withProfile("rx.write@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        Clinic.user(uid).child("frequentTerms/medicines/m1").setValue(new FrequentMedicine("m1", "Paracetamol 500", "After food", 20));
        Clinic.user(uid).child("frequentTerms/investigations/i1").setValue(new FrequentInvestigation("i1", "CBC"));
        Clinic.user(uid).child("frequentTerms/instructions/n1").setValue(new FrequentInstruction("n1", "Drink plenty of water"));
        // The footnote is set before opening, so the form must show it before any edit.
        Appointment visit = Documents.recorded();
        visit.setFootnote("Get well soon");
        String key = Documents.save(uid, visit);

        Prescription rx = Documents.open("Prescription", Prescription.class);
        EditText footnote = rx.findViewById(R.id.prescription_footnote_edittext);
        assertEquals("Get well soon", footnote.getText().toString());
        LinearLayout rows = rx.findViewById(R.id.parentView);
        // The first medicine row's autocomplete lists the frequent medicine.
        assertEquals("Paracetamol 500", ((AutoCompleteTextView) rows.getChildAt(0).findViewById(R.id.medicine_edittext)).getAdapter().getItem(0));
        // Dosage 1 with unit 0, duration 5 with unit 0, and counts of 1 morning, none at noon and
        // 1 at night. Typing the frequent medicine's name fills in its "After food" instruction.
        fill(rows.getChildAt(0), "Paracetamol 500", "1", 0, "5", 0, "1", "", "1");
        assertEquals("After food", Clinic.text(rows.getChildAt(0), R.id.instructions_edittext));
        rx.findViewById(R.id.add_medicine_row_textview).performClick();
        // The second row exists only after the add link is clicked. Unit position 2 and duration
        // position 1 are saved as "ml" and "Weeks".
        fill(rows.getChildAt(1), "Cough syrup", "5", 2, "1", 1, "", "", "1");
        ((EditText) rows.getChildAt(1).findViewById(R.id.instructions_edittext)).setText("Shake well");
        AutoCompleteTextView investigations = rx.findViewById(R.id.prescription_investigations_auto);
        assertEquals("CBC", investigations.getAdapter().getItem(0));
        investigations.setText("CBC");
        AutoCompleteTextView instructions = rx.findViewById(R.id.prescription_instructions_auto);
        assertEquals("Drink plenty of water", instructions.getAdapter().getItem(0));
        instructions.setText("Drink plenty of water");
        // Answering yes to follow-up reveals the date layout, and the date field then opens a
        // picker.
        rx.findViewById(R.id.radio_followup_yes).performClick();
        assertEquals(View.VISIBLE, rx.findViewById(R.id.followup_date_layout).getVisibility());
        rx.findViewById(R.id.follow_up_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.DECEMBER, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        // The picked date is shown as day, short month and two-digit year, the same text later
        // saved.
        assertEquals("24 Dec 26", Clinic.text(rx, R.id.follow_up_date));
        footnote.setText("Review in a week");
        // The preview button saves the prescription, shows the recorded toast and finishes the
        // form.
        rx.findViewById(R.id.prescription_preview_button).performClick();
        Clinic.idle();

        assertEquals("Prescription is recorded ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(rx.isFinishing());
        String saved = "users/" + uid + "/appointments/" + key + "/";
        // Rows are saved in screen order at indexes 0 and 1, with units as their labels and blank
        // counts as "0".
        assertEquals(Arrays.asList("Paracetamol 500", "1", "Tablet", "5", "Days", "1", "0", "1", "After food"), row(saved + "medicineRow/0/"));
        assertEquals(Arrays.asList("Cough syrup", "5", "ml", "1", "Weeks", "0", "0", "1", "Shake well"), row(saved + "medicineRow/1/"));
        // Status 1 marks the prescription as written.
        assertEquals(1L, Clinic.read(saved + "prescriptionStatus"));
        assertEquals(true, Clinic.read(saved + "mFollowupDateFlag"));
        assertEquals("24 Dec 26", Clinic.read(saved + "mFollowupDate"));
        assertEquals("CBC", Clinic.read(saved + "investigations"));
        assertEquals("Drink plenty of water", Clinic.read(saved + "prescriptionInstr"));
        // The summary is each medicine followed by "; ", the last one included.
        assertEquals("Paracetamol 500; Cough syrup; ", Clinic.read(saved + "prescriptionSummary"));
        assertEquals("Review in a week", Clinic.read(saved + "footnote"));

        // Reopening rebuilds both rows from the saved data and restores the spinners by label, the
        // yes radio, the date and the footnote.
        Prescription reopened = Documents.open("Prescription", Prescription.class);
        rows = reopened.findViewById(R.id.parentView);
        assertEquals(2, rows.getChildCount());
        assertEquals("Cough syrup", Clinic.text(rows.getChildAt(1), R.id.medicine_edittext));
        assertEquals("ml", ((Spinner) rows.getChildAt(1).findViewById(R.id.dosage_spinner)).getSelectedItem());
        assertEquals("Weeks", ((Spinner) rows.getChildAt(1).findViewById(R.id.duration_spinner)).getSelectedItem());
        assertEquals("1", Clinic.text(rows.getChildAt(1), R.id.night_count));
        assertTrue(((RadioButton) reopened.findViewById(R.id.radio_followup_yes)).isChecked());
        assertEquals("24 Dec 26", Clinic.text(reopened, R.id.follow_up_date));
        assertEquals("Review in a week", Clinic.text(reopened, R.id.prescription_footnote_edittext));

        // The print screen shows the edited footnote, not the one set at first.
        PrescriptionPrint print = Documents.open("Print prescription", PrescriptionPrint.class);
        assertEquals("Review in a week", Clinic.text(print, R.id.prescription_footnote));
    }

    @Test
    public void deletedMedicineRowIsNotSaved() {
        String uid = Clinic.withProfile("rx.delete@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        String key = Documents.save(uid, Documents.recorded());

        Prescription rx = Documents.open("Prescription", Prescription.class);
        LinearLayout rows = rx.findViewById(R.id.parentView);
        rx.findViewById(R.id.add_medicine_row_textview).performClick();
        // Both rows are filled, then the first is deleted. The remaining row must be saved at
        // index 0, with no entry at 1.
        fill(rows.getChildAt(0), "Amoxicillin", "1", 0, "5", 0, "1", "1", "1");
        fill(rows.getChildAt(1), "Cetirizine", "1", 0, "3", 0, "", "", "1");
        rows.getChildAt(0).findViewById(R.id.medicine_row_delete).performClick();
        rx.findViewById(R.id.prescription_preview_button).performClick();
        Clinic.idle();

        String saved = "users/" + uid + "/appointments/" + key + "/";
        assertEquals("Cetirizine", Clinic.read(saved + "medicineRow/0/medicine"));
        assertEquals(null, Clinic.read(saved + "medicineRow/1"));
        assertEquals("Cetirizine; ", Clinic.read(saved + "prescriptionSummary"));
        // Follow-up was never chosen, so the flag is saved as false.
        assertEquals(false, Clinic.read(saved + "mFollowupDateFlag"));
    }

    @Test
    public void generatedPrescriptionKeepsOneRowPerMedicineWhenItsVisitChangesOrGoes() {
        String uid = Clinic.withProfile("rx.live@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        Appointment visit = Documents.recorded();
        // The visit already has status 1 and one saved row, so the form starts from that row.
        visit.setPrescriptionStatus(1);
        visit.setMedicineRow(Arrays.asList(new MedicineRow("Cetirizine", "1", "Tablet", "3", "Days",
                false, false, false, true, "0", "0", "1", "")));
        String key = Documents.save(uid, visit);

        Prescription rx = Documents.open("Prescription", Prescription.class);
        // Changing another field of the open visit must not add a second copy of the row.
        Clinic.user(uid).child("appointments").child(key).child("reason").setValue("Cold");
        Clinic.idle();
        LinearLayout rows = rx.findViewById(R.id.parentView);
        assertEquals(1, rows.getChildCount());
        // The visit is deleted meanwhile: the form stays as it is and can still be saved.
        Clinic.user(uid).child("appointments").child(key).removeValue();
        Clinic.idle();
        assertEquals(1, rows.getChildCount());
        // Saving after the deletion writes the visit again, with its single row at index 0.
        rx.findViewById(R.id.prescription_preview_button).performClick();
        Clinic.idle();
        String saved = "users/" + uid + "/appointments/" + key + "/";
        assertEquals("Cetirizine", Clinic.read(saved + "medicineRow/0/medicine"));
        assertEquals(null, Clinic.read(saved + "medicineRow/1"));
    }

    @Test
    public void prescriptionScreensOpenedWithNoSignedInUserClose() {
        FirebaseAuth.getInstance().signOut();
        // Neither screen gets an intent or a signed-in user, and each must finish at start.
        assertTrue(Clinic.start(Prescription.class, null).isFinishing());
        assertTrue(Clinic.start(PrescriptionPrint.class, null).isFinishing());
    }

    @Test
    public void printPrescriptionShowsTheVisitAndPrintsAndSharesIt() throws Exception {
        Profile profile = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0);
        // The logo and signature come from Documents.image URLs, so both load asynchronously.
        profile.setLogoUrl(Documents.image("logo"));
        String uid = Clinic.withProfile("rx.print@clinic.example", profile);
        Clinic.user(uid).child("doctors/d1").setValue(new Doctor("d1", "Dr Meera Shah", "9800000003", "meera@clinic.example",
                "MBBS", "General Medicine", "KMC 4521", "", "", Documents.image("sign")));
        // This patient holds only a reference number. The visit links to it by key p1, and the
        // print shows it as "Reference No.".
        Patient patient = new Patient();
        patient.setReferenceNumber("REF-9");
        Clinic.user(uid).child("patients/p1").setValue(patient);
        Appointment visit = Documents.recorded();
        visit.setPatientKey("p1");
        visit.setAddress("4 Lake View, Pune");
        visit.setHeight(170);
        visit.setWeight(65);
        visit.setTemperature("99");
        visit.setBp("120/80");
        visit.setDiagnosis("Viral fever");
        visit.setOtherNotes("Rest for two days");
        visit.setPrescriptionInstr("Drink plenty of water");
        visit.setInvestigations("CBC");
        visit.setmFollowupDateFlag(true);
        visit.setmFollowupDate("24 Dec 26");
        visit.setFootnote("Get well soon");
        visit.setMedicineRow(Arrays.asList(new MedicineRow("Paracetamol 500", "1", "Tablet", "5", "Days",
                false, false, false, true, "1", "0", "1", "After food")));
        String key = Documents.save(uid, visit);

        PrescriptionPrint print = Documents.open("Print prescription", PrescriptionPrint.class);
        ImageView logo = print.findViewById(R.id.pres_logo_image);
        ImageView signature = print.findViewById(R.id.pres_signature_image);
        // Polls up to 250 times, 20 ms apart (about five seconds), until both image views have a
        // drawable.
        for (int i = 0; i < 250 && (logo.getDrawable() == null || signature.getDrawable() == null); i++) {
            Thread.sleep(20);
            Clinic.idle();
        }
        assertNotNull(logo.getDrawable());
        assertNotNull(signature.getDrawable());
        // The first 14 texts, in screen order, are the clinic header, the doctor with
        // qualification and specialty, and the patient line. Gender and age are prefixed with ",
        // ".
        assertEquals(Arrays.asList("Sunrise Clinic", "12 Hill Road, Pune", "9800000001", "clinic@clinic.example",
                "www.clinic.example", "Dr Meera Shah", "MBBS (General Medicine)", "Reg No.: KMC 4521",
                "Ravi Kumar (9800000002)", ", Male", ", 40y 0m 0d", "ID: P7", "Reference No.: REF-9", "4 Lake View, Pune"),
                Screens.texts(print).subList(0, 14));
        // The temperature is printed with the Fahrenheit sign. BMI 65 / 1.70² = 22.49 falls in the
        // Normal band.
        assertEquals("Temp - 99 (\u2109); BP - 120/80 mmHg; Height - 170.0 Cms; Weight - 65.0 Kgs; BMI - 22.49 (Normal)",
                Clinic.text(print, R.id.prescription_vitals_view));
        // The cells are the row number, the medicine, dosage with unit, the counts joined as
        // morning-afternoon-night, the duration with unit, and the instruction.
        assertEquals(Arrays.asList("1", "Paracetamol 500", "1 Tablet", "1-0-1", "5 Days", "After food"),
                Documents.cells(((LinearLayout) print.findViewById(R.id.parentViewReceipt)).getChildAt(0)));
        assertEquals("Viral fever", Clinic.text(print, R.id.prescription_diagnosis_view));
        assertEquals("Rest for two days", Clinic.text(print, R.id.prescription_othernotes_view));
        assertEquals("Drink plenty of water", Clinic.text(print, R.id.prescription_print_instr_view));
        assertEquals("CBC", Clinic.text(print, R.id.prescription_investigations_view));
        assertEquals("24 Dec 26", Clinic.text(print, R.id.prescription_followup_date_view));
        assertEquals("Get well soon", Clinic.text(print, R.id.prescription_footnote));
        // The logo and signature fade in from their first drawing: draw, let the fade end, draw.
        Screens.save(print, "prescription_print");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.save(print, "prescription_print");

        // Print hands a ViewPrintAdapter to the print manager. ShadowPdfDocument.inked on the
        // first printed page must exceed 100, so the page is not blank.
        shadowOf(print).clickMenuItem(R.id.action_print);
        assertTrue(ShadowPrintManager.adapter instanceof ViewPrintAdapter);
        assertTrue(ShadowPdfDocument.inked(ShadowPdfDocument.firstPage(ShadowPrintManager.printed())) > 100);

        // The first Share sends the PDF it has just written; a later one sends the screen as it
        // is then, not the previous PDF.
        Documents.shareTarget();
        shadowOf(print).clickMenuItem(R.id.action_share);
        Bitmap first = ShadowPdfDocument.firstPage(Documents.sharedFile(print, "application/pdf", "Prescription.pdf"));
        assertTrue(ShadowPdfDocument.inked(first) > 100);
        // After the footnote changes in the database and the screen rebinds, the second share must
        // render a page that differs from the first.
        Clinic.user(uid).child("appointments").child(key).child("footnote").setValue("Review in a week, with the CBC report");
        Clinic.idle();
        shadowOf(print).clickMenuItem(R.id.action_share);
        Bitmap second = ShadowPdfDocument.firstPage(Documents.sharedFile(print, "application/pdf", "Prescription.pdf"));
        assertFalse(first.sameAs(second));
    }

    @Test
    public void printPrescriptionHidesHeaderAndEmptySectionsAndRatesBmi() {
        Profile profile = Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0);
        // Header setting 0 makes the header INVISIBLE, so its space stays while its content is
        // hidden.
        profile.setPrescriptionHeader(0);
        String uid = Clinic.withProfile("rx.rules@clinic.example", profile);
        Appointment visit = Documents.recorded();
        // The first row is entirely blank. The second has a name and the "Continue" unit but no
        // duration number, and all its counts are 0.
        visit.setMedicineRow(Arrays.asList(
                new MedicineRow("", "", "Tablet", "", "Days", false, false, false, true, "0", "0", "0", ""),
                new MedicineRow("Vitamin D", "", "Tablet", "", "Continue", false, false, false, true, "0", "0", "0", "")));
        String key = Documents.save(uid, visit);

        PrescriptionPrint print = Documents.open("Print prescription", PrescriptionPrint.class);
        assertEquals(View.INVISIBLE, print.findViewById(R.id.prescription_header).getVisibility());
        // The visit has none of these fields and no patient reference, so every one of these views
        // must be GONE.
        for (int id : new int[]{R.id.prescription_vitals_layout, R.id.prescription_diagnosis_layout,
                R.id.prescription_othernotes_layout, R.id.prescription_print_instr_view, R.id.prescription_investigations_layout,
                R.id.prescription_followup_date_layout, R.id.prescription_footnote, R.id.receipt_patient_ref}) {
            assertEquals(View.GONE, print.findViewById(id).getVisibility());
        }
        LinearLayout rows = print.findViewById(R.id.parentViewReceipt);
        // The blank medicine still takes row 1 with empty text, so the next row is numbered 2.
        assertEquals("", Clinic.text(rows.getChildAt(0), R.id.prescription_print_medicine));
        View second = rows.getChildAt(1);
        assertEquals("2", Clinic.text(second, R.id.prescription_print_row_number));
        // Without a number, the duration prints only the unit after a leading space, and all-zero
        // counts give an empty frequency.
        assertEquals(" Continue", Clinic.text(second, R.id.prescription_print_duration));
        assertEquals("", Clinic.text(second, R.id.prescription_print_freq));

        // Height 200 cm: BMI is a quarter of the weight; categories start at 18.5, 25 and 30.
        assertEquals("Underweight", bmi(print, uid, key, 40, 73));
        assertEquals("Normal", bmi(print, uid, key, 40, 74));
        assertEquals("Overweight", bmi(print, uid, key, 40, 100));
        assertEquals("Obese", bmi(print, uid, key, 40, 120));
        // At age 17 the BMI of 74/4 = 18.50 is printed with no category.
        assertEquals("Height - 200.0 Cms; Weight - 74.0 Kgs; BMI - 18.50", vitals(print, uid, key, 17, 74));
        // At age 1 the label reads "Length" instead of "Height".
        assertTrue(vitals(print, uid, key, 1, 74).startsWith("Length - 200.0 Cms;"));
    }

    /** Sets age and weight (height 200 cm) on the open visit; returns the BMI category printed. */
    private static String bmi(PrescriptionPrint print, String uid, String key, double age, double weight) {
        // The category is the text between the first '(' and ')' in the vitals line.
        String vitals = vitals(print, uid, key, age, weight);
        return vitals.substring(vitals.indexOf('(') + 1, vitals.indexOf(')'));
    }

    private static String vitals(PrescriptionPrint print, String uid, String key, double age, double weight) {
        // Writes age, height and weight into the visit that is open. The print screen follows the
        // database, so after idling the vitals text shows the new values.
        Clinic.user(uid).child("appointments").child(key).child("age").setValue(age);
        Clinic.user(uid).child("appointments").child(key).child("height").setValue(200.0);
        Clinic.user(uid).child("appointments").child(key).child("weight").setValue(weight);
        Clinic.idle();
        return Clinic.text(print, R.id.prescription_vitals_view);
    }

    /**
     * dosageUnit and durationUnit are spinner positions, not labels. Blank counts are allowed and
     * are saved as "0".
     */
    private static void fill(View row, String medicine, String dosage, int dosageUnit, String duration, int durationUnit,
                             String morning, String afternoon, String night) {
        ((AutoCompleteTextView) row.findViewById(R.id.medicine_edittext)).setText(medicine);
        ((EditText) row.findViewById(R.id.dosage_edittext)).setText(dosage);
        ((Spinner) row.findViewById(R.id.dosage_spinner)).setSelection(dosageUnit);
        ((EditText) row.findViewById(R.id.duration_edittext)).setText(duration);
        ((Spinner) row.findViewById(R.id.duration_spinner)).setSelection(durationUnit);
        ((EditText) row.findViewById(R.id.morning_count)).setText(morning);
        ((EditText) row.findViewById(R.id.afternoon_count)).setText(afternoon);
        ((EditText) row.findViewById(R.id.night_count)).setText(night);
    }

    /** A saved medicine row: medicine, dosage and unit, duration and unit, the three counts, instruction. */
    private static List<Object> row(String path) {
        List<Object> row = new ArrayList<>();
        // The nine fields follow fill's order, with the instruction last, so a saved row compares
        // directly with an expected list.
        for (String field : new String[]{"medicine", "dosage", "dosageUnit", "duration", "durationUnit",
                "morningCount", "afternoonCount", "nightCount", "instr"}) {
            row.add(Clinic.read(path + field));
        }
        return row;
    }

}
