/*
 * Decides where each navigation goes and what runs when a page finishes. Callers register
 * OPSchemeProcessor instances and OnPageFinishedAction callbacks before loading; both lists keep
 * the order they were added in and skip nulls. When the constructor flag is set, each finished
 * page first gets the picture-tap script and then the finished actions run.
 */
package cn.ixvaren.centerplatform.web.element;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.utils.OPAlertUtil;
import cn.ixvaren.centerplatform.utils.OPStringUtil;
import cn.ixvaren.centerplatform.web.scheme_processor.OPSchemeProcessor;

import java.util.ArrayList;
import java.util.List;

import wendu.dsbridge.DWebView;

/**
 * Web view client of the OP container: an address that one of the scheme processors matches
 * (talnetec-open://...) goes to that processor, other http(s) addresses load in the page, any
 * other scheme goes to the system. After each page the finished actions run.
 */
public class OPWebViewClient extends WebViewClient {

    // makes every picture of the page tell the "onPageEventListener" object which one was tapped
    private static final String IMAGE_JS = "(function(){var imgs=document.getElementsByTagName('img');"
            + "var all=[],desc=[];for(var i=0;i<imgs.length;i++){all.push(imgs[i].src);desc.push(imgs[i].alt||'');}"
            + "for(var j=0;j<imgs.length;j++){imgs[j].onclick=function(){var l=window.onPageEventListener;"
            + "if(l&&l.displayImage){l.displayImage(this.src,all,desc);}};}})()";

    private Activity activity;
    private DWebView webView;
    /**
     * Set once in the constructor; decides whether onPageFinished injects IMAGE_JS.
     */
    private boolean needInjectImageJs;
    private OnReceiveWebTitleListener onReceiveWebTitleListener;

    private List<OnPageFinishedAction> onPageFinishedActionList = new ArrayList<>();
    private List<OPSchemeProcessor> schemeProcessorList = new ArrayList<>();

    public OPWebViewClient(Activity activity, DWebView webView, boolean needInjectImageJs, OnReceiveWebTitleListener onReceiveWebTitleListener) {
        this.activity = activity;
        this.webView = webView;
        this.needInjectImageJs = needInjectImageJs;
        this.onReceiveWebTitleListener = onReceiveWebTitleListener;
    }

    public void addOnPageFinishedAction(OnPageFinishedAction action) {
        if (action != null) {
            onPageFinishedActionList.add(action);
        }
    }

    /**
     * Processors are asked in the order they were added, and the first one that matches takes the
     * URL.
     */
    public void addSchemeProcesson(OPSchemeProcessor schemeProcessor) {
        if (schemeProcessor != null) {
            schemeProcessorList.add(schemeProcessor);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer web views call this overload, and forwarding the URL text keeps one routing rule
        // for old and new web views.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (OPSchemeProcessor schemeProcessor : schemeProcessorList) {
            if (schemeProcessor.isMatching(activity, url)) {
                schemeProcessor.processScheme(activity, url, webView);
                // True stops the web view from loading the URL itself.
                return true;
            }
        }
        // Addresses that match OPStringUtil.isUrl (http or https with a host) return false, so the
        // web view loads them in place.
        if (OPStringUtil.isUrl(url)) {
            return false;
        }
        try {
            // Any other scheme, such as tel: or mailto:, is offered to other apps; when none can
            // open it a toast says so and the page stays where it is.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            OPAlertUtil.t(activity, R.string.op_not_install_the_app);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (needInjectImageJs) {
            // Injected on every finished page, before the actions run, because a new page does not
            // keep the previous page's handlers; the script's result is not used.
            view.evaluateJavascript(IMAGE_JS, null);
        }
        for (OnPageFinishedAction action : onPageFinishedActionList) {
            action.onPageFinishedAction(view, url);
        }
    }

    public interface OnPageFinishedAction {
        void onPageFinishedAction(WebView view, String url);
    }
}
