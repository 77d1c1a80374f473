/*
 * A list row that shows a loading spinner, themed dark or light by a flag fixed at construction.
 * getView ignores convertView and always inflates a fresh row. It then picks the spinner drawable
 * and a black or transparent background. context must be a BasicActivity for the colour lookup.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melsarel.hk.R;
import com.melsarel.hk.activity.BasicActivity;

public class LoadingHolder implements ListItem {

	@Override
	public int getId() {
		return 0;
	}
	@Override
	public int getViewType() {
		return 20;
	}
	
	boolean blackTheme = false;

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			int position, Context context) {
		View view = inflater.inflate(R.layout.item_loadingholder, null);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		LinearLayout whole_ll = (LinearLayout) view.findViewById(R.id.whole_ll);
		// True gives the banner loading drawable on black; false gives the plain loading drawable
		// on a transparent background.
		if(blackTheme){
			progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.main_page_banner_loading_progress));
			whole_ll.setBackgroundColor(((BasicActivity)context).getNColor(android.R.color.black));
		}
		else{
			progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_progress));
			whole_ll.setBackgroundColor(((BasicActivity)context).getNColor(android.R.color.transparent));
		}
		return view;
	}

	public LoadingHolder(boolean blackTheme) {
		super();
		this.blackTheme = blackTheme;
	}

}
