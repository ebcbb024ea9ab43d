/*
 * Holds a message and a three-state answer: 0 means unanswered, 1 confirmed, 2 declined;
 * setConfirmed leaves the unanswered state.
 */
package com.vallavio.privacypolicy;

public class UserConfirmation {

	private int confirmed = 0;
	private final String message;

	public UserConfirmation(String message) {
		this.message = message;
	}

	public boolean isConfirmationSet() {
		return confirmed != 0;
	}

	public boolean isConfirmed() {
		return confirmed == 1;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed ? 1 : 2;
	}

	public String getMessage() {
		return message;
	}
}
