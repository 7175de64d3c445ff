/*
 * Hosts the web app in a WebView. onCreate configures it and loads either a news page, when
 * started with extras, or the fallback index. onPause and onResume share skipResume and
 * timeLastPaused to reload the index after a long absence. Back presses go through WebView history
 * first, and the cache directory points at the configured path.
 */
package de.fentevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import util.Config;
import util.FNWebViewClient;
import util.WebAppInterface;

public class MainActivity extends Activity {
	private WebView wv;
	/**
	 * Starts true so the onResume that follows onCreate does not reload the page.
	 */
	private Boolean skipResume = true;
	private Long timeLastPaused = 0L;
	private Config cfg;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the starting intent has no extras, as with the intents InitActivity sends.
		Bundle called = this.getIntent().getExtras();
		
		cfg = new Config(this);
		
		setContentView(R.layout.activity_main);
		wv = (WebView) findViewById(R.id.webview);
		wv.setScrollbarFadingEnabled(false); // immer scrollbalken anzeigen

		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginsEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		// The app cache takes its size and location from Config, while LOAD_NO_CACHE below makes
		// ordinary loads skip the HTTP cache.
		settings.setAppCacheMaxSize(cfg.CacheSizeInMB);
		settings.setAppCachePath(cfg.CachePath);	
		settings.setAllowFileAccess(false); // kein Zugriff auf lokale Dateien

		settings.setAppCacheEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);//TODO testen
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // Cache nicht benutzen
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		wv.setWebViewClient(new FNWebViewClient(this, cfg.ServerName));
		wv.setWebChromeClient(new WebChromeClient());
		// Below 4.2 the interface is not added at all, so pages see no "Android" object on older
		// devices.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { // erst ab 4.2 sind nur @JavascriptInterface Methoden erreichbar
			wv.addJavascriptInterface(new WebAppInterface(this), "Android");
		}
		
		wv.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(
				String url,
				String userAgent,
				String contentDisposition,
				String mimetype,
				long contentLength)
			{
				// Downloads are handed to whatever app handles ACTION_VIEW for the URL, not
				// fetched inside the WebView.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			});
		
		if (called != null) { //Start URL falls Benachrichtigung geklickt wurde
			// For example, news_id "42" loads NewsUrl followed by "42".
			String news_url = cfg.NewsUrl + called.getString("news_id");
			wv.loadUrl(news_url);
		}
		else {
			wv.loadUrl(cfg.FallbackIndex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		if (item.getItemId() == R.id.menu_close) {
			// Finishes this activity and those below it with the same affinity, such as
			// InitActivity.
			finishAffinity();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		if (!skipResume) {
			// For example, paused at 10:00 and resumed at 10:25 gives 25 minutes, over the
			// 20-minute limit, so the index reloads; after 10 minutes the current page stays.
			Long timePassed = System.currentTimeMillis() - timeLastPaused;
			Long timeLimit = 20*60*1000L; //20 Minuten
			if (timePassed > timeLimit) {
				wv.loadUrl(cfg.FallbackIndex);
			}
			// Reset so only a resume that follows onPause runs the check.
			skipResume = true;
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		skipResume = false;
		timeLastPaused = System.currentTimeMillis();
		super.onPause();
	}
	
	@Override
	public File getCacheDir() {
		// cfg is assigned in onCreate, so this relies on being called after it; it returns the
		// same directory used as the WebView app cache path.
		return new File(cfg.CachePath);
	}
	
	@Override
	public void onBackPressed() {
		// Leaves the activity only when the WebView has no history left.
		if (wv.canGoBack()) {
			wv.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
