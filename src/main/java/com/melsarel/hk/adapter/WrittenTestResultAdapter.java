/*
 * Lays out one numbered cell per boolean in items and colours it by the type fixed at
 * construction. A null array gives an empty grid.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsarel.hk.R;

/**
 * Result grid: cell i is question i+1. Type 10 marks answered questions, type 11 marks right
 * (green) and wrong (red) answers.
 */
public class WrittenTestResultAdapter extends BaseAdapter {

	Context context;
	boolean[] items;
	int type;
	LayoutInflater inflater;

	public WrittenTestResultAdapter(Context context, boolean[] items, int type) {
		this.context = context;
		this.items = items;
		this.type = type;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_written_test_result, parent, false);
		TextView text = (TextView) convertView.findViewById(R.id.text);
		// Numbers are 1-based: position 0 shows "1".
		text.setText(Integer.toString(position + 1));
		// Only type 11 is tested for, so every other type, 10 included, falls through to the
		// answered/unanswered colours. For example, items {true, false} with type 11 gives cell 1
		// the right colour and cell 2 wt_fail_text. With type 10 the same items give cell 1 the
		// answered colour and leave cell 2 white.
		if (type == 11) {
			text.setBackgroundColor(ContextCompat.getColor(context,
					items[position] ? R.color.written_test_result_right : R.color.wt_fail_text));
			text.setTextColor(Color.WHITE);
		} else if (items[position]) {
			text.setBackgroundColor(ContextCompat.getColor(context, R.color.written_test_result_answered));
			text.setTextColor(Color.WHITE);
		} else {
			// Every branch sets both background and text colour, because a recycled cell keeps the
			// colours of its last position.
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
		}
		return convertView;
	}
}
