package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {

	/* Entpackt das heruntergeladene Archiv (im Temp Ordner) in den Template Ordner */

	private String zipFile;
	private String templatePath;

	public Decompress(String zipFile, String tempPath, String templatePath) {
		this.zipFile = zipFile;
		this.templatePath = templatePath;
	}

	public boolean unzip() {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(this.zipFile))) {
			ZipEntry ze;
			byte[] buffer = new byte[10240];
			while ((ze = zin.getNextEntry()) != null) {
				File f = new File(this.templatePath, ze.getName());
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (FileOutputStream fos = new FileOutputStream(f)) {
					int count;
					while ((count = zin.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
				}
			}
			return true;
		} catch (IOException e) {
			Logger.write("unzip IOException " + e.getMessage());
			return false;
		}
	}

}
