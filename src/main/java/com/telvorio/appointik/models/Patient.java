/*
 * Holds the full record of one patient as a mutable bean: key and status, registration and birth
 * values, numeric gender and age parts, body measurements, contact details, free text for notes,
 * tags, treatment, allergy and medication, and a photo URL. All 26 fields are private and reach
 * callers only through paired getters and setters, which store what they are given without checks
 * or conversion. Nothing ties related values together: the age, its month and day parts and the
 * birth value are set independently, so a caller that changes one must update the others itself.
 * The constructors either leave every field at its default or set all of them at once.
 */
package com.telvorio.appointik.models;

public class Patient {

    private String mPatientKey;
    private String mPatientStatus;
    private long mRegistrationDate;
    private String mPatientName;
    /**
     * The patient number is an int, held apart from the string key above and the string old id
     * below; the class never assigns or increments it.
     */
    private int mPatientNumber;
    private String mOldPID;
    /**
     * Gender is an int code; any int is accepted and the default is 0.
     */
    private int mGender;
    /**
     * Age is a double, its month and day parts are ints and the birth value is a long. None is
     * computed from another, so they can disagree unless callers keep them in step.
     */
    private double mAge;
    private int mAgeMonths;
    private int mAgeDays;
    private long mDOB;
    /**
     * Height, weight and head circumference are doubles with no unit recorded here and no range
     * check; each defaults to 0.0.
     */
    private double mHeight;
    private double mWeight;
    private double mHeadCircumference;
    private String mMobileNumber;
    private String mAltMobileNumber;
    private String mEmail;
    private String mReferenceNumber;
    private String mOccupation;
    private String mAddress;
    /**
     * Backs the patientTags accessor pair; there is no getTags.
     */
    private String mTags;
    private String mPatientNotes;
    private String mTreatment;
    private String mAllergy;
    private String mMedication;
    private String mPhotoUrl;

    public String getPatientKey() {
        return mPatientKey;
    }
    public void setPatientKey(String patientKey) {
        this.mPatientKey = patientKey;
    }

    public String getPatientStatus() {
        return mPatientStatus;
    }
    public void setPatientStatus(String patientStatus) {
        this.mPatientStatus = patientStatus;
    }

    public long getRegistrationDate() {
        return mRegistrationDate;
    }
    public void setRegistrationDate(long registrationDate) {
        this.mRegistrationDate = registrationDate;
    }

    public String getPatientName() {
        return mPatientName;
    }
    public void setPatientName(String patientName) {
        this.mPatientName = patientName;
    }

    public int getPatientNumber() {
        return mPatientNumber;
    }
    public void setPatientNumber(int patientNumber) {this.mPatientNumber = patientNumber;}

    public String getOldPID() {
        return mOldPID;
    }
    public void setOldPID(String oldPID) {
        this.mOldPID = oldPID;
    }

    public int getGender() {
        return mGender;
    }
    public void setGender(int gender) {
        this.mGender = gender;
    }

    public double getAge() {
        return mAge;
    }
    public void setAge(double age) {
        this.mAge = age;
    }

    public int getAgeMonths() {
        return mAgeMonths;
    }
    public void setAgeMonths(int ageMonths) {
        this.mAgeMonths = ageMonths;
    }

    public int getAgeDays() {
        return mAgeDays;
    }
    public void setAgeDays(int ageDays) {
        this.mAgeDays = ageDays;
    }

    public long getDOB() {
        return mDOB;
    }
    public void setDOB(long DOB) {
        this.mDOB = DOB;
    }

    public double getHeight() {
        return mHeight;
    }
    public void setHeight(double height) {
        this.mHeight = height;
    }

    public double getWeight() {
        return mWeight;
    }
    public void setWeight(double weight) {
        this.mWeight = weight;
    }

    public double getHeadCircumference() {
        return mHeadCircumference;
    }
    public void setHeadCircumference(double headCircumference) {this.mHeadCircumference = headCircumference;}

    public String getMobileNumber() {
        return mMobileNumber;
    }
    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }

    public String getAltMobileNumber() {
        return mAltMobileNumber;
    }
    public void setAltMobileNumber(String altMobileNumber) {
        this.mAltMobileNumber = altMobileNumber;
    }

    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getReferenceNumber() {
        return mReferenceNumber;
    }
    public void setReferenceNumber(String referenceNumber) {
        this.mReferenceNumber = referenceNumber;
    }

    public String getOccupation() {
        return mOccupation;
    }
    public void setOccupation(String occupation) {
        this.mOccupation = occupation;
    }

    public String getAddress() {
        return mAddress;
    }
    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * The accessors expose mTags under the name patientTags, so anything that reads properties by
     * accessor name sees patientTags, not tags.
     */
    public String getPatientTags() {
        return mTags;
    }
    public void setPatientTags(String patientTags) {
        this.mTags = patientTags;
    }

    public String getPatientNotes() {
        return mPatientNotes;
    }
    public void setPatientNotes(String patientNotes) {
        this.mPatientNotes = patientNotes;
    }

    public String getTreatment() {
        return mTreatment;
    }
    public void setTreatment(String treatment) {
        this.mTreatment = treatment;
    }

    public String getAllergy() {
        return mAllergy;
    }
    public void setAllergy(String allergy) {
        this.mAllergy = allergy;
    }

    public String getMedication() {
        return mMedication;
    }
    public void setMedication(String medication) {
        this.mMedication = medication;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }
    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    /**
     * Leaves strings null and numbers 0, including gender, the age parts and the patient number.
     */
    public Patient() {
    }

    /**
     * Takes all 26 values by position. Runs of same-typed arguments, such as age months and days
     * or the three doubles for height, weight and head circumference, still compile when swapped
     * and then store values in the wrong field. Keep call sites in this exact order.
     */
    public Patient(String patientKey, String patientStatus, long registrationDate, String patientName, int patientNumber,
                   String oldPID, int gender, double age, int ageMonths, int ageDays, long DOB,
                   double height, double weight, double headCircumference,
                   String mobileNumber, String altMobileNumber, String email, String referenceNumber,
                   String occupation, String address, String patientTags, String patientNotes,
                   String treatment, String allergy, String medication, String photoUrl) {

        this.mPatientKey = patientKey;
        this.mPatientStatus = patientStatus;
        this.mRegistrationDate = registrationDate;
        this.mPatientName = patientName;
        this.mPatientNumber = patientNumber;
        this.mOldPID = oldPID;
        this.mGender = gender;
        this.mAge = age;
        this.mAgeMonths = ageMonths;
        this.mAgeDays = ageDays;
        this.mDOB = DOB;
        this.mHeight = height;
        this.mWeight = weight;
        this.mHeadCircumference = headCircumference;
        this.mMobileNumber = mobileNumber;
        this.mAltMobileNumber = altMobileNumber;
        this.mEmail = email;
        this.mReferenceNumber = referenceNumber;
        this.mOccupation = occupation;
        this.mAddress = address;
        // The patientTags argument lands in mTags, following the accessor name rather than the
        // field name.
        this.mTags = patientTags;
        this.mPatientNotes = patientNotes;
        this.mTreatment = treatment;
        this.mAllergy = allergy;
        this.mMedication = medication;
        this.mPhotoUrl = photoUrl;
    }

}
