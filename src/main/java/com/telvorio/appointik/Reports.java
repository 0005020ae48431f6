/*
 * Runs a reports screen for the signed-in user. It keeps three picked dates (one day, plus a start
 * and end of a range) and a doctor choice, and either passes them to other report screens as
 * intent extras or exports Firebase data to CSV. onCreate resolves the user's patients and
 * appointments references first, then wires the date pickers and click handlers; each picker
 * writes into its own Calendar and refreshes its text field. Each export reads once from the
 * database, fills the shared csvFileData list, writes it under the external cache directory, and
 * then offers the file through a FileProvider share chooser.
 */
package com.telvorio.appointik;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.utils.CsvUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Reports extends AppCompatActivity {

    private static final String TAG = "Reports";

    private DatabaseReference mDatabaseReference;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Holds whichever export query ran last; both export methods overwrite it before reading.
     */
    private Query myQuery;
    /**
     * The raw millis taken from the range calendars when the appointment export starts, before
     * they are widened to whole days.
     */
    private long startTimeInMillis = 0;
    private long endTimeInMillis = 0;
    /**
     * Whole-day bounds derived in readAppointmentRecords: midnight of the start day and the last
     * millisecond of the end day.
     */
    private long startTime;
    private long endTime;
    /**
     * Rows shared between a read callback and the generate method it calls: a new list is built on
     * each read, row 0 is the header, and every other row has the same column order as that
     * header.
     */
    private List<String[]> csvFileData;
    private DatabaseReference mPatientDBRef;
    private DatabaseReference mAppointmentsDBRef;
    private EditText dailyReportDate;
    private Spinner mDoctorSpinner;
    private EditText revenueStartDate;
    private EditText revenueEndDate;

    /**
     * Set only when the daily revenue report is opened; an empty string means no doctor was
     * chosen.
     */
    private String selectedDoctor;

    private Calendar currentCalendar;
    /**
     * The single day used by the daily appointments, patients and revenue reports.
     */
    private Calendar myCalendar;
    /**
     * The range calendars serve both the revenue report and the appointment CSV export.
     */
    private Calendar revenueStartCal;
    private Calendar revenueEndCal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();
        try {
            // With no signed-in user, requireNonNull throws, the exception is logged, and the
            // screen closes.
            mPatientDBRef = mDatabaseReference.child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients");
            mAppointmentsDBRef = mDatabaseReference.child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference"+e);
            // With no user there is nothing to export, so the screen closes.
            finish();
            return;
        }

        dailyReportDate = findViewById(R.id.daily_report_date);
        mDoctorSpinner = findViewById(R.id.doctor_spinner);
        revenueStartDate = findViewById(R.id.revenue_start_date);
        revenueEndDate = findViewById(R.id.revenue_end_date);

        // The doctor list loads asynchronously, so the spinner can still be empty when the screen
        // first shows.
        setupDoctorSpinner();

        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        revenueStartCal = Calendar.getInstance();
        revenueEndCal = Calendar.getInstance();

        // These read the calendars created just above and write into the views found earlier, so
        // they must run after both.
        updateDate();
        updateRevStartDate();
        updateRevEndDate();

        // The picker gives a 0-based month, which matches Calendar.MONTH; only the date changes,
        // and the time of day stays as it was when the Calendar was created.
        DatePickerDialog.OnDateSetListener date = (view, year, month, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        };

        dailyReportDate.setOnClickListener(v -> {
            // The dialog opens on the date currently held in myCalendar, so reopening it shows the
            // last pick.
            new DatePickerDialog(Reports.this, date, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        DatePickerDialog.OnDateSetListener rStartDate = (view, year, month, dayOfMonth) -> {
            revenueStartCal.set(Calendar.YEAR, year);
            revenueStartCal.set(Calendar.MONTH, month);
            revenueStartCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateRevStartDate();
        };

        revenueStartDate.setOnClickListener(v -> {
                new DatePickerDialog(Reports.this, rStartDate, revenueStartCal
                    .get(Calendar.YEAR), revenueStartCal.get(Calendar.MONTH),
                    revenueStartCal.get(Calendar.DAY_OF_MONTH)).show();
        });

        DatePickerDialog.OnDateSetListener rEndDate = (view, year, month, dayOfMonth) -> {
            revenueEndCal.set(Calendar.YEAR, year);
            revenueEndCal.set(Calendar.MONTH, month);
            revenueEndCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateRevEndDate();
        };

        revenueEndDate.setOnClickListener(v -> {
                new DatePickerDialog(Reports.this, rEndDate, revenueEndCal
                    .get(Calendar.YEAR), revenueEndCal.get(Calendar.MONTH),
                    revenueEndCal.get(Calendar.DAY_OF_MONTH)).show();
        });

        TextView dailyAppointmentsReport = findViewById(R.id.daily_appointments_report);
        dailyAppointmentsReport.setOnClickListener(view -> {
            Intent intent = new Intent(Reports.this, DailyAppointmentsReport.class);
            intent.putExtra("source", "reports");
            // The extra is myCalendar's full millis, including its time of day, not the start of
            // the day.
            intent.putExtra("selecteddate", myCalendar.getTimeInMillis());
            startActivity(intent);
        });

        TextView dailyPatientsReport = findViewById(R.id.daily_patients_report);
        dailyPatientsReport.setOnClickListener(view -> {
            Intent intent = new Intent(Reports.this, DailyPatientsReport.class);
            intent.putExtra("source", "reports");
            intent.putExtra("selecteddate", myCalendar.getTimeInMillis());
            startActivity(intent);
        });
        
        TextView dailyRevenueReport = findViewById(R.id.daily_revenue_report);
        dailyRevenueReport.setOnClickListener(view -> {
            try {
                // Position 0 is the "Select Doctor" placeholder added by setupDoctorSpinner. With
                // no adapter set yet, getSelectedItem returns null, toString throws, and the catch
                // also falls back to an empty string.
                selectedDoctor = mDoctorSpinner.getSelectedItem().toString();
                if(selectedDoctor.equals("Select Doctor")) {
                    selectedDoctor = "";
                }
            } catch (Exception e) {
                selectedDoctor = "";
            }
            Intent intent = new Intent(Reports.this, DailyRevenueReport.class);
            intent.putExtra("source", "reports");
            intent.putExtra("selecteddate", myCalendar.getTimeInMillis());
            intent.putExtra("selecteddoctor", selectedDoctor);
            startActivity(intent);
        });

        TextView revenueReport = findViewById(R.id.revenue_report);
        revenueReport.setOnClickListener(view -> {
            Intent intent = new Intent(Reports.this, RevenueReport.class);
            intent.putExtra("source", "reports");
            // Unlike the appointment export, these millis are passed on as they are, without being
            // widened to whole days.
            intent.putExtra("startdate", revenueStartCal.getTimeInMillis());
            intent.putExtra("enddate", revenueEndCal.getTimeInMillis());
            startActivity(intent);
        });

        TextView appointmentsReport = findViewById(R.id.appointments_report);
        appointmentsReport.setOnClickListener(view -> {
            // The toast shows at once because the read that follows completes later, in a
            // callback.
            Toast.makeText(Reports.this, "Generating CSV file. Wait...", Toast.LENGTH_LONG).show();
            readAppointmentRecords();
        });

        TextView exportPatientData = findViewById(R.id.patient_contact_report);
        exportPatientData.setOnClickListener(view -> {
            Toast.makeText(Reports.this, "Generating CSV file. Wait...", Toast.LENGTH_LONG).show();
            readPatientRecords();
        });
    }

    private void readPatientRecords() {
        // Rows come out sorted by patientNumber, and the read happens only once, with no listener
        // left attached.
        myQuery = mPatientDBRef.orderByChild("patientNumber");
        myQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                csvFileData = new ArrayList<>();
                String[] headerRecord = {"Patient ID", "Patient Name", "Mobile No.", "Email id", "Registration Date", "Address"};
                csvFileData.add(headerRecord);
                String pID, pName, pMobile, pEmail, pDate, pAddress;
                // This local Calendar hides the field of the same name and is reused for every
                // row's registration date.
                Calendar myCalendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // If a child cannot be read as a Patient, requireNonNull throws inside the
                    // callback and no file is written.
                    Patient mPatient = data.getValue(Patient.class);
                    Objects.requireNonNull(mPatient);
                    // The ID is the number with a "P" prefix, so patientNumber 12 becomes "P12".
                    pID = "P" + mPatient.getPatientNumber();
                    pName = mPatient.getPatientName();
                    pMobile = mPatient.getMobileNumber();
                    pEmail = mPatient.getEmail();
                    myCalendar.setTimeInMillis(mPatient.getRegistrationDate());
                    // The output has a two-digit day, an English three-letter month and a
                    // two-digit year, the same pattern the date fields on this screen use.
                    pDate = sdf.format(myCalendar.getTime());
                    // Commas and line breaks in the address are written as semicolons
                    if (mPatient.getAddress() != null) {
                        pAddress = mPatient.getAddress().replace(',', ';').replace('\n', ';');
                    } else {
                        pAddress = "";
                    }
                    String[] patientRecord = {pID, pName, pMobile, pEmail, pDate, pAddress};
                    csvFileData.add(patientRecord);
                }
                // The share step looks for the file by the same fixed path, so it must run after
                // the generate step has written it.
                generateCsvFile();
                shareFile();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }


        });

    }

    private void readAppointmentRecords() {
        // Reads whichever range the user last picked; by default both calendars hold the moment
        // the screen was created, which covers today.
        startTimeInMillis = revenueStartCal.getTimeInMillis();
        endTimeInMillis = revenueEndCal.getTimeInMillis();

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTimeInMillis);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        startTime = startDate.getTimeInMillis();

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTimeInMillis);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);
        endTime = endDate.getTimeInMillis();

        // Both ends of the range are inclusive, and they span whole days in the device time zone.
        // The start is moved to 00:00:00.000 of the start day and the end to 23:59:59.999 of the
        // end day, so picking the same day for both exports that one day's appointments.
        myQuery = mAppointmentsDBRef.orderByChild("timeInMillis").startAt(startTime).endAt(endTime);
        // Each matching appointment becomes one row, in ascending timeInMillis order.
        myQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                csvFileData = new ArrayList<>();
                String[] headerRecord = {"Appointment Date", "Appointment Time", "Patient Name",
                        "Patient Mobile No.", "Doctor Name", "Payment Amount", "Appointment Reason"};
                csvFileData.add(headerRecord);
                String aDate, aTime, aPatient, aMobileNum, aDoctor, aReason, aAmount;
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    Appointment mAppointment = data.getValue(Appointment.class);
                    Objects.requireNonNull(mAppointment);
                    aDate = mAppointment.getDate();
                    aTime = mAppointment.getTime();
                    aPatient = mAppointment.getPatientName();
                    aMobileNum = mAppointment.getMobileNumber();
                    aDoctor = mAppointment.getDoctorName();
                    aReason = mAppointment.getReason();
                    // Payment goes through String.valueOf, so the column holds the value's default
                    // string form.
                    aAmount = String.valueOf(mAppointment.getPayment());
                    String[] appointmentRecord = {aDate, aTime, aPatient, aMobileNum, aDoctor, aAmount, aReason};
                    csvFileData.add(appointmentRecord);
                }

                // As with patients, writing comes before sharing because the share method only
                // checks the fixed file path.
                generateAppointmentCsvFile();
                shareAppointmentFile();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }


        });

    }

    private void generateCsvFile() {
        // Files go in an "Appointik" folder under the app's external cache directory, the same
        // folder shareFile later resolves.
        File csvFile = new File(getExternalCacheDir(), "Appointik");
        csvFile.mkdirs(); // this creates the parent directories

        File csvFilePath = new File(csvFile, "Patient_Contact_Info.csv");

        // Deleting first means each export starts from an empty file rather than building on an
        // earlier one.
        if(csvFilePath.exists()) {
            csvFilePath.delete();
        }

        // The writer is closed when the try ends, also when a write fails.
        try (FileWriter csvWriter = new FileWriter(csvFilePath)) {
            for(String[] record : csvFileData) {
                // CsvUtil.toCsvLine turns one row into a single CSV line, and each line ends with
                // a bare "\n".
                csvWriter.append(CsvUtil.toCsvLine(record));
                csvWriter.append("\n");
            }

        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        }
    }

    private void shareFile() {
        // The path must match the folder and name that generateCsvFile writes; the content URI is
        // built before the exists check.
        File csvFilePath = new File(getExternalCacheDir(), "/Appointik/Patient_Contact_Info.csv");
        Uri csvUri = FileProvider.getUriForFile(Reports.this, getApplicationContext().getPackageName()+".provider", csvFilePath);

        // If the file was never created, nothing is shared and the user gets no message.
        if(csvFilePath.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/csv");
            shareIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
            // The read grant lets the app the user picks open the content URI without its own
            // storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Patient Contact Info");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Patient contact info extract is attached.");

            // When no installed app can take ACTION_SEND for this type, the share is skipped
            // quietly.
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(Intent.createChooser(shareIntent, "Share CSV file using"));
                } catch (Exception e) {
                    Log.d(TAG, "Error while sharing CSV file "+e);
                    Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Works like generateCsvFile but writes Appointments_list.csv in the same folder, so the two
     * exports do not overwrite each other.
     */
    private void generateAppointmentCsvFile() {
        File csvFile = new File(getExternalCacheDir(), "Appointik");
        csvFile.mkdirs(); // this creates the parent directories

        File csvFilePath = new File(csvFile, "Appointments_list.csv");

        if(csvFilePath.exists()) {
            csvFilePath.delete();
        }

        try (FileWriter csvWriter = new FileWriter(csvFilePath)) {
            for(String[] record : csvFileData) {
                csvWriter.append(CsvUtil.toCsvLine(record));
                csvWriter.append("\n");
            }

        } catch (IOException e) {
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        }
    }

    private void shareAppointmentFile() {
        // Has to stay in step with the file name used by generateAppointmentCsvFile.
        File csvFilePath = new File(getExternalCacheDir(), "/Appointik/Appointments_list.csv");
        Uri csvUri = FileProvider.getUriForFile(Reports.this, getApplicationContext().getPackageName()+".provider", csvFilePath);

        if(csvFilePath.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/csv");
            shareIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Appointments List");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Appointments list is attached.");

            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(Intent.createChooser(shareIntent, "Share CSV file using"));
                } catch (Exception e) {
                    Log.d(TAG, "Error while sharing CSV file "+e);
                    Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Fills the spinner with the "Select Doctor" placeholder at position 0, followed by every
     * doctorName in name order; the daily revenue handler relies on that placeholder text.
     */
    private void setupDoctorSpinner() {

        // This needs a signed-in user; onCreate closes the screen before this without one.
        DatabaseReference doctorDBRef = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("doctors");
        Query query;
        query = doctorDBRef.orderByChild("doctorName");
        // Read from the database
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<String> doctorsList = new ArrayList<>();
                doctorsList.add("Select Doctor");
                for(DataSnapshot snapshot: dataSnapshot.getChildren()) {
                    // A doctor entry with no doctorName child adds a null item to the list.
                    String doctorName = snapshot.child("doctorName").getValue(String.class);
                    doctorsList.add(doctorName);
                }
                ArrayAdapter<String> doctorListAdapter = new ArrayAdapter<>(Reports.this, android.R.layout.simple_spinner_item, doctorsList);
                doctorListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mDoctorSpinner.setAdapter(doctorListAdapter);
            }

            // On a cancelled read no adapter is set, and the daily revenue handler then falls back
            // to an empty doctor.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Shows myCalendar as text, for example a two-digit day, an English month abbreviation and a
     * two-digit year.
     */
    private void updateDate() {
        String myFormat = "dd MMM yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        dailyReportDate.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Same formatting as updateDate, applied to the start of the range.
     */
    private void updateRevStartDate() {
        String myFormat = "dd MMM yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        revenueStartDate.setText(sdf.format(revenueStartCal.getTime()));
    }

    /**
     * Same formatting as updateDate, applied to the end of the range.
     */
    private void updateRevEndDate() {
        String myFormat = "dd MMM yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        revenueEndDate.setText(sdf.format(revenueEndCal.getTime()));
    }

}
