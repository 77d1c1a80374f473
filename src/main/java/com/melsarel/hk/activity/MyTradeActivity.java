/*
 * Fetches the user's own trade items with a POST that carries the session token and shows them in
 * a list. The reply is first tried as an ErrorMessage; a non-empty error is toasted, otherwise the
 * reply is parsed as an array of MyTradeItem and the adapter is set. A tap opens the detail screen
 * chosen from the item's item_type and passes its id under "id".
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
import com.melsarel.hk.model.MyTradeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's own market items. item_type names the item's model class and picks the detail screen.
 */
public class MyTradeActivity extends BasicActivity {
	private static final String TAG = "MyTradeActivity";
	Context context;
	ListView list;
	/**
	 * Filled once by the response; setupValues wraps this same list in the adapter.
	 */
	List<ListItem> items = new ArrayList<ListItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_trade);
		changeTitle(getString(R.string.selling_item));
		context = this;

		setupDrawerMenu();
		list = (ListView) findViewById(R.id.list);
		requestList();
	}

	private void setupValues() {
		list.setAdapter(new SimpleListAdapter(context, items, 1));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyTradeItem item = (MyTradeItem) parent.getItemAtPosition(position);
				// An item_type other than the three names leaves c null, so the tap does nothing.
				Class<?> c = null;
				if (item.item_type.equals("SecondCarItem"))
					c = SecondCarDetailActivity.class;
				else if (item.item_type.equals("SecondAccessory"))
					c = SecondAccessoryDetailActivity.class;
				else if (item.item_type.equals("SecondCarParkItem"))
					c = SecondCarParkDetailActivity.class;
				if (c != null) {
					Intent intent = new Intent(context, c);
					intent.putExtra("id", item.id);
					startActivity(intent);
				}
			}
		});
	}

	private void requestList() {
		// hideDialog runs at the end of onResponse whether or not the body was empty.
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.example/users/my_trades",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String message) {
						Log.d(TAG, "message  " + message);
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;
							try {
								// An array reply makes this throw; the catch leaves error null, so
								// control falls through to the array parse.
								error = new Gson().fromJson(message, ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error != null && error.error != null && error.error.length() != 0) {
								Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
							} else {
								try {
									// A parse failure here still reaches setupValues, which then
									// shows an empty list.
									items.addAll(Arrays.asList(new Gson().fromJson(message, MyTradeItem[].class)));
								} catch (Exception e) {
									e.printStackTrace();
								}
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

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		backToMain(this, menu_title_id[position]);
	}
}
