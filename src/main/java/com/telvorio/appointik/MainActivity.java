/*
 * Hosts the main tabbed screen and drives first-run setup from the signed-in user's profile node
 * in the Firebase Realtime Database. onCreate turns on disk persistence once per process, builds
 * the pager and tabs, and prepares the database references and the profile listener. onResume
 * attaches that listener and onPause detaches it. A missing profile triggers the default profile,
 * a logged-in-user record, a sample web request and a welcome email. A profile with a blank name
 * sends the user to ProfileEdit, and a complete profile has a few fields cached in default
 * SharedPreferences.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telvorio.appointik.fragments.SimpleFragmentPagerAdapter;
import com.telvorio.appointik.models.EmailObject;
import com.telvorio.appointik.models.LoggedInUser;
import com.telvorio.appointik.models.Profile;
import com.telvorio.appointik.models.WebRequest;
import com.telvorio.appointik.utils.NetworkChangeReceiver;
import com.telvorio.appointik.utils.NetworkUtil;
import com.telvorio.appointik.utils.SendEmail;

import java.util.Calendar;

/**
 * Only one listener is registered at a time: it is attached in onResume and removed in onPause,
 * and every profile callback runs on this activity's fields.
 */
public class MainActivity extends AppCompatActivity {

    // Constants
    private static final String TAG = "MainActivity";

    public static final String ANONYMOUS = "anonymous";
    private static final int RC_SIGN_IN = 1;

    private final int INTERNET_NO = 0;
    private final int INTERNET_YES = 1;
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;
    private final int FREE_SMS_CREDITS = 100;

    private final String DEFAULT_COUNTRY_NAME = "India";
    private final String DEFAULT_COUNTRY_NAME_CODE = "in";
    private final String DEFAULT_COUNTRY_CODE = "91";
    private final String DEFAULT_CURRENCY = "INR";
    private final String DEFAULT_CURRENCY_SYMBOL = "\u20B9";

    private final int SMS_OFF = 0;
    private final int SMS_ON = 1;
    private final int EVENT_OFF = 0;
    private final int EVENT_ON = 1;
    private final int WHATSAPP_OFF = 0;
    private final int WHATSAPP_ON = 1;

    private String mUsername;
    private String mUID;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;

    private DatabaseReference mDatabaseRefProfile;
    private ValueEventListener profileListener;

    private DatabaseReference mWRDatabaseRef;

    private DatabaseReference mUserDBRef;

    private String userDisplayName;
    private String userEmail;
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    private FirebaseUser signedInUser;

    private long clinicRegisteredDate;
    private long planEndDate;
    private long profileLastUpdated;
    private long profileRegistrationDate;

    private String profileCountryCode;
    private String profileClinicMobile;
    private String profileMovedToFirestore;

    private Calendar myCalendar;
    private Calendar planEndDateCal;

    private String token;

    Snackbar mSnackbar;
    /**
     * Static, so it keeps its value across activity re-creation for the life of the process;
     * setPersistenceEnabled is therefore attempted only on the first onCreate.
     */
    static boolean calledAlready;
    /**
     * Static, so other classes can reach the current root layout, for example as a Snackbar
     * anchor; each onCreate replaces it.
     */
    public static LinearLayout mainLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stores the connectivity status at creation in a static field; onResume compares it with
        // INTERNET_NO (0) to decide whether to warn.
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(this);

        mFirebaseAuth = FirebaseAuth.getInstance();
        if (mFirebaseAuth.getCurrentUser() != null) {
            mUID = mFirebaseAuth.getCurrentUser().getUid();
        }

        // Firebase accepts setPersistenceEnabled only before the database instance is first used,
        // so it is not called again once the flag is set; a failure here is reported and setup
        // continues.
        if (!calledAlready) {
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            try {
                mFirebaseDatabase.setPersistenceEnabled(true);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                Log.d(TAG, "Error while setting setPersistenceEnabled to true " + e);
            }
            calledAlready = true;
        } else {
            mFirebaseDatabase = FirebaseDatabase.getInstance();
        }

        mainLayout = findViewById(R.id.main_layout);

        // Get the view pager
        ViewPager viewPager = findViewById(R.id.viewpager);

        // Create an adapter that knows which fragment should be shown on each page
        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());

        // Set the adapter onto the view pager
        viewPager.setAdapter(adapter);

        // Find the tab layout that shows the tabs
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);

        // Connect the tab layout with the view pager. This will
        //   1. Update the tab layout when the view pager is swiped
        //   2. Update the view pager when a tab is selected
        //   3. Set the tabs names from the view pager adapter's titles
        tabLayout.setupWithViewPager(viewPager);

        // Created once and reused, so onBackPressed can check whether this same Snackbar is still
        // on screen.
        mSnackbar = Snackbar.make(mainLayout, R.string.press_back_again, Snackbar.LENGTH_SHORT);
        try {
            // The profile path is users/<uid>/profile; mUID was read from the current user above.
            // Any failure while building these references is caught and only reported, and the
            // references keep their previous values.
            mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").child(mUID).child("profile");
            mWRDatabaseRef = mFirebaseDatabase.getReference().child("patientInfoWeb");
            mUserDBRef = mFirebaseDatabase.getReference().child("loggedInUserInfo");
        } catch(Exception e){
            Log.d(TAG, "Error while setting DB reference " + e);
            Toast.makeText(getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }

        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue returns null when the node does not exist yet, which is how a brand-new
                // account is recognised.
                Profile profile = dataSnapshot.getValue(Profile.class);
                if(profile == null) {
                    // Order matters: initializeClinicProfile sets userDisplayName, userEmail and
                    // clinicRegisteredDate, which the next three calls read. Writing the profile
                    // to this same node fires onDataChange again with an empty profile name, so a
                    // later callback goes to setupPractice.
                    initializeClinicProfile();
                    addUserInfo();
                    addSampleWebRequest();
                    sendWelcomeEmail();
                } else if (profile.getProfileName() == null || profile.getProfileName().trim().equals("")) {
                    setupPractice();
                } else {
                    profileCountryCode = profile.getCountryCode();
                    profileClinicMobile = profile.getMobileNumber();
                    profileMovedToFirestore = profile.getMovedToFirestore();
                    profileRegistrationDate = profile.getRegistrationDate();
                    // The registration time in milliseconds is stored as a string, like the other
                    // cached values; readers must parse it back to a long.
                    String pRegistrationDate = Long.toString(profileRegistrationDate);
                    SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = sh.edit();
                    editor.putString("countrycode", profileCountryCode);
                    editor.putString("clinicmobile", profileClinicMobile);
                    editor.putString("movedtofirestore", profileMovedToFirestore);
                    editor.putString("registrationdate", pRegistrationDate);
                    // apply writes asynchronously and overwrites the four keys on every profile
                    // change, so the cache follows the latest profile received.
                    editor.apply();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Profile failed, log a message
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };

    }

    /**
     * Builds and writes the default profile for a new account. Registration and last-updated times
     * are the same "now", and the plan end is one calendar month later.
     */
    private void initializeClinicProfile() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        signedInUser = firebaseAuth.getCurrentUser();
        if (signedInUser != null) {
            // User is signed in
            userDisplayName = signedInUser.getDisplayName();
            userEmail = signedInUser.getEmail();
            // Each name or email is taken from the first provider entry that has one, because a
            // field is assigned only while it is still null. If no user is signed in, both stay at
            // their previous values, possibly null.
            for (UserInfo profile : signedInUser.getProviderData()) {
                // Fall back to the provider's name and email address
                if(userDisplayName == null){
                    userDisplayName = profile.getDisplayName();
                }
                if(userEmail == null){
                    userEmail = profile.getEmail();
                }
            }
        }

        myCalendar = Calendar.getInstance();
        clinicRegisteredDate = myCalendar.getTimeInMillis();
        profileLastUpdated = myCalendar.getTimeInMillis();

        planEndDateCal = Calendar.getInstance();
        // Calendar.add clamps to the end of a shorter month: a registration on 31 January ends on
        // 28 or 29 February.
        planEndDateCal.add(Calendar.MONTH, 1);
        planEndDate = planEndDateCal.getTimeInMillis();
        // Defaults include 100 free SMS credits, a zero SMS count, plan value 3, receipt numbering
        // starting at 100, and the India country, dialing code, currency and symbol. profileName
        // is empty so the next profile callback opens ProfileEdit.
        Profile profile = new Profile(userDisplayName,  // String userName,
                userEmail,      // String userEmail,
                clinicRegisteredDate, // long registrationDate,
                profileLastUpdated, // long lastUpdated,
                planEndDate,        // long planEndDate,
                "",     // String profileName,
                " ",     // String fieldOfMedicine,
                DEFAULT_COUNTRY_NAME,     // String address,
                DEFAULT_COUNTRY_NAME,     // String countryName,
                DEFAULT_COUNTRY_NAME_CODE,     // String countryNameCode,
                DEFAULT_COUNTRY_CODE,     // String countryCode,
                "",     // String mobileNumber,
                userEmail,     // String email,
                "www.clinic-app.example",     // String website,
                "",     // String locationLink,
                "",     // String paymentLink,
                "",     // String whatsAppNote,
                SMS_ON,     // int sms,
                EVENT_OFF,     // int event,
                WHATSAPP_ON,     // int whatsapp,
                1,     // int prescriptionHeader,
                0,     // int smsCount,
                FREE_SMS_CREDITS,     // int creditsAvailable,
                3,     // int plan,
                100,     // int receiptNumber,
                0,     // int patientCount,
                DEFAULT_CURRENCY,     // String currency,
                DEFAULT_CURRENCY_SYMBOL, // String currencySymbol,
                " ",   // String lang,
                "RMARKS",        // String smsid,
                "",        // String logoUrl,
                "",     // String footnote,
                "N"        // String movedToFirestore
        );
        try {
            // setValue replaces the whole profile node. The toast is shown as soon as the call
            // returns, without waiting for the write to complete on the server.
            mDatabaseRefProfile.setValue(profile);
            Toast.makeText(getApplicationContext(), "Profile created with the default values!", Toast.LENGTH_LONG).show();
        } catch(Exception e){
            Log.d(TAG, "Error initializing Clinic Profile " + e);
            Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fetches the FCM registration token asynchronously and stores a LoggedInUser record keyed by
     * the uid. It reads mUID, userDisplayName and userEmail when the callback runs, not when it is
     * requested.
     */
    private void addUserInfo() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // When the token fetch fails, nothing is written and the failure is only
                        // logged.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        token = task.getResult();

                        if(token != null) {
                            // Add the new info in the Database
                            LoggedInUser loggedInUser = new LoggedInUser(
                                    mUID,
                                    userDisplayName,
                                    userEmail,
                                    token,
                                    "",
                                    "",
                                    "");
                            try {
                                // Keyed by uid under loggedInUserInfo, so a repeat call overwrites
                                // the earlier record, including the token.
                                mUserDBRef.child(mUID).setValue(loggedInUser);
                            } catch (Exception e) {
                                Log.d(TAG, "Error creating Logged in user record --->  " + e);
                            }
                        }
                    }
                });

    }

    /**
     * Writes one demo web request for a new account, keyed from the registration time plus the
     * first letter of the email. For example, 1700000000000 and an email starting with "a" give
     * "wrKey1700000000000a".
     */
    private void addSampleWebRequest() {
        // An account without an email address (phone sign-in) leaves the key's last letter out.
        String key = "wrKey" + clinicRegisteredDate + (TextUtils.isEmpty(userEmail) ? "" : String.valueOf(userEmail.charAt(0)));
        // The request's time and creation time both equal the registration time, and the account
        // email is stored as its appointik id.
        WebRequest webRequest = new WebRequest(key,     // String key,
                userEmail,     // String appointikID,
                "Demo Patient",     // String name,
                "9999999999",     // String mobile,
                "demo.patient@mail.example",     // String email,
                "Female",     // String gender,
                18,     // double age,
                "Date and Time",     // String date,
                clinicRegisteredDate,     // long timeInMillis,
                "No",     // String onlineConsultation,
                "Sample appointment reason.\n\nContact us for a FREE custom web portal for your clinic.",     // String reason,
                clinicRegisteredDate // long createdDateTime
        );
        try {
            // setValue under patientInfoWeb/<key> replaces any earlier entry with the same key.
            mWRDatabaseRef.child(key).setValue(webRequest);
        } catch (Exception e) {
            Log.d(TAG, "Error creating sample web request --->  " + e);
        }

    }

    /**
     * Hands a welcome message for the new user's name and email to SendEmail; nothing here
     * observes whether it was sent.
     */
    private void sendWelcomeEmail() {
        EmailObject emailObject = new EmailObject(
                "Welcome Message",     // String message,
                "",     // String mobile,
                userDisplayName,     // String toName,
                userEmail     // String toEmailID
        );

        SendEmail sendEmail = new SendEmail();
        sendEmail.execute(emailObject);
    }

    /**
     * Opens ProfileEdit with source "firsttime" and the display name. finish removes this
     * activity, so going back from ProfileEdit does not return here.
     */
    private void setupPractice() {
        Intent profileEditIntent = new Intent(MainActivity.this, ProfileEdit.class);
        profileEditIntent.putExtra("source", "firsttime");
        profileEditIntent.putExtra("username", userDisplayName);
        startActivity(profileEditIntent);
        finish();
    }

    /**
     * Uses the shared mainLayout as the anchor, so it relies on onCreate having set it.
     */
    private void showSnackBar() {
        Snackbar.make(mainLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile listener is attached on every resume, and onPause detaches it.
        try {
            mDatabaseRefProfile.addValueEventListener(profileListener);
        } catch (Exception e) {
            Log.d(TAG, "Error while adding ValueEventListener " + e);
        }
        // The warning shows only for status 0; both the Wi-Fi (1) and mobile (2) values skip it.
        if (NetworkChangeReceiver.internetStatus == INTERNET_NO) {
            showSnackBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here stops profile callbacks, including the navigation in setupPractice, while
        // the activity is not in the foreground; onResume attaches the listener again.
        try {
            // The null check guards the listener object. A reference that failed to build in
            // onCreate raises inside the try and is only logged.
            if (profileListener != null) {
                mDatabaseRefProfile.removeEventListener(profileListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method" + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu options from the res/menu/main_menu.xml file.
        // This adds menu items to the app bar.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Figure out which menu item was clicked by using getItemId()
        int id = item.getItemId();
        Intent intent;
        // Each handled item starts its screen or intent and returns true to consume the click;
        // unknown ids fall through to the superclass.
        switch (id) {
            case R.id.quick_appointment:
                startActivity(new Intent(this, QuickAppointment.class));
                return true;
            case R.id.action_custom_messages:
                startActivity(new Intent(this, CustomMessages.class));
                return true;
            case R.id.action_labwork:
                startActivity(new Intent(this, LabWorkList.class));
                return true;
            case R.id.action_reports:
                startActivity(new Intent(this, Reports.class));
                return true;
            case R.id.action_web_requests:
                startActivity(new Intent(this, WebRequests.class));
                return true;
            case R.id.action_utils:
                startActivity(new Intent(this, AppointikUtils.class));
                return true;
            case R.id.action_privacy:
                // Opens the privacy page in whatever app handles web links.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.clinic-app.example/privacy.html"));
                startActivity(intent);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_whatsapp:
                // Opens a WhatsApp chat link with a prefilled message starting "My name is ".
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/910000000000?text=My name is "));
                startActivity(intent);
                return true;
            case R.id.action_share:
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Sharing Appointik URL");
                String shareBody = "https://play.google.com/store/apps/details?id=com.telvorio.appointik&hl=en";
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // Verify that the intent will resolve to an activity
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(intent, "Share Appointik URL"));
                }
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, Help.class));
                return true;
            // Sign-out is asynchronous; the screen changes only in the completion callback, which
            // runs even when sign-out fails, since task success is not checked.
            case R.id.sign_out_menu:
                // Sign out of the above Firebase app
                AuthUI.getInstance().signOut(this)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Show a Toast notification
                                Toast.makeText(MainActivity.this, "You are signed out",
                                        Toast.LENGTH_SHORT).show();
                                // Take the user back to LandingPage
                                Intent intent = new Intent(MainActivity.this, LandingPage.class);
                                // Set the flags as the back button should not return to this screen
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // Finishing after starting LandingPage keeps this screen out of
                                // the back stack even if the flags do not clear it.
                                finish();
                            }
                        });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back must be pressed twice: the first press shows the "press back again" Snackbar, and a
        // second press while it is still visible performs the normal back action.
        if (mSnackbar.isShown()) {
            super.onBackPressed();
        } else {
            mSnackbar.show();
        }
    }
}
