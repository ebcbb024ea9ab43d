package com.vallavio;

import android.app.Activity;
import android.widget.EditText;

import standin.server.Server;

/** Signs a new account in through the login screen, as a user would; returns the screen that follows. */
public final class SignIn {
    private SignIn() {
    }

    public static Activity as(Device device, String email, String password) {
        Server.addAccount(email, password);
        Activity login = device.launch();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        device.settle();
        login.findViewById(R.id.login).performClick();
        return device.settle();
    }
}
