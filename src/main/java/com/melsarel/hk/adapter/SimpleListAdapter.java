/*
 * Shows a list of ListItem objects that build their own rows through getView and getViewType, so
 * rows of different kinds share one adapter. While more data loads, a LoadingHolder row can be
 * appended at the end, and it is removed again when the results arrive.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.LoadingHolder;

import java.util.List;

public class SimpleListAdapter extends ArrayAdapter<ListItem> {

	private static String TAG = "SimpleListAdapter";

	private List<ListItem> items;
	// Context
	Context context;

	private LayoutInflater mInflater;
	private int type = 0;
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}	

	public SimpleListAdapter(Context context, List<ListItem> items, int type) {

		// items is the same list given to ArrayAdapter, so getItem sees the additions and removals
		// made here.
		super(context, 0, items);

		this.items = items;
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.type = type;
	}

	@Override
	public int getViewTypeCount() {
		// The list keeps one recycling pool per view type, so every ListItem's getViewType must
		// return a value from 0 to 20.
		return 21;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView, position,
				context);
	}

	public void reflesh() {
		this.notifyDataSetChanged();
	}

	public void onLoading(boolean blackTheme) {
		items.add(new LoadingHolder(blackTheme));
		this.notifyDataSetChanged();
	}

	public void onLoading() {
		onLoading(false);
	}

	/**
	 * Removes a trailing loading row, if there is one, before appending, so the placeholder never
	 * ends up in the middle of the list. A null or empty loadedItem only removes the placeholder.
	 */
	public void isLoaded(List<ListItem> loadedItem) {
		if (items.size() != 0
				&& items.get(items.size() - 1) instanceof LoadingHolder) {
			items.remove(items.get(items.size() - 1));
		}

		this.notifyDataSetChanged();

		if (loadedItem != null && loadedItem.size() > 0) {
			items.addAll(loadedItem);
		}

		this.notifyDataSetChanged();
	}

	public void isLoaded() {
		if (items.size() != 0
				&& items.get(items.size() - 1) instanceof LoadingHolder) {
			items.remove(items.get(items.size() - 1));
		}

		this.notifyDataSetChanged();
	}
}
