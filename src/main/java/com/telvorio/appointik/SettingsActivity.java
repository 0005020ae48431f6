/*
 * Shows the signed-in account and the clinic profile stored under users/<uid>/profile in Firebase
 * Realtime Database, and writes notification flags back to that same node when the switches
 * change. onCreate binds the views, builds the two database references, starts addUserInfo to
 * record a loggedInUserInfo entry once an FCM token arrives, and builds the profile listener. That
 * listener is attached in onResume and removed in onPause, so the clinic views refresh on each
 * resume and on each remote change while the screen is visible. The listener caches clinic fields
 * in members that the switch handlers and the Edit menu action read later. Each link starts
 * another screen and passes a "source" extra.
 */
package com.telvorio.appointik;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telvorio.appointik.models.LoggedInUser;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.utils.ImageActivity;
import com.telvorio.appointik.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Log tag shared by every Log call in this activity.
     */
    private static final String TAG = "Settings Activity";

    /**
     * Anchor view for the no-internet Snackbar; it is assigned before the connectivity check in
     * onCreate because showSnackBar needs it.
     */
    private LinearLayout settingsLayout;

    // Display user information from Firebase
    private String userDisplayName;
    /**
     * Together with userDisplayName, this is shown in the header and also copied into the
     * LoggedInUser record that addUserInfo writes.
     */
    private String userEmail;
    private Uri userPhotoUrl;
    /**
     * Read once in onCreate; the header views are filled only when it is non-null.
     */
    private FirebaseUser signedInUser;
    private TextView mSMSLanguageTextView;
    private TextView mSMSCountTextView;
    private TextView mSMSAvailableTextView;
    private TextView mAppointmentCountTextView;
    private TextView mPatientCountTextView;
    private TextView mProfileLastUpdatedTextView;
    private TextView mProfileAlertTextView;
    private TextView mClinicPlanView;
    private TextView mPlanValidityView;
    private TextView mNameTextView;
    private TextView mFieldOfMedicineView;
    private TextView mAddressTextView;
    private TextView mCountryTextView;
    private TextView mMobileTextView;
    private TextView mEmailTextView;
    private TextView mWebsiteTextView;
    private TextView mFootnoteTV;

    /**
     * Clinic fields are filled by profileListener on each snapshot. The switch handlers
     * (clinicMobile, clinicEmail) and onOptionsItemSelected read them, so they stay null until the
     * first profile arrives.
     */
    private String clinicName;
    private String clinicFieldOfMedicine;
    private String clinicAddress;
    private String clinicCountry;
    private String clinicMobile;
    private String clinicEmail;
    private String clinicWebsite;
    private String clinicLocation;
    private String clinicPaymentLink;
    private String clinicWhatsAppNote;
    private String clinicFootnote;
    private String smsLanguage;
    private String logoUrl;
    /**
     * Only displayed; nothing here writes it back.
     */
    private int smsCount;
    /**
     * Defaults to 0, which equals FREE_PLAN, until a profile loads. It is passed as the int "plan"
     * extra to the edit screen.
     */
    private int clinicPlan;

    private Switch smsSwitch;
    private Switch eventSwitch;
    private Switch whatsAppSwitch;
    private Switch prescriptionHeaderSW;

    /**
     * These hold the last value a switch handler wrote to the profile node, using the
     * SMS_/EVENT_/WHATSAPP_ codes below.
     */
    private int smsNotify;
    private int eventNotify;
    private int whatsAppNotify;

    /**
     * Compared with NetworkChangeReceiver.internetStatus; only INTERNET_NOT_CONNECTED is checked
     * in this class.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    /**
     * Plan codes matched against Profile.getPlan(). They can serve as case labels because they are
     * final ints initialised with literals. Any stored plan value outside 0 to 4 falls to the
     * default branch.
     */
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;

    /**
     * Values written as the "sms", "event" and "whatsApp" children of the profile node, and
     * compared with the profile getters to set the switches.
     */
    private final int SMS_OFF = 0;
    private final int SMS_ON = 1;
    private final int EVENT_OFF = 0;
    private final int EVENT_ON = 1;
    private final int WHATSAPP_OFF = 0;
    private final int WHATSAPP_ON = 1;

    /**
     * Captured once in onCreate, so the "now" bound used for expiry checks does not move while the
     * activity lives, even when the listener fires much later.
     */
    private Calendar currentCalendar;
    /**
     * Equals the creation time plus 20 days; it is the upper, exclusive bound of the "expiring
     * soon" window.
     */
    private Calendar planEndDateWarningCal;

    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Points at users/<uid>/profile. It is read through profileListener and written by the switch
     * handlers with updateChildren, which changes only the keys given.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * Points at loggedInUserInfo; addUserInfo writes one child per uid under it.
     */
    private DatabaseReference mUserDBRef;
    /**
     * Created in onCreate but attached only in onResume and detached in onPause, so it is never
     * registered twice.
     */
    private ValueEventListener profileListener;
    private String mUID;

    private Button mDoneButton;

    /**
     * Last FCM registration token fetched by addUserInfo.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        settingsLayout = findViewById(R.id.settings_layout);

        // Connectivity is checked once, at creation; later changes while the screen is open do not
        // show the Snackbar.
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            showSnackBar();
        }

        //  Show User Information

        signedInUser = FirebaseAuth.getInstance().getCurrentUser();

        // Check if user is signed in
        if (signedInUser != null) {
            // Name, email address, profile photo Url
            userDisplayName = signedInUser.getDisplayName();
            userEmail = signedInUser.getEmail();
            userPhotoUrl = signedInUser.getPhotoUrl();

            // Get if any information is available from user data set to Firebase
            for (UserInfo profile : signedInUser.getProviderData()) {
                // Values from the FirebaseUser itself take precedence; each provider entry fills
                // only fields that are still null, so the first provider with a value wins.
                // Example: user name null, providers [null, "A", "B"] gives "A".
                if (userDisplayName == null && profile.getDisplayName() != null) {
                    userDisplayName = profile.getDisplayName();
                }
                if (userPhotoUrl == null && profile.getPhotoUrl() != null) {
                    userPhotoUrl = profile.getPhotoUrl();
                }
                if (userEmail == null && profile.getEmail() != null) {
                    userEmail = profile.getEmail();
                }
            }

            // When no user is signed in this block is skipped and the header views keep their
            // layout text.
            TextView userNameTextView = findViewById(R.id.user_name_text_view);
            userNameTextView.setText(userDisplayName);

            TextView userEmailTextView = findViewById(R.id.user_email_view);
            userEmailTextView.setText(userEmail);

            // Glide loads the photo only when some URL was found; otherwise the ImageView keeps
            // its layout image.
            if (userPhotoUrl != null) {
                ImageView mProfilePic = findViewById(R.id.user_profile_image);
                Glide.with(this)
                        .load(userPhotoUrl)
                        .into(mProfilePic);
            }

        }

        //  Show Clinic Information

        mClinicPlanView = findViewById(R.id.clinic_plan_view);
        mPlanValidityView = findViewById(R.id.clinic_plan_validity_view);
        mNameTextView = findViewById(R.id.clinic_name);
        mFieldOfMedicineView = findViewById(R.id.clinic_field_of_medicine);
        mMobileTextView = findViewById(R.id.clinic_mobile);
        mAddressTextView = findViewById(R.id.clinic_address);
        mCountryTextView = findViewById(R.id.clinic_country);
        mEmailTextView = findViewById(R.id.clinic_email);
        mWebsiteTextView = findViewById(R.id.clinic_website);
        mFootnoteTV = findViewById(R.id.clinic_footnote);
        mSMSLanguageTextView = findViewById(R.id.sms_language);
        mSMSCountTextView = findViewById(R.id.clinic_sms_count);
        mSMSAvailableTextView = findViewById(R.id.clinic_sms_available);
        mAppointmentCountTextView = findViewById(R.id.dashboard_appointments_count);
        mPatientCountTextView = findViewById(R.id.dashboard_patients_count);
        mProfileLastUpdatedTextView = findViewById(R.id.dashboard_last_updated);
        mProfileAlertTextView = findViewById(R.id.clinic_profile_alert);
        smsSwitch = findViewById(R.id.sms_switch);
        eventSwitch = findViewById(R.id.event_switch);
        whatsAppSwitch = findViewById(R.id.whatsapp_switch);
        prescriptionHeaderSW = findViewById(R.id.pres_header_switch);
        mDoneButton = findViewById(R.id.done_button);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        try {
            // requireNonNull throws NullPointerException when nobody is signed in. The catch then
            // leaves both references unassigned, because mUserDBRef is set only after this line
            // succeeds.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("profile");
            mUserDBRef = mFirebaseDatabase.getReference().child("loggedInUserInfo");
        } catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference" + e);
        }

        // mUID must be set before addUserInfo runs, because the token callback builds the
        // LoggedInUser record from it.
        if (mFirebaseAuth.getCurrentUser() != null) {
            mUID = mFirebaseAuth.getCurrentUser().getUid();
        }

        addUserInfo();

        // Example window: with creation at day 0, an end date on day 19 is "expiring soon", one on
        // day 20 or later raises no date alert, and one before day 0 counts as expired.
        currentCalendar = Calendar.getInstance();
        planEndDateWarningCal = Calendar.getInstance();
        // Add 20 days to current date for the plan renewal alert
        planEndDateWarningCal.add(Calendar.DATE, 20); // 20 is number of days to add

        // Each call receives the whole profile node, so every view is rebuilt from the snapshot.
        // The alert view is never hidden in here; once a branch shows it, it stays visible on
        // later snapshots even if the condition clears.
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Get profile
                Profile mProfile = dataSnapshot.getValue(Profile.class);
                // getValue returns null when the node does not exist, which leads to the "update
                // clinic details" alert in the else branch.
                if (mProfile != null) {

                    clinicPlan = mProfile.getPlan();
                    clinicCountry = mProfile.getCountryNameCode();
                    logoUrl = mProfile.getLogoUrl();

                    // Each plan sets the plan label, the validity text and the SMS-available text.
                    // Several branches then set alert text; within one snapshot the last setText
                    // wins.
                    switch (clinicPlan) {
                        case FREE_PLAN:
                            mClinicPlanView.setText(R.string.plan_free);
                            mPlanValidityView.setText(R.string.validity_lifetime);
                            mSMSAvailableTextView.setText(R.string.sms_unlimited);
                            break;
                        case PAY_AS_YOU_GO_PLAN:
                            mClinicPlanView.setText(R.string.plan_payasyougo);
                            mSMSAvailableTextView.setText(String.format(Locale.US,"%d", mProfile.getCreditsAvailable()));
                            mSMSAvailableTextView.setTextColor(Color.RED);
                            // Credits of 1 to 99 give the low-credit alert and exactly 0 gives the
                            // out-of-credit alert; 100 or more gives no credit alert. In either
                            // case, a plan-date alert set below replaces that text.
                            if (mProfile.getCreditsAvailable() > 0 && mProfile.getCreditsAvailable() < 100) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Your SMS credits are LOW. Please buy credits.");
                            } else if (mProfile.getCreditsAvailable() == 0) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("You ran out of SMS credits. Please buy credits.");
                            }
                            // An end date of 0 or less is shown as lifetime validity and never
                            // triggers a date alert on this plan.
                            if (mProfile.getPlanEndDate() > 0) {
                                Calendar planEndDate = Calendar.getInstance();
                                planEndDate.setTimeInMillis(mProfile.getPlanEndDate());
                                // Renders a two-digit day, an English month abbreviation and a
                                // two-digit year, fixed to Locale.US so month names do not follow
                                // the device language.
                                SimpleDateFormat dateSimpleDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                                mPlanValidityView.setText(dateSimpleDateFormat.format(planEndDate.getTime()));
                                // Inside [now, now+20 days) means expiring soon; before now means
                                // expired. An end date exactly equal to creation time counts as
                                // expiring, not expired.
                                if (mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis() && mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis()) {
                                    mProfileAlertTextView.setVisibility(View.VISIBLE);
                                    mProfileAlertTextView.setText("Plan validity is expiring soon. Please renew.");
                                } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()) {
                                    mProfileAlertTextView.setVisibility(View.VISIBLE);
                                    mProfileAlertTextView.setText("Plan validity has expired. Please renew.");
                                }
                            } else {
                                mPlanValidityView.setText(R.string.validity_lifetime);
                            }
                            break;
                        case SUBSCRIPTION_PLAN:
                            mClinicPlanView.setText(R.string.plan_subscription);
                            Calendar planEndDate = Calendar.getInstance();
                            // Unlike pay-as-you-go, there is no check for a positive end date
                            // here. A stored 0 is formatted as the epoch and falls into the
                            // expired branch, since 0 is before now.
                            planEndDate.setTimeInMillis(mProfile.getPlanEndDate());
                            SimpleDateFormat dateSimpleDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                            mPlanValidityView.setText(dateSimpleDateFormat.format(planEndDate.getTime()));
                            mSMSAvailableTextView.setText(String.format(Locale.US,"%d", mProfile.getCreditsAvailable()));
                            mSMSAvailableTextView.setTextColor(Color.RED);
                            if (mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis() && mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis()) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Your subscription will be expiring soon. Please renew.");
                            } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Your subscription has expired. Please renew.");
                            }
                            break;
                        case OWN_DEVICE:
                            mClinicPlanView.setText(R.string.plan_own_device);
                            // Both SMS credit rows are hidden for this plan, and no credit alerts
                            // are evaluated; only the date checks below apply.
                            LinearLayout smsCreditsUsedView = findViewById(R.id.sms_credits_used_view);
                            smsCreditsUsedView.setVisibility(View.GONE);
                            LinearLayout smsAvailableView = findViewById(R.id.sms_available_view);
                            smsAvailableView.setVisibility(View.GONE);
                            Calendar deviceEndDate = Calendar.getInstance();
                            deviceEndDate.setTimeInMillis(mProfile.getPlanEndDate());
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                            mPlanValidityView.setText(simpleDateFormat.format(deviceEndDate.getTime()));
                            mSMSAvailableTextView.setText(R.string.sms_unlimited);
                            if (mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis() && mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis()) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Plan validity will be expiring soon. Please renew.");
                            } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Plan validity has expired. Please renew.");
                            }
                            break;
                        case HYBRID_PLAN4:
                            mClinicPlanView.setText(R.string.plan_hybrid4);
                            Calendar hybridPlanEndDate = Calendar.getInstance();
                            hybridPlanEndDate.setTimeInMillis(mProfile.getPlanEndDate());
                            SimpleDateFormat hybridDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                            mPlanValidityView.setText(hybridDateFormat.format(hybridPlanEndDate.getTime()));
                            mSMSAvailableTextView.setText(String.format(Locale.US,"%d", mProfile.getCreditsAvailable()));
                            mSMSAvailableTextView.setTextColor(Color.RED);
                            if (mProfile.getCreditsAvailable() > 0 && mProfile.getCreditsAvailable() < 100) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Your SMS credits are LOW. Please buy credits.");
                            } else if (mProfile.getCreditsAvailable() == 0) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("You ran out of SMS credits. Please buy credits.");
                            }
                            // Runs after the credit checks, so when credits are low and the plan
                            // is expired, only the expiry text remains visible.
                            if (mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis() && mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis()) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Your subscription will be expiring soon. Please renew.");
                            } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()) {
                                mProfileAlertTextView.setVisibility(View.VISIBLE);
                                mProfileAlertTextView.setText("Your subscription has expired. Please renew.");
                            }
                            break;
                        // Shows the plan label and credits only. The SMS-available colour and the
                        // alert view are left as they were.
                        default:
                            // Unknown plan is shown as pay as you go with lifetime validity
                            mClinicPlanView.setText(R.string.plan_payasyougo);
                            mPlanValidityView.setText(R.string.validity_lifetime);
                            mSMSAvailableTextView.setText(String.format(Locale.US,"%d", mProfile.getCreditsAvailable()));
                            break;
                    }
                    // The appointment count is the receipt number minus 100. Example: a receipt
                    // number of 145 displays 45.
                    mAppointmentCountTextView.setText(String.format(Locale.US,"%d", mProfile.getReceiptNumber() - 100));
                    mPatientCountTextView.setText(String.format(Locale.US,"%d", mProfile.getPatientCount()));
                    // Formatted with a 12-hour clock and an AM/PM marker. A lastUpdated of 0 is
                    // shown as the epoch.
                    long lastUpdated = mProfile.getLastUpdated();
                    Calendar updatedCalendar = Calendar.getInstance();
                    updatedCalendar.setTimeInMillis(lastUpdated);
                    SimpleDateFormat dateSimpleDateFormat = new SimpleDateFormat("dd MMM yy, hh:mm a", Locale.US);
                    mProfileLastUpdatedTextView.setText(dateSimpleDateFormat.format(updatedCalendar.getTime()));

                    mNameTextView.setText(mProfile.getProfileName());
                    // A null or empty field of medicine hides the view. Nothing in the listener
                    // makes it visible again if a later snapshot supplies a value.
                    if (mProfile.getFieldOfMedicine() != null) {
                        if (!mProfile.getFieldOfMedicine().equals("")) {
                            mFieldOfMedicineView.setText(mProfile.getFieldOfMedicine());
                        } else {
                            mFieldOfMedicineView.setVisibility(View.GONE);
                        }
                    } else {
                        mFieldOfMedicineView.setVisibility(View.GONE);
                    }

                    clinicName = mProfile.getProfileName();
                    clinicFieldOfMedicine = mProfile.getFieldOfMedicine();
                    clinicAddress = mProfile.getAddress();
                    clinicMobile = mProfile.getMobileNumber();
                    clinicEmail = mProfile.getEmail();
                    clinicWebsite = mProfile.getWebsite();
                    clinicLocation = mProfile.getLocationLink();
                    clinicPaymentLink = mProfile.getPaymentLink();
                    clinicWhatsAppNote = mProfile.getWhatsAppNote();
                    clinicFootnote = mProfile.getFootnote();

                    // The country code and number are joined as "+code number". Example: 44 and
                    // 12345 give "+44 12345". A null part appears as the text "null".
                    String mobile = "+" + mProfile.getCountryCode() + " " + mProfile.getMobileNumber();
                    mMobileTextView.setText(mobile);
                    mAddressTextView.setText(mProfile.getAddress());
                    mCountryTextView.setText(mProfile.getCountryName());
                    mEmailTextView.setText(mProfile.getEmail());
                    mWebsiteTextView.setText(mProfile.getWebsite());
                    // The footnote is shown only when non-empty. It is not hidden again if a later
                    // snapshot clears it.
                    if (mProfile.getFootnote() != null && !mProfile.getFootnote().isEmpty()) {
                        mFootnoteTV.setVisibility(View.VISIBLE);
                        mFootnoteTV.setText(mProfile.getFootnote());
                    }
                    mSMSLanguageTextView.setText(mProfile.getLang());
                    smsLanguage = mProfile.getLang();
                    smsCount = mProfile.getSmsCount();
                    mSMSCountTextView.setText(String.format(Locale.US,"%d", smsCount));
                    // setChecked fires the switch's change listener when the state differs. When a
                    // snapshot flips a switch, the handler runs and writes the same value back.
                    // That write triggers another snapshot, which changes no switch, so it stops
                    // there.
                    smsSwitch.setChecked(mProfile.getSMS() == SMS_ON);
                    eventSwitch.setChecked(mProfile.getEvent() == EVENT_ON);
                    whatsAppSwitch.setChecked(mProfile.getWhatsApp() == WHATSAPP_ON);
                    // Any stored value other than 1 leaves the header switch off.
                    prescriptionHeaderSW.setChecked(mProfile.getPrescriptionHeader() == 1);
                } else {
                    // Reached when the profile node is missing. The clinic views keep whatever
                    // they last showed.
                    mProfileAlertTextView.setVisibility(View.VISIBLE);
                    mProfileAlertTextView.setText("Alert!! Update clinic details using EDIT button. ");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Getting profile failed, log a message
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };

        // The "sms" key is written only when clinicMobile is non-null and not blank. While the
        // profile is not loaded (null), the toggle neither writes nor reverts. With a blank number
        // the switch is forced off, which re-enters this handler with selected false and again
        // writes nothing.
        smsSwitch.setOnCheckedChangeListener((compoundButton, selected) -> {
            if (selected) {
                smsNotify = SMS_ON;
            } else {
                smsNotify = SMS_OFF;
            }
            Map<String, Object> smsUpdate = new HashMap<>();
            smsUpdate.put("sms", smsNotify);
            if (clinicMobile != null) {
                if (clinicMobile.trim().equals("")) {
                    smsSwitch.setChecked(false);
                    Toast.makeText(this, "Clinic details are missing ... ", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        mDatabaseReference.updateChildren(smsUpdate);
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating SMS switch" + e);
                    }
                }
            }
        });
        // Same pattern as the SMS switch, but gated on the clinic email instead of the mobile
        // number.
        eventSwitch.setOnCheckedChangeListener((compoundButton, selected) -> {
            if (selected) {
                eventNotify = EVENT_ON;
            } else {
                eventNotify = EVENT_OFF;
            }
            Map<String, Object> eventUpdate = new HashMap<>();
            eventUpdate.put("event", eventNotify);
            if (clinicEmail != null) {
                if (clinicEmail.trim().equals("")) {
                    eventSwitch.setChecked(false);
                    Toast.makeText(this, "Clinic details are missing ... ", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        mDatabaseReference.updateChildren(eventUpdate);
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating Event switch" + e);
                    }
                }
            }
        });
        // Gated on clinicMobile, like the SMS switch, and writes the "whatsApp" key.
        whatsAppSwitch.setOnCheckedChangeListener((compoundButton, selected) -> {
            if (selected) {
                whatsAppNotify = WHATSAPP_ON;
            } else {
                whatsAppNotify = WHATSAPP_OFF;
            }
            Map<String, Object> whatsAppUpdate = new HashMap<>();
            whatsAppUpdate.put("whatsApp", whatsAppNotify);
            if (clinicMobile != null) {
                if (clinicMobile.trim().equals("")) {
                    whatsAppSwitch.setChecked(false);
                    Toast.makeText(this, "Clinic details are missing ... ", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        mDatabaseReference.updateChildren(whatsAppUpdate);
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating WhatsApp switch" + e);
                    }
                }
            }
        });
        // This switch has no clinic-detail check; every change writes 1 or 0 to
        // "prescriptionHeader".
        prescriptionHeaderSW.setOnCheckedChangeListener((compoundButton, selected) -> {
            int prescriptionHeader;
            if (selected) {
                prescriptionHeader = 1;
            } else {
                prescriptionHeader = 0;
            }
            Map<String, Object> prescriptionHeaderUpdate = new HashMap<>();
            prescriptionHeaderUpdate.put("prescriptionHeader", prescriptionHeader);
            // If the reference was never assigned in onCreate, the call throws and the catch only
            // logs it.
            try {
                mDatabaseReference.updateChildren(prescriptionHeaderUpdate);
            } catch (Exception e) {
                Log.d(TAG, "Error updating Prescription Header switch" + e);
            }
        });

        // Passes the cached logoUrl, which is null until a profile with a logo has loaded.
        TextView signatureLink = findViewById(R.id.signature_image);
        signatureLink.setOnClickListener(view -> {
            Intent intent = new Intent(SettingsActivity.this, ImageActivity.class);
            intent.putExtra("source", "logo");
            intent.putExtra("logourl", logoUrl);
            startActivity(intent);
            // Only this link finishes the settings screen, so it is not on the back stack when the
            // opened screen closes.
            finish();
        });

        // The list and time-slot links below each start their screen with source "settings" and
        // leave this activity running underneath.
        TextView timeSlotsLink = findViewById(R.id.time_slots_link);
        timeSlotsLink.setOnClickListener(view -> {
            Intent intent = new Intent(SettingsActivity.this, TimeSlots.class);
            intent.putExtra("source", "settings");
            startActivity(intent);
        });

        TextView addTimeSlotsLink = findViewById(R.id.add_time_slots_link);
        addTimeSlotsLink.setOnClickListener(view -> {
            Intent intent = new Intent(SettingsActivity.this, AddTimeSlots.class);
            intent.putExtra("source", "settings");
            startActivity(intent);
        });

        TextView reasonsLink = findViewById(R.id.frequent_reasons_link);
        reasonsLink.setOnClickListener(view -> {
            Intent reasonsIntent = new Intent(SettingsActivity.this, FrequentReasonsList.class);
            reasonsIntent.putExtra("source", "settings");
            startActivity(reasonsIntent);
        });

        TextView diagnosisLink = findViewById(R.id.frequent_diagnosis_link);
        diagnosisLink.setOnClickListener(view -> {
            Intent diagnosisIntent = new Intent(SettingsActivity.this, FrequentDiagnosisList.class);
            diagnosisIntent.putExtra("source", "settings");
            startActivity(diagnosisIntent);
        });

        TextView medicinesLink = findViewById(R.id.frequent_medicines_link);
        medicinesLink.setOnClickListener(view -> {
            Intent medicinesIntent = new Intent(SettingsActivity.this, FrequentMedicinesList.class);
            medicinesIntent.putExtra("source", "settings");
            startActivity(medicinesIntent);
        });

        TextView treatmentsLink = findViewById(R.id.frequent_treatments_link);
        treatmentsLink.setOnClickListener(view -> {
            Intent treatmentsIntent = new Intent(SettingsActivity.this, FrequentTreatmentsList.class);
            treatmentsIntent.putExtra("source", "settings");
            startActivity(treatmentsIntent);
        });

        TextView investigationsLink = findViewById(R.id.frequent_investigations_link);
        investigationsLink.setOnClickListener(view -> {
            Intent investigationsIntent = new Intent(SettingsActivity.this, FrequentInvestigationsList.class);
            investigationsIntent.putExtra("source", "settings");
            startActivity(investigationsIntent);
        });

        TextView instructionsLink = findViewById(R.id.frequent_instructions_link);
        instructionsLink.setOnClickListener(view -> {
            Intent instructionsIntent = new Intent(SettingsActivity.this, FrequentInstructionsList.class);
            instructionsIntent.putExtra("source", "settings");
            startActivity(instructionsIntent);
        });

        TextView playStoreLink = findViewById(R.id.playstore_link);
        playStoreLink.setOnClickListener(view -> {
            // The market: scheme is opened with this app's own package name, so the store opens on
            // this app's listing.
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(appStoreIntent);
            } catch (ActivityNotFoundException e) {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // market: URI; the user then sees a toast instead of a crash.
                Toast.makeText(this, " Unable to find Play Store app", Toast.LENGTH_LONG).show();
            }
        });

        // Closes the screen without saving anything; the switches have already written their
        // values as they changed.
        mDoneButton.setOnClickListener(view -> finish());
    }

    /**
     * Reads three strings from the default SharedPreferences, each defaulting to "", and builds
     * the chat link by appending the country code and mobile directly after the prefix, with no
     * plus or space. Example: "44" and "12345" give a link ending in 4412345.
     */
    private void addUserInfo() {

        String countryCode = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("countrycode", "");
        String mobile = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("clinicmobile", "");
        String regDate = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("registrationdate", "");
        String chatLink = "https://wa.me/" + countryCode + mobile;

        // Fetch existing Firebase token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch only logs; no loggedInUserInfo record is written
                        // for this visit.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        token = task.getResult();
                        // The record is built inside the callback because the token is only known
                        // here. The other fields come from values captured in onCreate before this
                        // asynchronous call completes.
                        if (token != null) {

                            LoggedInUser loggedInUser = new LoggedInUser(mUID, userDisplayName, userEmail, token, mobile, chatLink, regDate);

                            try {
                                // Create new logged in user record in Firebase DB. This will overwrite any existing data
                                mUserDBRef.child(mUID).setValue(loggedInUser);
                            } catch (Exception e) {
                                Log.d(TAG, "Error creating Logged in user record --->  " + e);
                            }
                        }
                    }
                });
    }

    @Override
    public void onPause() {
        // Remove value event listener
        super.onPause();
        // Paired with onResume so the listener stops updating views while the screen is not in the
        // foreground.
        if (profileListener != null) {
            try {
                // Throws if the reference was never assigned; the failure is logged and reported
                // with a toast.
                mDatabaseReference.removeEventListener(profileListener);
            } catch (Exception e) {
                Log.d(TAG, "Error removing event listener " + e);
                Toast.makeText(this.getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        // Add value event listener
        super.onResume();
        try {
            // Firebase delivers the current value to a newly added listener, so the profile views
            // are filled on every resume, not only on later remote changes.
            mDatabaseReference.addValueEventListener(profileListener);
        } catch (Exception e) {
            Log.d(TAG, "Error initializing Clinic Profile "+ e);
            Toast.makeText(this.getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
        }
    }

    // Implement Edit menu on the top

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        // Returning true makes the inflated edit menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The intent is filled from the fields cached by the last profile snapshot; until one
        // arrives they are null, and clinicPlan is 0.
        if (id == R.id.action_edit) {
            Intent profileEditIntent = new Intent(SettingsActivity.this, ProfileEdit.class);
            // The alert is hidden as soon as Edit is tapped, even when the edit screen is not
            // started; the next snapshot may show it again.
            mProfileAlertTextView.setVisibility(View.GONE);
            profileEditIntent.putExtra("source", "foredit");
            profileEditIntent.putExtra("plan", clinicPlan);
            profileEditIntent.putExtra("name", clinicName);
            profileEditIntent.putExtra("fieldofmedicine", clinicFieldOfMedicine);
            profileEditIntent.putExtra("address", clinicAddress);
            profileEditIntent.putExtra("country", clinicCountry);
            profileEditIntent.putExtra("mobile", clinicMobile);
            profileEditIntent.putExtra("email", clinicEmail);
            profileEditIntent.putExtra("website", clinicWebsite);
            profileEditIntent.putExtra("location", clinicLocation);
            profileEditIntent.putExtra("paymentlink", clinicPaymentLink);
            profileEditIntent.putExtra("whatsappnote", clinicWhatsAppNote);
            profileEditIntent.putExtra("footnote", clinicFootnote);
            profileEditIntent.putExtra("smslanguage", smsLanguage);
            // The edit screen opens only after a profile with a name has loaded. Otherwise the tap
            // is consumed and nothing else happens.
            if (clinicName != null) {
                startActivity(profileEditIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSnackBar() {
        // Uses settingsLayout as the anchor, so this may only be called after that view has been
        // looked up in onCreate.
        Snackbar.make(settingsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }

}
