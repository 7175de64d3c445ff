/*
 * Downloads an archive in the background, unpacks it and reports the outcome to a listener.
 * doInBackground copies the source URL to the target file, onPostExecute then unpacks that file
 * into the configured temp and template paths on the UI thread, and the listener receives one
 * Boolean that is true only if both the download and the unpacking succeeded. Status messages go
 * through publishProgress and end up in the log only.
 */
package util;

import Interfaces.IAsyncDownloadTaskCompleteListener;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownload extends AsyncTask<String, String, Boolean>{

	/**
	 * Receives the final result in onPostExecute; a null listener makes that call throw.
	 */
	private IAsyncDownloadTaskCompleteListener<Boolean> callback;
	private Config cfg;
	/**
	 * Set only after a successful copy, and read in onPostExecute only when the result is true.
	 */
	private String DownloadTarget;

/* 
 * AsyncTask zum Herunterladen und Entpacken einer Datei.
 * Es wird der callback an eine andere Activity uebergeben, damit man das Ergebnis
 * des Downloads abfangen kann. 
 */
		
	public AsyncDownload(IAsyncDownloadTaskCompleteListener<Boolean> cb, Config c) {
		this.callback = cb;
		this.cfg = c;
	}

	public void receiveUpdateStatus(String s) {
		publishProgress(s);		
	}
	
	@Override
	protected Boolean doInBackground(String... params) {		
		// Expects exactly two parameters, the source URL and the local target path; fewer throw
		// inside the try and yield false.
		String source = params[0];
		String target = params[1];
		receiveUpdateStatus("Daten werden heruntergeladen.");
		Logger.write("doInBackground " + source + " -> " + target);
		try {       
	        URL url = new URL(source);
	        File file = new File(target);
	        FileOutputStream fos = new FileOutputStream(file);
	        URLConnection ucon = url.openConnection();
	        InputStream is = ucon.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        int BUFFER_SIZE = 10240;
	        byte[] baf = new byte[BUFFER_SIZE];
	        int actual = 0;
	        // actual starts at 0, so the first write writes nothing; each later pass writes what
	        // the previous read returned, and the loop ends when read reports -1.
	        while (actual != -1) {
	            fos.write(baf, 0, actual);
	            actual = bis.read(baf, 0, BUFFER_SIZE);
	        }
	        fos.close();
	        bis.close();
	        this.DownloadTarget = target;
	        receiveUpdateStatus("Daten erfolgreich herunterladen.");
	        return true;
        } catch (IOException e) {
        	receiveUpdateStatus("Fehler beim Herunterladen der Daten!");
	    	Logger.write("IOException " + e.getMessage());
	    	return false;
	    } catch (NullPointerException e) {
	    	receiveUpdateStatus("Fehler beim Herunterladen der Daten!");
	    	Logger.write("NullPointerException " + e.getMessage());
	    	return false;
	    } catch (Exception e) {
	    	receiveUpdateStatus("Fehler beim Herunterladen der Daten!");
	    	Logger.write("Exception " + e.getMessage());
	    	return false;
	    }       
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Logger.write("onPostExecute " + result);
		// Unpacking runs only after a successful download, and its own result replaces result, so
		// a failed unpack also reports false.
		if (result) {
			receiveUpdateStatus("Daten werden entpackt.");
			Decompress d = new Decompress(this.DownloadTarget, cfg.TempPath, cfg.TemplatePath);
			result = d.unzip();
			if (result) {
				// The downloaded archive is deleted only after a successful unpack, so a failed
				// unpack leaves it on disk.
				receiveUpdateStatus("Bereinige Speicherplatz.");
				File f = new File(this.DownloadTarget);
				f.delete();
			}
		}
		this.callback.finishedDownloadAsync(result);
	}
	
	@Override
	protected void onProgressUpdate(String... s) {
				
		// Only the first status string is used, and it is only logged.
		String status = s[0];
		Logger.write("onProgressUpdate: "+ status);
		
	}
	
}
