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

    public String getAppDate() {
        return mAppDate;
    }

    public String getAppTime() {
        return mAppTime;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public double getPayment() {
        return mPayment;
    }

    /**
     * Get the running total up to and including this row.
     */
    public double getCumPayment() {
        return mCumPayment;
    }
}
