/*
 * Validates the stored SSO email and token with the server. Depending on the reply and the
 * request, it then either just re-validates the session or signs in with a password derived from
 * the server-supplied key and user ID, registering the user first when the server reports them as
 * not registered. Other operations are chained synchronously by calling their execute directly
 * with requests from CloudProviderRequestFactory. RESULT is 3 for validate-only, 2 for a completed
 * login and 1 when login fails with error code 10 or 42; other outcomes throw.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateSSOTokenOperation extends BaseOperation {
    public static final String TAG = ValidateSSOTokenOperation.class.getSimpleName();
    
    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException,
            CustomRequestException {

        super.execute(context, request);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("auth-info", getAuthInfo());
            jsonObject.put("ver", "1.0");
            jsonObject.put("message-type", "sso/validate-token/");

            JSONObject message = new JSONObject();

            message.put("email-address", getLocalStorage().getEmail());
            message.put("sso-token", getLocalStorage().getSSOToken());

            jsonObject.put("message", message);

            JSONObject result = executeAPICall(context, WSConfig.BASE + "api/2.0/sso/validate-token/", jsonObject.toString());
            int errorCode = result.getInt("error-code");
			if (errorCode == 0) {
                message = result.getJSONObject("message");

                // The opt getters yield an empty string, false or 0 for absent fields instead of
                // throwing.
                String emailAddress = message.optString("email-address");
                String nccKey = message.optString("ncckey");
                String uID = message.optString("uid");
                String firstName = message.optString("firstname");
                String serviceToken = message.optString("service-token");
                String lastName = message.optString("lastname");
                boolean isRegistered = message.optBoolean("registered");
                int organizationID = message.optInt("organization-id");
                String personalEmail = message.optString("personal-email");
                String messageID = message.optString("message-id");
                String ssoToken = message.optString("sso-token");
				String email = message.optString("email");

                boolean associate = true;
                // associate defaults to true and is turned off only by an explicit request flag.
                if (request.contains("ValidateSSOTokenOperation/param associate")) {
                    associate = request.getBoolean("ValidateSSOTokenOperation/param associate");
                }

                if (!associate) {
                    // Without association only ValidateTokenOperation runs. Its result bundle is
                    // not used, and an exception from it propagates.
                    Request validateRequest = CloudProviderRequestFactory.validateToken();
                    ValidateTokenOperation operation = new ValidateTokenOperation();
                    Bundle bundleResult = operation.execute(context, validateRequest);

                    Bundle bundle = new Bundle();
                    bundle.putInt("RESULT", 3);
					bundle.putString("RESULT_EMAIL", email);
                    return bundle;
                }

				// A positive organization ID is appended to the uid before the password is
				// derived; for example, uid 55 and organization 7 give 55@7.
				if (organizationID > 0) {
					uID += "@" + organizationID;
				}
				String ssoPassword = NccClientAndroid.generateSSOPassword(nccKey, uID);
				// An empty string from the native generator is treated as failure.
				if (ssoPassword.length() == 0) {
					throw new DataException("Can't generate SSO Password");
				}

                // Sign-up and adding the organization identity are each tried once with errors
                // only logged, so a failure in either still continues to the login.
                if (!isRegistered) {
                    L.d(TAG, "require registration...");

					// The display name is the last name, a space, then the first name.
					String name = lastName + " " + firstName;
					Request signUpRequest = CloudProviderRequestFactory.signUp(name, email, ssoPassword, firstName, lastName);
					SignUpOperation signUpOperation = new SignUpOperation();

					try {
						Bundle bundle = signUpOperation.execute(context, signUpRequest);
					} catch (Exception e) {
						L.e(TAG, e);
					}

					Request addOrganizationIdentityRequest = CloudProviderRequestFactory.addOrganizationIdentity(organizationID, email, ssoToken);
					AddOrganizationIdentityOperation addOrganizationIdentityOperation = new AddOrganizationIdentityOperation();
					try {
						Bundle bundle = addOrganizationIdentityOperation.execute(context, addOrganizationIdentityRequest);
					} catch (Exception e) {
						L.e(TAG, e);
					}
                }

                AssociateOperation associateOperation = new AssociateOperation();
                Request loginRequest = CloudProviderRequestFactory.login(email, ssoPassword);

                try {
                    // Login runs through AssociateOperation with the derived password, and its own
                    // bundle is returned with RESULT set to 2.
                    Bundle bundle = associateOperation.execute(context, loginRequest);
                    bundle.putInt("RESULT", 2);

                    return bundle;
                } catch (Exception e) {
                    L.e(TAG, e);
                    if (e instanceof NccRequestException) {
                        NccRequestException ne = (NccRequestException)e;
                        int errorCode2 = ne.getErrorCode();

                        if (errorCode2 == 10 || errorCode2 == 42) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("RESULT", 1);
							bundle.putString("RESULT_EMAIL", email);
                            return bundle;
                        }
                    }
                }
            } else {
                // A validation error of 42 is rethrown as NccRequestException 1018; any other
                // non-zero code becomes DataException.
                if (errorCode == 42) {
                    throw new NccRequestException(1018);
                }
                throw new DataException("Error code: " + errorCode);
            }
        } catch (JSONException e) {
            // JSON problems, including a missing error-code, become DataException carrying the
            // parser's message.
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }

        // Reached only when login throws something other than NccRequestException with code 10 or
        // 42.
        throw new DataException("Error...");
    }
}
