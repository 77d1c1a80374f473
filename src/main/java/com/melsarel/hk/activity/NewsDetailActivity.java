/*
 * Shows one news article fetched by the "id" extra. On create it logs an analytics hit, binds its
 * views and posts the token to fetch the article. The reply is parsed into a NewsItem, and
 * setupValues fills an image banner with page dots, the title, date, view count and an HTML body
 * in a WebView whose links go through WebViewLinkClient. Drawer picks leave through backToMain.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleBannerAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.NewsItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class NewsDetailActivity extends BasicActivity {
	private static final String TAG = "NewsDetailActivity";
	Context context;
	/**
	 * -1 when the extra is missing; that value is still sent in the analytics hit and the request
	 * path.
	 */
	public int id;
	NewsItem item;

	ViewPager banner;
	CirclePageIndicator indicator;
	TextView title;
	TextView date;
	TextView view_number;
	WebView text_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		changeTitle(getString(R.string.news));
		context = this;
		id = getIntent().getIntExtra("id", -1);

		HashMap<Integer, String> GAData = new HashMap<Integer, String>();
		// Key 3 carries the article id as a dimension of the hit; SendGAData writes it to the log.
		GAData.put(3, Integer.toString(id));
		AppsApplication.SendGAData("檢視頁面", "NEWS", GAData, context);

		// The views must be bound before requestList, since the response calls setupValues, which
		// writes to them.
		fillLayout();
		requestList();
	}

	private void fillLayout() {
		setupDrawerMenu();
		banner = (ViewPager) findViewById(R.id.banner);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		title = (TextView) findViewById(R.id.title_text);
		date = (TextView) findViewById(R.id.date);
		view_number = (TextView) findViewById(R.id.view_number);
		text_content = (WebView) findViewById(R.id.text_content);
	}

	private void setupValues() {
		if (item != null) {
			// The adapter is given the pager itself, and the indicator is attached only after the
			// adapter is set.
			banner.setAdapter(new SimpleBannerAdapter(context, item.image_url_set, banner));
			indicator.setViewPager(banner);

			title.setText(item.title);
			// With no date the date view keeps its laid-out text; otherwise it shows
			// day/month/year.
			if (item.publish_date != null)
				date.setText(new SimpleDateFormat("dd/MM/yyyy").format(item.publish_date));
			// Counts above 99999 are capped as text: 123456 shows "99999+", while 99999 shows
			// itself.
			view_number.setText(item.viewed_number > 99999 ? "99999+" : Integer.toString(item.viewed_number));

			// The wrapper removes the page margin; with a null base URL, relative links in the
			// content have no site to resolve against.
			text_content.loadDataWithBaseURL(null, "<body style=\"margin:0;padding:0;\">" + item.text_content + "</body>",
					"text/html", "utf-8", null);
			text_content.setWebViewClient(new WebViewLinkClient());
		}
	}

	private void requestList() {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.sample.example/news/view/" + id,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String message) {
						Log.d(TAG, "message  " + message);
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;
							try {
								// An unexpected shape makes this throw; the catch leaves error
								// null, so the article parse below is tried.
								error = new Gson().fromJson(message, ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error != null && error.error != null && error.error.length() != 0) {
								Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
							} else {
								try {
									// publish_date comes as "yyyy-MM-dd", as in the news listing.
									item = new GsonBuilder().setDateFormat("yyyy-MM-dd").create()
											.fromJson(message, NewsItem.class);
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
