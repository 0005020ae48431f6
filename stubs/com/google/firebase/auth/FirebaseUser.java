// Stand-in for the Firebase Auth SDK's FirebaseUser: this project's own small replacement, not the real library.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/** The signed-in user. It has no photo, and its one provider entry is the user itself. */
public class FirebaseUser implements UserInfo {

    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }
}
