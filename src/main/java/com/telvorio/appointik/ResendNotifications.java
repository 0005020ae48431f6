/*
 * Lets a clinic user resend an appointment confirmation or rescheduling notice to one patient by
 * SMS, a calendar event and WhatsApp. onCreate reads the patient and appointment details from the
 * launching Intent's extras and attaches a Firebase listener to the signed-in user's profile node.
 * Each profile snapshot fills the clinic, plan and language fields, ticks the checkboxes for
 * enabled channels and enables the send button. A click runs createMessage first, which sets
 * smsMessage and unicode, then each checked channel sender reads those fields. The SMS path writes
 * updated counts back to the same profile node, and onPause detaches the listener.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.SmsObject;
import com.telvorio.appointik.utils.Msg91HTTPSend;
import com.telvorio.appointik.utils.NetworkChangeReceiver;
import com.telvorio.appointik.utils.SendToSocket;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ResendNotifications extends AppCompatActivity {

    private static final String TAG = "ResendNotifications";

    private ConstraintLayout resendNotificationsLayout;
    private TextView mPatientName;
    private TextView mPatientMobile;
    private CheckBox mSMSNotification;
    private CheckBox mEventNotification;
    private CheckBox mWhatsAppNotification;
    private Button mSendNotificationButton;

    private String apptDate;
    private String apptTime;

    private Calendar myCalendar;
    private Calendar currentCalendar;

    /**
     * Channel flags copied from the profile and compared with the matching ON constants below;
     * they only decide which checkboxes start ticked.
     */
    private int eventNotify;
    private int smsNotify;
    private int whatsAppNotify;

    private String clinicName;
    private String clinicAddress;
    private String clinicWebsite;
    private String clinicLocation;
    private String clinicPaymentLink;
    private String clinicWhatsAppNote;
    private String clinicMobile;
    private String clinicEmail;

    private DatabaseReference mDatabaseRefProfile;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;

    private String mCurrencySymbol;
    private String clinicCountry;
    private String clinicCountryCode;
    /**
     * Compared against NetworkChangeReceiver.internetStatus; only INTERNET_NOT_CONNECTED is
     * checked in this class.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Plan codes matched against mAccountType in sendSMSNotification; OWN_DEVICE is also forced
     * for every profile whose country code is not "IN".
     */
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;
    /**
     * Epoch millis compared with currentCalendar, which is captured once in onCreate, so validity
     * is judged against the time the screen opened, not the time of the click.
     */
    private long mPlanEndDate;
    private int mAccountType;
    private int mReceiptNumber;
    private int patientNumber;
    private String patientKey;

    private String patientName;
    private String patientMobile;
    private String patientEmail;

    private String sourceActivity;
    private String smsMessage;
    private String smsLanguage;

    /**
     * Request code that lets onActivityResult recognise the return from the calendar insert
     * screen.
     */
    private static final int EVENT_REQUEST = 1;

    private long scheduleTime = 0;
    /**
     * 1 for non-English text and 0 for English; createMessage sets it and the SMS path uses it to
     * weight counts at 3 units versus 1 or 2.
     */
    private int unicode = 1;
    private int smsCount;
    private int mSMSCreditsAvailable;
    /**
     * Sender value passed into every SmsObject this class builds.
     */
    String mSMSID = "RMARKS";
    /**
     * Stays empty except on the subscription path, which sets one of two fixed identifiers on each
     * send there.
     */
    String dltTEID = "";
    private ValueEventListener profileListener;
    /**
     * Set once in onCreate, so every count update from this screen writes the same lastUpdated
     * value, however many sends happen.
     */
    private long profileLastUpdated;

    /**
     * Values that the profile's SMS, event and WhatsApp fields are compared with.
     */
    private final int SMS_OFF = 0;
    private final int SMS_ON = 1;
    private final int EVENT_OFF = 0;
    private final int EVENT_ON = 1;
    private final int WHATSAPP_OFF = 0;
    private final int WHATSAPP_ON = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resend_notification_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // requireNonNull throws when no user is signed in; the catch then leaves
        // mDatabaseRefProfile null, which is why every later use of it sits inside a try block.
        try {
            DatabaseReference ref = mFirebaseDatabase.getReference().child("users");
            FirebaseUser currentUser = Objects.requireNonNull(mFirebaseAuth.getCurrentUser());
            mDatabaseRefProfile = ref.child(currentUser.getUid()).child("profile");
        } catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference" + e);
        }

        resendNotificationsLayout = findViewById(R.id.resend_notifications_layout);
        mPatientName = findViewById(R.id.patient_name);
        mPatientMobile = findViewById(R.id.patient_mobile);
        mSMSNotification = findViewById(R.id.sms_checkbox);
        mEventNotification = findViewById(R.id.event_checkbox);
        mWhatsAppNotification = findViewById(R.id.whatsapp_checkbox);
        mSendNotificationButton = findViewById(R.id.send_notification_button);

        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        // Captured here and reused as the lastUpdated timestamp in the count writes.
        profileLastUpdated = currentCalendar.getTimeInMillis();

        Bundle extras = getIntent().getExtras();
        // The casts are preconditions: "patientnumber" must hold an int and "millis" a long,
        // because a missing key unboxes null and throws, and a wrong type throws
        // ClassCastException.
        if (extras != null) {
            sourceActivity = (String) extras.get("source");
            patientName = (String) extras.get("name");
            mPatientName.setText(patientName);
            patientMobile = (String) extras.get("mobile");
            mPatientMobile.setText(patientMobile);
            patientEmail = (String) extras.get("email");
            patientNumber = (int) extras.get("patientnumber");
            patientKey = (String) extras.get("patientkey");
            apptDate = (String) extras.get("date");
            apptTime = (String) extras.get("time");
            long millis = (long) extras.get("millis");
            // myCalendar now holds the appointment start, which the calendar event uses as its
            // begin time.
            myCalendar.setTimeInMillis(millis);
        }

        // Event Listener to read Profile from DB
        Log.d(TAG, "Before profile listener ---> ");
        // A ValueEventListener fires once with the current value when attached and again on each
        // change to the profile node, including the count writes this screen makes, so local
        // fields such as smsCount are refreshed after each write.
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Profile profile = dataSnapshot.getValue(Profile.class);

                if (profile != null) {
                    mAccountType = profile.getPlan();
                    mReceiptNumber = profile.getReceiptNumber() + 1;
                    mPlanEndDate = profile.getPlanEndDate();
                    clinicName = profile.getProfileName();
                    clinicAddress = profile.getAddress();
                    clinicCountry = profile.getCountryNameCode();
                    // Non-Indian clinics are routed to the device's own SMS app whatever plan the
                    // profile stores.
                    if (!clinicCountry.equals("IN")) {
                        mAccountType = OWN_DEVICE;
                    }
                    clinicCountryCode = profile.getCountryCode();
                    mCurrencySymbol = profile.getCurrencySymbol();
                    clinicMobile = profile.getMobileNumber();
                    clinicEmail = profile.getEmail();
                    clinicWebsite = profile.getWebsite();
                    clinicLocation = profile.getLocationLink();
                    clinicPaymentLink = profile.getPaymentLink();
                    clinicWhatsAppNote = profile.getWhatsAppNote();

                    smsLanguage = profile.getLang();
                    // Local base for incrementTotalSMSCount; the listener overwrites it with the
                    // stored value on each snapshot.
                    smsCount = profile.getSmsCount();
                    mSMSCreditsAvailable = profile.getCreditsAvailable();
                    smsNotify = profile.getSMS();
                    // Boxes are only ever ticked here, never cleared, so a later snapshot re-ticks
                    // a box the user unticked if the profile flag is still on.
                    if (smsNotify == SMS_ON) {
                        mSMSNotification.setChecked(true);
                    }
                    eventNotify = profile.getEvent();
                    if (eventNotify == EVENT_ON) {
                        mEventNotification.setChecked(true);
                    }
                    whatsAppNotify = profile.getWhatsApp();
                    if (whatsAppNotify == WHATSAPP_ON) {
                        mWhatsAppNotification.setChecked(true);
                    }
                    if (profile.getSMSID() != null) {
                        mSMSID = profile.getSMSID();
                        // Sender ID is always RMARKS, whatever the profile holds
                        mSMSID = "RMARKS";
                    }
                    // Enabled only after a non-null profile has been applied, so a click comes
                    // after the clinic and plan fields were assigned from that snapshot.
                    mSendNotificationButton.setEnabled(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Profile failed, log a message
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
                // On a cancelled read the button is not enabled by this listener.
                Toast.makeText(ResendNotifications.this, "Failed to load Profile.", Toast.LENGTH_SHORT).show();
            }
        };
        try {
            // Guarded because mDatabaseRefProfile is null when onCreate found no signed-in user.
            mDatabaseRefProfile.addValueEventListener(profileListener);
        } catch (Exception e) {
            Log.d(TAG, "Error while adding ValueEventListener " + e);
        }

        // The no-internet check only shows a snackbar and blocks the SMS; the event and WhatsApp
        // senders still run, and createMessage must run before either SMS or WhatsApp because both
        // read smsMessage.
        mSendNotificationButton.setOnClickListener(v -> {

            // Internet Status check
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
                showSnackBar();
            }
            createMessage();
            // Without internet the SMS is not sent (nor counted), as when booking
            if (mSMSNotification.isChecked() && NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                sendSMSNotification();
            }
            if (mEventNotification.isChecked()) {
                sendEventNotification();
            }
            if (mWhatsAppNotification.isChecked()) {
                sendWhatsAppNotification();
            }
        });
    }

    /**
     * Builds English, Kannada, Hindi, Marathi, Spanish and Portuguese texts for either the
     * reschedule or confirm case, then keeps one in smsMessage according to smsLanguage. All but
     * the English text use names cut to 20 characters for the patient and 28 for the clinic; a
     * 25-character patient name keeps its first 20, while a 12-character name stays whole because
     * Math.min keeps the substring end within range. An empty trimmed name gives len 0 and an
     * empty substring. Any source value other than "reschedule" produces the confirm wording.
     */
    private void createMessage() {
        int len = patientName.trim().length();
        len = Math.min(len, 20);
        String pName = patientName.trim().substring(0, len);
        len = clinicName.trim().length();
        len = Math.min(len, 28);
        String cName = clinicName.trim().substring(0, len);

        // The English text alone uses the full trimmed names, not the truncated ones.
        String eMessage = "Dear " + patientName.trim() + ", ";
        if (sourceActivity.equals("reschedule")) {
            eMessage += "your appointment at " + clinicName.trim() + " has been re-scheduled to ";
            eMessage += apptDate + ", " + apptTime + ". ";
        } else {
            //confirm
            eMessage += "your appointment at " + clinicName.trim() + " on ";
            eMessage += apptDate + ", " + apptTime + " has been confirmed. ";
        }
        eMessage += "Please call " + clinicMobile + " for any changes.";

        // Kannada
        String kMessage = "\u0caa\u0ccd\u0cb0\u0cbf\u0caf ";
        kMessage += pName + ", ";
        if (sourceActivity.equals("reschedule")) {
            kMessage += "\u0ca8\u0cbf\u0cae\u0ccd\u0cae " + cName + " \u0ca8\u0cb2\u0ccd\u0cb2\u0cbf \u0c85\u0caa\u0ccd\u0caa\u0ccb\u0caf\u0cbf\u0c82\u0c9f\u0ccd\u0cae\u0cc6\u0c82\u0c9f\u0ccd \u0c85\u0ca8\u0ccd\u0ca8\u0cc1 ";
            kMessage += apptDate + " " + apptTime + " \u0c97\u0cc6 \u0cac\u0ca6\u0cb2\u0cbe\u0caf\u0cbf\u0cb8\u0cb2\u0cbe\u0c97\u0cbf\u0ca6\u0cc6. \u0cae\u0ca4\u0ccd\u0ca4\u0cc6 ";
        } else {
            //confirm
            kMessage += "\u0ca8\u0cbf\u0cae\u0ccd\u0cae " +
            "\u0c85\u0caa\u0cbe\u0caf\u0cbf\u0c82\u0c9f\u0ccd\u0cae\u0cc6\u0c82\u0c9f\u0ccd";
            kMessage += " " + cName;
            kMessage += " \u0ca8\u0cb2\u0ccd\u0cb2\u0cbf ";
            kMessage += apptDate + " " + apptTime + " \u0c97\u0cc6 \u0ca8\u0cbf\u0c97\u0ca6\u0cbf \u0caa\u0ca1\u0cbf\u0cb8\u0cb2\u0cbe\u0c97\u0cbf\u0ca6\u0cc6. ";
        }
        kMessage += "\u0cac\u0ca6\u0cb2\u0cbe\u0cb5\u0ca3\u0cc6 \u0cac\u0cc7\u0c95\u0cbf\u0ca6\u0ccd\u0ca6\u0cb2\u0ccd\u0cb2\u0cbf "
                + clinicMobile + " \u0c97\u0cc6 \u0c95\u0cb0\u0cc6 \u0cae\u0cbe\u0ca1\u0cbf.";

        // Hindi
        String hMessage = "\u092a\u094d\u0930\u093f\u092f" + " " + pName + ", ";
        if (sourceActivity.equals("reschedule")) {
            hMessage += cName + " \u092a\u0930 \u0906\u092a\u0915\u0940 \u0928\u093f\u092f\u0941\u0915\u094d\u0924\u093f \u0915\u094b ";
            hMessage += apptDate + ", " + apptTime + " \u092a\u0930 \u092a\u0941\u0928\u0903 \u0905\u0928\u0941\u0938\u0942\u091a\u093f\u0924 \u0915\u093f\u092f\u093e \u0917\u092f\u093e \u0939\u0948\u0964";
        } else {
            //confirm
            hMessage += apptDate + ", " + apptTime + " \u092a\u0930 " + cName;
            hMessage += " \u092a\u0930 \u0906\u092a\u0915\u0940 \u0928\u093f\u092f\u0941\u0915\u094d\u0924\u093f \u0915\u0940 \u092a\u0941\u0937\u094d\u091f\u093f \u0915\u0940 \u0917\u0908 \u0939\u0948\u0964 ";
        }
        hMessage += "\u0915\u093f\u0938\u0940 \u092d\u0940 \u092a\u0930\u093f\u0935\u0930\u094d\u0924\u0928 \u0915\u0947 \u0932\u093f\u090f \u0915\u0943\u092a\u092f\u093e "
                + clinicMobile + " \u092a\u0930 \u0915\u0949\u0932 \u0915\u0930\u0947\u0902\u0964";

        // Marathi
        String mMessage = "\u092a\u094d\u0930\u093f\u092f " + pName + ", ";
        if (sourceActivity.equals("reschedule")) {
            mMessage += "\u0924\u0941\u092e\u091a\u0940 " + cName + " \u092f\u0947\u0925\u0947 " + apptDate + ", ";
            mMessage += " \u0905\u092a\u0949\u0907\u0902\u091f\u092e\u0947\u0902\u091f " + apptTime + " \u0935\u093e\u091c\u0924\u093e \u092c\u0926\u0932 \u0915\u0947\u0932\u0940 \u0917\u0947\u0932\u0940 \u0906\u0939\u0947. ";
        } else {
            //confirm
            mMessage += apptDate + ", " + apptTime + " \u0930\u094b\u091c\u0940 " + cName + " \u092e\u0927\u094d\u092f\u0947 \u0924\u0941\u092e\u091a\u0940 ";
            mMessage += "\u0905\u092a\u0949\u0907\u0902\u091f\u092e\u0947\u0902\u091f \u0928\u093f\u0936\u094d\u091a\u093f\u0924 \u091d\u093e\u0932\u0940 \u0906\u0939\u0947. ";
        }
        mMessage += "\u0915\u0943\u092a\u092f\u093e \u0915\u094b\u0923\u0924\u094d\u092f\u093e\u0939\u0940 \u092c\u0926\u0932\u093e\u0902\u0938\u093e\u0920\u0940 " + clinicMobile + " \u0935\u0930 \u0915\u0949\u0932 \u0915\u0930\u093e.";

        //String Spanish
        String sMessage = "Estimada ";
        sMessage += pName + ", ";
        if (sourceActivity.equals("reschedule")) {
            sMessage += "su cita en " + cName + " ha sido reprogramada para el " + apptDate + ", ";
            sMessage += apptTime + ". ";
        } else {
            //confirm
            sMessage += "su cita en el " + cName + " el " + apptDate + ", " + apptTime;
            sMessage += " ha sido confirmada. ";
        }
        sMessage += "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        //String Portuguese
        String pMessage = "Caro ";
        pMessage += pName + ", ";
        if (sourceActivity.equals("reschedule")) {
            //Re-Scheduled
            pMessage += "seu compromisso na " + cName + " foi remarcado para " + apptDate + ", ";
            pMessage += apptTime + " . ";
        } else {
            //confirm
            pMessage += "sua consulta no " + cName + " em " + apptDate + ", "
                    + apptTime;
            pMessage += "  foi confirmada. ";
        }
        pMessage += "Ligue para " + clinicMobile + " para quaisquer alterações .";

        // Reset to 1 on every call and cleared only where the English text is chosen, so every
        // other choice, the Spanish and Portuguese texts included, is sent and counted as unicode.
        unicode = 1;
        if (smsLanguage == null) {
            smsMessage = eMessage;
            unicode = 0;
        } else {
            // The switch matches exact, case-sensitive names; any other value, such as "hindi",
            // falls to default and sends English.
            switch (smsLanguage) {
                case "English":
                    smsMessage = eMessage;
                    unicode = 0;
                    break;
                case "Hindi":
                    smsMessage = hMessage;
                    break;
                case "Kannada":
                    smsMessage = kMessage;
                    break;
                case "Marathi":
                    smsMessage = mMessage;
                    break;
                case "Spanish":
                    smsMessage = sMessage;
                    break;
                case "Portuguese":
                    smsMessage = pMessage;
                    break;
                default:
                    smsMessage = eMessage;
                    unicode = 0;
            }
        }
    }

    /**
     * Routes by mAccountType. The free plan, pay-as-you-go and subscription paths append " RMARKS"
     * to smsMessage itself, and because the click handler calls this before
     * sendWhatsAppNotification, the WhatsApp text then carries that suffix too. The suffix cannot
     * pile up across clicks because createMessage rebuilds smsMessage first. Counts are 3 units
     * for unicode text and otherwise 1, except on the two credit-using plans, where English text
     * over 159 characters counts 2.
     */
    private void sendSMSNotification() {
        switch (mAccountType) {
            case FREE_PLAN:
                // No credit or validity check on this plan; only the total count is raised.
                smsMessage += " " + "RMARKS";
                SmsObject smsObjectFP = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode, dltTEID);
                new SendSMS().execute(smsObjectFP);
                if (unicode == 1) {
                    incrementTotalSMSCount(3);
                } else {
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(ResendNotifications.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                break;

            case PAY_AS_YOU_GO_PLAN:
                // Needs both a positive credit balance and an unexpired plan; the balance check is
                // only > 0, so a unicode send with 1 credit left still subtracts 3.
                if (mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    smsMessage += " " + "RMARKS";
                    SmsObject smsObjectPAYG = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode, dltTEID);
                    new SendSMS().execute(smsObjectPAYG);
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        // Length is measured after the suffix was added: a 155-character English
                        // text plus the 7-character " RMARKS" gives 162, so 2 units are recorded.
                        int messageLen = smsMessage.length();
                        if (messageLen <= 159) {
                            incrementTotalSMSCount(1);
                            decrementAvailableSMSCreditsCount(1);
                        } else {
                            incrementTotalSMSCount(2);
                            decrementAvailableSMSCreditsCount(2);
                        }
                    }
                    Toast.makeText(ResendNotifications.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ResendNotifications.this, "Error! Check available credits and validity", Toast.LENGTH_LONG).show();
                }
                break;

            // Hands the text to the device's SMS app. The regex strips leading zeros but keeps a
            // lone zero, so "009876" becomes "9876" and "000" becomes "0", and the result is
            // prefixed with "+" and the clinic country code.
            case HYBRID_PLAN4:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:" + "+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                    i.putExtra("sms_body", smsMessage);

                    if (i.resolveActivity(this.getPackageManager()) != null) {
                        startActivity(i);
                    }
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                    }
                } else {
                    Toast.makeText(ResendNotifications.this, "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                    // This break leaves the switch, so an expired hybrid plan never reaches the
                    // socket send in default.
                    break;
                }
                // A hybrid plan that is still valid, and any unknown plan, also sends through the socket
            default:
                SmsObject smsObjectSocket = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode, dltTEID);
                new SendToSocket().execute(smsObjectSocket);
                if (unicode == 1) {
                    incrementTotalSMSCount(3);
                } else {
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(ResendNotifications.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                break;

            case SUBSCRIPTION_PLAN:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    smsMessage += " " + "RMARKS";

                    // The identifier picked follows the same reschedule or confirm split as the
                    // message text.
                    if (sourceActivity.equals("reschedule")) {
                        dltTEID = "1307161065187340575";
                    } else {
                        //confirm
                        dltTEID = "1307161064834272035";
                    }

                    SmsObject smsObject = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode, dltTEID);
                    new Msg91HTTPSend().execute(smsObject);
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        int messageLen = smsMessage.length();
                        if (messageLen <= 159) {
                            incrementTotalSMSCount(1);
                            decrementAvailableSMSCreditsCount(1);
                        } else {
                            incrementTotalSMSCount(2);
                            decrementAvailableSMSCreditsCount(2);
                        }
                    }
                    Toast.makeText(ResendNotifications.this, "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ResendNotifications.this, "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;

            // Every non-"IN" clinic lands here; unlike the plans above, no suffix is appended and
            // credits are untouched.
            case OWN_DEVICE:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {

                    Uri uri = Uri.parse("smsto:" + "+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                    i.putExtra("sms_body", smsMessage);
                    if (i.resolveActivity(this.getPackageManager()) != null) {
                        startActivity(i);
                    }
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                    }
                } else {
                    Toast.makeText(ResendNotifications.this, "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Adds to the local counter and writes smsCount together with lastUpdated in one
     * updateChildren call. No completion listener is attached, so the catch only sees synchronous
     * errors such as a null reference, and the listener then brings back the stored value.
     */
    private void incrementTotalSMSCount(int count) {
        try {
            Log.d(TAG, "SMS count before inc " + smsCount);
            smsCount = smsCount + count;
            Log.d(TAG, "SMS count after inc " + smsCount);
            Map<String, Object> profileMapValues = new HashMap<>();
            profileMapValues.put("smsCount", smsCount);
            profileMapValues.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(profileMapValues);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Total SMS count " + e);
        }
    }

    /**
     * Mirrors incrementTotalSMSCount for the creditsAvailable field, with the same single
     * updateChildren write and the same error handling.
     */
    private void decrementAvailableSMSCreditsCount(int count) {
        try {
            Log.d(TAG, "SMS count before dec " + mSMSCreditsAvailable);
            mSMSCreditsAvailable = mSMSCreditsAvailable - count;
            Log.d(TAG, "SMS count after dec " + mSMSCreditsAvailable);
            Map<String, Object> profileMapValues = new HashMap<>();
            profileMapValues.put("creditsAvailable", mSMSCreditsAvailable);
            profileMapValues.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(profileMapValues);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Available SMS Credits " + e);
        }
    }

    /**
     * Builds the event end as start plus 15 minutes, so a 10:00 appointment runs to 10:15. show()
     * does not block, so the click handler goes on to the WhatsApp sender while this dialog is
     * still open. The dialog cannot be dismissed by tapping outside: NO returns to MainActivity
     * with CLEAR_TOP and finishes this screen, and OKAY opens the calendar insert screen.
     */
    private void sendEventNotification() {
        Calendar endTime = (Calendar) myCalendar.clone();
        endTime.add(Calendar.MINUTE, 15);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Send appointment reminder as an Event to Patient?");
        builder.setCancelable(false);

        builder.setNegativeButton("NO", (dialog, which) -> {
            Intent intent = new Intent(ResendNotifications.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        builder.setPositiveButton("OKAY", (dialog, which) -> {

            // The event description uses the full patient name, not the 20-character cut used in
            // SMS texts.
            String eventMessage = "Dear " + patientName + ",";
            if (sourceActivity.equals("reschedule")) {
                eventMessage += "\n\nYour appointment has been re-scheduled.";
            } else {
                eventMessage += "\n\nYour appointment has been confirmed.";
            }
            eventMessage += "\n\nIf you want to RE-SCHEDULE or CANCEL the appointment, please contact the clinic.";
            eventMessage += "\n\nThank you!\n" + clinicName;
            eventMessage += "\nContact No. " + clinicMobile + "\n" + clinicWebsite;

            String eventLocation = clinicName + "\n" + clinicAddress;
            // The patient email travels as Intent.EXTRA_EMAIL, which the calendar insert screen
            // takes as its invitee list.
            Intent eventIntent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, myCalendar.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, "Doctor Appointment!")
                    .putExtra(CalendarContract.Events.DESCRIPTION, eventMessage)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                    .putExtra(Intent.EXTRA_EMAIL, patientEmail);

            // With no app able to handle the insert, nothing is launched and the user stays on
            // this screen.
            if (eventIntent.resolveActivity(this.getPackageManager()) != null) {
                startActivityForResult(eventIntent, EVENT_REQUEST);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so a saved event and a cancelled one both lead back to
        // MainActivity.
        if (requestCode == EVENT_REQUEST) {
            Intent intent = new Intent(ResendNotifications.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Applies to every plan: only the end date is checked, not mAccountType. Non-blank optional
     * clinic fields are added on their own lines, and Uri.encode percent-encodes the text,
     * newlines included, for the query string. The wa.me number is the country code followed by
     * the zero-stripped mobile, with no "+". The resolve check runs on the inner VIEW intent,
     * while the chooser wrapping it is what gets started.
     */
    private void sendWhatsAppNotification() {
        if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
            String recipientMobile = patientMobile.replaceAll("^0+(?!$)", "");

            String whatsAppMessage = smsMessage;

            if (clinicWebsite != null && !clinicWebsite.trim().equals("")) {
                whatsAppMessage += "\n" + "Website: " + clinicWebsite;
            }

            if (clinicLocation != null && !clinicLocation.trim().equals("")) {
                whatsAppMessage += "\n" + "Location: " + clinicLocation;
            }

            if (clinicPaymentLink != null && !clinicPaymentLink.trim().equals("")) {
                whatsAppMessage += "\n" + "UPI id/Payment Link: " + clinicPaymentLink;
            }

            if (clinicWhatsAppNote != null && !clinicWhatsAppNote.trim().equals("")) {
                whatsAppMessage += "\n" + "Note: " + clinicWhatsAppNote;
            }

            String whatsAppUrl = "https://wa.me/" + clinicCountryCode + recipientMobile + "?text=" + Uri.encode(whatsAppMessage);
            Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
            whatsAppIntent.setData(Uri.parse(whatsAppUrl));

            Intent waIntent = Intent.createChooser(whatsAppIntent, getResources().getString(R.string.chooser_title));

            if (whatsAppIntent.resolveActivity(this.getPackageManager()) != null) {
                startActivity(waIntent);
            } else {
                Toast.makeText(this, "WhatsApp not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is attached only in onCreate, so after a pause (for example while the
        // calendar or WhatsApp is open) the profile fields keep their last loaded values and the
        // local counters are no longer refreshed from the database.
        try {
            if (profileListener != null) {
                mDatabaseRefProfile.removeEventListener(profileListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method " + e);
        }
    }

    //Snackbar to inform user of no internet connection
    private void showSnackBar() {
        // Anchored on the root layout so it shows at the bottom of this screen.
        Snackbar.make(resendNotificationsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
