package com.telvorio.appointik;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Launcher screen. A signed-in user goes straight on to MainActivity; anyone else sees the app
 * name and a Sign in button that opens the sign-in screen. MainActivity's sign-out returns here.
 */
public class LandingPage extends AppCompatActivity {

    private static final int RC_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            openMainActivity();
            return;
        }
        setContentView(R.layout.activity_landing_page);

        Button signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(view -> startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder().build(), RC_SIGN_IN));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sign-in leaves the user on this screen to try again.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
            openMainActivity();
        }
    }

    /**
     * Finishes this screen so Back from MainActivity does not return to it.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
