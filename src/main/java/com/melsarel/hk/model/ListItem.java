/*
 * Contract for list row models: a view type number, the row view, and an id.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {
	int getViewType();

	View getView(LayoutInflater inflater, View convertView, int position,
			Context context);

	int getId();
}
