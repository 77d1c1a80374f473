/*
 * Shows a paged list of items, ten per request, with pull-to-refresh, loading of more items on
 * scroll, and an add button that opens UploadActivity for a result. requestList posts the token to
 * the listing URL for the current pageNumber, with isLoading keeping more than one request from
 * starting. convertJson builds each element as the model class named by its item_type field. The
 * first page creates the adapter through setupValues, and later pages are handed to
 * adapter.isLoaded. pageNumber moves up after each parsed response, and a refresh or a successful
 * upload sets it back to 1 and reloads with clearing.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicePlaceActivity extends BasicActivity {
	private final static String TAG = "PolicePlaceActivity";
	Context context;

	List<ListItem> items = new ArrayList<ListItem>();
	ListView list_vw;
	LayoutInflater inflater;
	public SimpleListAdapter adapter;
	LinearLayout add_place;
	SwipeRefreshLayout list_container;
	/**
	 * Matched in onActivityResult to tell the upload result apart.
	 */
	private static final int UploadRC = 27;
	/**
	 * One-based page number appended to the listing URL.
	 */
	int pageNumber = 1;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_police_place);
		inflater = getLayoutInflater();

		changeTitle(getString(R.string.police_place));
		pageNumber = 1;
		AppsApplication.SendGAData("檢視頁面", "慈母位", null, context);
		fillLayout();
		requestList(true);
	}

	private void fillLayout() {
		setupDrawerMenu();

		list_vw = (ListView) findViewById(R.id.list);
		add_place = (LinearLayout) findViewById(R.id.add_place);
		list_container = (SwipeRefreshLayout) findViewById(R.id.list_container);
	}

	/**
	 * Called from convertJson only while adapter is null, so it runs on the first parsed page. The
	 * adapter is given the items list.
	 */
	private void setupValues() {
		list_container.setOnRefreshListener(new RefreshListener());
		adapter = new SimpleListAdapter(this, items, 1);
		list_vw.setAdapter(adapter);

		add_place.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UploadActivity.class);
				intent.putExtra("TypeName", 8);
				intent.putExtra("PhotoNo", 1);
				startActivityForResult(intent, UploadRC);
			}
		});

		list_vw.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, with firstVisibleItem 5 and 6 rows visible out of 11, lastItem is
				// 11, which equals totalItemCount, so the bottom has been reached.
				final int lastItem = firstVisibleItem + visibleItemCount;

				if (lastItem == totalItemCount) {
					// preLast holds the total at which the last load was started. Repeated
					// callbacks at the same bottom then start one request, and a new one becomes
					// possible only once the count changes.
					if (preLast != lastItem) { // to avoid multiple calls for
												// last item
						preLast = lastItem;
						requestList(false);
					}
				}
			}
		});
	}
	private int preLast = 0;
	private boolean isLoading = false;

	/**
	 * Returns without doing anything while a request is in flight. With isClear set, it empties
	 * items and shows the dialog first.
	 */
	private synchronized void requestList(final boolean isClear) {
		if (isLoading == false) {
			isLoading = true;
			if(isClear)
			{
				items.clear();				
				showDialog();			
			}
			
			// Once the adapter exists, it shows its own loading state. Before that, the progress
			// dialog stands in.
			if (adapter != null)
				adapter.onLoading();
			else
				showDialog();

			StringRequest req = new StringRequest(
					Method.POST, "https://app.sample-service.example/radars/listing/limit:10/page:"+pageNumber,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String message) {
							Log.d(TAG, "message  " + message);
							if (message != null && message.length() > 0) {
								ErrorMessage error = null;

								try {
									error = new Gson().fromJson(message,
											ErrorMessage.class);
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (error != null && error.error != null
										&& error.error.length() != 0) {
									Toast.makeText(context, error.error,
											Toast.LENGTH_SHORT).show();
								} else {
										convertJson(message,isClear);
								}
							}
							// Runs for every response, error or not, ending the spinner and
							// allowing the next request.
							hideDialog();
							list_container.setRefreshing(false);
							isLoading = false;
						}

					}, new ErrorLog(TAG) {
						// Clears the flag before delegating, so scrolling or refreshing can retry
						// after a failure.
						public void onErrorResponse(VolleyError e) {
							isLoading = false;
							super.onErrorResponse(e);
						}
					}) {

				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> data = new HashMap<String, String>();
					data.put("token", Const.Token);

					return data;
				};
			};

			// Adding request to request queue
			AppsApplication.getInstance().addToRequestQueue(req);
		}
	}
	
	/**
	 * Text that is not a JSON array leaves jsonArray null and gives an empty page. For each
	 * element, item_type "Foo" loads com.melsarel.hk.model.Foo, and Gson fills it before it is
	 * cast to ListItem. An element with no item_type, an unknown class or a failed cast is logged
	 * and skipped.
	 */
	private void convertJson(String json,boolean isClear)
	{
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		Gson gson = builder.create();

		List<ListItem> temp = new ArrayList<ListItem>();

		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++) {
				ListItem item = null;
				try {
					JSONObject obj = (JSONObject) jsonArray.get(i);
					try {
						// the model class is chosen by the item's "item_type" field
						Class c = Class
								.forName("com.melsarel.hk.model."
										+ obj.getString("item_type"));
						Log.d(TAG, "Class : " + obj.toString());
						Log.d(TAG, "Class c: " + c);
						
						item = (ListItem) gson.fromJson(obj.toString(), c);
					}
					catch(Exception e)
					{
						Log.d(TAG, "Class error ");
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (item != null)
					temp.add(item);

			}

		if (temp != null) {
			// The first page fills items and builds the adapter, and later pages go to
			// adapter.isLoaded.
			if (adapter != null) {
				adapter.isLoaded(temp);
			} else {
				items.addAll(temp);
				setupValues();
			}
			// Advances even when the page held no items.
			pageNumber++;
		} else {
			if (adapter != null)
				adapter.isLoaded();
		}

		// Also cleared in the response listener, which runs right after this returns.
		isLoading = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the upload request reloads the list from page 1.
		if (resultCode == RESULT_OK) {
			if (requestCode == UploadRC) {
				pageNumber = 1;
				requestList(true);
			}
		}
	}

	protected void switchFragment(int title_id) {

		backToMain(this, title_id);

	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view,
			int position, long id) {
		// The title id is looked up by the clicked drawer position.
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}

	/**
	 * A pull to refresh goes back to page 1 and clears the list before loading.
	 */
	private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
        	Log.d(TAG, "onRefresh "+list_container.isRefreshing());
        	pageNumber = 1;
        	requestList(true);
        }
    }
}
