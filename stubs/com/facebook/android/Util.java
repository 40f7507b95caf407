/*
 * Stand-in for the Facebook Android SDK (see Facebook.java): reads the service's JSON answers.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only an "error" key is checked here; the SDK also maps bare "true" and "false" answers.
		if (json.has("error")) {
			throw new FacebookError(json.getString("error"));
		}
		return json;
	}
}
