/*
 * Drives the first-run path through real activities under Robolectric, building each activity from
 * the intent the previous one started. A local gateway server receives outgoing mail, and Clinic
 * helpers read the database and seed profiles. The tests cover sign-in through the launcher,
 * sign-in with an empty email address, and a profile change reaching preferences after a pause and
 * resume.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import standin.GatewayServer;

/**
 * The app's start, as the README runs it: the launcher screen, sign-in as a new user, the main
 * screen with its tabs, and the first sign-in's records, welcome mail and first-time setup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstSignInOpensMainScreenAndFirstTimeSetup() throws Exception {
        GatewayServer gateway = GatewayServer.start();
        // Starts with no signed-in user, so this run counts as a first sign-in.
        FirebaseAuth.getInstance().signOut();
        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        System.out.println("Launcher screen shows: " + Screens.texts(landing));
        System.out.println("Screenshot: " + Screens.save(landing, "landing"));

        landing.findViewById(R.id.sign_in_button).performClick();
        // Robolectric records started activities without running them, so the test builds each one
        // from its intent.
        Intent signInIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(android.R.id.text1)).setText("Asha Rao");
        ((EditText) signIn.findViewById(android.R.id.text2)).setText("asha.start@clinic.example");
        // button1 submits the name and email typed into text1 and text2.
        signIn.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Hands the sign-in result back to the launcher, which should then start MainActivity.
        shadowOf(landing).receiveResult(signInIntent, Activity.RESULT_OK, null);

        Intent mainIntent = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Runs posted main-thread work, such as database callbacks, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabCount());
        System.out.println("Main screen shows: " + Screens.texts(main));
        Screens.save(main, "main");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("asha.start@clinic.example", Clinic.profileValue("email"));
        assertEquals("Asha Rao", Clinic.read("loggedInUserInfo/" + uid + "/name"));
        assertNotNull(Clinic.read("patientInfoWeb"));
        // First sign-in also sends the user on to ProfileEdit with source firsttime.
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileEdit.class.getName(), setup.getComponent().getClassName());
        assertEquals("firsttime", setup.getStringExtra("source"));
        Clinic.messages(gateway, "/mail", 1);
        // Each test starts and stops its own gateway.
        gateway.stop();
    }

    @Test
    public void firstSignInWithoutEmailStillAddsSampleRequestAndWelcomeMail() throws Exception {
        GatewayServer gateway = GatewayServer.start();
        FirebaseAuth.getInstance().signIn("Ravi Phone", ""); // a phone sign-in has no email address
        Clinic.start(MainActivity.class, null);
        Map<?, ?> requests = (Map<?, ?>) Clinic.read("patientInfoWeb");
        // At least one key must look like wrKey followed by digits; the key list is the failure
        // message.
        assertTrue(requests.keySet().toString(), requests.keySet().stream().anyMatch(k -> ((String) k).matches("wrKey\\d+")));
        Clinic.messages(gateway, "/mail", 1);
        gateway.stop();
    }

    @Test
    public void mainScreenKeepsFollowingTheProfileAfterResume() {
        String uid = Clinic.withProfile("start.resume@clinic.example", Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 1, 1, 0));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Clinic.idle();
        // The profile changes only after the pause and resume, so the final check needs the screen
        // still listening by then.
        main.pause().resume();
        Clinic.user(uid).child("profile").child("countryCode").setValue("44");
        Clinic.idle();
        // The profile's countryCode lands in the countrycode preference.
        assertEquals("44", PreferenceManager.getDefaultSharedPreferences(main.get()).getString("countrycode", null));
    }
}
