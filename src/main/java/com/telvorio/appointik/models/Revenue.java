package com.telvorio.appointik.models;

/**
 * One row of a revenue report: a payment and the running total up to it. The reports build these
 * in memory only; the key is null.
 */
public class Revenue {

    private String mKey;
    private String mAppDate;
    private String mAppTime;
    private String mPatientName;
    private String mDoctorName;
    private double mPayment;
    private double mCumPayment;

    /**
     * Default constructor.
     */
    public Revenue() {

    }

    public Revenue(String key, String appDate, String appTime, String patientName, String doctorName,
                   double payment, double cumPayment) {
        this.mKey = key;
        this.mAppDate = appDate;
        this.mAppTime = appTime;
        this.mPatientName = patientName;
        this.mDoctorName = doctorName;
        this.mPayment = payment;
        this.mCumPayment = cumPayment;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getAppDate() {
        return mAppDate;
    }

    public void setAppDate(String appDate) {
        this.mAppDate = appDate;
    }

    public String getAppTime() {
        return mAppTime;
    }

    public void setAppTime(String appTime) {
        this.mAppTime = appTime;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public void setPatientName(String patientName) {
        this.mPatientName = patientName;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public void setDoctorName(String doctorName) {
        this.mDoctorName = doctorName;
    }

    public double getPayment() {
        return mPayment;
    }

    public void setPayment(double payment) {
        this.mPayment = payment;
    }

    /**
     * Get the running total up to and including this row.
     */
    public double getCumPayment() {
        return mCumPayment;
    }

    public void setCumPayment(double cumPayment) {
        this.mCumPayment = cumPayment;
    }
}
