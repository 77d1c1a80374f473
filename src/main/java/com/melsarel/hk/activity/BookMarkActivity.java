/*
 * Lists the user's saved bookmarks read from BookMarkDB and opens the matching detail screen when
 * one is tapped. onCreate sets the layout and title, then fillLayout wires the drawer and gets the
 * database and list view, and setUpValue reads the bookmarks into an adapter, so these steps must
 * run in that order. The list is filled only once in onCreate, so it is not reloaded on resume.
 * Drawer taps go through backToMain.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.model.BookMarkItem;
import com.melsarel.hk.model.ListItem;

import java.util.List;

public class BookMarkActivity extends BasicActivity {
	private static String TAG = SecondCarParkDetailActivity.class
			.getSimpleName();

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	List<ListItem> items;
	BookMarkDB bookmarkDB;
	ListView list;
	SimpleListAdapter adapter;
	Context context;
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// setContentView must come before fillLayout, because setupDrawerMenu and the list lookup
		// search this layout.
		setContentView(R.layout.activity_bookmark);
		changeTitle(getString(R.string.book_mark));
		inflater = getLayoutInflater();
		fillLayout();
		setUpValue();

	}

	private void fillLayout() {
		setupDrawerMenu();
		bookmarkDB = BookMarkDB.getInstance(this);
		list = (ListView) findViewById(R.id.list);
	}

	private void setUpValue() {
		items = bookmarkDB.getBookMark();
		// An empty or null result leaves the list with no adapter and no click listener, so the
		// screen shows an empty list.
		if (items != null && items.size() > 0) {
			adapter = new SimpleListAdapter(this, items, 1);
			list.setAdapter(adapter);
			list.setOnItemClickListener(listener);
		}
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListItem item = (ListItem) parent.getItemAtPosition(position);
			// Each bookmark's page string chooses the detail activity, and page_id is passed as
			// its "id" extra. For example, page "Car" with page_id 7 starts
			// SecondCarDetailActivity with id 7. A page string matching none of the branches does
			// nothing.
			if (item instanceof BookMarkItem) {
				String page = ((BookMarkItem) item).page;
				int pageId = ((BookMarkItem) item).page_id;
				if (page.equals("Accessory")) {
					Intent intent = new Intent(context,
							SecondAccessoryDetailActivity.class);
					intent.putExtra("id", pageId);
					startActivity(intent);
				} else if (page.equals("Car")) {

					Intent intent = new Intent(context,
							SecondCarDetailActivity.class);
					intent.putExtra("id", pageId);
					startActivity(intent);
				} else if (page.equals("CarPark")) {

					Intent intent = new Intent(context,
							SecondCarParkDetailActivity.class);
					intent.putExtra("id", pageId);
					startActivity(intent);
				} else if (page.equals("DrivingGuide")) {

					Intent intent = new Intent(context,
							DrivingGuideDetailActivity.class);
					intent.putExtra("id", pageId);
					startActivity(intent);
				} else if (page.equals("Shop")) {
					Intent intent = new Intent(context, ShopDetailActivity.class);
					intent.putExtra("id", pageId);
					startActivity(intent);
				} else if (page.equals("Teacher")) {

					Intent intent = new Intent(context,
							TeacherDetailActivity.class);
					intent.putExtra("id", pageId);
					startActivity(intent);
				} else if (page.equals("FindJob")) {
					Intent intent = new Intent(context,
							FindJobDetailActivity.class);
					intent.putExtra("id", pageId);
					startActivity(intent);
				}
			}
		}

	};

	protected void switchFragment(int title_id) {
		backToMain(this,title_id);
	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view,
			int position, long id) {
		// The drawer is closed first, then the row's position is turned into its title id for
		// backToMain, which may return without navigating when that title is this screen.
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}
}
