/*
 * Asks the user to confirm an operation from a background thread by passing the request to the
 * main thread and blocking until an answer arrives. requestConfirmation formats the prompt, posts
 * a UserConfirmation to the main-looper handler and waits on that object's monitor. processMessage
 * then shows the prompt through the current presenter, whose listener records the answer and calls
 * notifyAll. With no presenter attached, the request is declined at once. A declined answer
 * reaches the caller as UserCancellationException.
 */
package com.vallavio.privacypolicy;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.StringRes;

import com.vallavio.util.L;

public class UserConfirmationManagerImpl implements UserConfirmationManager {
	private static final String TAG = UserConfirmationManagerImpl.class.getSimpleName();

	private static final int MSG_REQUEST_CONFIRMATION = 1;

	/**
	 * Written under the instance lock by the setter and by reset; processMessage reads it once
	 * into a local on the main thread.
	 */
	private UserConfirmationPresenter userConfirmationPresenter;

	/**
	 * Bound to the main looper, so every prompt is shown on the UI thread no matter which thread
	 * asked.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_CONFIRMATION:
				processMessage((UserConfirmation) msg.obj);
				break;
			default:
				throw new IllegalArgumentException("Unknown message type " + msg.what);
			}
		}
	};

	private Resources res;

	UserConfirmationManagerImpl(Resources res) {
		this.res = res;
	}

	@Override
	public void requestConfirmation(String owningOrganization, @StringRes int stringID) throws UserCancellationException {
		// The handler runs on the main looper, so blocking here on the main thread would stall the
		// loop that has to deliver the message.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			throw new IllegalStateException("Impossible to request confirmation from main thread! This causes deadlock.");
		}

		// stringID names a format string resource, and owningOrganization fills its argument.
		String message = res.getString(stringID, owningOrganization);
		UserConfirmation confirmation = new UserConfirmation(message);
		Message msg = Message.obtain(handler, MSG_REQUEST_CONFIRMATION, 0, 0, confirmation);
		msg.sendToTarget();

		synchronized (confirmation) {
			try {
				// Loops to absorb spurious wakeups; it exits only once an answer has been
				// recorded.
				while (!confirmation.isConfirmationSet()) {
					confirmation.wait();
				}
			} catch (InterruptedException e) {
				L.d(TAG, "Interrupted while waiting for user confirmation.");
				// Restores the interrupt flag, then the answer is read as it stands.
				Thread.currentThread().interrupt();
			}
		}

		if (!confirmation.isConfirmed()) {
			throw new UserCancellationException("Operation is canceled by user");
		}
	}

	@Override
	public synchronized void setUserConfirmationPresenter(UserConfirmationPresenter presenter) {
		userConfirmationPresenter = presenter;
	}

	@Override
	public synchronized void resetUserConfirmationPresenter() {
		if (userConfirmationPresenter != null) {
			userConfirmationPresenter.hideUserConfirmationPrompt();
		}
		userConfirmationPresenter = null;
	}


	private void processMessage(final UserConfirmation confirmation) {
		UserConfirmationPresenter localRef = userConfirmationPresenter;
		if (localRef == null) {
			synchronized (confirmation) {
				confirmation.setConfirmed(false);
				confirmation.notifyAll();
			}
		} else {
			localRef.showUserConfirmationPrompt(null, confirmation.getMessage(), new UserConfirmationDialogListener() {
				@Override
				public void confirm(boolean result) {
					confirmation.setConfirmed(result);
					synchronized (confirmation) {
						confirmation.notifyAll();
					}
				}
			});
		}
	}
}
