/*
 * Models a job posting and binds it into a list row; the posting carries employer, duty,
 * requirement and contact fields. getView reuses a recycled row through its ViewHolder and shows
 * job_position as the row's name. When icon_url is non-empty, it loads the icon with Picasso and
 * hides the spinner on success.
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

import java.util.Date;

public class FindJobItem implements ListItem {

	@Override
	public int getId() {
		return id;
	}
	@Override
	public int getViewType() {
		return 13;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, Context context) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_find_job, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(job_position);
		
		// TextUtils.isEmpty is true for both null and "", so either one skips the Picasso load.
		if (!TextUtils.isEmpty(icon_url)) {
			final ProgressBar progress_bar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);
			// fit() defers the load until the ImageView has a size; centerCrop then fills the view
			// and trims the rest.
			Picasso.with(context).load(icon_url).fit().centerCrop()
					.into(holder.image, new Callback() {

						@Override
						public void onSuccess() {
							progress_bar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
						}
					});
		}
		return convertView;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView date;
	}

	/**
	 * Int fields default to -1 and strings to "", while image_url_set and publish_date start as
	 * null.
	 */
	public int id = -1;
	public String item_type = FindJobItem.class.getSimpleName();
	public String title = "";
	public int area = -1;
	public int type = -1;

	public String sub_type = "";
	public String job_position = "";	//display title in list
	public String icon_url = "";
	public String employer = "";
	public String job_duty = "";
	public String job_requirement = "";
	public String job_detail = "";
	public String contect_person = "";
	public String contect_phone = "";
	public String[] image_url_set;
	public int viewed_number = -1;
	public Date publish_date;

}
