/*
 * Hosts a DWebView page with a header whose title follows the page, a progress bar, a close button
 * and a right-hand menu for refresh, copy address and open in browser. onCreate clears cookies,
 * configures the view and creates the JsApiManager. It then does one of three things: hands an
 * address that StringUtil.isUrl rejects but that contains "://" to another app, loads the address
 * directly, or first fetches a free-login code through OpenAuthBiz and sends it as a request
 * header. Back keys walk the page history before closing, and video full screen is drawn over the
 * decor view. Results from activities started for JS calls go back through JsApiManager, and a bus
 * event closes the activity.
 */
package com.talnetec.ixvaren.dsbridge.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.dsbridge.JsApiManager;
import com.talnetec.ixvaren.dsbridge.JsConf;
import com.talnetec.ixvaren.dsbridge.biz.OpenAuthBiz;
import com.talnetec.ixvaren.dsbridge.event.CloseWebDSBridgeActivityEvent;
import com.talnetec.ixvaren.dsbridge.event.OpenScannerActivityEvent;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.widget.NumberProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;

/**
 * 支持JavaScript交互的WebView
 */
public class WebDSBridgeActivity extends BaseHeaderActivity {
    /**
     * Set from the web_dsbridge_need_header extra. Only the second start overload passes it;
     * otherwise it stays false and the page loads without an auth header.
     */
    private boolean needHeader = false;
    private DWebView dWebView;
    /**
     * Assigned only in onCreate, so the copy and open-in-browser menu items always use the
     * starting address, even after in-page navigation.
     */
    private String url;
    protected String title;
    /**
     * Extra request headers for the authenticated load. When needHeader is true, onCreate creates
     * the map if it is still null, before getFreeLoginCode fills it.
     */
    protected HashMap<String, String> header;
    /**
     * Opens the page without the auth header, since needHeader then stays false.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebDSBridgeActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
    /**
     * With needHeader true, the page loads only after the auth code request finishes.
     */
    public static void start(Context context, boolean needHeader, String url, String title) {
        Intent intent = new Intent(context, WebDSBridgeActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("web_dsbridge_need_header", needHeader);
        context.startActivity(intent);
    }

    // Javascript API管理
    private JsApiManager jsApiManager;
    /**
     * Close button that onPageFinished shows only while the web view has history, letting the user
     * leave without stepping back through every page.
     */
    protected ImageView ivClose;
    protected NumberProgressBar npb;

    @Override
    protected int getHeaderViewRes() {
        return R.layout.base_webview_header;
    }

    /**
     * 是否正在选择图片
     */
    private boolean isSelectingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_ds_js_bridge);
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The right header icon opens the more-actions menu through onClickHeaderRight.
        setHeaderRightBgRes(R.drawable.icon_show_serving_detail_normal);

        // Removes all cookies before anything is loaded, so each opening starts without an earlier
        // web session.
        clearWebViewCache();


        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        Log.e("页面地址",url);
        needHeader = intent.getBooleanExtra("web_dsbridge_need_header",false);
        title = intent.getStringExtra("title");
        // Placeholder title; onReceivedTitle replaces it with the page's own title once one
        // arrives.
        tvHeaderCenter.setText(title);
        dWebView = (DWebView) findViewById(R.id.webView);

        npb = (NumberProgressBar) findViewById(R.id.npb_progress);
        initDWebView();

        // Remote debugging of web contents is on only when the app is marked debuggable.
        DWebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Must exist before onActivityResult runs, because that method forwards JS call results to
        // it.
        jsApiManager = new JsApiManager(this, dWebView);

        // Same test as in shouldOverrideUrlLoading: an address that StringUtil.isUrl rejects but
        // that contains a scheme separator goes to another app through ACTION_VIEW and is never
        // loaded here.
        if (!StringUtil.isUrl(url)
                && url.contains("://")) {
            try {
                // No page will load, so the progress bar is hidden.
                npb.setVisibility(View.GONE);
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent1);
            } catch (Exception e) {
                // The failure toast runs later on the UI thread through the view's message queue.
                dWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        App.Logger.t(WebDSBridgeActivity.this,
                                R.string.not_install_the_app);
                    }
                });
            }
        } else {
            // Authenticated pages wait for the async code request, and the load happens in its
            // callbacks.
            if (needHeader) {

                if (header == null) {
                    header = new HashMap<>();
                }

                getFreeLoginCode();

            } else {
                dWebView.loadUrl(url);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initDWebView() {
        WebSettings settings = dWebView.getSettings();
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        String ua = settings.getUserAgentString();
        // Pages can detect the app from the token appended to the default user agent.
        settings.setUserAgentString(ua + " Ixvaren/0.1 ");
        settings.setSupportZoom(true);
        // LOAD_NO_CACHE makes loads skip the HTTP cache, even though app cache and database
        // storage are enabled below.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(getCacheDir().getAbsolutePath());
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(getCacheDir().getAbsolutePath());

        // 以下几句用来支持缩放
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= 14) {
            settings.setDisplayZoomControls(false);
        }
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 按屏幕密度选择默认缩放，默认中等
        WebSettings.ZoomDensity zD = WebSettings.ZoomDensity.MEDIUM;
        // High density zooms out (FAR) and low density zooms in (CLOSE). Any other density, such
        // as xhdpi, keeps MEDIUM.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                zD = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zD = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zD = WebSettings.ZoomDensity.CLOSE;
                break;
        }
        settings.setDefaultZoom(zD);

        // 用于能获得焦点，否则输入框无法使用
        dWebView.requestFocus();
        dWebView.requestFocusFromTouch();

        dWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public View getVideoLoadingProgressView() {
                // Placeholder shown while a video loads; an empty frame filling its parent.
                FrameLayout frameLayout = new FrameLayout(WebDSBridgeActivity.this);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title != null)
                    tvHeaderCenter.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                npb.setVisibility(View.VISIBLE);
                // Progress is raised to at least 20 so the bar shows from the start; for example,
                // 5 shows as 20. From 90 upward the bar is hidden, so the last tenth of a load is
                // not shown.
                if (newProgress <= 20) {
                    newProgress = 20;
                }
                npb.setProgress(newProgress);
                if (newProgress >= 90) {
                    npb.setVisibility(View.GONE);
                }
            }

        });

        dWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                App.Logger.e("WebDSBridgeActivity", "shouldOverrideUrl=" + url);

                // Returning true tells the WebView that this activity handled the address, so the
                // page does not navigate. Returning false lets the WebView load it itself.
                if (!StringUtil.isUrl(url)
                        && url.contains("://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Logger.t(WebDSBridgeActivity.this, R.string.not_install_the_app);
                    }
                    return true;
                }
                // These addresses have no "://", so the check above never catches them. A missing
                // handler app only shows a toast.
                if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Logger.t(WebDSBridgeActivity.this, R.string.not_install_the_app);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, so the close button follows the history: hidden
                // on the first page, shown once a back step exists.
                if (dWebView.canGoBack()) {
                    ivClose.setVisibility(View.VISIBLE);
                } else {
                    ivClose.setVisibility(View.GONE);
                }
            }

            // 当调用load后url状态有修改时触发，比如打开带有锚点的地址
            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        });

    }

    /**
     * Full-screen video state: customView is non-null while a view is showing. These three fields
     * are set together in showCustomView and cleared in hideCustomView.
     */
    private FrameLayout fullscreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Full-size layout used both for the holder inside the decor view and for the video view
     * inside the holder.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // 视频播放全屏
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // Only one custom view is allowed at a time, so a second request is ended at once
            // through its own callback.
            callback.onCustomViewHidden();
            return;
        }

        // The holder goes on the decor view, above the whole activity layout including the header.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        customView = view;
        // The status bar is hidden for the video and restored in hideCustomView.
        setStatusBarVisibility(false);
        customViewCallback = callback;
    }

    // 隐藏视频全屏
    private void hideCustomView() {
        // Returns when nothing is shown, so a second hide call does nothing.
        if (customView == null) {
            return;
        }

        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        // Tells the WebChromeClient callback that the view is gone, so the page can leave full
        // screen.
        customViewCallback.onCustomViewHidden();
        dWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Black backing that consumes every touch, so taps do not reach the page beneath while the
     * video covers it.
     */
    class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

    }

    private void setStatusBarVisibility(boolean visible) {
        // setFlags with the mask FLAG_FULLSCREEN changes only that bit: the value 0 clears it and
        // FLAG_FULLSCREEN sets it.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * @return void
     * @Description:获取无密登录鉴权码
     */
    private void getFreeLoginCode() {
        // Runs the code request in doExecute, then loads the page in the callbacks below, with or
        // without a code.
        new BizDataAsyncTask<String>(true, getSimpleLoadingView()) {

            @Override
            protected String doExecute() throws ZYException, BizFailure {

                // Uses the current user's id and default organization. The code field of the
                // response becomes the header value.
                String json = OpenAuthBiz.requestAuthCode(App.getCurrentUser().getId(), App.getCurrentUser().getDefaultOrgId());
                String code;
                try {
                    JSONObject object = new JSONObject(json);
                    code = object.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed or code-less JSON yields an empty code rather than an error.
                    code = "";
                }
                return code;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                // When the request fails, the page still loads, with the Ixvaren-Auth-Code header
                // sent empty.
                if (!isSuccess) {
                    header.put("Ixvaren-Auth-Code", "");
                    Log.e("页面地址Header", "");
                    dWebView.loadUrl(url, header);
                }

            }

            @Override
            protected void onExecuteSucceeded(String s) {
                // Headers given to loadUrl apply only to this request, so the code reaches the
                // server on the first load and not on later in-page navigation.
                header.put("Ixvaren-Auth-Code", s);
                dWebView.loadUrl(url, header);
            }
        }.execute();

    }


    /**
     * Called by the close event handler; subclasses can override it to add work before finishing.
     */
    protected void close() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While isSelectingImage is set, the web view keeps running when the activity pauses.
        if (!isSelectingImage) {
            dWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dWebView.onResume();
    }

    @Override
    protected void onClickHeaderRight() {
        showMoreAction();
    }


    /**
     * 展示右上角更多操作
     */
    private void showMoreAction() {
        // The order here fixes the indices in the click switch below: 0 refresh, 1 copy, 2
        // browser.
        List<String> values = new ArrayList<>();
        values.add(getString(R.string.web_action_refresh));
        values.add(getString(R.string.web_action_copy_url));
        values.add(getString(R.string.web_action_open_url_by_browser));

        String[] valueArray = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            valueArray[i] = values.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.operation);

        builder.setItems(valueArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:// 刷新网页
                        refresh();
                        break;
                    case 1:// 复制网址
                        // Uses the android.text ClipboardManager and copies the starting address,
                        // not the page currently shown.
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(url);
                        App.Logger.t(WebDSBridgeActivity.this, R.string.copy_success);
                        break;
                    case 2:// 用浏览器打开网址
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // With no app to take the intent, the exception shows a toast instead
                            // of crashing.
                            startActivity(intent);
                        } catch (Exception e) {
                            App.Logger.t(WebDSBridgeActivity.this, R.string.no_browser);
                        }
                        break;
                }
            }

        });
        builder.create().show();
    }

    /**
     * 刷新
     */
    protected void refresh() {
        // Guard for calls made before onCreate has found the view.
        if (dWebView != null) {
            dWebView.reload();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps through web history first and only falls through to the
        // default handling on the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && dWebView.canGoBack()) {
            dWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onClickHeaderLeft() {
        // 如果有上个页面则返回到上个页面
        if (dWebView.canGoBack()) {
            doBack();
        } else {
            finish();
        }
    }

    /**
     * 返回上个页面
     */
    protected void doBack() {
        // Rechecks the history so the method also works when called directly, finishing when there
        // is nothing to go back to.
        if (dWebView.canGoBack()) {
            dWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Registers with EventBus so the @Subscribe methods below receive events.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenScannerActivityEvent(OpenScannerActivityEvent event) {
    }

    /**
     * Delivered on the main thread, so close can call finish directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseWebDSBridgeActivityEvent(CloseWebDSBridgeActivityEvent event) {
        close();
    }

    /**
     * 清除WebView的Cookie
     */
    public void clearWebViewCache() {

        // Creating the CookieSyncManager instance first prepares the cookie store on older
        // platforms before the cookies are removed.
        CookieSyncManager.createInstance(this);

        CookieManager cookieManager = CookieManager.getInstance();

        // Clears every cookie held for the app's web views, not only this page's.
        cookieManager.removeAllCookie();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with both JsConf codes are forwarded. The extras js_type, js_content and
        // js_code (default 0) go to handlerResult.
        if (requestCode == JsConf.START_FOR_RESULR_REQUIRE_CODE) {
            if (resultCode == JsConf.START_FOR_RESULR_RESPONSE_CODE) {
                // 将结果回传给JS接口
                String type = data.getStringExtra("js_type");
                String result = data.getStringExtra("js_content");
                int code = data.getIntExtra("js_code", 0);
                jsApiManager.handlerResult(type, result, code);
            }
        }

    }


}
