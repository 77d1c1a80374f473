/*
 * Shows a map in one of two modes, chosen by the boolean "changeLatLng" extra. In browse mode it
 * posts for a shop listing, an AddMarkers task parses the JSON array into allList off the main
 * thread, and its completion wires the three filter buttons and draws type-1 markers; tapping a
 * marker opens the shop detail for the id stored in the marker's snippet. In pick mode no request
 * is made: a draggable marker is placed, its reverse-geocoded address is shown, and OK returns the
 * marker's position and address to the caller. In both modes the first location fix moves the
 * camera to the device at zoom 15.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.model.DrivingGuide;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.ShopItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapViewActivity extends BasicActivity {
    private static String TAG = "MapViewActivity";
    private GoogleMap map;
    private boolean changeLatLng = false;
    /**
     * Keyed by the item id as a string, which is also each marker's snippet; setupMarkers fills it
     * and the click listener and info window read it. map.clear does not empty it, so entries from
     * earlier filters stay.
     */
    private HashMap<String, ListItem> markerData = new HashMap<String, ListItem>();
    LinearLayout oil_station;
    LinearLayout car_park;
    LinearLayout toilet;
    LinearLayout add_location;
    /**
     * Filled by AddMarkers on a background thread and read on the main thread by filterItems once
     * the task has finished.
     */
    List<ListItem> allList = new ArrayList<ListItem>();
    List<ListItem> filterList;
    Context context;
    RelativeLayout change_loc_btn_rl;
    TextView address;

    String shopAddress;
    AddMarkers addmarkers;
    Marker markerLocation;
    /**
     * Starting camera target and the starting position of the pick-mode marker.
     */
    LatLng initial = new LatLng(22.34467, 114.11240);

    // Recentres the camera on every location update
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
            }
        }
    };


    @Override
    public void onDestroy() {
        if (addmarkers != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the filter
            // buttons and markers are not set up on a destroyed activity.
            addmarkers.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);
        changeTitle(getString(R.string.my_nearby));

        context = this;

        changeLatLng = getIntent().getBooleanExtra("changeLatLng", false);

        fillLayout();

        // Pick mode skips the listing request and the analytics event and builds the map straight
        // away.
        if (changeLatLng) {
            setupValues();
        } else {
            //Data
            requestList();

            //GA
            AppsApplication.SendGAData("檢視頁面", "我的附近", null, context);
        }
    }

    private void fillLayout() {
        setupDrawerMenu();
        oil_station = (LinearLayout) findViewById(R.id.oil_station);
        car_park = (LinearLayout) findViewById(R.id.car_park);
        toilet = (LinearLayout) findViewById(R.id.toilet);
        add_location = (LinearLayout) findViewById(R.id.add_location);

        change_loc_btn_rl = (RelativeLayout) findViewById(R.id.change_loc_btn_rl);
        address = (TextView) findViewById(R.id.address);

        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

    }

    protected void setupValues() {
        filterList = new ArrayList<ListItem>();

        // Set in both modes, though pick mode hides this button further down.
        add_location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MapViewActivity.this, UploadActivity.class);
                intent.putExtra("TypeName", 9);
                intent.putExtra("PhotoNo", 3);
                startActivity(intent);
            }
        });

        // All map setup, including the pick-mode marker and buttons, is skipped when the map could
        // not be obtained.
        if (map != null) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);

            LinearLayout button_ll = (LinearLayout) findViewById(R.id.button_ll);

            // Zooms to level 11 at the starting point over 10 ms before any location fix arrives.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(initial, 11), 10, null);

            if (changeLatLng) {
                add_location.setVisibility(View.GONE);
                button_ll.setVisibility(View.GONE);

                change_loc_btn_rl.setVisibility(View.VISIBLE);

                findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // markerLocation is created later in this same call, before the button can
                        // be pressed; shopAddress may be null when geocoding failed.
                        intent.putExtra("changeLat", markerLocation.getPosition().latitude);
                        intent.putExtra("changeLng", markerLocation.getPosition().longitude);
                        intent.putExtra("changeAddress", shopAddress);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

                // Draggable, and starts at the initial point with its drag hint shown until a drag
                // begins.
                markerLocation = map.addMarker(new MarkerOptions().position(initial)
                        .draggable(true).title(getResources().getString(R.string.map_view_drag_info)));
                markerLocation.showInfoWindow();

                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

                    @Override
                    public void onMarkerDragStart(Marker arg0) {
                        markerLocation.hideInfoWindow();

                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        if (marker != null) {
                            address.setVisibility(View.VISIBLE);
                            markerLocation.setPosition(marker.getPosition());
                            // Each drop geocodes the new position and shows the result after the
                            // address label text.
                            shopAddress = getAddress(marker.getPosition().latitude, marker.getPosition().longitude);
                            address.setText(getResources().getString(R.string.address) + shopAddress);
                            address.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onMarkerDrag(Marker arg0) {
                    }
                });

                // Gives the starting position an address before any drag or location fix.
                shopAddress = getAddress(markerLocation.getPosition().latitude, markerLocation.getPosition().longitude);
                address.setText(getResources().getString(R.string.address) + shopAddress);
            } else {
                add_location.setVisibility(View.VISIBLE);
                change_loc_btn_rl.setVisibility(View.GONE);
                button_ll.setVisibility(View.VISIBLE);
                address.setVisibility(View.GONE);

                // Only browse-mode markers open a detail screen when tapped.
                map.setOnMarkerClickListener(new MarkerClickListener());
            }
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                // Only the first fix moves the camera; later fixes leave the view alone.
                boolean first = true;

                @Override
                public void onMyLocationChange(Location location) {

                    if (first) {
                        LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));

                        if (changeLatLng) {
                            address.setVisibility(View.VISIBLE);
                            // In pick mode that first fix also moves the marker to the device and
                            // re-geocodes its address.
                            markerLocation.setPosition(myLocation);
                            shopAddress = getAddress(location.getLatitude(), location.getLongitude());
                            address.setText(getResources().getString(R.string.address) + shopAddress);
                        }

                        first = false;
                    }
                }
            });
        }
    }

    /**
     * Posts the token as a form field; a non-error body starts AddMarkers on the raw text and then
     * calls setupValues at once, so the map is configured before parsing ends and markers only
     * appear when the task completes.
     */
    private void requestList() {
        showDialog();
        StringRequest req = new StringRequest(Request.Method.POST,
                "https://app.drivehub.example/shops/listing/1,2,3",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String message) {
                        Log.d(TAG, "message  " + message);
                        if (message != null && message.length() > 0) {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                error = gson.fromJson(message, ErrorMessage.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Same test as the error object check: for example {"error":"x"} shows
                            // the toast "x", while a listing array that does not parse as
                            // ErrorMessage throws, is caught, and is treated as success.
                            if (error == null || error.error == null || error.error.length() == 0) {
                                addmarkers = new AddMarkers(message);
                                addmarkers.execute();

                                setupValues();
                            } else {
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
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
        AppsApplication.getInstance()
                .addToRequestQueue(req);
    }

    /**
     * Parses the listing into allList on the calling thread. Each element's "item_type" names a
     * class in the model package, for example "ShopItem" gives com.melsarel.hk.model.ShopItem,
     * which Gson then fills from that element; an element that fails either step is skipped.
     */
    private void convertJson(String message) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ListItem item = null;
                try {
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    Class c = null;
                    try {
                        c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"));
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
                if (item != null) {
                    allList.add(item);
                }
            }
        }
    }

    /**
     * Casts every item in allList to ShopItem, so the list must hold only shops. For example, type
     * 2 keeps the items with shop_type 2, clears every marker and redraws only those.
     */
    private void filterItems(int type) {
        filterList.clear();
        for (ListItem item : allList) {
            ShopItem temp = (ShopItem) item;
            if (temp.shop_type == type) {
                filterList.add(temp);
            }
        }
        map.clear();
        setupMarkers(filterList);
    }

    /**
     * View type 5 is read as a ShopItem with an icon chosen by shop_type 1 to 3; view type 2 is
     * read as a DrivingGuide with the default icon. Any other type keeps lat, lng and id at -1, so
     * it is drawn at (-1, -1) under key "-1". A repeated id replaces the earlier markerData entry.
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
            // The id in the snippet is how the click listener and info window find the item again.
            markerOp.snippet(Integer.toString(id));
            // Still -1 for guides and for shop types outside 1 to 3, which leaves the default
            // marker icon.
            if (drawableId != -1) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(drawableId);
                markerOp.icon(icon);
            }
            map.addMarker(markerOp);
        }
    }

    /**
     * Returns null when both coordinates are exactly 0.0, since geocoding is skipped, or when any
     * exception occurs, including an empty result list where get(0) throws. Otherwise it joins
     * every line of the first result with no separator, so lines "A" and "B" give "AB".
     */
    public String getAddress(double Lat, double Lon) {
        String address = null;
        try {
            Geocoder gCoder = new Geocoder(this);

            if (Lat != 0.0 || Lon != 0.0) {
                List<Address> list = gCoder.getFromLocation(Lat, Lon, 1);
                address = "";
                for (int i = 0; i <= list.get(0).getMaxAddressLineIndex(); i++) {
                    address += list.get(0).getAddressLine(i);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            address = null;
        }
        return address;
    }

    protected void switchFragment(int title_id) {
        backToMain(this, title_id);
    }

    @Override
    protected void drawerItemClickAction(AdapterView<?> parent, View view, final int position, long id) {
        mDrawerLayout.closeDrawer(menu_drawer);
        switchFragment(menu_title_id[position]);
    }

    /**
     * Holds the shop type its button filters on.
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
     * Returning null from getInfoWindow keeps the map's default frame and fills it with
     * getInfoContents, which casts the marker's item to ShopItem and loads its type icon into the
     * image, scaled to fit within 300 by 300.
     */
    private class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker arg0) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            ShopItem tempitem = (ShopItem) markerData.get(marker.getSnippet());
            View v = getLayoutInflater().inflate(R.layout.item_mapview_marker, null);

            ImageView image = (ImageView) v.findViewById(R.id.image);
            int id = -1;
            switch (tempitem.shop_type) {
                case 1:
                    id = R.drawable.oil_station_mark;
                    break;
                case 2:
                    id = R.drawable.car_park_mark;
                    break;
                case 3:
                    id = R.drawable.toilet_mark;
                    break;
            }
            if (id != -1) {
                Picasso.with(context).load(id).resize(300, 300).centerInside().into(image);
            }
            return v;
        }
    }

    /**
     * Opens the shop detail for the item found by the marker's snippet; returning true stops the
     * map's default reaction to the tap.
     */
    public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {
            ListItem item = markerData.get(marker.getSnippet());
            Intent intent = new Intent(MapViewActivity.this, ShopDetailActivity.class);
            intent.putExtra("id", item.getId());
            startActivity(intent);
            return true;
        }
    }


    /**
     * Parses the listing off the main thread with the same per-element rules as convertJson, then
     * wires the filters on the main thread.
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
        protected Void doInBackground(Void... arg0) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ListItem item = null;
                    try {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        Class c = null;
                        try {
                            c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"));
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
                    // cancelled is set by onCancelled; when it is true the item is not added and
                    // the loop returns.
                    if (item != null && allList != null && !cancelled) {
                        allList.add(item);
                    }

                    if (cancelled) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Buttons 1, 2 and 3 filter on the matching shop_type.
            oil_station.setOnClickListener(new FilterButtonOnclick(1));
            car_park.setOnClickListener(new FilterButtonOnclick(2));
            toilet.setOnClickListener(new FilterButtonOnclick(3));

            // Shows type-1 markers as the initial view.
            filterItems(1);
        }

    }

}
