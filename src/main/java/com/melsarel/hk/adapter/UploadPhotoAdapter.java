/*
 * Pages local photo files for an upload screen, plus a trailing "add photo" page while the list
 * holds fewer than maxPhoto paths. The add page asks the host activity, an UploadActivity or a
 * BaseUploadActivity, to start photo selection. Every other page shows its file with a delete
 * button that deletes the file, drops its path from the shared list and refreshes the pager.
 * Because getItemPosition makes every page rebuild, each page's captured index is renewed after a
 * deletion.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.melsarel.hk.activity.UploadActivity;
import com.melsarel.hk.upload.BaseUploadActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class UploadPhotoAdapter extends PagerAdapter {

	private static String TAG = "UploadPhotoAdapter";
	
	Context context;
	LayoutInflater infalter;
	List<String> items;

	/**
	 * For example, with maxPhoto 5 and 3 paths, getCount is 4 and page 3 is the add page. With 5
	 * paths there are 5 pages and no add page.
	 */
	int maxPhoto;

	public UploadPhotoAdapter(Context context, List<String> items, int maxPhoto) {
		this.context = context;
		this.items = items;
		this.maxPhoto = maxPhoto;
		infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// One extra page for the "add photo" slot while below the limit
	@Override
	public int getCount() {
		return items == null ? 0 : items.size() < maxPhoto ? items.size() + 1
				: items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		Log.d("LoadPager", "Loading Object : " + position);

		View view = infalter.inflate(R.layout.item_upload_photo, null);

		ImageView image = (ImageView) view.findViewById(R.id.image);
		final ImageView delete_btn = (ImageView) view
				.findViewById(R.id.delete_btn);
		final RelativeLayout image_rl = (RelativeLayout) view
				.findViewById(R.id.image_rl);
		final TextView text = (TextView) view.findViewById(R.id.text);

		final TextView ul_upload_text = (TextView) view
				.findViewById(R.id.ul_upload_text);

		Log.d(TAG, "Position" + position);

		final int currentPosition = position;

		// Matches the trailing page that getCount adds; it also covers an empty list, where
		// position 0 is the only page.
		if ((position == items.size() || items.size() == 0)
				&& items.size() < maxPhoto) {
			Log.d(TAG, "Add Photo");

			Picasso.with(context).load(R.drawable.add_photo).into(image);

			view.findViewById(R.id.add_photo_ll).setVisibility(
					View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			ul_upload_text.setVisibility(View.VISIBLE);

			// Shows the photo limit on the add page.
			text.setText("[最多" + Integer.toString(maxPhoto) + "張]");
			delete_btn.setVisibility(View.GONE);

			image_rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A host of neither type gets no response to the tap.
					if (context instanceof UploadActivity) {
						((UploadActivity) context)
								.startSelectPhotoIntent();
					}
					
					if (context instanceof BaseUploadActivity) {
						((BaseUploadActivity) context)
								.startSelectPhotoIntent();
					}

				}

			});
		} else {
			

			Log.d(TAG, "items.get(position)" + items.get(position));

			// A null or empty path leaves the page with its layout defaults and no delete handler.
			if (items.get(position) != null && items.get(position).length() > 0) {

				view.findViewById(R.id.add_photo_ll).setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				ul_upload_text.setVisibility(View.GONE);

				Picasso.with(context)
						.load(new File(items.get(position))).fit().centerCrop()
						.into(image);
				delete_btn.setVisibility(View.VISIBLE);

				delete_btn.setOnClickListener(new View.OnClickListener() {

					// Holds the index this page had when it was built. It stays correct because
					// notifyDataSetChanged rebuilds all pages after each removal.
					int position = currentPosition;

					@Override
					public void onClick(View v) {

						Log.d(TAG, "items.size" + items.size());
						Log.d(TAG, "position" + position);

						File file = new File(items.get(position));

						// The path is still removed from the list whether the delete returns false
						// or throws.
						try {
							file.delete();
						} catch (Exception e) {
						}

						// items is the list passed to the constructor, so the owner of that list
						// sees the removal.
						items.remove(position);
						notifyDataSetChanged();

					}

				});
			}
		}

		container.addView(view);
		return view;
	}

	// Forces all pages to be rebuilt after the list changes
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((View) object);
	}

}
