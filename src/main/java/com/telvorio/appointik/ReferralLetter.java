/*
 * Builds a one-page letter for one appointment and lets the user print it or share it as a PDF.
 * onCreate sets the titles, then starts two independent single reads, one for the profile and one
 * for the appointment, each filling its own views when it returns, so the order in which they
 * finish does not matter. letterTitle and letterBody are the only points a subclass changes;
 * letterTitle names the screen, the print job and the PDF file, and letterBody picks the text for
 * the body view. Printing and sharing both render R.id.letter_print_view with whatever its fields
 * hold at that moment, so using them before the reads return gives a page with empty fields.
 */
package com.telvorio.appointik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Printable referral letter for one appointment: the clinic header from users/<uid>/profile, then
 * patient, date, doctor and the appointment's referral notes from
 * users/<uid>/appointments/<appointmentkey>. The menu prints it or shares it as a PDF.
 * LabRequestForm is the same page with the lab request in place of the referral notes.
 */
public class ReferralLetter extends AppCompatActivity {

    private static final String TAG = "ReferralLetter";

    /**
     * Title of the page, the screen and the shared PDF file.
     */
    protected String letterTitle() {
        // LabRequestForm overrides this and letterBody; everything else is shared.
        return "Referral Letter";
    }

    /**
     * The appointment's text that this page carries.
     */
    protected String letterBody(Appointment appointment) {
        // Called only from the appointment read's onDataChange, after the appointment has been
        // loaded.
        return appointment.getReferralNotes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.letter_print_layout);
        // The screen title and the title printed on the page use the same string.
        setTitle(letterTitle());

        TextView titleView = findViewById(R.id.letter_title);
        titleView.setText(letterTitle());

        // The "appointmentkey" extra selects which node under users/<uid>/appointments is read.
        String appointmentKey = getIntent().getStringExtra("appointmentkey");

        // With no signed-in user requireNonNull throws; the catch only logs and the page stays
        // empty.
        try {
            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users")
                    .child(Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).getUid());

            // A single-value listener reads the node once, so later changes to the profile do not
            // update an open page.
            userRef.child("profile").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // getValue returns null when the node does not exist, and then the header
                    // views keep what the layout gives them.
                    Profile profile = dataSnapshot.getValue(Profile.class);
                    if (profile != null) {
                        ((TextView) findViewById(R.id.letter_clinic_name)).setText(profile.getProfileName());
                        ((TextView) findViewById(R.id.letter_clinic_address)).setText(profile.getAddress());
                        ((TextView) findViewById(R.id.letter_clinic_mobile)).setText(profile.getMobileNumber());
                        ((TextView) findViewById(R.id.letter_clinic_email)).setText(profile.getEmail());
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w(TAG, "load Profile:onCancelled", databaseError.toException());
                }
            });

            userRef.child("appointments").child(appointmentKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // As with the profile, a missing appointment node leaves the patient, date,
                    // doctor and body views unfilled.
                    Appointment appointment = dataSnapshot.getValue(Appointment.class);
                    if (appointment != null) {
                        ((TextView) findViewById(R.id.letter_patient)).setText("Patient: " + appointment.getPatientName());
                        ((TextView) findViewById(R.id.letter_date)).setText("Date: " + appointment.getDate());
                        ((TextView) findViewById(R.id.letter_doctor)).setText("Doctor: " + appointment.getDoctorName());
                        ((TextView) findViewById(R.id.letter_body)).setText(letterBody(appointment));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Error loading letter " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_share and action_print items handled below.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.action_share) {
            sharePdf();
            return true;
        } else if (itemID == R.id.action_print) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // ViewPrintAdapter gets the same view that sharePdf draws; the null attributes leave
            // the print dialog's defaults in place.
            printManager.print(letterTitle(), new ViewPrintAdapter(this, findViewById(R.id.letter_print_view)), null);
            return true;
        }
        // Any other item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws the printable view onto one A4 PDF page, writes it to
     * <external cache>/Appointik/<title>.pdf, and only then shares that file through the
     * FileProvider, so the shared file is always the one just written.
     */
    private void sharePdf() {
        View view = findViewById(R.id.letter_print_view);
        // One colour A4 page at 300 dpi with no margins, so the canvas covers the whole page.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("letter", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        PrintedPdfDocument document = new PrintedPdfDocument(this, attributes);
        // Page 0 is the only page, so the view has to be scaled to fit it instead of spanning
        // several pages.
        PdfDocument.Page page = document.startPage(0);
        Canvas canvas = page.getCanvas();
        // Scale the view to fit the page width (or height, if it is taller than the page).
        float scale = Math.min(canvas.getWidth() / (float) view.getWidth(), canvas.getHeight() / (float) view.getHeight());
        canvas.scale(scale, scale);
        view.draw(canvas);
        // The page must be finished before writeTo, which writes only finished pages.
        document.finishPage(page);

        File folder = new File(getExternalCacheDir(), "Appointik");
        // mkdirs creates the folder on first use and does nothing when it already exists.
        folder.mkdirs();
        // The name comes from the title alone, so each share overwrites the previous PDF of the
        // same letter type.
        File pdfFile = new File(folder, letterTitle() + ".pdf");
        try (OutputStream out = new FileOutputStream(pdfFile)) {
            document.writeTo(out);
        } catch (IOException e) {
            Log.d(TAG, "Error writing pdf " + e);
            Toast.makeText(this, "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
            return;
        } finally {
            // The finally block closes the document both after a successful write and after the
            // return in the catch.
            document.close();
        }

        // getUriForFile accepts only files under the paths shared by the provider registered with
        // this authority, the package name plus ".provider".
        Uri pdfUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", pdfFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        // The grant lets the receiving app read the content URI without any storage permission of
        // its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, letterTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, letterTitle() + " is attached.");
        // The chooser is shown every time, even if the user has a default app for PDFs.
        startActivity(Intent.createChooser(shareIntent, "Share PDF using"));
    }
}
