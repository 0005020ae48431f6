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
     * Default constructor.
     */
    public LoggedInUser() {

    }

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

    public void setUid(String uid) {
        this.mUid = uid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public String getChatLink() {
        return mChatLink;
    }

    public void setChatLink(String chatLink) {
        this.mChatLink = chatLink;
    }

    public String getRegistrationDate() {
        return mRegistrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.mRegistrationDate = registrationDate;
    }
}
