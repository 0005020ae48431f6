package com.telvorio.appointik.models;

/**
 * Frequent Treatment class represents the frequent treatment for doctors.
 */
public class FrequentTreatment {

    private String mTreatmentKey, mTreatment;
    /**
     * Any double is accepted, including negative values. The cost is 0 after the no-argument
     * constructor.
     */
    private double mTreatmentCost;

    /**
     * Default constructor.
     */
    public FrequentTreatment() {

    }

    /**
     * Constructor to initialise the field values.
     */
    public FrequentTreatment(String treatmentKey, String treatment, double treatmentCost) {

        this.mTreatmentKey = treatmentKey;
        this.mTreatment = treatment;
        this.mTreatmentCost = treatmentCost;
    }

    /**
     * Get the key for each frequent treatment.
     */
    public String getTreatmentKey() {
        return mTreatmentKey;
    }

    /**
     * Set the key for each frequent treatment.
     */
    public void setTreatmentKey(String treatmentKey) {
        this.mTreatmentKey = treatmentKey;
    }

    /**
     * Get the treatment name.
     */
    public String getTreatment() {
        return mTreatment;
    }

    /**
     * Set the treatment name.
     */
    public void setTreatment(String treatment) {
        this.mTreatment = treatment;
    }

    /**
     * Get the treatment cost.
     */
    public double getTreatmentCost() {
        return mTreatmentCost;
    }

    /**
     * Set the treatment cost.
     */
    public void setTreatmentCost(double treatmentCost) {
        // This is stored as given, with no rounding or sign check, and no appointment total is
        // updated from it.
        this.mTreatmentCost = treatmentCost;
    }
}
