// Stand-in for the Google Maps Marker: keeps what it was added with, in public fields a test can read.
package com.google.android.gms.maps.model;

public class Marker {
	public LatLng position;
	public final String title;
	public final String snippet;
	public final BitmapDescriptor icon;
	public final boolean draggable;
	public boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}
}
