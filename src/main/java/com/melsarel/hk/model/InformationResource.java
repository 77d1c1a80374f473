/*
 * Models an information entry with a name, text and images, and binds it into a list row. getView
 * inflates the row once and keeps its image and text views in a ViewHolder tag. It loads icon_url
 * with Picasso, sized to fit and centre-cropped, hides the spinner when the image loads, and shows
 * name as the row text.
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

public class InformationResource implements ListItem {

	@Override
	public int getId() {
		return id;
	}
	@Override
	public int getViewType() {
		return 3;
	}

	public int id = -1;
	public String item_type = InformationResource.class.getSimpleName();
	public String icon_url = "";
	public String name = "";
	public String text_content = "";
	public String[] image_url_set;

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, Context context) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_information_list, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.image);
			holder.text = (TextView) convertView
					.findViewById(R.id.text);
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

						// A failed load leaves the spinner showing.
						@Override
						public void onError() {
						}
					});
		}
		holder.text.setText(name);
		// Selected state lets a marquee set in the layout scroll a long name.
		holder.text.setSelected(true);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView text;
	}

}
