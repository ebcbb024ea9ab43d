/*
 * Runs the login form's field checks on a device with no account. It submits three times: both
 * fields empty, a malformed email with a password, and a valid email with an empty password. Each
 * time the matching error must appear under its field, and the login screen must stay in front.
 * device.settle() after each click lets queued UI work run before visibility and text are read.
 */
package com.vallavio.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    @Test
    public void startWithoutAccountShowsLoginWhoseFormChecksItsFields() {
        Device device = new Device();
        Activity screen = device.launch();
        assertTrue(screen instanceof LoginActivity2);

        EditText email = (EditText) screen.findViewById(R.id.email);
        EditText password = (EditText) screen.findViewById(R.id.password);
        TextView emailError = (TextView) screen.findViewById(R.id.email_validation_error);
        TextView passwordError = (TextView) screen.findViewById(R.id.password_validation_error);
        View login = screen.findViewById(R.id.login);

        // Nothing typed yet: the email error shows validation_email_1 and the password error shows
        // validation_password.
        login.performClick();
        device.settle();
        assertEquals(View.VISIBLE, emailError.getVisibility());
        assertEquals(screen.getString(R.string.validation_email_1), emailError.getText().toString());
        assertEquals(screen.getString(R.string.validation_password), passwordError.getText().toString());

        // A malformed address switches the email message to validation_email_2, and a non-empty
        // password hides the password error.
        email.setText("not-an-email");
        password.setText("secret");
        login.performClick();
        device.settle();
        assertEquals(screen.getString(R.string.validation_email_2), emailError.getText().toString());
        assertTrue(passwordError.getVisibility() != View.VISIBLE);

        // The valid address clears the email error, but the password emptied here brings its error
        // back.
        email.setText("ann@example.com");
        password.setText("");
        login.performClick();
        device.settle();
        assertTrue(emailError.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, passwordError.getVisibility());
        // None of the three submissions left the screen: the same login activity is still in
        // front.
        assertTrue(screen == device.front());
    }
}
