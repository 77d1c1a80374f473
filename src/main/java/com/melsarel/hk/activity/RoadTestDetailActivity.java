/*
 * Shows one road-test route fetched by the "id" extra. It logs an analytics hit, binds the views,
 * then posts the token; the reply is parsed into a RoadTestItem. setupValues fills the name, a
 * star string for the difficulty and a reply-count text, both built by inherited helpers, plus an
 * HTML description. A picture is shown only when the item has an image URL, and tapping it opens
 * FullScreenImageActivity.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.RoadTestItem;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class RoadTestDetailActivity extends BasicActivity {
	private static final String TAG = "RoadTestDetailActivity";
	Context context;
	public int id;
	RoadTestItem item;

	ImageView image;
	TextView name;
	TextView star_difficulty;
	TextView reply_no;
	WebView text_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_road_test_detail);
		changeTitle(getString(R.string.road_test));
		context = this;
		// -1 when the extra is missing; it is still sent in the analytics hit and the request
		// path.
		id = getIntent().getIntExtra("id", -1);

		HashMap<Integer, String> GAData = new HashMap<Integer, String>();
		GAData.put(3, Integer.toString(id));
		// Key 3 carries the route id as a dimension of the hit; SendGAData writes it to the log.
		AppsApplication.SendGAData("檢視頁面", "考試路線", GAData, context);

		// The views must be bound before requestList, since the response calls setupValues, which
		// writes to them.
		fillLayout();
		requestList();
	}

	private void fillLayout() {
		setupDrawerMenu();
		image = (ImageView) findViewById(R.id.image);
		name = (TextView) findViewById(R.id.name);
		star_difficulty = (TextView) findViewById(R.id.star_difficulty);
		reply_no = (TextView) findViewById(R.id.reply_no);
		text_content = (WebView) findViewById(R.id.text_content);
	}

	private void setupValues() {
		if (item != null) {
			name.setText(item.road_test_name);
			name.setSelected(true);
			// fillStar and getReplyText are inherited from BasicActivity and turn the numbers into
			// display text.
			star_difficulty.setText(fillStar(item.road_test_difficulty));
			reply_no.setText(getReplyText(item.road_test_comment_number));

			// With a null or empty URL the image keeps its laid-out visibility and gets no click
			// listener.
			if (!TextUtils.isEmpty(item.road_test_image_url)) {
				image.setVisibility(View.VISIBLE);
				Picasso.with(context).load(item.road_test_image_url).into(image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, FullScreenImageActivity.class);
						// The URL goes under "ImageUrl", the extra FullScreenImageActivity loads;
						// item is read at tap time, after it has been set.
						intent.putExtra("ImageUrl", item.road_test_image_url);
						startActivity(intent);
					}
				});
			}

			// The wrapper removes the page margin; with a null base URL, relative links in the
			// content have no site to resolve against.
			text_content.loadDataWithBaseURL(null, "<body style=\"margin:0;padding:0;\">" + item.road_test_content + "</body>",
					"text/html", "utf-8", null);
			text_content.setWebViewClient(new WebViewLinkClient());
		}
	}

	private void requestList() {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.example/road_tests/view/" + id,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String message) {
						Log.d(TAG, "message  " + message);
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;
							try {
								// An unexpected shape makes this throw; the catch leaves error
								// null, so the route parse below is tried.
								error = new Gson().fromJson(message, ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error != null && error.error != null && error.error.length() != 0) {
								Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
							} else {
								try {
									item = new Gson().fromJson(message, RoadTestItem.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Runs even when parsing failed; item then stays null and
								// setupValues fills nothing.
								setupValues();
							}
						}
						hideDialog();
					}
				}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", Const.Token);
				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Drawer picks come through here to backToMain, so this screen never swaps fragments itself.
	 */
	protected void switchFragment(int title_id) {
		backToMain(this, title_id);
	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}
}
