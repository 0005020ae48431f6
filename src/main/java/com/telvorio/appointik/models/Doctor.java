package com.telvorio.appointik.models;

/**
 * Doctor class represents a doctor.
 */
public class Doctor {

    /**
     * Every field is a String with no format check, including the registration number and the two
     * URLs. A no-argument instance has all of them null.
     */
    private String mDoctorKey;
    private String mDoctorName;
    private String mMobileNumber;
    private String mEmail;
    private String mEducation;
    private String mSpecialisation;
    private String mRegistrationNo;
    private String mNotes;
    private String mPhotoUrl;
    private String mSignatureUrl;

    /**
     * Default constructor.
     */
    public Doctor() {

    }

    /**
     * Constructor to initialise all the fields
     */
    public Doctor(String doctorKey, String doctorName, String mobileNumber, String email,
                  String education, String specialisation, String registrationNo, String notes, String photoUrl,
                  String signatureUrl) {
        // Values are stored as passed, so null or empty arguments stay null or empty.
        mDoctorKey = doctorKey;
        mDoctorName = doctorName;
        mMobileNumber = mobileNumber;
        mEmail = email;
        mEducation = education;
        mSpecialisation = specialisation;
        mRegistrationNo = registrationNo;
        mNotes = notes;
        mPhotoUrl = photoUrl;
        mSignatureUrl = signatureUrl;
    }

    /**
     * Get key of the doctor.
     */
    public String getDoctorKey() {
        return mDoctorKey;
    }

    /**
     * Set key of the doctor.
     */
    public void setDoctorKey(String doctorKey) {
        // Keys are not checked for uniqueness. equals is not overridden, so two doctors with the
        // same key are still distinct under equals.
        this.mDoctorKey = doctorKey;
    }

    /**
     * Get full name of the doctor.
     */
    public String getDoctorName() {
        return mDoctorName;
    }

    /**
     * Set full name of the doctor.
     */
    public void setDoctorName(String doctorName) {
        this.mDoctorName = doctorName;
    }

    /**
     * Get mobile number of the doctor.
     */
    public String getMobileNumber() {
        return mMobileNumber;
    }

    /**
     * Set mobile number of the doctor.
     */
    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }

    /**
     * Get email id of the doctor.
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Set email id of the doctor.
     */
    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * Get educational qualification of the doctor.
     */
    public String getEducation() {
        return mEducation;
    }

    /**
     * Set educational qualification of the doctor.
     */
    public void setEducation(String education) {
        this.mEducation = education;
    }

    /**
     * Get the specialisation of the doctor.
     */
    public String getSpecialisation() {
        return mSpecialisation;
    }

    /**
     * Set the specialisation of the doctor.
     */
    public void setSpecialisation(String specialisation) {
        // The argument is stored unchanged into mSpecialisation.
        this.mSpecialisation = specialisation;
    }

    /**
     * Get the registration number of the doctor.
     */
    public String getRegistrationNo() {
        return mRegistrationNo;
    }

    /**
     * Set the registration number of the doctor.
     */
    public void setRegistrationNo(String registrationNo) {
        this.mRegistrationNo = registrationNo;
    }

    /**
     * Get additional notes other than
     * the fields in the model class.
     */
    public String getNotes() {
        return mNotes;
    }

    /**
     * Set additional notes other than
     * the fields in the model class.
     */
    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    /**
     * Get the photo url of the doctor.
     */
    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    /**
     * Set the photo url of the doctor.
     */
    public void setPhotoUrl(String photoUrl) {
        // The URL is kept as text only, and nothing here loads or checks it.
        this.mPhotoUrl = photoUrl;
    }

    /**
     * Get the signature url of the doctor.
     */
    public String getSignatureUrl() {
        return mSignatureUrl;
    }

    /**
     * Set the signature url of the doctor.
     */
    public void setSignatureUrl(String signatureUrl) {
        // The URL is kept as text only, and nothing here loads or checks it.
        this.mSignatureUrl = signatureUrl;
    }
}
