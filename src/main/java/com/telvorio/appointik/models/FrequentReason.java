package com.telvorio.appointik.models;

/**
 * Frequent Reason class represents the frequent reasons for doctors.
 */
public class FrequentReason {

    /**
     * The key and the text are independent. equals is not overridden, so duplicates with the same
     * key go undetected here.
     */
    private String mReasonKey, mReason;

    /**
     * Default constructor.
     */
    public FrequentReason() {

    }

    /**
     * Constructor to initialise the field values.
     */
    public FrequentReason(String reasonKey, String reason) {
        this.mReasonKey = reasonKey;
        this.mReason = reason;
    }

    /**
     * Get the key for each frequent reason.
     */
    public String getReasonKey() {
        return mReasonKey;
    }

    /**
     * Set the key for each frequent reason.
     */
    public void setReasonKey(String reasonKey) {
        this.mReasonKey = reasonKey;
    }

    /**
     * Get the reason name.
     */
    public String getReason() {
        return mReason;
    }

    /**
     * Set the reason name.
     */
    public void setReason(String reason) {
        this.mReason = reason;
    }
}
