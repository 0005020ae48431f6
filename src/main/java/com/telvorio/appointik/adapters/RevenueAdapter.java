/*
 * Renders one row of a revenue report per Revenue: a row number, the appointment time, patient and
 * doctor names, the payment and the cumulative payment. The cumulative figure is read from each
 * Revenue as given; the adapter does no summing of its own.
 */
package com.telvorio.appointik.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvorio.appointik.R;
import com.telvorio.appointik.models.Revenue;

import java.util.List;
import java.util.Locale;

public class RevenueAdapter extends ArrayAdapter<Revenue> {

    /**
     * resource goes to ArrayAdapter, but getView inflates list_item_revenue_report itself and
     * needs an Activity context for its cast.
     */
    public RevenueAdapter(Context context, int resource, List<Revenue> revenues) {
        super(context, resource, revenues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item_revenue_report, parent, false);
        }

        Revenue revenue = getItem(position);

        TextView appListNum = convertView.findViewById(R.id.app_list_num);
        TextView appListTime = convertView.findViewById(R.id.app_list_time);
        TextView appPatientNameView = convertView.findViewById(R.id.app_patient_name_view);
        TextView revenueDoctorView = convertView.findViewById(R.id.revenue_doctor_view);
        TextView revenueAmountView = convertView.findViewById(R.id.revenue_amount_view);
        TextView revenueCumAmtView = convertView.findViewById(R.id.revenue_cum_amt_view);


        // Rows are numbered from 1 by list position.
        appListNum.setText(String.valueOf(position + 1));
        appListTime.setText(revenue.getAppTime());
        appPatientNameView.setText(revenue.getPatientName());
        revenueDoctorView.setText(revenue.getDoctorName());

        double payment = revenue.getPayment();

        // Positive amounts use US grouping and two decimals, e.g. 12345.5 shows as 12,345.50; zero
        // or a negative amount shows a dash.
        if (payment > 0.0) {
            revenueAmountView.setText(String.format(Locale.US, "%,.2f", payment));
        } else {
            revenueAmountView.setText("-");
        }

        double cumPayment = revenue.getCumPayment();

        // The same rule applies to the total on its own, so a row can show a dash for its payment
        // but a figure for the running total.
        if (cumPayment > 0.0) {
            revenueCumAmtView.setText(String.format(Locale.US, "%,.2f", cumPayment));
        } else {
            revenueCumAmtView.setText("-");
        }

        return convertView;
    }

}
