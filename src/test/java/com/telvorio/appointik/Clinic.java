package com.telvorio.appointik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.models.Profile;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Test helper: a signed-in clinic with a filled-in profile, reads of the app's database, popup menu taps. */
final class Clinic {

    static final int PAY_AS_YOU_GO_PLAN = 1;

    private Clinic() {
    }

    /** Signs in a user of its own (the email names it) and returns the uid. */
    static String signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        return FirebaseAuth.getInstance().signIn("Dr " + email.substring(0, email.indexOf('@')), email).getUid();
    }

    /** A filled-in profile on the given plan, SMS/event/WhatsApp switches as given, valid for a month. */
    static Profile profile(int plan, int sms, int event, int whatsApp) {
        long now = System.currentTimeMillis();
        return new Profile("Dr Owner", "owner@clinic.example", now, now, now + 30L * 24 * 3600 * 1000,
                "Sunrise Clinic", "General Medicine", "12 Hill Road, Pune", "India", "in", "91",
                "9800000001", "clinic@clinic.example", "www.clinic.example", "", "", "",
                sms, event, whatsApp, 1, 0, 100, plan, 100, 0, "INR", "\u20B9",
                "English", "CLINIC", "", "Get well soon", "N");
    }

    /** Signs in a new user and writes a filled-in profile for it; returns the uid. */
    static String withProfile(String email, Profile profile) {
        String uid = signIn(email);
        user(uid).child("profile").setValue(profile);
        idle();
        return uid;
    }

    static DatabaseReference user(String uid) {
        return FirebaseDatabase.getInstance().getReference().child("users").child(uid);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity with the intent the app sent (or a new one) and runs it to the resumed state. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The value at a path, read through the app's database as a listener would. */
    static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get();
    }

    /** Taps a list's row, then the item of the popup menu (androidx PopupMenu) the row opened. */
    static void popup(ListView list, int row, int itemId) {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
