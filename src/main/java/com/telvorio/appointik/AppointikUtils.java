package com.telvorio.appointik;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Appointment;

import java.util.Calendar;
import java.util.Objects;

/**
 * Activity with one utility action: it moves appointments dated more than a year back from the
 * user's "appointments" node to the "oldappointments" node.
 */
public class AppointikUtils extends AppCompatActivity {

    private static final String TAG = "AppointikUtils";
    // Firebase instance variables
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mAppointmentsDBRef;
    private DatabaseReference mOldAppointmentsDBRef;
    private FirebaseAuth mFirebaseAuth;
    private Query myQuery;

    private Calendar oneYearOldCal;

    public AppointikUtils() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Set DB Ref
        try {
            // Both nodes sit under users/<uid>. requireNonNull throws when nobody is signed in;
            // the catch logs it and closes the screen.
            mAppointmentsDBRef = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
            mOldAppointmentsDBRef = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("oldappointments");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            finish();
            return;
        }

        TextView uiArchiveAppointment = findViewById(R.id.archive_appointments);
        uiArchiveAppointment.setOnClickListener(v -> archiveAppointments());
    }

    /*
     This method marks older appointments records (older than 1 yr period) as archived and moves
    them to old appointments database
     */
    private void archiveAppointments() {

        Toast.makeText(this, "Archiving old appointments. Wait...", Toast.LENGTH_LONG).show();

        oneYearOldCal = Calendar.getInstance();
        // The cut-off is the same wall-clock moment one year earlier. A run at 15 Mar 10:00
        // archives records with timeInMillis before 15 Mar 10:00 of the previous year.
        oneYearOldCal.add(Calendar.YEAR, -1); // Subtracting 1 year from current DateTime

        // Ordering by timeInMillis makes getChildren() iterate oldest first, so the 100-record
        // batch below always takes the oldest records.
        myQuery = mAppointmentsDBRef.orderByChild("timeInMillis");


        myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                int appointmentsSentToArchive = 0;
                for (DataSnapshot appointmentSnapshot : dataSnapshot.getChildren()) {

                    Appointment appointment = appointmentSnapshot.getValue(Appointment.class);

                    // Only past 1 year old appointments get moved to archive
                    if (appointment.getTimeInMillis() < oneYearOldCal.getTimeInMillis()) {
                        // The copy is written under the same key; the original is removed only
                        // once the copy is stored. The count reflects copies requested, not
                        // confirmed writes.
                        mOldAppointmentsDBRef.child(appointment.getAppointmentKey()).setValue(appointment)
                                .addOnSuccessListener(unused -> mAppointmentsDBRef.child(appointment.getAppointmentKey()).removeValue());
                        appointmentsSentToArchive++;
                    }

                    // Limiting upto 100 appointments at a time
                    if (appointmentsSentToArchive == 100) {
                        break;
                    }
                }

                Toast.makeText(AppointikUtils.this, appointmentsSentToArchive + " oldest appointments " +
                        "archived.", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });

    }
}
