/*
 * Routes WebView navigation and serves pages from a local cache. Links outside the login server,
 * or marked appexternal=1, open in another app; all other links load in the same view, from the
 * network when online and from the WebView cache only when offline. Every resource request is
 * first looked up as a file under the cache directory, and a progress dialog stays up from page
 * start to page finish.
 */
package util;

import Interfaces.IAsyncDownloadTaskCompleteListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.fentevio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FNWebViewClient extends WebViewClient implements IAsyncDownloadTaskCompleteListener<Boolean>{	
	
	private String loginServer;
	private Activity myAct;
	private Config cfg;
	private Dialog progressDialog;

	public FNWebViewClient(Activity act, String server) {
		this.myAct = act;
		this.loginServer = server;
		this.cfg = new Config(this.myAct);
		// The dialog cannot be cancelled by the user, so only onPageFinished closes it.
		this.progressDialog = new Dialog(myAct);
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setContentView(R.layout.async_loading);
		this.progressDialog.setCancelable(false);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		Logger.write("shouldOverrideUrlLoading: " + url );
		
		// Loggin überprüfen und gegebenenfalls aus dem Cache lesen
		if (!url.startsWith(this.loginServer) || url.contains("appexternal=1")) {
			Logger.write("loading external url: " + url);
			if (Util.isNetworkAvailable(this.myAct)) {
				this.myAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				Util.displayError(this.myAct, this.myAct.getString(R.string.error_url_unreachable));
			}
		} else {
			if (Util.isNetworkAvailable(this.myAct)) {
				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			} else {				
				view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);				
			}
			view.loadUrl(url);
		}
						
		// Always returns true, so the WebView never performs the navigation itself; every URL is
		// handled above.
		return true;
	}
	
	public TextView getUpdateTextView() {
		return null;
	}

	/**
	 * Required by the download listener interface; it has no effect here.
	 */
	public void finishedDownloadAsync(Boolean result) {}

	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		
		FileInputStream fis;
		WebResourceResponse wrs = null;
		
		// Strips the server name and appends the rest to the cache path, so ServerName +
		// "/img/a.png" becomes CachePath + "/img/a.png".
		String cacheUrl = this.cfg.CachePath + url.replace(this.cfg.ServerName, "");
		File f = new File(cacheUrl);
		
		// The containment check rejects paths such as "/../x" that would resolve outside the cache
		// directory.
		if (isInsideDirectory(new File(this.cfg.CachePath), f) && f.exists()) {
			try {				
				fis = new FileInputStream(f);
				String extension = MimeTypeMap.getFileExtensionFromUrl(cacheUrl);
				// The MIME type comes from the file extension alone and may be null for an unknown
				// extension.
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				wrs = new WebResourceResponse(mime, "UTF-8", fis);
			} catch (IOException e) {}
		}
			
		// null lets the WebView fetch the resource normally; a missing file or an IOException ends
		// here.
		return wrs;
	}
	
	private static boolean isInsideDirectory(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = f.getCanonicalPath();
			// The trailing separator keeps a sibling like "cache2/x" from matching base "cache";
			// the base directory itself is also not inside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
     public void onPageStarted(WebView view, String url, Bitmap favicon) { 	    	 
	    this.progressDialog.show();	    
	    Logger.write("onPageStarted: " + url);
		super.onPageStarted(view, url, favicon);
      }
      
	@Override
    public void onPageFinished(WebView view, String url) {      	
        super.onPageFinished(view, url);
        Logger.write("onPageFinished: " + url);
        this.progressDialog.dismiss();
      }
	
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {		
		// Offline shows the no-network message; otherwise the URL is reported as unreachable.
		if (!Util.isNetworkAvailable(this.myAct)) {
			Util.displayError(this.myAct, this.myAct.getString(R.string.error_no_network));
		} else {
			Util.displayError(this.myAct, this.myAct.getText(R.string.error_url_unreachable).toString());
		}
	}
}
