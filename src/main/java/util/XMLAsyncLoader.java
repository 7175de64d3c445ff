package util;

import Interfaces.IAsyncXMLLoaderTaskCompleteListener;

import android.os.AsyncTask;

import org.w3c.dom.Document;

public class XMLAsyncLoader extends AsyncTask<String, Void, Document>{

	private IAsyncXMLLoaderTaskCompleteListener<Document> callback;
			
	/* 
	 * AsyncTask zum laden der XML Datei
	 * Es wird der callback an eine andere Activity uebergeben, damit man das Ergebnis
	 * des Downloads abfangen kann.
	 */
		
	public XMLAsyncLoader(IAsyncXMLLoaderTaskCompleteListener<Document> cb) {
		this.callback = cb;
	}
	
	@Override
	protected Document doInBackground(String... params) {
		Document doc = null;
		for (String url: params) {
			doc = XMLfunctions.XMLfromString(url);
		}	
		return doc;
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected void onPostExecute(Document result) {
		callback.finishedXMLLoaderAsync(result);		
	}
	
}
