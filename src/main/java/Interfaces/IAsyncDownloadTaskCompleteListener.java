/*
 * Callback contract for async downloads, also supplying a progress TextView.
 */
package Interfaces;

import android.widget.TextView;

public interface IAsyncDownloadTaskCompleteListener<T> {
	
	public void finishedDownloadAsync(T result);
	
	public TextView getUpdateTextView();
	
}
