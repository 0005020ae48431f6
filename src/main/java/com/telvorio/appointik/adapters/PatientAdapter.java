/*
 * Shows patients in a searchable list: each row has a round letter avatar, the name, phone numbers
 * and a patient ID, and a Filter narrows the rows to those matching a search text. The adapter
 * keeps the full source list and a displayed list. getCount, getItem and getView all read the
 * displayed list, which starts as the same list object as the source. performFiltering always
 * scans the full source list, and publishResults swaps in its result and tells the attached view
 * to redraw.
 */
package com.telvorio.appointik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.telvorio.appointik.R;
import com.telvorio.appointik.models.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientAdapter extends BaseAdapter implements Filterable {
    private Context context;
    LayoutInflater inflater;
    private List<Patient> patientList;
    /**
     * Rows currently displayed. publishResults replaces this list wholesale and can set it to
     * null, which getCount treats as zero rows.
     */
    private List<Patient> patientListFiltered;

    public PatientAdapter(List<Patient> patientList, Context context) {
        this.patientList = patientList;
        this.patientListFiltered = patientList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (patientListFiltered != null) return patientListFiltered.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        return patientListFiltered.get(position);
    }

    @Override
    public long getItemId(int rowId) {
        // The position doubles as the item ID, so an ID follows the row's place in the current
        // filtered list, not the patient.
        return rowId;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_patient, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.image);
        TextView nameTextView = convertView.findViewById(R.id.patient_name_text_view);
        TextView mobileTextView = convertView.findViewById(R.id.patient_mobile_text_view);
        TextView patientIdTextView = convertView.findViewById(R.id.patient_id_text_view);

        Patient patient = patientListFiltered.get(i);
        String firstLetter;
        // The avatar shows the first character of the name, or "A" when the name is null or empty.
        if (patient.getPatientName() != null && !patient.getPatientName().isEmpty())
            firstLetter = String.valueOf(patient.getPatientName().charAt(0));
        else firstLetter = "A";

        // ColorGenerator.DEFAULT derives the colour from the key, so every patient whose name
        // starts with the same character gets the same colour.
        ColorGenerator generator = ColorGenerator.DEFAULT;
        int color = generator.getColor(firstLetter);
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(firstLetter, color);
        imageView.setImageDrawable(drawable);

        nameTextView.setText(patient.getPatientName());
        // With a non-empty alternate number, both numbers are shown as main/alternate; a null or
        // empty alternate shows the main number alone.
        if (patient.getAltMobileNumber() != null) {
            if (!patient.getAltMobileNumber().isEmpty()) {
                mobileTextView.setText(patient.getMobileNumber() + "/" + patient.getAltMobileNumber());
            } else {
                mobileTextView.setText(patient.getMobileNumber());
            }
        } else {
            mobileTextView.setText(patient.getMobileNumber());
        }
        // The ID defaults to P plus the patient number, e.g. P42, and a non-empty old PID
        // overrides it.
        patientIdTextView.setText("P" + patient.getPatientNumber());
        if (patient.getOldPID() != null && !patient.getOldPID().isEmpty())
            patientIdTextView.setText(patient.getOldPID());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call. Android's Filter runs performFiltering on a worker
        // thread and publishResults on the UI thread, so patientListFiltered is only written on
        // the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // A null or empty search restores the full source list object itself rather than a
                // copy.
                if (constraint == null || constraint.length() == 0) {
                    results.count = patientList.size();
                    results.values = patientList;
                } else {
                    // The search text is lowercased once. Name, ID and tags are lowercased before
                    // matching, but phone numbers are compared as stored, so only digits and
                    // lower-case characters in a number can match.
                    String filterString = constraint.toString().toLowerCase();
                    List<Patient> filteredList = new ArrayList<>();

                    for (Patient patient : patientList) {
                        String name = "";
                        if (patient.getPatientName() != null)
                            name = patient.getPatientName();
                        String mobile = "";
                        if (patient.getMobileNumber() != null)
                            mobile = patient.getMobileNumber();
                        String mobileAlt = "";
                        if (patient.getAltMobileNumber() != null)
                            mobileAlt = patient.getAltMobileNumber();
                        // The searchable ID follows the same rule as the row display. Typing p42
                        // therefore matches P42, and also P420, since matching is by substring.
                        String pid = "";
                        if (patient.getOldPID() != null) {
                            if (!patient.getOldPID().isEmpty()) pid = patient.getOldPID();
                            else pid = "P" + patient.getPatientNumber();
                        } else pid = "P" + patient.getPatientNumber();
                        String patTag = "";
                        if (patient.getPatientTags() != null)
                            patTag = patient.getPatientTags();
                        // A patient is kept when any one of the five fields contains the search
                        // text.
                        if (name.toLowerCase().contains(filterString) || mobile.contains(filterString) || mobileAlt.contains(filterString) || pid.toLowerCase().contains(filterString) || patTag.toLowerCase().contains(filterString)) {
                            filteredList.add(patient);
                        }
                        // Count and values are refreshed on each pass, so after the loop they
                        // describe the full match list. When the source list is empty, the loop
                        // never runs, values stay null and getCount reports zero.
                        results.count = filteredList.size();
                        results.values = filteredList;
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The filtered list replaces the displayed one, and notifyDataSetChanged makes the
                // list view re-read getCount and getView.
                patientListFiltered = (List) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
