/*
 * Carries the account and practice settings of one user as a mutable bean: user and profile names,
 * contact and country details, links, plan and counter values, currency, language, logo, footnote
 * and a string marker named for Firestore. Each of its 33 private fields has a getter and setter
 * that store or return the value unchanged, with no validation and no rule linking one field to
 * another. Counters such as the SMS count, credits, receipt number and patient count are plain
 * ints that the class never changes on its own, so a caller that bumps one must read it, add to it
 * and set it back.
 */
package com.telvorio.appointik.models;

public class Profile {

    private String mUserName;
    public String getUserName() {
        return mUserName;
    }
    /**
     * In every setter here except setLogoUrl the parameter has the field's own name, so the this
     * prefix is what writes the field; without it the call would change nothing.
     */
    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    private String mUserEmail;
    public String getUserEmail() {
        return mUserEmail;
    }
    public void setUserEmail(String mUserEmail) {
        this.mUserEmail = mUserEmail;
    }

    /**
     * Registration, last-updated and plan end values are longs with no ordering enforced. Other
     * setters never refresh the last-updated value, so callers must set it themselves.
     */
    private long mRegistrationDate;
    public long getRegistrationDate() {
        return mRegistrationDate;
    }
    public void setRegistrationDate(long mRegistrationDate) {
        this.mRegistrationDate = mRegistrationDate;
    }

    private long mLastUpdated;
    public long getLastUpdated() {
        return mLastUpdated;
    }
    public void setLastUpdated(long mLastUpdated) {
        this.mLastUpdated = mLastUpdated;
    }

    private long mPlanEndDate;
    public long getPlanEndDate() {
        return mPlanEndDate;
    }
    public void setPlanEndDate(long mPlanEndDate) {
        this.mPlanEndDate = mPlanEndDate;
    }

    private String mProfileName;
    public String getProfileName() {
        return mProfileName;
    }
    public void setProfileName(String mProfileName) {
        this.mProfileName = mProfileName;
    }

    private String mFieldOfMedicine;
    public String getFieldOfMedicine() {
        return mFieldOfMedicine;
    }
    public void setFieldOfMedicine(String mFieldOfMedicine) {
        this.mFieldOfMedicine = mFieldOfMedicine;
    }

    private String mAddress;
    public String getAddress() {
        return mAddress;
    }
    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    /**
     * Country name, its name code and the country code are three independent strings; changing one
     * does not update the others.
     */
    private String mCountryName;
    public String getCountryName() {
        return mCountryName;
    }
    public void setCountryName(String mCountryName) {
        this.mCountryName = mCountryName;
    }

    private String mCountryNameCode;
    public String getCountryNameCode() {
        return mCountryNameCode;
    }
    public void setCountryNameCode(String mCountryNameCode) {
        this.mCountryNameCode = mCountryNameCode;
    }

    private String mCountryCode;
    public String getCountryCode() {
        return mCountryCode;
    }
    public void setCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    private String mMobileNumber;
    public String getMobileNumber() {
        return mMobileNumber;
    }
    public void setMobileNumber(String mMobileNumber) {
        this.mMobileNumber = mMobileNumber;
    }

    private String mEmail;
    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    private String mWebsite;
    public String getWebsite() {
        return mWebsite;
    }
    public void setWebsite(String mWebsite) {
        this.mWebsite = mWebsite;
    }

    /**
     * Links are stored as raw strings with no format check.
     */
    private String mLocationLink;
    public String getLocationLink() {
        return mLocationLink;
    }
    public void setLocationLink(String mLocationLink) {
        this.mLocationLink = mLocationLink;
    }

    private String mPaymentLink;
    public String getPaymentLink() {
        return mPaymentLink;
    }
    public void setPaymentLink(String mPaymentLink) {
        this.mPaymentLink = mPaymentLink;
    }

    private String mWhatsAppNote;
    public String getWhatsAppNote() {
        return mWhatsAppNote;
    }
    public void setWhatsAppNote(String mWhatsAppNote) {
        this.mWhatsAppNote = mWhatsAppNote;
    }

    /**
     * These ints and the prescription header value are stored as given; the class gives no meaning
     * to particular values, and each defaults to 0.
     */
    private int mSMS;
    public int getSMS() {
        return mSMS;
    }
    public void setSMS(int mSMS) {
        this.mSMS = mSMS;
    }

    private int mEvent;
    public int getEvent() {
        return mEvent;
    }
    public void setEvent(int mEvent) {
        this.mEvent = mEvent;
    }

    private int mWhatsApp;
    public int getWhatsApp() {
        return mWhatsApp;
    }
    public void setWhatsApp(int mWhatsApp) {
        this.mWhatsApp = mWhatsApp;
    }

    private int mPrescriptionHeader;
    public int getPrescriptionHeader() {
        return mPrescriptionHeader;
    }
    public void setPrescriptionHeader(int mPrescriptionHeader) {
        this.mPrescriptionHeader = mPrescriptionHeader;
    }

    /**
     * The SMS count, credits and receipt number are plain int counters with no increment helper.
     * Nothing here stops a negative value, so a decrement below 0 is stored as given.
     */
    private int mSmsCount;
    public int getSmsCount() {
        return mSmsCount;
    }
    public void setSmsCount(int mSmsCount) {
        this.mSmsCount = mSmsCount;
    }

    private int mCreditsAvailable;
    public int getCreditsAvailable() {
        return mCreditsAvailable;
    }
    public void setCreditsAvailable(int mCreditsAvailable) {
        this.mCreditsAvailable = mCreditsAvailable;
    }

    /**
     * Plan is an int code, kept apart from the plan end value above.
     */
    private int mPlan;
    public int getPlan() {
        return mPlan;
    }
    public void setPlan(int mPlan) {
        this.mPlan = mPlan;
    }

    private int mReceiptNumber;
    public int getReceiptNumber() {
        return mReceiptNumber;
    }
    public void setReceiptNumber(int mReceiptNumber) {
        this.mReceiptNumber = mReceiptNumber;
    }

    private int mPatientCount;
    public int getPatientCount() {
        return mPatientCount;
    }
    public void setPatientCount(int mPatientCount) {
        this.mPatientCount = mPatientCount;
    }

    /**
     * Currency and its symbol are independent strings, so setting one does not change the other.
     */
    private String mCurrency;
    public String getCurrency() {
        return mCurrency;
    }
    public void setCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    private String mCurrencySymbol;
    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }
    public void setCurrencySymbol(String mCurrencySymbol) {
        this.mCurrencySymbol = mCurrencySymbol;
    }

    private String mLang;
    public String getLang() {
        return mLang;
    }
    public void setLang(String mLang) {
        this.mLang = mLang;
    }

    /**
     * SMSID is a string with no tie to the int SMS field above beyond its name.
     */
    private String mSMSID;
    public String getSMSID() {
        return mSMSID;
    }
    public void setSMSID(String mSMSID) {
        this.mSMSID = mSMSID;
    }

    private String mLogoUrl;
    public String getLogoUrl() {
        return mLogoUrl;
    }
    /**
     * Unlike the other setters, this parameter name differs from the field, so the this prefix is
     * optional here.
     */
    public void setLogoUrl(String logoUrl) {
        this.mLogoUrl = logoUrl;
    }

    private String mFootnote;
    public String getFootnote() {
        return mFootnote;
    }
    public void setFootnote(String mFootnote) {
        this.mFootnote = mFootnote;
    }

    /**
     * Held as a String rather than a boolean, so any check on it compares text; it defaults to
     * null.
     */
    private String mMovedToFirestore;
    public String getMovedToFirestore() {
        return mMovedToFirestore;
    }
    public void setMovedToFirestore(String mMovedToFirestore) {
        this.mMovedToFirestore = mMovedToFirestore;
    }

    /**
     * Leaves all strings null and every long and int at 0.
     */
    public Profile() {
    }

    /**
     * Takes all 33 values in a fixed order, with runs of three longs and then nine ints. Passing
     * two of them swapped compiles and quietly stores, for example, a credit value as a receipt
     * number.
     */
    public Profile(String userName, String userEmail, long registrationDate, long lastUpdated,
                   long planEndDate, String profileName,
                   String fieldOfMedicine, String address, String countryName, String countryNameCode,
                   String countryCode, String mobileNumber, String email, String website, String locationLink,
                   String paymentLink, String whatsAppNote, int sms, int event, int whatsapp,
                   int prescriptionHeader, int smsCount, int creditsAvailable, int plan, int receiptNumber,
                   int patientCount, String currency, String currencySymbol,
                   String lang, String smsid, String logoUrl, String footnote, String movedToFirestore) {
        mUserName = userName;
        mUserEmail = userEmail;
        mRegistrationDate = registrationDate;
        mLastUpdated = lastUpdated;
        mPlanEndDate = planEndDate;
        mProfileName = profileName;
        mFieldOfMedicine = fieldOfMedicine;
        mAddress = address;
        mCountryName = countryName;
        mCountryNameCode = countryNameCode;
        mCountryCode = countryCode;
        mMobileNumber = mobileNumber;
        mEmail = email;
        mWebsite = website;
        mLocationLink = locationLink;
        mPaymentLink = paymentLink;
        mWhatsAppNote = whatsAppNote;
        mSMS = sms;
        mEvent = event;
        mWhatsApp = whatsapp;
        mPrescriptionHeader = prescriptionHeader;
        mSmsCount = smsCount;
        mCreditsAvailable = creditsAvailable;
        mPlan = plan;
        mReceiptNumber = receiptNumber;
        mPatientCount = patientCount;
        mCurrency = currency;
        mCurrencySymbol = currencySymbol;
        mLang = lang;
        mSMSID = smsid;
        mLogoUrl = logoUrl;
        mFootnote = footnote;
        mMovedToFirestore = movedToFirestore;
    }

}
