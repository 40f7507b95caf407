/*
 * Stand-in for the mixi Android SDK (see MixiContainer.java).
 */
package jp.oblato.android.sdk;

import android.os.Bundle;

public interface CallbackListener {
	void onComplete(Bundle values);
	void onCancel();
	void onFatal(ErrorInfo error);
	void onError(ErrorInfo error);
}
