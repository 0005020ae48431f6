/*
 * Builds one row of an appointment history list from an Appointment: patient and doctor names,
 * date and time, an online-consultation tag, age and body measurements, one vitals line with an
 * optional BMI, optional note sections and the payment figures. getView is the only entry point.
 * It reuses a recycled row when the list passes one in, then rewrites or hides each field so
 * values from the appointment the row showed before do not leak through. The vitals text is
 * assembled in the shared vitals field, which is reset at the start of each vitals pass.
 */
package com.telvorio.appointik.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvorio.appointik.R;
import com.telvorio.appointik.models.Appointment;

import java.util.List;
import java.util.Locale;

public class AppointmentHistoryAdapter extends ArrayAdapter<Appointment> {
    private static final String TAG = "AppointmentHistAdapter";
    /**
     * Scratch buffer for the vitals line. Only getView writes and reads it, and each pass starts
     * it from a single space so the later trim can tell whether anything was added.
     */
    private String vitals;

    /**
     * resource is handed to ArrayAdapter, but getView inflates list_item_app_hist itself.
     */
    public AppointmentHistoryAdapter(Context context, int resource, List<Appointment> appointments) {
        super(context, resource, appointments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Casting the context to Activity means the adapter must be created with an Activity
            // context; any other Context type throws ClassCastException here.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item_app_hist, parent, false);
        }

        final TextView appPatientNameView = convertView.findViewById(R.id.app_patient_name_view);
        final TextView appHistOCView = convertView.findViewById(R.id.app_hist_OC_view);
        final TextView appListReason = convertView.findViewById(R.id.app_list_reason);
        final TextView appListDate = convertView.findViewById(R.id.app_list_date);
        final TextView appListTime = convertView.findViewById(R.id.app_list_time);
        final TextView appListDoctor = convertView.findViewById(R.id.app_list_doctor);
        final LinearLayout appAgeHeightWeightLayout = convertView.findViewById(R.id.age_height_weight_layout);
        final TextView appListAge = convertView.findViewById(R.id.app_list_age);
        final TextView appListHeight = convertView.findViewById(R.id.app_list_height);
        final TextView appListWeight = convertView.findViewById(R.id.app_list_weight);
        final TextView appListHC = convertView.findViewById(R.id.app_list_headcircum);

        final TextView vitalsListTextView = convertView.findViewById(R.id.app_list_vitals);

        final TextView appListDiagnosisView = convertView.findViewById(R.id.app_list_diagnosis);
        final TextView appListDrNotes = convertView.findViewById(R.id.app_list_drnotes);
        final TextView appListOtherNotes = convertView.findViewById(R.id.app_list_othernotes);
        final TextView appListTreatmentPlan = convertView.findViewById(R.id.app_list_treatment_plan);
        final TextView appListPrescriptionSummary = convertView.findViewById(R.id.app_list_prescription_summary);
        final TextView currencySymbolView = convertView.findViewById(R.id.currency_symbol_view);
        final TextView currencySymbolView1 = convertView.findViewById(R.id.currency_symbol_view1);
        final TextView currencySymbolView2 = convertView.findViewById(R.id.currency_symbol_view2);
        final TextView appListPayment = convertView.findViewById(R.id.app_list_payment);
        final TextView appListAmountPaid = convertView.findViewById(R.id.app_list_amount_paid);
        final TextView appListAmountDue = convertView.findViewById(R.id.app_list_amount_due);


        // The appointment for this row; every field set below is refreshed from it.
        Appointment appointment = getItem(position);

        appPatientNameView.setText(appointment.getPatientName());
        // Only the exact, case-sensitive value "Yes" shows the Online tag. Null or any other value
        // clears the text, so a recycled row loses an old tag.
        if (appointment.getOnlineConsultation() != null) {
            if (appointment.getOnlineConsultation().equals("Yes")) {
                appHistOCView.setText("Online");
            } else {
                appHistOCView.setText("");
            }
        } else {
            appHistOCView.setText("");
        }

        try {
            // The measurements row appears when any one of age, height or weight is positive. Head
            // circumference alone does not make it appear, because it is only checked inside this
            // block.
            if ((appointment.getAge() > 0) || (appointment.getHeight() > 0) || (appointment.getWeight() > 0)) {
                appAgeHeightWeightLayout.setVisibility(View.VISIBLE);
                // Age is rounded to whole years, e.g. 4.6 becomes 5 and shows as "5y 2m 10d" with
                // the month and day counts. "0 yrs" appears only when all three parts are zero,
                // which here means the row was shown because of height or weight.
                int age = (int) Math.round(appointment.getAge());
                if (age > 0 || appointment.getAgeMonths() > 0 || appointment.getAgeDays() > 0) {
                    appListAge.setText(age + "y " + appointment.getAgeMonths() + "m " + appointment.getAgeDays() + "d");
                } else appListAge.setText("0 yrs");
                // Recycled rows must not keep values from another appointment
                if (appointment.getHeight() > 0) appListHeight.setText(", " + appointment.getHeight() + " Cms");
                else appListHeight.setText("");
                if (appointment.getWeight() > 0)
                    appListWeight.setText(", " + appointment.getWeight() + " Kgs");
                else appListWeight.setText("");
                if (appointment.getHeadCircumference() > 0)
                    appListHC.setText(", HC-" + appointment.getHeadCircumference() + " Cms");
                else appListHC.setText("");
            } else appAgeHeightWeightLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            // Any exception in the measurements block is logged and swallowed, so the row still
            // gets its date, vitals, notes and payments.
            Log.d(TAG, "Error while setting Age, Height and Weight" + e);
        }

        appListDate.setText(appointment.getDate());
        appListTime.setText(appointment.getTime());
        appListDoctor.setText(appointment.getDoctorName());

        // Temperature replaces this starting space, while every later vital appends with two
        // leading spaces. For example, Pulse alone gives "  Pulse-72/min" before the trim below.
        vitals = " ";
        if (appointment.getTemperature() != null && !TextUtils.isEmpty(appointment.getTemperature()))
            vitals = "Temp-" + appointment.getTemperature().trim() + "°F";
        if (appointment.getPulse() != null && !TextUtils.isEmpty(appointment.getPulse()))
            vitals += "  Pulse-" + appointment.getPulse().trim() + "/min";
        if (appointment.getRespiration() != null && !TextUtils.isEmpty(appointment.getRespiration()))
            vitals += "  Resp-" + appointment.getRespiration().trim() + "/min";
        if (appointment.getBp() != null && !TextUtils.isEmpty(appointment.getBp()))
            vitals += "  BP-" + appointment.getBp();
        if (appointment.getSpo2() != null && !TextUtils.isEmpty(appointment.getSpo2()))
            vitals += "  SPO2-" + appointment.getSpo2() + "%";
        if (appointment.getSugarFBS() != null && !TextUtils.isEmpty(appointment.getSugarFBS()))
            vitals += "  FBS-" + appointment.getSugarFBS() + "mg/dL";
        if (appointment.getSugarPPBS() != null && !TextUtils.isEmpty(appointment.getSugarPPBS()))
            vitals += "  PPBS-" + appointment.getSugarPPBS() + "mg/dL";
        // BMI is computed only when age, height and weight are all positive, so a zero height
        // never reaches the division.
        if (appointment.getAge() > 0 && appointment.getHeight() > 0 && appointment.getWeight() > 0) {
            // Weight is divided by the square of height / 100. For example, weight 70 with height
            // / 100 equal to 1.75 gives 70 / 3.0625 = 22.857, printed as 22.86.
            double bmiValue = appointment.getWeight() / ((appointment.getHeight() / 100) * (appointment.getHeight() / 100));
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            String bmi = String.format(Locale.US, "%.2f", bmiValue);
            // Underweight is the default for values below 18.5. The chain then picks Normal for
            // 18.5 up to but not including 25, Overweight for 25 up to 30, and Obese from 30 up.
            String bmiStatus = "Underweight";
            if (bmiValue >= 18.5 && bmiValue < 25) bmiStatus = "Normal";
            else if (bmiValue >= 25 && bmiValue < 30) bmiStatus = "Overweight";
            else if (bmiValue >= 30) bmiStatus = "Obese";
            // The status word is added only for ages above 17; younger patients get the bare
            // number.
            if (appointment.getAge() > 17)
                vitals += "  BMI-" + bmi + " (" + bmiStatus + ")";
            else vitals += "  BMI-" + bmi;
        }
        // Trimming removes the initial space or the leading separator of the first appended vital.
        // If nothing was added, the result is empty and the view is hidden.
        if (!TextUtils.isEmpty(vitals.trim())) {
            vitalsListTextView.setVisibility(View.VISIBLE);
            vitalsListTextView.setText(vitals.trim());
        } else vitalsListTextView.setVisibility(View.GONE);

        // Each note section below follows the same rule. Null or empty hides the view; otherwise
        // the view is made visible again, since a recycled row may have hidden it, and is given
        // its label.
        if (appointment.getReason() != null) {
            if (!appointment.getReason().isEmpty()) {
                appListReason.setVisibility(View.VISIBLE);
                appListReason.setText("Appointment reason: " + appointment.getReason());
            } else appListReason.setVisibility(View.GONE);
        } else appListReason.setVisibility(View.GONE);

        if (appointment.getDiagnosis() != null) {
            if (!appointment.getDiagnosis().isEmpty()) {
                appListDiagnosisView.setVisibility(View.VISIBLE);
                appListDiagnosisView.setText("Diagnosis: " + appointment.getDiagnosis());
            } else appListDiagnosisView.setVisibility(View.GONE);
        } else appListDiagnosisView.setVisibility(View.GONE);

        if (appointment.getOtherNotes() != null) {
            if (!appointment.getOtherNotes().isEmpty()) {
                appListOtherNotes.setVisibility(View.VISIBLE);
                appListOtherNotes.setText("Notes: " + appointment.getOtherNotes());
            } else appListOtherNotes.setVisibility(View.GONE);
        } else appListOtherNotes.setVisibility(View.GONE);

        if (appointment.getDrNotes() != null) {
            if (!appointment.getDrNotes().isEmpty()) {
                appListDrNotes.setVisibility(View.VISIBLE);
                appListDrNotes.setText("Doctor notes: " + appointment.getDrNotes());
            } else appListDrNotes.setVisibility(View.GONE);
        } else appListDrNotes.setVisibility(View.GONE);

        if (appointment.getTreatmentPlan() != null) {
            if (!appointment.getTreatmentPlan().isEmpty()) {
                appListTreatmentPlan.setVisibility(View.VISIBLE);
                appListTreatmentPlan.setText("Treatment plan: " + appointment.getTreatmentPlan());
            } else appListTreatmentPlan.setVisibility(View.GONE);
        } else appListTreatmentPlan.setVisibility(View.GONE);

        if (appointment.getPrescriptionSummary() != null) {
            if (!appointment.getPrescriptionSummary().isEmpty()) {
                appListPrescriptionSummary.setVisibility(View.VISIBLE);
                appListPrescriptionSummary.setText("Prescription Summary: " + appointment.getPrescriptionSummary());
            } else appListPrescriptionSummary.setVisibility(View.GONE);
        } else appListPrescriptionSummary.setVisibility(View.GONE);

        currencySymbolView.setText(appointment.getCurrencySymbol());
        currencySymbolView1.setText(appointment.getCurrencySymbol());
        currencySymbolView2.setText(appointment.getCurrencySymbol());
        // Amounts use Double.toString, so 150 shows as 150.0, with no grouping and no fixed number
        // of decimals, unlike the revenue lists.
        appListPayment.setText(Double.toString(appointment.getPayment()));
        appListAmountPaid.setText(Double.toString(appointment.getAmountPaid()));
        appListAmountDue.setText(Double.toString(appointment.getAmountDue()));

        return convertView;
    }
}
