/*
 * Shows the web appointment requests stored under patientInfoWeb whose appointikID equals the
 * signed-in user's email, and lets the user act on one. A FirebaseListAdapter fills each row with
 * the patient details and two formatted dates. Tapping a row stores it in selectedWebRequest and
 * opens a popup. That popup starts SelectPatient or NewPatient with the request's values as
 * extras, or asks before deleting the request. A loading indicator is hidden either when a row is
 * drawn or when a one-time read of the same query returns.
 */
package com.telvorio.appointik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.WebRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class WebRequests extends AppCompatActivity {

    private static final String TAG = "WebRequests";

    private ListView webRequestsListView;
    private DatabaseReference mWRDatabaseRef;
    private FirebaseListAdapter<WebRequest> mWebRequestAdapter;
    /**
     * One shared Calendar is reused to format both dates of every row; it carries no state between
     * rows because each use sets its time first.
     */
    private Calendar currentCalendar;
    private String filterAppointikID;
    /**
     * Set by the row-click handler and read by newAppointment, newPatient and deleteWebRequest.
     */
    private WebRequest selectedWebRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_requests_layout);

        webRequestsListView = findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        // The list shows this view whenever the adapter has no rows, for example when no request
        // matches the user's email.
        webRequestsListView.setEmptyView(emptyView);

        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        mWRDatabaseRef = mFirebaseDatabase.getReference().child("patientInfoWeb");

        currentCalendar = Calendar.getInstance();
        // Throws if nobody is signed in, so the filter email always comes from an authenticated
        // user.
        FirebaseUser user = Objects.requireNonNull(mFirebaseAuth.getCurrentUser());
        filterAppointikID = user.getEmail();
        setUpFirebaseWebRequestAdapter();

        webRequestsListView.setOnItemClickListener((parent, view, position, id) -> {
            selectedWebRequest = (WebRequest) parent.getItemAtPosition(position);
            PopupMenu menu = new PopupMenu(WebRequests.this, view);
            MenuInflater menuInflater = menu.getMenuInflater();
            menuInflater.inflate(R.menu.web_request_popup_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.web_request_new_appointment:
                        newAppointment();
                        return true;
                    case R.id.web_request_new_patient:
                        newPatient();
                        return true;
                    case R.id.web_request_delete:
                        deleteWebRequest();
                        return true;
                    default:
                        return false;
                }
            });
            menu.show();
        });
    }

    private void setUpFirebaseWebRequestAdapter() {

        // Matches only children whose appointikID equals the user's email exactly, so requests
        // saved under other IDs never appear.
        Query mWRQuery = mWRDatabaseRef.orderByChild("appointikID").equalTo(filterAppointikID);

        FirebaseListOptions<WebRequest> options = new FirebaseListOptions.Builder<WebRequest>()
                .setLayout(R.layout.list_item_web_request)
                .setLifecycleOwner(this)
                .setQuery(mWRQuery, WebRequest.class)
                .build();

        mWebRequestAdapter = new FirebaseListAdapter<WebRequest>(options) {

            @Override
            public void populateView(View v, WebRequest model, int position) {
                TextView patientNameView = v.findViewById(R.id.app_patient_name_view);
                TextView mobileView = v.findViewById(R.id.app_list_mobile);
                TextView emailView = v.findViewById(R.id.app_list_email);
                TextView genderAgeView = v.findViewById(R.id.app_list_gender_age);
                TextView dateView = v.findViewById(R.id.app_list_date);
                TextView onlineConsultationView = v.findViewById(R.id.wr_online_consultation);
                TextView reasonView = v.findViewById(R.id.app_list_reason);
                TextView createdDtView = v.findViewById(R.id.app_wr_created_dt);

                patientNameView.setText("Name: " + model.getName());
                mobileView.setText("Mobile: " + model.getMobile());
                emailView.setText("Email: " + model.getEmail());
                // Builds the gender and age line: gender "F" with age 30 gives "Gender: F,  Age:
                // 30 Yrs", while a missing gender and age 0 give "Gender:  Age:".
                String genderAge = "Gender:  ";

                if (model.getGender() != null && !model.getGender().equals(""))
                    genderAge = "Gender: " + model.getGender() + ",  ";
                if (model.getAge() > 0.0)
                    genderAge += ("Age: " + model.getAge() + " Yrs");
                else
                    genderAge += "Age:";
                genderAgeView.setText(genderAge);

                // The Calendar is set from the appointment time here and reset to the creation
                // time below before each format call.
                currentCalendar.setTimeInMillis(model.getTimeInMillis());
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy, hh:mm a", Locale.US);
                dateView.setText("Appointment on: " + dateFormat.format(currentCalendar.getTime()));

                // A null value is shown as "No" rather than "null".
                if (model.getOnlineConsultation() != null)
                    onlineConsultationView.setText("Online Consultation: " + model.getOnlineConsultation());
                else {
                    onlineConsultationView.setText("Online Consultation: No");
                }
                reasonView.setText("Reason: " + model.getReason());
                currentCalendar.setTimeInMillis(model.getCreatedDateTime());
                createdDtView.setText(dateFormat.format(currentCalendar.getTime()));

                // Called for every drawn row, which hides the spinner once data shows; an empty
                // result draws no rows, so the single-value listener below covers that case.
                hideSpinner();
            }

            @Override
            public void onDataChanged() {
            }

        };

        webRequestsListView.setAdapter(mWebRequestAdapter);

        // This fires once after the query's first load, even with zero matches, and it hides the
        // spinner.
        mWRQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                hideSpinner();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });

    }

    private void newAppointment() { //called from when context menu: New appointment is clicked
        Intent intent = new Intent(WebRequests.this, SelectPatient.class);
        // The "source" extra is set to "webrequests" in both intents; the remaining extras carry
        // the selected request's values under lowercase keys.
        intent.putExtra("source", "webrequests");
        intent.putExtra("mobile", selectedWebRequest.getMobile());
        intent.putExtra("timeinmillis", selectedWebRequest.getTimeInMillis());
        intent.putExtra("onlineconsultation", selectedWebRequest.getOnlineConsultation());
        intent.putExtra("reason", selectedWebRequest.getReason());
        startActivity(intent);
    }

    private void newPatient() {
        Intent intent = new Intent(WebRequests.this, NewPatient.class);
        intent.putExtra("source", "webrequests");
        intent.putExtra("name", selectedWebRequest.getName());
        intent.putExtra("mobile", selectedWebRequest.getMobile());
        intent.putExtra("gender", selectedWebRequest.getGender());
        intent.putExtra("age", selectedWebRequest.getAge());

        // A null email is replaced by a single space, so the "email" extra is never null.
        if (selectedWebRequest.getEmail() != null)
            intent.putExtra("email", selectedWebRequest.getEmail());
        else
            intent.putExtra("email", " ");
        startActivity(intent);
    }


    private void deleteWebRequest() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setMessage("Do you want to delete the selected web request?");
        alertBox.setCancelable(false);
        alertBox.setNegativeButton("No", null);
        alertBox.setPositiveButton("Yes", (dialog, which) -> {
            // Deletes the request node by its stored key; the adapter's live query then removes
            // the row.
            mWRDatabaseRef.child(selectedWebRequest.getKey()).removeValue();
            mWebRequestAdapter.notifyDataSetChanged();
            Toast.makeText(WebRequests.this, "Web request deleted ... ", Toast.LENGTH_SHORT).show();
        });
        alertBox.show();
    }

    private void hideSpinner() {
        // The indicator is looked up on every call, so this needs the content view set in onCreate
        // to be in place.
        ProgressBar indicator = findViewById(R.id.loading_indicator);
        indicator.setVisibility(View.INVISIBLE);
    }

}
