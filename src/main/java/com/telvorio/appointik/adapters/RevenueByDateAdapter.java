/*
 * Renders one row per Revenue in a date-based revenue report: a row number from 1, the date, the
 * payment and the running total read from the Revenue. It matches the per-appointment revenue row
 * except for its layout and for showing a date instead of time, patient and doctor.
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

public class RevenueByDateAdapter extends ArrayAdapter<Revenue> {

    public RevenueByDateAdapter(Context context, int resource, List<Revenue> revenues) {
        super(context, resource, revenues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            // The cast requires an Activity context, and inflation uses list_item_revenue_report1,
            // not the resource passed to the constructor.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item_revenue_report1, parent, false);
        }

        Revenue revenue = getItem(position);

        TextView appListNum = convertView.findViewById(R.id.app_list_num);
        TextView appListDate = convertView.findViewById(R.id.app_list_date);
        TextView revenueAmountView = convertView.findViewById(R.id.revenue_amount_view);
        TextView revenueCumAmtView = convertView.findViewById(R.id.revenue_cum_amt_view);


        appListNum.setText(String.valueOf(position + 1));
        appListDate.setText(revenue.getAppDate());

        double payment = revenue.getPayment();

        // Positive amounts print with US grouping and two decimals, e.g. 1500 as 1,500.00; zero or
        // below prints a dash.
        if (payment > 0.0) {
            revenueAmountView.setText(String.format(Locale.US, "%,.2f", payment));
        } else {
            revenueAmountView.setText("-");
        }

        double cumPayment = revenue.getCumPayment();

        // The cumulative total follows the same dash rule, checked independently of the payment.
        if (cumPayment > 0.0) {
            revenueCumAmtView.setText(String.format(Locale.US, "%,.2f", cumPayment));
        } else {
            revenueCumAmtView.setText("-");
        }

        return convertView;
    }

}
