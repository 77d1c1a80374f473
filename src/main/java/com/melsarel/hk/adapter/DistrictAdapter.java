/*
 * Lays out the strip of district names and colors one chosen row differently. getView reuses
 * recycled row views and sets the text and color on every bind, so a recycled row never keeps an
 * old highlight.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsarel.hk.R;

import java.util.List;

/**
 * District strip adapter. It keeps the list it is given (callers refill that list in place) and
 * setSelectItem refreshes the strip, since callers never notify it themselves.
 */
public class DistrictAdapter extends BaseAdapter {

	Context context;
	List<String> items;
	LayoutInflater inflater;
	/**
	 * Position of the highlighted row; -1, the start value, matches no row.
	 */
	int selected = -1;

	public DistrictAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	/** -1 selects nothing. */
	public void setSelectItem(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, though getItem and getView still expect a list.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_district, parent, false);
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText(items.get(position));
		// Every bind picks one of the two colors, so a row turns back to area_text as soon as it
		// is no longer the selected one.
		text.setTextColor(ContextCompat.getColor(context,
				position == selected ? R.color.area_text_selected : R.color.area_text));
		return convertView;
	}
}
