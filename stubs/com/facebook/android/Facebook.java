/*
 * Stand-in for the Facebook Android SDK, a sign-in service no registry here serves: no network.
 * authorize starts the service's sign-in screen for a result (request code 32665);
 * authorizeCallback takes the access token and the user's name from that result's extras
 * ("access_token", "name") and opens a session that lives as long as the process, as a server's
 * would. AsyncFacebookRunner answers requests from those sessions.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Facebook {
	static final int AUTHORIZE_REQUEST_CODE = 32665;
	/** Open sessions: access token to user name. */
	static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();

	private final String appId;
	private String accessToken;
	private DialogListener dialogListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		dialogListener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		// Always started here; the SDK falls back to its own web dialog when the Facebook app
		// cannot take this intent.
		activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || dialogListener == null) {
			return;
		}
		String token = data == null ? null : data.getStringExtra("access_token");
		String name = data == null ? null : data.getStringExtra("name");
		if (resultCode == Activity.RESULT_OK && token != null && name != null) {
			accessToken = token;
			SESSIONS.put(token, name);
			dialogListener.onComplete(data.getExtras());
		} else {
			dialogListener.onCancel();
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Sessions here do not expire. */
	public long getAccessExpires() {
		return 0;
	}

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
}
