// Stand-in for the Google Maps SupportMapFragment (old getMap() API): a support-v4 Fragment for
// <fragment android:name=...> whose view is a plain coloured view; it owns one GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xFFE5E3DF);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
