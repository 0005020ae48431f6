/*
 * Tests the six frequent-term lists reached from Settings, the lab work list's resume handling,
 * the term editors on their own, and the forms that offer stored terms as suggestions. The LISTS
 * table drives one loop. Each entry gives the Settings link, the list screen, the node under
 * frequentTerms and the field that holds the term. The treatments entry, the only one with six
 * elements, also names its editor's name field and save button; the other lists use the medicine
 * editor's ids. startEditor launches whatever editor a list screen started, and results are read
 * back from users/<uid>/frequentTerms.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The six frequent-term lists of Settings: add, edit and delete through each list's screens; the forms they feed. */
@RunWith(RobolectricTestRunner.class)
public class FrequentTermsTest {

    /** Settings link, list screen, node under frequentTerms, field, editor's name field and save button. */
    private static final Object[][] LISTS = {
            {R.id.frequent_reasons_link, FrequentReasonsList.class, "reasons", "reason"},
            {R.id.frequent_diagnosis_link, FrequentDiagnosisList.class, "diagnosis", "diagnosis"},
            {R.id.frequent_medicines_link, FrequentMedicinesList.class, "medicines", "medicine"},
            {R.id.frequent_treatments_link, FrequentTreatmentsList.class, "treatments", "treatment",
                    R.id.frequent_treatment_edit_text, R.id.frequent_treatment_save_button},
            {R.id.frequent_investigations_link, FrequentInvestigationsList.class, "investigations", "investigation"},
            {R.id.frequent_instructions_link, FrequentInstructionsList.class, "instructions", "instruction"},
    };

    @Test
    public void eachListAddsEditsAndDeletesFromSettings() {
        String uid = Clinic.withProfile("terms.lists@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        SettingsActivity settings = Clinic.start(SettingsActivity.class, null);
        for (Object[] list : LISTS) {
            String node = "users/" + uid + "/frequentTerms/" + list[2];
            String field = (String) list[3];
            // Only the treatments entry has more than four elements; every other list shares the
            // medicine editor's field and button ids.
            int nameId = list.length > 4 ? (int) list[4] : R.id.frequent_medicine_edit_text;
            int saveId = list.length > 4 ? (int) list[5] : R.id.frequent_medicine_save_button;

            settings.findViewById((int) list[0]).performClick();
            // The class comes from the untyped table, hence the unchecked cast.
            Activity screen = Clinic.start((Class<? extends Activity>) list[1], shadowOf(settings).getNextStartedActivity());
            ListView rows = screen.findViewById(R.id.list);
            assertEquals(0, rows.getCount());

            // Add from the FAB: a blank name is refused, a filled one is written under its own key
            screen.findViewById(R.id.frequent_medicines_fab).performClick();
            Activity editor = startEditor(screen);
            EditText name = editor.findViewById(nameId);
            // A name of only spaces is refused with an error, and nothing is written under the
            // node.
            name.setText("  ");
            editor.findViewById(saveId).performClick();
            assertNotNull(field, name.getError());
            assertNull(field, Clinic.read(node));
            name.setText("Alpha " + field);
            editor.findViewById(saveId).performClick();
            assertTrue(editor.isFinishing());
            Map<?, ?> terms = (Map<?, ?>) Clinic.read(node);
            assertEquals(field, 1, terms.size());
            // The key is generated on write; the only entry's key is kept so the edit can be
            // checked against it.
            String key = (String) terms.keySet().iterator().next();
            assertEquals("Alpha " + field, Clinic.read(node + "/" + key + "/" + field));
            assertEquals(1, rows.getCount());

            // Edit from the row's popup: prefilled, saved back to the same key
            Clinic.popup(rows, 0, R.id.frequent_medicine_update);
            editor = startEditor(screen);
            name = editor.findViewById(nameId);
            assertEquals("Alpha " + field, name.getText().toString());
            name.setText("Beta " + field);
            editor.findViewById(saveId).performClick();
            assertEquals("Beta " + field, Clinic.read(node + "/" + key + "/" + field));
            // Still one entry: the edit overwrote the same key instead of adding one.
            assertEquals(1, ((Map<?, ?>) Clinic.read(node)).size());
            // The row is rendered fresh; only the end of its text is checked, since the term may
            // follow other text.
            TextView row = (TextView) rows.getAdapter().getView(0, null, rows)
                    .findViewById(list.length > 4 ? R.id.frequent_treatment_view : R.id.frequent_medicine_view);
            assertTrue(row.getText().toString().endsWith("Beta " + field));

            // Delete from the row's popup, after a prompt that names this list's kind of term
            Clinic.popup(rows, 0, R.id.frequent_medicine_delete);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
            // The prompt must contain the first five letters of the field, case-insensitively; for
            // "investigation" that is "inves", for "reason" it is "reaso".
            assertTrue(message, message.toLowerCase().contains(field.substring(0, 5)));
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Clinic.idle();
            // Deleting the last term removes the whole node, so the read returns null.
            assertNull(Clinic.read(node));
            assertEquals(0, rows.getCount());
        }
    }

    /** Each resume rebuilds a list's adapter (the lab work list's too); the one replaced leaves the lifecycle. */
    @Test
    public void listsKeepOneAdapterAcrossResumes() {
        Clinic.withProfile("terms.resume@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        List<Class<?>> screens = new ArrayList<>();
        // The six list screens from LISTS plus LabWorkList.
        for (Object[] list : LISTS) screens.add((Class<?>) list[1]);
        screens.add(LabWorkList.class);
        for (Class<?> screen : screens) {
            // Built with buildActivity so the controller can drive pause and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
            Clinic.idle();
            LifecycleRegistry lifecycle = (LifecycleRegistry) ((AppCompatActivity) controller.get()).getLifecycle();
            int observers = lifecycle.getObserverCount();
            // Three pause-resume cycles; an adapter left observing on each resume would raise the
            // count by three.
            for (int i = 0; i < 3; i++) {
                controller.pause().resume();
                Clinic.idle();
            }
            assertEquals(screen.getSimpleName(), observers, lifecycle.getObserverCount());
        }
    }

    @Test
    public void editorsAddWithoutExtrasAndRefuseAnUnreadableCost() {
        String uid = Clinic.withProfile("terms.editors@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        String node = "users/" + uid + "/frequentTerms/";
        // An intent with no extras makes the editor add a new term.
        Activity investigation = Clinic.start(NewFrequentInvestigation.class, new Intent());
        Clinic.type(investigation, R.id.frequent_medicine_edit_text, "Blood sugar");
        investigation.findViewById(R.id.frequent_medicine_save_button).performClick();
        assertTrue(investigation.isFinishing());
        assertEquals(1, ((Map<?, ?>) Clinic.read(node + "investigations")).size());

        // A cost that is not a number keeps the editor open with nothing written
        Activity medicine = Clinic.start(NewFrequentMedicine.class, new Intent());
        Clinic.type(medicine, R.id.frequent_medicine_edit_text, "Paracetamol");
        EditText cost = medicine.findViewById(R.id.frequent_medicine_cost_edit_text);
        // "." cannot be read as a number; the cost field gets an error, the editor stays open and
        // no medicines node is written.
        cost.setText(".");
        medicine.findViewById(R.id.frequent_medicine_save_button).performClick();
        assertNotNull(cost.getError());
        assertFalse(medicine.isFinishing());
        assertNull(Clinic.read(node + "medicines"));
        cost.setText("12.5");
        medicine.findViewById(R.id.frequent_medicine_save_button).performClick();
        assertTrue(medicine.isFinishing());
        // The cost is stored under medicineCost as the number 12.5, the only medicine written.
        assertEquals("[12.5]", ((Map<?, ?>) Clinic.read(node + "medicines")).values().stream()
                .map(m -> ((Map<?, ?>) m).get("medicineCost")).collect(Collectors.toList()).toString());
    }

    @Test
    public void termsFeedTheFormsSuggestions() {
        String uid = Clinic.withProfile("terms.suggest@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        // Four kinds of term, each stored under key k1 as {<field>Key: "k1", <field>: term}, for
        // example reasonKey and reason "Fever".
        String[][] terms = {{"reasons", "reason", "Fever"}, {"diagnosis", "diagnosis", "Migraine"},
                {"investigations", "investigation", "Blood sugar"}, {"instructions", "instruction", "After food"}};
        for (String[] term : terms) {
            Map<String, Object> value = new HashMap<>();
            value.put(term[1] + "Key", "k1");
            value.put(term[1], term[2]);
            Clinic.user(uid).child("frequentTerms").child(term[0]).child("k1").setValue(value);
        }
        Clinic.idle();
        // NewAppointment is started with the "source" extra set to "selectpatient".
        Activity appointment = Clinic.start(NewAppointment.class, new Intent().putExtra("source", "selectpatient"));
        assertEquals("Fever", suggestion(appointment, R.id.new_appointment_reason_edittext));
        Activity visit = Clinic.start(RecordPatientVisit.class, new Intent());
        assertEquals("Migraine", suggestion(visit, R.id.record_visit_diagnosis));
        Activity prescription = Clinic.start(Prescription.class, new Intent());
        assertEquals("Blood sugar", suggestion(prescription, R.id.prescription_investigations_auto));
        assertEquals("After food", suggestion(prescription, R.id.prescription_instructions_auto));
    }

    private static Object suggestion(Activity form, int id) {
        ListAdapter adapter = ((AutoCompleteTextView) form.findViewById(id)).getAdapter();
        // Exactly one suggestion, so the form offers only the seeded term.
        assertEquals(1, adapter.getCount());
        return adapter.getItem(0);
    }

    private static Activity startEditor(Activity list) {
        // The editor's class comes from the started intent's component, so one helper serves every
        // list; a class that cannot be loaded fails the test as an AssertionError.
        Intent intent = shadowOf(list).getNextStartedActivity();
        try {
            return Clinic.start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
