/*
 * Handles push-messaging broadcasts in two ways. A registration broadcast runs on a background
 * thread kept alive by goAsync, and it syncs the stored registration id with the push server. A
 * message broadcast posts a notification that opens MainActivity with the news id. The id is
 * stored in the "GCMSettings" preferences under "GCMIdV2", the same key InitActivity reads to
 * decide whether to request registration.
 */
package de.fentevio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import util.Logger;

public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Logger.write("GCMReceiver onReceive");
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			// goAsync keeps the broadcast pending after onReceive returns, so the HTTP post can
			// run off the main thread; the system treats the receiver as busy until finish is
			// called.
			final PendingResult result = goAsync(); // Netzwerk nicht im Main Thread
			new Thread() {
				public void run() {
					handleRegistration(context, intent);
					// Releases the pending broadcast once handleRegistration returns.
					result.finish();
				}
			}.start();
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			// Stays on the main thread because it only builds and posts a notification, with no
			// network access.
			handleMessage(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.BOOT_COMPLETED")) {
			// keine Aktion
		}
	}
	
	/**
	 * The extras are checked in a fixed order: error, then unregistered, then registration_id. A
	 * registration id that arrives together with an error or unregistered extra is therefore
	 * ignored.
	 */
	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
			
		}
		else if (intent.getStringExtra("unregistered") != null) {
			SharedPreferences settings = context.getSharedPreferences("GCMSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			String oldGCMId = settings.getString("GCMIdV2", "");
			// The local id is cleared before the server is told, so it stays empty even if the
			// delete request fails.
			editor.putString("GCMIdV2", "");
			editor.commit();
			
			// An empty stored id means the server never received one from this device, so no
			// delete is sent.
			if (!oldGCMId.equals("")) {
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(context.getString(R.string.pushURL));
			    try {
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("actn", "delete"));
			        nameValuePairs.add(new BasicNameValuePair("pass", context.getString(R.string.pushPass)));
			        nameValuePairs.add(new BasicNameValuePair("oldId", oldGCMId));
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
			        // Execute HTTP Post Request
			        httpclient.execute(httppost);
			    } catch (ClientProtocolException e) {
			    } catch (IOException e) {
			    }
			}
		}
		else if (registration != null) {
			String newGCMId	= registration;

			SharedPreferences settings = context.getSharedPreferences("GCMSettings", Context.MODE_PRIVATE);
			String oldGCMId = settings.getString("GCMIdV2", "");
			
			// Posting only when the id changed avoids repeat requests on every re-registration
			// broadcast carrying the same id.
			if (!oldGCMId.equals(newGCMId)) {
				//Gcm Id Auf dem Server aktualisieren
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(context.getString(R.string.pushURL));
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("actn", "add"));
					nameValuePairs.add(new BasicNameValuePair("pass", context.getString(R.string.pushPass)));
					// oldId is the empty string when nothing was stored yet; it is sent as is.
					nameValuePairs.add(new BasicNameValuePair("oldId", oldGCMId));
					nameValuePairs.add(new BasicNameValuePair("newId", newGCMId));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// Execute HTTP Post Request
					httpclient.execute(httppost);
	
					// The new id is saved only after execute returns without an exception, so a
					// failed post keeps the old id and the next broadcast retries. For example,
					// with stored "" and new "abc", "add" is posted with oldId "" and "abc" is
					// saved; a later broadcast with "abc" matches and is skipped.
					SharedPreferences.Editor editor = settings.edit();
	
					editor.putString("GCMIdV2", newGCMId);
					editor.commit();
					Logger.write("GCMReceiver commited");
				} catch (ClientProtocolException e) {
					Logger.write("FN DEBUG ClientProtocolException " + e.getMessage());
				} catch (IOException e) {
					Logger.write("FN DEBUG IOException "+e.getMessage());
				} catch (RuntimeException e) {
					e.printStackTrace();
					Logger.write("FN DEBUG RuntimeException "+e.getMessage());
				}
			}
			Logger.write("GCMReceiver FINISH");
		}
	}
	
	private void handleMessage(Context context, Intent intent) {
		// method called on receipt of a notification
		// extract the payload from the message
		
		NotificationManager notMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.notification,intent.getStringExtra("message"),System.currentTimeMillis());
		// Plain assignment, so auto-cancel is the only flag and tapping the notification removes
		// it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(context,MainActivity.class);
		notificationIntent.putExtra("notification", true);
		notificationIntent.putExtra("news_id", intent.getStringExtra("news_id"));
		int notificationId = 0;
		try {
			// A missing or non-numeric news_id makes parseInt throw, leaving 0. With news_id "7",
			// the id and request code are 7, so a repeat of the same news replaces its
			// notification and FLAG_UPDATE_CURRENT refreshes the extras.
			notificationId = Integer.parseInt(intent.getStringExtra("news_id"));
		} catch (NumberFormatException e) {}
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, "FN App - Neue Nachricht", intent.getStringExtra("message"), contentIntent);
		notMan.notify(notificationId, notification);
	}
}
