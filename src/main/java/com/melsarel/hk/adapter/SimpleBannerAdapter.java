/*
 * Pages an array of image URLs in a ViewPager, loading each with Picasso and hiding the page's
 * progress overlay when the image arrives. Tapping an image opens FullScreenImageActivity with the
 * URL in the "ImageUrl" extra. The previous and next buttons move the pager passed in to the
 * neighbouring page.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.melsarel.hk.activity.FullScreenImageActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class SimpleBannerAdapter extends PagerAdapter {

	Context context;
	LayoutInflater infalter;
	String[] items;

	ViewPager pager;

	public SimpleBannerAdapter(Context context, String[] items, ViewPager pager) {
		this.context = context;
		this.items = items;
		this.pager = pager;
		infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("LoadPager", "Loading Object : " + position);

		// Inflated against the container without attaching it, because addView below does the
		// attaching.
		View view = infalter.inflate(R.layout.item_simple_banner, container,
				false);

		ImageView image = (ImageView) view.findViewById(R.id.image);
		final ImageButton privous_btn = (ImageButton) view
				.findViewById(R.id.privous_btn);
		final ImageButton next_btn = (ImageButton) view
				.findViewById(R.id.next_btn);
		final RelativeLayout progress_bar = (RelativeLayout) view
				.findViewById(R.id.progress_bar);

		// For a null or empty URL there is no image load, click handler or button setup, so the
		// page keeps its layout defaults.
		if (items[position] != null && items[position].length() > 0) {
			Picasso.with(context).load(items[position])
					.into(image, new Callback() {

						@Override
						public void onSuccess() {
							progress_bar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {

						}
					});

			// Copied to a final local so the click listener can read it after this method returns.
			final String url_path = items[position];
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							FullScreenImageActivity.class);
					intent.putExtra("ImageUrl", url_path);
					context.startActivity(intent);
				}
			});

			// No previous button on page 0 and no next button on the last page. A two-URL array
			// shows only next on page 0 and only previous on page 1.
			if (position == 0) {
				if (items.length == 1) {
					next_btn.setVisibility(View.GONE);
				} else {
					next_btn.setVisibility(View.VISIBLE);
				}
				privous_btn.setVisibility(View.GONE);
			} else if (position == items.length - 1) {
				privous_btn.setVisibility(View.VISIBLE);
				next_btn.setVisibility(View.GONE);
			} else {
				privous_btn.setVisibility(View.VISIBLE);
				next_btn.setVisibility(View.VISIBLE);
			}

			privous_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// position is captured per page, so the buttons on page 2 always go to pages 1
					// and 3.
					pager.setCurrentItem(position - 1);
				}
			});

			next_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position + 1);
				}
			});

		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((View) object);
	}
}
