/*
 * Applies the web settings every OP web view needs before it loads a page.
 */
package cn.ixvaren.centerplatform.web.element;

import android.content.Context;
import android.webkit.WebSettings;

public class OPWebSettingsConfigUtil {

    /**
     * Settings the platform's pages need: JavaScript, DOM storage, pages fitted to the screen.
     */
    public static void configWebSettings(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Database storage is switched on along with DOM storage, and pages that declare no
        // encoding are read as UTF-8.
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        // LOAD_DEFAULT uses cached pages according to their HTTP cache headers.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
