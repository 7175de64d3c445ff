/*
 * Builds all app paths and settings once from string and boolean resources of the given Activity,
 * with every value held in a public field.
 */
package util;

import android.app.Activity;
import android.os.Environment;

import de.fentevio.R;

public class Config {
	
	/* 
	 * Konfigurationsklasse fuer alle wichtigen Daten der App
	 */		
	
	public String AppPath;
	public String CachePath;
	public String TemplatePath;
	public String TempPath;
	public String UpdateLocation;
	public String UpdateFile;
	public String UpdateURL;
	public Integer SpaceNeededInMB;
	public Boolean ForceUpdate;
	public Integer CacheSizeInMB;
	public String ServerName;
	public String FallbackIndex;
	public String NewsUrl;
	public String LocalIndex;
	
	public Config(Activity act) {
		// Template and temp paths end with "/" so file names can be appended directly; the cache
		// path does not, because request paths appended to it start with "/".
		AppPath = Environment.getExternalStorageDirectory() + act.getString(R.string.appDir);
		CachePath = AppPath + act.getString(R.string.cacheDir);
		TemplatePath = AppPath + act.getString(R.string.templateDir) + "/";
		TempPath = AppPath + act.getString(R.string.tempDir) + "/";
		UpdateLocation = act.getString(R.string.updateLocation);
		UpdateFile = act.getString(R.string.updateFile);
		UpdateURL = act.getString(R.string.updateURL);
		// Integer.parseInt throws NumberFormatException if the resource is not a plain integer.
		SpaceNeededInMB = Integer.parseInt(act.getString(R.string.spaceNeededInMB));
		ForceUpdate = act.getResources().getBoolean(R.bool.forceUpdate);
		// Despite the name, this holds bytes: a resource value of 10 gives 10485760.
		CacheSizeInMB = 1048576 * Integer.parseInt(act.getString(R.string.cacheSizeInMB));
		ServerName = "http://www.app-server.example";
		FallbackIndex = act.getString(R.string.startURL);
		// Ends with an empty news_id parameter, so callers must append the id.
		NewsUrl = ServerName + "/14844_1&forcecheck=1&news_id=";
	}
}
