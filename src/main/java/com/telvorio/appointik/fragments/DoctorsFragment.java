/*
 * Shows the signed-in user's doctors or consultants from Firebase Realtime Database in a list,
 * with two toggle buttons choosing which child of users/<uid> is read. onCreateView wires the
 * views and builds an auth listener; onResume registers that listener and onPause removes it. The
 * listener sets the user's database reference and builds the list adapter.
 * setUpFirebaseDoctorAdapter builds every query and adapter and reads the shared fields
 * mDatabaseReference and displayListView. Tapping a row opens DoctorDetails, and the floating
 * button opens NewDoctor.
 */
package com.telvorio.appointik.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.DoctorDetails;
import com.telvorio.appointik.MainActivity;
import com.telvorio.appointik.NewDoctor;
import com.telvorio.appointik.R;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.utils.NetworkChangeReceiver;
import com.telvorio.appointik.utils.NetworkUtil;

public class DoctorsFragment extends Fragment {

    /**
     * Codes this class compares with the shared NetworkChangeReceiver.internetStatus, where 0 is
     * treated as having no connection.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    private View rootView;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private FirebaseListAdapter<Doctor> mDoctorAdapter;
    /**
     * Points at users/<uid> for the signed-in user. Only the auth listener sets it, and
     * setUpFirebaseDoctorAdapter builds its query beneath it, so the adapter can only be built
     * once the listener has run with a user.
     */
    private DatabaseReference mDatabaseReference;
    private ListView doctorListView;
    private Doctor selectedDoctor;
    /**
     * Holds either DOCTORS or CONSULTANTS. It names the child node that is queried and is sent
     * with a tapped row as the displaylistview extra.
     */
    private String displayListView;

    private static final String CONSULTANTS = "consultants";
    private static final String DOCTORS = "doctors";
    private static final String TAG = "DoctorsFragment";


    public DoctorsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_doctors_list,
                container, false);

        // Refreshes the shared static status from the current context first, so the offline check
        // below sees the state at view creation rather than an older value.
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(requireContext());

        doctorListView = rootView.findViewById(R.id.list);

        View emptyView = rootView.findViewById(R.id.empty_view);

        doctorListView.setEmptyView(emptyView);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // When offline, the loading indicator is hidden at once and a snackbar is shown, because
        // otherwise only a data callback hides the indicator.
        if (NetworkChangeReceiver.internetStatus ==
                INTERNET_NOT_CONNECTED) {
            hideSpinner();
            showSnackBar();
        }
        ToggleButton toggleDoctors =
                rootView.findViewById(R.id.doctors_tog_view);
        ToggleButton toggleConsultants =
                rootView.findViewById(R.id.consultants_tog_view);
        TextView emptyTitleText =
                rootView.findViewById(R.id.empty_title_text) ;

        // Initial loading is "Doctors"
        displayListView = DOCTORS;
        toggleDoctors.setChecked(true);
        toggleConsultants.setChecked(false);

        // A ToggleButton click flips only itself, so each handler sets both buttons to leave
        // exactly one checked. It then switches the subtree and rebuilds the adapter, which
        // happens again even when the already-checked button is clicked.
        toggleDoctors.setOnClickListener((v) -> {
            toggleDoctors.setChecked(true);
            toggleConsultants.setChecked(false);
            emptyTitleText.setText(R.string.empty_view_doctors_text);
            displayListView = DOCTORS;
            setUpFirebaseDoctorAdapter();
        });

        toggleConsultants.setOnClickListener((v) -> {
            toggleDoctors.setChecked(false);
            toggleConsultants.setChecked(true);
            emptyTitleText.setText(R.string.empty_view_consultants_text);
            displayListView = CONSULTANTS;
            setUpFirebaseDoctorAdapter();
        });

        // Firebase calls this right after registration and on every sign-in change. Each call with
        // a signed-in user resets the screen to Doctors and rebuilds the adapter, so every
        // onResume brings back the doctors list.
        mAuthStateListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                displayListView = DOCTORS;
                toggleDoctors.setChecked(true);
                toggleConsultants.setChecked(false);
                emptyTitleText.setText(R.string.empty_view_doctors_text);
                // We are signed in
                mDatabaseReference = mFirebaseDatabase.
                        getReference().
                        child("users").
                        child(user.getUid());
                setUpFirebaseDoctorAdapter();
            } else {
                // We are signed out
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        doctorListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(),
                    DoctorDetails.class);
            // The cast works because the FirebaseListAdapter's items are the parsed Doctor models.
            selectedDoctor = (Doctor) parent.getItemAtPosition(position);
            String doctorKey = selectedDoctor.getDoctorKey();
            intent.putExtra("doctorkey", doctorKey);
            intent.putExtra("displaylistview", displayListView);
            startActivity(intent);
        });

        FloatingActionButton fab =
                rootView.findViewById(R.id.doctors_fab);
        fab.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), NewDoctor.class);
            intent.putExtra("source", "doctors");
            startActivity(intent);
        });

        return rootView ;
    }

    /**
     * Builds a fresh adapter for the current list each time it is called. setLifecycleOwner(this)
     * lets FirebaseUI start and stop listening with the fragment's lifecycle; the previous adapter
     * is detached from the lifecycle and stopped before the new one replaces it.
     */
    private void setUpFirebaseDoctorAdapter() {
        // Build query
        Query firebaseQuery =
                mDatabaseReference.
                        child(displayListView).
                        orderByChild("doctorName");

        FirebaseListOptions<Doctor> options =
                new FirebaseListOptions.Builder<Doctor>()
                .setLayout(R.layout.list_item_patient).
                        setLifecycleOwner(this).
                        setQuery(firebaseQuery, Doctor.class).
                        build();

        if (mDoctorAdapter != null) {
            getLifecycle().removeObserver(mDoctorAdapter);
            mDoctorAdapter.stopListening();
        }
        mDoctorAdapter =
                new FirebaseListAdapter<Doctor>(options) {
            @Override
            public void populateView(View view, Doctor doctor, int i) {

                ImageView doctorImageView =
                        view.findViewById(R.id.image);

                TextView doctorNameTextView =
                        view.findViewById(R.id.patient_name_text_view);

                TextView doctorSubTextView =
                        view.findViewById(R.id.patient_mobile_text_view);

                // The avatar uses the first character of the name, so doctorName must be
                // non-empty. ColorGenerator.MATERIAL picks the colour from that letter, so doctors
                // who share an initial share a colour.
                String firstLetter =
                        String.valueOf(doctor.getDoctorName().charAt(0));

                int colorUsed = ColorGenerator.MATERIAL.getColor(firstLetter);

                TextDrawable imageDrawable = TextDrawable.builder().
                        buildRound(firstLetter, colorUsed);

                doctorImageView.setImageDrawable(imageDrawable);

                doctorNameTextView.setText(doctor.getDoctorName());

                // If the specialisation is blank after trimming, for example "  ", only the mobile
                // number is shown. Otherwise the text reads "<mobile> - <specialisation>".
                if (doctor.getSpecialisation().trim().equals("")) {
                    doctorSubTextView.setText(doctor.getMobileNumber());
                } else {
                    String doctorSubText = doctor.getMobileNumber() +
                            " - " +
                            doctor.getSpecialisation();
                    doctorSubTextView.setText(doctorSubText);
                }
                // spinner
                hideSpinner();
            }
        };

        doctorListView.setAdapter(mDoctorAdapter);
        // Spinner disappear if no data is there
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hideSpinner();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w(TAG, "onCancelled", error.toException());
            }
        };

        // A one-time read of the same query calls onDataChange even when the node has no children.
        // In that case populateView never runs, so this is what hides the indicator.
        firebaseQuery.addListenerForSingleValueEvent(listener);

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Removing the listener here pairs with the add in onResume, so the listener only
            // reacts while the fragment is resumed. Any failure during removal is logged and
            // ignored.
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in while removing AuthState listener" + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering triggers an immediate callback with the current user, and that callback is
        // what first loads the list.
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    /**
     * The indicator is looked up in rootView on every call, so onCreateView must already have
     * inflated the view.
     */
    private void hideSpinner() {
        ProgressBar spinner =
                rootView.findViewById(R.id.loading_indicator);
        spinner.setVisibility(View.INVISIBLE);
    }
    
    private void showSnackBar() {
        // The snackbar is anchored to MainActivity's static layout, not to this fragment's view.
        Snackbar snackbar = Snackbar.make(MainActivity.mainLayout,
                R.string.no_internet_connection,Snackbar.LENGTH_LONG);
        snackbar.show();
    }

}
