package com.telvorio.appointik;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointik.fragments.AppointmentsFragment;
import com.telvorio.appointik.models.Profile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import standin.GatewayServer;

/**
 * Test helper: a signed-in clinic with a filled-in profile, reads of the app's database, the screens
 * started, fields, pickers, popup menu taps, apps on the device and the stand-in server's messages.
 */
final class Clinic {

    static final int PAY_AS_YOU_GO_PLAN = 1;

    private Clinic() {
    }

    /**
     * Signs in a user of its own (the email names it) and returns the uid. Also makes FileProvider
     * forget the folders it cached for an earlier test (each test has its own).
     */
    static String signIn(String email) {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        FirebaseAuth.getInstance().signOut();
        return FirebaseAuth.getInstance().signIn("Dr " + email.substring(0, email.indexOf('@')), email).getUid();
    }

    /** A filled-in profile of an Indian clinic (country "IN", as ProfileEdit saves it) on the given plan, SMS/event/WhatsApp switches as given, valid for a month. */
    static Profile profile(int plan, int sms, int event, int whatsApp) {
        long now = System.currentTimeMillis();
        return new Profile("Dr Owner", "owner@clinic.example", now, now, now + 30L * 24 * 3600 * 1000,
                "Sunrise Clinic", "General Medicine", "12 Hill Road, Pune", "India", "IN", "91",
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

    /** The main screen's tab fragment of the given type (selecting its tab first). */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type, int position) {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(position).select();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The next activity the screen started that is of the given class (others are skipped). */
    static Intent next(Activity activity, Class<?> type) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("did not start " + type.getSimpleName());
    }

    /** The next started activity with the given action (a chooser, a dial, an SMS app...); null if none. */
    static Intent nextAction(Activity activity, String action) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    /** Makes an app on this device answer the action for the URI scheme and/or MIME type (either may be null). */
    static void installApp(String action, String scheme, String type) throws Exception {
        ComponentName app = new ComponentName("com.example.apps", "com.example.apps." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the field and sets the date in the DatePickerDialog it opens. */
    static void pickDate(Activity activity, int field, Calendar c) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the field and sets the time in the TimePickerDialog it opens. */
    static void pickTime(Activity activity, int field, int hour, int minute) {
        activity.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The value of a field of the signed-in user's profile. */
    static Object profileValue(String field) {
        return read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/profile/" + field);
    }

    /**
     * Waits (bounded) until the stand-in server has got COUNT messages that start with PATH ("" for
     * any), and returns them, checking there are no more.
     */
    static List<String> messages(GatewayServer gateway, String path, int count) throws InterruptedException {
        for (int i = 0; i < 200 && sent(gateway, path).size() < count; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertEquals(gateway.messages().toString(), count, sent(gateway, path).size());
        return sent(gateway, path);
    }

    private static List<String> sent(GatewayServer gateway, String path) {
        return gateway.messages().stream().filter(m -> m.startsWith(path)).collect(Collectors.toList());
    }

    /** Clicks a row of the Appointments tab's list and the popup item with that title. */
    static void popup(MainActivity main, int row, String title) {
        popup(tab(main, AppointmentsFragment.class, 0).requireView().findViewById(R.id.list), row, title);
    }

    /** Taps a list's row, then the item (its id or title) of the popup menu the row opened. */
    static void popup(ListView list, int row, Object item) {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        popupItem(item);
    }

    /** Picks the item (its id or title) in the popup menu the screen just showed. */
    static void popupItem(Object item) {
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem shown = (MenuItem) menu.getAdapter().getItem(i);
            if (item.equals(shown.getItemId()) || item.equals(shown.getTitle().toString())) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + item);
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
