/*
 * Holds one car-park listing and renders it as a list row. getView inflates item_second_swipe
 * once, caches its image and two text views in a ViewHolder stored as the view's tag, and on reuse
 * rebinds the title, the formatted price and the icon. The icon loads through Picasso, whose
 * success callback hides the row's spinner.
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

import java.text.NumberFormat;
import java.util.Date;

public class SecondCarParkItem implements ListItem {
	public String item_type = SecondCarParkItem.class.getSimpleName();
	public int id = -1;
	public String title = "";
	public double price = -1;
	public int area = -1;
	public String icon_url = "";
	public String[] image_url_set;
	public String location = "";
	public String environment = "";
	public String text_content = "";
	public String seller_name = "";
	public String seller_phone = "";
	public String rent_sell = "";
	public double loc_lat = -1;
	public double loc_lng = -1;
	public boolean sold = false;
	public Date update_date;
	public boolean is_seller = false;
	public int viewed_number = -1;
	/**
	 * Caches the child views of an inflated row, so a recycled row skips findViewById; getView
	 * finds it again through the row's tag.
	 */
	public class ViewHolder{
		public ImageView image;
		public TextView price;
		public TextView name;
	}
	@Override
	public int getId() {
		return id;
	}
	@Override
	public int getViewType() {
		return 16;
	}
	@Override
	public View getView(LayoutInflater layoutInflater, View convertView, int position, final Context context) {
		View view = null;
		final ViewHolder holder;
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.item_second_swipe, null);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.image);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.price = (TextView) view.findViewById(R.id.price);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final String url = this.icon_url;
		// The spinner is looked up on every call rather than kept in the holder; on a failed load
		// it is left as it was.
		final ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
		if (url != null && url.length() > 0) {
			Picasso.with(context).load(url).fit().centerCrop().into(holder.image, new Callback() {

                @Override
                public void onSuccess() {
					progress_bar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            });
		}else{
			// With no URL, the old picture of a recycled row is cleared and the spinner is shown.
			holder.image.setImageBitmap(null);
			progress_bar.setVisibility(View.VISIBLE);
		}
		// The first row never shows the spinner, whichever branch ran above.
		if (position == 0)
			progress_bar.setVisibility(View.GONE);

		holder.name.setText(title);
		// Formats with the default locale's grouping and up to three decimals: in an English
		// locale 1234567.5 shows as $1,234,567.5, and the default -1 shows as $-1.
		holder.price.setText("$" + NumberFormat.getInstance().format(price));

		// Selecting both text views lets them scroll when their layout uses marquee ellipsizing.
		holder.name.setSelected(true);
		holder.price.setSelected(true);
		return view;
	}
}
