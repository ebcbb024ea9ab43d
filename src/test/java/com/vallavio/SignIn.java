package com.vallavio;

import android.app.Activity;
import android.widget.EditText;

import standin.server.Server;

/** Signs a new account in through the login screen, as a user would; returns the screen that follows. */
public final class SignIn {
    private SignIn() {
    }

    /** The account is made a member of each organization (already added) before it signs in. */
    public static Activity as(Device device, String email, String password, String... organizations) {
        Server.addAccount(email, password);
        for (String organization : organizations) {
            Server.addMember(organization, email);
        }
        Activity login = device.launch();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        device.settle();
        login.findViewById(R.id.login).performClick();
        return device.settle();
    }
}
