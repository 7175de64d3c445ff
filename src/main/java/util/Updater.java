/*
 * Checks whether an update can run, starts the download through AsyncDownload and records the new
 * version when it succeeds. checkUpdate tests network, mounted external storage and free space in
 * that order and stops at the first failure. It shows an error only when asked, and only a fully
 * passing check calls initUpdate. AsyncDownload then calls finishedDownloadAsync, which stores the
 * version only on a true result.
 */
package util;

import Interfaces.IAsyncDownloadTaskCompleteListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.widget.TextView;

import de.fentevio.R;

public class Updater implements IAsyncDownloadTaskCompleteListener<Boolean>{

	private Context ctx;
	private Config cfg;
	private AsyncDownload downloader;
	private String newVersion;
	
	public Updater(Config c, Context context, String version) {
		this.cfg = c;
		this.ctx = context;
		this.newVersion = version;
	}

	public void checkUpdate(Boolean giveUserFeedback) {
		if (!Util.isNetworkAvailable(this.ctx)) {
			if (giveUserFeedback) {
				Util.displayError(this.ctx, this.ctx.getString(R.string.error_no_network));
			}			
		} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {		
			if (giveUserFeedback) {
				Util.displayError(this.ctx, this.ctx.getString(R.string.error_external_not_mounted));
			}
		} else {			
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			// Free bytes divided by 1048576 give whole megabytes: 4096-byte blocks times 262144
			// available blocks gives 1024.
			long megAvailable = ((long) stat.getBlockSize() * stat.getAvailableBlocks()) / 1048576;
			// Needs strictly more free space than configured; an exact match is refused.
			if (megAvailable <= this.cfg.SpaceNeededInMB) {
				if (giveUserFeedback) {
					Util.displayError(this.ctx, this.ctx.getString(R.string.error_not_enough_disk_space));
				}
			} else {
				Logger.write("initUpdate kann starten");
				initUpdate();
			}
		}
	}
	
	private void initUpdate() {				
		// A fresh task is created each time because an AsyncTask can run only once.
		this.downloader = new AsyncDownload(this, this.cfg);
		try {
			// The archive goes to the temp directory, which is also the path given to the
			// unpacking step.
			this.downloader.execute(this.cfg.UpdateLocation, this.cfg.TempPath + this.cfg.UpdateFile);
		} catch (IllegalStateException e) {}
	}
	
	public void finishedDownloadAsync(Boolean result) {		
		if (result) {
			// The version is stored only when both download and unpacking succeeded; commit writes
			// it synchronously.
			SharedPreferences settings = this.ctx.getSharedPreferences("FNAppSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("CurrentVersion", this.newVersion);
			editor.commit();
		}		
	}
	
	public TextView getUpdateTextView() {
		return null;
	}
	
}
