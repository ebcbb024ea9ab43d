/*
 * Asks for a new password twice and returns it to the caller together with the email the screen
 * was started with. handleContinueClick rejects empty or unequal entries with a toast; otherwise
 * it sets RESULT_OK with password and email extras and finishes. The Up button finishes with
 * RESULT_CANCELED. The activity is passed to NccApplication.push on creation and to pop on
 * destruction, keeping the two calls paired.
 */
package com.vallavio.ui.login.sso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vallavio.NccApplication;
import com.vallavio.R;

public class SSOPasswordActivity extends AppCompatActivity {

    public static final String TAG = SSOPasswordActivity.class.getSimpleName();

        private EditText mPasswordEditText;
        private EditText mVerifyPasswordEditText;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_create_sso_password);

            mPasswordEditText = (EditText) findViewById(R.id.password);
            mVerifyPasswordEditText = (EditText) findViewById(R.id.verify_password);
            getWindow().setBackgroundDrawableResource(R.drawable.main_back);

            NccApplication.push(this);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            NccApplication.pop(this);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes a View so it can serve as a click handler. Both fields must be non-empty and equal;
     * for example, "abc" and "abd" shows "Passwords don't match" and keeps the screen open.
     */
    public void handleContinueClick(View view) {
        String password = mPasswordEditText.getText().toString();
        String verifyPassword = mVerifyPasswordEditText.getText().toString();

        if (password.length() == 0 || verifyPassword.length() == 0) {
            Toast.makeText(this, "Please enter password", Toast.LENGTH_LONG).show();
            return;
        }

        if (!password.equals(verifyPassword)) {
            Toast.makeText(this, "Passwords don't match", Toast.LENGTH_LONG).show();
            return;
        }

        // The passwords match. Return the result

        Intent result = new Intent();
        result.putExtra("RESULT_PASSWORD", password);
        // The email is copied from EXTRA_EMAIL and is null if the starter supplied none.
        result.putExtra("RESULT_EMAIL", getIntent().getStringExtra("EXTRA_EMAIL"));
        setResult(RESULT_OK, result);
        finish();
    }
}
