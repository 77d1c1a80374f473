/*
 * Models a bookmark row with an icon and a name. getView inflates the row once and keeps its views
 * in a ViewHolder tag for reuse. It loads icon_url with Picasso, hides the spinner when the load
 * succeeds, and shows title as the name.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class BookMarkItem implements ListItem {

	@Override
	public int getId() {
		return id;
	}
	public int id = -1;
	public String icon_url = "";
	public String title = "";
	public String page = "";
	public int page_id = -1;
	@Override
	public int getViewType() {
		return 18;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, Context context) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_bookmark, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// TextUtils.isEmpty is true for both null and "", so either one skips the image load.
		if (!TextUtils.isEmpty(icon_url)) {
			final ProgressBar progress_bar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);
			// fit() waits until the ImageView is laid out and scales the image to its size;
			// centerCrop then fills the view and trims the overflow.
			Picasso.with(context).load(icon_url).fit()
					.centerCrop().into(holder.image, new Callback() {

						@Override
						public void onSuccess() {
							progress_bar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
						}
					});
		}
		holder.name.setText(title);
		return convertView;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView name;
	}

}
