// Stand-in for the Firebase Auth SDK's FirebaseAuth: this project's own small replacement, not the real library.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the current user in memory. Sign-in happens through {@link #signIn}, which the sign-in
 * screen calls. Listeners are called on the main thread once when added and once on every sign-in
 * or sign-out, unless they were removed before the call runs.
 */
public class FirebaseAuth {

    /** Called on the main thread when the signed-in user may have changed. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        call(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Makes a user with this name and email current. The same email always gives the same uid. */
    public FirebaseUser signIn(String displayName, String email) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, displayName, email);
        for (AuthStateListener listener : listeners) call(listener);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener listener : listeners) call(listener);
    }

    private void call(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
