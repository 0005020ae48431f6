/*
 * Holds one signed-in user's id, name, email, messaging token, mobile number, chat link and
 * registration date. Every field is set once in the constructor and only read back through
 * getters, since the class has no setters.
 */
package com.telvorio.appointik.models;

/**
 * The record kept under loggedInUserInfo/<uid> for each signed-in user, with the messaging token
 * used to reach the user's device.
 */
public class LoggedInUser {

    private String mUid;
    private String mName;
    private String mEmail;
    private String mToken;
    private String mMobile;
    private String mChatLink;
    private String mRegistrationDate;

    /**
     * The arguments are stored as given, with no checks, so any of them may be null.
     */
    public LoggedInUser(String uid, String name, String email, String token, String mobile,
                        String chatLink, String registrationDate) {
        this.mUid = uid;
        this.mName = name;
        this.mEmail = email;
        this.mToken = token;
        this.mMobile = mobile;
        this.mChatLink = chatLink;
        this.mRegistrationDate = registrationDate;
    }

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getToken() {
        return mToken;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getChatLink() {
        return mChatLink;
    }

    public String getRegistrationDate() {
        return mRegistrationDate;
    }
}
