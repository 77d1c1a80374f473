/*
 * Shows a list of information articles, loaded each time the view is created. onCreateView empties
 * items and POSTs the token. On success the response listener checks the body for an error
 * message, convertJson parses its flat JSON array into ListItems, and setupValues binds them to
 * the list. Tapping a row opens InformationDetailActivity with that row's id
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.InformationDetailActivity;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.InformationResource;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationListFragment extends BasicFragment {
	private static String TAG = "InformationListFragment";
	Context context;
	LayoutInflater inflater;
	ListView list_vw;
	SimpleListAdapter adapter;
	List<ListItem> items = new ArrayList<ListItem>();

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
		// the instance is retained across configuration changes, but onCreateView still
		// re-inflates the view and fetches the list each time
		this.setRetainInstance(true);
		context = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_information_list,
				container, false);

		changeTitle(getString(R.string.information_resource));
		this.inflater = inflater;
		// items is emptied before the request so a re-created view does not append a second copy
		// of the list
		items = new ArrayList<ListItem>();
		AppsApplication.SendGAData("檢視頁面", "實用資訊目錄", null, context);
		fillLayout(view);
		requestList();
		return view;
	}

	private void fillLayout(View view) {
		list_vw = (ListView) view.findViewById(R.id.list);

	}

	/**
	 * the click handler casts each tapped row to InformationResource, so it assumes every row
	 * convertJson produced is of that class
	 */
	private void setupValues() {
		if (items != null) {
			adapter = new SimpleListAdapter(context, items, 1);
			list_vw.setAdapter(adapter);
			list_vw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					InformationResource item = (InformationResource) parent.getItemAtPosition(position);
					Intent intent = new Intent(context,
							InformationDetailActivity.class);
					intent.putExtra("id", item.id);
					context.startActivity(intent);
				}
			});
		}
	}

	private void requestList() {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://server.example/articles/listing/",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String message = response;
						Log.d(TAG, "message  " + message);
						// a null or empty body skips parsing but still hides the dialog
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;
							// a JSON array body cannot bind to ErrorMessage, so Gson throws, error
							// stays null and the body is treated as data
							try {
								error = new Gson().fromJson(message,
										ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error == null || error.error == null
									|| error.error.length() == 0) {
								convertJson(message);
								setupValues();

							} else {
								Toast.makeText(context, error.error,
										Toast.LENGTH_SHORT).show();
							}
						}
						hideDialog();
					}
				}, new ErrorLog(TAG)

		) {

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
	 * expects one flat JSON array in which each object names its model class in item_type; an item
	 * whose class lookup or Gson binding fails is skipped, and a body that is not an array adds
	 * nothing
	 */
	private void convertJson(String json) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ListItem item = null;
				JSONObject obj = null;
				try {
					obj = (JSONObject) jsonArray.get(i);
					Class<?> c;
					try {
						// the model class is named by the item's "item_type" field
						c = Class.forName("com.melsarel.hk.model."
								+ obj.getString("item_type"));
						Log.d(TAG,"Class : "+obj.toString());
						Log.d(TAG,"Class c: "+c);
						item = (ListItem) new Gson().fromJson(obj.toString(), c);
					} catch (Exception e) {
						Log.d(TAG,"Class error ");
						e.printStackTrace();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (item != null)
					items.add(item);
			}
		}
	}
}
