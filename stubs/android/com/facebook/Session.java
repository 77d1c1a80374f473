// Stand-in for the Facebook Android SDK 3.x Session (sign-in service not rebuilt): openForRead
// opens at once with a fixed access token and reports OPENED to the callbacks on the main Looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static final String ACCESS_TOKEN = "stub-facebook-access-token";
	private static Session active;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		state = SessionState.OPENING;
		change(SessionState.OPENED, ACCESS_TOKEN);
	}

	public void closeAndClearTokenInformation() {
		change(SessionState.CLOSED, null);
	}

	void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void change(final SessionState newState, String token) {
		state = newState;
		accessToken = token;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
