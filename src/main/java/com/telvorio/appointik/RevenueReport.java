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
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.format.DateUtils;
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
import com.telvorio.appointik.adapters.RevenueByDateAdapter;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Revenue;
import com.telvorio.appointik.utils.CsvUtil;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RevenueReport extends AppCompatActivity {

    private static final String TAG = "RevenueReport" ;
    private TextView revStartDate, revEndDate, reportDateView, reportTimeView;
    private Calendar myCalendar;
    private String sourceActivity;
    //Firebase
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    long startTimeInMillis=0, endTimeInMillis=0;
    private long startTime, endTime;
    private RevenueByDateAdapter mRevenueAdapter;
    private ListView appointmentListView;
    private Query myQuery;
    private Calendar revStartCal, revEndCal;
    private View mView;
    private List<String[]> csvFileData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.revenue_layout);

        revStartDate = findViewById(R.id.rev_start_date);
        revEndDate = findViewById(R.id.rev_end_date);
        appointmentListView = findViewById(R.id.list);
        reportDateView = findViewById(R.id.report_generated_date);
        reportTimeView = findViewById(R.id.report_generated_time);

        // Initialize revenue list
        ArrayList<Revenue> revenueList = new ArrayList<>();
        mRevenueAdapter = new RevenueByDateAdapter(this, R.layout.list_item_revenue_report1, revenueList);
        appointmentListView.setAdapter(mRevenueAdapter);

        //Firebase
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        try {
            // requireNonNull throws when no user is signed in, and the screen then closes.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            // With no user there is nothing to show, so the screen closes.
            finish();
            return;
        }
        myCalendar = Calendar.getInstance();
        //Update to and from date fields with previous values if any or default date values
        revStartCal = Calendar.getInstance();
        revEndCal = Calendar.getInstance();

        //Read the report date range from the intent extras
        Intent startActivityIntent = getIntent();
        Bundle extras = startActivityIntent.getExtras();
        if (extras != null) {
            sourceActivity = (String) extras.get("source"); //Set the activity name from where user came in
            // A missing startdate or enddate leaves its value at 0. The range then starts or ends
            // on the epoch day in the local time zone.
            if (extras.get("startdate")!=null){
                startTimeInMillis = (long) extras.get("startdate");
            }
            revStartCal.setTimeInMillis(startTimeInMillis);
            if (extras.get("enddate")!=null){
                endTimeInMillis = (long) extras.get("enddate");
            }
            revEndCal.setTimeInMillis(endTimeInMillis);
        }
        //Expand the range to cover the whole start day and the whole end day
        Calendar newTime = Calendar.getInstance();
        newTime.setTimeInMillis(startTimeInMillis);
        // Moves the start to 00:00:00.000 of its day and the end to 23:59:59.999 of its day, so a 14:30
        // pick still covers the whole day.
        newTime.set(Calendar.HOUR_OF_DAY, 0);
        newTime.set(Calendar.MINUTE, 0);
        newTime.set(Calendar.SECOND, 0);
        newTime.set(Calendar.MILLISECOND, 0);
        startTime = newTime.getTimeInMillis();
        newTime = Calendar.getInstance();
        newTime.setTimeInMillis(endTimeInMillis);
        newTime.set(Calendar.HOUR_OF_DAY, 23);
        newTime.set(Calendar.MINUTE, 59);
        newTime.set(Calendar.SECOND, 59);
        newTime.set(Calendar.MILLISECOND, 999);
        endTime = newTime.getTimeInMillis();
        // The query orders on each appointment's timeInMillis child. startAt and endAt are both
        // inclusive, so the fetched set spans startTime to endTime.
        myQuery = mDatabaseReference.orderByChild("timeInMillis").startAt(startTime).endAt(endTime);
        loadRevenueListView();

        //Show the revenue date range
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
        revStartDate.setText(sdf.format(revStartCal.getTime()));
        revEndDate.setText(sdf.format(revEndCal.getTime()));
        //Show when the report was generated
        Calendar currentCal = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yy", Locale.US);
        reportDateView.setText(sdf1.format(currentCal.getTime()));
        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a", Locale.US);
        reportTimeView.setText(sdf2.format(currentCal.getTime()));
    }



    /**
     * Reads the range once rather than listening for changes. It adds one row per day with revenue
     * to the adapter and fills csvFileData with the same rows for export.
     */
    private void loadRevenueListView() {
        //Updates the list view with daily revenue amount and cumulative revenue amount up until this date
        myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long queried_date = startTime;
                double cumulativeRevenue = 0;
                //Iterate day by day from the start to the end of the selected range
                csvFileData = new ArrayList<>(); //Initialize Array list
                csvFileData.add(new String[]{"Appointment Date", "Payment Amount", "Cumulative Amount"});   //First row is header row
                // Walks fixed 24-hour steps from midnight of the start day while below 23:59:59 of
                // the end day. For example, a three-day range gives three passes: day one, day two
                // and day three at 00:00.
                while (queried_date < endTime) {
                    double revenueAmount = 0;
                    String appointmentDate = "";
                    //Calculate revenue for each appointment date
                    for (DataSnapshot appointmentSnapshot : snapshot.getChildren()) {
                        Appointment appointment = appointmentSnapshot.getValue(Appointment.class);
                        // An appointment belongs to a day when its timeInMillis is after
                        // queried_date and no more than one day (86400000 ms) later, so one
                        // exactly at the window's start falls into the previous step. Every child
                        // is scanned for every day, and appointmentDate ends up with the date
                        // string of the last matching child.
                        if(Objects.requireNonNull(appointment).getTimeInMillis() > queried_date && appointment.getTimeInMillis() <= queried_date+DateUtils.DAY_IN_MILLIS){
                            revenueAmount = revenueAmount + appointment.getPayment();
                            appointmentDate = appointment.getDate();
                        }
                    }
                    //Prepare the row to be loaded onto the list view adapter
                    cumulativeRevenue = cumulativeRevenue+revenueAmount;
                    Revenue revenue = new Revenue(null, appointmentDate, "", "", "", revenueAmount, cumulativeRevenue);
                    // Only days with a positive total get a list row and a CSV row. The running
                    // total still adds every day's amount.
                    if (revenueAmount > 0) {
                        mRevenueAdapter.add(revenue);
                        csvFileData.add(new String[]{appointmentDate, String.valueOf(revenueAmount), String.valueOf(cumulativeRevenue)});
                    }
                    //Increment the queried date for the next iteration
                    queried_date = queried_date + DateUtils.DAY_IN_MILLIS; //Add 86400000 milliseconds for next day
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });
    }

    private void generateReportPdf() {
        // Draws the laid-out view into the PDF at once, so the file is complete when this returns.
        // Bitmap.createBitmap throws for a zero width or height, which an unmeasured view would give.
        mView = findViewById(R.id.payment_receipt_view);

        PrintAttributes printAttrs = new PrintAttributes.Builder().
                setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300)).
                setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                build();

        //start the document
        PrintedPdfDocument document = new PrintedPdfDocument(this, printAttrs);
        PdfDocument.Page page = document.startPage(0);

        //get bitmap from the view
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new android.graphics.Canvas(bitmap);
        mView.draw(canvas);

        Rect fitWithin = new Rect(0, 0, mView.getWidth(), mView.getHeight());
        Canvas pageCanvas = page.getCanvas();
        float pageWidth = pageCanvas.getWidth();
        float pageHeight = pageCanvas.getHeight();

        // Takes the smaller of the two ratios so the whole view fits the page with its aspect
        // ratio kept. For example, a 1000 x 2000 view on a 300 x 420 page gives factorW 0.3
        // and factorH 0.21. The image is drawn 210 x 420 and centred with left = 45.
        float factorW = pageWidth / fitWithin.width();
        float factorH = pageHeight / fitWithin.height();
        float factor = Math.min(factorW, factorH);

        float left = pageWidth / 2f - factor * fitWithin.width() / 2f;
        float top = pageHeight / 2f - factor * fitWithin.height() / 2f;
        float right = pageWidth / 2f + factor * fitWithin.width() / 2f;
        float bottom = pageHeight / 2f + factor * fitWithin.height() / 2f;
        // Both edges are moved down by 20, so the image is shifted without losing its aspect
        // ratio.
        pageCanvas.drawBitmap(bitmap, fitWithin, new RectF(left, top + 20, right, bottom + 20), null);

        document.finishPage(page);
        // Create a directory inside cache and create files inside it.
        File tempDir = new File(getExternalCacheDir(), "Appointik");
        tempDir.mkdirs();  // creates the Appointik directory inside the external cache dir
        File nf = new File(tempDir, "Daily_Revenue.pdf");
        // Deleting first makes every export start from an empty file instead of appending to
        // the last one.
        if (nf.exists())
            nf.delete();
        try {
            nf.createNewFile();
            // Both the stream and the document are closed also when writing fails.
            try (FileOutputStream fileOutputStream = new FileOutputStream(nf)) {
                document.writeTo(fileOutputStream);
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        } finally {
            document.close();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu options from the res/menu/reports_menu.xml file.
        // This adds menu items to the app bar.
        getMenuInflater().inflate(R.menu.reports_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on app bar item events
        int itemId = item.getItemId();
        if (itemId == R.id.action_print) {
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                    setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            String jobName = "print_any_view_job_name";
            // Printing renders the same receipt view that the PDF export draws.
            PrintDocumentAdapter printAdapter = new ViewPrintAdapter(this, findViewById(R.id.payment_receipt_view));
            printManager.print(jobName, printAdapter, printAttrs);
            return true;
        } else if (itemId == R.id.action_share) {
            //Generate pdf and call share file intent
            Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
            generateReportPdf();
            // This path and the authority must match the file written by generateReportPdf
            // and a FileProvider path configuration. Otherwise getUriForFile throws before the
            // exists check runs.
            File pdfFile = new File(getExternalCacheDir(), "/Appointik/Daily_Revenue.pdf");
            Uri path = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", pdfFile);
            // generateReportPdf has just written this screen's PDF, so this check and the
            // share see that file, not one an earlier report left under the same name.
            if (pdfFile.exists()){
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                // Lets the receiving app read the content URI without access to the app's cache
                // directory.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Revenue Report");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Daily revenue report is attached.");
                // Verify that the intent will resolve to at least one activity
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        startActivity(Intent.createChooser(shareIntent, "Share PDF using"));
                    } catch (Exception ex) {
                        Log.d(TAG, "Error while sharing PDF Receipt " + ex);
                        Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                    }
                }

            }

            return true;
        } else if (itemId == R.id.action_csv) {
            //Invoke native share feature to share csv format of the daily revenue
            Toast.makeText(this, "Generating CSV file. Wait...", Toast.LENGTH_LONG).show();
            generateCsvFile();
            // shareFile reads the file that generateCsvFile has just written on this thread, so
            // the two calls must stay in this order.
            shareFile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void generateCsvFile() {
        // Create a directory inside cache and create files inside it.
        File tempDir = new File(getExternalCacheDir(), "Appointik");
        tempDir.mkdirs();  // creates the Appointik directory inside the external cache dir
        File nf = new File(tempDir, "Revenue_Report.csv");
        // Deleting first makes every export start from an empty file.
        if (nf.exists())
            nf.delete();
        // Before onDataChange has filled csvFileData there is nothing to write, and with the old
        // file gone nothing is shared.
        if (csvFileData == null) {
            return;
        }
        // Prepare filewriter; it is closed when the try ends, also when a write fails.
        try (FileWriter filewriter = new FileWriter(nf)) {
            //Write each row as comma separated values
            for (String row[] : csvFileData) {
                filewriter.append(CsvUtil.toCsvLine(row));
                filewriter.append("\n");
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        }
    }

    private void shareFile() {
        /* Shares files using native share feature */
        //get the path of the file
        String filename = "/Appointik/Revenue_Report.csv";
        // This path must match the directory and name used in generateCsvFile.
        File csvFile = new File(getExternalCacheDir(), filename);
        Uri path = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider", csvFile);
        // Check if file exists
        if (csvFile.exists()){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/csv");
            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Revenue Report");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Revenue report is attached.");
            // Verify that the intent will resolve to at least one activity
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(Intent.createChooser(shareIntent, "Share CSV file using"));
                } catch (Exception ex) {
                    Log.d(TAG, "Error while sharing CSV file " + ex);
                    Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

}
