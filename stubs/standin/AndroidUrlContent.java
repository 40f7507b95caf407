/*
 * Stand-in for Android's URLConnection content handling. On Android, URL.getContent() of a file
 * answers its InputStream (libcore has no image content handlers), while the JVM's java.desktop
 * answers an AWT ImageProducer for image types. install() makes the JVM answer as Android does;
 * tests and the start call it.
 */
package standin;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public final class AndroidUrlContent {
	public static synchronized void install() {
		try {
			URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadyInstalled) {
		}
	}
}
