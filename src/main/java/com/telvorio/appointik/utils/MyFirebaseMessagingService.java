/*
 * Keeps the newest messaging registration token passed to onNewToken in an instance field and logs
 * that it changed, without logging the token itself.
 */
package com.telvorio.appointik.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMService";
    private String mToken;

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        mToken = s;
        Log.d(TAG, "Token refreshed");

    }

}
