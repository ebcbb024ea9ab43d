package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.support.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts an SSO login for an e-mail address. The server answers with a new SSO token and the
 * identity provider's login page. The e-mail and token are kept in local storage, where
 * ValidateSSOTokenOperation reads them once the page reports the login; the page is returned as
 * RESULT_HTML to be shown in a web view.
 */
public class RequestSSOTokenOperation extends BaseOperation {

    public static final String TAG = RequestSSOTokenOperation.class.getSimpleName();

    public static final String PARAM_EMAIL = "PARAM_EMAIL";
    public static final String RESULT_HTML = "RESULT_HTML";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        String email = request.getString(PARAM_EMAIL);

        String html;
        try {
            JSONObject root = generateRequestJSON("sso/request-token/");
            JSONObject message = root.getJSONObject("message");
            message.put("email-address", email);

            JSONObject response = executeAPICall(context, WSConfig.BASE + "api/2.0/sso/request-token/", root.toString());
            // A non-zero code (38: no SSO for the organization) goes to the caller as it is.
            int errorCode = response.getInt("error-code");
            if (errorCode != 0) {
                throw new NccRequestException(errorCode);
            }

            JSONObject responseMessage = response.optJSONObject("message");
            String ssoToken = responseMessage == null ? null : responseMessage.optString("sso-token");
            String encodedHtml = responseMessage == null ? null : responseMessage.optString("html");
            // Without a token or a page there is nothing to log in with: 1017, SSO info not found.
            if (CommonUtil.isEmpty(ssoToken) || CommonUtil.isEmpty(encodedHtml)) {
                throw new NccRequestException(1017);
            }

            // The page comes as Base64 text of UTF-8 HTML, decoded with the default flags (0).
            byte[] decoded = Base64.decode(encodedHtml, 0);
            html = new String(decoded, "UTF-8");

            getLocalStorage().setEmail(email);
            getLocalStorage().setSSOToken(ssoToken);
        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }

        Bundle result = new Bundle();
        result.putString(RESULT_HTML, html);
        return result;
    }
}
