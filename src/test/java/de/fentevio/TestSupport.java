package de.fentevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** What the tests and the Launcher share: the server stand-in, an ordinary device, waiting on the app. */
final class TestSupport {

	static AppServer startServer() throws IOException {
		return new AppServer(Paths.get("stubs/www"), 80, RuntimeEnvironment.getApplication().getString(R.string.pushPass));
	}

	/** Storage mounted with room to spare; Robolectric's network is up already. */
	static void ordinaryDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	/** Runs the main looper until the app's background work has brought about what is asked. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The text of the latest toast made by Util.displayError. */
	static String errorText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
