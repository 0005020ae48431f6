/*
 * Checks the two printable documents of a recorded visit, the referral letter and the lab request
 * form, and the refusal to open any visit document before the visit is recorded. Both letter tests
 * share the letter helper. It saves one visit holding both texts, opens the chosen screen through
 * Documents and checks its heading texts. It then checks printing and PDF sharing through the
 * print and PDF shadows.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The referral letter and lab request form of a recorded visit, and the popup's refusal before it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LettersTest {

    @Test
    public void referralLetterShowsTheNotesAndPrintsAndShares() throws Exception {
        letter("letters.referral@clinic.example", "Referral letter", ReferralLetter.class, "Referral Letter",
                "Please evaluate for asthma.");
    }

    @Test
    public void labRequestFormShowsTheRequestAndPrintsAndShares() throws Exception {
        letter("letters.lab@clinic.example", "Lab request form", LabRequestForm.class, "Lab Request Form",
                "CBC, ESR, chest X-ray");
    }

    @Test
    public void documentsOfAVisitNotRecordedYetAreRefused() {
        String uid = Clinic.withProfile("letters.early@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        Appointment booked = Documents.recorded();
        // Status 0 marks the visit as booked but not yet recorded, so each of the four popup items
        // must show the toast and start no activity.
        booked.setAppointmentStatus(0);
        Documents.save(uid, booked);

        for (String item : new String[]{"Print prescription", "Payment receipt", "Referral letter", "Lab request form"}) {
            MainActivity main = Documents.choose(item);
            assertEquals(item, "Patient visit is not recorded yet!", ShadowToast.getTextOfLatestToast());
            assertNull(item, shadowOf(main).getNextStartedActivity());
        }
    }

    /**
     * LabRequestForm is passed where a ReferralLetter subclass is required, so one helper serves
     * both screens. The visit carries both notes and request, and body names the one the screen
     * must show.
     */
    private static void letter(String email, String item, Class<? extends ReferralLetter> screen, String title, String body)
            throws Exception {
        String uid = Clinic.withProfile(email, Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        Appointment visit = Documents.recorded();
        visit.setReferralNotes("Please evaluate for asthma.");
        visit.setLabRequest("CBC, ESR, chest X-ray");
        Documents.save(uid, visit);

        ReferralLetter letter = Documents.open(item, screen);
        Screens.save(letter, screen.getSimpleName());
        // Only the first nine texts are compared: the clinic's name, address, phone and email, the
        // title, date, patient and doctor lines, then the body.
        assertEquals(Arrays.asList("Sunrise Clinic", "12 Hill Road, Pune", "9800000001", "clinic@clinic.example", title,
                "Date: 17 Dec 26", "Patient: Ravi Kumar", "Doctor: Dr Meera Shah", body), Screens.texts(letter).subList(0, 9));

        shadowOf(letter).clickMenuItem(R.id.action_print);
        assertEquals(title, ShadowPrintManager.jobName);
        assertTrue(ShadowPrintManager.adapter instanceof ViewPrintAdapter);
        // Printing and sharing are each checked on the first page of their PDF output, against the
        // same inked threshold of 100.
        assertTrue(ShadowPdfDocument.inked(ShadowPdfDocument.firstPage(ShadowPrintManager.printed())) > 100);

        Documents.shareTarget();
        shadowOf(letter).clickMenuItem(R.id.action_share);
        assertTrue(ShadowPdfDocument.inked(ShadowPdfDocument.firstPage(Documents.sharedFile(letter, "application/pdf", title + ".pdf"))) > 100);
    }
}
