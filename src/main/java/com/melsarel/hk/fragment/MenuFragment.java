/*
 * Home menu screen with a server-loaded banner carousel and a set of buttons that switch to other
 * sections. onCreateView inflates the layout, wires the buttons and posts a token request for the
 * banners. A non-error reply is parsed into banner_items, then setupValues attaches the adapter
 * and indicator and starts a timer that turns the banner every three seconds. Each button click
 * maps its view id to a string resource id and passes that to switchFragment.
 */
package com.melsarel.hk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.BannerAdsAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ViewPagerAdsItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MenuFragment extends BasicFragment implements View.OnClickListener {

	ViewPager topBanner;
	CirclePageIndicator ads_indicator;
	LayoutInflater inflater;
	List<ViewPagerAdsItem> banner_items;
	private final static String TAG = "MenuFragment";

	BannerAdsAdapter ads_adapter;
	/**
	 * Created only once. The retained instance keeps it across view recreation, so setupValues
	 * does not start a second timer.
	 */
	Timer timer;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// An empty map is passed as the extra analytics data.
		HashMap<Integer, String> GAData = new HashMap<Integer, String>();
		
		AppsApplication.SendGAData("檢視頁面", "主頁", GAData, context);

		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		// Clears the screen title.
		changeTitle("");
		this.inflater = inflater;
		fillLayout(view);
		requestList();
		return view;
	}

	private void fillLayout(View view) {
		topBanner = (ViewPager) view.findViewById(R.id.banner);
		ads_indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		view.findViewById(R.id.written_test).setOnClickListener(this);
		view.findViewById(R.id.road_test).setOnClickListener(this);
		view.findViewById(R.id.find_teacher).setOnClickListener(this);
		view.findViewById(R.id.information_resource).setOnClickListener(this);
		view.findViewById(R.id.police_place).setOnClickListener(this);
		view.findViewById(R.id.newbie_tips).setOnClickListener(this);
		view.findViewById(R.id.driving_guide).setOnClickListener(this);
		view.findViewById(R.id.my_nearby).setOnClickListener(this);
		view.findViewById(R.id.p_choice).setOnClickListener(this);
	}

	private void setupValues() {
		if (banner_items != null) {
			ads_adapter = new BannerAdsAdapter(context, banner_items, topBanner);
		}
		// If banner_items is still null, ads_adapter keeps its previous value (null the first
		// time), and the pager gets that.
		topBanner.setAdapter(ads_adapter);
		// 註冊ViewPager的Listener來接收頁面改變事件
		ads_indicator.setViewPager(topBanner);

		if (timer == null) {
			// 起用計時器
			timer = new Timer();
			// First run immediately, then every 3000 ms.
			timer.scheduleAtFixedRate(new RemindTask(), 0, 3 * 1000);
		}
	}

	/**
	 * Runs on the Timer's own thread, so it posts the page change through runOnUiThread; context
	 * must be an Activity for the cast to work. page wraps around: with 3 banners it shows pages
	 * 0, 1, 2, 0, 1 and so on. If the items or the pager are missing, the timer is cancelled.
	 */
	class RemindTask extends TimerTask {

		int page = 0;

		public void run() {
			if (context != null)
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (banner_items != null && topBanner != null) {
							if (page >= banner_items.size())
								page = 0;
							topBanner.setCurrentItem(page);
							page++;
						} else
							timer.cancel();
					}
				});
		}
	};

	private void requestList() {
		StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/banner_ads/listing", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				String message = response;
				Log.d(TAG, "message  " + message);

				// An empty reply skips parsing, and hideDialog runs on every path.
				if (message != null && message.length() > 0) {
					ErrorMessage error = null;
					try {
						// A banner array does not parse as ErrorMessage: Gson throws, error stays
						// null, and the else branch parses the list.
						error = new Gson().fromJson(message, ErrorMessage.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (error != null && error.error != null && error.error.length() != 0) {
						Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
					} else {
						convertJson(message);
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

	private void convertJson(String json) {
		Gson gson = new Gson();

		try {
			// The TypeToken keeps the generic List element type for Gson. If parsing fails,
			// banner_items keeps its previous value.
			banner_items = gson.fromJson(json, new TypeToken<List<ViewPagerAdsItem>>() {
			}.getType());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Maps each menu button to the string id of its section. A view id not listed leaves id at 0,
	 * which is passed on to switchFragment.
	 */
	@Override
	public void onClick(View v) {
		int id = 0;
		switch (v.getId()) {
		case R.id.written_test:
			id = R.string.written_test;
			break;
		case R.id.road_test:
			id = R.string.road_test;
			break;
		case R.id.driving_guide:
			id = R.string.driving_guide;
			break;
		case R.id.my_nearby:
			id = R.string.my_nearby;
			break;
		case R.id.newbie_tips:
			id = R.string.newbie_tips;
			break;
		case R.id.information_resource:
			id = R.string.information_resource;
			break;
		case R.id.police_place:
			id = R.string.police_place;
			break;
		case R.id.p_choice:
			id = R.string.p_choice;
			break;
		case R.id.find_teacher:
			id = R.string.find_teacher;
			break;
		}
		switchFragment(id);
	}

}
