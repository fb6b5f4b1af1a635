/*
 * Wraps a DWebView and its progress bar, and wires the view to the app's clients, JavaScript
 * bridges and URL scheme handlers. Callers first store the target URL, headers, title listener,
 * page-finished actions, bridges and scheme processors through the setters and add methods.
 * onActivityCreated then builds the WebViewClient and WebChromeClient from those values, injects
 * both bridge sets, calls WebViewUtil.removeDangerousJs and opens the URL. Bridges added after
 * injection go straight to the live managers, but page-finished actions and scheme processors only
 * take effect if they are added before init.
 */
package cn.ixvaren.centerplatform.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.utils.OPAlertUtil;
import cn.ixvaren.centerplatform.utils.OPLogUtil;
import cn.ixvaren.centerplatform.utils.OPStringUtil;
import cn.ixvaren.centerplatform.view.OPNumberProgressBar;
import cn.ixvaren.centerplatform.web.element.OPWebChromClient;
import cn.ixvaren.centerplatform.web.element.OPWebSettingsConfigUtil;
import cn.ixvaren.centerplatform.web.element.OPWebViewClient;
import cn.ixvaren.centerplatform.web.element.OnReceiveWebTitleListener;
import cn.ixvaren.centerplatform.web.js.common.BaseOPJavascriptInterface;
import cn.ixvaren.centerplatform.web.js.common.OPJsManager;
import cn.ixvaren.centerplatform.web.js.dsbridge.BaseOPDsJavascriptInterface;
import cn.ixvaren.centerplatform.web.js.dsbridge.OPDSJsManager;
import cn.ixvaren.centerplatform.web.scheme_processor.OPSchemeProcessor;
import cn.ixvaren.centerplatform.web.util.PhotoFromPhotoAlbum;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import wendu.dsbridge.DWebView;

public class OPWebFragment extends Fragment {

    protected DWebView webView;

    protected String targetUrl;

    protected OPWebViewClient webViewClient;
    protected OPWebChromClient webChromClient;
    protected HashMap<String, String> header;

    protected OPNumberProgressBar npb;

    protected Gson gson;

    /**
     * While this is true, onPause leaves the web view running.
     */
    private boolean isSelectingImage;

    /**
     * The flag is checked on resume. When it is set, the next onResume calls the page's
     * updateFreshmanProcessData script once and clears the flag.
     */
    private boolean needUpdateFreshmanProcessData;

    private OPJsManager scJsManager;
    private OPDSJsManager dsJsManager;

    private OnReceiveWebTitleListener onReceiveWebTitleListener;

    /**
     * This value is passed to OPWebViewClient in init(), so setNeedInjectImageJs only has an
     * effect before onActivityCreated.
     */
    protected boolean needInjectImageJs = true;

    /**
     * The add methods fill these lists. The first two are read once, when the clients are built in
     * init(). The bridge lists are replayed into their managers when the managers are created.
     */
    private List<OPWebViewClient.OnPageFinishedAction> customPageFinishedActionList = new ArrayList<>();
    private List<BaseOPJavascriptInterface> scJavascriptInterfaceList = new ArrayList<>();
    private List<BaseOPDsJavascriptInterface> dsJavascriptInterfaceList = new ArrayList<>();
    private List<OPSchemeProcessor> schemeProcessorList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container. The views found here are
        // used later by init(), which runs in onActivityCreated.
        View rootView = inflater.inflate(R.layout.op_web, container, false);
        //获取进度条
        npb = (OPNumberProgressBar) rootView.findViewById(R.id.npb_progress);
        webView = (DWebView) rootView.findViewById(R.id.webview);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Order matters here. The clients are configured first, the bridges are injected next and
        // removeDangerousJs runs after that. Only then is the URL loaded, so the page has the
        // bridges from its first load.
        super.onActivityCreated(savedInstanceState);
        OPLogUtil.e("open_platform", "FRAGEMNT_onActivityCreate");
        //各种初始化
        init();
        //注入js
        initAndInjectScJs();
        initAndInjectDsJs();
        WebViewUtil.removeDangerousJs(webView);
        openUrl();
    }

    //各种初始化
    private void init() {
        // setTargetUrl may never have been called. Defaulting to an empty string keeps the log
        // line and openUrl's contains check free of null.
        if (targetUrl == null) {
            targetUrl = "";
        }
        OPLogUtil.e("open_platform_web", "TARGET_URL = " + targetUrl);
        //调试模式下开启WebView远程调试
        addGoogleDebug();

        OPWebSettingsConfigUtil.configWebSettings(getActivity(), webView.getSettings());

        // The actions and processors are copied into the client now. Any added later are not seen
        // by this client.
        webViewClient = new OPWebViewClient(getActivity(), webView, needInjectImageJs, onReceiveWebTitleListener);
        for (OPWebViewClient.OnPageFinishedAction action : customPageFinishedActionList) {
            webViewClient.addOnPageFinishedAction(action);
        }
        for (OPSchemeProcessor schemeProcessor : schemeProcessorList) {
            webViewClient.addSchemeProcesson(schemeProcessor);
        }
        webView.setWebViewClient(webViewClient);
        webChromClient = new OPWebChromClient(getActivity(), this, webView, onReceiveWebTitleListener);
        //进度条事件
        webChromClient.addOnProgressChangedAction(new OPWebChromClient.OnProgressChangedAction() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //有进度条的时候显示进度条
                npb.setVisibility(View.VISIBLE);
                // Progress is raised to at least 20 so the bar never looks nearly empty: 5 shows
                // as 20, and 45 shows as 45. At 90 or above the bar is hidden until the next
                // callback makes it visible again.
                int progress = newProgress > 20 ? newProgress : 20;
                npb.setProgress(progress);
                if (progress >= 90) {
                    //进度大于90之后隐藏进度条
                    npb.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebChromeClient(webChromClient);

        //下载内容
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                //跳转到外部浏览器进行下载
                Uri uri = Uri.parse(url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(viewIntent);
                } catch (Exception e) {
                    OPAlertUtil.t(getActivity(), R.string.op_not_install_the_app);
                }
            }
        });

        // Both calls are made so the web view takes focus both in and out of touch mode, and page
        // inputs can receive key events.
        webView.requestFocus();
        webView.requestFocusFromTouch();
    }

    protected void initAndInjectScJs() {
        // The manager is kept in a field so that later addOPJavascriptInterface calls inject into
        // it immediately. The same holds for the DS manager below.
        scJsManager = new OPJsManager(getActivity(), webView);
        for (BaseOPJavascriptInterface openPlatformJavascriptInterface : scJavascriptInterfaceList) {
            scJsManager.addSCJs(openPlatformJavascriptInterface);
        }
    }

    protected void initAndInjectDsJs() {
        dsJsManager = new OPDSJsManager(getActivity(), webView);
        for (BaseOPDsJavascriptInterface baseOPDsJavascriptInterface : dsJavascriptInterfaceList) {
            dsJsManager.addDSJs(baseOPDsJavascriptInterface);
        }
    }

    protected void openUrl() {
        // A target that OPStringUtil.isUrl rejects but that still contains "://", such as a custom
        // app scheme, is handed to another app instead of being loaded. Anything else, including
        // an empty string, is loaded in the web view with the headers.
        if (!OPStringUtil.isUrl(targetUrl) && targetUrl.contains("://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (Exception e) {
                // The toast is posted through the web view's message queue, so it runs on the UI
                // thread after the current work.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        OPAlertUtil.t(getActivity(), R.string.op_not_install_the_app);
                    }
                });
            }
        } else {
            webView.loadUrl(targetUrl, header);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view is paused with the fragment, except while isSelectingImage is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !isSelectingImage) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }

        // The flag is cleared before the call, so the script runs once each time the flag is set.
        if (needUpdateFreshmanProcessData) {
            needUpdateFreshmanProcessData = false;
            webView.loadUrl("javascript:updateFreshmanProcessData()");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.loadData("about:blank", "text/html", "utf-8");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //选择图片的回调处理
        if (requestCode == OPWebChromClient.REQUEST_CODE_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            String realPathFromUri = PhotoFromPhotoAlbum.getRealPathFromUri(getActivity(), data.getData());
            Uri uri = Uri.fromFile(new File(realPathFromUri));
            webChromClient.handleSelecteImageSuccess(uri);
        }
        webChromClient.handleSelectedImageCancel();
    }

    // 处理返回键
    // @return false:没有被消耗掉该事件 true:处理了该事件
    public boolean onBackEvent() {
        // Returns true when the view stepped back in its history. Callers close the screen only
        // when it returns false.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    protected void addGoogleDebug() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows OPConfig's debug mode. This setting is static, so it
            // applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(OPConfig.getInstance().isDebugMode());
        }
    }

    public void refresh() {
        // webView is null until onCreateView has run.
        if (webView != null) {
            webView.reload();
        }
    }

    public DWebView getWebView() {
        return webView;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setHeader(HashMap<String, String> header) {
        this.header = header;
    }

    public boolean isNeedUpdateFreshmanProcessData() {
        return needUpdateFreshmanProcessData;
    }

    public void setNeedInjectImageJs(boolean needInjectImageJs) {
        this.needInjectImageJs = needInjectImageJs;
    }

    /**
     * setTargetUrl must be called first. targetUrl is only defaulted to "" inside init, so before
     * onActivityCreated a missing URL throws here.
     */
    public void addCookie(String domain, String cookie) {
        if (targetUrl == null) {
            throw new RuntimeException("You must set the \"targetUrl\" before add cookie");
        }
        WebViewUtil.addCookie(getActivity(), targetUrl, domain, cookie);
    }

    public void setOnReceiveWebTitleListener(OnReceiveWebTitleListener onReceiveWebTitleListener) {
        this.onReceiveWebTitleListener = onReceiveWebTitleListener;
    }


    /**
     * A null action is ignored. To reach the client, an action must be added before
     * onActivityCreated.
     */
    public void addCustomPageFinishedAction(OPWebViewClient.OnPageFinishedAction customPageFinishedAction) {
        if (customPageFinishedAction == null) {
            return;
        }
        customPageFinishedActionList.add(customPageFinishedAction);
    }

    public void addSchemeProcessor(OPSchemeProcessor schemeProcessor) {
        if (schemeProcessor == null) {
            return;
        }
        schemeProcessorList.add(schemeProcessor);
    }

    /**
     * A null bridge is ignored. The bridge is always kept for injection in onActivityCreated, and
     * if the manager already exists it is also injected at once, so calls both before and after
     * initialisation take effect.
     */
    public void addOPJavascriptInterface(BaseOPJavascriptInterface openPlatformJavascriptInterface) {
        if (openPlatformJavascriptInterface == null) {
            return;
        }
        scJavascriptInterfaceList.add(openPlatformJavascriptInterface);
        if (scJsManager != null) {
            scJsManager.addSCJs(openPlatformJavascriptInterface);
        }
    }

    public void addDsJavascriptInterface(BaseOPDsJavascriptInterface baseOPDsJavascriptInterface) {
        if (baseOPDsJavascriptInterface == null) {
            return;
        }
        dsJavascriptInterfaceList.add(baseOPDsJavascriptInterface);
        if (dsJsManager != null) {
            dsJsManager.addDSJs(baseOPDsJavascriptInterface);
        }
    }
}
