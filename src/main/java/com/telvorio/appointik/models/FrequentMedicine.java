package com.telvorio.appointik.models;

/**
 * Frequent Medicine class represents the frequent medicines for doctors.
 */
public class FrequentMedicine {

    /**
     * The instruction text here belongs to this medicine only and is not linked to any
     * FrequentInstruction entry.
     */
    private String mMedicineKey, mMedicine, mInstruction;
    /**
     * Any double is accepted, including negative values. The cost is 0 after the no-argument
     * constructor.
     */
    private double mMedicineCost;

    /**
     * Default constructor.
     */
    public FrequentMedicine() {

    }

    /**
     * Constructor to initialise the field values.
     */
    public FrequentMedicine(String medicineKey, String medicine, String instruction, double medicineCost) {
        this.mMedicineKey = medicineKey;
        this.mMedicine = medicine;
        this.mInstruction = instruction;
        this.mMedicineCost = medicineCost;
    }

    /**
     * Get the key for each frequent medicine.
     */
    public String getMedicineKey() {
        return mMedicineKey;
    }

    /**
     * Set the key for each frequent medicine.
     */
    public void setMedicineKey(String medicineKey) {
        this.mMedicineKey = medicineKey;
    }

    /**
     * Get the medicine name.
     */
    public String getMedicine() {
        return mMedicine;
    }

    /**
     * Set the medicine name.
     */
    public void setMedicine(String medicine) {
        this.mMedicine = medicine;
    }

    /**
     * Get the medicine instruction.
     */
    public String getInstruction() {
        return mInstruction;
    }

    /**
     * Set the medicine instruction.
     */
    public void setInstruction(String instruction) {
        this.mInstruction = instruction;
    }

    /**
     * Get the medicine cost.
     */
    public double getMedicineCost() {
        return mMedicineCost;
    }

    /**
     * Set the medicine cost.
     */
    public void setMedicineCost(double medicineCost) {
        // This is stored as given, with no rounding or sign check.
        this.mMedicineCost = medicineCost;
    }
}
