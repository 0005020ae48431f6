package com.telvorio.appointik.models;

/**
 * One treatment line of an appointment: the treatment name, how many times it was given and the
 * cost of one.
 */
public class TreatmentRow {

    private String mTreatment;
    private int mTreatmentQuantity;
    private double mTreatmentCost;

    /**
     * Default constructor.
     */
    public TreatmentRow() {

    }

    public TreatmentRow(String treatment, int treatmentQuantity, double treatmentCost) {
        this.mTreatment = treatment;
        this.mTreatmentQuantity = treatmentQuantity;
        this.mTreatmentCost = treatmentCost;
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
     * Get the quantity.
     */
    public int getTreatmentQuantity() {
        return mTreatmentQuantity;
    }

    /**
     * Set the quantity.
     */
    public void setTreatmentQuantity(int treatmentQuantity) {
        this.mTreatmentQuantity = treatmentQuantity;
    }

    /**
     * Get the cost of one unit.
     */
    public double getTreatmentCost() {
        return mTreatmentCost;
    }

    /**
     * Set the cost of one unit.
     */
    public void setTreatmentCost(double treatmentCost) {
        this.mTreatmentCost = treatmentCost;
    }
}
