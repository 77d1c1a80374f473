/*
 * Models a category row with an icon and a name. getView inflates the row once and keeps its views
 * in a ViewHolder tag for reuse. It loads icon_url with Picasso when that is non-empty, hides the
 * spinner on success, and then sets the name text.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CategoryItem implements ListItem {

	@Override
	public int getId() {

		return id;
	}
	public int id = -1;
	public int shop_type = -1;
	public String item_type = CategoryItem.class.getSimpleName();
	public String icon_url = "";
	public String name = "";

	@Override
	public int getViewType() {
		return 7;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, Context context) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_category, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		
		if(icon_url!=null && icon_url.length()>0){
			final ProgressBar progress_bar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);
			// centerInside, unlike the centerCrop used by the other icon rows, scales the whole
			// icon to sit inside the view without cropping it.
			Picasso.with(context).load(icon_url).fit()
					.centerInside().into(holder.image, new Callback() {

						@Override
						public void onSuccess() {
							progress_bar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
						}
					});
		}
		holder.name.setText(name);
		return convertView;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView name;
	}

}
