/*
 * Builds a menu row that holds a rotating ad pager with a dot indicator and a set of shortcut
 * buttons. The constructor starts a Timer whose RemindTask advances the pager on the UI thread.
 * getView inflates the row once, wires the buttons to onClick and gives the pager a
 * BannerAdsAdapter over banner_items. A button tap maps to a string resource id, which
 * switchFragment hands to MainActivity.
 */
package com.melsarel.hk.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.BannerAdsAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MenuItem implements ListItem, View.OnClickListener {

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public int getViewType() {
		return 11;
	}

	/**
	 * These view references come from the first inflated row and are shared with the timer task,
	 * which reads topBanner and banner_items.
	 */
	ViewPager topBanner;
	CirclePageIndicator ads_indicator;
	BannerAdsAdapter ads_adapter;
	Context context;

	List<ViewPagerAdsItem> banner_items;

	Timer timer;
	
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, Context context) {

		// Only a fresh row is wired; a recycled convertView is returned as is, keeping the pager
		// and listeners set earlier.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_menu, null);
			topBanner = (ViewPager) convertView.findViewById(R.id.banner);
			ads_indicator = (CirclePageIndicator) convertView
					.findViewById(R.id.indicator);
			convertView.findViewById(R.id.driving_guide).setOnClickListener(
					this);
			convertView.findViewById(R.id.newbie_tips).setOnClickListener(this);
			convertView.findViewById(R.id.p_choice).setOnClickListener(this);
			convertView.findViewById(R.id.job).setOnClickListener(this);
			convertView.findViewById(R.id.test).setOnClickListener(this);
			convertView.findViewById(R.id.find_teacher).setOnClickListener(
					this);
			convertView.findViewById(R.id.news).setOnClickListener(this);
			convertView.findViewById(R.id.police_place).setOnClickListener(this);

			// banner_items is never null after the constructor, so the adapter is always built
			// here.
			if (banner_items != null) {
				ads_adapter = new BannerAdsAdapter(context, banner_items,
						topBanner);
			}

			topBanner.setAdapter(ads_adapter);
			ads_indicator.setViewPager(topBanner);
		}
		return convertView;
	}

	public MenuItem(Context context) {
		this.context = context;
		banner_items = new ArrayList<ViewPagerAdsItem>();

		if (timer == null) {
			timer = new Timer();
			// Starts the pager rotation after 3000 ms, once the row has its pager, then every 3000 ms,
			// on a background timer thread.
			timer.scheduleAtFixedRate(new RemindTask(), 3000, 3000);
		}
	}

	public BannerAdsAdapter getAdapter() {
		return ads_adapter;
	}

	/**
	 * Refills the same list that was given to the adapter rather than replacing it, then notifies
	 * the adapter. Call this only after getView, since ads_adapter is null until then.
	 */
	public void setBannerItem(List<ViewPagerAdsItem> items) {
		banner_items.clear();
		banner_items.addAll(items);
		ads_adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int pos = 0;
		Intent intent = null;
		// Each button id picks a string resource id; an unknown id leaves pos at 0, which
		// switchFragment ignores.
		switch (v.getId()) {
		case R.id.test:
			pos = R.string.test;
			break;
		case R.id.driving_guide:
			pos = R.string.driving_guide;
			break;
		case R.id.newbie_tips:
			pos = R.string.newbie_tips;
			break;
		case R.id.police_place:
			pos = R.string.police_place;
			break;
		case R.id.p_choice:
			pos = R.string.p_choice;
			break;
		case R.id.find_teacher:
			pos = R.string.find_teacher;
			break;
		case R.id.news:
			pos = R.string.news;
			break;
		case R.id.job:
			pos = R.string.job;
			break;
		default:
			break;
		}
		if (intent == null) {
			switchFragment(pos);
		}
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public void switchFragment(int id) {
		// Zero means no button matched, and a context that is not a MainActivity is ignored as
		// well.
		if (id != 0) {
			if (context instanceof MainActivity) {
				((MainActivity) context).switchFragment(id);
			}
		}
	}

	// Advances the banner pager one page per tick, wrapping to the first page
	class RemindTask extends TimerTask {

		int page=0;
		
		@Override
		public void run() {

			if (context != null) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (banner_items != null && topBanner != null && !((Activity) context).isFinishing()) {
							// With three items the pages go 0, 1, 2; then page reaches 3 and wraps
							// to 0. An empty list wraps to 0 on every tick and asks for page 0.
							if(page>=banner_items.size()){
								page=0;
							}
							topBanner.setCurrentItem(page);
							page++;
						} else {
							// With no pager, or once the screen is left (finishing), the timer is
							// cancelled for good; nothing in this class restarts it.
							timer.cancel();
						}
					}
				});
			}
		}
	}

}
