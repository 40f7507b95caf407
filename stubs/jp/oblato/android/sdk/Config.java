/*
 * Stand-in for the mixi Android SDK (see MixiContainer.java): the app's client settings.
 */
package jp.oblato.android.sdk;

public class Config {
	public String clientId;
	public int selector;
}
