/*
 * Requests confirmation using a friendly name and a message resource id, and keeps a presenter
 * that can be set or reset.
 */
package com.vallavio.privacypolicy;

public interface UserConfirmationManager {

	void requestConfirmation(String friendlyName, int userConfirmationMessageId) throws UserCancellationException;

	void resetUserConfirmationPresenter();

	void setUserConfirmationPresenter(UserConfirmationPresenter userConfirmationPresenter);
}
