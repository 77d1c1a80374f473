/*
 * Holds one shop's details and renders it as a list row that shows the name, a capped like count
 * and the shop icon. getView reuses convertView through a ViewHolder kept in the view's tag. It
 * loads the icon through Picasso, whose success callback hides the row's spinner; without an icon
 * URL it cancels any pending load into that image instead.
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

import java.util.List;

public class ShopItem implements ListItem{
	public String item_type = ShopItem.class.getSimpleName();
	public int id = -1;
	public int shop_type = -1;
	public int shop_area = -1;
	public String shop_name = "";
	public String shop_icon_url = "";
	public String shop_type_icon_url = "";
	public String shop_address = "";
	public String shop_phone = "";
	public String working_hour = "";
	public String website = "";
	public String facebook = "";
	public String text_content = "";
	public int likes = -1;
	public int reply = -1;
	public double loc_lat = -1;
	public double loc_lng = -1;
	public String responsible_name = "";
	public String responsible_phone = "";
	public String responsible_email = "";
	public String[] image_url_set;
	public List<Reply> comments;
	public int viewed_number = -1;
	/**
	 * Caches the row's child views; it is private, so only getView fills and reads it.
	 */
	private class ViewHolder{
		public TextView name;
		public TextView likes;
		public ImageView image;
	}
	/**
	 * Marked transient, so Gson with default settings neither reads nor writes it; -1 is its unset
	 * value.
	 */
	public transient float distance = -1;
	@Override
	public int getId() {
		return id;
	}
	@Override
	public int getViewType() {
		return 5;
	}
	@Override
	public View getView(LayoutInflater layoutInflater, View convertView, final int position, final Context context) {
		ViewHolder holder;
		View view = null;
		if (convertView == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.item_shop, null);
			holder.image = (ImageView) view.findViewById(R.id.image);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.likes = (TextView) view.findViewById(R.id.likes);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		holder.name.setText(this.shop_name);
		holder.name.setSelected(true);
		// Caps the shown count: 1200 likes show as (999+), 42 as (42), and the default -1 as (-1).
		if(likes > 999){
			holder.likes.setText("(999+)");
		}else{
			holder.likes.setText("(" + likes + ")");	
		}
		
		// With no icon URL, the image is cleared so a recycled view does not keep another shop's
		// picture; the spinner is left as the recycled view had it.
		if (shop_icon_url != null && shop_icon_url.length() > 0) {
			final ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
			// fit() waits for the image view's size, and the picture is then scaled and cropped to
			// fill it.
			Picasso.with(context).load(this.shop_icon_url).fit().centerCrop().into(holder.image, new Callback() {
				
				@Override
				public void onSuccess() {
					progress_bar.setVisibility(View.GONE);
				}
				
				@Override
				public void onError() {
				}
			});
		} else {
			// Cancelling first stops an earlier Picasso load for this recycled view from landing
			// after the image is cleared.
			Picasso.with(context).cancelRequest(holder.image);
			holder.image.setImageDrawable(null);
		}
		return view;
	}
}
