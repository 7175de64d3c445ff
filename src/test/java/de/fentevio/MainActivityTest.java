package de.fentevio;

import static de.fentevio.TestSupport.errorText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.FNWebViewClient;
import util.WebAppInterface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private WebView wv;
	private FNWebViewClient client;
	private util.Config cfg;

	@Before
	public void setUp() {
		TestSupport.ordinaryDevice();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		wv = main.findViewById(R.id.webview);
		client = (FNWebViewClient) shadowOf(wv).getWebViewClient();
		cfg = new util.Config(main);
	}

	private String lastUrl() {
		return shadowOf(wv).getLastLoadedUrl();
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private void assertOpensOutside(String url) {
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	@Test
	@Config(instrumentedPackages = "de.fentevio") // MainActivity's clock is then the device's
	public void mainScreenShowsStartPageAndReloadsItAfterTwentyMinutesAway() {
		assertEquals(cfg.FallbackIndex, lastUrl());
		String news = cfg.ServerName + "/news.html";
		wv.loadUrl(news);
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
		controller.resume();
		assertEquals(news, lastUrl());
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
		controller.resume();
		assertEquals(cfg.FallbackIndex, lastUrl());
	}

	@Test
	public void openedFromNotificationShowsTheNews() {
		Intent opened = new Intent(main, MainActivity.class).putExtra("news_id", "4711");
		MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		WebView view = fromNotification.findViewById(R.id.webview);
		assertEquals(cfg.NewsUrl + "4711", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackAndCloseClosesTheApp() {
		shadowOf(wv).pushEntryToHistory(cfg.FallbackIndex);
		shadowOf(wv).pushEntryToHistory(cfg.ServerName + "/news.html");
		main.onBackPressed();
		assertEquals(cfg.FallbackIndex, wv.getUrl());
		assertFalse(main.isFinishing());
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_close));
		assertTrue(main.isFinishing());
	}

	@Test
	public void linksOfTheServerStayInsideOthersOpenOutside() {
		String page = cfg.ServerName + "/news.html";
		assertTrue(client.shouldOverrideUrlLoading(wv, page));
		assertEquals(page, lastUrl());
		assertEquals(WebSettings.LOAD_NO_CACHE, wv.getSettings().getCacheMode());

		client.shouldOverrideUrlLoading(wv, "http://other.example/a.html");
		assertOpensOutside("http://other.example/a.html");
		client.shouldOverrideUrlLoading(wv, page + "?appexternal=1");
		assertOpensOutside(page + "?appexternal=1");
		assertEquals(page, lastUrl());

		goOffline();
		client.shouldOverrideUrlLoading(wv, cfg.FallbackIndex);
		assertEquals(cfg.FallbackIndex, lastUrl());
		assertEquals(WebSettings.LOAD_CACHE_ONLY, wv.getSettings().getCacheMode());
		client.shouldOverrideUrlLoading(wv, "http://other.example/a.html");
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.error_url_unreachable), errorText());
	}

	@Test
	public void offlineFilesComeFromTheCacheFolderOnly() throws Exception {
		File css = new File(cfg.CachePath, "css/app.css");
		css.getParentFile().mkdirs();
		Files.write(css.toPath(), "body {}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(cfg.AppPath, "secret.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

		WebResourceResponse answer = client.shouldInterceptRequest(wv, cfg.ServerName + "/css/app.css");
		assertEquals("text/css", answer.getMimeType());
		assertEquals("body {}", new String(answer.getData().readAllBytes(), StandardCharsets.UTF_8));
		assertNull(client.shouldInterceptRequest(wv, cfg.ServerName + "/css/missing.css"));
		assertNull(client.shouldInterceptRequest(wv, cfg.ServerName + "/../secret.txt"));
	}

	@Test
	public void loadingDialogAndLoadErrors() {
		client.onPageStarted(wv, cfg.FallbackIndex, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(wv, cfg.FallbackIndex);
		assertFalse(loading.isShowing());

		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "", cfg.FallbackIndex);
		assertEquals(main.getString(R.string.error_url_unreachable), errorText());
		goOffline();
		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "", cfg.FallbackIndex);
		assertEquals(main.getString(R.string.error_no_network), errorText());
	}

	@Test
	public void downloadOpensOutsideAndPageBridgeShowsToast() {
		String file = cfg.ServerName + "/files/plan.pdf";
		shadowOf(wv).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
		assertOpensOutside(file);

		((WebAppInterface) shadowOf(wv).getJavascriptInterface("Android")).showToast("Hallo");
		assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
	}
}
