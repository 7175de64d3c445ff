package de.fentevio;

import static de.fentevio.TestSupport.errorText;
import static de.fentevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.AppServer;
import util.Config;
import util.Updater;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.ordinaryDevice();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void assertOpensMain(InitActivity init) throws InterruptedException {
		waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
	}

	private static AlertDialog awaitDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstStartMakesFoldersAsksForPushIdAndOffersUpdate() throws Exception {
		InitActivity init = Robolectric.setupActivity(InitActivity.class);
		Config cfg = new Config(init);
		for (String folder : new String[] {cfg.AppPath, cfg.TemplatePath, cfg.TempPath, cfg.CachePath}) {
			assertTrue(folder, new File(folder).isDirectory());
		}
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertNotNull(register.getParcelableExtra("app"));
		assertNotNull(register.getStringExtra("sender"));

		ShadowAlertDialog dialog = shadowOf(awaitDialog());
		assertEquals(app.getString(R.string.update_dialog_title), dialog.getTitle().toString());
		assertEquals(app.getString(R.string.update_dialog_message), dialog.getMessage().toString());
		assertNull(shadowOf(init).getNextStartedActivity());
	}

	@Test
	public void sameVersionOrNoDocumentOpensMain() throws Exception {
		Robolectric.setupActivity(InitActivity.class); // makes the folders
		AlertDialog first = awaitDialog();
		app.getSharedPreferences("FNAppSettings", 0).edit().putString("CurrentVersion", "2").commit();
		app.getSharedPreferences("GCMSettings", 0).edit().putString("GCMIdV2", "known").commit();
		shadowOf(app).clearStartedServices();
		assertOpensMain(Robolectric.setupActivity(InitActivity.class));
		assertNull(shadowOf(app).getNextStartedService());

		server.stop();
		app.getSharedPreferences("FNAppSettings", 0).edit().putString("CurrentVersion", "1").commit();
		assertOpensMain(Robolectric.setupActivity(InitActivity.class));
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noOnTheDialogOpensMain() throws Exception {
		InitActivity init = Robolectric.setupActivity(InitActivity.class);
		awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertOpensMain(init);
		assertEquals("0", app.getSharedPreferences("FNAppSettings", 0).getString("CurrentVersion", "0"));
	}

	@Test
	public void yesDownloadsAndUnpacksTemplatesThenOpensMain() throws Exception {
		InitActivity init = Robolectric.setupActivity(InitActivity.class);
		Config cfg = new Config(init);
		awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertOpensMain(init);

		waitFor(() -> "2".equals(app.getSharedPreferences("FNAppSettings", 0).getString("CurrentVersion", null)));
		assertTrue(new File(cfg.TemplatePath, "css").isDirectory());
		assertTrue(new File(cfg.TemplatePath, "css/app.css").isFile());
		assertTrue(new File(cfg.TemplatePath, "news.html").isFile());
		assertFalse(new File(cfg.TempPath + cfg.UpdateFile).exists());
	}

	@Test
	public void updateRefusesOfflineUnmountedOrShortOfSpace() throws Exception {
		Config cfg = new Config(Robolectric.setupActivity(InitActivity.class));
		Updater updater = new Updater(cfg, app, "2");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();

		shadowOf(cm).setActiveNetworkInfo(null);
		updater.checkUpdate(true);
		assertEquals(app.getString(R.string.error_no_network), errorText());

		shadowOf(cm).setActiveNetworkInfo(up);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		updater.checkUpdate(true);
		assertEquals(app.getString(R.string.error_external_not_mounted), errorText());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
		updater.checkUpdate(true);
		assertEquals(app.getString(R.string.error_not_enough_disk_space), errorText());

		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(cfg.TempPath + cfg.UpdateFile).exists());
		assertEquals("0", app.getSharedPreferences("FNAppSettings", 0).getString("CurrentVersion", "0"));
	}
}
