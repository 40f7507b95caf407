/*
 * Stand-in for the mixi Android SDK (see MixiContainer.java): why a call failed.
 */
package jp.oblato.android.sdk;

public class ErrorInfo {
	private final String message;

	public ErrorInfo(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
