/*
 * Represents one lab order as a mutable bean: key, patient and lab names, units and work
 * description as strings, the order cost as a double, three long values for order, delivery and
 * warranty end, and free notes. Fields are read and written only through paired getters and
 * setters with no validation. No method relates the dates to one another, so a delivery value
 * lower than the order value is stored as given.
 */
package com.telvorio.appointik.models;

public class LabWork {

    private String mLabWorkKey;
    public String getLabWorkKey() {
        return mLabWorkKey;
    }
    public void setLabWorkKey(String labWorkKey) {
        this.mLabWorkKey = labWorkKey;
    }

    private String mPatientName;
    public String getPatientName() {
        return mPatientName;
    }
    public void setPatientName(String patientName) {
        this.mPatientName = patientName;
    }

    private String mLabName;
    public String getLabName() {
        return mLabName;
    }
    public void setLabName(String labName) {
        this.mLabName = labName;
    }

    /**
     * Units is kept as text, not a number, so any counting or arithmetic on it needs parsing
     * first; nothing here does that.
     */
    private String mUnits;
    public String getUnits() {
        return mUnits;
    }
    public void setUnits(String units) {
        this.mUnits = units;
    }

    private String mWorkDescription;
    public String getWorkDescription() {
        return mWorkDescription;
    }
    public void setWorkDescription(String workDescription) {
        this.mWorkDescription = workDescription;
    }

    /**
     * The cost is a binary double, so amounts such as 0.1 are not exact and sums of many costs can
     * drift by tiny fractions; no rounding is applied here.
     */
    private double mOrderCost;
    public double getOrderCost() {
        return mOrderCost;
    }
    public void setOrderCost(double orderCost) {
        this.mOrderCost = orderCost;
    }

    /**
     * Order, delivery and warranty end values are plain longs with no ordering rule between them;
     * each is 0 when left unset.
     */
    private long mOrderDate;
    public long getOrderDate() {
        return mOrderDate;
    }
    public void setOrderDate(long orderDate) {
        this.mOrderDate = orderDate;
    }

    private long mDeliveryDate;
    public long getDeliveryDate() {
        return mDeliveryDate;
    }
    public void setDeliveryDate(long deliveryDate) {
        this.mDeliveryDate = deliveryDate;
    }

    private long mWarrantyEndDate;
    public long getWarrantyEndDate() {
        return mWarrantyEndDate;
    }
    public void setWarrantyEndDate(long warrantyEndDate) {
        this.mWarrantyEndDate = warrantyEndDate;
    }

    private String mNotes;
    public String getNotes() {
        return mNotes;
    }
    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    /**
     * Every string starts null and every number at 0.
     */
    public LabWork() {
    }

    /**
     * The three long dates sit next to each other in the argument list, so passing them in the
     * wrong order compiles and mixes up order, delivery and warranty end without any error.
     */
    public LabWork(String labWorkKey, String patientName, String labName, String units, String workDescription,
                   double orderCost, long orderDate, long deliveryDate, long warrantyEndDate, String notes) {
        mLabWorkKey = labWorkKey;
        mPatientName = patientName;
        mLabName = labName;
        mUnits = units;
        mWorkDescription = workDescription;
        mOrderCost = orderCost;
        mOrderDate = orderDate;
        mDeliveryDate = deliveryDate;
        mWarrantyEndDate = warrantyEndDate;
        mNotes = notes;
    }

}
