/*
 * Hosts a web page in an OPWebFragment that is declared in the activity's layout, and configures
 * the fragment from the launching intent. onCreate reads the "url", "title" and "header" extras
 * and adds a client-platform header. It then hands the URL, headers, title listener, page-finished
 * action, JavaScript bridges and scheme processors to the fragment. The header title comes from
 * the intent when one is given; otherwise it follows the page's own title. The header's left
 * button and the hardware back key both step back through the web history first.
 */
package cn.ixvaren.centerplatform.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.activity.BaseOPActivity;
import cn.ixvaren.centerplatform.utils.OPStringUtil;
import cn.ixvaren.centerplatform.web.element.OPWebViewClient;
import cn.ixvaren.centerplatform.web.element.OnReceiveWebTitleListener;
import cn.ixvaren.centerplatform.web.js.common.impl.OPImageJsInterface;
import cn.ixvaren.centerplatform.web.js.common.impl.OPNativePageJsInterface;
import cn.ixvaren.centerplatform.web.js.dsbridge.impl.OPDSBizJsInterface;
import cn.ixvaren.centerplatform.web.js.dsbridge.impl.OPDSRuntimeJsInterface;
import cn.ixvaren.centerplatform.web.js.dsbridge.impl.OPDSUserJsInterface;
import cn.ixvaren.centerplatform.web.scheme_processor.impl.LoginByAuthCodeSchemeProcessor;
import cn.ixvaren.centerplatform.web.scheme_processor.impl.LogoutSchemeProcessor;

import java.util.HashMap;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class OPWebActivity extends BaseOPActivity {

    protected String title;
    protected String targetUrl;
    protected HashMap<String, String> header;

    protected OPWebFragment webFragment;

    private OPWebViewClient.OnPageFinishedAction actionUpdateHeaderView;

    private OnReceiveWebTitleListener onReceiveWebTitleListener = null;

    protected int getContentViewRes() {
        return R.layout.activity_op_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() must run first because it locates webFragment and reads the intent extras, and
        // every later step uses those fields. The fragment setters below only store values; the
        // fragment reads them when it sets up its web view and opens the URL.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op_web);
        init();

        // The extra may be absent, so a fresh map is made. Either way, the client-platform entry
        // is added and replaces any value under that key that came with the intent.
        if (header == null) {
            header = new HashMap<String, String>();
        }
        header.put("client-platform", "android");

        webFragment.setTargetUrl(targetUrl);
        webFragment.setHeader(header);
        webFragment.setOnReceiveWebTitleListener(onReceiveWebTitleListener);
        webFragment.addCustomPageFinishedAction(actionUpdateHeaderView);

        // Bridges and scheme processors registered here are collected in the fragment's lists for
        // use when the fragment initialises.
        addOPJavascriptInterface();
        addSchemeProcessor();
    }

    protected void init() {
        //注册网页的fragment组件
        initWebFragment();
        //获取传值
        Intent intent = getIntent();
        // The result is null when the extra is absent, and onCreate handles that case. An extra
        // that is present but not a HashMap makes this cast throw ClassCastException.
        header = (HashMap<String, String>) intent.getSerializableExtra("header");
        targetUrl = intent.getStringExtra("url");
        // A missing url becomes an empty string, so later string checks in the fragment never see
        // null.
        if (targetUrl == null) {
            targetUrl = "";
        }
        //get title
        title = intent.getStringExtra("title");
        if (title == null) {
            title = "";
        }
        // The header shows the intent's title straight away, or an empty string when there is
        // none.
        mOpHeaderView.setDefaultHeaderCenterTextString(title);

        //动态的setTitle,实现onReceiveWebTitleListener接口
        if (OPStringUtil.isEmpty(title)) {
            onReceiveWebTitleListener = new OnReceiveWebTitleListener() {
                @Override
                public void onReceiveWebTitle(String webTitle) {
                    if (OPStringUtil.isUrl(webTitle)) {
                        mOpHeaderView.setDefaultHeaderCenterTextString("");
                    } else {
                        mOpHeaderView.setDefaultHeaderCenterTextString(webTitle);
                    }
                }
            };
        }


        // This action does nothing when a page finishes, but onCreate still registers it with the
        // fragment.
        actionUpdateHeaderView = new OPWebViewClient.OnPageFinishedAction() {
            @Override
            public void onPageFinishedAction(WebView view, String url) {
            }
        };
    }

    //注册网页fragment组件
    protected void initWebFragment() {
        // The fragment is looked up by id in the inflated layout, so setContentView must already
        // have run; onCreate keeps that order.
        webFragment = (OPWebFragment) getSupportFragmentManager().findFragmentById(R.id.sc_web_fragment);
    }


    @Override
    public void onClickDefaultOPHeaderLeft() {
        // With no fragment there is no history to step back through, so the activity just closes.
        if (webFragment == null) {
            finish();
            return;
        }
        //首先判断web状态
        if (!webFragment.onBackEvent()) {
            finish();
        }
    }

    protected void addOPJavascriptInterface() {
        webFragment.addOPJavascriptInterface(new OPNativePageJsInterface());
        webFragment.addOPJavascriptInterface(new OPImageJsInterface());
        webFragment.addDsJavascriptInterface(new OPDSRuntimeJsInterface());
        webFragment.addDsJavascriptInterface(new OPDSUserJsInterface());
        webFragment.addDsJavascriptInterface(new OPDSBizJsInterface());
    }

    protected void addSchemeProcessor() {
        webFragment.addSchemeProcessor(new LoginByAuthCodeSchemeProcessor());
        webFragment.addSchemeProcessor(new LogoutSchemeProcessor());
    }

    @Override
    protected boolean needSetupOPHeaderView() {
        return true;
    }


    // Reloads the current page, and does nothing if the fragment was not found.
    protected void refresh() {
        if (webFragment != null) {
            webFragment.refresh();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when the web view stepped back. Otherwise the default
        // handling runs, which normally finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment.onBackEvent()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


}
