/*
 * Shows a login form that checks the email and password locally and posts the result as events on
 * an EventBus, and switches between password login and single sign-on as domain checks come back.
 * Views are bound in onViewCreated, the bus and SSO helper are injected in onActivityCreated, and
 * bus registration follows the user-visible hint so that only the visible page receives events.
 * Each email edit asks the helper to check the address, and a later SsoEnabledEvent updates the
 * shared ssObj, which decides which controls are shown and which login the submit paths post. A
 * failed check tints the field red and shows a message, and editing the field clears it.
 */
package com.vallavio.ui.login;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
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
import android.widget.Button;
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

import java.util.regex.Matcher;

public class LoginFragment extends Fragment {
	@InjectView(R.id.form) ViewGroup form;
	@InjectView(R.id.email) EditText email;
	@InjectView(R.id.email_validation_error) TextView emailValidationError;
	@InjectView(R.id.password_container) View passwordContainer;
	@InjectView(R.id.password) EditText password;
	@InjectView(R.id.password_validation_error) TextView passwordValidationError;
	@InjectView(R.id.password_visibility_toggle) ToggleButton passwordVisibilityToggle;
	@InjectView(R.id.forgot_password) View forgotPassword;
	@InjectView(R.id.login) Button login;
	/**
	 * Looked up by hand in onCreateView, so it is not cleared by the view injector's reset.
	 */
	private Button ssoLogin;
	EventBus bus;
    SsoLoginCheckHelper ssoLoginCheckHelper;
	/**
	 * SSO state for the address being typed: cleared when an edit submits no check, overwritten by
	 * updateSsoStatus, and this same instance is posted in SsoLoginClickedEvent.
	 */
	private SSObj ssObj = new SSObj();

    public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		//Since we don't want to show sso by default.
        ssoLogin = (Button) view.findViewById(R.id.ssologin);
		// Stays hidden until updateSsoStatus or showSsoLoginForm makes it visible.
		ssoLogin.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Sets every annotated field; before this they are null, which is why fixFocus checks
		// email for null.
		ButterKnife.inject(this, view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Recorded before injection sets bus: while bus was null, setupBus could not register, so
		// registration must happen here; if it was already set, setUserVisibleHint has already
		// handled it.
		boolean wasBusNull = bus == null;
		((LoginComponent.LoginComponentProvider)getActivity()).getComponent().inject(this); //MUST be called before setupBus()
		if (wasBusNull && getUserVisibleHint()) {
			setupBus();
		}
		setupPasswordFieldTouchDelegate();
		setupSsoLoginForm();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// setupBus reads getUserVisibleHint, so the new hint must be stored first.
		super.setUserVisibleHint(isVisibleToUser); // must be called first
		// Registers on becoming visible and unregisters on becoming hidden; does nothing until bus
		// has been injected.
		setupBus();
		if (isVisibleToUser) {
			fixFocus();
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

	private void fixFocus() {
		// Focuses the email field only when it is empty, so a half-filled form keeps the user's
		// cursor.
		if (email != null && TextUtils.isEmpty(email.getText())) {
			email.requestFocus();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters only when visible, matching when setupBus registers.
		if (getUserVisibleHint()) {
			bus.unregister(this);
		}
		super.onDestroy();
	}

    //set up the sso login form on the next draw pass
    private void setupSsoLoginForm() {
        // The setup is scheduled only when ssObj is already enabled at this point.
        if (ssObj.enabled) {
            getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removes itself so the setup runs once, after layout; returning true lets
                    // that frame draw.
                    getView().getViewTreeObserver().removeOnPreDrawListener(this);
                    doSetupSsoLoginForm();
                    return true;
                }
            });
        }
    }

    private void doSetupSsoLoginForm() {

        // disable the layout transition while setting up the form
        LayoutTransition transition = form.getLayoutTransition();
        // With no transition, hiding the password controls happens at once instead of animating;
        // the saved transition is put back afterwards.
        form.setLayoutTransition(null);

        // setup the form
        showSsoLoginForm();

        // restore the transition
        form.setLayoutTransition(transition);
    }


    private void setupPasswordFieldTouchDelegate() {
		// The touch area depends on measured view bounds, so it is built on the first pre-draw
		// pass after layout.
		getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				getView().getViewTreeObserver().removeOnPreDrawListener(this);
				doSetupPasswordFieldTouchDelegate();
				return true;
			}
		});
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.forgot_password)
    void handleForgotPasswordClick() {
		String url = "https://www.vaultapp.example/account/password/reset/";
		// Opens the password reset page in whatever app handles ACTION_VIEW for that address.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.login) void login() {
		// Credentials are posted only when both fields pass; whichever bus subscriber receives
		// LoginClickedEvent does the sign-in.
		if (performValidation(true)) {
			bus.post(new LoginClickedEvent(email.getText().toString(), password.getText().toString()));
		}
	}

    @SuppressWarnings("unused")
    @OnClick(R.id.ssologin) void ssologin() {
        // Single sign-on checks only the email, then posts it with the shared ssObj.
        if (performValidation(false)) {
            bus.post(new SsoLoginClickedEvent(email.getText().toString(), ssObj));
        }
    }

	@SuppressWarnings("unused")
	@OnCheckedChanged(R.id.password_visibility_toggle) void onPasswordVisibilityChanged(boolean visible) {
		// Class text plus the password variation masks the input; when the toggle is checked the
		// visible-password variation is added.
		int type = InputType.TYPE_CLASS_TEXT;
		type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (visible) {
			type |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		}
		password.setInputType(type);
		// Puts the cursor back at the end of the text after the input type changes.
		password.setSelection(password.length());
	}

	private boolean performValidation(boolean validatePassword) {
		boolean valid = true;
		AnimatorSet set = new AnimatorSet();
		// Email and password are both checked even when the email fails, so both messages and
		// shake animations appear together.
		boolean validEmail = validateEmail();
		if (!validEmail) {
			set.playTogether(AnimationUtil.nope(email), AnimationUtil.nope(emailValidationError));
		}
		if (validatePassword) {
			boolean validPassword = validatePassword();
			if (!validPassword) {
				set.playTogether(AnimationUtil.nope(passwordContainer), AnimationUtil.nope(passwordValidationError));
			}
			set.start();
			valid = validEmail && validPassword;
		} else {
			set.start();
			valid = validEmail;
		}
		return valid;
	}

	private boolean validatePassword() {
		boolean valid = true;
		// The only rule for the password is that it is not empty.
		if (TextUtils.isEmpty(password.getText())) {
			showPasswordError(getString(R.string.validation_password));
			valid = false;
		} else {
			resetPasswordError();
		}
		return valid;
	}

	private boolean validateEmail() {
		boolean valid = true;
		// Empty input gets the first message and a non-matching address the second; for example
		// "abc" is not empty and fails the pattern, so it gets validation_email_2.
		if (TextUtils.isEmpty(email.getText())) {
			valid = false;
			showEmailError(getString(R.string.validation_email_1));
		} else if (!isValidEmail()) {
			valid = false;
			showEmailError(getString(R.string.validation_email_2));
		} else {
			resetEmailError();
		}
		return valid;
	}

	/**
	 * Created on the first check and reset to the current text on later ones, so one Matcher is
	 * reused.
	 */
	private Matcher emailMatcher;
	private boolean isValidEmail() {
		if (emailMatcher == null) {
			emailMatcher = EmailValidator.EMAIL_ADDRESS_PATTERN.matcher(email.getText());
		} else {
			emailMatcher.reset(email.getText());
		}
		return emailMatcher.matches();
	}

	@SuppressWarnings("unused")
	@OnTextChanged(R.id.email) void onEmailTextChanged(CharSequence text) {
		resetEmailError();
		String emailId = text.toString();
		// checkEmailForSso reports whether a check was submitted; if not, SSO is dropped and the
		// password form restored at once, otherwise the form waits for SsoEnabledEvent.
		boolean submitted = ssoLoginCheckHelper.checkEmailForSso(emailId);
        if(!submitted) {
            ssObj.enabled = false;
			showNormalLoginForm();
			ssoLogin.setVisibility(View.GONE);
        }
	}

	@SuppressWarnings("unused") @OnTextChanged(R.id.password) void onPasswordTextChanged() {
		resetPasswordError();
	}

	@SuppressWarnings("unused") @OnEditorAction(R.id.email) boolean onEmailDonePressed(int actionId, KeyEvent event) {
		boolean handled = false;
        // The email editor action is handled only while SSO is enabled; otherwise false is
        // returned and the system's default action runs.
        if (ssObj.enabled) {
            boolean isReturnKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            boolean isNextAction = actionId == EditorInfo.IME_ACTION_NEXT;
            if (isReturnKey || isNextAction) {
                if (!ssObj.enabled) {
                    login();
                } else {
                    ssologin();
                }
                handled = true;
            }
        }
		return handled;
	}

	@SuppressWarnings("unused")
	@OnEditorAction(R.id.password) boolean onPasswordDonePressed(int actionId, KeyEvent event) {
		boolean handled = false;
		// The key event can be null for keyboard actions, so either the Enter key or the IME done
		// action submits.
		boolean isReturnKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		boolean isDoneAction = actionId == EditorInfo.IME_ACTION_DONE;
		if (isReturnKey || isDoneAction) {
			login();
			handled = true;
		}
		return handled;
	}

	private void resetPasswordError() {
		// Does nothing once the error is hidden, so repeated keystrokes cost nothing.
		if (passwordValidationError.getVisibility() == View.VISIBLE) {
			passwordContainer.getBackground().setColorFilter(getResources().getColor(R.color.light_grey_2), PorterDuff.Mode.SRC_IN);
			passwordValidationError.setVisibility(View.INVISIBLE);
			passwordValidationError.setText(null);
		}
	}

	private void resetEmailError() {
		if (emailValidationError.getVisibility() == View.VISIBLE) {
			resetColorFilter(email.getBackground());
			emailValidationError.setVisibility(View.INVISIBLE);
		}
	}

	private void resetColorFilter(Drawable background) {
		// Before Lollipop the background is tinted grey; from Lollipop the filter is removed to
		// restore the default look.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			background.setColorFilter(getResources().getColor(R.color.light_grey_2), PorterDuff.Mode.SRC_IN);
		} else {
			background.setColorFilter(null);
		}
	}

	private void showPasswordError(String message) {
		passwordContainer.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
		passwordValidationError.setText(message);
		passwordValidationError.setVisibility(View.VISIBLE);
	}

	private void showEmailError(String message) {
		email.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
		emailValidationError.setText(message);
		emailValidationError.setVisibility(View.VISIBLE);
	}

	private void doSetupPasswordFieldTouchDelegate() {
		Rect touchTarget = new Rect();
		Rect touchToggle = new Rect();

		// hit area for edit_text
		passwordVisibilityToggle.getHitRect(touchToggle);
		// The area runs from the container's left edge to the toggle's left edge at full container
		// height, so taps beside the text reach the password field but taps on the toggle do not.
		touchTarget.left = 0;
		touchTarget.top = 0;
		touchTarget.right = touchToggle.left;
		touchTarget.bottom = passwordContainer.getBottom();

		TouchDelegate delegate = new TouchDelegate(touchTarget, password);

		passwordContainer.setTouchDelegate(delegate);
	}


	/* Sso */
    public void onEvent(SsoLoginChecker.SsoEnabledEvent e) {
        // EventBus delivers this only while the fragment is registered, that is, while it is
        // visible.
        updateSsoStatus(e.ssObj);
    }

	 /* Sso */
    private void updateSsoStatus(SSObj _ssObj) {
        String text = email.getText().toString();
        // Ignores results for a domain other than the one now typed, such as a reply that arrives
        // after the user changed the address.
        if(!ssoLoginCheckHelper.isSameDomain(text, _ssObj.domain)) {
            return;
        }
        // Do not update if SSO stays disabled
        if(ssObj.enabled != _ssObj.enabled || _ssObj.enabled) {
            // Other fields are taken whenever enabled changes or SSO is enabled.
            ssObj.copyFrom(_ssObj);

            //hide the password form if only sso is allowed
            if (ssObj.enabled && ssObj.onlySSO) {
                // When only SSO is allowed, the password controls are hidden and the SSO button is
                // the sole way in.
                showSsoLoginForm();
            } else
            {
                showNormalLoginForm();
                if(ssObj.enabled) {
                    ssoLogin.setVisibility(View.VISIBLE);
                    configureSSOButton();
                } else {
                    ssoLogin.setVisibility(View.GONE);
                }
            }

        }
    }

    private void showSsoLoginForm() {
        resetPasswordError();
        passwordContainer.setVisibility(View.GONE);
        passwordValidationError.setVisibility(View.GONE);
        forgotPassword.setVisibility(View.GONE);
        login.setVisibility(View.GONE);
        ssoLogin.setVisibility(View.VISIBLE);
        configureSSOButton();
    }

    private void configureSSOButton() {
        // An empty provider gets the generic title, the two named providers get their own labels,
        // and any other value leaves the button text as it was.
        if(ssObj.provider.length() == 0) {
            ssoLogin.setText(R.string.title_sso);
        } else if(ssObj.provider.equals("microsoft")) {
            ssoLogin.setText("Login with Microsoft");
        } else if(ssObj.provider.equals("google")) {
            ssoLogin.setText("Login with Google");
        }
    }

    private void showNormalLoginForm() {
        passwordContainer.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the space of the error line, so showing an error does
        // not shift the layout.
        passwordValidationError.setVisibility(View.INVISIBLE);
        forgotPassword.setVisibility(View.VISIBLE);
        login.setVisibility(View.VISIBLE);
    }

	/**
	 * Carries the email and password exactly as typed, without trimming.
	 */
	public static class LoginClickedEvent {
		public final String email, password;
		public LoginClickedEvent(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

    /**
     * Posted for SSO login; carries no password.
     */
    public static class SsoLoginClickedEvent {
        public final String email;
        public final SSObj ssObj;
        public SsoLoginClickedEvent(String e, SSObj sobj) {
            email = e;
            ssObj = sobj;
        }
    }
}
