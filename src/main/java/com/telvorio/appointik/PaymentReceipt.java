/*
 * Shows a payment receipt for one appointment and exports it as a PDF, a print job or a CSV file.
 * Most fields come straight from the launching intent's extras. Two Firebase reads under the
 * signed-in user's node fill in the rest: a query on the doctors list matched by doctor name sets
 * education, registration number and signature, and, for completed appointments only, a value
 * listener on the appointment node redraws the treatment rows and rebuilds csvFileData. The
 * options menu then works from this shared state: the PDF is drawn from the laid-out receipt view,
 * and the CSV is written from whatever csvFileData holds at that moment.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.models.TreatmentRow;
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

/**
 * Activity whose receipt layout is filled once in onCreate and then kept current by the
 * appointment listener until onPause removes it.
 */
public class PaymentReceipt extends AppCompatActivity {

    private static final String TAG = "PaymentReceipt";

    /**
     * Gender codes compared with the "gender" extra; any other value, including the default 0,
     * leaves the gender view with its layout text.
     */
    private static final int MALE = 1;
    private static final int FEMALE = 2;

    //Firebase variables
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Points at users/<uid>/appointments; the child for appointmentKey is read in
     * populateTreatmentRows and detached in onPause.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * Points at users/<uid>/doctors, which is queried by doctorName to fill the doctor's details.
     */
    private DatabaseReference mDoctorDatabaseReference;
    /**
     * Stays null unless populateTreatmentRows ran, which onPause checks before detaching it.
     */
    private ValueEventListener appointmentListener;

    private TextView receiptNumberView;
    private TextView patientNameView;
    private TextView patientGenderView;
    private TextView patientIDView;
    private TextView patientAgeView;
    private TextView appointmentDateView;
    private TextView appointmentTimeView;
    private TextView doctorNameView;
    private TextView doctorEducationView;
    private TextView doctorRegistrationNoView;
    private TextView discountView;
    private TextView discountAmtView;
    private TextView paymentAmountView;
    private TextView amountPaidView;
    private TextView amountDueView;
    private TextView currencySymbolView;
    private TextView currencySymbolView1;
    private TextView currencySymbolView2;
    private TextView clinicNameView;
    private TextView clinicAddressView;
    private TextView clinicMobileView;
    private TextView clinicEmailView;
    private TextView clinicWebsiteView;
    private TextView receiptDateView;
    private TextView receiptTimeView;
    /**
     * Holds one inflated row per treatment, in the same order as the appointment's treatment list.
     */
    private LinearLayout mContainerView;

    /**
     * Null until the first appointment snapshot arrives, so it stays null for appointments that
     * are not completed; otherwise it holds a header row followed by one row per treatment.
     */
    private List<String[]> csvFileData;

    /**
     * Set only when a PDF is generated; it is the view drawn into the PDF page.
     */
    private View mView;

    private String appointmentKey;
    private int appointmentStatus;
    /**
     * Stays null when the receipt number extra is below 100, and the CSV rows then carry a null
     * receipt number.
     */
    private String receiptNumberStr;
    private String patientName;
    private String appointmentDate;
    private String appointmentTime;
    private String doctorName;
    private String mCurrencySymbol;
    private int patientNumber;
    private String mClinicName;
    private String mClinicAddress;
    private String mClinicMobile;
    private String mClinicEmail;
    private int patientGender;

    private String mClinicWebsite;

    /**
     * Status value that makes onCreate load the treatment rows from the database.
     */
    private final int APPOINTMENT_COMPLETED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_receipt_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Both references are built before any view work, so a missing user ends the screen before
        // the layout is filled.
        try {
            // With no signed-in user, requireNonNull throws here. The catch logs it and closes the
            // screen, since the references stay null.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
            mDoctorDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("doctors");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            finish();
            return;
        }

        receiptNumberView = findViewById(R.id.receipt_number_view);
        patientNameView = findViewById(R.id.receipt_patient_name);
        patientGenderView = findViewById(R.id.receipt_patient_gender);
        patientIDView = findViewById(R.id.receipt_patient_id);
        patientAgeView = findViewById(R.id.receipt_patient_age);
        appointmentDateView = findViewById(R.id.receipt_appointment_date);
        appointmentTimeView = findViewById(R.id.receipt_appointment_time);
        doctorNameView = findViewById(R.id.receipt_doctor_name);
        doctorEducationView = findViewById(R.id.receipt_doctor_education);
        doctorRegistrationNoView = findViewById(R.id.receipt_registration_number);
        discountView = findViewById(R.id.receipt_discount_view);
        discountAmtView = findViewById(R.id.receipt_discount_amount);
        paymentAmountView = findViewById(R.id.receipt_payment_amount);
        amountPaidView = findViewById(R.id.receipt_payment_amount_paid);
        amountDueView = findViewById(R.id.receipt_payment_amount_due);
        currencySymbolView = findViewById(R.id.receipt_currency_symbol_view);
        currencySymbolView1 = findViewById(R.id.receipt_currency_symbol_view1);
        currencySymbolView2 = findViewById(R.id.receipt_currency_symbol_view2);
        clinicNameView = findViewById(R.id.receipt_clinic_name);
        clinicAddressView = findViewById(R.id.receipt_clinic_address);
        clinicMobileView = findViewById(R.id.receipt_clinic_mobile);
        clinicEmailView = findViewById(R.id.receipt_clinic_email);
        clinicWebsiteView = findViewById(R.id.receipt_clinic_website);
        receiptDateView = findViewById(R.id.receipt_generated_date);
        receiptTimeView = findViewById(R.id.receipt_generated_time);
        mContainerView = findViewById(R.id.parentViewReceipt);

        Bundle extras = getIntent().getExtras();

        // Without extras, every receipt field keeps its layout text, but the receipt date and time
        // and the doctor query still run.
        if (extras != null) {
            // Each extra is cast to a fixed type (String, int or double), so an extra stored under
            // another type makes the cast throw.
            appointmentKey = (String) extras.get("appointmentkey");
            if (extras.get("appointmentstatus") != null)
                appointmentStatus = (int) extras.get("appointmentstatus");
            else
                appointmentStatus = 0;

            int receiptNumber;
            if (extras.get("receiptnumber") != null)
                receiptNumber = (int) extras.get("receiptnumber");
            else
                receiptNumber = 0;
            // A number of 245 shows as "APNTIK-245"; 42 or a missing number (0) leaves the view
            // unchanged.
            if (receiptNumber >= 100) {
                receiptNumberStr = "APNTIK-" + receiptNumber;
                receiptNumberView.setText(receiptNumberStr);
            }
            patientName = (String) extras.get("name");
            patientNameView.setText(patientName);

            //load clinic logo using Glide
            ImageView imgView = findViewById(R.id.pres_logo_image);
            String clinicLogoUrl = (String) extras.get("cliniclogo");
            // A null or empty logo URL hides the logo view; otherwise Glide loads the image at
            // 140x140 px with a cross-fade.
            if (clinicLogoUrl != null) {
                if (!clinicLogoUrl.equals(""))
                    Glide.with(this)
                            .load(clinicLogoUrl)
                            .apply(new RequestOptions().override(140, 140))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgView);
                else
                    imgView.setVisibility(View.GONE);
            } else
                imgView.setVisibility(View.GONE);

            if (extras.get("patientnumber") != null)
                patientNumber = (int) extras.get("patientnumber");
            else
                patientNumber = 0;
            // A patient number of 17 shows "ID: P17", and a missing one shows "ID: P0".
            String id = "ID: P" + patientNumber;
            patientIDView.setText(id);

            // A non-empty old patient ID replaces the generated one.
            String oldPid = (String) extras.get("oldpid");
            if (oldPid != null) {
                if (!oldPid.isEmpty()) {
                    patientIDView.setText(oldPid);
                }
            }

            double age;
            if (extras.get("age") != null)
                age = (double) extras.get("age");
            else
                age = 0;
            int months;
            if (extras.get("months") != null)
                months = (int) extras.get("months");
            else
                months = 0;

            int days;
            if (extras.get("days") != null)
                days = (int) extras.get("days");
            else
                days = 0;

            // The age is rounded to whole years, so 4.6 becomes 5 and shows ", 5y  0m  0d"; an age
            // of 0.4 with no months or days rounds to 0 and shows nothing.
            int ageInt = (int) Math.round(age);
            if (ageInt > 0 || months > 0 || days > 0) {
                String ageStr = ", " + ageInt + "y  " + months + "m  " + days + "d";
                patientAgeView.setText(ageStr);
            }
            if (extras.get("gender") != null)
                patientGender = (int) extras.get("gender");
            else
                patientGender = 0;
            // A value other than 1 or 2 sets no gender text.
            if (patientGender == MALE)
                patientGenderView.setText("/Male");
            else if (patientGender == FEMALE)
                patientGenderView.setText("/Female");

            // These fields are stored as well as shown, because the appointment listener copies
            // them into each CSV row.
            appointmentDate = (String) extras.get("date");
            appointmentDateView.setText(appointmentDate);
            appointmentTime = (String) extras.get("time");
            appointmentTimeView.setText(appointmentTime);
            doctorName = (String) extras.get("doctor");
            doctorNameView.setText(doctorName);

            double amount;
            if (extras.get("treatmentcost") != null)
                amount = (double) extras.get("treatmentcost");
            else
                amount = 0;

            // Called only after the receipt number, name, date, time and doctor fields are set,
            // since the CSV rows built in its listener read them.
            if (appointmentStatus == APPOINTMENT_COMPLETED)
                //load all treatment rows from db and add them to the ui
                populateTreatmentRows();

            double discount;
            if (extras.get("discount") != null)
                discount = (double) extras.get("discount");
            else
                discount = 0;
            LinearLayout discountLayout = findViewById(R.id.receipt_discount_layout);
            // The discount is a percentage of the treatment cost extra: a cost of 1500 with
            // discount 10 shows "10.00" and "150.00". A zero or missing discount hides the whole
            // discount block.
            if(discount > 0) {
                discountView.setText(String.format(Locale.US, "%.2f", discount));
                discountAmtView.setText(String.format(Locale.US, "%.2f", amount * discount / 100));
            }
            else{
                discountLayout.setVisibility(View.GONE);
            }

            double paymentAmount;
            if (extras.get("payment") != null)
                paymentAmount = (double) extras.get("payment");
            else
                paymentAmount = 0;
            // The "%,.2f" format with Locale.US adds thousands separators, so 12345.5 shows
            // "12,345.50".
            paymentAmountView.setText(String.format(Locale.US, "%,.2f", paymentAmount));

            double paymentAmtPaid;
            if (extras.get("amountpaid") != null)
                paymentAmtPaid = (double) extras.get("amountpaid");
            else
                paymentAmtPaid = 0;
            amountPaidView.setText(String.format(Locale.US, "%,.2f", paymentAmtPaid));

            double amountDue;
            if (extras.get("amountdue") != null)
                amountDue = (double) extras.get("amountdue");
            else
                amountDue = 0;
            amountDueView.setText(String.format(Locale.US, "%,.2f", amountDue));

            // One currency symbol is shown next to each of the three amount views.
            mCurrencySymbol = (String) extras.get("currency");
            currencySymbolView.setText(mCurrencySymbol);
            currencySymbolView1.setText(mCurrencySymbol);
            currencySymbolView2.setText(mCurrencySymbol);

            mClinicName = (String) extras.get("clinicname");
            clinicNameView.setText(mClinicName);
            mClinicAddress = (String) extras.get("clinicaddress");
            clinicAddressView.setText(mClinicAddress);
            mClinicMobile = (String) extras.get("clinicmobile");
            clinicMobileView.setText(mClinicMobile);
            mClinicEmail = (String) extras.get("clinicemail");
            clinicEmailView.setText(mClinicEmail);
            mClinicWebsite = (String) extras.get("clinicwebsite");
            // A null, empty or blank website hides its view; the other clinic fields are set even
            // when null.
            if (mClinicWebsite != null) {
                if (!mClinicWebsite.trim().equals(""))
                    clinicWebsiteView.setText(mClinicWebsite);
                else
                    clinicWebsiteView.setVisibility(View.GONE);
            } else
                clinicWebsiteView.setVisibility(View.GONE);
        }

        // Receipt date and time are the moment the screen opens, formatted in Locale.US as day,
        // short month and two-digit year, and as 12-hour time with AM/PM.
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        String currentDate = dateFormat.format(calendar.getTime());
        receiptDateView.setText(currentDate);

        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        String currentTime = timeFormat.format(calendar.getTime());
        receiptTimeView.setText(currentTime);

        // Every doctor whose doctorName equals the extra triggers onChildAdded, so with several
        // matches the last one delivered sets the views. Later edits to the doctor are ignored
        // because only onChildAdded has a body.
        mDoctorDatabaseReference.orderByChild("doctorName").equalTo(doctorName).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                // Education is written only inside the specialisation check, so a null
                // specialisation leaves the education view with its layout text. A blank
                // specialisation shows the education alone.
                Doctor doctor = snapshot.getValue(Doctor.class);
                if (doctor.getSpecialisation() != null) {
                    if (!doctor.getSpecialisation().trim().equals(""))
                        doctorEducationView.setText(doctor.getEducation() + " (" + doctor.getSpecialisation() + ")");
                    else
                        doctorEducationView.setText(doctor.getEducation());
                }

                // A null or blank registration number hides the view; otherwise it is prefixed
                // with "Reg No.: ".
                if (doctor.getRegistrationNo() != null) {
                    if (!doctor.getRegistrationNo().trim().equals(""))
                        doctorRegistrationNoView.setText("Reg No.: " + doctor.getRegistrationNo());
                    else
                        doctorRegistrationNoView.setVisibility(View.GONE);
                } else
                    doctorRegistrationNoView.setVisibility(View.GONE);

                ImageView imgView = findViewById(R.id.receipt_signature_image);
                String signatureUrl = doctor.getSignatureUrl();
                // Unlike the clinic logo, a missing signature leaves the image view visible with
                // its layout content; a present one is loaded at 250x75 px.
                if (signatureUrl != null && !signatureUrl.equals(""))
                    Glide.with(PaymentReceipt.this)
                            .load(signatureUrl)
                            .apply(new RequestOptions().override(250, 75))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgView);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

    }

    /**
     * This registers a persistent listener on the appointment node. On each change it rebuilds
     * csvFileData from a header row plus one row per treatment, and the receipt rows, one per
     * treatment.
     */
    private void populateTreatmentRows() {

        // onDataChange runs once with the current value and again on every later change, so each
        // run starts from scratch.
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Appointment appointment = dataSnapshot.getValue(Appointment.class);
                // The list is replaced, not cleared, so an export always sees either the old
                // complete list or the new one.
                csvFileData = new ArrayList<>();
                csvFileData.add(new String[]{"Receipt No.", "Appointment Date", "Appointment Time", "Patient Name", "Doctor Name", "Particulars", "Quantity", "Unit Price", "Amount"});
                // Removing old rows first stops rows from piling up on repeated snapshots, and it
                // keeps child index i equal to treatment index i.
                mContainerView.removeAllViews();

                if (appointment != null) {
                    // With no treatment list, the container stays empty and csvFileData holds only
                    // the header.
                    if (appointment.getTreatmentRow() != null) {
                        //if there are treatment rows, add them to the display.
                        for (int i = 0; i < appointment.getTreatmentRow().size(); i++) {
                            //inflate a receipt row using this method
                            inflateEditRow();

                            // getChildAt(i) is treatment row i, because the container was emptied
                            // above and inflateEditRow always appends at the end.
                            View childInflateView = mContainerView.getChildAt(i);
                            TextView rowNumber = childInflateView.findViewById(R.id.receipt_row_number);
                            TextView treatment = childInflateView.findViewById(R.id.receipt_treatment_view);
                            TextView quantity = childInflateView.findViewById(R.id.receipt_treatment_qty);
                            TextView cost = childInflateView.findViewById(R.id.receipt_treatment_cost);
                            TextView totalCost = childInflateView.findViewById(R.id.receipt_treatment_amt);
                            // Row numbers start at 1 for display. In the CSV the cost and amount
                            // use String.valueOf rather than the two-decimal format, so a cost of
                            // 250 with quantity 3 shows "250.00" and "750.00" on screen but writes
                            // "250.0" and "750.0".
                            TreatmentRow treatmentRowItem = appointment.getTreatmentRow().get(i);
                            rowNumber.setText(String.valueOf(i + 1));
                            treatment.setText(treatmentRowItem.getTreatment());
                            quantity.setText(String.format(Locale.US, "%d", treatmentRowItem.getTreatmentQuantity()));
                            // A cost of zero or less leaves the price and amount views with their
                            // layout text, while the CSV row still records the raw values.
                            if (treatmentRowItem.getTreatmentCost() > 0) {
                                cost.setText(String.format(Locale.US, "%.2f", treatmentRowItem.getTreatmentCost()));
                                totalCost.setText(String.format(Locale.US, "%.2f", treatmentRowItem.getTreatmentCost() * treatmentRowItem.getTreatmentQuantity()));
                            }

                            //also create one row of csv data and add it to csv data set
                            csvFileData.add(new String[]{receiptNumberStr, appointmentDate, appointmentTime, patientName, doctorName,
                                    treatmentRowItem.getTreatment(), String.valueOf(treatmentRowItem.getTreatmentQuantity()),
                                    String.valueOf(treatmentRowItem.getTreatmentCost()),
                                    String.valueOf(treatmentRowItem.getTreatmentCost() * treatmentRowItem.getTreatmentQuantity())});

                        }

                    }
                }
                TextView footnoteView = findViewById(R.id.receipt_footnote);
                // An appointment node with no data (missing or deleted) leaves the footnote as it
                // is.
                if (appointment == null) return;
                // A null or empty footnote hides the footnote view, and a later non-empty footnote
                // writes the text but does not make it visible again.
                if (appointment.getFootnote() != null) {
                    if (!appointment.getFootnote().equals(""))
                        footnoteView.setText(appointment.getFootnote());
                    else
                        footnoteView.setVisibility(View.GONE);
                } else
                    footnoteView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.w(TAG, "load Appointment:onCancelled", error.toException());
            }
        };

        try {
            // Any exception from building the child reference or registering the listener is
            // logged, and the receipt then shows no treatment rows.
            mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error loading appointment "+e);
        }
    }

    /**
     * Each call appends one row view. Rows are inflated with no parent, so the row layout's own
     * root layout parameters are not applied and the container's defaults are used.
     */
    private void inflateEditRow() {
        //First get the inflate service from the activity
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.row_item_receipt, null);

        //Adding it to a parent LinearLayout
        mContainerView.addView(customView, mContainerView.getChildCount());
    }

    /**
     * Writes a one-page PDF of the receipt view to the external cache folder "Appointik" as
     * "Payment Receipt.pdf", replacing any earlier copy. onOptionsItemSelected shares the file
     * from that exact path.
     */
    private void generatePaymentReceipt() {

        mView = findViewById(R.id.payment_receipt_view);
        // The receipt is written at once, so the share that follows finds the file just made of
        // what the screen shows. The menu is used on a laid-out screen, so the view has its size.
        // A6 sheet, colour, no margins
        PrintAttributes printAttributes = new PrintAttributes.Builder().
                setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                setResolution(new PrintAttributes.Resolution("zooey", PRINT_SERVICE, 300, 300)).
                setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                build();
        // The page size comes from the A6 media size in these attributes, measured in points.
        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(this, printAttributes);

        // The view is first drawn at its on-screen pixel size into an off-screen bitmap, which is
        // then scaled onto the page canvas.
        PdfDocument.Page page = pdfDocument.startPage(0);
        // Creating an object for bitmap
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing the receipt view onto the bitmap
        mView.draw(canvas);
        // Print source from which we will
        // take the content to print
        Rect printSource = new Rect(0, 0, mView.getWidth(), mView.getHeight());
        Canvas pdfCanvas = page.getCanvas();
        // we are scaling down the image to
        // print it in the pdf sheet properly
        float wRatio = (float) pdfCanvas.getWidth() / printSource.width();
        float hRatio = (float) pdfCanvas.getHeight() / printSource.height();
        // Taking the smaller ratio fits the whole view on the page while keeping its aspect ratio;
        // the larger ratio would crop one side.
        float ratio = Math.min(wRatio, hRatio);
        // destination from which the image
        // will be printed on the pdf sheet
        float dx = pdfCanvas.getWidth() / 2f - printSource.width() * ratio / 2f;
        // dx and dy centre the scaled image on the page; newWidth and newHeight are the right and
        // bottom edges of that box.
        float dy = pdfCanvas.getHeight() / 2f - printSource.height() * ratio / 2f;
        float newWidth = dx + printSource.width() * ratio;
        float newHeight = dy + printSource.height() * ratio;
        // The 20-point offset moves both the top and bottom edges, so the bitmap is shifted down
        // with its aspect ratio kept. With a 1000x1500 px view on an A6 canvas of about 297x420
        // points, ratio is 0.28, the image spans 280x420, dx is about 8.5 and dy is 0, so it
        // lands in a 280x420 box starting at y=20.
        RectF printDestination = new RectF(dx, dy + 20.0f, newWidth, newHeight + 20.0f);
        pdfCanvas.drawBitmap(bitmap, printSource, printDestination, null);
        // The page must be finished before writeTo, or the document has no completed page to
        // write.
        pdfDocument.finishPage(page);
        File folder = new File(getExternalCacheDir(), "Appointik");
        folder.mkdirs();
        File file = new File(folder, "Payment Receipt.pdf");
        // The fixed file name means each export overwrites the previous one rather than adding a
        // new file.
        if (file.exists()) file.delete();
        try {
            file.createNewFile();
            // Both the stream and the document are closed also when writing fails.
            try (OutputStream out = new FileOutputStream(file)) {
                pdfDocument.writeTo(out);
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the native PDF resources are released either
            // way.
            pdfDocument.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reports_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to mark the event consumed; other items fall through to
        // the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {
            Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
            // The PDF is generated on the main thread before the share intent is built, so the
            // file exists by the time of the exists check below.
            generatePaymentReceipt();
            File filePath = new File(getExternalCacheDir(), "/Appointik/Payment Receipt.pdf");
            // The authority must match a FileProvider declared for this package that covers the
            // external cache path, or getUriForFile throws. The URI is built before the existence
            // check.
            Uri pdfUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", filePath);
            // If writing failed and no file exists, nothing is shared and no message is shown
            // beyond the earlier toast.
            if (filePath.exists()) {

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/pdf");
                sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Payment Receipt");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Payment receipt is attached.");
                // With no app able to take a PDF, the share quietly does nothing; the
                // read-permission flag lets the chosen app open the cache file through the content
                // URI.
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
        }

        // Printing hands the live receipt view to ViewPrintAdapter with the same A6, colour,
        // no-margin attributes as the PDF, under a fixed job name.
        if (id == R.id.action_print) {

            // A6 sheet, colour, no margins
            PrintAttributes printAttributes = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                    setResolution(new PrintAttributes.Resolution("zooey", PRINT_SERVICE, 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();

            // Creating an object for print manager
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            // adapter that prints the receipt view
            ViewPrintAdapter viewPrintAdapter = new ViewPrintAdapter(this, findViewById(R.id.payment_receipt_view));
            // on below line we are giving a document name, adapter and print attributes.
            printManager.print("print_any_view_job_name", viewPrintAdapter, printAttributes);
            return true;
        }

        if (id == R.id.action_csv) {
            Toast.makeText(this, "Generating csv file ...", Toast.LENGTH_LONG).show();
            // Generation is synchronous, so shareFile finds the file just written.
            generateCsvFile();
            shareFile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes csvFileData, one line per row with "\n" endings, to "Payment_Receipt.csv" in the same
     * cache folder. FileWriter creates the file even when csvFileData is null, so a screen that is
     * not completed still produces and shares an empty file.
     */
    private void generateCsvFile() {
        File folder = new File(getExternalCacheDir(), "Appointik");
        folder.mkdirs();
        File file = new File(folder, "Payment_Receipt.csv");
        if (file.exists()) file.delete();

        // The writer is closed when the try ends, also when a write fails.
        try (FileWriter csvWriter = new FileWriter(file)) {
            // csv data is only loaded for completed appointments
            if (csvFileData != null) {
                for (String[] rowData : csvFileData) {
                    // Each row is turned into one CSV line by CsvUtil.toCsvLine before the newline
                    // is added.
                    csvWriter.append(CsvUtil.toCsvLine(rowData));
                    csvWriter.append("\n");
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        }
    }

    private void shareFile() {
        // The path must match the one used in generateCsvFile, including the underscore in the
        // file name.
        File filePath = new File(getExternalCacheDir(), "/Appointik/Payment_Receipt.csv");
        Uri csvUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", filePath);
        if (filePath.exists()) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The stream is sent under the "application/csv" MIME type with the same subject and
            // body text as the PDF share.
            sendIntent.setType("application/csv");
            sendIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Payment Receipt");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Payment receipt is attached.");
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(Intent.createChooser(sendIntent, "Share CSV file using"));
                } catch (Exception e) {
                    Log.d(TAG, "Error while sharing CSV file " + e);
                    Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Detaching here stops snapshot callbacks while the screen is paused. The catch covers a null
     * appointmentKey, which would make child() fail.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (appointmentListener != null)
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }
}
