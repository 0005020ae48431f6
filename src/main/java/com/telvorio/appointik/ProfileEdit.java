package com.telvorio.appointik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Edit the profile of the clinic.
 */
public class ProfileEdit extends AppCompatActivity {

    private static final String TAG = "ProfileEdit";

    private TextView mSignupMessageView;
    private EditText mNameEditText;
    private EditText mFieldOfMedicineEditText;

    private EditText mAddressEditText;
    private String mSMSLanguage;
    private Spinner mSMSLanguageSpinner;
    private EditText mMobileEditText;

    private EditText mEmailEditText;
    private EditText mWebsiteEditText;
    private EditText mLocationLinkEditText;
    private EditText mPaymentLinkEditText;

    private EditText mWhatsAppNoteET;
    private EditText mFootnote;

    private Calendar myCalendar;

    //For Firebase
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;

    private String sourceActivity;

    private int mAccountType;
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;

    private int smsNotify;
    private int SMS_OFF = 0;
    private int SMS_ON = 1;
    private int eventNotify;
    private int EVENT_OFF = 0;
    private int EVENT_ON = 1;

    private LinearLayout profileEditLayout;
    private Button mProfileSaveButton;
    private long profileLastUpdated;

    /** Boolean flag that keeps track of whether the profile has been edited (true) or not (false) */
    private boolean mProfileHasChanged = false;

    /**
     * OnTouchListener that listens for any user touches on a View, implying that they are modifying
     * the view, and we change the mProfileHasChanged boolean to true.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the view still handle the touch (typing, focus, opening the
            // spinner). Any touch counts as a change, even if nothing is edited.
            mProfileHasChanged = true;
            return false;
        }
    };

    CountryCodePicker ccp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_edit);

        mSignupMessageView = findViewById(R.id.sign_message_view);

        mNameEditText = findViewById(R.id.name_edit_text);
        mFieldOfMedicineEditText = findViewById(R.id.field_of_medicine_edit_text);
        mAddressEditText = findViewById(R.id.address_edit_view);

        mSMSLanguageSpinner = findViewById(R.id.sms_language_spinner);

        ccp = findViewById(R.id.ccp);
        mMobileEditText = findViewById(R.id.mobile_edit_text);
        mEmailEditText = findViewById(R.id.email_edit_text);
        mWebsiteEditText = findViewById(R.id.website_edit_text);
        mLocationLinkEditText = findViewById(R.id.location_edit_text);
        mPaymentLinkEditText = findViewById(R.id.payment_edit_text);
        mWhatsAppNoteET = findViewById(R.id.whatsappnote_edittext);
        mFootnote = findViewById(R.id.profile_footnote_edittext);

        profileEditLayout = findViewById(R.id.profile_edit_layout);
        mProfileSaveButton = findViewById(R.id.profile_save_button);

        myCalendar = Calendar.getInstance();

        //Time in Millis since 01.01.1970
        profileLastUpdated = myCalendar.getTimeInMillis();

        //For Firebase
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        try {
            // If no user is signed in, requireNonNull throws and is caught here, so
            // mDatabaseReference stays null and every later save goes to the catch block below
            // instead of writing.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("profile");
        } catch(Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
        }

        mNameEditText.setOnTouchListener(mTouchListener);
        mFieldOfMedicineEditText.setOnTouchListener(mTouchListener);
        mAddressEditText.setOnTouchListener(mTouchListener);
        mSMSLanguageSpinner.setOnTouchListener(mTouchListener);
        mMobileEditText.setOnTouchListener(mTouchListener);
        mEmailEditText.setOnTouchListener(mTouchListener);
        mWebsiteEditText.setOnTouchListener(mTouchListener);
        mLocationLinkEditText.setOnTouchListener(mTouchListener);
        mPaymentLinkEditText.setOnTouchListener(mTouchListener);
        mWhatsAppNoteET.setOnTouchListener(mTouchListener);
        mFootnote.setOnTouchListener(mTouchListener);

        // Examine the intent that was used to launch this activity
        Bundle extras = getIntent().getExtras();

        // When there are no extras, sourceActivity stays null. The fields start empty, the sign-up
        // message stays visible, and the spinner keeps its first entry.
        if(extras != null) {
            sourceActivity = (String) extras.get("source");

            // New users saving their profile for the first time after signup
            if (Objects.equals(sourceActivity, "firsttime"))  {
                //Personalising this message
                String usernameString = (String) extras.get("username");

                if (usernameString != null ) {
                    String trimmedUsername = usernameString.trim();
                    String personalSignupMessage = "Dear " + trimmedUsername + ", " + getString(R.string.signup_message);
                    mSignupMessageView.setText(personalSignupMessage);
                } else {
                    mSignupMessageView.setText(R.string.signup_message);
                }

                // The first-time flow relabels the button. Its save logic is the same as in the
                // edit flow.
                mProfileSaveButton.setText(R.string.save);

            //This is for editing the already available clinics profile
            } else if (Objects.equals(sourceActivity, "foredit")) {

                //Updating the profile with the values passed in the intent
                mSignupMessageView.setVisibility(View.GONE); //Profile is already there, so no need of this message.

                // The "foredit" intent must carry "plan" as an int. A missing key fails when
                // unboxing null, and a non-Integer value fails the cast.
                mAccountType = (int) extras.get("plan");
                // Only the subscription plan locks the language. The stored value is still
                // preselected and still written back on save.
                if (mAccountType == SUBSCRIPTION_PLAN) {
                    mSMSLanguageSpinner.setEnabled(false);
                }

                String profileNameString = (String) extras.get("name");
                if (profileNameString != null ) {
                    String trimmedProfileName = profileNameString.trim();
                    mNameEditText.setText(trimmedProfileName);
                }

                String profileFieldOfMedicineString = (String) extras.get("fieldofmedicine");
                if (profileFieldOfMedicineString != null ) {
                    String trimmedProfileFieldOfMedicine = profileFieldOfMedicineString.trim();
                    mFieldOfMedicineEditText.setText(trimmedProfileFieldOfMedicine);
                }

                String addressString = (String) extras.get("address");
                if (addressString != null ) {
                    String trimmedAddress = addressString.trim();
                    mAddressEditText.setText(trimmedAddress);
                }

                // If "country" is missing, the null name code is passed to the picker as is.
                String countryString = (String) extras.get("country");
                //The country is set by its name code
                ccp.setCountryForNameCode(countryString);

                String mobileNumberString = (String) extras.get("mobile");
                if (mobileNumberString != null ) {
                    String trimmedMobileNumber = mobileNumberString.trim();
                    mMobileEditText.setText(trimmedMobileNumber);
                }

                String emailString = (String) extras.get("email");
                if (emailString != null ) {
                    String trimmedEmail = emailString.trim();
                    mEmailEditText.setText(trimmedEmail);
                }

                String websiteString = (String) extras.get("website");
                if (websiteString != null ) {
                    String trimmedWebsite = websiteString.trim();
                    mWebsiteEditText.setText(trimmedWebsite);
                }

                String locationString = (String) extras.get("location");
                if (locationString != null ) {
                    String trimmedLocationLink = locationString.trim();
                    mLocationLinkEditText.setText(trimmedLocationLink);
                }

                String paymentString = (String) extras.get("paymentlink");
                if (paymentString != null ) {
                    String trimmedPaymentLink = paymentString.trim();
                    mPaymentLinkEditText.setText(trimmedPaymentLink);
                }

                String whatsAppNoteString = (String) extras.get("whatsappnote");
                if (whatsAppNoteString != null ) {
                    String trimmedWhatsAppNote = whatsAppNoteString.trim();
                    mWhatsAppNoteET.setText(trimmedWhatsAppNote);
                }

                String footnoteString = (String) extras.get("footnote");
                if (footnoteString != null ) {
                    String trimmedFooterNote = footnoteString.trim();
                    mFootnote.setText(trimmedFooterNote);
                }

                // mSMSLanguage is set only in the edit flow, and setupSMSLanguageSpinner() reads
                // it only in that flow.
                mSMSLanguage = (String) extras.get("smslanguage");
                //The spinner selection is set in setupSMSLanguageSpinner()

            }
        }

        // SMS Language Spinner
        setupSMSLanguageSpinner();

       //Button behaviour
        mProfileSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The checks run in order and mark only the first empty required field per click.
                // Name, address and mobile must be non-blank after trimming. All other fields may
                // be saved empty.
                if (mNameEditText.getText().toString().trim().equals("")) {
                    mNameEditText.setError("Name is required!");
                } else if (mAddressEditText.getText().toString().trim().equals("")) {
                    mAddressEditText.setError("Address is required!");
                } else if (mMobileEditText.getText().toString().trim().equals("")){
                    mMobileEditText.setError("Mobile No. is required!");
                } else {
                    // The currency comes from the picked country's two-letter name code, so "IN"
                    // gives currency code "INR". This call sits outside the try block below.
                    Currency currency = Currency.getInstance(new Locale("",ccp.getSelectedCountryNameCode()));

                    try {
                        Map<String, Object> profileUpdates = new HashMap<>();
                        profileUpdates.put("profileName", mNameEditText.getText().toString().trim());
                        profileUpdates.put("fieldOfMedicine", mFieldOfMedicineEditText.getText().toString().trim());
                        profileUpdates.put("address", mAddressEditText.getText().toString().trim());

                        profileUpdates.put("countryName", ccp.getSelectedCountryName());
                        profileUpdates.put("countryNameCode", ccp.getSelectedCountryNameCode());
                        profileUpdates.put("countryCode", ccp.getSelectedCountryCode());

                        profileUpdates.put("mobileNumber", mMobileEditText.getText().toString().trim());
                        profileUpdates.put("email", mEmailEditText.getText().toString().trim());
                        profileUpdates.put("website", mWebsiteEditText.getText().toString().trim());
                        profileUpdates.put("locationLink", mLocationLinkEditText.getText().toString().trim());
                        profileUpdates.put("paymentLink", mPaymentLinkEditText.getText().toString().trim());

                        profileUpdates.put("whatsAppNote", mWhatsAppNoteET.getText().toString().trim());
                        profileUpdates.put("footnote", mFootnote.getText().toString().trim());

                        profileUpdates.put("currency", currency.getCurrencyCode());
                        profileUpdates.put("currencySymbol", currency.getSymbol());

                        // The stored language is the spinner entry's display text. It must match
                        // an entry of sms_language_array exactly for the next edit to preselect
                        // it.
                        profileUpdates.put("lang", mSMSLanguageSpinner.getSelectedItem().toString());

                        // This is the time the screen was opened, not the time Save was pressed.
                        profileUpdates.put("lastUpdated", profileLastUpdated);

                        // updateChildren writes only the keys in this map, so other children under
                        // "profile" are left as they are. The result is not awaited, and the toast
                        // below appears before the server confirms.
                        mDatabaseReference.updateChildren(profileUpdates);

                        Toast.makeText(ProfileEdit.this, "Clinic profile updated ... ", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        Log.d(TAG, "Error in updating clinic profile" + e);
                        Toast.makeText(ProfileEdit.this, "Clinic profile not updated! Please try again!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Go back to Setting Activity
                    Intent i = new Intent(ProfileEdit.this, SettingsActivity.class);
                    // With CLEAR_TOP, if SettingsActivity is already in the task, the activities
                    // above it are closed.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // clears previously opened activities and start the invoked activity as a fresh
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    ProfileEdit.this.finish();
                }
            };
        });

    }

    /**
     * Setup the dropdown spinner that allows the user to select the language of work environment as well as patient communication.
     */
    private void setupSMSLanguageSpinner() {
        // Create adapter for spinner. The list options are from the String array it will use
        // the spinner will use the default layout
        ArrayAdapter smsLanguageAdapter = ArrayAdapter.createFromResource(this,
                R.array.sms_language_array, android.R.layout.simple_spinner_item);

        // Specify dropdown layout style - simple list view with 1 item per line
        smsLanguageAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // Apply the adapter to the spinner
        mSMSLanguageSpinner.setAdapter(smsLanguageAdapter);

        // Preselect the stored language when editing an existing profile
        if ("foredit".equals(sourceActivity)) {
            // getPosition returns -1 when mSMSLanguage is null or is not one of the array entries.
            mSMSLanguageSpinner.setSelection(smsLanguageAdapter.getPosition(mSMSLanguage));
        }
    }

    /**
     * This returns false for null or empty input. Otherwise the whole text must match the platform
     * email pattern.
     */
    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * "Discard" runs the caller's listener. "Keep editing" only closes the dialog and leaves the
     * fields as they are.
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {
        // Create an AlertDialog.Builder and set the message, and click listeners for the postivie and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked the "Keep editing" button, so dismiss the dialog and continue editing the profile.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // If the profile hasn't changed, continue with handling back button press
        if (!mProfileHasChanged) {
            // With no recorded touch, Back leaves at once without a prompt.
            super.onBackPressed();
            return;
        }

        // Otherwise if there are unsaved changes, setup a dialog to warn the user. Create a click listener to handle the user confirming that changes should be discarded.
        DialogInterface.OnClickListener discardButtonClickListener =
                new DialogInterface.OnClickListener() {
                    // Discarding just finishes this screen. Nothing has been written, because only
                    // the Save button writes to the database.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // User clicked "Discard" button, close the current activity.
                        finish();
                    }
                };

        // Show dialog that there are unsaved changes
        showUnsavedChangesDialog(discardButtonClickListener);
    }
}
