package com.telvorio.appointik.models;

/**
 * EmailObject class contains the properties of an email.
 */
public class EmailObject {

    /**
     * The message and its recipient are plain strings, and no address or number format is checked.
     */
    private String mMessage;
    private String mMobile;
    private String mToName;
    private String mToEmailID;

    /**
     * Default constructor.
     */
    public EmailObject() {

    }

    /**
     * Creates a new {@link EmailObject} object.
     *
     * @param message       is the body of the email
     * @param mobile        is the mobile number of the recipient.
     * @param toName        is the name of person to whom email is to be sent.
     * @param toEmailID     is the email id to which email is to be sent.
     */
    public EmailObject(String message, String mobile, String toName, String toEmailID) {
        this.mMessage = message;
        this.mMobile = mobile;
        this.mToName = toName;
        this.mToEmailID = toEmailID;
    }

    /**
     * Get the main body of the email.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Set the main body of the email.
     */
    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * Get mobile number of the recipient.
     */
    public String getMobile() {
        return mMobile;
    }

    /**
     * Set mobile number of the recipient.
     */
    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    /**
     * Get the email id to which email is to be sent.
     */
    public String getmToEmailID() {
        return mToEmailID;
    }

    /**
     * Set the email id to which email is to be sent.
     */
    public void setmToEmailID(String toAddress) {
        // The argument becomes mToEmailID, and nothing checks that it looks like an address.
        this.mToEmailID = toAddress;
    }


    /**
     * Get the name to which email is to be sent.
     */
    public String getmToName() {
        return mToName;
    }

    /**
     * Set the name to which email is to be sent.
     */
    public void setmToName(String toName) {
        this.mToName = toName;
    }
}
