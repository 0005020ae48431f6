/*
 * Shows a printable prescription for one appointment and lets the user print it or share it as a
 * PDF. onCreate fills the patient, doctor-name, clinic-header and generation-time views from the
 * launching intent's extras. It then starts database reads under the signed-in user's node: the
 * patient record for the reference number, and a doctor query by name for education, registration
 * number and signature. Only for completed appointments, it also attaches a live listener on the
 * appointment that rebuilds the medicine table, vitals, diagnosis and the other note sections. The
 * share action renders the prescription view into a one-page A6 PDF in the external cache and
 * offers it through a chooser, the print action hands the same view to the print framework, and
 * onPause detaches the appointment listener.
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.models.MedicineRow;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.utils.ViewPrintAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fields carry intent extras, view handles and listeners between onCreate, the database callbacks,
 * the menu actions and onPause. stringBMI and bmiResult are written only inside the appointment
 * callback and are never reset, so a later update without a positive age, height and weight still
 * shows the BMI computed from an earlier one.
 */
public class PrescriptionPrint extends AppCompatActivity {

    private static final String TAG = "PrescriptionPrint";
    /**
     * Most of these Strings hold extras as read in onCreate. stringBMI and bmiResult are the
     * exception: the appointment listener fills them.
     */
    private String appointmentKey, patientKey, patientName, patientMobile, patientAddress, appointmentDate, appointmentTime, patientAge, doctorName, doctorRegistrationNo, doctorEducation, mTreatmentCost, mTreatmentPlan, mPaymentAmount, mDiscount, mClinicName, mClinicAddress, mClinicMobile, mClinicEmail, mClinicWebsite, mCurrencySymbol, stringBMI, bmiResult;
    private TextView patientNameView, patientGenderView, patientIDView, patientAgeView, patientAddressView, appointmentDateView, doctorNameView, doctorEducationView, doctorRegistrationNoView, clinicNameView, clinicAddressView, clinicMobileView, clinicEmailView, clinicWebsiteView, receiptNumberView, receiptDateView, receiptTimeView, currencySymbolView, treatmentCostView, treatmentView, paymentAmountView, discountView, mVitals;
    /**
     * mContainerView holds one inflated row per medicine entry, and the appointment listener
     * empties and refills it on each update. The other three layouts wrap whole sections that are
     * hidden when their content is empty.
     */
    private LinearLayout mVitalsLayout, mDiagnosisLayout, mOtherNotesLayout, mContainerView;
    private int patientNumber, patientGender, appointmentStatus;
    /**
     * Of these codes, only APPOINTMENT_COMPLETED is compared here. It decides whether the
     * appointment record is read and the medicine table is built.
     */
    private final int INTERNET_WIFI = 1, INTERNET_MOBILE = 2, INTERNET_NOT_CONNECTED = 0, APPOINTMENT_SCHEDULED = 0, APPOINTMENT_COMPLETED = 1;
    /**
     * Kept in a field so that onPause can remove the very instance that was attached. It stays
     * null when the appointment is not completed, and onPause then skips the removal.
     */
    private ValueEventListener appointmentListener;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mPatientDBReference;
    private DatabaseReference mDatabaseReference, mDoctorDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Set by generatePrescription to the view that is drawn into the PDF.
     */
    private View mView;
    /**
     * Codes expected in the "gender" extra. Any other value leaves the gender view with its layout
     * text.
     */
    private static final int MALE = 1;
    private static final int FEMALE = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.prescription_print_layout);

        //Initialize firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // All three references sit under users/<uid>. With no signed-in user, getCurrentUser() is
        // null, the exception is logged and the screen closes, since the references stay null.
        try {
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");
            mDoctorDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("doctors");
            mPatientDBReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("patients");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            // Returning right after finish keeps the view setup and the doctor query from running
            // against null references.
            finish();
            return;
        }

        //Initialize views
        patientNameView = findViewById(R.id.receipt_patient_name);
        patientGenderView = findViewById(R.id.receipt_patient_gender);
        patientIDView = findViewById(R.id.receipt_patient_id);
        patientAgeView = findViewById(R.id.receipt_patient_age);
        patientAddressView = findViewById(R.id.receipt_patient_address);
        appointmentDateView = findViewById(R.id.receipt_appointment_date);
        doctorNameView = findViewById(R.id.receipt_doctor_name);
        doctorEducationView = findViewById(R.id.receipt_doctor_education);
        doctorRegistrationNoView = findViewById(R.id.receipt_registration_number);
        clinicNameView = findViewById(R.id.receipt_clinic_name);
        clinicAddressView = findViewById(R.id.receipt_clinic_address);
        clinicMobileView = findViewById(R.id.receipt_clinic_mobile);
        clinicEmailView = findViewById(R.id.receipt_clinic_email);
        clinicWebsiteView = findViewById(R.id.receipt_clinic_website);
        receiptDateView = findViewById(R.id.receipt_generated_date);
        receiptTimeView = findViewById(R.id.receipt_generated_time);
        // mVitals receives the joined vitals text built in the appointment listener.
        mVitals = findViewById(R.id.prescription_vitals_view);

        LinearLayout headerLayout = findViewById(R.id.prescription_header);
        mVitalsLayout = findViewById(R.id.prescription_vitals_layout);
        mDiagnosisLayout = findViewById(R.id.prescription_diagnosis_layout);
        mOtherNotesLayout = findViewById(R.id.prescription_othernotes_layout);
        // This is the container the medicine rows are appended to, so getChildAt(i) in the
        // listener indexes these rows.
        mContainerView = findViewById(R.id.parentViewReceipt);
        //Get data from intent
        Bundle extras = getIntent().getExtras();
        // Without extras, the patient, header and doctor views keep their layout text, and the
        // doctor query below runs with a null doctorName.
        if (extras != null) {

            appointmentKey = (String) extras.get("appointmentkey");
            patientKey = (String) extras.get("patientkey");
            // Each (int) or (double) cast on an extra unboxes the stored object. The caller must
            // therefore put an int, or a double for "age", under the key, and a missing key fails
            // at the unboxing.
            appointmentStatus = (int) extras.get("appointmentstatus");

            patientName = (String) extras.get("name");
            patientMobile = (String) extras.get("mobile");
            // For example, name "A" and mobile "123" give "A (123)". A missing mobile shows as
            // "null" inside the parentheses.
            String patientNameAndMobile = patientName + " (" + patientMobile + ")";
            patientNameView.setText(patientNameAndMobile);
            // Called here because patientKey was read just above. The read is asynchronous, so the
            // reference number appears after onCreate returns.
            readPatientRecord();
            patientAddress = (String) extras.get("address");
            // A null address and an empty address are treated alike: the address view is removed
            // from the layout.
            if (patientAddress != null) {
                if (!patientAddress.equals("")) {
                    patientAddressView.setText(patientAddress);
                } else {
                    patientAddressView.setVisibility(View.GONE);
                }
            } else {
                patientAddressView.setVisibility(View.GONE);
            }

            //Clinic logo
            ImageView logoImageView = findViewById(R.id.pres_logo_image);
            String logoURL = (String) extras.get("cliniclogo");
            if (logoURL != null) {
                if (!logoURL.equals("")) {
                    // Glide loads the logo asynchronously, resized to 140 by 140 pixels and faded
                    // in. A null or empty URL hides the image instead.
                    Glide.with(this)
                            .load(logoURL)
                            .apply(new RequestOptions().override(140, 140))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(logoImageView);
                } else {
                    logoImageView.setVisibility(View.GONE);
                }
            } else {
                logoImageView.setVisibility(View.GONE);
            }
            //Patient ID
            patientNumber = (int) extras.get("patientnumber");
            // For example, patientNumber 42 shows "ID: P42". A non-empty "oldpid" extra then
            // replaces the whole text, without the "ID:" prefix.
            patientIDView.setText("ID: P" + patientNumber);
            String oldPIDString = (String) extras.get("oldpid");
            if (oldPIDString != null && !oldPIDString.isEmpty()) {
                patientIDView.setText(oldPIDString);
            }
            //Age
            double age = (double) extras.get("age");
            // Math.round rounds half up, so an age of 34.5 years shows as 35. Months and days come
            // from their own extras and are not derived from the fraction.
            int finalAge = (int) Math.round(age);
            int finalMonths = (int) extras.get("months");
            int finalDays = (int) extras.get("days");
            // For example, 34 years, 2 months and 5 days give ", 34y 2m 5d". When all three are
            // zero, the age view keeps its layout text.
            if (finalAge > 0 || finalMonths > 0 || finalDays > 0) {
                String ageText = ", " + finalAge + "y " + finalMonths + "m " + finalDays + "d";
                patientAgeView.setText(ageText);
            }

            //Gender
            patientGender = (int) extras.get("gender");
            if (patientGender == MALE) {
                patientGenderView.setText(", Male");
            } else if (patientGender == FEMALE) {
                patientGenderView.setText(", Female");
            }

            //Appointment date
            appointmentDate = (String) extras.get("date");
            appointmentTime = (String) extras.get("time");
            // Date and time extras are joined with one space, exactly as passed in.
            String appointment = appointmentDate + " " + appointmentTime;
            appointmentDateView.setText(appointment);

            //Doctor
            doctorName = (String) extras.get("doctor");
            doctorNameView.setText(doctorName);
            // An empty doctor name hides the registration line. equals is called on doctorName, so
            // the "doctor" extra must be present.
            if (doctorName.equals("")) {
                doctorRegistrationNoView.setVisibility(View.GONE);
            }

            //Inflate rows of medicine table if prescription
            if (appointmentStatus == APPOINTMENT_COMPLETED) {
                populateMedicineRows();
            }

            //Check header view and set data
            int headerVisibility = (int) extras.get("header");
            // A header value of 0 uses INVISIBLE rather than GONE, so the header keeps its space
            // and the rest of the page sits at the same height. Any other value fills the clinic
            // fields.
            if (headerVisibility == 0) {
                headerLayout.setVisibility(View.INVISIBLE);
            } else {
                mClinicName = (String) extras.get("clinicname");
                clinicNameView.setText(mClinicName);
                mClinicAddress = (String) extras.get("clinicaddress");
                clinicAddressView.setText(mClinicAddress);
                mClinicMobile = (String) extras.get("clinicmobile");
                clinicMobileView.setText(mClinicMobile);
                mClinicEmail = (String) extras.get("clinicemail");
                clinicEmailView.setText(mClinicEmail);
                mClinicWebsite = (String) extras.get("clinicwebsite");
                if (mClinicWebsite != null) {
                    // The website is trimmed before the check, so a whitespace-only value also
                    // hides its view. Address, mobile and email are set as given.
                    if (!mClinicWebsite.trim().equals("")) {
                        clinicWebsiteView.setText(mClinicWebsite);
                    } else {
                        clinicWebsiteView.setVisibility(View.GONE);
                    }
                } else {
                    clinicWebsiteView.setVisibility(View.GONE);
                }
            }
        }

        //set system date & time
        Calendar calendar = Calendar.getInstance();
        // Locale.US keeps month names and AM/PM in English whatever the device language. The date
        // has a two-digit day, short month and two-digit year, and the time is in 12-hour form
        // with a two-digit hour.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        receiptDateView.setText(dateFormat.format(calendar.getTime()));
        @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        receiptTimeView.setText(timeFormat.format(calendar.getTime()));

        //Get doctor details using doctor name and update education, registration number & signature views
        Query doctorQuery = mDoctorDatabaseReference.orderByChild("doctorName").equalTo(doctorName);
        doctorQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // getValue maps the matched snapshot onto Doctor.
                Doctor doctor = snapshot.getValue(Doctor.class);
                //Setting education and specialisation

                if (doctor.getSpecialisation() != null) {
                    if (!doctor.getSpecialisation().trim().equals("")) {
                        String educationText = doctor.getEducation() + " (" + doctor.getSpecialisation() + ")";
                        doctorEducationView.setText(educationText);
                    } else {
                        doctorEducationView.setText(doctor.getEducation());
                    }
                }

                //Setting doctor registration no
                if (doctor.getRegistrationNo() != null) {
                    if (!doctor.getRegistrationNo().trim().equals("")) {
                        // For example, registration number "1234" shows "Reg No.: 1234". A null or
                        // blank value hides the line.
                        String registrationText = "Reg No.: " + doctor.getRegistrationNo();
                        doctorRegistrationNoView.setText(registrationText);
                    } else {
                        doctorRegistrationNoView.setVisibility(View.GONE);
                    }
                } else {
                    doctorRegistrationNoView.setVisibility(View.GONE);
                }

                //setting signature image
                ImageView signImageView = findViewById(R.id.pres_signature_image);
                String signURL = doctor.getSignatureUrl();
                if (signURL != null) {
                    if (!signURL.equals("")) {
                        // The signature is resized to 250 by 75 pixels. Unlike the logo, a null or
                        // empty signature URL leaves the image view as laid out rather than hiding
                        // it.
                        Glide.with(PrescriptionPrint.this)
                                .load(signURL)
                                .apply(new RequestOptions().override(250, 75))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(signImageView);
                    }
                }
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
     * Does a one-time read of patients/<patientKey> and fills the reference-number view from it.
     * On failure the error is logged and the view keeps its layout text. On success the view shows
     * "Reference No.: " plus the value, or is hidden when the record is missing or its reference
     * number is null or blank.
     */
    private void readPatientRecord() {
        mPatientDBReference.child(patientKey).get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (!task.isSuccessful()) {
                    Log.e("firebase", "Error getting data", task.getException());
                } else {
                    Patient patient = task.getResult().getValue(Patient.class);
                    TextView referenceNumber = findViewById(R.id.receipt_patient_ref);
                    if (patient != null) {
                        if (patient.getReferenceNumber() != null) {
                            if (!patient.getReferenceNumber().trim().equals("")) {
                                String referenceNumberString = "Reference No.: " + patient.getReferenceNumber();
                                referenceNumber.setText(referenceNumberString);
                            } else {
                                referenceNumber.setVisibility(View.GONE);
                            }
                        } else {
                            referenceNumber.setVisibility(View.GONE);
                        }
                    } else {
                        referenceNumber.setVisibility(View.GONE);
                    }
                }

            }
        });
    }

    /**
     * Builds a value listener and attaches it to appointments/<appointmentKey>. Firebase calls
     * onDataChange with the current record and again after every change while the listener is
     * attached, so each call rebuilds the medicine rows and sets every section from scratch.
     */
    private void populateMedicineRows() {
        //Read appointment record
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Appointment appointment = snapshot.getValue(Appointment.class);
                // A missing appointment node leaves the page as it is.
                if (appointment == null) return;
                // Emptying the container first keeps repeated updates from stacking duplicate
                // rows, and makes row i the i-th child.
                mContainerView.removeAllViews();
                if (appointment.getMedicineRow() != null) {
                    // A row is inflated for every entry in the list. Only entries with a non-blank
                    // medicine name get their cells filled, with the row number being the entry's
                    // position plus one.
                    for (int i = 0; i < appointment.getMedicineRow().size(); i++) {
                        //inflate new row
                        inflateEditRow();
                        // getChildAt(i) returns the row just inflated, since the container was
                        // emptied above and each row is appended at the end.
                        View currentView = mContainerView.getChildAt(i);
                        TextView medicineRowNumber = currentView.findViewById(R.id.prescription_print_row_number);
                        TextView medicineNameView = currentView.findViewById(R.id.prescription_print_medicine);
                        TextView medicineDosageView = currentView.findViewById(R.id.prescription_print_dosage);
                        TextView medicineFrequencyView = currentView.findViewById(R.id.prescription_print_freq);
                        TextView medicineDurationView = currentView.findViewById(R.id.prescription_print_duration);
                        TextView medicineInstrView = currentView.findViewById(R.id.prescription_print_instr);
                        MedicineRow medicineRow = appointment.getMedicineRow().get(i);
                        if (medicineRow.getMedicine() != null) {
                            if (!medicineRow.getMedicine().trim().equals("")) {
                                medicineRowNumber.setText(String.valueOf(i + 1));
                                medicineNameView.setText(medicineRow.getMedicine());
                                if (medicineRow.getDosage() != null) {
                                    if (!medicineRow.getDosage().trim().equals("")) {
                                        // Dosage and unit are joined with a space, e.g. "500" and
                                        // "mg" give "500 mg". A blank dosage leaves the cell
                                        // empty.
                                        medicineDosageView.setText(medicineRow.getDosage() + " " + medicineRow.getDosageUnit());
                                    }
                                }
                                if (medicineRow.getDuration() != null) {
                                    // The duration shows when it is non-blank or when the unit is
                                    // "Continue". For example, "5" and "Days" give "5 Days".
                                    // getDurationUnit is dereferenced when the duration is blank,
                                    // so it must then be non-null.
                                    if (!medicineRow.getDuration().trim().equals("") || medicineRow.getDurationUnit().trim().equals("Continue")) {
                                        medicineDurationView.setText(medicineRow.getDuration() + " " + medicineRow.getDurationUnit());
                                    }
                                }
                                // Frequency is built as morning-afternoon-night. An explicit count
                                // wins over the boolean flag, a set flag counts as 1, and
                                // otherwise 0 is used. For example, morning count "2", afternoon
                                // flag false and night flag true give "2-0-1".
                                String frequency = "";
                                if (medicineRow.getMorningCount() != null) {
                                    frequency = frequency + medicineRow.getMorningCount() + "-";
                                } else if (medicineRow.getMorning()) {
                                    frequency = frequency + "1-";
                                } else {
                                    frequency = frequency + "0-";
                                }
                                if (medicineRow.getAfternoonCount() != null) {
                                    frequency = frequency + medicineRow.getAfternoonCount() + "-";
                                } else if (medicineRow.getAfternoon()) {
                                    frequency = frequency + "1-";
                                } else {
                                    frequency = frequency + "0-";
                                }
                                if (medicineRow.getNightCount() != null) {
                                    frequency = frequency + medicineRow.getNightCount();
                                } else if (medicineRow.getNight()) {
                                    frequency = frequency + "1";
                                } else {
                                    frequency = frequency + "0";
                                }
                                // An all-zero pattern means no dose times were given, so the cell
                                // is left blank rather than showing "0-0-0". Counts stored as "0"
                                // reach the same result.
                                if (frequency.equals("0-0-0")) {
                                    frequency = "";
                                }
                                medicineFrequencyView.setText(frequency);
                                medicineInstrView.setText(medicineRow.getInstr());
                            }
                        }
                    }
                }

                //Calculate BMI
                try {
                    // BMI is computed only when age, height and weight are all positive. Height is
                    // stored in centimetres and converted to metres. For example, 1.7 m and 65 kg
                    // give 65 / 2.89 = 22.49, which falls in the Normal band.
                    if (appointment.getAge() > 0 && appointment.getHeight() > 0 && appointment.getWeight() > 0) {
                        double heightInMetres = appointment.getHeight() / 100;
                        double heightSquare = heightInMetres * heightInMetres;
                        double BMI = appointment.getWeight() / heightSquare;
                        // Locale.US fixes the decimal separator as a dot, and two decimals are
                        // kept.
                        stringBMI = String.format(Locale.US, "%.2f", BMI);
                        // Bands are checked from the lowest bound up: below 18.5, below 25, below
                        // 30, else Obese. So exactly 25.00 is Overweight.
                        if (BMI < 18.5) {
                            bmiResult = "Underweight";
                        } else if (BMI < 25) {
                            bmiResult = "Normal";
                        } else if (BMI < 30) {
                            bmiResult = "Overweight";
                        } else {
                            bmiResult = "Obese";
                        }
                    }
                } catch (Exception e) {
                    // A failure here is only logged, and the vitals text below is still built.
                    Log.d(TAG, "Error while calculating BMI" + e);
                }

                //Populate vitals field
                String vitals = "";
                if (appointment.getTemperature() != null && !appointment.getTemperature().equals("")) {
                    vitals = vitals + "Temp - " + appointment.getTemperature() + " (\u2109); ";
                }
                if (appointment.getPulse() != null && !appointment.getPulse().equals("")) {
                    vitals = vitals + "Pulse - " + appointment.getPulse() + " bpm; ";
                }
                if (appointment.getRespiration() != null && !appointment.getRespiration().equals("")) {
                    vitals = vitals + "Resp - " + appointment.getRespiration() + " bpm; ";
                }
                if (appointment.getBp() != null && !appointment.getBp().equals("")) {
                    vitals = vitals + "BP - " + appointment.getBp() + " mmHg; ";
                }
                if (appointment.getSpo2() != null && !appointment.getSpo2().equals("")) {
                    vitals = vitals + "SPO2 - " + appointment.getSpo2() + "%; ";
                }
                if (appointment.getSugarFBS() != null && !appointment.getSugarFBS().equals("")) {
                    vitals = vitals + "FBS - " + appointment.getSugarFBS() + " mg/dL; ";
                }
                if (appointment.getSugarPPBS() != null && !appointment.getSugarPPBS().equals("")) {
                    vitals = vitals + "PPBS - " + appointment.getSugarPPBS() + " mg/dL; ";
                }
                if (appointment.getHeight() != 0) {
                    // Under age 2 the same height value is labelled Length rather than Height.
                    if (appointment.getAge() < 2) {
                        vitals = vitals + "Length - " + appointment.getHeight() + " Cms; ";
                    } else {
                        vitals = vitals + "Height - " + appointment.getHeight() + " Cms; ";
                    }
                }
                if (appointment.getWeight() != 0) {
                    vitals = vitals + "Weight - " + appointment.getWeight() + " Kgs; ";
                }
                if (appointment.getHeadCircumference() != 0) {
                    vitals = vitals + "HC - " + appointment.getHeadCircumference() + " Cms; ";
                }
                if (stringBMI != null && !stringBMI.equals("")) {
                    // The weight category is printed only when age is above 17. Younger patients
                    // get the number alone.
                    if (appointment.getAge() > 17) {
                        vitals = vitals + "BMI - " + stringBMI + " (" + bmiResult + ")";
                    } else {
                        vitals = vitals + "BMI - " + stringBMI;
                    }
                }

                // When no vital was present, the whole vitals section is removed instead of
                // showing an empty line.
                if (!vitals.equals("")) {
                    mVitals.setText(vitals);
                } else {
                    mVitalsLayout.setVisibility(View.GONE);
                }

                TextView diagnosisView = findViewById(R.id.prescription_diagnosis_view);
                // Diagnosis, other notes, print instructions, investigations and footnote all
                // follow the same rule: show the text when it is non-null and non-empty, otherwise
                // hide the section or view.
                if (appointment.getDiagnosis() != null) {
                    if (!appointment.getDiagnosis().equals("")) {
                        diagnosisView.setText(appointment.getDiagnosis());
                    } else {
                        mDiagnosisLayout.setVisibility(View.GONE);
                    }
                } else {
                    mDiagnosisLayout.setVisibility(View.GONE);
                }

                TextView otherNotesView = findViewById(R.id.prescription_othernotes_view);
                if (appointment.getOtherNotes() != null) {
                    if (!appointment.getOtherNotes().equals("")) {
                        otherNotesView.setText(appointment.getOtherNotes());
                    } else {
                        mOtherNotesLayout.setVisibility(View.GONE);
                    }
                } else {
                    mOtherNotesLayout.setVisibility(View.GONE);
                }

                TextView printInstrView = findViewById(R.id.prescription_print_instr_view);
                if (appointment.getPrescriptionInstr() != null) {
                    if (!appointment.getPrescriptionInstr().equals("")) {
                        printInstrView.setText(appointment.getPrescriptionInstr());
                    } else {
                        printInstrView.setVisibility(View.GONE);
                    }
                } else {
                    printInstrView.setVisibility(View.GONE);
                }

                //Follow-up date field
                LinearLayout followupLayout = findViewById(R.id.prescription_followup_date_layout);
                TextView followupView = findViewById(R.id.prescription_followup_date_view);
                // The follow-up date is printed as stored, and only when its flag is set.
                // Otherwise the whole follow-up block is removed.
                if (appointment.getmFollowupDateFlag()) {
                    followupView.setText(appointment.getmFollowupDate());
                } else {
                    followupLayout.setVisibility(View.GONE);
                }

                //Investigations field
                LinearLayout investigationsLayout = findViewById(R.id.prescription_investigations_layout);
                TextView investigationsView = findViewById(R.id.prescription_investigations_view);
                if (appointment.getInvestigations() != null) {
                    if (!appointment.getInvestigations().equals("")) {
                        investigationsView.setText(appointment.getInvestigations());
                    } else {
                        investigationsLayout.setVisibility(View.GONE);
                    }
                } else {
                    investigationsLayout.setVisibility(View.GONE);
                }

                //footnote
                TextView footnoteView = findViewById(R.id.prescription_footnote);
                if (appointment.getFootnote() != null) {
                    if (!appointment.getFootnote().equals("")) {
                        footnoteView.setText(appointment.getFootnote());
                    } else {
                        footnoteView.setVisibility(View.GONE);
                    }
                } else {
                    footnoteView.setVisibility(View.GONE);
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Getting Appointment failed, log a message
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };

        try {
            // A failure while attaching is logged, and the appointment-dependent sections then
            // stay as the layout defines them.
            mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error loading appointment " + e);
        }

    }

    /**
     * Inflates one medicine row and appends it to the container. With a null parent, the row
     * root's layout attributes are not applied from a parent at inflation. Adding at getChildCount
     * places the row last, which the index lookup in the listener relies on.
     */
    private void inflateEditRow() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View rowView = layoutInflater.inflate(R.layout.row_item_prescription_print, null);
        mContainerView.addView(rowView, mContainerView.getChildCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share and print actions. Returning true makes the menu show.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemID = item.getItemId();
        // Share writes the PDF first with generatePrescription, which runs to completion before
        // returning. It then turns that file into a content URI and offers it to other apps.
        if (itemID == R.id.action_share) {
            Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
            generatePrescription();
            // Get access to the URI for the pdf file
            File pdfFile = new File(this.getExternalCacheDir(), "/Appointik/Prescription.pdf");
            // Share the pdf file to other apps
            String authority = getApplicationContext().getPackageName() + ".provider";
            Uri pdfUri = FileProvider.getUriForFile(this, authority, pdfFile);
            // If writing failed and no file exists, nothing is shared after the toast.
            if (pdfFile.exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Prescription");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Prescription is attached.");
                try {
                    // With no app able to receive a PDF, resolveActivity returns null and nothing
                    // is launched.
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(shareIntent, "Share PDF using"));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error while sharing pdf " + e);
                    Toast.makeText(getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                }

            }
            return true;
        } else if (itemID == R.id.action_print) {
            // Print uses the same A6 colour page, 300 dpi resolution and zero margins as the PDF.
            // It passes the same prescription view to ViewPrintAdapter.
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                    .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            printManager.print("print_any_view_job_name", new ViewPrintAdapter(this, findViewById(R.id.prescription_print_view)), attributes);
            return true;
        }
        // Other items, such as Up navigation, fall through to the default handling.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Draws the prescription view into a bitmap at its on-screen pixel size. The bitmap is scaled
     * onto one A6 page keeping its aspect ratio and written to Appointik/Prescription.pdf in the
     * external cache, replacing any earlier file.
     */
    private void generatePrescription() {
        mView = findViewById(R.id.prescription_print_view);

        // The page is written at once, so the share that follows finds the file just made of what
        // the screen shows. The menu is used on a laid-out screen, so the view has its size.
        // Define a page (A6) in pixels.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
// create a new print document.
        PrintedPdfDocument document = new PrintedPdfDocument(this, attributes);

// start a page.
        PdfDocument.Page page = document.startPage(0);
// draw the view into a bitmap

        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw captures what the view shows right now, so sections still waiting for a database
        // callback appear as they currently are.
        mView.draw(canvas);
        int topMargin = 20;
        float margin = 0;
        Rect srcRect = new Rect(0, 0, mView.getWidth(), mView.getHeight());

        Canvas pageCanvas = page.getCanvas();

        // For example, with a 300 by 420 page canvas and a 1000 by 1500 pixel view, scale =
        // min(0.3, 0.28) = 0.28, giving a 280 by 420 image with left = 150 − 140 = 10 and top = 0.
        float pageWidth = pageCanvas.getWidth();
        float pageHeight = pageCanvas.getHeight();

        // scale the bitmap to fit the page, centred
        float scale = Math.min(pageWidth / srcRect.width(), pageHeight / srcRect.height());

        float left = pageWidth / 2 - scale * srcRect.width() / 2 + margin;
        float top = pageHeight / 2 - scale * srcRect.height() / 2 + margin;
        float right = pageWidth / 2 + scale * srcRect.width() / 2 - margin;
        float bottom = pageHeight / 2 + scale * srcRect.height() / 2 - margin;

        // Both the top and bottom edges are pushed down by topMargin, so the image moves down 20
        // points with its aspect ratio kept, and with margin at 0 the side edges touch the
        // centred bounds.
        RectF dstRect = new RectF(left, top + topMargin, right, bottom + topMargin);

        pageCanvas.drawBitmap(bitmap, srcRect, dstRect, null);
// finish the page.


        document.finishPage(page);


        // save the generated pdf in cache directory.
        File folder = new File(this.getExternalCacheDir(), "Appointik");
        // The result of mkdirs is not checked; an existing folder is fine.
        folder.mkdirs();
        File pdfFile = new File(folder, "Prescription.pdf");
        // The old file is removed, so a failed write cannot leave an earlier prescription to be
        // shared.
        if (pdfFile.exists()) {
            pdfFile.delete();
        }
        try {
            pdfFile.createNewFile();
            // The output stream is closed when this try ends, also when writing fails.
            try (OutputStream out = new FileOutputStream(pdfFile)) {
                // write the PDF file.
                document.writeTo(out);
            }
        } catch (IOException e) {
            // The IOException is only logged. The document is still closed in finally, and the
            // share step then finds no file or a partly written one.
            Log.d(TAG, "Exception occurred ----> ");
            e.printStackTrace();
        } finally {
// close the document
            document.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (appointmentListener != null) {
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

}
