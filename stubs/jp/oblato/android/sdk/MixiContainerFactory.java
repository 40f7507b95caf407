/*
 * Stand-in for the mixi Android SDK (see MixiContainer.java).
 */
package jp.oblato.android.sdk;

public final class MixiContainerFactory {
	public static MixiContainer getContainer(Config config) {
		return new MixiContainer(config);
	}
}
