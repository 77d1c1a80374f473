/*
 * Lists shop categories from the server. onCreateView finds the views, then requestList posts the
 * token. On a reply that is not an error message, convertJson rebuilds items from the JSON array,
 * and setupValues binds a SimpleListAdapter and the click handlers. Tapping a row opens
 * ShopListFragment for that item's id. The add-shop button starts UploadActivity with the category
 * names and a name-to-id map built from items.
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
import android.widget.LinearLayout;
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
import com.melsarel.hk.activity.UploadActivity;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.CategoryItem;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCategoryListFragment extends BasicFragment {

	private static String TAG = "ShopCategoryListFragment";

	SimpleListAdapter adapter;

	ListView list_vw;

	/**
	 * Created in onCreateView and cleared and refilled by convertJson; the adapter and the
	 * add-shop handler both read it.
	 */
	List<ListItem> items;

	LinearLayout add_shop_btn;

	Context context;
	LayoutInflater inflater;

	public ShopCategoryListFragment() {
		super();
	}

	/**
	 * The chosen item's getId is passed to ShopListFragment, and the change is added to the back
	 * stack.
	 */
	private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListItem choosenItem = (ListItem) parent
					.getItemAtPosition(position);
			int type = choosenItem.getId();

			changeFragment(new ShopListFragment(type), true);
		}
	};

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
		context = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shop_category_list,
				container, false);
		this.inflater = inflater;

		changeTitle(getString(R.string.newbie_tips));

		// A fresh list for each new view, before the request that fills it.
		items = new ArrayList<ListItem>();

		fillLayout(view);

		// Runs after fillLayout, because setupValues, reached from the reply, uses list_vw and
		// add_shop_btn.
		requestList();

		AppsApplication.SendGAData("檢視頁面", "車手錦囊種類目錄", null, context);

		return view;
	}

	private void fillLayout(View view) {

		list_vw = (ListView) view.findViewById(R.id.list);
		add_shop_btn = (LinearLayout) view.findViewById(R.id.add_shop);

	}

	private void setupValues() {

		adapter = new SimpleListAdapter(context, items, 1);
		list_vw.setAdapter(adapter);
		list_vw.setOnItemClickListener(ItemClickListener);

		// The handler reads items when it is clicked, so it sees whatever the latest reply stored.
		add_shop_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, UploadActivity.class);
				intent.putExtra("TypeName", 5);
				intent.putExtra("PhotoNo", 2);
				HashMap<String, Integer> cat_map = new HashMap<String, Integer>();
				ArrayList<String> tempsItem = new ArrayList<String>();
				// Only view type 7 entries count, cast to CategoryItem. Names keep reply order in
				// the list, but duplicates collapse in the map: "A"(3) then "A"(5) gives list [A,
				// A] and map {A=5}.
				for (ListItem listItem : items) {
					
					if(listItem.getViewType() == 7){
						CategoryItem citem = (CategoryItem)listItem;
						tempsItem.add(citem.name);
						cat_map.put(citem.name, citem.id);
					}
				}
				intent.putExtra("ShopCategoryStringList", tempsItem);
				intent.putExtra("ShopCategoryList", cat_map);
				startActivity(intent);
			}
		});

	}

	private void requestList() {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.motorapp.example/shop_categories/listing/", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				String message = response;

				Log.d(TAG, "message  " + message);

				// A null or empty reply adds nothing and only hides the dialog.
				if (message != null && message.length() > 0) {
					ErrorMessage error = null;

					// A JSON array reply makes Gson throw when it is read as an ErrorMessage
					// object, leaving error null so the list is parsed.
					try {
						error = new Gson().fromJson(message, ErrorMessage.class);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (error != null && error.error != null
							&& error.error.length() != 0) {
						Toast.makeText(context, error.error, Toast.LENGTH_SHORT)
								.show();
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

				// Volley reads this when it builds the POST body, so it sends the token current at
				// send time.
				data.put("token", Const.Token);

				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	private void convertJson(String message) {
		// Clearing means a later reply replaces the rows instead of appending to them.
		if (items != null && items.size() > 0) {
			items.clear();
		}

		JSONArray jsonArray = null;

		try {
			// If parsing fails, jsonArray stays null, and setupValues still runs with the emptied
			// list.
			jsonArray = new JSONArray(message);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {

				ListItem t = null;

				try {
					JSONObject obj = (JSONObject) jsonArray.get(i);
					try {
						// An entry without item_type makes getString throw, so that entry is
						// skipped. An unknown name, or a class that is not a ListItem, is skipped
						// the same way.
						Class<? extends ListItem> c = Class.forName(
								"com.melsarel.hk.model."
										+ obj.getString("item_type"),
								false, ListItem.class.getClassLoader())
								.asSubclass(ListItem.class);
						Log.d(TAG, "Class : " + obj.toString());
						Log.d(TAG, "Class c: " + c);

						t = new Gson().fromJson(obj.toString(), c);
					} catch (Exception e) {
						Log.d(TAG, "Class error ");
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (t != null) {

					// Every parsed entry is kept whatever its view type; only the add-shop handler
					// filters by type.
					items.add(t);
				}
			}
		}
	}
}
