/*
 * Describes one medicine line as a mutable bean: the medicine name, dosage and duration each with
 * a separate unit string, booleans for morning, afternoon and night, a meal flag, count strings
 * for each time slot and an instruction string. Each value is stored exactly as given. The class
 * enforces no link between a slot's flag and its count, so a slot can be off while still holding a
 * count, or on with a null count.
 */
package com.telvorio.appointik.models;

public class MedicineRow {

    /**
     * Each setter's parameter has the same name as its field, so each one relies on the this
     * prefix to write the field; dropping it would silently leave the field unchanged.
     */
    private String mMedicine;
    public String getMedicine() {
        return mMedicine;
    }
    public void setMedicine(String mMedicine) {
        this.mMedicine = mMedicine;
    }

    /**
     * Dosage and duration are strings, not numbers, with the unit in a separate field; no parsing
     * or check for numeric text happens here.
     */
    private String mDosage;
    public String getDosage() {
        return mDosage;
    }
    public void setDosage(String mDosage) {
        this.mDosage = mDosage;
    }

    private String mDosageUnit;
    public String getDosageUnit() {
        return mDosageUnit;
    }
    public void setDosageUnit(String mDosageUnit) {
        this.mDosageUnit = mDosageUnit;
    }

    private String mDuration;
    public String getDuration() {
        return mDuration;
    }
    public void setDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    private String mDurationUnit;
    public String getDurationUnit() {
        return mDurationUnit;
    }
    public void setDurationUnit(String mDurationUnit) {
        this.mDurationUnit = mDurationUnit;
    }

    /**
     * These boolean getters use the get prefix instead of is, so under bean naming the properties
     * read as morning, afternoon, night and mealCheck.
     */
    private boolean mMorning;
    public boolean getMorning() {
        return mMorning;
    }
    public void setMorning(boolean mMorning) {
        this.mMorning = mMorning;
    }

    private boolean mAfternoon;
    public boolean getAfternoon() {
        return mAfternoon;
    }
    public void setAfternoon(boolean mAfternoon) {
        this.mAfternoon = mAfternoon;
    }

    private boolean mNight;
    public boolean getNight() {
        return mNight;
    }
    public void setNight(boolean mNight) {
        this.mNight = mNight;
    }

    private boolean mMealCheck;
    public boolean getMealCheck() {
        return mMealCheck;
    }
    public void setMealCheck(boolean mMealCheck) {
        this.mMealCheck = mMealCheck;
    }

    /**
     * Counts are text, null until set, and stay independent of the matching boolean slot flags.
     */
    private String mMorningCount;
    public String getMorningCount() {
        return mMorningCount;
    }
    public void setMorningCount(String mMorningCount) {
        this.mMorningCount = mMorningCount;
    }

    private String mAfternoonCount;
    public String getAfternoonCount() {
        return mAfternoonCount;
    }
    public void setAfternoonCount(String mAfternoonCount) {
        this.mAfternoonCount = mAfternoonCount;
    }

    private String mNightCount;
    public String getNightCount() {
        return mNightCount;
    }
    public void setNightCount(String mNightCount) {
        this.mNightCount = mNightCount;
    }

    private String mInstr;
    public String getInstr() {
        return mInstr;
    }
    public void setInstr(String mInstr) {
        this.mInstr = mInstr;
    }

    /**
     * Leaves every string null and every flag false.
     */
    public MedicineRow() {
    }

    /**
     * Four booleans come one after another and are followed by three count strings. A caller that
     * shifts any of these by one position still compiles but assigns flags and counts to the wrong
     * time of day.
     */
    public MedicineRow(String medicine, String dosage, String dosageUnit, String duration, String durationUnit,
                       boolean morning, boolean afternoon, boolean night, boolean mealCheck,
                       String morningCount, String afternoonCount, String nightCount, String instr) {
        mMedicine = medicine;
        mDosage = dosage;
        mDosageUnit = dosageUnit;
        mDuration = duration;
        mDurationUnit = durationUnit;

        mMorning = morning;
        mAfternoon = afternoon;
        mNight = night;
        mMealCheck = mealCheck;

        mMorningCount = morningCount;
        mAfternoonCount = afternoonCount;
        mNightCount = nightCount;
        mInstr = instr;
    }

}
