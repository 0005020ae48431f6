/*
 * Lists the signed-in user's patients from users/<uid>/patients, leaving out those marked
 * inactive, with a search box and a choice of sorting by patient number or by name. onCreateView
 * builds the database query and attaches a lasting value listener, which refills the shared
 * patientsList and resets the adapter on each database change. onDestroyView removes that
 * listener. The sort spinner re-sorts the same list in place and stores the choice in mSortOrder,
 * which the listener also reads so later updates keep the chosen order. Rows open PatientDetails,
 * and the floating button opens NewPatient.
 */
package com.telvorio.appointik.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.MainActivity;
import com.telvorio.appointik.NewPatient;
import com.telvorio.appointik.PatientDetails;
import com.telvorio.appointik.R;
import com.telvorio.appointik.adapters.PatientAdapter;
import com.telvorio.appointik.models.Patient;
import com.telvorio.appointik.utils.NetworkChangeReceiver;
import com.telvorio.appointik.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class PatientsFragment extends Fragment {

    /**
     * Codes this class compares with NetworkChangeReceiver.internetStatus, where 0 is treated as
     * having no connection.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    private View rootView;
    private FirebaseDatabase mFirebaseDatabase;
    private PatientAdapter mPatientAdapter;
    private ListView patientListView;
    private Spinner mSortBySpinner;
    private SearchView mSearchView;
    private Patient selectedPatient;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Must equal one of the spinner strings, "Patient ID" or "Patient Name". Any other value falls
     * back to the number sort in onDataChange.
     */
    private String mSortOrder = "Patient ID";
    // Firebase References
    private DatabaseReference mPatientDBRef;
    /**
     * Kept together with patientDBQuery so that onDestroyView removes exactly the listener this
     * view added.
     */
    private ValueEventListener patientListener;
    private Query patientDBQuery;

    /**
     * Shared by the value listener, the sort handler and the adapter. It is cleared and refilled
     * in place and never reassigned.
     */
    List<Patient> patientsList = new ArrayList<>();

    private static final String TAG = "PatientsFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_patients_list,
                container, false);

        // Refreshes the shared static status before the offline check, so the check uses the state
        // at view creation.
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(requireContext());

        if (NetworkChangeReceiver.internetStatus ==
                INTERNET_NOT_CONNECTED) {
            hideSpinner();
            showSnackBar();
        }

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // requireNonNull throws when no user is signed in; the exception is logged here and the
        // view is returned without the list, which needs the reference.
        try {
            mPatientDBRef =
                    mFirebaseDatabase.
                            getReference().
                            child("users").
                            child(Objects.requireNonNull(mFirebaseAuth.
                                    getCurrentUser()).
                                    getUid()).
                            child("patients");

        } catch (Exception e) {
            Log.d(TAG, "Error in DB ref creation" + e);
            return rootView;
        }
        // Children arrive in patientName order. On API 24 and later the local sort in onDataChange
        // reorders them by the selected order, while on older devices they stay in name order.
        patientDBQuery = mPatientDBRef.orderByChild("patientName");

        mSearchView =
                rootView.findViewById(R.id.search_patient);

        mSortBySpinner =
                rootView.findViewById(R.id.sortby_spinner);

        patientListView = rootView.findViewById(R.id.list);

        View emptyView = rootView.findViewById(R.id.empty_view);
        patientListView.setEmptyView(emptyView);

        // Created once per view over patientsList. Later updates change the list's contents and
        // then set this same adapter again.
        mPatientAdapter = new PatientAdapter(patientsList ,
                getActivity());

        // The spinner's entries are set here, before its selection listener is attached further
        // down.
        setupSortBySpinner();

        patientListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Clearing first makes each callback a full rebuild from the snapshot, so removed
                // or edited patients do not linger.
                patientsList.clear();
                for (DataSnapshot patientSnapshot : snapshot.getChildren()) {
                    Patient currentPatient = patientSnapshot.getValue(Patient.class);
                    // Patients with no status are kept. Only the exact string "inactive" excludes
                    // a patient, so "Inactive" would still be listed.
                    if (currentPatient.getPatientStatus() != null) {
                        if (!Objects.equals(currentPatient.getPatientStatus(), "inactive")) {
                            patientsList.add(currentPatient);
                        }
                    } else {
                        patientsList.add(currentPatient);
                    }
                }
                // List.sort needs API 24. The order is the selected one: descending by patient
                // number, for example 12, 7, 3, or by name when "Patient Name" is selected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (mSortOrder.equals("Patient Name")) {
                        // nullsLast places patients without a name after all the others instead of
                        // failing the comparison.
                        patientsList.sort(Comparator.comparing(Patient::getPatientName,
                                Comparator.nullsLast(Comparator.naturalOrder())));
                    } else {
                        patientsList.sort((o1, o2) ->
                                Integer.compare(o2.getPatientNumber(),o1.getPatientNumber()));
                    }
                }

                // Setting the adapter again makes the ListView redraw from the rebuilt list.
                patientListView.setAdapter(mPatientAdapter);
                hideSpinner();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Reading the patients failed, log a message
                Log.w(TAG, "loadPost:onCancelled", error.toException());
                // The indicator is hidden on failure too, so a failed read does not leave it
                // showing.
                hideSpinner();
                Toast.makeText(getActivity(),"Something went wrong",Toast.LENGTH_SHORT).show();
            }
        };

        // The indicator stays visible until the first onDataChange or onCancelled hides it.
        unHideSpinner();
        // The listener fires once with the current data and again on every change under the
        // patients node, until onDestroyView removes it.
        patientDBQuery.addValueEventListener(patientListener);

        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint("Search Patient ...");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens while the user types.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change is passed to the adapter's filter, and returning true marks the
                // change as handled.
                mPatientAdapter.getFilter().filter(newText);
                return true;
            }
        });
        mSortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, with numbers 4, 15 and 9, "Patient ID" gives 15, 9, 4, while
                // "Patient Name" sorts by name in ascending order. The stored choice is also
                // applied by onDataChange to later updates.
                mSortOrder = mSortBySpinner.getSelectedItem().toString();
                unHideSpinner();
                try {
                if (mSortOrder.equals("Patient ID")) {
                    // Before API 24 no sort happens, and the list keeps the order it last had.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        patientsList.sort((m1, m2) ->
                                Integer.compare(m2.getPatientNumber(), m1.getPatientNumber()));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        patientsList.sort(Comparator.comparing(Patient::getPatientName));
                    }
                }
                patientListView.setAdapter(mPatientAdapter);
                hideSpinner();
                }catch (Exception e){
                    Log.d(TAG, "Something went wrong ---> ");
                    Toast.makeText(getActivity(),"Something went wrong",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        patientListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(),
                    PatientDetails.class);
            // The cast requires the items from PatientAdapter to be Patient objects.
            selectedPatient = (Patient) parent.getItemAtPosition(position);
            String patientKey = selectedPatient.getPatientKey();
            intent.putExtra("patientkey", patientKey);
            startActivity(intent);
        });
        FloatingActionButton fab =
                rootView.findViewById(R.id.fab);
        fab.setOnClickListener(v -> {

            Log.d(TAG, "I am in new patient function : ---> ");

            Intent intent = new Intent(getActivity(), NewPatient.class);
            // The source extra carries "patientfragment" here and "doctors" from DoctorsFragment,
            // under the same key.
            intent.putExtra("source", "patientfragment");
            startActivity(intent);
        });

        return rootView;
    }

    /**
     * The entry order fixes the positions: 0 is "Patient ID", which matches mSortOrder's starting
     * value, and 1 is "Patient Name". The handlers compare these exact strings.
     */
    private void setupSortBySpinner() {
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add("Patient ID");
        spinnerList.add("Patient Name");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(),
                android.R.layout.simple_spinner_item, spinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSortBySpinner.setAdapter(adapter);

    }

    /**
     * Shown before the first load and on each sort selection. The lookup goes through rootView, so
     * onCreateView must have inflated it.
     */
    private void unHideSpinner() {
        // spinner
        ProgressBar spinner =
                rootView.findViewById(R.id.loading_indicator);
        spinner.setVisibility(View.VISIBLE);
    }
    private void hideSpinner() {
        ProgressBar spinner =
                rootView.findViewById(R.id.loading_indicator);
        spinner.setVisibility(View.INVISIBLE);
    }

    private void showSnackBar() {
        Snackbar snackbar = Snackbar.make(MainActivity.mainLayout,
                R.string.no_internet_connection,Snackbar.LENGTH_LONG);
        snackbar.show();
    }
    @Override
    public void onPause() {
        // Unlike DoctorsFragment, nothing is detached on pause, so the database listener stays
        // active until onDestroyView.
        super.onPause();
        Log.d(TAG, "On pause : ---> ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "On resume : ---> ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "On Destroy : ---> ");
        // This removes the listener added in onCreateView from the same query instance, so each
        // view has at most one active listener. There is none when no user was signed in.
        if (patientDBQuery != null) patientDBQuery.removeEventListener(patientListener);
    }
}
