package com.telvorio.appointik.models;

/**
 * One entry of the smsLogs node: the message sent and the gateway's response or the error.
 */
public class SMSLog {

    private String mKey;
    private String mMessage;
    private String mResponse;

    /**
     * Default constructor.
     */
    public SMSLog() {

    }

    public SMSLog(String key, String message, String response) {
        this.mKey = key;
        this.mMessage = message;
        this.mResponse = response;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        this.mResponse = response;
    }
}
