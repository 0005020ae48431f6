/*
 * Shows the signed-in user's appointments on one chosen day, each with its payment and a running
 * total, optionally limited to one doctor, and exports that report as a print job, a PDF or a CSV
 * file. onCreate resolves the appointments node, reads the day and the doctor from the intent and
 * builds a timeInMillis range query. It then reads that query once through loadRevenueListView,
 * whose callback fills both the list adapter and csvFileData. The menu prints the report view,
 * renders it to a PDF in the cache directory and shares it, or writes csvFileData to a CSV via
 * generateCsvFile and shares it via shareFile. The CSV path depends on the database callback
 * having already run.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.adapters.RevenueAdapter;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Revenue;
import com.telvorio.appointik.utils.CsvUtil;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DailyRevenueReport extends AppCompatActivity {
    private static final String TAG = "DailyRevenueReport";
    /**
     * A null or empty selectedDoctor means appointments of every doctor are included.
     */
    private String sourceActivity, selectedDoctor;
    private Calendar myCalendar;
    private Query myQuery;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private ListView appointmentListView;
    private FirebaseAuth mFirebaseAuth;
    private RevenueAdapter mRevenueAdapter;
    private View mView;
    private TextView appointmentsDate, reportDateView, reportTimeView;
    /**
     * CSV rows, header first; rebuilt by each database callback and read by generateCsvFile.
     */
    private List<String[]> csvFileData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_revenue_layout);
        appointmentsDate = findViewById(R.id.appointments_date);
        TextView selectedDoctorView = findViewById(R.id.selected_doctor);
        appointmentListView = findViewById(R.id.list);

        reportDateView = findViewById(R.id.report_generated_date);
        reportTimeView = findViewById(R.id.report_generated_time);

        // The list starts empty and is attached at once; rows arrive later from the database
        // callback.
        ArrayList<Revenue> revenueList = new ArrayList<>();

        mRevenueAdapter = new RevenueAdapter(this, R.layout.list_item_revenue_report, revenueList);
        appointmentListView.setAdapter(mRevenueAdapter);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        try {
            // requireNonNull throws when no user is signed in, and the catch then closes the
            // screen before any query is built.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            // With no user there is nothing to show, so the screen closes.
            finish();
            return;
        }

        myCalendar = Calendar.getInstance();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceActivity = (String) extras.get("source");
            // Without this extra the value 0 selects the local day that contains epoch millisecond
            // 0; a non-long value makes the cast throw ClassCastException.
            long selectedDate = extras.get("selecteddate") != null ? (Long) extras.get("selecteddate") : 0;
            myCalendar.setTimeInMillis(selectedDate);
            // If selecteddoctor is absent, setText(null) leaves the label empty and no doctor
            // filter applies.
            selectedDoctor = (String) extras.get("selecteddoctor");
            selectedDoctorView.setText(selectedDoctor);
        }

        // The bounds are 00:00:00.000 and 23:59:59.999 of the selected day, both inclusive.
        long selectedDateValue = myCalendar.getTimeInMillis();

        // Each bound uses its own calendar so setting fields on one does not affect the other; a
        // selected time of 15:42 becomes 00:00:00.000 and 23:59:59.999 of that same local day.
        Calendar selectedDateCalendarStart = Calendar.getInstance();
        selectedDateCalendarStart.setTimeInMillis(selectedDateValue);
        selectedDateCalendarStart.set(Calendar.HOUR_OF_DAY, 0);
        selectedDateCalendarStart.set(Calendar.MINUTE, 0);
        selectedDateCalendarStart.set(Calendar.SECOND, 0);
        selectedDateCalendarStart.set(Calendar.MILLISECOND, 0);
        long selectedDateStartValue = selectedDateCalendarStart.getTimeInMillis();

        Calendar selectedDateCalendarEnd = Calendar.getInstance();
        selectedDateCalendarEnd.setTimeInMillis(selectedDateValue);
        selectedDateCalendarEnd.set(Calendar.HOUR_OF_DAY, 23);
        selectedDateCalendarEnd.set(Calendar.MINUTE, 59);
        selectedDateCalendarEnd.set(Calendar.SECOND, 59);
        selectedDateCalendarEnd.set(Calendar.MILLISECOND, 999);
        long selectedDateEndValue = selectedDateCalendarEnd.getTimeInMillis();

        // Appointments whose timeInMillis falls within the selected day
        myQuery = mDatabaseReference.orderByChild("timeInMillis").startAt(selectedDateStartValue).endAt(selectedDateEndValue);

        // Must run after myQuery is set; its result arrives asynchronously, after onCreate has
        // returned.
        loadRevenueListView();

        // Locale.US keeps the month abbreviation and the AM/PM marker in English on any device.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
        String currentAppointmentsDate = sdf.format(myCalendar.getTime());
        appointmentsDate.setText(currentAppointmentsDate);

        // The generated-on stamp is when the screen opens, not the selected day.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat reportDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        String reportDate = reportDateFormat.format(c.getTime());

        SimpleDateFormat reportTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        String reportTime = reportTimeFormat.format(c.getTime());

        reportDateView.setText(reportDate);
        reportTimeView.setText(reportTime);

    }


    private void loadRevenueListView() {

        // The data is read once: later database changes do not update the list or csvFileData, and
        // csvFileData stays null until this callback runs (the CSV export then writes nothing).
        myQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                double cumulativePayment = 0.0;
                int doctorFilterNotSelected = 0;

                // The flag is 1 when no doctor is chosen, which makes every appointment pass the
                // test below.
                if (selectedDoctor == null || selectedDoctor.equals("")) {
                    doctorFilterNotSelected = 1;
                }

                // Recreated on every callback so rows from an earlier read are not kept; the
                // header row always comes first.
                csvFileData = new ArrayList<>();
                csvFileData.add(new String[]{"Appointment Date",
                        "Appointment Time",
                        "Patient Name",
                        "Doctor Name",
                        "Payment Amount",
                        "Cumulative Amount"
                });

                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Appointment appointment = dataSnapshot.getValue(Appointment.class);
                    // A null child value throws NullPointerException here, ending the callback
                    // with the list and CSV only partly filled.
                    Objects.requireNonNull(appointment);
                    if (appointment.getDoctorName().equals(selectedDoctor) || doctorFilterNotSelected == 1) {
                        // The total counts only matched appointments. For example, payments of
                        // 200, 150 and 0 for the chosen doctor give running totals of 200, 350 and
                        // 350, while other doctors' appointments neither add to it nor appear.
                        cumulativePayment += appointment.getPayment();

                        // The first Revenue argument is passed as null; the rest mirror the
                        // appointment fields plus the running total.
                        Revenue re = new Revenue(null, appointment.getDate(), appointment.getTime(), appointment.getPatientName(), appointment.getDoctorName(), appointment.getPayment(), cumulativePayment);
                        mRevenueAdapter.add(re);

                        // The CSV row repeats the list row; String.valueOf on a double writes 200
                        // as "200.0".
                        csvFileData.add(new String[]{appointment.getDate(),
                                appointment.getTime(),
                                appointment.getPatientName(),
                                appointment.getDoctorName(),
                                String.valueOf(appointment.getPayment()),
                                String.valueOf(cumulativePayment)
                        });

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On failure the list stays empty and csvFileData keeps its previous value, which
                // is null if no read has succeeded.
                Log.w(TAG, "onCancelled", databaseError.toException());
            }

        });
    }

    /**
     * Renders the report view into a PDF file in the cache directory
     */
    private void generateReportPdf() {
        // The report view must already be laid out, because Bitmap.createBitmap throws when the
        // width or height is zero.
        mView = findViewById(R.id.payment_receipt_view);

        // The PDF is written at once, so it is complete when this returns.
        //Define Printing Attributes
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        //Create a new PDF Document
        PrintedPdfDocument document = new PrintedPdfDocument(DailyRevenueReport.this, attributes);

        //Start Page
        PdfDocument.Page page = document.startPage(0);

        //Create a bitmap and bind it to the canvas
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // Draws the view as it is on screen, so only the ListView rows currently shown end up in
        // the PDF.
        mView.draw(bitmapCanvas);

        //Get the source and destination rectangle
        RectF src;
        Rect s = new Rect(0, 0, mView.getWidth(), mView.getHeight());
        Canvas canvas = page.getCanvas();

        float printWidth = canvas.getWidth();
        float printHeight = canvas.getHeight();

        float ratioX = printWidth / s.width();
        float ratioY = printHeight / s.height();
        // Picks the smaller scale so the whole view fits the page. For example, a 300x420 canvas
        // and a 600x1200 view give 0.5 and 0.35, so 0.35 is used and the image becomes 210x420.
        float smallestRatio = Math.min(ratioX, ratioY);

        // Centres the scaled image on the page. In the example above, left is 45, right is 255,
        // top is 0 and bottom is 420.
        float left = (canvas.getWidth() / 2f) - ((s.width() * smallestRatio) / 2);
        float top = (canvas.getHeight() / 2f) - ((s.height() * smallestRatio) / 2);
        float right = (canvas.getWidth() / 2f) + ((s.width() * smallestRatio) / 2);
        float bottom = (canvas.getHeight() / 2f) + ((s.height() * smallestRatio) / 2);
        // Adding 20 to the top and bottom edges shifts the image down 20 points, keeping its
        // aspect ratio.
        src = new RectF(left, top + 20, right, bottom + 20);
        // s covers the whole bitmap as the source, and src is the destination rectangle on the
        // page.
        canvas.drawBitmap(bitmap, s, src, null);
        //Finalize the page
        document.finishPage(page);

        // The share handler builds the same path, so a change to the folder or the file name has
        // to be made in both places.
        File outputPath = new File(getExternalCacheDir(), "Appointik");
        outputPath.mkdirs();
        final File file = new File(outputPath, "Daily_Revenue.pdf");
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
            // If the file cannot be created, the earlier PDF has already been deleted, and the
            // share step then finds nothing to send.
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        } finally {
            document.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reports_menu, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_print:
                // The same A6, colour, 300 dpi and marginless attributes as the PDF export, so
                // print and PDF match in page size.
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                        .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                // Opens the system print dialog; jobName is only the label the job is listed
                // under.
                PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
                String jobName = "print_any_view_job_name";
                printManager.print(jobName, new ViewPrintAdapter(this, findViewById(R.id.payment_receipt_view)), attributes);
                return true;

            case R.id.action_share:
                // The export runs synchronously on the main thread, so the toast may appear only
                // after the export has finished.
                Toast.makeText(DailyRevenueReport.this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
                // The PDF is written before this returns, so the exists check below sees the file
                // just made.
                generateReportPdf();
                File file = new File(getExternalCacheDir(), "/Appointik/Daily_Revenue.pdf");
                // The authority must match this package's FileProvider; getUriForFile throws
                // IllegalArgumentException for a file outside that provider's configured paths.
                Uri fileUri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        file);

                if (file.exists()) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("application/pdf");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // Lets the receiving app read the content URI without storage access of its
                    // own.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Revenue Report");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Daily revenue report is attached.");
                    // With no app able to take the send, the handler does nothing and shows no
                    // message.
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
            // The CSV is written and then shared in one synchronous sequence, so shareFile sees
            // the file just written.
            case R.id.action_csv:
                Toast.makeText(DailyRevenueReport.this, "Generating CSV file. Wait...", Toast.LENGTH_LONG).show();
                generateCsvFile();
                shareFile();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes csvFileData into a CSV file in the cache directory. Each row becomes one line built
     * by CsvUtil.toCsvLine and ended with "\n", so the file holds one header line followed by one
     * line per matched appointment.
     */
    private void generateCsvFile() {
        File outputPath = new File(getExternalCacheDir(), "Appointik");
        outputPath.mkdirs();

        final File file = new File(outputPath, "Daily_Revenue.csv");

        /*The code below checks if the file exists. If it does, it deletes it and creates a new file to ensure you only get the latest receipt generated.*/
        if (file.exists()) {
            file.delete();
        }
        // Before onDataChange has filled csvFileData there is nothing to write, and with the old
        // file gone nothing is shared.
        if (csvFileData == null) {
            return;
        }

        // The writer is closed when the try ends, also when a write fails.
        try (FileWriter csvWriter = new FileWriter(file)) {

            for (String[] rowData : csvFileData) {
                csvWriter.append(CsvUtil.toCsvLine(rowData));
                csvWriter.append("\n");
            }

        } catch (IOException e) {
            // If the writer cannot be opened, no file exists and shareFile sends nothing.
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        }
    }

    /**
     * Looks the CSV up by the same relative path generateCsvFile writes to. If the file is absent
     * because no data has arrived yet or creating it failed, nothing is sent.
     */
    private void shareFile() {
        File sendingCsvFile = new File(getExternalCacheDir(), "/Appointik/Daily_Revenue.csv");
        Uri fileUri = FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".provider",
                sendingCsvFile);

        if (sendingCsvFile.exists()) {
            Intent sendCsvIntent = new Intent(Intent.ACTION_SEND);
            // The receiving apps are chosen by this MIME type together with the attached stream.
            sendCsvIntent.setType("application/csv");
            sendCsvIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendCsvIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendCsvIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Revenue Report");
            sendCsvIntent.putExtra(Intent.EXTRA_TEXT, "Daily revenue report is attached.");
            // If no app can handle the intent, the method ends without a message.
            if (sendCsvIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(Intent.createChooser(sendCsvIntent, "Share CSV file using"));
                } catch (Exception e) {
                    Log.d(TAG, "Error while sharing CSV file " + e);
                    Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
