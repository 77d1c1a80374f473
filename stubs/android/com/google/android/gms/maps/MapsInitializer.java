// Stand-in for the Google Maps MapsInitializer: there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
	public static void initialize(Context context) {
	}
}
