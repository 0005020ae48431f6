package com.telvorio.appointik;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointik.models.TimeSlot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Adds one time slot at a picked time to users/<uid>/timeSlots, stored the same way TimeSlots
 * stores the slots it builds, without removing the existing ones.
 */
public class AddTimeSlots extends AppCompatActivity {

    private static final String TAG = "AddTimeSlots";

    private EditText slotTimeET;
    private Calendar slotCalendar;
    private boolean timePicked = false;
    private DatabaseReference mTSDatabaseRef;
    private FirebaseAuth mFirebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_time_slots_layout);

        slotTimeET = findViewById(R.id.ts_slot_time);
        Button addTimeSlotButton = findViewById(R.id.ts_add_button);

        mFirebaseAuth = FirebaseAuth.getInstance();
        // Needs a signed-in user; requireNonNull throws here if there is none.
        mTSDatabaseRef = FirebaseDatabase.getInstance().getReference().child("users")
                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("timeSlots");

        // As in TimeSlots, the picker changes only hour and minute, so timeInMillis carries
        // today's date; the list orders slots by it.
        slotCalendar = Calendar.getInstance();

        final TimePickerDialog.OnTimeSetListener timeListener = (view, hour, min) -> {
            slotCalendar.set(Calendar.HOUR_OF_DAY, hour);
            slotCalendar.set(Calendar.MINUTE, min);
            timePicked = true;
            slotTimeET.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(slotCalendar.getTime()));
        };
        slotTimeET.setOnClickListener(v -> new TimePickerDialog(AddTimeSlots.this, timeListener,
                slotCalendar.get(Calendar.HOUR_OF_DAY), slotCalendar.get(Calendar.MINUTE), false).show());

        addTimeSlotButton.setOnClickListener(v -> {
            if (!timePicked) {
                slotTimeET.setError("Pick the slot time!");
                return;
            }
            FirebaseUser user = Objects.requireNonNull(mFirebaseAuth.getCurrentUser());
            SimpleDateFormat slotFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            // Same fields as TimeSlots writes: the key starts as null and is filled from the push
            // key, so the stored slot holds its own key for deletion.
            TimeSlot timeSlotObj = new TimeSlot(null,
                    user.getEmail(), slotFormat.format(slotCalendar.getTime()),
                    "", 0, slotCalendar.getTimeInMillis(), "active");
            try {
                String key = mTSDatabaseRef.push().getKey();
                timeSlotObj.setKey(key);
                mTSDatabaseRef.child(key).setValue(timeSlotObj);
                Toast.makeText(AddTimeSlots.this, "Time slot added ... ", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d(TAG, "Error registering a timeslot " + e);
            }
            finish();
        });
    }
}
