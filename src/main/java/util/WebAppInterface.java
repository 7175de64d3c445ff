package util;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {

	/* Schnittstelle fuer das JavaScript der Seite ("Android") */

	private Activity myAct;

	public WebAppInterface(Activity act) {
		this.myAct = act;
	}

	@JavascriptInterface
	public void showToast(String text) {
		Toast.makeText(this.myAct, text, Toast.LENGTH_SHORT).show();
	}

}
