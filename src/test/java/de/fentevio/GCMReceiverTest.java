package de.fentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import server.AppServer;
import util.Config;

/** The push service's part is played here: it sends the broadcasts Android delivers to GCMReceiver. */
@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("GCMSettings", 0);
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void deliver(Intent intent) {
		app.sendBroadcast(intent.addCategory("de.fentevio"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a registration broadcast and waits until the receiver's background work has finished. */
	private void register(String key, String value) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value);
		deliver(intent);
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(intent).get(0);
		ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
		result.getFuture().get(10, TimeUnit.SECONDS);
	}

	@Test
	public void newRegistrationIdIsPostedAndStored() throws Exception {
		register("registration_id", "id-1");
		assertEquals(Set.of("id-1"), server.ids);
		assertEquals("id-1", settings.getString("GCMIdV2", ""));

		register("registration_id", "id-2");
		assertEquals(Set.of("id-2"), server.ids);
		assertEquals("id-2", settings.getString("GCMIdV2", ""));

		server.ids.clear();
		register("registration_id", "id-2");
		assertTrue("the same id is posted again", server.ids.isEmpty());
	}

	@Test
	public void unregisteredClearsTheIdAndDeletesItOnTheServer() throws Exception {
		register("registration_id", "id-1");
		register("unregistered", "true");
		assertTrue(server.ids.isEmpty());
		assertEquals("", settings.getString("GCMIdV2", null));
	}

	@Test
	public void messageNotifiesAndOpensTheNewsPage() {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Neue Nachricht").putExtra("news_id", "815"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(815);
		assertEquals("Neue Nachricht", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		WebView wv = main.findViewById(R.id.webview);
		assertEquals(new Config(main).NewsUrl + "815", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void eachNotificationOpensItsOwnNewsAndOneWithoutNumberStillShows() {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Erste").putExtra("news_id", "1"));
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Zweite").putExtra("news_id", "2"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("1", shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getStringExtra("news_id"));

		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Ohne Nummer"));
		assertEquals(3, shadowOf(nm).size());
	}
}
