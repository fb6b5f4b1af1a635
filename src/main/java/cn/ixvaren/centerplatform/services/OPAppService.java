/*
 * Static entry points for listing apps and opening web pages inside OPWebActivity. Each page is
 * opened through processUrl, which wraps the target URL in a single sign-on address on the
 * configured server that carries the cached access token. The web activity receives the wrapped
 * URL and a title as intent extras.
 */
package cn.ixvaren.centerplatform.services;

import android.content.Context;
import android.content.Intent;

import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.model.OPApp;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.utils.OPStringUtil;
import cn.ixvaren.centerplatform.utils.UrlUtils;
import cn.ixvaren.centerplatform.utils.http.OPAppBiz;
import cn.ixvaren.centerplatform.web.OPWebActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class OPAppService {

    public static List<OPApp> getOPAppList() throws OPException {
        return OPAppBiz.getOPAppList();
    }

    public static void openOPWebView(Context context, String url, String title) {
        Intent intent = new Intent(context, OPWebActivity.class);
        openOPWebView(context, url, title, intent);
    }

    public static void openOPWebView(Context context, String url, String title, Class<? extends OPWebActivity> cls) {
        Intent intent = new Intent(context, cls);
        openOPWebView(context, url, title, intent);
    }

    /**
     * The url and title extras go on the supplied intent, which lets callers target an
     * OPWebActivity subclass or add their own extras.
     */
    public static void openOPWebView(Context context, String url, String title, Intent intent) {
        url = processUrl(url);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static String processUrl(String url) {
        String encodedUrl = "";
        if (OPStringUtil.isEmpty(url)) {
            encodedUrl = "";
        } else {
            try {
                // The target is percent-encoded so it can travel as one query value; for example
                // a/b?x=1 becomes a%2Fb%3Fx%3D1. If encoding fails, the redirect value stays
                // empty.
                encodedUrl = URLEncoder.encode(url, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        String urlMiddle = "?access_token=" + OPCacheUtil.getAuthInfo().getAccessToken() + "&redirect_url=" + encodedUrl;
        return UrlUtils.buildUrl(OPConfig.getInstance().getOpServerHost(), "auth/oauth/native_sso" + urlMiddle);
    }

}
