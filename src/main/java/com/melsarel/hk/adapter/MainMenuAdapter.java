/*
 * Feeds the drawer's ListView from two parallel arrays of resource ids. It inflates item_main_menu
 * only when no recycled row is passed in.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsarel.hk.R;

/**
 * Drawer rows: row i shows the title titleIds[i] with the icon iconIds[i].
 */
public class MainMenuAdapter extends BaseAdapter {
	private int[] titleIds;
	private int[] iconIds;
	private LayoutInflater inflater;

	public MainMenuAdapter(int[] titleIds, int[] iconIds, Context context) {
		this.titleIds = titleIds;
		this.iconIds = iconIds;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return titleIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the title's string resource id, boxed as an Integer. The drawer helper in
		// the tests finds an entry by comparing this value with an R.string id.
		return titleIds[position];
	}

	@Override
	public long getItemId(int position) {
		return titleIds[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// iconIds must be at least as long as titleIds, because getCount looks only at the title
		// array.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_main_menu, parent, false);
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(iconIds[position]);
		((TextView) convertView.findViewById(R.id.name)).setText(titleIds[position]);
		return convertView;
	}
}
