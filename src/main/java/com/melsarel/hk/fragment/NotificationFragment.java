/*
 * Shows one check box bound to a stored boolean preference and writes every change straight back
 * to it.
 */
package com.melsarel.hk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;

/**
 * Turns push notifications on or off through the "Notification_On" preference that
 * PushNotificationReceiver reads.
 */
public class NotificationFragment extends Fragment {

	public NotificationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification, container, false);
		CheckBox notification_on = (CheckBox) view.findViewById(R.id.notification_on);
		// A missing preference reads as true, so notifications start on. The box is set before the
		// listener is attached, so this first setChecked does not cause a write.
		notification_on.setChecked(AppsApplication.getPref().getBoolean("Notification_On", true));
		notification_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the new value is stored by the time the handler
				// returns.
				AppsApplication.getPref().edit().putBoolean("Notification_On", isChecked).commit();
			}
		});
		return view;
	}
}
