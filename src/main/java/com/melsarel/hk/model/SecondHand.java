/*
 * Carries the fields of one second-hand car listing as plain public data, joining the ListItem
 * family with its id and view type 4, while getView builds no row and returns null.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class SecondHand implements ListItem {
	public String item_type = SecondHand.class.getSimpleName();
	public int id = -1;
	public String name = "";
	public String icon_url = "";
	public int price = -1;
	public String year = "";
	public String manufactory = "";
	public String model = "";
	public String control = "";
	public String oil_tank = "";
	public int seats = -1;
	public int hands = -1;
	public long miles_run = -1;
	public String text_content = "";
	public String seller_name = "";
	public String seller_phone = "";
	public String[] image_url_set;
	@Override
	public int getId() {
		return id;
	}
	@Override
	public int getViewType() {
		return 4;
	}
	/**
	 * Builds no view, so callers get null for this type.
	 */
	@Override
	public View getView(LayoutInflater layoutInflater, View convertView, int position, Context context) {
		return null;
	}
}
