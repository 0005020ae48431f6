/*
 * Lets a clinic pick one of four message templates, a send date and a time, and passes them on to
 * the patient picker. onCreate finds the signed-in user's profile node, wires up the pickers and
 * buttons, and starts a live listener. That listener fills the clinic fields and draws the preview
 * texts. Every button handler reads the date and time fields, refreshes the channel flags through
 * getNotificationFlags, and starts SelectPatient with a source tag naming the template plus the
 * clinic details that template needs. myCalendar is the one state behind both pickers and both
 * text fields, and onPause detaches the profile listener.
 */
package com.telvorio.appointik;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Profile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class CustomMessages extends AppCompatActivity {

    private static final String TAG = "CustomMessages";
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;

    private int plan;
    /**
     * Filled from the profile in onDataChange; clinicName stays null until then, and the button
     * handlers refuse to navigate while it is null or empty.
     */
    private String clinicName;
    private String clinicMobile;
    private String clinicWebsite;
    private String clinicLocation;
    private String mLanguage;

    private EditText template1Date;
    private EditText template1Time;
    private EditText template3Text;

    private CheckBox mSMSNotification;
    private CheckBox mWhatsAppNotification;

    /**
     * Each holds either "required" or the empty string, as set by getNotificationFlags just before
     * a handler copies them into the intent.
     */
    private String notificationWhatsApp;
    private String notificationSMS;

    private Button template1Button;
    private Button template2Button;
    private Button template3Button;
    private Button template4Button;

    /**
     * One calendar backs both pickers: the date listener changes only year, month and day, the
     * time listener only hour and minute, so picking one keeps the other.
     */
    private Calendar myCalendar;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseRefProfile;
    private ValueEventListener profileListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_custom_message);

        /*
         * Firebase Initialization
         * */
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        DatabaseReference userRef = mFirebaseDatabase.getReference().child("users");
        FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();

        // A signed-in user is a precondition here; with none this throws NullPointerException out
        // of onCreate, before any view is wired.
        Objects.requireNonNull(mFirebaseUser);
        String userID = mFirebaseUser.getUid();
        // The profile is read from the users node, then the user's uid, then profile.
        mDatabaseRefProfile = userRef.child(userID).child("profile");

        template1Date = findViewById(R.id.template1_date);
        template1Time = findViewById(R.id.template1_time);

        template1Button = findViewById(R.id.template1_button);
        template2Button = findViewById(R.id.template2_button);
        template3Text = findViewById(R.id.template3);
        template3Button = findViewById(R.id.template3_button);
        template4Button = findViewById(R.id.template4_button);

        /*
        * Checkboxes
        * */
        mSMSNotification = findViewById(R.id.cm_sms_checkbox);
        mWhatsAppNotification = findViewById(R.id.cm_whatsapp_checkbox);

        // Starts at the current moment, so before any picking the fields show now.
        myCalendar = Calendar.getInstance();

        // The listener's callback arrives later and touches only the template texts and buttons,
        // never the date and time fields filled next.
        loadProfileData();
        // Seeding both fields from myCalendar means a button pressed without opening a picker
        // sends the current date and time.
        updateDate();
        updateTime();

        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            // once the date is selected, set date on calendar object
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        };

        // The dialog opens at the calendar's current date, so reopening it shows the last pick.
        template1Date.setOnClickListener(view ->
            new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        );

        /*
        * Set Click Listener on Time Button
        * */
        TimePickerDialog.OnTimeSetListener time = (view, hourOfDay, minute) -> {
            // once the time is selected, set time on calendar object
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            updateTime();
        };

        // The false argument selects the 12-hour picker, matching the hh:mm a format updateTime
        // writes.
        template1Time.setOnClickListener(view ->
            new TimePickerDialog(this, time,
                myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),
                false).show()
        );


        /*
         * Intent to move to the patient selection for template 1
         * */
        template1Button.setOnClickListener(v -> {
            // The handlers send the displayed text, not the calendar, so the extras carry
            // formatted strings, for example 02:05 PM for 14:05.
            String messageDate = template1Date.getText().toString();
            String messageTime = template1Time.getText().toString();

            // Must run before the extras are built, since it rewrites both flag fields from the
            // current checkbox states.
            getNotificationFlags();

            // While no profile name has loaded, or it is empty, a tap does nothing and gives no
            // feedback.
            if(clinicName != null && !clinicName.equals("")) {
                Intent intent = new Intent(CustomMessages.this, SelectPatient.class);
                // The source tag tells SelectPatient which template was chosen; template 1 sends
                // only the clinic name and mobile, with no website.
                intent.putExtra("source", "custommessage");
                intent.putExtra("msgdate", messageDate);
                intent.putExtra("msgtime", messageTime);
                intent.putExtra("clinicname", clinicName);
                intent.putExtra("clinicmobile", clinicMobile);
                intent.putExtra("sms", notificationSMS);
                intent.putExtra("whatsapp", notificationWhatsApp);
                startActivity(intent);
            }
        });

        /*
         * Click listener for template 2 button
         * */

        template2Button.setOnClickListener(v -> {


            String messageDate = template1Date.getText().toString();
            String messageTime = template1Time.getText().toString();

            getNotificationFlags();

            if(clinicName != null && !clinicName.equals("")) {
                Intent intent = new Intent(CustomMessages.this, SelectPatient.class);
                // Template 2 adds the website, which its preview text embeds.
                intent.putExtra("source", "custommessage2");
                intent.putExtra("msgdate", messageDate);
                intent.putExtra("msgtime", messageTime);
                intent.putExtra("clinicname", clinicName);
                intent.putExtra("clinicmobile", clinicMobile);
                intent.putExtra("clinicwebsite", clinicWebsite);
                intent.putExtra("sms", notificationSMS);
                intent.putExtra("whatsapp", notificationWhatsApp);
                startActivity(intent);
            }
        });

        /*
         * Click listener for template 3 button
         * */

        template3Button.setOnClickListener(v -> {

            String messageDate = template1Date.getText().toString();
            String messageTime = template1Time.getText().toString();

            getNotificationFlags();

            if(clinicName != null && !clinicName.equals("")) {
                Intent intent = new Intent(CustomMessages.this, SelectPatient.class);
                intent.putExtra("source", "custommessage3");
                // Template 3 is the free text typed by the user, read at tap time and trimmed; it
                // may be empty.
                intent.putExtra("message", template3Text.getText().toString().trim());
                intent.putExtra("msgdate", messageDate);
                intent.putExtra("msgtime", messageTime);
                intent.putExtra("clinicname", clinicName);
                intent.putExtra("clinicmobile", clinicMobile);
                intent.putExtra("clinicwebsite", clinicWebsite);
                intent.putExtra("sms", notificationSMS);
                intent.putExtra("whatsapp", notificationWhatsApp);
                startActivity(intent);
            }
        });

        /*
         * Click listener for template 4 button
         * */

        template4Button.setOnClickListener(v -> {


            String messageDate = template1Date.getText().toString();
            String messageTime = template1Time.getText().toString();

            getNotificationFlags();

            if(clinicName != null && !clinicName.equals("")) {
                Intent intent = new Intent(CustomMessages.this, SelectPatient.class);
                // Template 4 also carries the location link that ends its review request.
                intent.putExtra("source", "custommessage4");
                intent.putExtra("msgdate", messageDate);
                intent.putExtra("msgtime", messageTime);
                intent.putExtra("clinicname", clinicName);
                intent.putExtra("clinicmobile", clinicMobile);
                intent.putExtra("clinicwebsite", clinicWebsite);
                intent.putExtra("cliniclocation", clinicLocation);
                intent.putExtra("sms", notificationSMS);
                intent.putExtra("whatsapp", notificationWhatsApp);
                startActivity(intent);
            }
        });
    }

    /*
    * Capture Notification types flag
    * */

    private void getNotificationFlags() {
        // Both flags are cleared first so an unchecked box never keeps an earlier "required".
        notificationWhatsApp = "";
        notificationSMS = "";

        if(mSMSNotification.isChecked()) {
            notificationSMS = "required";
        }

        if(mWhatsAppNotification.isChecked()) {
            notificationWhatsApp = "required";
        }

        // SMS is the fallback channel: with both boxes unchecked SMS becomes required and WhatsApp
        // stays empty; with only WhatsApp checked, SMS stays empty.
        if(notificationSMS.equals("") && notificationWhatsApp.equals("")) {
            notificationSMS = "required";
        }
    }

    /*
     * Firebase Database Loading of clinic profile
     * */
    private void loadProfileData() {

        /*
        Listener to load profile information
        * */
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Maps the profile node onto Profile; a missing node gives null, and then no
                // field, preview or button is touched.
                Profile appProfile = dataSnapshot.getValue(Profile.class);

                if(appProfile != null) {

                    // The callback runs on every change to the profile node until onPause removes
                    // it, so these fields and previews follow the latest saved profile.
                    plan = appProfile.getPlan();
                    clinicName = appProfile.getProfileName();
                    clinicMobile = appProfile.getMobileNumber();
                    clinicWebsite = appProfile.getWebsite();
                    clinicLocation = appProfile.getLocationLink();
                    mLanguage = appProfile.getLang();

                    // PATIENT NAME, DATE and TIME are literal placeholder words in the preview;
                    // string concatenation writes any null clinic field as the text null.
                    String message = "Dear PATIENT NAME, specialist's visit will be on DATE from TIME onwards at " + clinicName + ". Please call " + clinicMobile + " for any assistance.";

                    TextView template1 = findViewById(R.id.template1);
                    template1.setText(message);

                    // Only the exact value "Spanish" switches template 2. Every other value, a
                    // missing one included, and templates 1 and 4, stay in English.
                    if ("Spanish".equals(mLanguage)) {
                        message = "Estimado PATIENT NAME, ahora puede reservar una cita en línea en " + clinicWebsite + " para " + clinicName;
                        message = message + ". Llame al " + clinicMobile + " para obtener ayuda.";
                    } else {
                        message = "Dear PATIENT NAME, now you can book appointments online at " + clinicWebsite + " for " + clinicName;
                        message = message + ". Please call " + clinicMobile + " for any assistance.";
                    }

                    TextView template2 = findViewById(R.id.template2);
                    template2.setText(message);

                    // Built from three appended pieces, with the location link placed last after a
                    // space.
                    message = "Dear PATIENT NAME, thank you for choosing " + clinicName + " to serve your medical needs. ";
                    message = message + "We reaffirm our commitment towards best treatment. Please rate us and write review on ";
                    message = message + "Google business to serve you better. Thank you! " + clinicLocation;

                    TextView template4 = findViewById(R.id.template4);
                    template4.setText(message);

                    // The shown code enables the buttons only here, after a non-null profile has
                    // set the fields they send.
                    template1Button.setEnabled(true);
                    template2Button.setEnabled(true);
                    template3Button.setEnabled(true);
                    template4Button.setEnabled(true);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };
        // addValueEventListener delivers the current value once and then every later change;
        // keeping the listener in a field lets onPause detach it.
        mDatabaseRefProfile.addValueEventListener(profileListener);
    }

    /*
     * Method to update date in the template1Date field
     * */

    private void updateDate() {
        // Locale.US keeps the month abbreviation in English whatever the device language, giving
        // day, short month and two-digit year.
        String myFormat = "dd MMM yy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
        template1Date.setText(dateFormat.format(myCalendar.getTime()));
    }

    /*
     * Method to update Time in the template1Time field
     * */
    private void updateTime() {
        // hh is the 12-hour clock with a leading zero and a adds AM or PM, so 00:30 shows as 12:30
        // AM.
        String myFormat = "hh:mm a";
        SimpleDateFormat timeFormat = new SimpleDateFormat(myFormat, Locale.US);
        template1Time.setText(timeFormat.format(myCalendar.getTime()));
    }


    /*
     * Remove the profile listener
     * */
    @Override
    public void onPause() {
        super.onPause();
        // Any exception from removal is logged and swallowed, so onPause still completes.
        try {
            if (profileListener != null) {
                mDatabaseRefProfile.removeEventListener(profileListener);
            }

        }catch (Exception e) {
            Log.d(TAG, "Error in onPause method " + e);
        }
    }
}
