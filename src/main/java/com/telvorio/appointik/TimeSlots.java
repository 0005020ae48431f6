/*
 * Lets the signed-in user generate a day's appointment time slots and delete single ones, all
 * stored under users/<uid>/timeSlots. Two TimePickerDialogs set the hour and minute on
 * startTimeCalendar and endTimeCalendar. The create button then wipes the existing slots and
 * writes one slot per interval from start to end inclusive, advancing startTimeCalendar as it
 * goes. A FirebaseListAdapter shows the slots ordered by time. Tapping a row stores it in
 * selectedTimeSlot for the delete confirmation.
 */
package com.telvorio.appointik;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.telvorio.appointik.models.TimeSlot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class TimeSlots extends AppCompatActivity {

    private static final String TAG = "TimeSlots";

    private Button createTimeSlotsButton;
    private EditText startTimeET;
    private EditText endTimeET;
    private EditText slotIntervalET;
    private ListView timeSlotsListView;

    /**
     * Both calendars hold today's date; the pickers change only hour and minute. The start
     * calendar is created first, so its leftover seconds are never later than the end's, and equal
     * picked times still pass the <= test in the loop.
     */
    private Calendar startTimeCalendar;
    private Calendar endTimeCalendar;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mTSDatabaseRef;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseListAdapter<TimeSlot> mTimeSlotsAdapter;
    /**
     * Written by the row-click handler and read by deleteTimeSlot's confirm action.
     */
    private TimeSlot selectedTimeSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_slots_layout);

        startTimeET = findViewById(R.id.ts_start_time);
        endTimeET = findViewById(R.id.ts_end_time);
        slotIntervalET = findViewById(R.id.ts_interval);
        createTimeSlotsButton = findViewById(R.id.ts_create_button);
        timeSlotsListView = findViewById(R.id.ts_time_slots);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Throws if no user is signed in, so this screen requires an authenticated user.
        mTSDatabaseRef = mFirebaseDatabase.getReference().child("users")
                .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("timeSlots");

        startTimeCalendar = Calendar.getInstance();
        endTimeCalendar = Calendar.getInstance();

        final TimePickerDialog.OnTimeSetListener startTimeListener = (view, hour, min) -> {
            startTimeCalendar.set(Calendar.HOUR_OF_DAY, hour);
            startTimeCalendar.set(Calendar.MINUTE, min);
            updateStartTime();
        };
        startTimeET.setOnClickListener(v -> {
            // The dialog opens at the calendar's current hour and minute; false selects the
            // 12-hour AM/PM picker.
            new TimePickerDialog(TimeSlots.this, startTimeListener, startTimeCalendar
                    .get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.MINUTE), false)
                    .show();
        });

        final TimePickerDialog.OnTimeSetListener endTimeListener = (view, hour, min) -> {
            endTimeCalendar.set(Calendar.HOUR_OF_DAY, hour);
            endTimeCalendar.set(Calendar.MINUTE, min);
            updateEndTime();
        };
        endTimeET.setOnClickListener(v -> {
            new TimePickerDialog(TimeSlots.this, endTimeListener, endTimeCalendar
                    .get(Calendar.HOUR_OF_DAY), endTimeCalendar.get(Calendar.MINUTE), false)
                    .show();
        });

        setUpFirebaseTimeSlotAdapter();

        timeSlotsListView.setOnItemClickListener((parent, view, i, id) -> {
            // The row object is kept in a field because the popup and the confirm dialog run
            // later, outside this callback.
            selectedTimeSlot = (TimeSlot) parent.getItemAtPosition(i);
            PopupMenu menu = new PopupMenu(TimeSlots.this, view);
            MenuInflater menuInflater = menu.getMenuInflater();
            menuInflater.inflate(R.menu.time_slot_popup_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.time_slot_delete:
                        deleteTimeSlot();
                        return true;
                    default:
                        return false;
                }
            });
            menu.show();
        });

        createTimeSlotsButton.setOnClickListener(v -> {
            // A blank interval or one of zero minutes is rejected here, as the loop below would
            // never pass the end time; the text is parsed again on every pass of the loop.
            if (slotIntervalET.getText().toString().trim().equals("")
                    || Integer.parseInt(slotIntervalET.getText().toString().trim()) <= 0) {
                slotIntervalET.setError("Enter slot duration in minutes!");
            } else {
                // The whole timeSlots node is cleared, so each generation replaces the previous
                // set rather than adding to it.
                mTSDatabaseRef.removeValue(); //First we delete all the existing time slots
                FirebaseUser user = Objects.requireNonNull(mFirebaseAuth.getCurrentUser());
                String myAppointikID = user.getEmail();
                // Inclusive loop: start 09:00, end 10:00, interval 30 gives 09:00, 09:30 and
                // 10:00. Because startTimeCalendar itself is advanced, it ends past the end time
                // and must be reset afterwards.
                while (startTimeCalendar.getTimeInMillis() <= endTimeCalendar.getTimeInMillis()) {
                    SimpleDateFormat slotFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                    // The key starts as null and is filled in from push() below; the label is the
                    // 12-hour text such as "09:30 AM", and timeInMillis is what the list sorts on.
                    TimeSlot timeSlotObj = new TimeSlot(null,
                            myAppointikID, slotFormat.format(startTimeCalendar.getTime()),
                            "", 0, startTimeCalendar.getTimeInMillis(), "active");
                    try {
                        String key = mTSDatabaseRef.push().getKey();
                        // The key is stored inside the slot so deleteTimeSlot can later find its
                        // node.
                        timeSlotObj.setKey(key);
                        mTSDatabaseRef.child(key).setValue(timeSlotObj);
                    } catch (Exception e) {
                        Log.d(TAG, "Error registering a timeslot " + e);
                    }
                    startTimeCalendar.add(Calendar.MINUTE, Integer.parseInt(slotIntervalET.getText().toString().trim()));
                }
                startTimeET.setText("");
                endTimeET.setText("");
                slotIntervalET.setText("");
                // Fresh calendars are needed because the loop moved startTimeCalendar past the
                // end; without this, the next run would start from the old position.
                startTimeCalendar = Calendar.getInstance();
                endTimeCalendar = Calendar.getInstance();
            }
        });

    }

    private void setUpFirebaseTimeSlotAdapter() {

        // Sorting by timeInMillis keeps the list chronological regardless of the random order of
        // push keys.
        Query mTSQuery = mTSDatabaseRef.orderByChild("timeInMillis");

        FirebaseListOptions<TimeSlot> options = new FirebaseListOptions.Builder<TimeSlot>()
                .setLayout(R.layout.list_item_timeslot)
                .setLifecycleOwner(this)
                .setQuery(mTSQuery, TimeSlot.class)
                .build();

        mTimeSlotsAdapter = new FirebaseListAdapter<TimeSlot>(options) {
            @Override
            public void populateView(View v, TimeSlot model, int position) {
                TextView timeSlot = v.findViewById(R.id.ts_timeslot_view);
                timeSlot.setText(model.getTimeSlot());
            }

            @Override
            public void onDataChanged() {
            }

        };

        timeSlotsListView.setAdapter(mTimeSlotsAdapter);

    }

    private void deleteTimeSlot() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setMessage("Do you want to delete the selected Time slot?");
        alertBox.setCancelable(false);
        alertBox.setNegativeButton("No", null);
        alertBox.setPositiveButton("Yes", (dialog, which) -> {
            // Removes only the node under the stored key; the adapter's live query then drops that
            // row from the list.
            mTSDatabaseRef.child(selectedTimeSlot.getKey()).removeValue(); //Delete the selected time slot from DB
            mTimeSlotsAdapter.notifyDataSetChanged();
            Toast.makeText(TimeSlots.this, "Time slot deleted ... ", Toast.LENGTH_SHORT).show();
        });
        alertBox.show();
    }

    private void updateStartTime() {
        // "hh:mm a" with Locale.US turns 14:05 into "02:05 PM", the same format used for the slot
        // labels.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        startTimeET.setText(format.format(startTimeCalendar.getTime()));
    }

    /**
     * Same as updateStartTime, but for the end-time field.
     */
    private void updateEndTime() {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        endTimeET.setText(format.format(endTimeCalendar.getTime()));
    }

}
