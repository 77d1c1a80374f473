/*
 * Pages ad banners in a ViewPager, one page per ViewPagerAdsItem in the list given at
 * construction. Each page loads its image with Picasso and hides its progress overlay once the
 * image arrives. A tap on the image goes to ActionHandler with that item's action and id. The
 * previous and next buttons on each page move the ViewPager passed in, so that pager must be the
 * one this adapter is set on.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsarel.hk.R;
import com.melsarel.hk.model.ViewPagerAdsItem;
import com.melsarel.hk.util.ActionHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BannerAdsAdapter extends PagerAdapter {

	Context context;
	LayoutInflater infalter;
	List<ViewPagerAdsItem> items;

	ViewPager pager;

	public BannerAdsAdapter(Context context, List<ViewPagerAdsItem> items,
			ViewPager pager) {
		this.context = context;
		this.items = items;
		this.pager = pager;
		infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so comparing by identity
		// is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("LoadPager", "Loading Object : " + position);

		View view = infalter.inflate(R.layout.item_view_pager_ads, null);

		ImageView image = (ImageView) view.findViewById(R.id.image);
		final RelativeLayout progress_bar = (RelativeLayout) view
				.findViewById(R.id.progress_bar);

		// A null or empty URL skips the load, and the progress overlay stays shown.
		if (items.get(position).image_url != null
				&& items.get(position).image_url.length() > 0) {

			Picasso.with(context).load(items.get(position).image_url)
					.into(image, new Callback() {

						@Override
						public void onSuccess() {
							progress_bar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {

						}
					});
		}

		// Each page gets its own listener that holds that item's action and id.
		image.setOnClickListener(new BannerActionOnClick(context,
				items.get(position).banner_action,
				items.get(position).banner_ads_id));

		ImageButton privous_btn = (ImageButton) view
				.findViewById(R.id.privous_btn);
		ImageButton next_btn = (ImageButton) view.findViewById(R.id.next_btn);

		// Previous is hidden on the first page and next on the last, so the button handlers never
		// ask for a page outside 0..size-1. With 3 items, page 0 shows only next, page 1 shows
		// both and page 2 shows only previous. A single item shows neither.
		if (position == 0) {
			if (items.size() == 1) {
				next_btn.setVisibility(View.GONE);
			} else {
				next_btn.setVisibility(View.VISIBLE);
			}
			privous_btn.setVisibility(View.GONE);
		} else if (position == items.size() - 1) {
			privous_btn.setVisibility(View.VISIBLE);
			next_btn.setVisibility(View.GONE);
		} else {
			privous_btn.setVisibility(View.VISIBLE);
			next_btn.setVisibility(View.VISIBLE);
		}

		privous_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is this page's fixed index, captured when the page was built.
				pager.setCurrentItem(position - 1);
			}
		});

		next_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position + 1);
			}
		});

		// The view is attached here, and destroyItem removes the same object later.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((View) object);
	}

	/**
	 * Stores one banner's context, action and id, and passes them to ActionHandler.HandleMsg on a
	 * tap, with 0 as the third argument.
	 */
	private class BannerActionOnClick implements android.view.View.OnClickListener {
		Context context;

		String action;
		int ActionId;

		public BannerActionOnClick(Context context, String action, int ActionId) {
			this.context = context;
			this.action = action;
			this.ActionId = ActionId;
		}

		@Override
		public void onClick(View v) {
			ActionHandler.HandleMsg(context, action,
					0, ActionId);
		}
	}
}
