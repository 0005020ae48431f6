/*
 * Holds one health record entry as a mutable bean: a record key, the key, name and mobile number
 * of the patient it belongs to, a long time value, and a file type, description and photo URL.
 * Each field is private, with a plain getter and setter that do no checks. Nothing here ties the
 * patient name and mobile to the patient key, so setting one leaves the others as they were.
 */
package com.telvorio.appointik.models;

public class HealthRecord {

    private String mHealthRecordKey;
    public String getHealthRecordKey() {
        return mHealthRecordKey;
    }
    public void setHealthRecordKey(String healthRecordKey) {
        this.mHealthRecordKey = healthRecordKey;
    }

    private String mPatientKey;
    public String getPatientKey() {
        return mPatientKey;
    }
    /**
     * The parameter has the same name as the field, so the this prefix is what makes this store
     * into the field; without it the parameter would be assigned to itself and the field would
     * stay unchanged.
     */
    public void setPatientKey(String mPatientKey) {
        this.mPatientKey = mPatientKey;
    }

    private String mPatientName;
    public String getPatientName() {
        return mPatientName;
    }
    public void setPatientName(String patientName) {
        this.mPatientName = patientName;
    }

    private String mPatientMobile;
    public String getPatientMobile() {
        return mPatientMobile;
    }
    public void setPatientMobile(String patientMobile) {
        this.mPatientMobile = patientMobile;
    }

    /**
     * Stored as a raw long with no unit conversion or range check; it stays 0 when the no-argument
     * constructor is used and the setter is never called.
     */
    private long mTimeInMillis;
    public long getTimeInMillis() {
        return mTimeInMillis;
    }
    public void setTimeInMillis(long timeInMillis) {
        this.mTimeInMillis = timeInMillis;
    }

    private String mFileType;
    public String getFileType() {
        return mFileType;
    }
    public void setFileType(String fileType) {
        this.mFileType = fileType;
    }

    private String mFileDescription;
    public String getFileDescription() {
        return mFileDescription;
    }
    public void setFileDescription(String fileDescription) {
        this.mFileDescription = fileDescription;
    }

    private String mPhotoUrl;
    public String getPhotoUrl() {
        return mPhotoUrl;
    }
    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    /**
     * Leaves every string null and the time at 0, so a record built this way must be filled
     * through the setters.
     */
    public HealthRecord() {
    }

    /**
     * Arguments are positional and seven of the eight are strings, so swapping two of them, such
     * as name and mobile, still compiles and quietly stores values in the wrong fields.
     */
    public HealthRecord(String healthRecordKey, String mPatientKey, String patientName, String patientMobile,
                        long timeInMillis, String fileType, String fileDescription, String photoUrl) {
        this.mHealthRecordKey = healthRecordKey;
        // Here too the parameter hides the field, so the this prefix is required.
        this.mPatientKey = mPatientKey;
        this.mPatientName = patientName;
        this.mPatientMobile = patientMobile;
        this.mTimeInMillis = timeInMillis;
        this.mFileType = fileType;
        this.mFileDescription = fileDescription;
        this.mPhotoUrl = photoUrl;
    }

}
