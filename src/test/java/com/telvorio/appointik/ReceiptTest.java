/*
 * Drives the payment receipt screen end to end on a pay-as-you-go clinic profile. Each test writes
 * a recorded visit through Documents and opens the receipt through the same helper. It then checks
 * the screen's texts and taps Print, Share or CSV to inspect what the print and share shadows
 * captured. The tests cover a filled receipt, a receipt that follows live edits to its visit, a
 * start with nobody signed in, and the fallbacks for missing values.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.models.TreatmentRow;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The payment receipt of a recorded visit: its amounts, print, PDF and CSV shares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptTest {

    @Test
    public void paymentReceiptShowsAmountsAndPrintsAndSharesPdfAndCsv() throws Exception {
        String uid = Clinic.withProfile("receipt.job@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        // The doctor record supplies the education and registration number that the receipt header
        // is expected to show as "MBBS" and "Reg No.: KMC 4521".
        Clinic.user(uid).child("doctors/d1").setValue(new Doctor("d1", "Dr Meera Shah", "9800000003", "meera@clinic.example",
                "MBBS", "", "KMC 4521", "", "", ""));
        Appointment visit = Documents.recorded();
        visit.setReceiptNumber(123);
        // The amounts are set to agree with each other: 1 × 500 + 2 × 150 = 800 is the treatment
        // cost, 10% of 800 is 80, 800 − 80 = 720 is the payment, and 720 − 500 paid leaves 220
        // due.
        visit.setTreatmentRow(Arrays.asList(new TreatmentRow("Consultation", 1, 500), new TreatmentRow("Dressing", 2, 150)));
        visit.setTreatmentCost(800);
        visit.setDiscount(10);
        visit.setPayment(720);
        visit.setAmountPaid(500);
        visit.setAmountDue(220);
        visit.setCurrencySymbol("\u20B9");
        visit.setFootnote("Thank you");
        Documents.save(uid, visit);

        PaymentReceipt receipt = Documents.open("Payment receipt", PaymentReceipt.class);
        Screens.save(receipt, "payment_receipt");
        // Receipt number 123 is shown with the "APNTIK-" prefix, and the same text starts every
        // CSV data line below.
        assertEquals("APNTIK-123", Clinic.text(receipt, R.id.receipt_number_view));
        assertEquals("MBBS", Clinic.text(receipt, R.id.receipt_doctor_education));
        assertEquals("Reg No.: KMC 4521", Clinic.text(receipt, R.id.receipt_registration_number));
        LinearLayout rows = receipt.findViewById(R.id.parentViewReceipt);
        assertEquals(2, rows.getChildCount());
        // The second row's cells are the serial number, the particular, the quantity, the unit
        // price and the line amount 2 × 150 = 300, with amounts shown to two decimals.
        assertEquals(Arrays.asList("2", "Dressing", "2", "150.00", "300.00"), Documents.cells(rows.getChildAt(1)));
        assertEquals("10.00", Clinic.text(receipt, R.id.receipt_discount_view));
        // The discount amount is never set on the visit, so the screen is expected to derive 80.00
        // from the 10 percent discount on the 800 cost.
        assertEquals("80.00", Clinic.text(receipt, R.id.receipt_discount_amount));
        assertEquals("720.00", Clinic.text(receipt, R.id.receipt_payment_amount));
        assertEquals("500.00", Clinic.text(receipt, R.id.receipt_payment_amount_paid));
        assertEquals("220.00", Clinic.text(receipt, R.id.receipt_payment_amount_due));
        assertEquals("\u20B9", Clinic.text(receipt, R.id.receipt_currency_symbol_view2));
        assertEquals("Thank you", Clinic.text(receipt, R.id.receipt_footnote));

        shadowOf(receipt).clickMenuItem(R.id.action_print);
        assertTrue(ShadowPrintManager.adapter instanceof ViewPrintAdapter);
        // Requiring more than 100 inked pixels on the first page checks that the printed page is
        // not blank, not its exact layout.
        assertTrue(ShadowPdfDocument.inked(ShadowPdfDocument.firstPage(ShadowPrintManager.printed())) > 100);

        Documents.shareTarget();
        shadowOf(receipt).clickMenuItem(R.id.action_share);
        // The first Share sends the receipt.
        assertTrue(ShadowPdfDocument.inked(ShadowPdfDocument.firstPage(Documents.sharedFile(receipt, "application/pdf", "Payment Receipt.pdf"))) > 100);

        shadowOf(receipt).clickMenuItem(R.id.action_csv);
        // The CSV quotes every cell and writes amounts with one decimal ("500.0"), where the
        // screen shows two. After the header it has one line per treatment row, each repeating the
        // receipt number, date, time, patient and doctor.
        assertEquals(Arrays.asList(
                "\"Receipt No.\",\"Appointment Date\",\"Appointment Time\",\"Patient Name\",\"Doctor Name\",\"Particulars\",\"Quantity\",\"Unit Price\",\"Amount\"",
                "\"APNTIK-123\",\"17 Dec 26\",\"10:30 AM\",\"Ravi Kumar\",\"Dr Meera Shah\",\"Consultation\",\"1\",\"500.0\",\"500.0\"",
                "\"APNTIK-123\",\"17 Dec 26\",\"10:30 AM\",\"Ravi Kumar\",\"Dr Meera Shah\",\"Dressing\",\"2\",\"150.0\",\"300.0\""),
                Arrays.asList(new String(Documents.sharedFile(receipt, "application/csv", "Payment_Receipt.csv"), StandardCharsets.UTF_8).split("\n")));
    }

    @Test
    public void receiptFollowsChangesToItsVisitAndKeepsCommasInOneCsvColumn() throws Exception {
        String uid = Clinic.withProfile("receipt.live@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        Appointment visit = Documents.recorded();
        visit.setReceiptNumber(124);
        visit.setTreatmentRow(Arrays.asList(new TreatmentRow("Dressing, large [sterile]", 1, 150)));
        // The returned key is used below to edit and then delete the stored appointment under the
        // signed-in user.
        String key = Documents.save(uid, visit);

        PaymentReceipt receipt = Documents.open("Payment receipt", PaymentReceipt.class);
        // The footnote is changed in the database after the receipt is open, and Clinic.idle()
        // lets that change reach the screen before the checks.
        Clinic.user(uid).child("appointments").child(key).child("footnote").setValue("Paid in cash");
        Clinic.idle();
        LinearLayout rows = receipt.findViewById(R.id.parentViewReceipt);
        assertEquals(1, rows.getChildCount());
        assertEquals(Arrays.asList("1", "Dressing, large [sterile]", "1", "150.00", "150.00"), Documents.cells(rows.getChildAt(0)));
        Documents.shareTarget();
        shadowOf(receipt).clickMenuItem(R.id.action_csv);
        // Index [1] is the first data line after the header, and "Dressing, large [sterile]" must
        // stay a single quoted cell despite its comma and brackets.
        assertEquals("\"APNTIK-124\",\"17 Dec 26\",\"10:30 AM\",\"Ravi Kumar\",\"Dr Meera Shah\",\"Dressing, large [sterile]\",\"1\",\"150.0\",\"150.0\"",
                new String(Documents.sharedFile(receipt, "application/csv", "Payment_Receipt.csv"), StandardCharsets.UTF_8).split("\n")[1]);

        // The visit is deleted while its receipt is open: the receipt stays as it was.
        Clinic.user(uid).child("appointments").child(key).removeValue();
        Clinic.idle();
        // Checking for the edited footnote shows that the screen keeps the last values it
        // received, not the visit as first saved.
        assertEquals("Paid in cash", Clinic.text(receipt, R.id.receipt_footnote));
    }

    @Test
    public void receiptOpenedWithNoSignedInUserCloses() {
        FirebaseAuth.getInstance().signOut();
        // The screen is started with a null intent, and with nobody signed in it must already be
        // finishing.
        assertTrue(Clinic.start(PaymentReceipt.class, null).isFinishing());
    }

    @Test
    public void receiptWithoutDiscountNumberCostOrFootnoteHidesOrKeepsThoseFields() {
        String uid = Clinic.withProfile("receipt.rules@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        Appointment visit = Documents.recorded();
        visit.setReceiptNumber(99);
        visit.setTreatmentRow(Arrays.asList(new TreatmentRow("Follow-up check", 1, 0)));
        // Only the payment is set, with no discount, cost or footnote. The screen must therefore
        // hide those fields and group 12345.5 as "12,345.50".
        visit.setPayment(12345.5);
        Documents.save(uid, visit);

        PaymentReceipt receipt = Documents.open("Payment receipt", PaymentReceipt.class);
        // With receipt number 99, the number field is expected to read "-" rather than a prefixed
        // number.
        assertEquals("-", Clinic.text(receipt, R.id.receipt_number_view));
        assertEquals(View.GONE, receipt.findViewById(R.id.receipt_discount_layout).getVisibility());
        assertEquals(View.GONE, receipt.findViewById(R.id.receipt_footnote).getVisibility());
        // The logo image is also expected to be hidden on this receipt.
        assertEquals(View.GONE, receipt.findViewById(R.id.pres_logo_image).getVisibility());
        assertEquals("12,345.50", Clinic.text(receipt, R.id.receipt_payment_amount));
        // A row with unit price 0 shows "-" for both unit price and amount, not 0.00.
        assertEquals(Arrays.asList("1", "Follow-up check", "1", "-", "-"),
                Documents.cells(((LinearLayout) receipt.findViewById(R.id.parentViewReceipt)).getChildAt(0)));
    }
}
