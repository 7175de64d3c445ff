package Interfaces;

/**
 * Interface, wenn AsyncXMLLoaderTask fertig ist
 */
public interface IAsyncXMLLoaderTaskCompleteListener<T> {
	
	/**
	 * Methode wird ausgeführt, wenn das Dokument heruntergeladen wurde
	 * 
	 */
	public void finishedXMLLoaderAsync(T result);
	
}
