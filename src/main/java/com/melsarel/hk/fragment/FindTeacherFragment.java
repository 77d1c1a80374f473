/*
 * Displays a grid of teacher entries fetched from the server, narrowed to one of four categories,
 * with an optional banner ad above the grid. onCreateView binds the views and posts a request
 * carrying the app token. A successful reply is parsed element by element: entries go into
 * teacher_list and the banner goes into bannerAds. setupValues then wires the category buttons,
 * preselects manual_van, fills filtered_list and attaches the adapter. Tapping a category
 * recolours the buttons, rebuilds filtered_list in place and refreshes the grid. Tapping a cell
 * opens TeacherDetailActivity for that teacher.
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
import android.widget.ProgressBar;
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
import com.melsarel.hk.activity.TeacherDetailActivity;
import com.melsarel.hk.listener.BannerAdsOnClickListener;
import com.melsarel.hk.model.BannerAdsItem;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.TeacherDetail;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindTeacherFragment extends BasicFragment implements View.OnClickListener {

	private static String TAG = "FindTeacherFragment";

	TextView manual_van, auto_van, manual_car, auto_car;

	ImageView banner_ads;

	GridView teacher_gv;

	GridViewAdapter adapter;

	LayoutInflater inflater;

	Context context;

	/**
	 * Every parsed item whose view type is 6, in server order; it is the source that filterTeacher
	 * reads from.
	 */
	List<ListItem> teacher_list = new ArrayList<ListItem>();

	/**
	 * The subset of teacher_list matching the selected category; the adapter and the click
	 * listener both read this list.
	 */
	List<ListItem> filtered_list = new ArrayList<ListItem>();

	/**
	 * Holds the last view-type-1 item in the reply, or null, in which case the banner view is
	 * hidden.
	 */
	BannerAdsItem bannerAds;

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
		// Keeps this instance across configuration changes, so the fields survive; onCreateView
		// still rebuilds both lists and requests again.
		setRetainInstance(true);
		context = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_find_teacher, container,
				false);

		this.inflater = inflater;

		changeTitle(getString(R.string.find_teacher));

		// Fresh lists each time the view is created, so a repeated request does not append to
		// entries from an earlier view.
		teacher_list = new ArrayList<ListItem>();
		filtered_list = new ArrayList<ListItem>();
		AppsApplication.SendGAData("檢視頁面", "揀師傅目錄", null,context);
		fillLayout(view);
		// Runs after fillLayout because the response handler writes into the views bound there.
		requestList();

		return view;
	}

	private void fillLayout(View view) {

		teacher_gv = (GridView) view.findViewById(R.id.teacher_gv);
		manual_van = (TextView) view.findViewById(R.id.manual_van);
		auto_van = (TextView) view.findViewById(R.id.auto_van);
		manual_car = (TextView) view.findViewById(R.id.manual_car);
		auto_car = (TextView) view.findViewById(R.id.auto_car);
		banner_ads = (ImageView) view.findViewById(R.id.banner_ads);
	}

	/**
	 * Runs only after a reply has been parsed. The default category is highlighted directly
	 * instead of through changeTypeColor, because no click has happened yet. filterTeacher runs
	 * before the adapter is attached, so the first layout already shows manual_van entries.
	 */
	private void setupValues() {

		if (teacher_list != null) {

			Log.d(TAG, "Size  " + teacher_list.size());
			if (bannerAds != null) {
				banner_ads.setVisibility(View.VISIBLE);
				// With an empty URL the banner stays visible and clickable but no image is loaded
				// into it.
				if (bannerAds.image_url != null && bannerAds.image_url.length() > 0) {
					Picasso.with(context)
						.load(bannerAds.image_url)
						.fit().centerCrop()
						.into(banner_ads);
				}
				banner_ads.setOnClickListener(new BannerAdsOnClickListener(
						bannerAds.banner_action, context, bannerAds.id));
			} else {
				banner_ads.setVisibility(View.GONE);
			}
			manual_van.setOnClickListener(this);
			auto_van.setOnClickListener(this);
			manual_car.setOnClickListener(this);
			auto_car.setOnClickListener(this);
			manual_van.setBackgroundColor(getColor(R.color.type_bg_selected));
			manual_van.setTextColor(getColor(R.color.type_text_selected));
			filterTeacher("manual_van");

			adapter = new GridViewAdapter();
			teacher_gv.setAdapter(adapter);
			teacher_gv.setOnItemClickListener(new ItemClickListener());
		}
	}

	private void requestList() {

		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.school.example/teachers/listing/", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						String message = response;
						Log.d(TAG, "message  " + message);

						if (message != null && message.length() > 0) {

							// A reply that is a JSON array cannot be read as an ErrorMessage
							// object, so Gson throws and error stays null. Example: "[{...}]"
							// leads to convertJson, while an object with a non-empty "error" field
							// leads to a toast instead.
							ErrorMessage error = null;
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
						// Reached for empty, error and data replies alike, so the dialog opened in
						// requestList is always closed on a server reply.
						hideDialog();
					}

				}, new ErrorLog(TAG)) {

			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {

				Map<String, String> data = new HashMap<String, String>();

				// The token is the only form field sent in the POST body.
				data.put("token", Const.Token);

				return data;
			}
		};

		// Adding request to request queue
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Parses each array element independently, so one bad element is skipped without losing the
	 * rest. If the whole string is not a JSON array, nothing is added.
	 */
	private void convertJson(String json) {

		JSONArray jsonArray = null;

		try {
			jsonArray = new JSONArray(json);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jsonArray != null) {
			Log.d(TAG, "jsonArray.length()" + jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {

				ListItem item = null;

				try {
					// An element that is not an object fails this cast; the outer catch logs it
					// and item stays null.
					JSONObject obj = (JSONObject) jsonArray.get(i);

					try {
						// "item_type" names the model class to parse into; otherwise it is a teacher
						if (obj.has("item_type")) {
							// The class is resolved inside the model package, so item_type
							// "BannerAdsItem" gives com.melsarel.hk.model.BannerAdsItem.
							// asSubclass throws if the class does not extend ListItem, and that
							// error is caught below.
							Class<? extends ListItem> c = Class.forName(
									"com.melsarel.hk.model."
											+ obj.getString("item_type"),
									false, ListItem.class.getClassLoader())
									.asSubclass(ListItem.class);
							Log.d(TAG, "Class : " + i + obj.toString());
							Log.d(TAG, "Class c: " + c);
							item = new Gson().fromJson(
									obj.toString(), c);
						} else {
							item = new Gson().fromJson(
									obj.toString(), TeacherDetail.class);
						}
					} catch (Exception e) {
						Log.d(TAG, "Class error ");
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (item != null) {

					// view type 6: teacher
					if (item.getViewType() == 6) {

						teacher_list.add(item);
					}
					// view type 1: banner ad
					if (item.getViewType() == 1) {
						// Assumes every view-type-1 item is a BannerAdsItem; a later banner
						// replaces an earlier one.
						bannerAds = (BannerAdsItem) item;
					}
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switchType(id);

	}

	private void switchType(int id) {

		String type = "";
		// Maps a button id to the category string that filterTeacher compares with teacher_type.
		switch (id) {
		case R.id.manual_van:
			type = "manual_van";
			break;
		case R.id.auto_van:
			type = "auto_van";
			break;
		case R.id.manual_car:
			type = "manual_car";
			break;
		case R.id.auto_car:
			type = "auto_car";
			break;
		}
		// The filter must run before notifyDataSetChanged so the grid redraws from the new
		// contents.
		changeTypeColor(id);
		filterTeacher(type);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Resets all four buttons to the unselected colours, then highlights the tapped one. This
	 * relies on getView() being non-null, that is, on the fragment's view existing.
	 */
	private void changeTypeColor(int id) {

		manual_van.setBackgroundColor(getColor(R.color.type_bg));
		manual_van.setTextColor(getColor(R.color.select_page_bar_text));
		auto_van.setBackgroundColor(getColor(R.color.type_bg));
		auto_van.setTextColor(getColor(R.color.select_page_bar_text));
		manual_car.setBackgroundColor(getColor(R.color.type_bg));
		manual_car.setTextColor(getColor(R.color.select_page_bar_text));
		auto_car.setBackgroundColor(getColor(R.color.type_bg));
		auto_car.setTextColor(getColor(R.color.select_page_bar_text));
		getView().findViewById(id).setBackgroundColor(
				getColor(R.color.type_bg_selected));
		((TextView) getView().findViewById(id)).setTextColor(getColor(R.color.type_text_selected));
	}

	private void filterTeacher(String type) {

		// Cleared and refilled in place, so the adapter keeps reading the same list object.
		filtered_list.clear();

		for (ListItem item : teacher_list) {

			if (item.getViewType() == 6) {

				TeacherDetail Titem = (TeacherDetail) item;
				// The comparison ignores case, so a teacher_type of "Manual_Van" matches the
				// "manual_van" button.
				if (Titem.teacher_type.equalsIgnoreCase(type)) {
					filtered_list.add(item);
				}

			}
		}

	}

	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return filtered_list == null ? 0 : filtered_list.size();
		}

		@Override
		public Object getItem(int position) {

			return filtered_list == null ? null : filtered_list.get(position);

		}

		@Override
		public long getItemId(int position) {

			// A constant 0 is returned; clicks identify the item by position instead.
			return 0;
		}

		public class ViewHolder {

			public ImageView teacher_photo;
			public TextView no_likes;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_teacher, null);

				holder = new ViewHolder();

				holder.teacher_photo = (ImageView) convertView
						.findViewById(R.id.teacher_photo);
				holder.no_likes = (TextView) convertView
						.findViewById(R.id.no_likes);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TeacherDetail item = (TeacherDetail) filtered_list.get(position);

			String url = item.teacher_profile_pic_url;

			// Looked up on every call rather than kept in the ViewHolder.
			final ProgressBar progress_bar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);

			// The first cell's spinner is hidden at once. Other cells hide it only when Picasso
			// reports success, so after a failed load the spinner stays visible.
			if (position == 0) {
				progress_bar.setVisibility(View.GONE);
			}

			if (url != null && url.length() > 0) {

				Picasso.with(context)
				.load(url)
				.fit().centerCrop()
				.into(holder.teacher_photo, new Callback() {
					@Override 
					public void onSuccess() {  
						progress_bar.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
					}
				});
				
			} else {

				// Cancels any pending load into a recycled view, so a photo meant for an earlier
				// row cannot land in this one.
				Picasso.with(context).cancelRequest(holder.teacher_photo);
				holder.teacher_photo.setImageBitmap(null);
			}

			holder.no_likes.setText(Integer.toString(item.teacher_like_no));

			return convertView;

		}

	}

	public class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Resolves through the adapter's getItem, so position indexes filtered_list, not
			// teacher_list.
			TeacherDetail item = (TeacherDetail) parent
					.getItemAtPosition(position);

			Intent intent = new Intent(context, TeacherDetailActivity.class);
			// The detail screen receives the teacher id under the extra key "id".
			intent.putExtra("id", item.teacher_id);
			context.startActivity(intent);

		}
	}
}
