/*
 * Shows the signed-in user's appointments for one day as a numbered list, along with the date
 * shown and the moment the report was made, and lets the user print or share it. onCreate finds
 * the user's appointments node and takes the day from the selecteddate extra into myCalendar. Only
 * then does it build the FirebaseUI adapter, whose query is bounded to that day. The menu prints
 * the payment_receipt_view layout through ViewPrintAdapter. It can also render the same view to an
 * A6 PDF in the external cache and offer it to other apps through FileProvider and a share
 * chooser.
 */
package com.telvorio.appointik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class DailyAppointmentsReport extends AppCompatActivity {

    private static final String TAG = "Daily Apntmts Report";
    private String sourceActivity;
    private TextView appointmentsDate;
    private ListView appointmentListView;
    private TextView reportDateView;
    private TextView reportTimeView;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;
    private FirebaseListAdapter<Appointment> mAppointmentAdapter;

    private Calendar myCalendar;

    private View mView;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_appointments_layout);
        appointmentsDate = findViewById(R.id.appointments_date);
        appointmentListView = findViewById(R.id.list);
        reportDateView = findViewById(R.id.report_generated_date);
        reportTimeView = findViewById(R.id.report_generated_time);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Everything that needs the database reference runs after this block, so the early return
        // keeps onCreate from reaching the adapter setup with a null reference.
        try {
            DatabaseReference userRef = mFirebaseDatabase.getReference().child("users");
            FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();

            // Throws when no user is signed in. The catch below logs it and closes the screen.
            Objects.requireNonNull(mFirebaseUser);
            String userID = mFirebaseUser.getUid();
            mDatabaseReference = userRef.child(userID).child("appointments");
        }catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            // With no user there is nothing to show, so the screen closes.
            finish();
            return;
        }

        // Defaults to the current moment, which is used when the activity starts without extras.
        myCalendar = Calendar.getInstance();

        Bundle extras = getIntent().getExtras();
        // If extras exist but carry no selecteddate, this 0 is applied, so the list shows the day
        // holding the epoch instant in the device time zone.
        long timeInMillis = 0;

        if (extras != null) {
            sourceActivity = (String) extras.get("source");
            if(extras.get("selecteddate") != null) {
                // The extra must be boxed as a Long; it is unboxed here, and any other type throws
                // ClassCastException.
                timeInMillis = (Long) extras.get("selecteddate");
            }
            myCalendar.setTimeInMillis(timeInMillis);
        }

        // Must follow the calendar update above, because the day bounds are read from myCalendar
        // when the query is built.
        setUpFirebaseAppointmentAdapter();
        String myFormat = "dd MMM yy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
        appointmentsDate.setText(dateFormat.format(myCalendar.getTime()));


        /*
         * Set the current date & time
         * */
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat reportDate = new SimpleDateFormat("dd MMM yy", Locale.US);
        reportDateView.setText(reportDate.format(cal.getTime()));

        SimpleDateFormat reportTime = new SimpleDateFormat("hh:mm a", Locale.US);
        reportTimeView.setText(reportTime.format(cal.getTime()));
    }


    /**
     * Builds the day bounds in the device time zone, from 00:00:00.000 to 23:59:59.999.
     */
    private void setUpFirebaseAppointmentAdapter() {
        /*
         * Get the demarcation of the day
         * */
        long startTimeMillis;
        long endTimeMillis;
        // Both bounds come from the same instant, so they fall on the same calendar day; on a
        // normal day they lie 86,399,999 ms apart.
        long timeInMillis = myCalendar.getTimeInMillis();
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(timeInMillis);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        startTimeMillis = startDate.getTimeInMillis();

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(timeInMillis);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);
        endTimeMillis = endDate.getTimeInMillis();

        // Keeps appointments whose timeInMillis child lies within the day in ascending order;
        // startAt and endAt are inclusive, so one set exactly at the day's midnight start is
        // listed.
        Query currentDayQuery = mDatabaseReference.orderByChild("timeInMillis").startAt(startTimeMillis).endAt(endTimeMillis);
        FirebaseListOptions<Appointment> options = new FirebaseListOptions.Builder<Appointment>()
                .setLayout(R.layout.list_item_app_report)
                .setLifecycleOwner(this)
                .setQuery(currentDayQuery, Appointment.class)
                .build();

        mAppointmentAdapter = new FirebaseListAdapter<Appointment>(options) {

            @SuppressLint("SetTextI18n")
            @Override
            public void populateView(@NonNull View v, @NonNull Appointment model, int position) {
                TextView appNum =  v.findViewById(R.id.app_list_num);
                TextView appTime =  v.findViewById(R.id.app_list_time);
                TextView appName =  v.findViewById(R.id.app_patient_name_view);
                TextView appMobile =  v.findViewById(R.id.app_patient_mobile_view);
                TextView appRemarks = v.findViewById(R.id.app_list_reason);

                // Rows are numbered from 1 in query order: position 0 shows 1.
                appNum.setText(String.valueOf(position+1));
                appTime.setText(model.getTime());
                appName.setText(model.getPatientName());
                appMobile.setText(model.getMobileNumber());
                appRemarks.setText(model.getReason());
            }
        };
        appointmentListView.setAdapter(mAppointmentAdapter);
    }

    private void generateReportPdf() {

        // The PDF is a snapshot of this on-screen view, the same one the print action hands to
        // ViewPrintAdapter.
        mView = findViewById(R.id.payment_receipt_view);

        // Drawn at once, from the laid-out view (Bitmap.createBitmap throws if the width or height
        // is 0), so the file is complete when this returns.
        PrintAttributes printAttrs = new PrintAttributes.Builder().
                setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300)).
                setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                build();

        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(DailyAppointmentsReport.this, printAttrs);
        // A single page, number 0, holds the whole report however long the view is; the scaling
        // below shrinks the image to fit.
        PdfDocument.Page page = pdfDocument.startPage(0);

        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));

        Rect src = new Rect(0, 0, mView.getWidth(), mView.getHeight());
        Canvas pdfCanvas = page.getCanvas();
        // The smaller ratio keeps the aspect ratio and fits both sides: for a 300 by 420 canvas
        // and a 1000 by 2000 view, ratios 0.3 and 0.21 give 0.21, so the drawing is 210 by 420.
        float scale =
                Math.min(
                        pdfCanvas.getWidth() / (float) (src.width()),
                        pdfCanvas.getHeight() / (float) (src.height()));

        // Centered on the page, shifted down by 20 units
        RectF dst =
                new RectF(
                        pdfCanvas.getWidth() / 2.0f - (src.width() * scale) / 2.0f,
                        pdfCanvas.getHeight() / 2.0f - (src.height() * scale) / 2.0f + 20.0f,
                        pdfCanvas.getWidth() / 2.0f + (src.width() * scale) / 2.0f,
                        pdfCanvas.getHeight() / 2.0f + (src.height() * scale) / 2.0f + 20.0f);

        // Draws the whole source rectangle scaled into dst; in the example above, dst runs from x
        // 45 to x 255, centred on 150.
        pdfCanvas.drawBitmap(bitmap, src, dst, null);

        pdfDocument.finishPage(page);
        // Written to an Appointik folder under the app's external cache, the same path the share
        // action rebuilds afterwards.
        File dirPrimary = new File(getExternalCacheDir(), "Appointik");
        dirPrimary.mkdirs();

        File file = new File(dirPrimary, "Appointments_List.pdf");

        // An earlier report is removed first so it is not left under this fixed name.
        if(file.exists()){
            // Delete file if exists
            file.delete();
        }
        try {
            // create a new file
            file.createNewFile();
            // Both the stream and the document are closed also when writing fails.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                pdfDocument.writeTo(outputStream);
            }
        } catch (IOException e) {
            // Write errors are only logged here and are not shown to the user.
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        } finally {
            pdfDocument.close();
        }
    }

    /**
     * Adds the print and share actions from payment_receipt_menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu options from the XML file
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);

        // Return true so that the menu gets displayed
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PrintAttributes printAttrs;
        PrintManager manager;
        // Get the ID of the item that was clicked
        int itemId = item.getItemId();
        // Only action_print and action_share are handled here; any other item goes to the
        // superclass.
        switch (itemId) {
            // These attributes only set the print dialog's defaults: A6, colour, 300 dpi and no
            // margins, the same as the PDF.
            case R.id.action_print:
                // Build PDF attributes
                printAttrs = new PrintAttributes.Builder().
                        setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                        setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                        setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300)).
                        setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                        build();
                // Get a print manager instance
                manager = (PrintManager) getSystemService(
                        Context.PRINT_SERVICE);

                // Create a print job with name and adapter instance
                String jobName = "print_any_view_job_name";
                // Prints the same view that generateReportPdf snapshots, so print and share show
                // the same content.
                ViewPrintAdapter viewPrintAdapter = new ViewPrintAdapter(this, findViewById(R.id.payment_receipt_view));

                // Print the Receipt view
                manager.print(jobName, viewPrintAdapter, printAttrs);
                return true;

            case R.id.action_share:
                Intent intent;
                Toast.makeText(this, "Generating pdf file ...",
                        Toast.LENGTH_LONG).show();
                // The PDF is written before this returns, so the file checked and shared below is
                // the one just made of what the screen shows.
                generateReportPdf();

                // Points at the file generateReportPdf writes; the leading slash in the child path
                // still resolves under the cache directory.
                File newFile = new File(getExternalCacheDir(), "/Appointik/Appointments_List.pdf");
                // getUriForFile needs a FileProvider with this authority whose paths cover this
                // file, otherwise it throws IllegalArgumentException; the content URI lets another
                // app read the file without file-path access.
                Uri pdfUri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", newFile);

                // No share is offered if the file does not exist.
                if (newFile.exists()) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                    // Grants the receiving app read access to the content URI for this share.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_SUBJECT,"Appointments Schedule Report");
                    intent.putExtra(Intent.EXTRA_TEXT,"Appointments schedule report is attached.");

                    // If no app can take an application/pdf ACTION_SEND, nothing is shown.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        try {
                            // The chooser makes the user pick the target app each time, and a
                            // failure to start it is reported with a toast.
                            startActivity(
                                    Intent.createChooser(intent, "Share PDF using"));
                        } catch (Exception e) {
                            Log.d(TAG, "Error while sharing PDF Receipt " + e);
                            Toast.makeText(getApplicationContext(),"Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
