/*
 * Fetches an auto-login page for the file's cloud account from the web portal. It builds the URL
 * from the provider type and account id and performs a GET. It then reads the autologin_html field
 * from the JSON reply and Base64-decodes it into UTF-8 HTML. The result holds that HTML and the
 * lower-cased provider type, or is null when the reply is not 200, the JSON cannot be parsed, or
 * the field is empty.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.support.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckSeverDropBoxTokenOperation extends BaseOperation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);
        // Remains null unless decoded HTML is available, so callers must handle a null bundle.
        Bundle result = null;
        CloudFile paramCloudFile = (CloudFile) request.getParcelable("param file");
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(paramCloudFile);

        String url = WSConfig.BASE + "cloudwebportal/api/v1/providers/" + cloudProvider.getCloudProviderTypeForTS() + "/uids/" + cloudProvider.getAccountIdForTS() + "/?autologin=true";

        ConnectionResult executeGet = executeGet(url, null);
        String htmlAsString = null;

        // For any other status code htmlAsString stays null, and the method returns null.
        if (executeGet.code == 200) {

            try {
                JSONObject jsonObject = new JSONObject(executeGet.body);
                // optString yields an empty string when the field is missing, which the emptiness
                // check below treats as no HTML.
                htmlAsString = jsonObject.optString("autologin_html");
            } catch (JSONException e) {
                L.e(TAG, e);
            }

        }

        if (!CommonUtil.isEmpty(htmlAsString)) {
            String result_html = null;
            L.d(TAG, "autologin response code: " + executeGet.code);
            // The decoded bytes are read as UTF-8 to form the page text.
            byte[] decode = Base64.decode(htmlAsString.getBytes(), 0);
            try {
                result_html = new String(decode, "UTF-8");
                result = new Bundle();
                result.putString("result html", result_html);
                result.putString("RESULT_PROVITER_TYPE",  cloudProvider.getCloudProviderType().toString().toLowerCase());
            } catch (UnsupportedEncodingException e) {
                L.e(TAG, e);
                // Encoding failure is rethrown as DataException carrying only the message.
                throw new DataException(e.getMessage());
            }

        }

        return result;
    }
}
