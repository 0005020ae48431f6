/*
 * Shows one doctor record from the signed-in user's database tree and turns its phone and email
 * fields into actions. onCreate reads the record key and list name from the launching intent,
 * builds the path users/<uid>/<list name> and wires the click handlers and a value listener.
 * onResume attaches that listener to the record's node and onPause detaches it, so updates arrive
 * only while the screen is in front. Each update fills the text views and the cached fields that
 * the dial, WhatsApp, email, signature and edit actions read when tapped.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.utils.ImageActivity;

import java.util.Objects;

public class DoctorDetails extends AppCompatActivity {

  private static final String TAG = "Doctor Details";

  private final int INTERNET_WIFI = 1;
  private final int INTERNET_MOBILE = 2;
  private final int INTERNET_NOT_CONNECTED = 0;
  /**
   * Key of the record under the list node; with displayListView and the user id it forms the path,
   * e.g. key "d1" in list "doctors" for uid "u9" reads users/u9/doctors/d1.
   */
  private String doctorKey;
  private String displayListView;
  /**
   * Copies of the last loaded record. They stay null until the first onDataChange, and the click
   * handlers and edit menu read them at tap time, not at setup.
   */
  private String name;
  private String mobile;
  private String email;
  private String education;
  private String specialisation;
  private String registrationNo;
  private String notes;
  private String signatureUrl;
  private LinearLayout doctorDetailsLayout;
  private TextView mNameTextView;
  private TextView mMobileTextView;
  private TextView mEmailTextView;
  private TextView mEducationTextView;
  private TextView mWhatsAppTextView;
  private TextView mSpecialisationTextView;
  private TextView mRegistrationNoTextView;
  private TextView mNotesTextView;

  private FirebaseAuth mFirebaseAuth;
  private FirebaseDatabase mFirebaseDatabase;
  private DatabaseReference mDatabaseReference;
  /**
   * Created once in onCreate; the same instance is added in onResume and removed in onPause, which
   * lets removeEventListener match it.
   */
  private ValueEventListener doctorListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_doctor_details);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Both extras are cast to String; an intent with no extras leaves both fields null.
      doctorKey = (String) extras.get("doctorkey");
      displayListView = (String) extras.get("displaylistview");
    }
    mNameTextView = findViewById(R.id.doctor_details_name);
    mMobileTextView = findViewById(R.id.doctor_details_mobile);
    mWhatsAppTextView = findViewById(R.id.doctor_details_whatsapp);
    mEmailTextView = findViewById(R.id.doctor_details_email);
    mEducationTextView = findViewById(R.id.doctor_details_education);
    mSpecialisationTextView = findViewById(R.id.doctor_details_specialisation);
    mRegistrationNoTextView = findViewById(R.id.doctor_details_reg_num);
    mNotesTextView = findViewById(R.id.doctor_details_notes);
    doctorDetailsLayout = findViewById(R.id.doctor_details_layout);

    mFirebaseDatabase = FirebaseDatabase.getInstance();
    mFirebaseAuth = FirebaseAuth.getInstance();
    // requireNonNull throws when no user is signed in. The exception is logged and the screen
    // closes, as onResume and onPause need mDatabaseReference.
    try {
      DatabaseReference reference = mFirebaseDatabase.getReference().child("users");
      FirebaseUser firebaseUser = Objects.requireNonNull(mFirebaseAuth.getCurrentUser());
      mDatabaseReference = reference.child(firebaseUser.getUid()).child(displayListView);
    } catch (Exception ex) {
      Log.d(TAG, "Error setting DB reference" + ex);
      finish();
      return;
    }

    // Each snapshot of the doctor node is mapped onto Doctor and every shown field is overwritten
    // from it.
    doctorListener =
        new ValueEventListener() {
          @Override
          public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // getValue gives null when the node does not exist, for example after it is deleted.
            // The old values then stay on screen.
            Doctor doctor = dataSnapshot.getValue(Doctor.class);

            if (doctor == null) return;
            mNameTextView.setText(doctor.getDoctorName());
            mMobileTextView.setText(doctor.getMobileNumber());
            mEmailTextView.setText(doctor.getEmail());
            mEducationTextView.setText(doctor.getEducation());
            mSpecialisationTextView.setText(doctor.getSpecialisation());
            mRegistrationNoTextView.setText(doctor.getRegistrationNo());
            mNotesTextView.setText(doctor.getNotes());
            // The same values are cached so that actions started later use the latest data instead
            // of reading the views back.
            name = doctor.getDoctorName();
            mobile = doctor.getMobileNumber();
            email = doctor.getEmail();
            education = doctor.getEducation();
            specialisation = doctor.getSpecialisation();
            registrationNo = doctor.getRegistrationNo();
            notes = doctor.getNotes();
            // signatureUrl has no view on this screen; it is only handed on to ImageActivity.
            signatureUrl = doctor.getSignatureUrl();
          }

          @Override
          public void onCancelled(@NonNull DatabaseError error) {
            // A cancelled read, such as one refused by database rules, is only logged; the views
            // keep what they last showed.
            Log.w(TAG, "onCancelled", error.toException());
          }
        };

    // Signature Image Activity
    TextView signatureImage = findViewById(R.id.signature_image);
    // Opens the signature image with the record's key, list name and last loaded URL, then
    // finishes this screen, so Back from the image screen does not return here.
    signatureImage.setOnClickListener(
        (view) -> {
          Intent signatureImageIntent = new Intent(DoctorDetails.this, ImageActivity.class);
          signatureImageIntent.putExtra("source", "signature");
          signatureImageIntent.putExtra("doctorkey", doctorKey);
          signatureImageIntent.putExtra("docflag", displayListView);
          signatureImageIntent.putExtra("signatureurl", signatureUrl);
          startActivity(signatureImageIntent);
          finish();
        });

    mMobileTextView.setOnClickListener(
        (view) -> {
          // ACTION_DIAL only opens the dialer with the number filled in, e.g. mobile 9876543210
          // becomes tel:9876543210; the user still places the call.
          Uri number = Uri.parse("tel:" + mobile);
          Intent dial = new Intent(Intent.ACTION_DIAL, number);
          startActivity(dial);
        });

    mWhatsAppTextView.setOnClickListener(
        (view) -> {
          // The stored mobile gets a fixed +91 prefix, so 9876543210 yields a link ending
          // phone=+919876543210.
          String url = "https://api.whatsapp.com/send?phone=" + "+91" + mobile;
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          Intent chooser =
              Intent.createChooser(i, getResources().getString(R.string.chooser_title));
          // The check is made on the plain VIEW intent; when nothing can open the link a toast is
          // shown instead of the chooser.
          if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
          } else {
            Toast.makeText(DoctorDetails.this, "WhatsApp not found!", Toast.LENGTH_SHORT).show();
          }
        });

    mEmailTextView.setOnClickListener(
        (view) -> {
          String[] emailAddress = new String[1];
          emailAddress[0] = email;
          // SENDTO with a bare mailto: URI limits handlers to email apps; the recipient goes in
          // EXTRA_EMAIL, which takes a String array, here of one address.
          Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
          emailIntent.setData(Uri.parse("mailto:"));
          String emailSubject = "Subject of the email will go here...";
          String emailText = "Your message will go here...";
          emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
          emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
          emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
          // With no email app installed the tap does nothing.
          if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
          }
        });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu options from the res/menu/edit_menu.xml file.
    // This adds menu items to the app bar.
    MenuInflater inflater = getMenuInflater();
    // Returning true makes the menu visible.
    inflater.inflate(R.menu.edit_menu, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Opens the edit screen when the edit item is selected from the menu.
    switch (item.getItemId()) {
      case R.id.action_edit:
        // Edit option clicked
        Intent newDoctor = new Intent(DoctorDetails.this, NewDoctor.class);
        newDoctor.putExtra("source", "foredit");
        newDoctor.putExtra("name", name);
        newDoctor.putExtra("mobile", mobile);
        newDoctor.putExtra("email", email);
        newDoctor.putExtra("education", education);
        newDoctor.putExtra("specialisation", specialisation);
        newDoctor.putExtra("registrationno", registrationNo);
        newDoctor.putExtra("notes", notes);
        newDoctor.putExtra("displaylistview", displayListView);
        newDoctor.putExtra("doctorkey", doctorKey);
        startActivity(newDoctor);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes the listener from the same child path it was added to in onResume, so no updates
    // reach the views while paused.
    if (doctorListener != null) {
      mDatabaseReference.child(doctorKey).removeEventListener(doctorListener);
    }
  }

  @Override
  public void onResume() {
    // The listener is attached here rather than in onCreate, so it is added again each time the
    // screen returns to the front and fires at once with the current record.
    super.onResume();
    // addValueEventListener
    mDatabaseReference.child(doctorKey).addValueEventListener(doctorListener);
  }
}
