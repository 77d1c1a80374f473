/*
 * Models one banner ad row and binds it into a list view. getView reuses a recycled row through
 * its ViewHolder tag and loads image_url with Picasso, hiding the spinner once the image arrives.
 * When banner_action is set, taps go to ActionHandler with the action, the number 1 and the ad's
 * id.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.melsarel.hk.R;
import com.melsarel.hk.util.ActionHandler;
import com.melsarel.hk.view.ResizeableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class BannerAdsItem implements ListItem {

	public int id = -1;
	public String item_type = BannerAdsItem.class.getSimpleName();
	public int position = -1;
	public String image_url = "";
	public String banner_action = "";
	
	@Override
	public int getViewType() {
		return 1;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, final Context context) {

		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the image lookup runs only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_banner_ads, null);
			holder.image = (ResizeableImageView) convertView
					.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Log.d(TAG, "Image url " + image_url);
		// With a null or empty image_url the row is returned without loading an image or attaching
		// a tap handler.
		if(image_url!=null && image_url.length()>0){
			final RelativeLayout progress_bar = (RelativeLayout) convertView
					.findViewById(R.id.progress_bar);
			Picasso.with(context).load(image_url).into(holder.image, new Callback(){

				@Override
				public void onSuccess() {
					progress_bar.setVisibility(View.GONE);
				}

				// A failed load leaves the spinner visible.
				@Override
				public void onError() {
				}
			});
			
			if(banner_action!=null && banner_action.length()>0){
				holder.image.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						ActionHandler.HandleMsg(context, banner_action, 1, id);
					}
					
				});
			}
		}
				
		return convertView;
	}

	class ViewHolder {
		public ResizeableImageView image;
	}

	private static final String TAG = "BannerAdsItem";	
	
	@Override
	public int getId() {
		return id;
	}
}
