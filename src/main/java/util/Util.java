package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.fentevio.R;

public class Util {

	/* Hilfsfunktionen fuer Netzwerk und Fehlermeldungen */

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void displayError(Context ctx, String message) {
		View layout = LayoutInflater.from(ctx).inflate(R.layout.toast, null);
		((TextView) layout.findViewById(R.id.text)).setText(message);
		Toast toast = new Toast(ctx);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

}
