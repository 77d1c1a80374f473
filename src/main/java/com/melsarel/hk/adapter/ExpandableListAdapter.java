/*
 * Backs an ExpandableListView with string headers and string children, each shown in one of the
 * platform's built-in one-line layouts. Group count and order come from the header list. Children
 * are found by a two-step lookup: header.get(position), then map.get of that text. Views are
 * recycled through convertView.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Groups are the header strings in order; the children of a group are map.get(header), and a null
 * value means the group has no children.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	List<String> header;
	HashMap<String, List<String>> map;
	LayoutInflater inflater;

	public ExpandableListAdapter(Context context, List<String> header, HashMap<String, List<String>> map) {
		this.header = header;
		this.map = map;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return header.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Lookup is by the header's text, so two headers with the same text show the same
		// children.
		List<String> children = map.get(header.get(groupPosition));
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return header.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// There is no null check here, unlike getChildrenCount, so childPosition must stay below
		// that count. For a header with no map entry the count is zero, so no child position is
		// valid.
		return map.get(header.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions, so child 0 of every group gets id 0. hasStableIds returns false,
		// so the list does not treat these ids as lasting identities.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view still holds its old text, so the text is set on every call, not only
		// after inflating.
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
