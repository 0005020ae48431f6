// Stand-in for FirebaseUI's sign-in screens: this project's own small replacement, not the real library.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Asks for a name and an email and signs in with them, no password. Sign in ends with RESULT_OK;
 * Back leaves RESULT_CANCELED. Ids: name android.R.id.text1, email android.R.id.text2, button
 * android.R.id.button1.
 */
public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText email = new EditText(this);
        email.setId(android.R.id.text2);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Sign in");
        button.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (address.isEmpty()) return;
            FirebaseAuth.getInstance().signIn(name.getText().toString().trim(), address);
            setResult(RESULT_OK);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        layout.addView(name);
        layout.addView(email);
        layout.addView(button);
        setContentView(layout);
    }
}
