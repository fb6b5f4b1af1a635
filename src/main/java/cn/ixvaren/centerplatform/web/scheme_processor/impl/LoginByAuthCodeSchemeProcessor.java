/*
 * Handles the login-by-auth-code scheme. It takes the code query parameter from the action URL and
 * exchanges it through OPAuthBiz in a background task. On success it caches the auth info as JSON,
 * returns it to the calling activity and finishes that activity. A progress indicator is shown
 * before the request and hidden once the task ends.
 */
package cn.ixvaren.centerplatform.web.scheme_processor.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.ixvaren.centerplatform.activity.BaseOPActivity;
import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.model.OPAuthInfo;
import cn.ixvaren.centerplatform.task.OPBaseDataAsyncTask;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.utils.http.OPAuthBiz;
import cn.ixvaren.centerplatform.web.scheme_processor.OPSchemeProcessor;

import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import wendu.dsbridge.DWebView;

/**
 * 通过授权码登录授权
 */
public class LoginByAuthCodeSchemeProcessor implements OPSchemeProcessor {

    @Override
    public boolean isMatching(Context context, String action) {
        // A prefix match, so an action that has a query string after the scheme path still
        // matches.
        return action.startsWith(OPScheme.LOGIN_BY_AUTH_CODE);
    }

    @Override
    public void processScheme(Context context, String action, DWebView webView) {
        String[] tmp = action.split("\\?");
        // An action with no question mark yields no parameters, and code is then null.
        String[] params = tmp.length > 1 ? tmp[1].split("&") : new String[0];
        Map<String, String> paramsMap = new HashMap<>();
        for (String param : params) {
            tmp = param.split("=");
            // For example, the query code=123&state maps code to 123 and state to an empty string.
            // A value that contains another equals sign keeps only the part before it.
            paramsMap.put(tmp[0], tmp.length > 1 ? tmp[1] : "");
        }
        String code = paramsMap.get("code");
        // The cast requires a BaseOPActivity context, and any other context throws
        // ClassCastException.
        auth((BaseOPActivity) context, code);
    }


    private void auth(final BaseOPActivity activity, final String code) {
        new OPBaseDataAsyncTask<OPAuthInfo>(activity) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.getProgressHud().show();
            }

            @Override
            protected OPAuthInfo doExecute() throws OPException {
                return OPAuthBiz.auth(code);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                activity.getProgressHud().hide();

                // When the result is false, the activity is closed here, because only the success
                // path sets RESULT_OK.
                if (!result) {
                    //authentication failed can't go on any page other
                    activity.finish();
                }
            }

            @Override
            protected void onExecuteSucceeded(OPAuthInfo authInfo) {
                OPCacheUtil.saveAuthInfo(new GsonBuilder().create().toJson(authInfo));
                Intent intent = new Intent();
                intent.putExtra("auth_info", authInfo);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }.execute();
    }
}
