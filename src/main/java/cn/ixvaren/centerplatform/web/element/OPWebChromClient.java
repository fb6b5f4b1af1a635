/*
 * Sits between the web view and its host screen. Progress updates go to every registered
 * OnProgressChangedAction in the order they were added, and titles go to the title listener when
 * one was given. A file input opens the system picture picker and leaves a pending callback in
 * filePathCallback. The hosting fragment must hand the picker's result back through
 * handleSelecteImageSuccess or handleSelectedImageCancel, and each of those answers the callback
 * once and clears it.
 */
package cn.ixvaren.centerplatform.web.element;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import wendu.dsbridge.DWebView;

/**
 * Chrome client of the OP container: hands the page title to the title listener, the loading
 * progress to the progress actions, and lets a page's file input pick a picture through the
 * fragment (request code 1, answered by handleSelecteImageSuccess / handleSelectedImageCancel).
 */
public class OPWebChromClient extends WebChromeClient {

    /**
     * The fragment's onActivityResult must match this code to route the picker's result back here.
     */
    public static final int REQUEST_CODE_SELECT_IMAGE = 1;

    private Activity activity;
    private Fragment fragment;
    private DWebView webView;
    private OnReceiveWebTitleListener onReceiveWebTitleListener;
    private List<OnProgressChangedAction> onProgressChangedActionList = new ArrayList<>();
    /**
     * The web view's pending chooser answer; null when no chooser is open.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public OPWebChromClient(Activity activity, Fragment fragment, DWebView webView, OnReceiveWebTitleListener onReceiveWebTitleListener) {
        this.activity = activity;
        this.fragment = fragment;
        this.webView = webView;
        this.onReceiveWebTitleListener = onReceiveWebTitleListener;
    }

    public void addOnProgressChangedAction(OnProgressChangedAction action) {
        // Null actions are dropped, so the loop in onProgressChanged never meets one.
        if (action != null) {
            onProgressChangedActionList.add(action);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        for (OnProgressChangedAction action : onProgressChangedActionList) {
            action.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (onReceiveWebTitleListener != null) {
            onReceiveWebTitleListener.onReceiveWebTitle(title);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser still waiting is answered with null first, so an older request is never left
        // hanging when a new one replaces it.
        handleSelectedImageCancel();
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Returning true below tells the web view that the app shows the chooser and will answer
        // filePathCallback itself.
        fragment.startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
        return true;
    }

    public void handleSelecteImageSuccess(Uri uri) {
        if (filePathCallback != null) {
            // Exactly one picture is returned.
            filePathCallback.onReceiveValue(new Uri[]{uri});
            filePathCallback = null;
        }
    }

    public void handleSelectedImageCancel() {
        if (filePathCallback != null) {
            // A null value tells the web view that the choice was cancelled.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    public interface OnProgressChangedAction {
        void onProgressChanged(WebView view, int newProgress);
    }
}
