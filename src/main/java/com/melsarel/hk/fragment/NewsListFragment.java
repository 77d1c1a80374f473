/*
 * Loads the news list once per created view and opens a news item's detail screen when a row is
 * tapped. requestList shows a progress dialog and posts the token. A body that is not an error
 * message goes through convertJson, which appends typed items to items. setupValues then attaches
 * a new adapter and the click handler to the ListView. The dialog is hidden when any answer
 * arrives, including an error message.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.NewsDetailActivity;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListFragment extends BasicFragment {
	private static String TAG = "NewsListFragment";
	Context context;
	ListView list_vw;
	LayoutInflater inflater;
	/**
	 * Holds the rows built from the last response. onCreateView replaces it with an empty list, so
	 * a recreated view does not show items twice.
	 */
	List<ListItem> items=new ArrayList<ListItem>();
	SimpleListAdapter adapter;

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// Taken from getActivity() here and again from onAttach, so toasts and intents have a
		// context.
		context = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_list, container,
				false);

		this.changeTitle(this.getString(R.string.news));

		this.inflater = inflater;
items=new ArrayList<ListItem>();
		// Send page view to GA
		AppsApplication.SendGAData("檢視頁面", "NEWS目錄", null, context);
		// init layout
		fillLayout(view);
		requestList();
		return view;
	}

	private void fillLayout(View view) {
	
		list_vw = (ListView) view.findViewById(R.id.list);
		

	}

	private void setupValues() {
		// Called only after a parsed, non-error response, so the adapter is created with items
		// already filled. An empty array still gives an empty adapter.
		if (items != null) {
			adapter = new SimpleListAdapter(context, items,1);
			list_vw.setAdapter(adapter);

			list_vw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {

					// The tapped row's id is passed to NewsDetailActivity under the extra key
					// "id".
					ListItem item = (ListItem) adapterView
							.getItemAtPosition(position);

					Intent intent = new Intent(context,
							NewsDetailActivity.class);
					intent.putExtra("id", item.getId());

					context.startActivity(intent);
				}
			});
		}

	}

	private void requestList() {

		showDialog();
		// newsList request
		StringRequest req = new StringRequest(Method.POST,
				"https://app.sample.example/news/listing/",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String message) {

						Log.d(TAG, "message  " + message);
						// An empty or null body only hides the dialog, and the list is left
						// without an adapter.
						if (message != null && message.length() > 0) {
							ErrorMessage errorMessage = null;
							try {
								errorMessage = new Gson().fromJson(message,
										ErrorMessage.class);

							} catch (Exception e) {
								e.printStackTrace();
							}
							// A body that parses as an ErrorMessage with a non-empty error is
							// shown as a toast instead of a list. A list body either fails that
							// parse or leaves error empty, so it falls through to convertJson.
							if (errorMessage != null
									&& errorMessage.error != null
									&& errorMessage.error.length() != 0) {
								Toast.makeText(context, errorMessage.error,
										Toast.LENGTH_SHORT).show();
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
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", Const.Token);

				return params;
			}
		};

		AppsApplication.getInstance().addToRequestQueue(req);
	}

	private void convertJson(String respond) {
		// Date fields in the items are parsed with the yyyy-MM-dd pattern.
		Gson gson = new GsonBuilder()
		   .setDateFormat("yyyy-MM-dd")
		   .create();
		JSONArray ja = null;
		JSONObject jo;
		try {
			ja = new JSONArray(respond);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				ListItem item = null;
				try {
					jo = (JSONObject) ja.get(i);

					try {

						// item_type names a class in the model package, which is loaded without
						// static initialisation. Only ListItem subtypes are kept. Any failure
						// skips that element, and the later elements are still read.
						Class c = Class.forName("com.melsarel.hk.model."
								+ jo.getString("item_type"), false,
								ListItem.class.getClassLoader());
						Log.d(TAG, "Class : " + jo.toString());
						Log.d(TAG, "Class c: " + c);
						if (ListItem.class.isAssignableFrom(c)) {
							item = (ListItem) gson.fromJson(jo.toString(), c);
						}

					} catch (Exception e) {
						Log.d(TAG, "Class error ");
						e.printStackTrace();

					}

				} catch (Exception e) {
					e.printStackTrace();

				}
				if (item != null) {
					items.add(item);
				}
			}

		}

	}
}
