/*
 * Stand-in for the Facebook Android SDK (see Facebook.java): answers on a thread of its own from
 * the open sessions, one request at a time in the order they came. "me" answers the user's name;
 * a POST of photos.upload keeps the picture in PHOTOS and answers its id; logout ends the session.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	/** Pictures uploaded through photos.upload, oldest first. */
	public static final List<byte[]> PHOTOS = Collections.synchronizedList(new ArrayList<byte[]>());

	private static final Executor SERVER = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		SERVER.execute(new Runnable() {
			public void run() {
				// Only a token put in the parameters counts here; the SDK adds the Facebook
				// object's own token to the request itself.
				String name = Facebook.SESSIONS.get(String.valueOf(parameters.getString("access_token")));
				try {
					if (name == null) {
						listener.onFacebookError(new FacebookError("invalid access token"), state);
					} else if ("me".equals(graphPath)) {
						listener.onComplete(new JSONObject().put("name", name).toString(), state);
					} else if ("POST".equals(httpMethod) && "photos.upload".equals(parameters.getString("method"))
							&& parameters.getByteArray("picture") != null) {
						PHOTOS.add(parameters.getByteArray("picture"));
						listener.onComplete(new JSONObject().put("id", String.valueOf(PHOTOS.size())).toString(), state);
					} else {
						listener.onFacebookError(new FacebookError("unsupported request"), state);
					}
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
				}
			}
		});
	}

	public void logout(Context context, final RequestListener listener) {
		SERVER.execute(new Runnable() {
			public void run() {
				// Here the Facebook object keeps its token; the SDK's logout also clears that
				// token and the expiry.
				if (facebook.getAccessToken() != null) {
					Facebook.SESSIONS.remove(facebook.getAccessToken());
				}
				listener.onComplete("true", null);
			}
		});
	}

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}
}
