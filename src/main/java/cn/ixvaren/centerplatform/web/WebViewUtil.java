/*
 * Helpers for the system web view's cookie store and JavaScript bridges: clearing all cookies,
 * setting one cookie for a domain, and removing the bridge objects listed below.
 */
package cn.ixvaren.centerplatform.web;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

public class WebViewUtil {

    /**
     * Drops every cookie of the web views, so the next sign-in page starts without a session.
     */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removal runs asynchronously with no callback; flush then writes the store out.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Removes the Java objects that old system web views add on their own and that pages could
     * reach through JavaScript.
     */
    public static void removeDangerousJs(WebView webView) {
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    public static void addCookie(Context context, String url, String domain, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Builds a cookie that covers the whole domain: cookie "a=1" with domain "d" becomes "a=1;
        // domain=d; path=/", set for the given url.
        cookieManager.setCookie(url, cookie + "; domain=" + domain + "; path=/");
        cookieManager.flush();
    }
}
