/*
 * Stand-in for the servers the app talks to, which can't be reached from here: the Twitter API
 * (api.twitter.com: OAuth 1.0a sign-in, verify_credentials, statuses/update), TwitPic
 * (twitpic.com: api/2/upload.json) over HTTPS on port 443, and the icon resize server
 * (api.example: picto/picto_resize.php) over HTTP on port 80. The JVM reaches it through the
 * settings -Djdk.net.hosts.file (the names mapped to 127.0.0.1) and -Djavax.net.ssl.trustStore
 * (its certificate, from -Dstub.keystore); -Dstub.images is the folder the resize server reads.
 * OAuth signatures are not checked. What it was sent stays in STATUSES and PICTURES.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	/** Statuses posted, each as "screen_name: text", oldest first. */
	public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());
	/** Pictures uploaded to TwitPic, oldest first. */
	public static final List<byte[]> PICTURES = Collections.synchronizedList(new ArrayList<byte[]>());

	/** Request token to its callback until the user signs in. */
	private static final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	/** "request token verifier" to the name that signed in, until exchanged for an access token. */
	private static final Map<String, String> verified = new ConcurrentHashMap<String, String>();
	/** Access token to screen name. */
	private static final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private static HttpsServer https;
	private static HttpServer http;

	public static synchronized void start() throws Exception {
		if (https == null) {
			char[] password = "stubpass".toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", StandInServer::twitter);
			https.start();
		}
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress(80), 0);
			http.createContext("/picto/picto_resize.php", StandInServer::resize);
			http.start();
		}
	}

	/** Stops the resize server, as when api.example is down. */
	public static synchronized void stopResize() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	private static void twitter(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api/2/upload.json")) {
			twitpic(exchange);
			return;
		}
		Map<String, String> parameters = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
		parameters.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String user = users.get(String.valueOf(parameters.get("oauth_token")));
		if (path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString();
			// Any consumer gets a request token, since no consumer key is looked up, where Twitter
			// refuses unknown consumer keys.
			callbacks.put(token, parameters.getOrDefault("oauth_callback", "oob"));
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			signIn(exchange, query(exchange.getRequestURI().getRawQuery()));
		} else if (path.equals("/oauth/access_token")) {
			String name = verified.remove(parameters.get("oauth_token") + " " + parameters.get("oauth_verifier"));
			if (name == null) {
				answer(exchange, 401, "Invalid request token or verifier");
				return;
			}
			String token = UUID.randomUUID().toString();
			users.put(token, name);
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&user_id=" + Math.abs(name.hashCode()) + "&screen_name=" + name);
		} else if (user == null) {
			answer(exchange, 401, "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			// Only id, screen_name and name are answered, far fewer fields than Twitter gives, and
			// the id is the name's hash, so equal names share one account.
			answer(exchange, 200, userJson(user));
		} else if (path.equals("/1.1/statuses/update.json")) {
			String status = parameters.get("status");
			if (status == null) {
				answer(exchange, 403, "{\"errors\":[{\"message\":\"Missing required parameter: status\",\"code\":38}]}");
				return;
			}
			// Any text is kept, even a repeat or one past Twitter's length limit, both of which
			// Twitter refuses, and ids count up from 1 rather than being Twitter's large ones.
			STATUSES.add(user + ": " + status);
			answer(exchange, 200, "{\"id\":" + STATUSES.size() + ",\"text\":" + quote(status) + ",\"user\":"
					+ userJson(user) + "}");
		} else {
			answer(exchange, 404, "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
		}
	}

	/** The sign-in page: asks the name, then sends the browser back to the callback with a verifier. */
	private static void signIn(HttpExchange exchange, Map<String, String> query) throws IOException {
		String token = query.get("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		String name = query.get("name");
		if (callback == null) {
			answer(exchange, 403, "Invalid request token");
		} else if (name == null || name.isEmpty()) {
			// Any name signs in with no password, unlike Twitter's sign-in page.
			answer(exchange, 200, "<html><body><form action=\"/oauth/authorize\"><input type=\"hidden\""
					+ " name=\"oauth_token\" value=\"" + token + "\"/><input name=\"name\"/>"
					+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
		} else {
			callbacks.remove(token);
			String verifier = UUID.randomUUID().toString();
			verified.put(token + " " + verifier, name);
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
			answer(exchange, 302, "");
		}
	}

	/** TwitPic: checks the OAuth Echo credentials, keeps the "media" part and answers its URL. */
	private static void twitpic(HttpExchange exchange) throws IOException {
		Map<String, String> echo = oauthParameters(exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"));
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		byte[] media = null;
		// Only the echo header's oauth_token is checked, against tokens this server issued;
		// Twitter is never called to verify it, and no TwitPic API key is required.
		if (users.containsKey(String.valueOf(echo.get("oauth_token"))) && boundary.find()) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
				int head = part.indexOf("\r\n\r\n");
				if (head > 0 && part.substring(0, head).contains("name=\"media\"") && part.endsWith("\r\n")) {
					media = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				}
			}
		}
		if (media == null || media.length == 0) {
			answer(exchange, 401, "{\"errors\":[{\"code\":401,\"message\":\"Could not authenticate you\"}]}");
			return;
		}
		PICTURES.add(media);
		String id = Integer.toString(PICTURES.size(), 36);
		answer(exchange, 200, "{\"id\":\"" + id + "\",\"url\":\"http://twitpic.com/" + id + "\"}");
	}

	/** The resize server: reads image file from the images folder and answers it as a size by size PNG. */
	private static void resize(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		File images = new File(System.getProperty("stub.images", "."));
		File file = new File(images, String.valueOf(query.get("file")));
		BufferedImage image = null;
		int size = 0;
		try {
			size = Integer.parseInt(query.get("size"));
			if (file.getCanonicalPath().startsWith(images.getCanonicalPath() + File.separator) && size > 0) {
				image = ImageIO.read(file);
			}
		} catch (NumberFormatException | IOException e) {
		}
		if (image == null) {
			answer(exchange, 404, "no such image");
			return;
		}
		BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, size, size, null);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		answer(exchange, 200, png.toByteArray());
	}

	private static String userJson(String name) {
		return "{\"id\":" + Math.abs(name.hashCode()) + ",\"screen_name\":" + quote(name) + ",\"name\":" + quote(name) + "}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> oauthParameters(String header) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (header != null) {
			Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (matcher.find()) {
				parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static Map<String, String> query(String query) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		answer(exchange, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
