/*
 * Shows a web page inside a fragment. When the activity is created, init reads the "url" argument,
 * configures the WebView and attaches both clients; the platform and token headers are then added,
 * and the URL is either handed to another app or loaded with those headers. Links the page follows
 * go through the same routing, so custom schemes, tel: and mailto: open external activities. A
 * NumberProgressBar tracks loading, and after each page finishes a script from the assets is
 * injected while needAddImageJs returns true.
 */
package com.talnetec.ixvaren.util.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;
import com.talnetec.ixvaren.widget.NumberProgressBar;

import java.io.InputStream;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class WebFragment extends BaseFragment {

	public static final int RESULT_OK = -1;
	protected WebView webView;
	protected Gson gson;
	/**
	 * If a subclass fills this before onActivityCreated runs, its entries are kept and only the
	 * two keys below are added or overwritten.
	 */
	protected HashMap<String, String> header;
	/**
	 * Set once in init to the argument URL (or "" when absent); nothing in this class changes it
	 * afterwards.
	 */
	protected String originalUrl;
	protected String targetUrl;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gson = new GsonBuilder().setExclusionStrategies(
				GsonExclusion.instance).create();

		// Must run before the code below, because it assigns targetUrl and webView; both are
		// dereferenced right after.
		init();

		App.Logger.e("WebFragment", "FINAL_URL=" + targetUrl);

		if (header == null) {
			header = new HashMap<String, String>();
		}
		header.put("client-platform", "android");
		// With no current user the access-token header is simply left out, so the page loads
		// unauthenticated.
		if (App.getCurrentUser() != null) {
			header.put("access-token", AppLocalCache.getToken());
		}

		// targetUrl不是网址但含有"://"时，视为另一个app的uri，直接跳转
		if (!StringUtil.isUrl(targetUrl) && targetUrl.contains("://")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(targetUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				// Reached when starting the intent throws, for example when no installed app
				// handles the scheme.
				App.Logger.t(getActivity(), R.string.not_install_the_app);
			}
		} else {
			webView.loadUrl(targetUrl, header);
		}

		// Runs on both branches, including when the URL was handed to another app and nothing was
		// loaded.
		removeDangerousJs();
	}
	private void init() {
		// Requires the fragment to have arguments; a null Bundle would throw here.
		targetUrl = getArguments().getString("url");
		// targetUrl为空就加载空页面
		if (targetUrl == null) {
			targetUrl = "";
		}
		this.originalUrl = targetUrl;

		App.Logger.e("WebFragment", "INITIAL_URL=" + targetUrl);

		webView = (WebView) findViewById(R.id.webview);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBlockNetworkImage(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);

		// 增加useragent
		settings.setUserAgentString(settings.getUserAgentString()
				+ " Ixvaren/0.1 ");

		// 禁用密码保存
		settings.setSavePassword(false);

		// 开启缩放功能
		settings.setSupportZoom(true);

		// 页面不使用缓存加载，开启AppCache
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(true);

		// domStorage开启
		settings.setDomStorageEnabled(true);

		// AppCache路径
		settings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());

		// databases启用
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(getActivity().getCacheDir().getAbsolutePath());

		// 启用内置缩放，隐藏缩放控件
		settings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			settings.setDisplayZoomControls(false);
		}

		// 页面自适应屏幕
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// Maps the density bucket to a default zoom: high gives FAR, low gives CLOSE, and medium
		// or any other value (for example 320 dpi) gives MEDIUM.
		switch (getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_LOW:
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		default:
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		}

		webView.requestFocus();
		webView.requestFocusFromTouch();

		// Final so the chrome client below can update it on every progress callback.
		final NumberProgressBar npb = (NumberProgressBar) findViewById(R.id.npb_progress);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				App.Logger.e("WebFragment", "shouldOverrideUrl=" + url);
				// Same routing rule as the initial URL in onActivityCreated; returning true keeps
				// the WebView from trying to load the scheme itself.
				if (!StringUtil.isUrl(url) && url.contains("://")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						App.Logger.t(getActivity(), R.string.not_install_the_app);
					}
					return true;
				} else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						App.Logger.t(getActivity(), R.string.not_install_the_app);
					}
					return true;
				}
				// Returning false lets the WebView load ordinary web links itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every finished page, so the script is injected again on each
				// navigation.
				if (needAddImageJs()) {
					addOnPageEventListener(view);
				}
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

				npb.setVisibility(View.VISIBLE);
				npb.setProgress(newProgress);
				// Each callback shows the bar first, so at 95 it is shown and then hidden at once;
				// progress from 90 upward is never left visible.
				if (newProgress >= 90) {
					npb.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
									 JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	protected void removeDangerousJs() {
		// 移除系统注入的有安全隐患的JS接口
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
	}

	private void addOnPageEventListener(WebView view) {
		try {
			InputStream is = getActivity().getAssets().open("eembed.js");
			// The buffer is sized by available() and filled with a single read, then decoded with
			// the platform default charset.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			String js = new String(buffer);

			String serverUrl = AppConfig.SERVER_HOST + AppConfig.SERVER_PATH;
			// The asset text acts as a String.format template filled with host plus path twice; a
			// stray literal % makes format throw, and the empty catch then skips injection
			// silently.
			js = String.format(js, serverUrl, serverUrl);

			// A javascript: URL runs the script in the page that is currently loaded.
			view.loadUrl("javascript:" + js);
		} catch (Exception e) {
		}
	}

	protected void close () {
		getActivity().finish();
	}

	/**
	 * Subclasses override this to return false and turn off the script injection in
	 * onPageFinished.
	 */
	protected boolean needAddImageJs () {
		return true;
	}

	@Override
	protected int getContentViewID() {
		// The layout must provide the webview and npb_progress ids that init looks up.
		return R.layout.activity_web;
	}
}
