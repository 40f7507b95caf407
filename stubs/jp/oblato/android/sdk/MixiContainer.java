/*
 * Stand-in for the mixi Android SDK, a sign-in service no registry here serves: no network.
 * authorize starts the mixi app's sign-in (package jp.oblato) for a result; authorizeCallback keeps
 * the token and the user's name from that result's extras ("access_token", "display_name") in
 * preferences of its own, where init of a later container finds them. send answers the profile
 * and keeps posted voice pictures in VOICES. Answers are posted to the main thread after the call
 * returns.
 */
package jp.oblato.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls fail with "not authorized" until init, authorize or logout has opened the preferences and
 * a token is stored there; logout clears every stored value. Answers reach onComplete as a Bundle
 * whose "response" string holds the JSON, and failures reach onError; onFatal is never called.
 * authorizeCallback calls its listener directly rather than posting, and only once for each
 * authorize, because it clears the listener it read.
 */
public class MixiContainer {
	/** Pictures posted to /voice/statuses/update, oldest first. */
	public static final List<byte[]> VOICES = Collections.synchronizedList(new ArrayList<byte[]>());

	private static final String PREFERENCES = "jp.oblato.android.sdk";
	private final Config config;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SharedPreferences preferences;
	private CallbackListener authorizeListener;

	MixiContainer(Config config) {
		this.config = config;
	}

	public void init(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public boolean isAuthorized() {
		return preferences != null && preferences.getString("access_token", null) != null;
	}

	public void authorize(Activity activity, String[] permissions, int requestCode, CallbackListener listener) {
		init(activity);
		authorizeListener = listener;
		Intent intent = new Intent("jp.oblato.android.AUTHORIZE");
		intent.setPackage("jp.oblato");
		intent.putExtra("client_id", config.clientId);
		intent.putExtra("scope", TextUtils.join(" ", permissions));
		activity.startActivityForResult(intent, requestCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		CallbackListener listener = authorizeListener;
		authorizeListener = null;
		if (listener == null) {
			return;
		}
		String token = data == null ? null : data.getStringExtra("access_token");
		String name = data == null ? null : data.getStringExtra("display_name");
		if (resultCode == Activity.RESULT_OK && token != null && name != null) {
			preferences.edit().putString("access_token", token).putString("display_name", name).commit();
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	public void send(String endpoint, HttpMethod method, CallbackListener listener) {
		if (!isAuthorized()) {
			answerError(listener, "not authorized");
		} else if ("/people/@me/@self/".equals(endpoint) && method == HttpMethod.GET) {
			try {
				JSONObject entry = new JSONObject().put("displayName", preferences.getString("display_name", ""));
				answer(listener, new JSONObject().put("entry", entry).toString());
			} catch (JSONException e) {
				answerError(listener, e.getMessage());
			}
		} else {
			answerError(listener, "unsupported request " + endpoint);
		}
	}

	public void send(String endpoint, String contentType, InputStream stream, long length, CallbackListener listener) {
		if (!isAuthorized()) {
			answerError(listener, "not authorized");
			return;
		}
		if (!"/voice/statuses/update".equals(endpoint) || !"image/jpeg".equals(contentType)) {
			answerError(listener, "unsupported request " + endpoint);
			return;
		}
		try {
			byte[] picture = new byte[(int) length];
			new DataInputStream(stream).readFully(picture);
			stream.close();
			VOICES.add(picture);
			answer(listener, "{}");
		} catch (IOException e) {
			answerError(listener, e.getMessage());
		}
	}

	public void logout(Context context, int requestCode, CallbackListener listener) {
		init(context);
		preferences.edit().clear().commit();
		answer(listener, "{}");
	}

	public void close(Context context) {
		authorizeListener = null;
	}

	private void answer(final CallbackListener listener, String response) {
		final Bundle values = new Bundle();
		values.putString("response", response);
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	private void answerError(final CallbackListener listener, String message) {
		final ErrorInfo error = new ErrorInfo(message);
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onError(error);
			}
		});
	}
}
