/*
 * Holds one web appointment request as a plain bean: a public no-argument constructor plus a
 * getter and setter for every field. This is the shape the Firebase database needs to build the
 * object from a stored node and to write it back, with each stored key named after its getter. The
 * full constructor fills every field at once, as the tests do before writing a request under
 * patientInfoWeb.
 */
package com.telvorio.appointik.models;

/**
 * One appointment request made on the clinic's web page, stored under patientInfoWeb. The
 * appointikID is the clinic user's email, which the lists filter by.
 */
public class WebRequest {

    /**
     * Key of the node the request is stored under; the tests pass the same value as the last part
     * of the path they write to.
     */
    private String mKey;
    private String mAppointikID;
    private String mName;
    private String mMobile;
    private String mEmail;
    private String mGender;
    /**
     * Age is a double, so a stored whole number such as 40 reads back as 40.0.
     */
    private double mAge;
    /**
     * The requested date and time as the web page shows it.
     */
    private String mDate;
    /**
     * Requested time in milliseconds; a request with 0 here and an empty date is still stored and
     * counted, as the day-list test shows.
     */
    private long mTimeInMillis;
    /**
     * "Yes" or "No".
     */
    private String mOnlineConsultation;
    private String mReason;
    private long mCreatedDateTime;

    /**
     * Default constructor.
     */
    public WebRequest() {

    }

    /**
     * Arguments go to the fields in the order given, so swapping two String arguments (name and
     * mobile, say) still compiles but stores each value under the other property.
     */
    public WebRequest(String key, String appointikID, String name, String mobile, String email, String gender,
                      double age, String date, long timeInMillis, String onlineConsultation, String reason,
                      long createdDateTime) {
        this.mKey = key;
        this.mAppointikID = appointikID;
        this.mName = name;
        this.mMobile = mobile;
        this.mEmail = email;
        this.mGender = gender;
        this.mAge = age;
        this.mDate = date;
        this.mTimeInMillis = timeInMillis;
        this.mOnlineConsultation = onlineConsultation;
        this.mReason = reason;
        this.mCreatedDateTime = createdDateTime;
    }

    /**
     * The database reads and writes through these getter and setter pairs, so renaming one renames
     * the stored property or stops it being filled.
     */
    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getAppointikID() {
        return mAppointikID;
    }

    public void setAppointikID(String appointikID) {
        this.mAppointikID = appointikID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public double getAge() {
        return mAge;
    }

    public void setAge(double age) {
        this.mAge = age;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.mTimeInMillis = timeInMillis;
    }

    public String getOnlineConsultation() {
        return mOnlineConsultation;
    }

    public void setOnlineConsultation(String onlineConsultation) {
        this.mOnlineConsultation = onlineConsultation;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String reason) {
        this.mReason = reason;
    }

    public long getCreatedDateTime() {
        return mCreatedDateTime;
    }

    public void setCreatedDateTime(long createdDateTime) {
        this.mCreatedDateTime = createdDateTime;
    }
}
