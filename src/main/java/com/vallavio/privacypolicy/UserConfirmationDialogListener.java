/*
 * Single-method callback receiving a boolean answer through confirm.
 */
package com.vallavio.privacypolicy;

public interface UserConfirmationDialogListener {
	void confirm(boolean confirmed);
}
