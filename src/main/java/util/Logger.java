/*
 * Writes debug text to the Android log at verbose level under the tag "APP".
 */
package util;

import android.os.Environment;
import android.util.Log;

public class Logger {
	
	/* Klasse fuer den Logger */
	
	static final String LOG_FILE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/vizada_log.txt";
	
	public static void write(String text) {
					
		Log.v("APP", "FNAPP DEBUG " + text);
		
	}
								
}
