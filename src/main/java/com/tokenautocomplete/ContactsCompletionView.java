/*
 * Token text view whose tokens are Contact objects. Each token is shown as a TextView inflated
 * from the contact_token layout, with the contact's value as its text. Typed text becomes a token
 * only if it matches the platform email pattern; any other text shows a centered toast and is
 * rejected with an exception.
 */
package com.tokenautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.model.Contact;

import java.util.regex.Matcher;

public class ContactsCompletionView extends TokenCompleteTextView {
    private LayoutInflater layoutInflater;

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // Done after super.init() so this setting is applied on top of whatever the base setup
        // configures.
        setLongClickable(true);
    }

    @Override
    protected View getViewForObject(Object object) {

        Contact contact = (Contact) object;

        // The inflater is fetched on the first token only and reused for every later one.
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // The parent is passed only so the layout's params resolve; attachToRoot is false, so the
        // view is returned unattached.
        TextView view = (TextView) layoutInflater.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        view.setText(contact.getValue());

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        //Only accept text that matches an email address pattern
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(completionText);
        if (matcher.matches()) {
            // The typed text is kept as the contact's value, typed as EMAIL.
            return new Contact("", Contact.Type.EMAIL, completionText);
        } else {
            // Rejection both tells the user and throws, so callers must expect an
            // IllegalArgumentException rather than a null token.
            Toast toast = Toast.makeText(getContext(), "Invalid email", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            throw new IllegalArgumentException("Invalid email: " + completionText);
        }
    }
}
