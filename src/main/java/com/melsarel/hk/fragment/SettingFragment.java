/*
 * Settings screen whose rows open terms, profile settings, contact dialogs or the notification
 * fragment, and whose logout row signs the user out. onCreateView wires the row clicks in
 * fillLayout, then setupValues opens the "Token_SP" preferences that logout later edits. Logout
 * clears the stored and in-memory token, closes an open Facebook session, starts
 * SplashLoginActivity and finishes the host activity. A long press on a hidden right area makes a
 * hidden left area visible.
 */
package com.melsarel.hk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.SplashLoginActivity;
import com.melsarel.hk.activity.ContactUsDialog;
import com.melsarel.hk.activity.ProfileSettingActivity;
import com.melsarel.hk.activity.TermsDialog;

public class SettingFragment extends BasicFragment implements View.OnClickListener {

	private static String TAG = "SettingFragment";

	LayoutInflater inflater;
	Context context;

	/**
	 * Opened in setupValues; the logout branch relies on onCreateView having run first.
	 */
	SharedPreferences sharedPreferences;

	FrameLayout hidden_right_btn;
	FrameLayout hidden_left_btn;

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
		// Keeps this instance across configuration changes; the view and its listeners are still
		// rebuilt in onCreateView.
		setRetainInstance(true);
		context = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);

		this.inflater = inflater;

		fillLayout(view);

		setupValues();

		return view;
	}

	private void fillLayout(View view) {

		view.findViewById(R.id.user_agreement).setOnClickListener(this);
		view.findViewById(R.id.notification).setOnClickListener(this);
		view.findViewById(R.id.user_setting).setOnClickListener(this);
		view.findViewById(R.id.contact_us).setOnClickListener(this);
		view.findViewById(R.id.ads_request).setOnClickListener(this);
		view.findViewById(R.id.logout).setOnClickListener(this);

		hidden_right_btn = (FrameLayout) view
				.findViewById(R.id.hidden_right_btn);

		// Returning true consumes the long press. The handler reads hidden_left_btn only when it
		// fires, and by then the field below has been assigned.
		hidden_right_btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				SettingFragment.this.hidden_left_btn.setVisibility(View.VISIBLE);
				return true;
			}
		});

		hidden_left_btn = (FrameLayout) view.findViewById(R.id.hidden_left_btn);

		// Consumes the long press on the revealed area without any other action.
		hidden_left_btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

	}

	private void setupValues() {

		sharedPreferences = context.getSharedPreferences("Token_SP",
				Context.MODE_PRIVATE);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.user_agreement:
			Intent aintent = new Intent(context, TermsDialog.class);
			startActivity(aintent);
			break;

		case R.id.notification:
			changeFragment(new NotificationFragment(), true);
			break;
		case R.id.user_setting:
			Intent uintent = new Intent(context, ProfileSettingActivity.class);
			startActivity(uintent);
			break;
		case R.id.contact_us:
			Intent cintent = new Intent(context, ContactUsDialog.class);
			startActivity(cintent);
			break;
		// Opens the same dialog as the contact row.
		case R.id.ads_request:
			Intent aeintent = new Intent(context, ContactUsDialog.class);
			startActivity(aeintent);
			break;
		case R.id.logout:

			// Putting null for "Token_key" removes that entry. commit writes synchronously, so the
			// removal is stored before the activity finishes.
			SharedPreferences.Editor pe = sharedPreferences.edit();
			pe.putString("Token_key", null);
			pe.commit();

			// Clears the in-memory token that request getParams methods send.
			Const.Token = "";

			Session session = Session.getActiveSession();

			// Closes the session and clears its cached token only when a session is currently
			// open.
			if (session != null && session.getState() != null
					&& session.getState().isOpened()) {
				session.closeAndClearTokenInformation();
			}

			Intent intent = new Intent(context, SplashLoginActivity.class);
			// context is the host activity from onAttach or onCreate, so the cast holds. Finishing
			// it keeps Back from returning to settings.
			context.startActivity(intent);
			((Activity) context).finish();
			break;
		}

	}

}
