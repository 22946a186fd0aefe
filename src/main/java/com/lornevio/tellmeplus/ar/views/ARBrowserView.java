package com.lornevio.tellmeplus.ar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lornevio.tellmeplus.R;

/**
 * Web page panel that ARCardView pushes to show an offer's link.
 */
public class ARBrowserView extends RelativeLayout {

	private WebView mWebView;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ARBrowserView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ARBrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ARBrowserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Initialize the view
	 * 
	 * @param context
	 *            Application context
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.ar_browser_view, this);

		mWebView = (WebView) findViewById(R.id.arBrowserView_webView);
		// Drops any SSL choices the WebView kept from earlier loads.
		mWebView.clearSslPreferences();
		WebSettings webSettings = mWebView.getSettings();
		// Pages loaded here run JavaScript and may open windows without a user gesture.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	}

	/**
	 * Load url in the web view.
	 * 
	 * @param url
	 *            Url to load.
	 */
	public void setUrl(String url) {
		// The url is loaded as given, so callers must add the scheme.
		mWebView.loadUrl(url);
	}
}
