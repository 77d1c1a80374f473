/*
 * Puts a marker at the place given in the extras and zooms the camera to it at level 15,
 * forwarding the activity's lifecycle calls to the MapView, which needs them to draw and release
 * the map.
 */
package com.melsarel.hk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melsarel.hk.R;

/**
 * Shows the place at the "TargetLat"/"TargetLng" extras with a marker, the camera centred on it.
 */
public class DirectionActivity extends BasicActivity {
	MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_direction);
		changeTitle(getString(R.string.my_nearby));
		setupDrawerMenu();

		// A missing extra reads as -1, so without both extras the marker lands at (-1, -1).
		LatLng target = new LatLng(getIntent().getDoubleExtra("TargetLat", -1),
				getIntent().getDoubleExtra("TargetLng", -1));

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		// When getMap returns null the screen shows the map view with no marker and no camera
		// move.
		GoogleMap map = mapView.getMap();
		if (map != null) {
			map.addMarker(new MarkerOptions().position(target));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		// The MapView is torn down before super.onDestroy, the reverse of the order used in
		// onResume.
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		// Drawer picks leave this screen through backToMain rather than switching in place.
		backToMain(this, menu_title_id[position]);
	}
}
