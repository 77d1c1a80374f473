/*
 * Shows a grid of second-hand listings from the server, with an optional banner ad above it.
 * onCreateView finds the grid and banner, then getList posts the saved token through Volley. On a
 * reply that is not an error message, convertJson turns each JSON array entry into a ListItem:
 * view type 4 entries go into items, and a view type 1 entry becomes bannerAds. setupValues then
 * binds the banner and a grid adapter that reads items by position. Tapping a cell opens
 * SecondHandDetailActivity with that listing's id.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.SecondHandDetailActivity;
import com.melsarel.hk.listener.BannerAdsOnClickListener;
import com.melsarel.hk.model.BannerAdsItem;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.SecondHand;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondHandListFragment extends BasicFragment {

	private static String TAG = "SecondHandListFragment";

	/**
	 * Holds only view type 4 entries; convertJson appends to it, and the adapter and click handler
	 * read it by position.
	 */
	List<ListItem> items = new ArrayList<ListItem>();

	/**
	 * Kept so the adapter's getView can inflate grid cells outside onCreateView.
	 */
	LayoutInflater inflater;
	/**
	 * Set from the last view type 1 entry in a reply; while it is null the banner view is hidden.
	 */
	BannerAdsItem bannerAds;

	/**
	 * Set in onAttach and again in onCreate from getActivity; used for Picasso, toasts and
	 * intents.
	 */
	Context context;

	GridView grid;

	ImageView banner_ads;

	public SecondHandListFragment() {
		super();
	}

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
		// The fragment object and its fields survive configuration changes, but onCreateView still
		// runs again, so the list is fetched again each time.
		setRetainInstance(true);
		context = this.getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_second_hand_list,
				container, false);
		this.inflater = inflater;

		changeTitle(getString(R.string.p_choice));

		// A fresh list per view creation, so the refetch that follows appends to an empty list
		// instead of duplicating earlier entries.
		items = new ArrayList<ListItem>();

		AppsApplication.SendGAData("檢視頁面", "靚車盤目錄", null, context);

		// Must run before getList, because setupValues, reached from the reply, uses grid and
		// banner_ads.
		fillLayout(view);

		getList();

		return view;
	}

	private void fillLayout(View view) {
		grid = (GridView) view.findViewById(R.id.list);

		banner_ads = (ImageView) view.findViewById(R.id.banner_ads);

	}

	private void setupValues() {
		if (items != null) {
			// The banner is shown whenever a banner item arrived, but an image is loaded only when
			// its URL is non-empty; the click listener gets the item's action and id either way.
			if (bannerAds != null) {
				banner_ads.setVisibility(View.VISIBLE);

				if (bannerAds.image_url != null
						&& bannerAds.image_url.length() > 0) {
					Picasso.with(context).load(bannerAds.image_url).fit()
							.centerCrop().into(banner_ads);
				}
				banner_ads.setOnClickListener(new BannerAdsOnClickListener(
						bannerAds.banner_action, context, bannerAds.id));
			} else {
				banner_ads.setVisibility(View.GONE);
			}

			// Built again on every reply; it reads the items field at draw time rather than
			// holding its own copy.
			grid.setAdapter(new GridViewAdapter());

			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The cast assumes every entry kept in items is a SecondHand;
					// getItemAtPosition returns items.get(position) through the adapter.
					SecondHand shopItem = (SecondHand) parent
							.getItemAtPosition(position);
					int itemId = shopItem.id;

					Intent intent = new Intent(context,
							SecondHandDetailActivity.class);
					intent.putExtra("id", itemId);
					startActivity(intent);
				}
			});

		}
	}

	private void getList() {
		// Shown before queuing and hidden at the end of onResponse, including when the reply is an
		// error message.
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.motorapp.example/trades/listing/", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				String message = response;

				Log.d(TAG, "message  " + message);

				// A null or empty reply adds nothing and only hides the dialog.
				if (message != null && message.length() > 0) {
					ErrorMessage error = null;

					// A JSON array reply makes Gson throw when it is read as an ErrorMessage
					// object, which leaves error null so the list branch runs.
					try {
						error = new Gson().fromJson(message, ErrorMessage.class);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Only a non-empty error string counts as a failure and is shown as a toast.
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

				data.put("token", Const.Token);

				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	private void convertJson(String message) {
		JSONArray jsonArray = null;
		// If parsing fails, jsonArray stays null and nothing is added, but setupValues still runs
		// with the existing items.
		try {
			jsonArray = new JSONArray(message);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ListItem t = null;

				try {
					// A non-object entry throws ClassCastException; the outer catch skips it and t
					// stays null.
					JSONObject obj = (JSONObject) jsonArray.get(i);
					try {
						if (obj.has("item_type")) {
							// item_type is a simple class name in the model package, for example
							// "BannerAdsItem" becomes com.melsarel.hk.model.BannerAdsItem. An
							// unknown name, or a class that is not a ListItem, throws and the
							// entry is skipped.
							Class<? extends ListItem> c = Class.forName(
									"com.melsarel.hk.model."
											+ obj.getString("item_type"),
									false, ListItem.class.getClassLoader())
									.asSubclass(ListItem.class);
							Log.d(TAG, "Class : " + obj.toString());
							Log.d(TAG, "Class c: " + c);
							t = new Gson().fromJson(obj.toString(),
									c);
						} else {
							// entries without an item_type are second-hand items
							Log.d(TAG, "Class : " + i + obj.toString());
							SecondHand tempItem = new Gson().fromJson(
									obj.toString(), SecondHand.class);
							Log.d(TAG, "temp " + i + tempItem);
							t = tempItem;
						}
					} catch (Exception e) {
						Log.d(TAG, "Class error ");
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (t != null) {
					Log.d(TAG, "item.getViewType() " + t.getViewType());
					Log.d(TAG, " Const.TeacherDetail 4");
					// Only view types 4 and 1 are kept and all others are dropped; a later type 1
					// entry replaces an earlier banner.
					if (t.getViewType() == 4) {
						items.add(t);
					} else if (t.getViewType() == 1) {
						bannerAds = (BannerAdsItem) t;
					}
				}
			}
		}
	}

	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Always 0; item clicks use the position, not this id.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			final ViewHolder holder;
			// Recycled cells reuse the ViewHolder stored in the tag instead of looking up their
			// children again.
			if (view == null) {
				view = inflater.inflate(R.layout.item_second_hand, null);
				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.price = (TextView) view.findViewById(R.id.price);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			SecondHand shopItem = (SecondHand) items.get(position);
			String image_url = shopItem.icon_url;
			if (image_url != null && image_url.length() > 0) {
				Picasso.with(context).load(image_url).fit().centerCrop()
						.into(holder.image);
			} else {
				// Cancels any pending load on a recycled cell, so an earlier row's picture cannot
				// land after the image is cleared.
				Picasso.with(context).cancelRequest(holder.image);
				holder.image.setImageBitmap(null);
			}
			holder.name.setText(shopItem.name);
			// price is an int shown with a dollar prefix; 12000 becomes "$12000".
			holder.price.setText("$" + Integer.toString(shopItem.price));

			// Selected state is what lets a marquee-ellipsized TextView scroll.
			holder.name.setSelected(true);
			holder.price.setSelected(true);

			return view;
		}

		public class ViewHolder {
			public ImageView image;
			public TextView name;

			public TextView price;
		}
	}
}
