/*
 * Fetches the listing for one shop type, the type number ending the request path, and shows it in
 * a list. Each array element becomes the ListItem subclass named by its "item_type" field, so
 * different kinds share one list. Only rows whose view type is 5 react to taps, opening
 * ShopDetailActivity with the row's id.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the places of one shop type ("TypeName": 1 oil station, 2 car park, 3 toilet); a tap opens
 * the shop.
 */
public class NearByListActivity extends BasicActivity {
	private static final String TAG = "NearByListActivity";
	Context context;
	int typeName;
	ListView list;
	List<ListItem> items = new ArrayList<ListItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_by_list);
		changeTitle(getString(R.string.my_nearby));
		context = this;
		// -1 when the extra is missing, and it still goes into the request path as-is.
		typeName = getIntent().getIntExtra("TypeName", -1);

		setupDrawerMenu();
		list = (ListView) findViewById(R.id.list);
		requestList();
	}

	private void setupValues() {
		list.setAdapter(new SimpleListAdapter(context, items, 1));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListItem item = (ListItem) parent.getItemAtPosition(position);
				// Rows of any other view type ignore taps.
				if (item.getViewType() == 5) {
					Intent intent = new Intent(context, ShopDetailActivity.class);
					intent.putExtra("id", item.getId());
					startActivity(intent);
				}
			}
		});
	}

	private void requestList() {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.example/shops/listing/" + typeName,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String message) {
						Log.d(TAG, "message  " + message);
						// A null or empty body skips both parsing and setupValues, so the list
						// gets no adapter.
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;
							try {
								// An array reply makes this throw; the catch leaves error null, so
								// the listing is parsed below.
								error = new Gson().fromJson(message, ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error != null && error.error != null && error.error.length() != 0) {
								Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
							} else {
								convertJson(message);
								setupValues();
							}
						}
						hideDialog();
					}
				}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", Const.Token);
				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Appends to items one element at a time; a failing element (unknown item_type, a class that
	 * is not a ListItem, bad JSON) is skipped alone, while a reply that is not a JSON array adds
	 * nothing.
	 */
	private void convertJson(String json) {
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				try {
					// the model class is chosen by the item's "item_type" field, as in ShopListFragment
					Class<? extends ListItem> c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"),
							false, ListItem.class.getClassLoader()).asSubclass(ListItem.class);
					items.add(new Gson().fromJson(obj.toString(), c));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		backToMain(this, menu_title_id[position]);
	}
}
