package util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLfunctions {

	/* Laedt das XML Dokument der URL, null wenn es nicht geladen werden kann */

	public static Document XMLfromString(String url) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
		} catch (Exception e) {
			Logger.write("XMLfromString " + e.getMessage());
			return null;
		}
	}

}
