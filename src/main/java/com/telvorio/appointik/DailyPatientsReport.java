/*
 * Shows the signed-in user's patients registered on one chosen day as a list, and lets the user
 * print that report or share it as a PDF. onCreate resolves the user's patients node and reads the
 * day from the launching intent. It then builds a live FirebaseUI list from a registrationDate
 * range query and fills the header with the chosen day and the current date and time. The options
 * menu either hands the report view to the system print service, or renders that same view to a
 * PDF in the cache directory through generateReportPdf and offers it in a share chooser. The share
 * path relies on generateReportPdf writing the file synchronously at the relative path the handler
 * looks up afterwards.
 */
package com.telvorio.appointik;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class DailyPatientsReport extends AppCompatActivity {
    private static final String TAG = "Daily Patients Report";
    private String sourceActivity;
    /**
     * Holds the day being reported; onCreate sets it before setUpFirebasePatientAdapter reads it,
     * so that order has to stay.
     */
    private Calendar myCalendar;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseListAdapter<Patient> mPatientAdapter;
    private ListView patientListView;
    /**
     * Looked up again on every PDF export rather than once in onCreate.
     */
    private View mView;
    private TextView reportDateView, reportTimeView;
    private TextView appointmentsDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_patients_layout);
        appointmentsDate = findViewById(R.id.appointments_date);
        patientListView = findViewById(R.id.list);

        reportDateView = findViewById(R.id.report_generated_date);
        reportTimeView = findViewById(R.id.report_generated_time);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        try {
            // requireNonNull throws when no user is signed in. The catch below logs it and closes
            // the screen, as the query built in setUpFirebasePatientAdapter needs the reference.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            // With no user there is nothing to show, so the screen closes.
            finish();
            return;
        }

        myCalendar = Calendar.getInstance();

        // With no extras myCalendar keeps the current time, so today's patients are listed; with
        // extras but no selecteddate the value 0 selects the local day that contains epoch
        // millisecond 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceActivity = (String) extras.get("source");
            // The extra must be stored as a long, since a value of any other type makes this cast
            // throw ClassCastException.
            long selectedDate = extras.get("selecteddate") != null ? (Long) extras.get("selecteddate") : 0;
            myCalendar.setTimeInMillis(selectedDate);
        }
        // The query range is taken from myCalendar, so this call must come after the extras are
        // applied.
        setUpFirebasePatientAdapter();

        // Locale.US keeps the month abbreviation and the AM/PM marker in English whatever the
        // device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
        String currentAppointmentsDate = sdf.format(myCalendar.getTime());
        appointmentsDate.setText(currentAppointmentsDate);

        // The generated-on stamp is the moment the screen opens, not the selected day, and it is
        // not refreshed while the screen stays open.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat reportDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        String reportDate = reportDateFormat.format(c.getTime());

        SimpleDateFormat reportTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        String reportTime = reportTimeFormat.format(c.getTime());

        reportDateView.setText(reportDate);
        reportTimeView.setText(reportTime);

    }

    /**
     * Builds the one-day query and binds a FirebaseUI adapter to the list, so patients added or
     * changed for that day appear without reloading the screen.
     */
    private void setUpFirebasePatientAdapter() {
        // The range is 00:00:00.000 to 23:59:59.999 local time, and both ends are inclusive in
        // startAt/endAt.
        long todayValue = myCalendar.getTimeInMillis();
        Calendar todayStart = Calendar.getInstance();
        todayStart.setTimeInMillis(todayValue);
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        long todayStartValue = todayStart.getTimeInMillis();

        // Each calendar gets its own copy of todayValue so setting fields on one does not move the
        // other; a selected time of 15:42 gives 00:00:00.000 and 23:59:59.999 of the same day in
        // the default time zone.
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.setTimeInMillis(todayValue);
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);
        todayEnd.set(Calendar.MILLISECOND, 999);
        long todayEndValue = todayEnd.getTimeInMillis();

        // Patients whose registrationDate falls within the selected day
        final Query patientsByDateQuery = mDatabaseReference.orderByChild("registrationDate").startAt(todayStartValue).endAt(todayEndValue);

        // setLifecycleOwner ties the adapter's start and stop of listening to this activity's
        // lifecycle, so no manual startListening or stopListening calls are needed.
        FirebaseListOptions<Patient> options = new FirebaseListOptions.Builder<Patient>()
                .setLayout(R.layout.list_item_app_report_patients)
                .setLifecycleOwner(this)
                .setQuery(patientsByDateQuery, Patient.class)
                .build();

        mPatientAdapter = new FirebaseListAdapter<Patient>(options) {
            @Override
            protected void populateView(View v, Patient model, int position) {
                TextView appListNoView = v.findViewById(R.id.app_list_num);
                TextView appListTimeView = v.findViewById(R.id.app_list_time);
                TextView appListPatientNameView = v.findViewById(R.id.app_patient_name_view);
                TextView appListPatientMobileView = v.findViewById(R.id.app_patient_mobile_view);
                TextView appListPatientReasonView = v.findViewById(R.id.app_list_reason);

                appListNoView.setText(String.valueOf(position + 1));
                // The layout's time cell is used for the patient's age with a " Yrs" suffix.
                appListTimeView.setText(model.getAge() + " Yrs");
                appListPatientNameView.setText(model.getPatientName());
                appListPatientMobileView.setText(model.getMobileNumber());
                // The reason cell is used for the patient's address.
                appListPatientReasonView.setText(model.getAddress());
            }
        };

        patientListView.setAdapter(mPatientAdapter);
    }

    /**
     * Renders the report view into a PDF file in the cache directory
     */
    private void generateReportPdf() {
        // The report view must already be laid out, because Bitmap.createBitmap throws for a zero
        // width or height.
        mView = findViewById(R.id.payment_receipt_view);

        // The PDF is written at once, so it is complete when this returns.
        //Define Printing Attributes
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        //Create a new PDF Document
        PrintedPdfDocument document = new PrintedPdfDocument(DailyPatientsReport.this, attributes);

        //Start Page
        PdfDocument.Page page = document.startPage(0);

        //Create a bitmap and bind it to the canvas
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // Captures the view as currently drawn, so a ListView contributes only the rows it has on
        // screen.
        mView.draw(bitmapCanvas);

        //Get the source and destination rectangle
        RectF src;
        Rect s = new Rect(0, 0, mView.getWidth(), mView.getHeight());
        Canvas canvas = page.getCanvas();

        float printWidth = canvas.getWidth();
        float printHeight = canvas.getHeight();

        float ratioX = printWidth / s.width();
        float ratioY = printHeight / s.height();
        // The smaller ratio makes the whole view fit the page. For example, a 300x420 canvas and a
        // 600x1200 view give ratioX 0.5 and ratioY 0.35, so the image is scaled to 210x420.
        float smallestRatio = Math.min(ratioX, ratioY);

        // Centres the scaled image. In the 300x420 example, left is 150 - 105 = 45, right is 255,
        // top is 0 and bottom is 420, before the shift below.
        float left = (canvas.getWidth() / 2f) - ((s.width() * smallestRatio) / 2);
        float top = (canvas.getHeight() / 2f) - ((s.height() * smallestRatio) / 2);
        float right = (canvas.getWidth() / 2f) + ((s.width() * smallestRatio) / 2);
        float bottom = (canvas.getHeight() / 2f) + ((s.height() * smallestRatio) / 2);
        // Adding 20 to the top and bottom edges shifts the image down 20 points, keeping its
        // aspect ratio.
        src = new RectF(left, top + 20, right, bottom + 20);
        // s is the full bitmap used as the source, and src, despite its name, is the destination
        // rectangle on the page.
        canvas.drawBitmap(bitmap, s, src, null);
        //Finalize the page
        document.finishPage(page);

        // The share handler rebuilds this same directory and file name, so a rename here has to be
        // matched there.
        File outputPath = new File(getExternalCacheDir(), "Appointik");
        outputPath.mkdirs();
        final File file = new File(outputPath, "Patients_List.pdf");
        /*The code below checks if the file exists. If it does, it deletes it and creates a new file to ensure you only get the latest receipt generated.*/
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            // Both the stream and the document are closed also when writing fails.
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                document.writeTo(fileOutputStream);
            }
        } catch (IOException e) {
            // If the file cannot be created, the previous PDF has already been deleted, so the
            // share step finds no file and sends nothing.
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        } finally {
            document.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_print:
                // Printing uses the same A6, colour, 300 dpi and marginless attributes as the PDF
                // export, so both come out at the same page size.
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                        .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                // The system print service shows its own dialog, and jobName is the label it gives
                // the job.
                PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
                String jobName = "print_any_view_job_name";
                printManager.print(jobName, new ViewPrintAdapter(this, findViewById(R.id.payment_receipt_view)), attributes);
                return true;

            case R.id.action_share:
                // The export runs on the main thread, so the toast may only appear once it has
                // finished.
                Toast.makeText(DailyPatientsReport.this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
                // The PDF is written before this returns, so the exists check below sees the file
                // just made.
                generateReportPdf();
                File file = new File(getExternalCacheDir(), "/Appointik/Patients_List.pdf");
                // The authority must match the FileProvider declared for this package;
                // getUriForFile throws IllegalArgumentException if the file lies outside that
                // provider's configured paths.
                Uri fileUri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        file);

                if (file.exists()) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("application/pdf");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // Lets the chosen app read the content URI without needing storage access of
                    // its own.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Patients Registration Report");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Patients registration report is attached.");
                    // If no installed app accepts the send, nothing happens and no message is
                    // shown.
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        try {
                            startActivity(Intent.createChooser(sendIntent, "Share PDF using"));
                        } catch (Exception e) {
                            Log.d(TAG, "Error while sharing PDF Receipt " + e);
                            Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
