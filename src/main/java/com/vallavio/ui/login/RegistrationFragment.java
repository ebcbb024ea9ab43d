/*
 * Runs the registration form, with first name, last name, email and password fields, and posts a
 * RegisterClickedEvent on the EventBus once all four validate. The bus and the SSO check helper
 * are injected in onActivityCreated from the hosting activity's component. Bus registration then
 * follows the user-visible hint, so only a visible fragment receives EmailAlreadyExistsEvent and
 * SsoEnabledEvent. Editing the email clears the sso flag and asks the helper to check the address.
 * A later SsoEnabledEvent for the same domain sets the flag, and while it is set validateEmail
 * fails. Errors tint a field's background and show its error text. The reset helpers act only
 * while that error text is visible.
 */
package com.vallavio.ui.login;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.vallavio.R;
import com.vallavio.ui.login.sso.SSObj;
import com.vallavio.ui.login.sso.SsoLoginCheckHelper;
import com.vallavio.ui.login.sso.SsoLoginChecker;
import com.vallavio.util.AnimationUtil;
import com.vallavio.util.EmailValidator;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import javax.inject.Inject;

public class RegistrationFragment extends Fragment
{
    /**
     * bus stays null until onActivityCreated injects it. setupBus can run earlier from
     * setUserVisibleHint, which is why it checks bus for null.
     */
    @Inject EventBus                 bus;
    @Inject SsoLoginCheckHelper      ssoLoginCheckHelper;
    @InjectView(R.id.et_first_name)  EditText     firstName;
    @InjectView(R.id.tv_first_name_error) TextView     firstNameValidationError;

    @InjectView(R.id.et_last_name)   EditText     lastName;
    @InjectView(R.id.tv_last_name_error)  TextView     lastNameValidationError;

    @InjectView(R.id.et_email)       EditText     email;
    @InjectView(R.id.tv_email_error) TextView     emailValidationError;

    @InjectView(R.id.lyt_password_container) View           passwordContainer;
    @InjectView(R.id.et_password)            EditText       password;
    @InjectView(R.id.tv_password_error)      TextView       passwordValidationError;
    @InjectView(R.id.tgl_password_visible)   ToggleButton   passwordVisibilityToggle;
    /**
     * Created on the first email check and reused after that through reset, so only one Matcher is
     * allocated.
     */
    private Matcher emailMatcher;
    /**
     * Addresses reported through EmailAlreadyExistsEvent. validateEmail matches them exactly
     * against the field's raw, untrimmed text.
     */
    private final Set<String> existingEmails = new HashSet<>(2);
    /**
     * True while the current email's domain has been reported as SSO-enabled. It is saved in
     * onSaveInstanceState and restored in onCreate under the same bundle key.
     */
    private boolean sso;

    public static RegistrationFragment newInstance() {
        return new RegistrationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance has no saved state, so sso starts false.
        if (savedInstanceState != null) {
            sso = savedInstanceState.getBoolean("com.vallavio.pro.register.sso");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.inject(this, view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before injection, so setupBus runs here only when this call is the one that first
        // sets bus, and only if the fragment is visible.
        final boolean busMissing = bus == null;
        ((LoginComponent.LoginComponentProvider)getActivity()).getComponent().inject(this);
        if (busMissing && getUserVisibleHint()) {
            setupBus();
        }
        setupPasswordFieldTouchDelegate();
    }

    private void setupPasswordFieldTouchDelegate() {
        // The toggle's hit rect is only known after layout. So the delegate is built on the next
        // global layout, and the listener removes itself so it runs once.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                // Above API 16 the newer removal method is called. At API 16 and below, the older
                // method name is used instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                doSetupPasswordFieldTouchDelegate();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.vallavio.pro.register.sso", sso);
    }

    @Override
    public void onDestroy() {
        // Unregisters only when visible, which matches setupBus, the only place this fragment
        // registers with the bus.
        if (getUserVisibleHint()) {
            bus.unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Re-syncs bus registration with the new hint on every change. Before injection bus is
        // null, and this does nothing.
        setupBus();
        if (isVisibleToUser) {
            fixFocus();
        }
        // email is null until ButterKnife binds the views in onViewCreated. With non-empty text,
        // each visibility change asks for the SSO check again.
        if (email!=null && !TextUtils.isEmpty(email.getText())) {
            String emailText = email.getText().toString();
            // A true result leaves sso unchanged until an SsoEnabledEvent arrives. A false result
            // clears sso and any email error at once.
            boolean submitted = ssoLoginCheckHelper.checkEmailForSso(emailText);
            if (!submitted) {
                sso = false;
                resetEmailError();
            }
        }
    }

    private void setupBus() {
        if (bus != null) {
            if (getUserVisibleHint()) {
                bus.register(this);
            } else {
                bus.unregister(this);
            }
        }
    }

    /**
     * Moves focus to the first empty name field. If both names are filled, focus is left where it
     * is.
     */
    private void fixFocus() {
        if ((firstName != null) && (lastName != null)) {
            if (TextUtils.isEmpty(firstName.getText())) {
                firstName.requestFocus();
            } else if (TextUtils.isEmpty(lastName.getText())) {
                lastName.requestFocus();
            }
        }
    }

    /**
     * Carries the trimmed form values. register posts it only after all four fields pass
     * validation.
     */
    public static class RegisterClickedEvent {
        public final String firstName;
        public final String lastName;
        public final String email;
        public final String password;

        public RegisterClickedEvent(String fname, String lname, String email, String password) {
            this.firstName = fname;
            this.lastName = lname;
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Received through onEvent while registered. Its address is added to existingEmails and stays
     * rejected after that.
     */
    public static class EmailAlreadyExistsEvent {
        public final String email;

        public EmailAlreadyExistsEvent(String email) {
            this.email = email;
        }
    }

    @OnClick(R.id.btn_terms)
    void terms() {
        String url = "https://www.vendor.example/terms-of-service";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException if no installed app handles ACTION_VIEW
        // for the URL.
        startActivity(i);
    }

    @OnClick(R.id.btn_privacy)
    void privacy() {
        String url = "https://www.vendor.example/privacy-policy";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @OnClick(R.id.btn_register)
    void register() {
        if (performValidation()) {
            // Every value is trimmed, so " Ann " is posted as "Ann". The password is trimmed as
            // well, which matches the trimmed length check in validatePassword.
            bus.post(new RegisterClickedEvent(firstName.getText().toString().trim(), lastName.getText().toString().trim(),
                    email.getText().toString().trim(), password.getText().toString().trim()));
        }
    }

    @OnCheckedChanged(R.id.tgl_password_visible)
    void onPasswordVisibilityChanged(boolean checked) {
        // The base type is a hidden text password. TYPE_TEXT_VARIATION_PASSWORD is 0x80 and
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD is 0x90, so OR-ing the visible flag turns the
        // variation bits into 0x90. That gives 0x91 when checked and 0x81 when not.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if (checked) {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        password.setInputType(inputType);
        // Puts the cursor back at the end of the text after the input type change.
        password.setSelection(password.length());
    }

    private boolean performValidation() {
        boolean valid = true;
        // All four validators run, with no short-circuit, so every invalid field shows its error
        // at once. The AnimationUtil.nope animators for each failing field are added to this one
        // set and begin when it starts. If nothing failed, the set is empty.
        AnimatorSet set = new AnimatorSet();
        boolean firstNameValid = validateFirstName();
        if (!firstNameValid) {
            set.playTogether(AnimationUtil.nope(firstName), AnimationUtil.nope(firstNameValidationError));
        }
        boolean lastNameValid = validateLastName();
        if (!lastNameValid) {
            set.playTogether(AnimationUtil.nope(lastName), AnimationUtil.nope(lastNameValidationError));
        }
        boolean emailValid = validateEmail();
        if (!emailValid) {
            set.playTogether(AnimationUtil.nope(email), AnimationUtil.nope(emailValidationError));
        }
        boolean passwordValid = validatePassword();
        if (!passwordValid) {
            set.playTogether(AnimationUtil.nope(passwordContainer), AnimationUtil.nope(passwordValidationError));
        }
        set.start();
        if (!firstNameValid || !lastNameValid || !emailValid || !passwordValid) {
            valid = false;
        }
        return valid;
    }

    private boolean validateFirstName() {
        boolean valid = true;
        // Trimming first means a name of only spaces counts as empty.
        if (TextUtils.isEmpty(firstName.getText().toString().trim())) {
            showFirstNameError(getString(R.string.enterYourFirstName));
            valid = false;
        } else {
            resetFirstNameError();
        }
        return valid;
    }

    private boolean validateLastName() {
        boolean valid = true;
        if (TextUtils.isEmpty(lastName.getText().toString().trim())) {
            showLastNameError(getString(R.string.enterYourLastName));
            valid = false;
        } else {
            resetLastNameError();
        }
        return valid;
    }

    private boolean validatePassword() {
        boolean valid = false;
        // Only the first failing check shows a message. For example, "abcdefg" trims to 7
        // characters and gets the hard-coded message, while " abc12345 " trims to 8 and passes.
        if (TextUtils.isEmpty(password.getText().toString().trim()))
        {
            showPasswordError(getString(R.string.enterPassword));
        }
        else if (password.getText().toString().trim().length() < 8)
        {
            showPasswordError("A password should be at least 8 symbols");
        }
        else
        {
            resetPasswordError();
            valid = true;
        }

        return valid;
    }

    private boolean validateEmail() {
        // Checks run in order and the first failure sets the message. For example, a malformed
        // address in an SSO domain shows the format error, not the SSO message.
        boolean valid = false;
        if (TextUtils.isEmpty(email.getText().toString().trim())) {
            showEmailError(getString(R.string.enterEmail));
        } else if (!isValidEmail()) {
            showEmailError(getString(R.string.enterValidEmail));
        } else if (existingEmails.contains(email.getText().toString())) {
            showEmailError(getString(R.string.emailAlreadyExists));
        } else if (sso) {
            showEmailError(getString(R.string.ssoMessage));
        } else {
            resetEmailError();
            valid = true;
        }
        return valid;
    }

    /**
     * Matches the field's untrimmed text against EmailValidator.EMAIL_ADDRESS_PATTERN. matches()
     * requires the pattern to cover the whole text.
     */
    private boolean isValidEmail() {
        if (emailMatcher == null) {
            emailMatcher = EmailValidator.EMAIL_ADDRESS_PATTERN.matcher(email.getText().toString());
        } else {
            emailMatcher.reset(email.getText().toString());
        }
        return emailMatcher.matches();
    }

    @OnTextChanged(R.id.et_first_name)
    void onFirstNameTextChanged() {
        resetFirstNameError();
    }

    @OnTextChanged(R.id.et_last_name)
    void onLastNameTextChanged() {
        resetLastNameError();
    }

    @OnTextChanged(R.id.et_email)
    void onEmailTextChanged(CharSequence text) {
        // Clearing sso first stops the previous address's SSO result from blocking validation.
        // Only an SsoEnabledEvent whose domain matches the field can set it again.
        sso = false;
        resetEmailError();
        String emailText = text.toString();
        boolean submitted = ssoLoginCheckHelper.checkEmailForSso(emailText);
        if (!submitted) {
            sso = false;
            resetEmailError();
        }
    }

    @OnTextChanged(R.id.et_password)
    void onPasswordTextChanged() {
        resetPasswordError();
    }

    @OnEditorAction({R.id.et_password})
    boolean onDonePressed(int actionId, KeyEvent event) {
        boolean handled = false;
        // A hardware Enter key arrives as a KeyEvent, and the soft keyboard's Done arrives as
        // actionId, possibly with a null event. Returning true consumes the action.
        final boolean enterPressed = (event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        if (enterPressed || (actionId == EditorInfo.IME_ACTION_DONE)) {
            register();
            handled = true;
        }
        return handled;
    }

    private void resetPasswordError() {
        // Does nothing while no error is shown, so typing into a clean field leaves its background
        // alone. The password container is always re-tinted with editTextLine, without the
        // API-level branch in resetColorFilter.
        if (passwordValidationError.getVisibility() == View.VISIBLE) {
            passwordContainer.getBackground().setColorFilter(getResources().getColor(R.color.editTextLine), PorterDuff.Mode.SRC_IN);
            passwordValidationError.setVisibility(View.INVISIBLE);
        }
    }

    private void resetFirstNameError() {
        if (firstNameValidationError.getVisibility() == View.VISIBLE) {
            resetColorFilter(firstName.getBackground());
            firstNameValidationError.setVisibility(View.INVISIBLE);
        }
    }

    private void resetLastNameError() {
        if (lastNameValidationError.getVisibility() == View.VISIBLE) {
            resetColorFilter(lastName.getBackground());
            lastNameValidationError.setVisibility(View.INVISIBLE);
        }
    }

    private void resetEmailError() {
        if (emailValidationError.getVisibility() == View.VISIBLE) {
            resetColorFilter(email.getBackground());
            // Unlike the other fields, the email error text is also cleared, not just hidden.
            emailValidationError.setText(null);
            emailValidationError.setVisibility(View.INVISIBLE);
        }
    }

    private void resetColorFilter(Drawable d) {
        // Below Lollipop, the background is tinted back to editTextLine. On Lollipop and later,
        // the filter is removed so the drawable's own tint shows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            d.setColorFilter(getResources().getColor(R.color.editTextLine), PorterDuff.Mode.SRC_IN);
        } else {
            d.setColorFilter(null);
        }
    }

    private void showPasswordError(String msg) {
        // For the password, the container's background is tinted, not the EditText's.
        passwordContainer.getBackground().setColorFilter(getResources().getColor(R.color.editTextError), PorterDuff.Mode.SRC_IN);
        passwordValidationError.setText(msg);
        passwordValidationError.setVisibility(View.VISIBLE);
    }

    private void showFirstNameError(String msg) {
        firstName.getBackground().setColorFilter(getResources().getColor(R.color.editTextError), PorterDuff.Mode.SRC_IN);
        firstNameValidationError.setText(msg);
        firstNameValidationError.setVisibility(View.VISIBLE);
    }

    private void showLastNameError(String msg) {
        lastName.getBackground().setColorFilter(getResources().getColor(R.color.editTextError), PorterDuff.Mode.SRC_IN);
        lastNameValidationError.setText(msg);
        lastNameValidationError.setVisibility(View.VISIBLE);
    }

    private void showEmailError(String msg) {
        email.getBackground().setColorFilter(getResources().getColor(R.color.editTextError), PorterDuff.Mode.SRC_IN);
        emailValidationError.setText(msg);
        emailValidationError.setVisibility(View.VISIBLE);
    }

    // Touches in the container left of the visibility toggle go to the password field.
    private void doSetupPasswordFieldTouchDelegate() {
        // Covers the container's area from its left and top edges to the toggle's left edge, over
        // its full height. For example, a toggle hit rect starting at x=300 with a container
        // bottom of 120 gives the rect (0, 0, 300, 120).
        Rect delegate = new Rect();

        Rect toggleHitRect = new Rect();
        passwordVisibilityToggle.getHitRect(toggleHitRect);

        delegate.left = 0;
        delegate.top = 0;
        delegate.right = toggleHitRect.left;
        delegate.bottom = passwordContainer.getBottom();
        TouchDelegate touchDelegate = new TouchDelegate(delegate, password);
        passwordContainer.setTouchDelegate(touchDelegate);
    }

    /**
     * EventBus delivers this only while the fragment is registered, which is while it is visible.
     */
    public void onEvent(EmailAlreadyExistsEvent e) {
        handleEmailAlreadyExists(e.email);
    }

    private void handleEmailAlreadyExists(String email) {
        // Remembered so that validateEmail keeps rejecting this address, even after the user edits
        // away from it and back.
        existingEmails.add(email);
        showEmailError(getString(R.string.emailAlreadyExists));
    }

    public void onEvent(SsoLoginChecker.SsoEnabledEvent e) {
        updateSsoStatus(e.ssObj);
    }

    private void updateSsoStatus(SSObj ssObj) {
        String text = email.getText().toString();
        // An event for a domain the field no longer holds is ignored.
        if (ssoLoginCheckHelper.isSameDomain(text, ssObj.domain)) {
            // Acts only on a change. For example, with sso false, an enabled event sets it and
            // shows the SSO message, and a second identical event does nothing.
            if (sso != ssObj.enabled) {
                sso = ssObj.enabled;
                if (ssObj.enabled) {
                    showEmailError(getString(R.string.ssoMessage));
                } else {
                    resetEmailError();
                }
            }
        }
    }
}
