/*
 * Loads the address from the "url" intent extra, such as a QR scan result sent by MainActivity, in
 * its own WebView, and keeps every link inside that view. A FrameLayout overlay is hidden once a
 * page starts loading.
 */
package com.e5e.jkbb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

@SuppressLint("SetJavaScriptEnabled")
public class NotifiUrlActivity extends Activity {

	private WebView wView = null;
	private WebSettings wSettings;
	private FrameLayout frameLayout;
	private String url="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifi_url);
		Intent recIntent = getIntent();
		// With no Intent nothing is set up and only the layout shows; a missing extra leaves url
		// as the empty string.
		if(recIntent!=null){
			String par = recIntent.getStringExtra("url");
			if(par!=null) url=par;
			wView = (WebView) findViewById(R.id.nuWebview);
			frameLayout = (FrameLayout) findViewById(R.id.mypic);
			wSettings = wView.getSettings();
			wSettings.setJavaScriptEnabled(true);
			// File access is off in this view, while MainActivity turns it on.
			wSettings.setAllowFileAccess(false);
			wSettings.setPluginState(WebSettings.PluginState.ON);
			wView.setWebChromeClient(new WebChromeClient());
			wView.setWebViewClient(new WebViewClient() {
				// Every URL, whatever its scheme or host, loads in this WebView.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageStarted(final WebView view, final String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// Hides the overlay on every page start, so it shows only until the first load
					// begins.
					frameLayout.setVisibility(android.view.View.GONE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
			wView.loadUrl(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notifi_url, menu);
		return true;
	}

}
