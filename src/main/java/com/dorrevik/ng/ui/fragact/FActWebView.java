/*
 * Creates the WebView in code as the whole content view and updates the screen title from each
 * page's title through the chrome client. RESULT_OK is set before loading, so it holds however the
 * page is left.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.ng.DLApp;

/**
 * Shows one URL (the recharge page and other links) in a WebView. Links stay in the page, back
 * walks its history, and closing always returns RESULT_OK so the caller reloads the balance.
 */
public class FActWebView extends FActBase {
	private static final String EXTRA_URL = "url";
	private WebView mWebView;

	public static Intent getIntent(String url) {
		Intent intent = new Intent(DLApp.instance.getBaseContext(), FActWebView.class);
		intent.putExtra(EXTRA_URL, url);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		displayHomeUp(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Without a WebViewClient, links would open in an outside browser; the default client
		// loads them in this view.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				displayTitle(title);
			}
		});
		setResult(RESULT_OK);
		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed() {
		// Example: after two followed links, back goes to the previous page twice, and the third
		// press closes the screen.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
