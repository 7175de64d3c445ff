/*
 * Startup screen that asks the platform for a push registration when no id is stored, creates the
 * app's folders, and fetches an update XML asynchronously. finishedXMLLoaderAsync compares the
 * fetched version with the stored one, then either asks the user about updating or goes straight
 * to MainActivity. forceUpdate is set in onCreate before the loader starts and is read in the
 * callback.
 */
package de.fentevio;

import Interfaces.IAsyncXMLLoaderTaskCompleteListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;

import java.io.File;

import org.w3c.dom.Document;

import util.Config;
import util.Logger;
import util.Updater;
import util.XMLAsyncLoader;

public class InitActivity extends Activity implements IAsyncXMLLoaderTaskCompleteListener<Document> {

	private Config cfg;
	private Boolean forceUpdate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Permits all disk and network calls on this thread for API levels above Gingerbread, so
		// they are not flagged there.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		
		SharedPreferences settings = getSharedPreferences("GCMSettings", MODE_PRIVATE);
		String GCMId = settings.getString("GCMIdV2", "");
		// An empty id means none was registered or an unregistration cleared it. The reply to this
		// request arrives as a REGISTRATION broadcast, which GCMReceiver handles.
		if (GCMId.equals("")) {
			Logger.write("GCMIdV2 nicht gefunden!");
			// Alten Msg
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			// The "app" PendingIntent identifies this app to the registration service.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
			startService(registrationIntent);
		}
		else {
			Logger.write("GCMIdV2 vorhanden");
			Logger.write(GCMId);
		}
		
		
		cfg = new Config(this);
	
		File AppFolder = new File(cfg.AppPath);
		File TmplFolder = new File(cfg.TemplatePath);
		File TmpFolder = new File(cfg.TempPath);
		File CacheFolder = new File(cfg.CachePath);

		// Any of the four folders being missing forces the update. On a first run all four are
		// absent, so forceUpdate becomes true whatever cfg.ForceUpdate says.
		forceUpdate = cfg.ForceUpdate;
		
		if (!AppFolder.exists()) {
			AppFolder.mkdirs();
			forceUpdate = true;
		}
		if (!TmplFolder.exists()) {
			TmplFolder.mkdirs();
			forceUpdate = true;
		}
		if (!TmpFolder.exists()) {
			TmpFolder.mkdirs();
			forceUpdate = true;
		}
		if (!CacheFolder.exists()) {
			CacheFolder.mkdirs();
			forceUpdate = true;
		}
		
		// The Document arrives in finishedXMLLoaderAsync, and forceUpdate must already be final by
		// then.
		new XMLAsyncLoader(this).execute(cfg.UpdateURL);
	}

	@Override
	public void finishedXMLLoaderAsync(Document result) {
		String version;
		String CurrentVersion;
		if (result != null) {
			// The version is the text content of the document's first child node.
			version = result.getFirstChild().getTextContent();
			Logger.write("XML Version: "+version);
			SharedPreferences settings = getSharedPreferences("FNAppSettings", MODE_PRIVATE);
			// "0" is the default when nothing is stored, so any other version triggers the dialog.
			CurrentVersion = settings.getString("CurrentVersion", "0");
			// For example, stored "3" and fetched "4" show the dialog. Both "4", with folders
			// present and no forced update, go straight to MainActivity.
			if ((forceUpdate) || !(version.equals(CurrentVersion))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so back cannot dismiss the dialog; both buttons end by starting
				// MainActivity.
				builder.setTitle(getString(R.string.update_dialog_title))
						   .setMessage(getString(R.string.update_dialog_message))
						   .setCancelable(false)	   
					       .setNegativeButton(getString(R.string.update_dialog_nein), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					                Intent act = new Intent(getApplicationContext(), MainActivity.class);
									startActivity(act);
					           }
					       })
						   .setPositiveButton(getString(R.string.update_dialog_ja), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   // Receives the config and the fetched version; MainActivity
								   // starts right after checkUpdate returns.
								   Updater u = new Updater(cfg, getApplicationContext(), version);
								   u.checkUpdate(true);
								   startActivity(new Intent(getApplicationContext(), MainActivity.class));
                               }
					       })
				       .show();
			}
			else { 
				Intent act = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(act);
			}
		}
		else {
			// A null result from the loader skips the version check entirely.
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
		}
	}
	
}
