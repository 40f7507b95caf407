/*
 * Gives Facebook request listeners an empty body for every error callback, so a subclass only has
 * to supply onComplete. Any Facebook, file, I/O or URL error reaching such a listener is dropped
 * without a trace.
 */
package jp.co.alvelor.picto;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebookへのリクエストのリスナーです．onComplete以外のコールバックは何もしません．
 */
public abstract class BaseRequestListener implements RequestListener {

	public void onFacebookError(FacebookError e, Object state) {
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
	}

	public void onIOException(IOException e, Object state) {
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
	}
}
