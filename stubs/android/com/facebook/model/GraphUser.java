// Stand-in for the Facebook Android SDK 3.x GraphUser: wraps the Graph "me" JSON object.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
