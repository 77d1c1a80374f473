/*
 * Models one main-page banner and binds it into a list row with an image and a title. getView
 * reuses a recycled row through its ViewHolder and loads image_url with Picasso when that is
 * non-empty, hiding the spinner on success. It also makes the whole row a tap target that passes
 * banner_action, the number 17 and the banner's id to ActionHandler.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.melsarel.hk.util.ActionHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MainPageBannerItem implements ListItem {

	@Override
	public int getId() {
		return id;
	}

	public int id = -1;
	public String item_type = MainPageBannerItem.class.getSimpleName();
	public int position = -1;
	public String title = "";
	public String image_url = "";
	public String banner_action = "";

	@Override
	public int getViewType() {
		return 17;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, int position,
			final Context context) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_main_page_banner, null);
			holder.main_rl = (RelativeLayout) convertView.findViewById(R.id.main_rl);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (!TextUtils.isEmpty(image_url)) {
			final ProgressBar progress_bar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);
			// No fit() is used here, so Picasso loads the image at its own size into the view.
			Picasso.with(context).load(image_url).into(holder.image, new Callback() {
				@Override
				public void onSuccess() {
					progress_bar.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
				}
			});
		}

		// A new listener is set on every bind, so a recycled row always acts on the item now
		// bound; the 17 matches getViewType.
		holder.main_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionHandler.HandleMsg(context, banner_action, 17, id);
			}

		});
		holder.title.setText(title);
		// Selected state lets a marquee set in the layout scroll a long title.
		holder.title.setSelected(true);
		return convertView;
	}

	public class ViewHolder {
		public RelativeLayout main_rl;
		public ImageView image;
		public TextView title;
	}

}
