package com.telvorio.appointik.models;

/**
 * SmsObject class contains the properties of one SMS to be sent.
 */
public class SmsObject {

    private String mMessage;
    private String mMobile;
    private String mSMSID;
    /**
     * When to send, in seconds since the epoch; 0 means send now.
     */
    private long mScheduleTime;
    /**
     * 1 when the message text needs unicode, otherwise 0.
     */
    private int mUnicode;
    private String mDltTEID;

    /**
     * Creates a new {@link SmsObject} object.
     *
     * @param message      is the text of the SMS.
     * @param mobile       is the mobile number of the recipient.
     * @param SMSID        is the sender id.
     * @param scheduleTime is the time to send at, 0 to send now.
     * @param unicode      is 1 for a unicode message, otherwise 0.
     * @param dltTEID      is the registered template id of the message.
     */
    public SmsObject(String message, String mobile, String SMSID, long scheduleTime, int unicode, String dltTEID) {
        this.mMessage = message;
        this.mMobile = mobile;
        this.mSMSID = SMSID;
        this.mScheduleTime = scheduleTime;
        this.mUnicode = unicode;
        this.mDltTEID = dltTEID;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getSMSID() {
        return mSMSID;
    }

    public long getScheduleTime() {
        return mScheduleTime;
    }

    public String getDltTEID() {
        return mDltTEID;
    }
}
