package com.telvorio.appointik.models;

/**
 * Frequent Investigation class represents the frequent investigation for doctors.
 */
public class FrequentInvestigation {

    /**
     * The text lives in mInvestination while its accessors are named getInvestigation and
     * setInvestigation. Keep them pointing at this field when renaming either side.
     */
    private String mInvestigationKey, mInvestination;

    /**
     * Default constructor.
     */
    public FrequentInvestigation() {

    }

    /**
     * Constructor to initialise the field values.
     */
    public FrequentInvestigation(String investigationKey, String investation) {

        this.mInvestigationKey = investigationKey;
        // Both values are stored as passed, so null or empty text is accepted.
        this.mInvestination = investation;
    }

    /**
     * Get the key for each frequent investigation.
     */
    public String getInvestigationKey() {
        return mInvestigationKey;
    }

    /**
     * Set the key for each frequent investigation.
     */
    public void setInvestigationKey(String investigationKey) {
        this.mInvestigationKey = investigationKey;
    }

    /**
     * Get the investigation name.
     */
    public String getInvestigation() {
        return mInvestination;
    }

    /**
     * Set the investigation name.
     */
    public void setInvestigation(String investation) {
        this.mInvestination = investation;
    }
}
