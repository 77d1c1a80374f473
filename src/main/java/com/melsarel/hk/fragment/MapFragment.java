/*
 * Shows shop locations from a server listing as markers on a Google map, one shop type at a time.
 * onCreateView inflates the layout once and calls requestList, which posts the token and, unless
 * the reply is an error object, hands the JSON to AddMarkers. AddMarkers parses each element into
 * allList in the background. On the UI thread it then marks the data downloaded, sets up the map
 * and draws markers for shownType. Tapping a marker looks its item up in markerData by the id
 * stored as the snippet and opens ShopDetailActivity. The MapView gets its lifecycle calls
 * forwarded from this fragment.
 */
package com.melsarel.hk.fragment;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.ShopDetailActivity;
import com.melsarel.hk.activity.UploadActivity;
import com.melsarel.hk.model.DrivingGuide;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.ShopItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapFragment extends BasicGuideMapFragment {
	public MapView mapView;
	View fragmentView;
	private GoogleMap map;

	private boolean mapsSupported = true;
	/**
	 * Keyed by the item id as a string, the same string each marker carries as its snippet.
	 * map.clear() does not empty it, so entries from earlier filters stay, and an item with a
	 * repeated id overwrites the earlier one.
	 */
	private HashMap<String, ListItem> markerData = new HashMap<String, ListItem>();
	RelativeLayout overlay;
	LinearLayout add_location;
	AddMarkers addmarkers;
	Marker markerLocation;
	String shopAddress;
	List<ListItem> allList = new ArrayList<ListItem>();
	List<ListItem> filterList;
	/**
	 * Camera target, at zoom 11, used until the first location fix arrives.
	 */
	LatLng initial = new LatLng(22.34467, 114.1124);
	/**
	 * Guards filterItems: filterList only exists after setupValues has run, which happens after
	 * the download.
	 */
	private boolean downloaded = false;
	// the type the hub's button asked for, also before the data arrives
	private int shownType = 1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If MapsInitializer throws, mapsSupported becomes false. initializeMap then leaves map
		// null, and setupValues skips all map setup.
		if (map == null) {
			try {
				MapsInitializer.initialize(getActivity());
			} catch (Exception e) {
				mapsSupported = false;
			}
			if (mapView != null) {
				mapView.onCreate(savedInstanceState);
			}

			initializeMap();
		}

	}

	/**
	 * Finds the MapView through the activity's view tree, so the fragment's layout must already be
	 * attached. map may still be null here, and every later use of it checks for null.
	 */
	private void initializeMap() {
		if (map == null && mapsSupported) {
			mapView = (MapView) getActivity().findViewById(R.id.map);
			map = mapView.getMap();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView must get these lifecycle calls forwarded. mapView is assigned in fillLayout
		// during onCreateView, before any of them run.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fragmentView and the loaded lists across configuration
		// changes. onCreateView reuses them instead of inflating and downloading again.
		setRetainInstance(true);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (fragmentView != null) {
			ViewGroup parentViewGroup = (ViewGroup) fragmentView.getParent();
			if (parentViewGroup != null) {
				// Detaches the cached view from its old container, so the next onCreateView can
				// return the same fragmentView. Android throws IllegalStateException when a view
				// that already has a parent is added again.
				parentViewGroup.removeAllViews();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Only the first creation inflates, sends the analytics hit and starts the download; later
		// calls return the cached view.
		if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.fragment_map_view, container, false);

			fillLayout(fragmentView);

			requestList();

			AppsApplication.SendGAData("檢視頁面", "我的附近", null, context);

			downloaded = false;
		}
		return fragmentView;
	}

	private void fillLayout(View view) {
		add_location = (LinearLayout) view.findViewById(R.id.add_location);
		mapView = (MapView) view.findViewById(R.id.map);

		overlay = (RelativeLayout) view.findViewById(R.id.overlay);
	}

	/**
	 * Runs after each download finishes. It creates a new filterList, wires the add-location
	 * button to UploadActivity, and, when a map exists, enables the location layer, moves the
	 * camera, hides the overlay and installs the marker and location listeners.
	 */
	protected void setupValues() {
		filterList = new ArrayList<ListItem>();
		add_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UploadActivity.class);
				intent.putExtra("TypeName", 9);
				intent.putExtra("PhotoNo", 3);

				startActivity(intent);
			}
		});
		if (map != null) {
			map.setMyLocationEnabled(true);
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(true);

			// Animates to the fallback point at zoom 11 over 10 ms.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(initial, 11), 10, null);

			overlay.setVisibility(View.GONE);
			add_location.setVisibility(View.VISIBLE);
			map.setOnMarkerClickListener(new MarkerClickListener());

			// 100 pixels of bottom padding move the map's controls and camera centre up from the
			// bottom edge.
			map.setPadding(0, 0, 0, 100);

			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				// Per listener instance: only the first location fix zooms the camera to 15. Later
				// fixes leave the camera where the user put it.
				boolean first = true;

				@Override
				public void onMyLocationChange(Location location) {
					if (first) {
						LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
						first = false;
					}
				}
			});
		}
	}

	/**
	 * Parses the same array format as AddMarkers, but on the calling thread, and afterwards
	 * filters type 1 instead of shownType.
	 */
	private void convertJson(String json) {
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
						// "item_type" names the model class to deserialize into
						Class<?> c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"));
						Log.d(TAG, "Class : " + obj.toString());
						Log.d(TAG, "Class c: " + c);
						item = (ListItem) new Gson().fromJson(obj.toString(), c);
					} catch (Exception e) {
						Log.d(TAG, "Class error ");
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An element that is not an object, lacks item_type or names no model class leaves
				// item null and is skipped.
				if (item != null)
					if (allList != null)
						allList.add(item);
			}
		setupValues();
		downloaded = true;
		filterItems(1);
		hideDialog();
	}

	private static String TAG = "MapFragment";

	private void requestList() {
		showDialog();
		// The server answers either with an ErrorMessage object or with the JSON array of items.
		StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/shops/listing/1,2,3", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String message = response;
				Log.d(TAG, "message  " + message);

				// An empty or null reply only hides the dialog, so no markers are drawn.
				if (message != null && message.length() > 0) {
					ErrorMessage error = null;
					try {
						// An array reply does not parse as ErrorMessage: Gson throws, error stays
						// null, and the else branch starts AddMarkers.
						error = new Gson().fromJson(message, ErrorMessage.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (error != null && error.error != null && error.error.length() != 0) {
						hideDialog();
						Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
					} else {
						addmarkers = new AddMarkers(message);
						addmarkers.execute();
					}

				} else
					hideDialog();

			}
		}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();

				// The token goes in as a POST form field.
				data.put("token", Const.Token);

				return data;
			}

		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Always records the type, so a choice made before the download finishes is applied by
	 * onPostExecute. Example: allList has shop types 1, 2, 1 and type is 1, so filterList gets two
	 * items and map.clear() removes the old markers before the two new ones are drawn.
	 */
	public void filterItems(int type) {
		shownType = type;
		if (downloaded) {
			filterList.clear();
			for (ListItem item : allList) {
				ShopItem temp = (ShopItem) item;
				if (temp.shop_type == type)
					filterList.add(temp);
			}
			if (map != null) {
				map.clear();
				setupMarkers(filterList);
			}
		}
	}

	/**
	 * Items with view type 5 are ShopItems; they get an icon by shop_type, where types 1, 2 and 3
	 * choose a drawable and any other type keeps the default marker. Items with view type 2 are
	 * DrivingGuides and always use the default marker.
	 */
	protected void setupMarkers(List<ListItem> items) {
		for (ListItem item : items) {
			double lat = -1;
			double lng = -1;
			int id = -1;
			int drawableId = -1;
			String name = "";
			if (item.getViewType() == 5) {
				ShopItem tempitem = (ShopItem) item;
				lat = tempitem.loc_lat;
				lng = tempitem.loc_lng;
				id = tempitem.id;
				name = tempitem.shop_name;
				switch (tempitem.shop_type) {
				case 1:
					drawableId = R.drawable.oil_station_mark;
					break;
				case 2:
					drawableId = R.drawable.car_park_mark;
					break;
				case 3:
					drawableId = R.drawable.toilet_mark;
					break;
				}
			}
			if (item.getViewType() == 2) {
				DrivingGuide tempitem = (DrivingGuide) item;
				lat = tempitem.loc_lat;
				lng = tempitem.loc_lng;
				id = tempitem.id;
				name = tempitem.guide_name;
			}

			LatLng position = new LatLng(lat, lng);
			markerData.put(Integer.toString(id), item);
			MarkerOptions markerOp = new MarkerOptions();
			markerOp.position(position);
			markerOp.title(name);
			// The id kept in the snippet is how MarkerClickListener finds the item in markerData.
			markerOp.snippet(Integer.toString(id));
			if (drawableId != -1) {
				BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(drawableId);
				markerOp.icon(icon);
			}
			map.addMarker(markerOp);
		}
	}

	/**
	 * Moves the JSON parsing off the UI thread. onPostExecute then runs on the UI thread, where
	 * the map and views may be touched.
	 */
	private class AddMarkers extends AsyncTask<Void, Void, Void> {
		private boolean cancelled = false;
		private String json = "";

		public AddMarkers(String json) {
			this.json = json;
		}

		@Override
		protected void onCancelled() {
			cancelled = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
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
							Class<?> c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"));
							Log.d(TAG, "Class : " + obj.toString());
							Log.d(TAG, "Class c: " + c);
							item = (ListItem) new Gson().fromJson(obj.toString(), c);
						} catch (Exception e) {
							Log.d(TAG, "Class error ");
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (item != null)
						if (allList != null)
							allList.add(item);
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// downloaded must be true and setupValues must have created filterList before
			// filterItems runs, or filterItems would only store the type.
			downloaded = true;
			setupValues();
			filterItems(shownType);
			hideDialog();
		}
	}

	/**
	 * Returns the address lines of the first geocoder match joined with no separator, or null. It
	 * returns null when both coordinates are 0, and also when the lookup throws, including when it
	 * finds no match (get(0) on an empty list). The geocoder lookup blocks the calling thread.
	 */
	public String getAddress(double lat, double lng) {
		String s = null;
		try {
			Geocoder geocoder = new Geocoder(context);
			if (lat != 0 || lng != 0) {
				List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
				s = "";
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
					s += addresses.get(0).getAddressLine(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}

	public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker marker) {
			ListItem item = markerData.get(marker.getSnippet());
			Intent intent = new Intent(context, ShopDetailActivity.class);
			intent.putExtra("id", item.getId());
			startActivity(intent);
			// Returning true consumes the tap, so the map does not also show the default info
			// window or move the camera.
			return true;
		}

	}

	/**
	 * Binds one shop type to a button, so clicking it redraws the map with only that type.
	 */
	public class FilterButtonOnclick implements View.OnClickListener {
		int type;

		public FilterButtonOnclick(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			filterItems(type);
		}

	}

	/**
	 * Re-centres the camera at zoom 15 on every fix, unlike the first-fix-only listener that
	 * setupValues installs.
	 */
	private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
		@Override
		public void onMyLocationChange(Location location) {
			LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
			if (map != null) {
				// Move the camera to the user's location and zoom in
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15.0f));
			}
		}
	};
}
