package com.telvorio.appointik.models;

/**
 * One entry of the smsLogs node: the message sent and the gateway's response or the error.
 */
public class SMSLog {

    private String mKey;
    private String mMessage;
    private String mResponse;

    public SMSLog(String key, String message, String response) {
        this.mKey = key;
        this.mMessage = message;
        this.mResponse = response;
    }

    public String getKey() {
        return mKey;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getResponse() {
        return mResponse;
    }
}
