// Stand-in for the Firebase Auth SDK's UserInfo: this project's own small replacement, not the real library.
package com.google.firebase.auth;

import android.net.Uri;

/** A signed-in user's profile as one sign-in provider knows it. */
public interface UserInfo {

    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();
}
