/*
 * Static helpers for the OAuth flow against the configured server. They start the authorize page
 * in OPWebActivity for a result, check a token locally against its stored expiry or through the
 * server, open the change-password page through the same sign-on wrapper that OPAppService uses,
 * and reset the cached auth info.
 */
package cn.ixvaren.centerplatform.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.model.OPAuthInfo;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.utils.UrlUtils;
import cn.ixvaren.centerplatform.utils.http.OPAuthBiz;
import cn.ixvaren.centerplatform.web.OPWebActivity;
import cn.ixvaren.centerplatform.web.WebViewUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class OPAuthService {

    public static void auth(Context context, int requestCode) {
        // Cookies are cleared before the authorize page loads, and the state value ends with the
        // current time in milliseconds, so each request carries a different state.
        WebViewUtil.clearCookies(context);
        Intent intent = new Intent(context, OPWebActivity.class);
        OPConfig opConfig = OPConfig.getInstance();
        String url = UrlUtils.buildUrl(opConfig.getOpServerHost(), "/auth/oauth/authorize?client_id=" + opConfig.getClientId() + "&response_type=code&login_type=normal&state=ixvaren_native_" + System.currentTimeMillis());
        // The context is then cast to Activity to start for a result, so callers must pass an
        // Activity or the cast throws.
        intent.putExtra("url", url);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private static boolean checkTokenOffline() {
        boolean result;

        // The expiry is parsed in the device's default time zone. The token counts as valid only
        // while the current time is strictly before it; missing auth info or an unparseable expiry
        // counts as invalid.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long nowTime = System.currentTimeMillis();
        long expireTimeMills;
        try {
            OPAuthInfo opAuthInfo = OPCacheUtil.getAuthInfo();
            if (opAuthInfo == null) {
                result = false;
            } else {
                expireTimeMills = format.parse(opAuthInfo.getExpires()).getTime();
                if (nowTime < expireTimeMills) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (ParseException e) {
            result = false;
        }

        return result;
    }

    public static void checkTokenOnline() throws OPException {
        OPAuthBiz.checkToken();
    }

    public static void modifyPassword(Context context) {
        Intent intent = new Intent(context, OPWebActivity.class);
        String url = UrlUtils.buildUrl(OPConfig.getInstance().getOpServerHost(), "auth/user/change_password");
        // The change-password address becomes the redirect of the sign-on URL, so the page opens
        // with the cached access token.
        intent.putExtra("url", OPAppService.processUrl(url));
        intent.putExtra("title", "修改密码");
        context.startActivity(intent);
    }

    public static void clearAuthInfo() {
        OPCacheUtil.saveAuthInfo("");
    }

    public interface OPAuthCallback {
        void onPostOPAuth(boolean isOPAuthSuccess, OPAuthInfo opAuthInfo);
    }
}
