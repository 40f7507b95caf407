/*
 * Stand-in for the mixi Android SDK (see MixiContainer.java).
 */
package jp.oblato.android.sdk;

public enum HttpMethod {
	GET
}
