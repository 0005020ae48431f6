package com.telvorio.appointik.models;

/**
 * One bookable time slot under users/<uid>/timeSlots. The appointikID is the clinic user's email.
 */
public class TimeSlot {

    private String mKey;
    private String mAppointikID;
    /**
     * The slot's time as text, for example "09:30 AM".
     */
    private String mTimeSlot;
    /**
     * Who booked the slot; empty while it is free.
     */
    private String mBookedBy;
    /**
     * How many bookings the slot has; 0 while it is free.
     */
    private int mBookingCount;
    private long mTimeInMillis;
    /**
     * "active" for a slot that can be booked.
     */
    private String mStatus;

    /**
     * Default constructor.
     */
    public TimeSlot() {

    }

    public TimeSlot(String key, String appointikID, String timeSlot, String bookedBy, int bookingCount,
                    long timeInMillis, String status) {
        this.mKey = key;
        this.mAppointikID = appointikID;
        this.mTimeSlot = timeSlot;
        this.mBookedBy = bookedBy;
        this.mBookingCount = bookingCount;
        this.mTimeInMillis = timeInMillis;
        this.mStatus = status;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getAppointikID() {
        return mAppointikID;
    }

    public void setAppointikID(String appointikID) {
        this.mAppointikID = appointikID;
    }

    public String getTimeSlot() {
        return mTimeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.mTimeSlot = timeSlot;
    }

    public String getBookedBy() {
        return mBookedBy;
    }

    public void setBookedBy(String bookedBy) {
        this.mBookedBy = bookedBy;
    }

    public int getBookingCount() {
        return mBookingCount;
    }

    public void setBookingCount(int bookingCount) {
        this.mBookingCount = bookingCount;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.mTimeInMillis = timeInMillis;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }
}
