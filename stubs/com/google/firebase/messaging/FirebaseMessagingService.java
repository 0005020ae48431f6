// Stand-in for the Firebase Messaging SDK's FirebaseMessagingService: this project's own small replacement, not the real library.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that no message or token ever reaches; subclasses override the callbacks. */
public class FirebaseMessagingService extends Service {

    /** Called with a new registration token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
