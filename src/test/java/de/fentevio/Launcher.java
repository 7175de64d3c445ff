package de.fentevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import server.AppServer;

/**
 * Starts the app as Android's launcher would, on an ordinary device, with the app server's stand-in,
 * and prints what the app shows. Not a test: kept out of the test run, README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.ordinaryDevice();
		AppServer server = TestSupport.startServer();
		try {
			Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, InitActivity.class.getName());
			InitActivity init = Robolectric.buildActivity(InitActivity.class, start).setup().get();
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					|| shadowOf(init).peekNextStartedActivity() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("APP SHOWS dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
				System.out.println("USER presses: " + app.getString(R.string.update_dialog_ja));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				TestSupport.waitFor(() -> app.getSharedPreferences("FNAppSettings", 0).getString("CurrentVersion", null) != null);
			}
			Intent next = shadowOf(init).getNextStartedActivity();
			System.out.println("APP OPENS: " + next.getComponent().getClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			WebView wv = main.findViewById(R.id.webview);
			System.out.println("WEBVIEW LOADS: " + shadowOf(wv).getLastLoadedUrl());
		} finally {
			server.stop();
		}
	}
}
