package com.telvorio.appointik.models;

/**
 * Frequent Diagnosis class represents the frequent diagnosis for doctors.
 */
public class FrequentDiagnosis {

    /**
     * The key and the text are independent. equals is not overridden, so two entries with the same
     * key are not equal and duplicates go undetected here.
     */
    private String mDiagnosisKey, mDiagnosis;

    /**
     * Default constructor.
     */
    public FrequentDiagnosis() {

    }

    /**
     * Constructor to initialise the field values.
     */
    public FrequentDiagnosis(String diagnosisKey, String diagnosis) {
        this.mDiagnosisKey = diagnosisKey;
        this.mDiagnosis = diagnosis;
    }

    /**
     * Get the key for each frequent diagnosis.
     */
    public String getDiagnosisKey() {
        return mDiagnosisKey;
    }

    /**
     * Set the key for each frequent diagnosis.
     */
    public void setDiagnosisKey(String diagnosisKey) {
        this.mDiagnosisKey = diagnosisKey;
    }

    /**
     * Get the diagnosis name.
     */
    public String getDiagnosis() {
        return mDiagnosis;
    }

    /**
     * Set the diagnosis name.
     */
    public void setDiagnosis(String diagnosis) {
        this.mDiagnosis = diagnosis;
    }
}
