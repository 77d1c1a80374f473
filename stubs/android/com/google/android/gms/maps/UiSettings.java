// Stand-in for the Google Maps UiSettings: the switches the app sets have nothing to act on.
package com.google.android.gms.maps;

public class UiSettings {
	public void setCompassEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
