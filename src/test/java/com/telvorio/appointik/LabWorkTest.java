/*
 * Walks lab work from the main menu through list, add, edit and delete, checking both the screens
 * and the records stored under users/<uid>/labWork. The add form opens from the list's floating
 * button and the edit form from a row's popup; both are NewLabWork started by the list. Dates are
 * chosen with Clinic.pickDate and stored as milliseconds. The private day helper formats them back
 * into the "dd MMM yy" form the screen shows, while field and text read the form's inputs and the
 * first list row.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/** Lab work from the main menu: list, add (patient, lab and work required; dates by pickers), edit and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabWorkTest {

    @Test
    public void addEditAndDeleteLabWork() throws Exception {
        String uid = Clinic.withProfile("lab.work@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        String node = "users/" + uid + "/labWork";
        MainActivity main = Clinic.start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_labwork);
        LabWorkList labWork = Clinic.start(LabWorkList.class, shadowOf(main).getNextStartedActivity());
        ListView list = labWork.findViewById(R.id.list);
        // A new account has no records yet, so the list shows its empty-state title.
        assertEquals("No lab work records found!", Clinic.text(labWork, R.id.empty_title_text));

        labWork.findViewById(R.id.frequent_medicines_fab).performClick();
        NewLabWork add = Clinic.start(NewLabWork.class, shadowOf(labWork).getNextStartedActivity());
        // Patient, lab and work are required, in that order
        int[] required = {R.id.labwork_Patient_name, R.id.labwork_lab_name, R.id.labwork_work_description};
        String[] values = {"Anil Joshi", "Smile Dental Lab", "Crown"};
        // Each pass saves with field i still empty, so field i must carry an error and nothing may
        // be written. The field is then filled, and the next pass checks the next required field.
        for (int i = 0; i < required.length; i++) {
            add.findViewById(R.id.labwork_save_button).performClick();
            assertNotNull(field(add, required[i]).getError());
            assertNull(Clinic.read(node));
            field(add, required[i]).setText(values[i]);
        }
        field(add, R.id.labwork_units).setText("2");
        // A cost that is not a number keeps the form open with nothing written
        field(add, R.id.labwork_order_cost).setText(".");
        add.findViewById(R.id.labwork_save_button).performClick();
        assertNotNull(field(add, R.id.labwork_order_cost).getError());
        assertFalse(add.isFinishing());
        assertNull(Clinic.read(node));
        field(add, R.id.labwork_order_cost).setText("1250.5");
        // GregorianCalendar months start at 0, so month 2 is March, and 5 March 2024 shows as "05
        // Mar 24".
        Clinic.pickDate(add, R.id.labwork_order_date, new GregorianCalendar(2024, 2, 5));
        Clinic.pickDate(add, R.id.labwork_delivery_date, new GregorianCalendar(2024, 2, 20));
        assertEquals("05 Mar 24", field(add, R.id.labwork_order_date).getText().toString());
        Screens.save(add, "new-lab-work");
        add.findViewById(R.id.labwork_save_button).performClick();
        Clinic.idle();
        assertTrue(add.isFinishing());

        Map<?, ?> records = (Map<?, ?>) Clinic.read(node);
        assertEquals(1, records.size());
        String key = (String) records.keySet().iterator().next();
        Map<?, ?> record = (Map<?, ?>) records.get(key);
        assertEquals("Anil Joshi", record.get("patientName"));
        assertEquals("Crown", record.get("workDescription"));
        // The cost 1250.5 is stored as a double and shown with two decimals, "1250.50", both on
        // the card and in the edit form.
        assertEquals(1250.5, record.get("orderCost"));
        assertEquals("20 Mar 24", day((Long) record.get("deliveryDate")));
        // An unpicked date is stored as 0, and the card prints the warranty label with nothing
        // after it.
        assertEquals(0L, record.get("warrantyEndDate")); // not picked
        assertEquals(1, list.getCount());
        assertEquals("Order Date: 05 Mar 24", text(list, R.id.lab_card_order_date));
        assertEquals("Cost: 1250.50", text(list, R.id.lab_card_cost));
        assertEquals("Warranty Expiry Date: ", text(list, R.id.lab_card_warranty_date));

        // Edit: prefilled, saved back to the same key
        Clinic.popup(list, 0, R.id.frequent_medicine_update);
        NewLabWork edit = Clinic.start(NewLabWork.class, shadowOf(labWork).getNextStartedActivity());
        // The edit form is prefilled from the stored record, with the cost and delivery date
        // formatted as on entry.
        assertEquals("1250.50", field(edit, R.id.labwork_order_cost).getText().toString());
        assertEquals("20 Mar 24", field(edit, R.id.labwork_delivery_date).getText().toString());
        field(edit, R.id.labwork_lab_name).setText("City Lab");
        Clinic.pickDate(edit, R.id.labwork_warranty_end_date, new GregorianCalendar(2026, 2, 5));
        edit.findViewById(R.id.labwork_save_button).performClick();
        Clinic.idle();
        assertEquals("City Lab", Clinic.read(node + "/" + key + "/labName"));
        // The order date, untouched in the edit, keeps its stored value, and the newly picked
        // warranty date of March 2026 reads back as "05 Mar 26".
        assertEquals("05 Mar 24", day((Long) Clinic.read(node + "/" + key + "/orderDate")));
        assertEquals("05 Mar 26", day((Long) Clinic.read(node + "/" + key + "/warrantyEndDate")));
        assertEquals("Lab Name: City Lab", text(list, R.id.lab_card_lab_name));

        Clinic.popup(list, 0, R.id.frequent_medicine_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Clinic.idle();
        // After the delete is confirmed the only record is gone, so the whole labWork node reads
        // as null and the list is empty.
        assertNull(Clinic.read(node));
        assertEquals(0, list.getCount());
    }

    private static String day(long millis) {
        // Formats stored milliseconds with the US locale and the default time zone, matching the
        // text the form shows; the delivery date of 20 March 2024 becomes "20 Mar 24".
        return new SimpleDateFormat("dd MMM yy", Locale.US).format(new Date(millis));
    }

    private static EditText field(NewLabWork screen, int id) {
        return screen.findViewById(id);
    }

    private static String text(ListView list, int id) {
        // Builds row 0's view from the adapter with no view to reuse, so it reflects the current
        // adapter data whether or not the list has laid out its rows again.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }
}
