/*
 * Models a driving guide and binds it into a list row; the guide carries its location, ratings,
 * counters, images and replies. getView reuses a recycled row through its ViewHolder and loads the
 * icon with Picasso. It shows the name and a capped like count, then colours the row by
 * guide_type. context must be a BasicActivity, because getNColor is reached through a cast.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.melsarel.hk.activity.BasicActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DrivingGuide implements ListItem{
	public List<Reply> comments;
	
	@Override
	public int getId() {
		return id;
	}

	public int id = -1;
		public String item_type = DrivingGuide.class.getSimpleName();
		public int guide_type = -1;
		public int guide_area = -1;
		public String guide_name = "";
		public String icon_url = "";
		public String text_content = "";
		public int like_no = -1;
		public int reply_no = -1;
		public int view = -1;
		public int difficulty = -1;
		public int car_flow = -1;
		public int scare_degree = -1;
		public String[] image_url_set;
		public double loc_lat = -1;
		public double loc_lng = -1;
		public int viewed_number = -1;

	@Override
	public int getViewType() {
		return 2;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, final Context context) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_driving_guide, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.image);
			holder.likes_img = (ImageView) convertView
					.findViewById(R.id.likes_img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.likes = (TextView) convertView.findViewById(R.id.likes);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(icon_url!=null && icon_url.length()>0){
			final ProgressBar progress_bar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);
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
		holder.name.setText(guide_name);
		// Selecting the TextView is what lets a marquee ellipsize set in the layout scroll a long
		// name.
		holder.name.setSelected(true);
		// Counts above 999 are capped in the label: 1500 shows "(999+)", while 42 shows "(42)".
		if(like_no>999){
			holder.likes.setText("(999+)");
		}
		else{
			holder.likes.setText("(" + like_no + ")");
		}
		// guide_type 1 gets the scare colour and a red heart. Every other value, including the
		// default -1, gets the normal colours and a blue heart. Both branches set all three, so a
		// recycled row never keeps the other type's styling.
		if(guide_type==1){
			holder.name.setTextColor(((BasicActivity)context).getNColor(R.color.scare));
			holder.likes.setTextColor(((BasicActivity)context).getNColor(R.color.scare));
			Picasso.with(context).load(R.drawable.heart_red).into(holder.likes_img);
		}
		else{
			holder.name.setTextColor(((BasicActivity)context).getNColor(R.color.driving_guide_name));
			holder.likes.setTextColor(((BasicActivity)context).getNColor(R.color.normal_like));
			Picasso.with(context).load(R.drawable.heart_blue).into(holder.likes_img);
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView image;
		public ImageView likes_img;
		public TextView name;
		public TextView likes;
	}
}
