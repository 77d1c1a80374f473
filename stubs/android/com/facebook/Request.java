// Stand-in for the Facebook Android SDK 3.x Request: the Graph "me" request answers, on the main
// Looper, a fixed user, or the JSON object held in the System property "facebook.user".
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private static final String USER_PROPERTY = "facebook.user";
	private static final String DEFAULT_USER = "{\"id\":\"100000000000001\",\"name\":\"陳大文\","
			+ "\"email\":\"taiman.chan@example.com\",\"gender\":\"male\",\"birthday\":\"01/15/1990\"}";

	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(System.getProperty(USER_PROPERTY, DEFAULT_USER));
					callback.onCompleted(new GraphUser(json), new Response(null));
				} catch (JSONException e) {
					Log.e("Request", "bad " + USER_PROPERTY, e);
					callback.onCompleted(null, new Response(new FacebookRequestError()));
				}
			}
		});
	}
}
