package com.telvorio.appointik.models;

import java.util.List;

/**
 * {@link Appointment} represents an appointment for a patient.
 */
public class Appointment {

    /**
     * These patient details are held on the appointment next to mPatientKey. Nothing here keeps
     * them in step with any other object that holds the same patient key, so each copy must be
     * updated on its own.
     */
    private String mAppointmentKey, mPatientKey, mPatientName, mMobileNumber, mEmail, mReferenceNumber, mAddress, mOldPID;
    /**
     * mGender is an int code whose meanings are not fixed in this class. mPatientNumber and
     * mReceiptNumber are 0 after the no-argument constructor until they are set.
     */
    private int mGender, mPatientNumber, mAgeMonths, mAgeDays, mReceiptNumber;
    /**
     * mAge is in years as a double, and mAgeMonths and mAgeDays are kept separately. Nothing
     * normalises them, so 0 years and 14 months stays as given rather than becoming 1 year and 2
     * months. This class fixes no units for height, weight or head circumference.
     */
    private double mAge, mHeight, mWeight, mHeadCircumference;

    private String mDoctorName, mConsultantName;
    /**
     * mTimeInMillis, mDate and mTime all describe when the appointment is, but each is set
     * independently. Changing one never updates the others, so set all three together.
     */
    private long mTimeInMillis;
    /**
     * mOnlineConsultation is a String, not a boolean. The values that mark each appointment type
     * are chosen by callers.
     */
    private String mDate, mTime, mOnlineConsultation, mReason;

    /**
     * Vitals are kept as entered text, so blank input, a unit suffix or a blood pressure such as
     * "120/80" all fit without parsing. Do not assume any of them converts to a number.
     */
    private String mTemperature, mPulse, mRespiration, mBp, mSpo2, mSugarFBS, mSugarPPBS;

    private String mDiagnosis, mDrNotes;

    private String mTreatmentPlan;

    /**
     * Both status codes are bare ints with no range check. A default-built appointment reports 0
     * for both.
     */
    private int mAppointmentStatus, mPrescriptionStatus;

    private String mPrescriptionSummary;

    /**
     * The lists are stored by reference and never copied. The constructor, setters and getters all
     * share the caller's list, so a row added through one reference is seen through every other.
     * Both lists are null until set.
     */
    private List<TreatmentRow> mTreatmentRow;
    private List<MedicineRow> mMedicineRow;
    /**
     * These amounts are independent fields, and no setter recomputes another. Changing
     * mTreatmentCost or mDiscount leaves mAmountDue as it was until a caller updates it. As
     * doubles they carry binary rounding, e.g. 0.1 + 0.2 gives 0.30000000000000004, so compare
     * computed totals with a tolerance rather than ==.
     */
    private double mTreatmentCost, mDiscount, mPayment, mAmountPaid, mAmountDue;
    /**
     * mCurrencySymbol is stored beside the amounts, not derived from mCountry. The two can
     * disagree if only one of them is set.
     */
    private String mCountry, mCurrencySymbol;

    private String mInvestigations;

    /**
     * The flag and mFollowupDate are not tied together. Setting a date does not raise the flag,
     * and clearing the flag keeps the date text.
     */
    private boolean mFollowupDateFlag;
    private String mFollowupDate;
    private String mPrescriptionInstr;

    /**
     * These are free text with no length or format limits. All are null after the no-argument
     * constructor.
     */
    private String mOtherNotes, mReferralNotes, mLabRequest, mFootnote;

    /**
     * Default constructor.
     */
    public Appointment() {

    }

    /**
     * Creates a new {@link Appointment} object.
     *
     * @param appointmentKey         is the key for each appointment
     * @param appointmentStatus      is integer for the current appointment status
     * @param prescriptionStatus     is integer for the current prescription status
     * @param patientKey             is the key for each patient
     * @param patientName            is the full name of the patient
     * @param mobileNumber           is mobile number of the patient
     * @param email                  is email id of the patient
     * @param referenceNumber        is reference numeric identifier of the patient
     * @param address                saves the patient address
     * @param gender                 is gender of the patient
     * @param patientNumber          is the number of the patient
     * @param age                    saves the age of patient in years
     * @param ageMonths              is the residual age in months
     * @param ageDays                is the residual age in days
     * @param height                 is the height of the patient
     * @param weight                 is the weight of the patient
     * @param doctorName             is the name of the attending doctor
     * @param consultantName         is the name of the consultant
     * @param timeInMillis           is the timestamp of the appointment
     * @param date                   is the date of the appointment
     * @param time                   is the time of the appointment
     * @param onlineConsultation     is type of appointment
     * @param reason                 is patient's reason for the consultation
     * @param temperature            is patient's current body temperature
     * @param pulse                  is patient's current pulse rate
     * @param respiration            is patient's current respiration rate
     * @param bp                     is patient's current blood pressure
     * @param spo2                   is patient's current oxygen saturation
     * @param sugarFBS               is patient's current fasting blood sugar reading
     * @param sugarPPBS              is the post prandial blood sugar reading for patient
     * @param diagnosis              is doctor's diagnosis for the patient
     * @param drNotes                are doctor's remarks for the appointment
     * @param treatmentPlan          is doctor's plan for the continued treatment of patient
     * @param prescriptionSummary    is summary of prescribed medicines for patient
     * @param treatmentRow           is list of treatments for the patient
     * @param medicineRow            is list of prescribed medicines for the patient
     * @param treatmentCost          is total cost of all treatments
     * @param payment                is total payments received from the patient
     * @param amountDue              is remaining amount due from the patient
     * @param followupDateFlag       is follow-up date flag
     * @param followupDate           is follow-up date text
     */

    public Appointment(String appointmentKey, int appointmentStatus, int prescriptionStatus, int receiptNumber,
                       String patientKey, String patientName, String mobileNumber, String email,
                       String referenceNumber, String address, int gender, int patientNumber, String oldPID, double age, int ageMonths, int ageDays,
                       double height, double weight, double headCircumference, String doctorName, String consultantName, long timeInMillis,
                       String date, String time, String onlineConsultation, String reason, String temperature,
                       String pulse, String respiration, String bp, String spo2, String sugarFBS,
                       String sugarPPBS, String diagnosis, String drNotes, String treatmentPlan, String prescriptionSummary,
                       List<TreatmentRow> treatmentRow, List<MedicineRow> medicineRow, double treatmentCost, double discount, double payment,
                       double amountPaid, double amountDue, String country, String currencySymbol, String investigations,
                       boolean followupDateFlag, String followupDate, String prescriptionInstr, String otherNotes,
                       String referralNotes, String labRequest, String footnote) {

        // Every argument is assigned as is, with no null, empty or range checks. Many neighbouring
        // parameters share a type: six Strings run from patientKey to address, and five doubles
        // run from treatmentCost to amountDue. A swapped argument therefore compiles silently, so
        // match the signature order exactly.
        this.mAppointmentKey = appointmentKey;
        this.mAppointmentStatus = appointmentStatus;
        this.mPrescriptionStatus = prescriptionStatus;
        this.mReceiptNumber = receiptNumber;

        this.mPatientKey = patientKey;
        this.mPatientName = patientName;
        this.mMobileNumber = mobileNumber;
        this.mEmail = email;
        this.mReferenceNumber = referenceNumber;
        this.mAddress = address;
        this.mGender = gender;
        this.mPatientNumber = patientNumber;
        this.mOldPID = oldPID;

        // The age parts are stored exactly as passed. A months value of 12 or more, or days beyond
        // a month, is kept without carrying over.
        this.mAge = age;
        this.mAgeMonths = ageMonths;
        this.mAgeDays = ageDays;
        this.mHeight = height;
        this.mWeight = weight;
        this.mHeadCircumference = headCircumference;

        this.mDoctorName = doctorName;
        this.mConsultantName = consultantName;
        // The timestamp and the date and time strings are taken as separate arguments. Nothing
        // checks that they agree.
        this.mTimeInMillis = timeInMillis;
        this.mDate = date;
        this.mTime = time;
        this.mOnlineConsultation = onlineConsultation;
        this.mReason = reason;

        this.mTemperature = temperature;
        this.mPulse = pulse;
        this.mRespiration = respiration;
        this.mBp = bp;
        this.mSpo2 = spo2;
        this.mSugarFBS = sugarFBS;
        this.mSugarPPBS = sugarPPBS;

        this.mDiagnosis = diagnosis;
        this.mDrNotes = drNotes;

        this.mTreatmentPlan = treatmentPlan;
        this.mPrescriptionSummary = prescriptionSummary;

        // The caller's lists are kept, not copied, so later changes the caller makes to them show
        // up in this appointment.
        this.mTreatmentRow = treatmentRow;
        this.mMedicineRow = medicineRow;

        // amountDue is not checked against treatmentCost, discount, payment or amountPaid.
        // Whatever the caller computed is what is stored.
        this.mTreatmentCost = treatmentCost;
        this.mDiscount = discount;
        this.mPayment = payment;
        this.mAmountPaid = amountPaid;
        this.mAmountDue = amountDue;
        this.mCountry = country;
        this.mCurrencySymbol = currencySymbol;

        this.mInvestigations = investigations;

        // A false flag with a non-empty followupDate, or the reverse, is accepted as given.
        this.mFollowupDateFlag = followupDateFlag;
        this.mFollowupDate = followupDate;
        this.mPrescriptionInstr = prescriptionInstr;

        this.mOtherNotes = otherNotes;
        this.mReferralNotes = referralNotes;
        this.mLabRequest = labRequest;
        this.mFootnote = footnote;
    }

    /**
     * Get key of the appointment.
     */
    public String getAppointmentKey() {
        return mAppointmentKey;
    }

    /**
     * Set key of the appointment.
     */
    public void setAppointmentKey(String appointmentKey) {
        this.mAppointmentKey = appointmentKey;
    }

    /**
     * Get current appointment status.
     */
    public int getAppointmentStatus() {
        return mAppointmentStatus;
    }

    /**
     * Set status code of the appointment.
     */
    public void setAppointmentStatus(int appointmentStatus) {
        // Any int is accepted, and no transition between statuses is checked.
        this.mAppointmentStatus = appointmentStatus;
    }

    /**
     * Get current prescription status.
     */
    public int getPrescriptionStatus() {
        return mPrescriptionStatus;
    }

    /**
     * Set prescription status code of the appointment.
     */
    public void setPrescriptionStatus(int prescriptionStatus) {
        // Any int is accepted, and it is not checked against mAppointmentStatus.
        this.mPrescriptionStatus = prescriptionStatus;
    }

    /**
     * Returns the receipt number for the appointment.
     */
    public int getReceiptNumber() {
        return mReceiptNumber;
    }

    /**
     * Set the receipt number to the appointment.
     */
    public void setReceiptNumber(int receiptNumber) {
        mReceiptNumber = receiptNumber;
    }

    /**
     * Get key of the patient.
     */
    public String getPatientKey() {
        return mPatientKey;
    }

    /**
     * Set key of the patient.
     */
    public void setPatientKey(String patientKey) {
        this.mPatientKey = patientKey;
    }

    /**
     * Get full name of the patient.
     */
    public String getPatientName() {
        return mPatientName;
    }

    /**
     * Set full name of the patient.
     */
    public void setPatientName(String patientName) {
        this.mPatientName = patientName;
    }

    /**
     * Get mobile number of the patient.
     */
    public String getMobileNumber() {
        return mMobileNumber;
    }

    /**
     * Set mobile number of the patient.
     */
    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }

    /**
     * Get email id of the patient.
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Set email id of the patient.
     */
    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * Get reference number of the patient.
     */
    public String getReferenceNumber() {
        return mReferenceNumber;
    }

    /**
     * Set reference number of the patient.
     */
    public void setReferenceNumber(String referenceNumber) {
        this.mReferenceNumber = referenceNumber;
    }

    /**
     * Get address of the patient.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Set address of the patient.
     */
    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * Get gender of the patient.
     */
    public int getGender() {
        return mGender;
    }

    /**
     * Set gender of the patient.
     */
    public void setGender(int gender) {
        // Any int is accepted, since this class defines no set of valid codes.
        this.mGender = gender;
    }

    /**
     * Get patient number.
     */
    public int getPatientNumber() {
        return mPatientNumber;
    }

    /**
     * Set patient number.
     */
    public void setPatientNumber(int patientNumber) {
        this.mPatientNumber = patientNumber;
    }

    /**
     * Get old patient Id.
     */
    public String getOldPID() {
        return mOldPID;
    }

    /**
     * Set old patient Id.
     */
    public void setOldPID(String oldPID) {
        this.mOldPID = oldPID;
    }

    /**
     * Get age of the patient.
     */
    public double getAge() {
        return mAge;
    }

    /**
     * Set age of the patient.
     */
    public void setAge(double age) {
        this.mAge = age;
    }

    /**
     * Get months remaining of age of the patient.
     */
    public int getAgeMonths() {
        return mAgeMonths;
    }

    /**
     * Set months remaining of age of the patient.
     */
    public void setAgeMonths(int ageMonths) {
        // This is not normalised, so a value of 12 or more stays as given and mAge is not
        // adjusted.
        this.mAgeMonths = ageMonths;
    }

    /**
     * Get days remaining of age of the patient.
     */
    public int getAgeDays() {
        return mAgeDays;
    }

    /**
     * Set days remaining of age of the patient.
     */
    public void setAgeDays(int ageDays) {
        // This is not normalised against mAgeMonths or mAge.
        this.mAgeDays = ageDays;
    }

    /**
     * Get height of the patient.
     */
    public double getHeight() {
        return mHeight;
    }

    /**
     * Set height of the patient.
     */
    public void setHeight(double height) {
        this.mHeight = height;
    }


    /**
     * Get weight of the patient.
     */
    public double getWeight() {
        return mWeight;
    }

    /**
     * Set weight of the patient.
     */
    public void setWeight(double weight) {
        this.mWeight = weight;
    }


    /**
     * Get head circumference of the patient.
     */
    public double getHeadCircumference() {
        return mHeadCircumference;
    }

    /**
     * Set head circumference of the patient.
     */
    public void setHeadCircumference(double headCircumference) {
        this.mHeadCircumference = headCircumference;
    }

    /**
     * Get name of the doctor.
     */
    public String getDoctorName() {
        return mDoctorName;
    }

    /**
     * Set name of the doctor.
     */
    public void setDoctorName(String doctorName) {
        this.mDoctorName = doctorName;
    }

    /**
     * Get name of the consultant.
     */
    public String getConsultantName() {
        return mConsultantName;
    }

    /**
     * Set name of the consultant.
     */
    public void setConsultantName(String consultantName) {
        this.mConsultantName = consultantName;
    }

    /**
     * Get the timestamp of the appointment in milliseconds.
     */
    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    /**
     * Set the timestamp of the appointment in milliseconds.
     */
    public void setTimeInMillis(long timeInMillis) {
        // mDate and mTime are left untouched, so set them as well when the appointment moves.
        this.mTimeInMillis = timeInMillis;
    }

    /**
     * Get the date of the appointment.
     */
    public String getDate() {
        return mDate;
    }

    /**
     * Set the date of the appointment.
     */
    public void setDate(String date) {
        // mTimeInMillis is not updated from this text.
        this.mDate = date;
    }

    /**
     * Get the time of the appointment.
     */
    public String getTime() {
        return mTime;
    }

    /**
     * Set the time of the appointment.
     */
    public void setTime(String time) {
        // mTimeInMillis is not updated from this text.
        this.mTime = time;
    }


    /**
     * Get the type of appointment.
     */
    public String getOnlineConsultation() {
        return mOnlineConsultation;
    }

    /**
     * Set the type of appointment.
     */
    public void setOnlineConsultation(String onlineConsultation) {
        this.mOnlineConsultation = onlineConsultation;
    }


    /**
     * Get the reason for appointment.
     */
    public String getReason() {
        return mReason;
    }

    /**
     * Set the reason for appointment.
     */
    public void setReason(String reason) {
        this.mReason = reason;
    }

    /**
     * Get the body temperature of the patient at the time of appointment.
     */
    public String getTemperature() {
        return mTemperature;
    }

    /**
     * Set the body temperature of the patient at the time of appointment.
     */
    public void setTemperature(String temperature) {
        this.mTemperature = temperature;
    }

    /**
     * Get the pulse rate of the patient at the time of appointment.
     */
    public String getPulse() {
        return mPulse;
    }

    /**
     * Set the pulse rate of the patient at the time of appointment.
     */
    public void setPulse(String pulse) {
        this.mPulse = pulse;
    }

    /**
     * Get the respiration rate of the patient at the time of appointment.
     */
    public String getRespiration() {
        return mRespiration;
    }

    /**
     * Set the respiration rate of the patient at the time of appointment.
     */
    public void setRespiration(String respiration) {
        this.mRespiration = respiration;
    }

    /**
     * Get the blood pressure of the patient at the time of appointment.
     */
    public String getBp() {
        return mBp;
    }

    /**
     * Set the blood pressure of the patient at the time of appointment.
     */
    public void setBp(String bp) {
        // The reading is kept as text, so both values of a pair like "120/80" stay in one string.
        this.mBp = bp;
    }

    /**
     * Get the oxygen saturation of the patient at the time of appointment.
     */
    public String getSpo2() {
        return mSpo2;
    }

    /**
     * Set the oxygen saturation of the patient at the time of appointment.
     */
    public void setSpo2(String spo2) {
        this.mSpo2 = spo2;
    }

    /**
     * Get the fasting blood sugar level of the patient at the time of appointment.
     */
    public String getSugarFBS() {
        return mSugarFBS;
    }

    /**
     * Set the fasting blood sugar level of the patient at the time of appointment.
     */
    public void setSugarFBS(String sugarFBS) {
        this.mSugarFBS = sugarFBS;
    }

    /**
     * Get the post prandial blood sugar level of the patient at the time of appointment.
     */
    public String getSugarPPBS() {
        return mSugarPPBS;
    }

    /**
     * Set the post prandial blood sugar level of the patient at the time of appointment.
     */
    public void setSugarPPBS(String sugarPPBS) {
        this.mSugarPPBS = sugarPPBS;
    }

    /**
     * Get the diagnosis of the doctor.
     */
    public String getDiagnosis() {
        return mDiagnosis;
    }

    /**
     * Set the diagnosis of the doctor.
     */
    public void setDiagnosis(String diagnosis) {
        this.mDiagnosis = diagnosis;
    }

    /**
     * Get the notes by the doctor.
     */
    public String getDrNotes() {
        return mDrNotes;
    }

    /**
     * Set the notes from the doctor.
     */
    public void setDrNotes(String drNotes) {
        this.mDrNotes = drNotes;
    }

    /**
     * Get the treatment plan from the doctor.
     */
    public String getTreatmentPlan() {
        return mTreatmentPlan;
    }

    /**
     * Set the treatment plan from the doctor.
     */
    public void setTreatmentPlan(String treatmentPlan) {
        this.mTreatmentPlan = treatmentPlan;
    }

    /**
     * Get the summary of prescribed medicines for the patient.
     */
    public String getPrescriptionSummary() {
        return mPrescriptionSummary;
    }

    /**
     * Set the summary of prescribed medicines for the patient.
     */
    public void setPrescriptionSummary(String prescriptionSummary) {
        this.mPrescriptionSummary = prescriptionSummary;
    }

    /**
     * Get the treatment row of the patient.
     */
    public List<TreatmentRow> getTreatmentRow() {
        // This returns the stored list itself, which may be null. Changes made to it alter this
        // appointment directly.
        return mTreatmentRow;
    }

    /**
     * Set the treatment row of the patient.
     */
    public void setTreatmentRow(List<TreatmentRow> treatmentRow) {
        // This replaces the reference only. The previous list is neither cleared nor copied, and
        // the new one is shared with the caller.
        this.mTreatmentRow = treatmentRow;
    }

    /**
     * Get the medicine row of the patient.
     */
    public List<MedicineRow> getMedicineRow() {
        // This returns the stored list itself, which may be null. Changes made to it alter this
        // appointment directly.
        return mMedicineRow;
    }

    /**
     * Set the medicine row of the patient.
     */
    public void setMedicineRow(List<MedicineRow> medicineRow) {
        // This replaces the reference only, and the new list is shared with the caller.
        this.mMedicineRow = medicineRow;
    }

    /**
     * Get the total treatment cost of the patient.
     */
    public double getTreatmentCost() {
        return mTreatmentCost;
    }

    /**
     * Set the total treatment cost of the patient.
     */
    public void setTreatmentCost(double treatmentCost) {
        // This does not update mAmountDue or any other amount.
        this.mTreatmentCost = treatmentCost;
    }

    /**
     * Get the total discount of the patient.
     */
    public double getDiscount() {
        return mDiscount;
    }

    /**
     * Set the total discount of the patient.
     */
    public void setDiscount(double discount) {
        // This does not recompute mAmountDue, and no discount larger than the cost is rejected.
        this.mDiscount = discount;
    }

    /**
     * Get the total payment by the patient.
     */
    public double getPayment() {
        return mPayment;
    }

    /**
     * Set the total payment by the patient.
     */
    public void setPayment(double payment) {
        this.mPayment = payment;
    }

    /**
     * Get the amount paid by the patient.
     */
    public double getAmountPaid() {
        return mAmountPaid;
    }

    /**
     * Set the amount paid by the patient.
     */
    public void setAmountPaid(double amountPaid) {
        // This does not recompute mAmountDue.
        this.mAmountPaid = amountPaid;
    }

    /**
     * Get the amount due by the patient.
     */
    public double getAmountDue() {
        return mAmountDue;
    }

    /**
     * Set the amount due by the patient.
     */
    public void setAmountDue(double amountDue) {
        // This is stored as given and not checked against the other amounts, so a negative value
        // is accepted.
        this.mAmountDue = amountDue;
    }

    /**
     * Get the country of the patient.
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Set the country of the patient.
     */
    public void setCountry(String country) {
        this.mCountry = country;
    }

    /**
     * Get the currency symbol for the patient.
     */
    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    /**
     * Set the currency symbol for the patient.
     */
    public void setCurrencySymbol(String currencySymbol) {
        this.mCurrencySymbol = currencySymbol;
    }

    /**
     * Get the investigations for the patient.
     */
    public String getInvestigations() {
        return mInvestigations;
    }

    /**
     * Set the investigations for the patient.
     */
    public void setInvestigations(String investigations) {
        this.mInvestigations = investigations;
    }

    /**
     * Get the status of the follow-up date flag of the appointment.
     */
    public boolean getmFollowupDateFlag() {
        // This reads the flag only, so mFollowupDate may still hold text when it is false.
        return mFollowupDateFlag;
    }

    /**
     * Set the follow-up date flag of the appointment.
     */
    public void setmFollowupDateFlag(boolean followupDateFlag) {
        this.mFollowupDateFlag = followupDateFlag;
    }

    /**
     * Get the follow-up date of the appointment.
     */
    public String getmFollowupDate() {
        return mFollowupDate;
    }

    /**
     * Set the follow-up date of the appointment.
     */
    public void setmFollowupDate(String followupDate) {
        // This does not change mFollowupDateFlag.
        this.mFollowupDate = followupDate;
    }

    /**
     * Get prescription instructions from the doctor for the appointment.
     */
    public String getPrescriptionInstr() {
        return mPrescriptionInstr;
    }

    /**
     * Set prescription instructions from the doctor for the appointment.
     */
    public void setPrescriptionInstr(String prescriptionInstr) {
        this.mPrescriptionInstr = prescriptionInstr;
    }

    /**
     * Get other notes for the appointment.
     */
    public String getOtherNotes() {
        return mOtherNotes;
    }

    /**
     * Set other notes for the appointment
     */
    public void setOtherNotes(String otherNotes) {
        this.mOtherNotes = otherNotes;
    }

    /**
     * Get referral notes for the appointment.
     */
    public String getReferralNotes() {
        return mReferralNotes;
    }

    /**
     * Set referral notes for the appointment
     */
    public void setReferralNotes(String referralNotes) {
        this.mReferralNotes = referralNotes;
    }

    /**
     * Get lab request for the appointment.
     */
    public String getLabRequest() {
        return mLabRequest;
    }

    /**
     * Set lab request for the appointment
     */
    public void setLabRequest(String labRequest) {
        this.mLabRequest = labRequest;
    }

    /**
     * Get prescription footnote for the appointment.
     */
    public String getFootnote() {
        return mFootnote;
    }

    /**
     * Set prescription footnote for the appointment
     */
    public void setFootnote(String footnote) {
        this.mFootnote = footnote;
    }

}
