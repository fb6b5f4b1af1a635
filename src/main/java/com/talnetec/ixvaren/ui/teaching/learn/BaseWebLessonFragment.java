/*
 * Base for lessons shown in a WebView. It supplies the prompt view and the layout, and it
 * configures the WebView in initViewAndData, which the parent runs before the lesson fetch.
 * Subclasses still implement onPostPrepareLessonData to load their page once the fetch succeeds.
 * Loading requests are split three ways: URLs that contain "://" but fail StringUtil.isUrl, tel:
 * and mailto: links, and everything else. A number progress bar follows page loading.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.widget.NumberProgressBar;

/**
 * 描述:网页课节基类
 */
public abstract class BaseWebLessonFragment extends BaseLearnLessonFragment {
    protected WebView webView;
    protected String content;
    private NumberProgressBar npb;

    @Override
    protected LoadingView getPromptView() {
        // The layout from getContentViewID must contain nf_prompt_view, webview and npb_progress.
        return (LoadingView) findViewById(R.id.nf_prompt_view);
    }

    @Override
    protected void initViewAndData() {
        webView = (WebView) findViewById(R.id.webview);
        npb = (NumberProgressBar) findViewById(R.id.npb_progress);
        webviewSetting();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void webviewSetting() {
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);// 解决图片不显示
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持多窗口
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(true);
        // LOAD_NO_CACHE makes each page come from the network, even though app cache, DOM storage
        // and database storage are turned on below.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // getActivity is non-null here because this runs from the parent's onActivityCreated; both
        // storage paths point to the activity's cache directory.
        webSettings.setAppCachePath(getActivity().getCacheDir()
                .getAbsolutePath());
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(getActivity().getCacheDir()
                .getAbsolutePath());
        webSettings.setBuiltInZoomControls(true); // 支持手势缩放
        // Zoom gestures stay on, while the on-screen zoom buttons are hidden on SDK 14 and above.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            webSettings.setDisplayZoomControls(false);// 隐藏系统的缩放控件
        }
        // With a wide viewport and overview mode, the page is laid out at its own declared width
        // and then zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true); // 关键点
        webSettings.setLoadWithOverviewMode(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int mDensity = metrics.densityDpi;
        // MEDIUM is the default. Low density maps to CLOSE, medium to MEDIUM and high to FAR; any
        // other density, such as 320 dpi, keeps MEDIUM.
        WebSettings.ZoomDensity density = WebSettings.ZoomDensity.MEDIUM;
        switch (mDensity) {
            case DisplayMetrics.DENSITY_LOW:
                density = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = WebSettings.ZoomDensity.FAR;
                break;
        }
        webSettings.setDefaultZoom(density);

        webView.requestFocus();
        webView.requestFocusFromTouch();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Delegates straight to the default handling of certificate errors.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that StringUtil.isUrl rejects but that holds "://" goes to an ACTION_VIEW
                // intent, and true keeps the WebView from loading it, whether or not an app opened
                // it.
                if (!StringUtil.isUrl(url) && url.contains("://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reached when no activity can take the intent; the not_install_the_app
                        // string is passed to App.Logger.t.
                        App.Logger.t(getActivity(), R.string.not_install_the_app);
                    }
                    return true;
                }
                // Any URL other than tel: and mailto: returns false here, so the WebView loads it
                // itself.
                if (!url.startsWith("tel:") && !url.startsWith("mailto:")) {
                    return false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    // Unlike the custom-scheme branch above, this intent gets only NEW_TASK,
                    // without SINGLE_TOP.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    App.Logger.t(getActivity(), R.string.not_install_the_app);
                }
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is shown on every update and hidden once progress reaches 90, so 95 and
                // 100 hide it; a later load that reports under 90 shows it again.
                npb.setVisibility(View.VISIBLE);
                npb.setProgress(newProgress);
                if (newProgress >= 90) {
                    npb.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // Alerts keep the default WebView behaviour.
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_web_lesson;
    }

}
