/*
 * Maps pager positions 0, 1 and 2 to new appointments, patients and doctors fragments, and
 * TAB_TITLES gives both the tab count and the labels.
 */
package com.telvorio.appointik.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Provides the three tabs of the main screen: appointments, patients and doctors.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TAB_TITLES = {"Appointments", "Patients", "Doctors"};

    public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new AppointmentsFragment();
        } else if (position == 1) {
            return new PatientsFragment();
        } else {
            // Any position other than 0 or 1 gives the doctors fragment.
            return new DoctorsFragment();
        }
    }

    @Override
    public int getCount() {
        // Adding a tab needs both a new title here and a new branch in getItem.
        return TAB_TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TAB_TITLES[position];
    }
}
