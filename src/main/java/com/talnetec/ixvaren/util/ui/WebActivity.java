/*
 * Hosts a web page in a DWebView and lets the page drive native screens through JavaScript
 * bridges. Callers start it with url and title extras. onCreate then reads them in init,
 * configures the view and its clients, may upgrade http to https for the app server, and builds
 * request headers. It then hands non-web schemes to the system, fetches an auth code before
 * loading, or loads at once. Picker, scanner and location results come back through EventBus
 * handlers or location callbacks and reach the page as javascript: URLs. Subclasses adjust
 * behaviour through the empty hook methods near the end.
 */
package com.talnetec.ixvaren.util.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.Installation;
import cn.ixvaren.android.utils.IntentUtil;
import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageCancelEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.LocationPermissionPrompter;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.dsbridge.JsApiManager;
import com.talnetec.ixvaren.dsbridge.biz.OpenAuthBiz;
import com.talnetec.ixvaren.dsbridge.event.CloseWebDSBridgeActivityEvent;
import com.talnetec.ixvaren.dsbridge.event.OpenScannerActivityEvent;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.AppInfo;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.DeviceInfo;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.OrganizationSelectActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.FreshmanNodeInfoActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.event.UpdateFreshmanWebPageEvent;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoRecordActivity;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;
import com.talnetec.ixvaren.ui.home.app.timetable.OtherTimeTableActivity;
import com.talnetec.ixvaren.ui.home.app.topic.TopicWeiboActivity;
import com.talnetec.ixvaren.ui.message.osr.OneStepRelationMessageListActivity;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.ui.scan.event.HandleScanResultEvent;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;
import com.talnetec.ixvaren.util.location.RxLocationTool;
import com.talnetec.ixvaren.util.ui.model.ConsultAction;
import com.talnetec.ixvaren.widget.NumberProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;

/**
 * Lint is silenced for enabling JavaScript and for newer-API calls; every such call below sits
 * behind a Build.VERSION check.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class WebActivity extends BaseHeaderActivity {
    protected ImageView ivClose;

    protected String title;
    protected String targetUrl;
    protected NumberProgressBar npb;

    protected DWebView webView;
    // Extra HTTP headers sent with the first load only. A subclass may fill this before onCreate
    // adds to it; getFreeLoginCode later adds the auth-code entry.
    protected HashMap<String, String> header;

    // Defaults to false; init shows the header's right-side menu icon only while both this and
    // showServingDetail are false.
    protected boolean isWebApp = false;
    private boolean needHeader = false;
    private boolean isNavigateSelf = false;
    protected Gson gson;
    private JsApiManager jsApiManager;
    // While true, onPause leaves the WebView running.
    private boolean isSelectingImage;
    // The URL exactly as received in the intent, captured before processTargetUrl and the https
    // upgrade; the header menu shares, copies and opens this value rather than the current page.
    protected String originalUrl;
    protected boolean showServingDetail;
    // Set when the page opens the node-info screen or the scanner; onResume clears it and calls
    // the page's updateFreshmanProcessData once on return.
    private boolean needUpdateFreshmanProcessData;
    // Upload callback from the older openFileChooser overloads (single Uri). Held until the picker
    // reports a pick or a cancel, then delivered and cleared.
    private ValueCallback<Uri> mFilePathCallback4;
    // Upload callback from onShowFileChooser (Uri array), with the same lifetime as
    // mFilePathCallback4.
    private ValueCallback<Uri[]> mFilePathCallback5;
    private RxLocationTool.OnLocationChangeListener locationListener;
    private boolean needOpenLocation;
    // Reused for every fix, so the JSON sent to the page always has exactly the latitude and
    // longitude keys, each holding the latest value.
    private HashMap<String, String> locationMap = new HashMap<>();
    private LocationPermissionPrompter locationPermissionPrompter;
    // Name of the page function that receives the next openScan result; each openScan call
    // overwrites it.
    private String openScanCallBackName;
    // Last known coordinates as strings; both stay null until the first fix arrives.
    private String longitude;
    private String latitude;
    // Written by onPageStarted on the UI thread and read by bridge methods that run on WebView's
    // own JavaScript thread; volatile makes the newest page URL visible there.
    private volatile String currentPageUrl;

    // Opens the screen without the header flag, so init reads it as false and the page loads
    // directly.
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    // Passing needHeaderInfo as true makes onCreate delay the load until getFreeLoginCode has
    // fetched an auth code.
    public static void start(Context context, boolean needHeaderInfo, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("web_dsbridge_need_header", needHeaderInfo);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The shared gson skips fields chosen by GsonExclusion; bridge methods and location
        // callbacks use it for the JSON they hand back to pages.
        gson = new GsonBuilder().setExclusionStrategies(GsonExclusion.instance).create();
        NetworkDetector.getLocalMacAddress(this);
        // init must run first: it sets targetUrl and originalUrl, creates npb and wires the view,
        // and every later step uses these.
        init();

        // Subclass hook that may rewrite targetUrl; it runs after originalUrl was captured, so
        // menu actions keep the pre-rewrite address.
        processTargetUrl();

        if (Build.VERSION.SDK_INT >= 19 //仅在4.4.0以上的设备提供https支持
                && AppConfig.IS_SUPPORT_HTTPS_REQUEST
                && (StringUtil.isUrl(targetUrl)
                && targetUrl.contains(AppConfig.SERVER_HOST)
                && targetUrl.startsWith("http://")))
            targetUrl = targetUrl.replace("http://", "https://");
        App.Logger.e("WebActivity", "FINAL_URL=" + targetUrl);

        // Both hooks are empty here and run before any load, so a subclass's cache clearing and
        // cookies are in place for the first request.
        clearWebViewCache();

        addCookies();

        if (header == null)
            header = new HashMap<>();
        // Headers are added to whatever a subclass put in the map, not swapped for a new one. The
        // token goes in only when a user is logged in.
        header.put("client-platform", "android");
        if (App.getCurrentUser() != null) {
            header.put("access-token", AppLocalCache.getToken());
        }
        // A string that StringUtil.isUrl rejects but that still contains "://" goes to the system
        // as ACTION_VIEW. In that case the WebView never loads anything and the progress bar is
        // hidden.
        if (!StringUtil.isUrl(targetUrl) && targetUrl.contains("://")) {//除了http:// https:// 以外的链接
            try {
                npb.setVisibility(View.GONE);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // The failure toast is queued on the view's message queue, so it is shown after
                // onCreate has returned.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        App.Logger.t(WebActivity.this, R.string.not_install_the_app);
                    }
                });
            }
        } else if (needHeader) {
            if (header == null)
                header = new HashMap<>();
            getFreeLoginCode();
        } else
            webView.loadUrl(targetUrl, header);

        // The bridge manager is built after the first load has been requested, with this activity
        // and the same view.
        jsApiManager = new JsApiManager(this, webView);

        // Bridges are registered first; then interface names that some system WebView builds add
        // by themselves are removed.
        addJs();
        removeDangerousJs();
    }

    private void init() {
        ivClose = (ImageView) findViewById(R.id.iv_close);
        // Finishes the whole screen regardless of page history; onPageFinished makes the icon
        // visible only when there is history to skip.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();

        // With this extra, location starts at once with a null callback name, so fixes only fill
        // latitude and longitude for a later scan result and call no page function.
        needOpenLocation = intent.getBooleanExtra("need_open_location", false);
        //开启定位
        if (needOpenLocation)
            startLocation(null);

        isNavigateSelf = intent.getBooleanExtra("is_navigate_self", false);
        // Pages that draw their own navigation get no native header bar.
        if (isNavigateSelf)
            rlHeader.setVisibility(View.GONE);

        targetUrl = intent.getStringExtra("url");
        // A missing url becomes "", so later contains/startsWith calls need no null check;
        // isOpenedSitePage then finds no host and returns false.
        if (targetUrl == null)
            targetUrl = "";
        originalUrl = targetUrl;
        App.Logger.e("WebActivity", "INITIAL_URL=" + targetUrl);

        title = intent.getStringExtra("title");
        if (title == null)
            title = "";
        needHeader = intent.getBooleanExtra("web_dsbridge_need_header", false);
        showServingDetail = intent.getBooleanExtra("show_serving_detail", false);

        if (!isWebApp && !showServingDetail) {
            setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);
        }

        webView = (DWebView) findViewById(R.id.webview);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is switched off for every WebView in the process,
            // not only this one.
            WebView.setWebContentsDebuggingEnabled(false);
        }

        WebSettings wbs = webView.getSettings();
        wbs.setJavaScriptEnabled(true);
        wbs.setBlockNetworkImage(false);
        wbs.setJavaScriptCanOpenWindowsAutomatically(true);
        wbs.setAllowFileAccess(true);
        // A fixed suffix is appended to the default user agent, so server pages can tell requests
        // made inside the app.
        String ua = wbs.getUserAgentString();
        ua += " CORP/www.ixvaren.cn Ixvaren/0.1 ";
        wbs.setUserAgentString(ua);
        // Passwords typed into pages are not stored by the WebView.
        wbs.setSavePassword(false);
        wbs.setSupportZoom(true);
        wbs.setCacheMode(WebSettings.LOAD_DEFAULT);
        wbs.setAppCacheEnabled(true);
        wbs.setDomStorageEnabled(true);
        wbs.setAppCachePath(getCacheDir().getAbsolutePath());
        wbs.setDatabaseEnabled(true);
        wbs.setDatabasePath(getCacheDir().getAbsolutePath());
        //缩放操作
        wbs.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            wbs.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wbs.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); //注意MIXED模式
        }

        wbs.setUseWideViewPort(true);//支持双击缩放
        wbs.setLoadWithOverviewMode(true);//自适应屏幕的缩放显示

        // Only three densities are mapped: low to CLOSE, medium to MEDIUM, high to FAR. Any other
        // value, for example 320 dpi, keeps the MEDIUM default.
        int defaultZoomScale = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        switch (defaultZoomScale) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
        }

        //设置默认缩放比例
        wbs.setDefaultZoom(zoomDensity);

        webView.requestFocus();
        webView.requestFocusFromTouch();

        tvHeaderCenter.setText(title);
        npb = (NumberProgressBar) findViewById(R.id.npb_progress);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself, and false lets it
                // go on. Non-web schemes with "://" go to the system as in onCreate. tel: and
                // mailto: contain no "://", so they reach the second branch, and everything else
                // stays in the view.
                App.Logger.e("WebActivity", "shouldOverrideUrl=" + url);
                if (!StringUtil.isUrl(url) && url.contains("://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Logger.t(WebActivity.this, R.string.not_install_the_app);
                    }
                    return true;
                } else if (url.startsWith("tel:")
                        || url.startsWith("mailto:")) {//当网页链接中存在 拨打电话 和 发送邮件的时候 就启动系统内置应用直接处理
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Logger.t(WebActivity.this, R.string.not_install_the_app);
                    }
                    return true;
                } else
                    return false;

            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded before the page's scripts can run, so isOpenedSitePage checks bridge
                // calls against the page now loading.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // With back history the close icon appears, and the title's side margins widen
                // from 50dp to 80dp so the title does not run under it.
                if(webView.canGoBack()) {
                    RelativeLayout.LayoutParams rlParams =
                            (RelativeLayout.LayoutParams) tvHeaderCenter.getLayoutParams();
                    rlParams.setMargins(DensityUtil.dip2px(WebActivity.this, 80),
                            0, DensityUtil.dip2px(WebActivity.this, 80), 0);
                    tvHeaderCenter.setLayoutParams(rlParams);
                    ivClose.setVisibility(View.VISIBLE);
                } else {
                    RelativeLayout.LayoutParams rlParams =
                            (RelativeLayout.LayoutParams) tvHeaderCenter.getLayoutParams();
                    rlParams.setMargins(DensityUtil.dip2px(WebActivity.this, 50),
                            0, DensityUtil.dip2px(WebActivity.this, 50), 0);
                    tvHeaderCenter.setLayoutParams(rlParams);
                    ivClose.setVisibility(View.GONE);
                }
                // The image-click script is injected after each page finishes, since a new page
                // loses earlier injections.
                if(needAddImageJs()) addOnPageEventListener(view);
                // The page title is used only when no title came in the intent. Below API 19 it
                // comes from getTitle.
                if (StringUtil.isEmpty(title)) {
                    if (Build.VERSION.SDK_INT < 19) {
                        String t = view.getTitle();
                        if (t != null && t.length() > 0) {
                            tvHeaderCenter.setText(t);
                            App.Logger.e("Wisdozzh", "" + t);
                        }
                    } else {
                        // The script returns the text of the single <title> element, or "" when
                        // there are none or several. evaluateJavascript delivers it JSON-quoted,
                        // so quotes are stripped: "\"News\"" becomes News. Empty or URL-like
                        // titles are ignored.
                        webView.evaluateJavascript("(function() { var titles = document.getElementsByTagName(\"title\");if (titles == null || titles.length != 1) return \"\";return titles[0].textContent; })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                String title = value.replace("\"", "");
                                if (!StringUtil.isEmpty(title) && !StringUtil.isUrl(title)) {
                                    tvHeaderCenter.setText(title);
                                    App.Logger.e("Wisdozzh", "" + title);
                                }
                            }
                        });
                    }
                }

                // Subclass hook runs last, after header layout, script injection and title
                // handling.
                WebActivity.this.onPageFinished(view, url);
            }


            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                // The WebView shows this empty full-size frame while video is loading.
                FrameLayout frameLayout = new FrameLayout(WebActivity.this);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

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

            // These overloads carry no @Override because the public WebChromeClient does not
            // declare them; older WebView releases call them by name. Each stores the callback and
            // the picker's requester id so the result event can be matched.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                App.Logger.e("----------------------", "openFileChooser(1)");
                mFilePathCallback4 = uploadMsg;

                requesterId = SelectImageUtil.selectImageSingle(WebActivity.this);


            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                App.Logger.e("----------------------", "openFileChooser(2)");

                mFilePathCallback4 = uploadMsg;
                requesterId = SelectImageUtil.selectImageSingle(WebActivity.this);


            }


            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {
                App.Logger.e("----------------------", "openFileChooser(3)");

                mFilePathCallback4 = uploadMsg;
                requesterId = SelectImageUtil.selectImageSingle(WebActivity.this);


            }


            // Returning true commits the activity to invoking filePathCallback later. The
            // file-chooser params are ignored, and exactly one image is always requested.
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                App.Logger.e("----------------------", "openFileChooser(4)");

                mFilePathCallback5 = filePathCallback;
                requesterId = SelectImageUtil.selectImageSingle(WebActivity.this);

                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Used only when the intent gave no title, and skipped when the page's title is
                // really a URL.
                if (TextUtils.isEmpty(WebActivity.this.title) && title != null && !StringUtil.isUrl(title))
                    tvHeaderCenter.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress below 20 shows as 20, so the bar is visible from the start. At 90 or
                // above it is hidden: 5 shows 20, 45 shows 45, and 92 hides the bar.
                npb.setVisibility(View.VISIBLE);
                if (newProgress > 20)
                    npb.setProgress(newProgress);
                else
                    npb.setProgress(20);
                if (newProgress >= 90)
                    npb.setVisibility(View.GONE);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri= Uri.parse(url);
                Intent intent =new Intent(Intent.ACTION_VIEW,uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    App.Logger.t(WebActivity.this, R.string.not_install_the_app);
                }
            }
        });
    }


    /**
     * video全屏容器
     */
    private FrameLayout fullscreenContainer;

    /**
     * 用来判断全屏
     */
    private View customView;
    // Callback for the current fullscreen video; hideCustomView calls it after the view has been
    // taken down.
    private WebChromeClient.CustomViewCallback customViewCallback;

    // While a video is already fullscreen, a second request is refused at once through its own
    // callback, and the first stays shown. Otherwise the video goes into a black holder laid over
    // the whole decor view, and the status bar is hidden.
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        /**
         * 已经全屏
         */
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        getWindow().getDecorView();

        // The decor view is cast to FrameLayout so the holder can be stacked above the activity's
        // whole content.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        customView = view;
        setStatusBarVisibility(false);
        customViewCallback = callback;
    }

    /**
     * 隐藏视频全屏
     */
    private void hideCustomView() {
        // Without a video shown, nothing happens, so repeated hide calls are harmless.
        if (customView == null) {
            return;
        }

        // The steps reverse showCustomView: show the status bar, remove the holder, clear state,
        // then tell the WebView the video was hidden.
        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }

    private void setStatusBarVisibility(boolean visible) {
        // setFlags uses FLAG_FULLSCREEN as its mask, so 0 clears the flag and the flag itself sets
        // it, leaving other window flags unchanged.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 全屏容器界面
     */
    class FullscreenHolder extends FrameLayout {

        /**
         * A black backdrop that consumes every touch, so taps never reach the page under the
         * video.
         */
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    // One shared match-parent params object, used both for the video inside the holder and for the
    // holder inside the decor view.
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView stops its timers and media; the isSelectingImage check keeps it
        // running while that flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isSelectingImage)
            webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onResume();

        // The flag is cleared before the script call, so the page is refreshed only once per
        // return from those screens.
        if (needUpdateFreshmanProcessData) {
            needUpdateFreshmanProcessData = false;
            webView.loadUrl("javascript:updateFreshmanProcessData()");
        }
    }

    @Override
    protected void onDestroy() {
        // The location listener is removed first, so no further fix can try to post script into a
        // view being torn down.
        RxLocationTool.unRegisterLocation();
        super.onDestroy();
        // The view's content is replaced after super.onDestroy, so the old page's scripts and
        // media stop.
        webView.loadData("about:blank", "text/html", "utf-8");
    }

    // Gson mapping for image-selection options in page JSON; each field reads the key named in its
    // annotation, e.g. remaining_photo_number into currentMaxSelectCount.
    private class SelectImageCondition {
        @SerializedName("remaining_photo_number")
        int currentMaxSelectCount;
        @SerializedName("max_photo_number")
        int maxSelectCount;
        @SerializedName("from_camera")
        int from;
        @SerializedName("item_id")
        String itemId;
    }

    // Gson mapping for an image-upload result: the image data list, an upload status code and the
    // item id it belongs to.
    private class SelectImageResult {
        @SerializedName("img_data")
        List<String> imageList;
        @SerializedName("upload_status")
        int uploadStatus;
        @SerializedName("item_id")
        String itemId;
    }

    // Registered as onPageEventListener only when needAddImageJs is true; the injected page script
    // calls it when an image is tapped.
    public class ImageJavascriptInterface {
        private Context context;

        /**
         * 添加javaScript脚本Object对象桥接接口
         */
        public ImageJavascriptInterface(Context context) {
            this.context = context;
        }

        /**
         * 点击查看图片详情
         *
         * @param uploaded 被点击的图片链接
         * @param all      所有图片链接
         * @param all_desc 所有描述
         */
        @JavascriptInterface
        public void displayImage(String uploaded, String[] all, String[] all_desc) {
            // Finds the tapped URL in all and opens the browser at that index, or at 0 when it is
            // missing. For all = [a, b, c], b gives 1 and d gives 0. all_desc is read by the same
            // index, so it must be at least as long as all; empty descriptions are skipped.
            Intent intent = new Intent(context, ImageBrowserActivity.class);
            int index = -1;
            for (int i = 0; i < all.length; i++) {
                if (uploaded.equals(all[i])) {
                    index = i;
                    break;
                }
            }
            if (index == -1)
                index = 0;
            ArrayList<AttachPic> pics = new ArrayList<AttachPic>();
            for (int i = 0; i < all.length; i++) {
                AttachPic pic = new AttachPic(all[i]);
                if (!StringUtil.isEmpty(all_desc[i]))
                    pic.setDesc(all_desc[i]);
                pics.add(pic);
            }
            intent.putExtra("index", index);
            intent.putExtra("pics", pics);
            startActivity(intent);
        }
    }


    // Reads the whole asset into one buffer sized by available(). The asset is a String.format
    // template, filled with server host plus path for both arguments, then run in the page as a
    // javascript: URL. Read errors are logged, and nothing is injected.
    private void addOnPageEventListener(WebView view) {
        String js = "";
        try {
            InputStream is = getAssets().open("eembed.js");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            js = new String(buffer);
            String serverHost = AppConfig.SERVER_HOST + AppConfig.SERVER_PATH;
            view.loadUrl("javascript:" + String.format(js, serverHost, serverHost));
        } catch (IOException e) {
            App.Logger.e("AddJS", "AddJsError", e);
        }
    }


    // Other screens learn of the logout through the event, and this screen closes.
    private void doLogout() {
        EventBus.getDefault().post(new OnPostLogoutEvent());
        finish();
    }

    // Overridable close used by the page bridge and by the close event.
    protected void close() {
        finish();
    }

    // Exposed to pages as nativePageListener. Its methods run on WebView's JavaScript thread, not
    // the UI thread, which is why view work here is sent through webView.post.
    public class WebAppInterface {
        @JavascriptInterface
        public void close() {
            WebActivity.this.close();
        }

        @JavascriptInterface
        public void logout() {
            doLogout();
        }

        @JavascriptInterface
        public String getUserInfo() {
            // Account data is returned only while isOpenedSitePage holds, that is while the shown
            // page matches the opened host; otherwise the page receives "". The token and password
            // are set on the user object before it is serialized.
            if (!isOpenedSitePage())
                return "";
            User user = App.getCurrentUser();
            user.setToken(AppLocalCache.getToken());
            user.setPassword(AppLocalCache.getPassword());
            return new GsonBuilder().create().toJson(user);
        }

        @JavascriptInterface
        public String getPassword() {
            if (!isOpenedSitePage())
                return "";
            return AppLocalCache.getPassword();
        }


        @JavascriptInterface
        public String getDeviceInfo() {
            String id = Installation.id(App.getAppContext());

            // Screen size goes to the page in dp, not pixels, with the installation id.
            DeviceInfo deviceInfo = new DeviceInfo(DensityUtil.px2dip(WebActivity.this, App.getScreenWidth()),
                    DensityUtil.px2dip(WebActivity.this, App.getScreenHeight()), id);
            return gson.toJson(deviceInfo);
        }

        @JavascriptInterface
        public String getAppInfo() {
            // The last two AppInfo arguments are always empty strings.
            AppInfo appInfo = new AppInfo(getString(R.string.app_name),
                    DeviceUtil.getVesionName(App.getAppContext()),
                    getString(R.string.copyright), "", "");
            return gson.toJson(appInfo);
        }

        @JavascriptInterface
        public void openTimetable(String code, int type) {
            Intent intent = new Intent(WebActivity.this, OtherTimeTableActivity.class);
            // Type 1 marks the code as a staff code; any other value treats it as a student code.
            if (type == 1)
                intent.putExtra("staff_code", code);
            else
                intent.putExtra("student_code", code);
            startActivity(intent);
        }

        @JavascriptInterface
        public void showStepInfo(String result, String nodeId) {
            Intent intent = new Intent(WebActivity.this, FreshmanNodeInfoActivity.class);
            intent.putExtra("key_string", result);
            intent.putExtra("key_string2", nodeId);
            startActivity(intent);

            // The flag makes onResume ask the page to reload its process data when the node screen
            // closes.
            needUpdateFreshmanProcessData = true;
        }

        @JavascriptInterface
        public void finish(String info) {
            // Returns info to the caller as RESULT_OK under key_string and closes the screen.
            Intent data = new Intent();
            data.putExtra("key_string", info);
            setResult(Activity.RESULT_OK, data);
            WebActivity.this.finish();
        }


        @JavascriptInterface
        public void playVideo(String url) {
            Intent intent = new Intent(WebActivity.this, PlayVideoActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void recordLiveVideo(String json) {
            App.Logger.e("WebAactivity", "" + json);
            // Recording needs API 16; older devices get a prompt and nothing starts.
            if (Build.VERSION.SDK_INT < 16) {
                new PromptOk(WebActivity.this).show(R.string.prompt, R.string.sdk_verson_too_low_can_not_live_record);
                return;
            }

            LiveVideoInfo liveVideoInfo = new GsonBuilder().create().fromJson(json, LiveVideoInfo.class);
            Intent intent = new Intent(WebActivity.this, LiveVideoRecordActivity.class);
            intent.putExtra("live_video_info", liveVideoInfo);
            startActivity(intent);
        }

        @JavascriptInterface
        public void profile(String uid) {
            Intent intent = new Intent(WebActivity.this, UserInfoActivity.class);

            try {
                // A non-numeric uid throws inside the try, so only a log line is written and no
                // profile opens.
                intent.putExtra("key_user_id", Integer.valueOf(uid));
                startActivity(intent);
            } catch (Exception e) {
                App.Logger.e("WebActivity", "JS profile()方法，uid转换成int出错" + "  UID = " + uid);
            }
        }


        @JavascriptInterface
        public void gotoTopic(String topic) {
            Intent intent = new Intent(WebActivity.this, TopicWeiboActivity.class);
            // The topic is wrapped in # on both sides: campus becomes #campus#.
            intent.putExtra("topic", "#" + topic + "#");
            startActivity(intent);
        }


        @JavascriptInterface
        public void messageTo(String id, String name) {
            App.Logger.e("WebActivity_messageTo", "id=" + id + " name=" + name);
            try {
                // A message to one's own id is refused with a toast. Any parse or lookup exception
                // shows the failure toast instead.
                if (Integer.parseInt(id) == App.getCurrentUser().getId()) {
                    App.Logger.t(WebActivity.this, R.string.can_not_send_msg_to_yourself);
                    return;
                }
                User targetUser = new User();
                targetUser.setId(Integer.parseInt(id));
                targetUser.setUserName(name);

                CommonOperation.sendPersonalLetter(WebActivity.this, targetUser);
            } catch (Exception e) {
                App.Logger.t(WebActivity.this, R.string.create_plmsg_failure);
            }
        }


        @JavascriptInterface
        public void consultOnline(String action) {
            App.Logger.e("TekkamanBlade", action);
            try {
                ConsultAction ca = GsonParseUtil.parse(action, ConsultAction.class);
                // Open type 1 routes by consult type to a personal message or an one-step-relation
                // list. Type 0 loads the given URL in this view. Any other type, or an unknown
                // consult type, shows the update-required toast. Any exception is only logged.
                if (ca.getOpenType() == 1) {
                    String type = ca.getConsultType();
                    if (type.equals("message")) {
                        if (Integer.parseInt(ca.getId()) == App.getCurrentUser().getId()) {
                            App.Logger.t(WebActivity.this, R.string.can_not_send_msg_to_yourself);
                            return;
                        }
                        User targetUser = new User();
                        targetUser.setId(Integer.parseInt(ca.getId()));
                        targetUser.setUserName(ca.getName());

                        CommonOperation.sendPersonalLetter(WebActivity.this, targetUser);
                    } else if (type.equals("one_step_relation")) {
                        OneStepRelation targetOsr = new OneStepRelation();
                        targetOsr.setId(ca.getId());
                        targetOsr.setName(ca.getName());
                        Intent intent = new Intent(WebActivity.this, OneStepRelationMessageListActivity.class);
                        intent.putExtra("one_step_relation", targetOsr);
                        startActivity(intent);
                    } else
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                App.Logger.t(WebActivity.this, getString(R.string.currunt_version_not_ok_please_update, getString(R.string.app_name)));
                            }
                        });
                } else if (ca.getOpenType() == 0) {
                    // loadUrl must run on the UI thread, so the load is posted from the bridge
                    // thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(ca.getWebUrl());
                        }
                    });
                } else
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            App.Logger.t(WebActivity.this, getString(R.string.currunt_version_not_ok_please_update, getString(R.string.app_name)));
                        }
                    });


            } catch (Exception e) {
                App.Logger.e("TekkamanBlade", "consultOnLine error! ", e);
            }
        }

        @JavascriptInterface
        public void openDocument(String docUrl, String mark) {
            String title = "".equals(mark) ? docUrl.substring(docUrl.lastIndexOf("//")) : mark;
            CommonOperation.openDocument(WebActivity.this, docUrl, title);

        }

        @JavascriptInterface
        public void openZyScan() {
            ZXingScanActivity.start(WebActivity.this);
            // The flag triggers the page refresh in onResume after the scanner closes.
            needUpdateFreshmanProcessData = true;
        }

        @JavascriptInterface
        public void openZyScanForDangJian() {
            // The action id routes the result to handleScanResult together with the stored
            // coordinates.
            ZXingScanActivity.start(WebActivity.this, "openZyScanForDangJian");
        }

        @JavascriptInterface
        public void openScan(String jsCallbackName) {
            openScanCallBackName = jsCallbackName;
            // The callback name is kept until the scan result event arrives; a second call before
            // then replaces it.
            ZXingScanActivity.start(WebActivity.this, "openScan");
        }
        @JavascriptInterface
        public void addContacts(String json) {
            App.Logger.e("TekkamanBlade", json);

            Gson gson = new GsonBuilder().create();
            // The page's JSON is parsed straight into the contacts model with a plain Gson,
            // without the exclusion strategy.
            IntentUtil.ZYContacts contact = gson.fromJson(json, IntentUtil.ZYContacts.class);
            IntentUtil.addContacts(WebActivity.this, contact);

        }

        @JavascriptInterface
        public boolean getLocation(String jsMethodName) {
            // Returns whether updates were started: false when permission is missing or location
            // services are off.
            return startLocation(jsMethodName);
        }
    }

    /**
     * @param jsMethodName 在有定位信息的回调中，需要通过jsMethodName 调用 JavaScript 中 指定名称的方法
     */
    private boolean startLocation(final String jsMethodName) {
        // The prompter is created once and reused for every permission check.
        if (locationPermissionPrompter == null) {
            locationPermissionPrompter = new LocationPermissionPrompter(false);
        }
        //安卓6.0以后，需要动态授权获取位置信息
        if (!PermissionUtil.checkPermissions(this, locationPermissionPrompter)) {
            PermissionPromptUtil.prompt(this, "需要开启定位", locationPermissionPrompter, null);
            return false;
        }

        //是否有定位服务开启
        if (!RxLocationTool.isLocationEnabled(this)) {
            App.Logger.t(this, "无法定位，请打开定位服务");
            return false;
        }

        // The two arguments are passed to RxLocationTool as they stand. Both the last-known fix
        // and later changes are forwarded, so the page may be called several times per request.
        RxLocationTool.registerLocation(this, 100, 0,
                new RxLocationTool.OnLocationChangeListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        App.Logger.e("TekkmanBlade", "位置更新 ： " + location);
                        backLocationInofToWeb(jsMethodName, location);
                    }

                    @Override
                    public void getLastKnownLocation(Location location) {
                        App.Logger.e("TekkmanBlade", "之前记录的最新位置：" + location);
                        backLocationInofToWeb(jsMethodName, location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }
                });
        return true;
    }


    /**
     * 调用JavaScript 代码 回调 Location 位置信息,使用js方法的 方法名称接收定位信息
     *
     * @param jsMethodName JavaScript方法名称
     * @param location     定位信息
     */
    private void backLocationInofToWeb(String jsMethodName, Location location) {
        // Fields are updated before the null check, so a start with no callback name still stores
        // coordinates for scan results.
        locationMap.put("latitude", location.getLatitude() + "");
        locationMap.put("longitude", location.getLongitude() + "");
        latitude = location.getLatitude() + "";
        longitude = location.getLongitude() + "";
        if (jsMethodName != null) {
            // The JSON is wrapped in single quotes as one string argument, e.g.
            // onLoc('{"latitude":"1.5","longitude":"2.5"}').
            String script = "javascript:" + jsMethodName + "('" + gson.toJson(locationMap) + "')";
            App.Logger.e("TekkamanBlade", script);
            // Posted so loadUrl runs on the view's thread, whatever thread the location callback
            // came on.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }
    }

    private boolean isOpenedSitePage() {
        // Until the view reports a page start, the page is the one this screen loads.
        String pageUrl = currentPageUrl != null ? currentPageUrl : targetUrl;
        if (pageUrl == null || targetUrl == null)
            return false;
        Uri page = Uri.parse(pageUrl);
        Uri target = Uri.parse(targetUrl);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(target.getHost())
                && ("https".equals(page.getScheme()) || TextUtils.equals(page.getScheme(), target.getScheme()));
    }

    protected void addJs() {
        webView.addJavascriptInterface(new WebAppInterface(), "nativePageListener");
        if (needAddImageJs())
            webView.addJavascriptInterface(new ImageJavascriptInterface(this), "onPageEventListener");
    }

    protected void removeDangerousJs() {
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    // Hook deciding both the image bridge in addJs and the script injection in onPageFinished;
    // true here.
    protected boolean needAddImageJs() {
        return true;
    }

    // Empty hook run after the built-in page-finished handling.
    protected void onPageFinished(WebView view, String url) {
    }

    // Empty hook; a subclass may rewrite targetUrl here before the https upgrade and the load.
    protected void processTargetUrl() {
    }

    @Override
    protected int getHeaderViewRes() {
        return R.layout.base_webview_header;
    }

    @Override
    protected void onClickHeaderRight() {
        showMoreAction();
    }

    private void showMoreAction() {
        final List<String> items = new ArrayList<>();
        items.add(getString(R.string.web_action_refresh));
        items.add(getString(R.string.web_action_share_to_friends));
        items.add(getString(R.string.web_action_share_to_weibo));
        items.add(getString(R.string.web_action_copy_url));
        items.add(getString(R.string.web_action_open_url_by_browser));
        items.add(getString(R.string.web_action_close));

        // The dialog needs an array, so the labels are copied into one that the click handler
        // reads by index.
        final String items_array[] = new String[items.size()];
        for (int i = 0; i < items.size(); i++)
            items_array[i] = items.get(i);

        // Shared text is the share label, "//" and the original URL, not the page currently shown.
        final String shareContent = App.getAppContext().getString(R.string.share) + "//" + originalUrl;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.operation);
        dialog.setItems(items_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action is found by comparing the clicked label with each resource string, so
                // the first matching branch wins.
                String item_name = items_array[which];

                if (item_name.equals(getString(R.string.web_action_refresh))) {
                    refresh();
                } else if (item_name.equals(getString(R.string.web_action_share_to_friends))) {
                    Intent intent = new Intent(WebActivity.this, CreateMessageActivity.class);
                    intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE);
                    intent.putExtra("key_string", shareContent);
                    startActivity(intent);
                } else if (item_name.equals(getString(R.string.web_action_share_to_weibo))) {
                    Intent intent = new Intent(WebActivity.this,
                            OrganizationSelectActivity.class);
                    intent.putExtra("share_action_key", OrganizationSelectActivity.ACTION_SHARE_CONTENT);
                    intent.putExtra("key_string", shareContent);
                    startActivity(intent);
                } else if (item_name.equals(getString(R.string.web_action_copy_url))) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(originalUrl);
                    App.Logger.t(WebActivity.this, R.string.copy_success);
                } else if (item_name.equals(getString(R.string.web_action_open_url_by_browser))) {
                    Uri uri = Uri.parse(originalUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        App.Logger.t(WebActivity.this, R.string.no_browser);
                    }

                } else if (item_name.equals(getString(R.string.web_action_close))) {
                    finish();
                }
            }
        });
        dialog.create().show();
    }

    // Reloads the current page, not originalUrl.
    protected void refresh() {
        if (webView != null) {
            webView.reload();
        }
    }

    // Id of this screen's latest picker request; picker events carrying any other id are ignored.
    private long requesterId;

    /**
     * 点击相册中的图片选择事件
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSelectImageSingleEvent(OnSelectImageSingleEvent event) {
        if (requesterId == event.getRequesterId()) {
            // The picked file's path becomes a file Uri and goes to whichever callback is pending.
            // Both are cleared so each is answered once.
            Uri uri = Uri.fromFile(new File(event.getImage().getRealPath()));
            if (mFilePathCallback4 != null) {
                mFilePathCallback4.onReceiveValue(uri);
            }
            if (mFilePathCallback5 != null) {
                mFilePathCallback5.onReceiveValue(new Uri[]{uri});
            }
            mFilePathCallback4 = null;
            mFilePathCallback5 = null;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSelectImageCancelEvent(OnSelectImageCancelEvent event) {
        if (requesterId == event.getRequesterId()) {
            if (mFilePathCallback4 != null) {
                mFilePathCallback4.onReceiveValue(null);
            }
            if (mFilePathCallback5 != null) {
                mFilePathCallback5.onReceiveValue(null);
            }
            mFilePathCallback4 = null;
            mFilePathCallback5 = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first and leaves the screen only when none is left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenScannerActivityEvent(OpenScannerActivityEvent event) {
    }

    // Steps back in page history, or closes the screen when there is none.
    protected void doBack() {

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    // Empty hook run before the first load, for a subclass to set cookies.
    protected void addCookies() {

    }

    // Empty hook run before cookies are added and before the first load.
    public void clearWebViewCache() {

    }

    @Override
    protected void onClickHeaderLeft() {
        // The header's back arrow follows the same history-first rule as the hardware back key.
        if (webView.canGoBack()) {
            doBack();
        } else {
            finish();
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        // The @Subscribe handlers here receive events only while the activity is registered with
        // EventBus.
        return true;
    }


    /**
     * 请求免登录授权码，放入请求头后加载页面
     */
    private void getFreeLoginCode() {
        // A code is requested for the current user and default organization. A response without a
        // readable "code" gives "", which still counts as a result, and the page then loads with
        // an empty code header.
        BizDataAsyncTask<String> getFreeLoginCodeTask
                = new BizDataAsyncTask<String>(true, getSimpleLoadingView()) {
            @Override
            protected String doExecute() throws ZYException, BizFailure {
                String authJson = OpenAuthBiz.requestAuthCode(App.getCurrentUser().getId(),
                        App.getCurrentUser().getDefaultOrgId());
                String authCode;
                try {
                    authCode = new JSONObject(authJson).getString("code");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    authCode = "";
                }
                return authCode;
            }

            @Override
            protected void onExecuteSucceeded(String authCode) {
                // The load waits for the code, so the page's first request already carries it with
                // the other headers.
                header.put("Ixvaren-Auth-Code", authCode);
                webView.loadUrl(targetUrl, header);
            }

            @Override
            protected void onPostExecute(Boolean succeed) {
                super.onPostExecute(succeed);
                // On task failure the page still loads, with an empty auth-code header, so the
                // screen never stays blank.
                if (!succeed) {
                    header.put("Ixvaren-Auth-Code", "");
                    Log.e("页面地址Header", "");
                    webView.loadUrl(targetUrl, header);
                }
            }
        };
        getFreeLoginCodeTask.execute();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFreshmanWebPageEvent(UpdateFreshmanWebPageEvent event) {
        // Sent by other screens to make the page reload its process data, whatever the flag says.
        webView.loadUrl("javascript:updateFreshmanProcessData()");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseWebDSBridgeActivityEvent(CloseWebDSBridgeActivityEvent event) {
        // Uses the overridable close, so subclasses control how this screen ends.
        close();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void HandleScanResultEvent(HandleScanResultEvent event) {
        String action = event.getActionId();
        // Events without an action id or a result are ignored.
        if (StringUtil.isEmpty(action)) {
            return;
        }
        String result = event.getScanResult();
        if (StringUtil.isEmpty(result)) {
            return;
        }

        // Coordinates stay null until a fix arrives; Gson leaves out null map values by default,
        // so such JSON has only qrCode.
        if ("openZyScanForDangJian".equals(action)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("qrCode", result);
            map.put("longitude", longitude);
            map.put("latitude", latitude);
            webView.loadUrl("javascript:handleScanResult('" + gson.toJson(map) + "')");
        } else if ("openScan".equals(action)) {
            // 扫码内容作为转义后的字符串字面量传入，避免被当作脚本执行
            webView.loadUrl("javascript:" + openScanCallBackName + "(" + JSONObject.quote(result) + ")");
        }

    }


}
