/*
 * Turns an action string of the form "prefix:payload" into navigation: opening a URL, composing an
 * email, starting a detail screen with a numeric id, or showing a fragment of the main screen.
 * Both entry points end up in the four-argument HandleMsg. The broadcast path reads the string
 * from the ACTION extra and passes -1 for type and id. When a type other than -1 is given, a
 * tracking event is sent after the navigation step.
 */
package com.melsarel.hk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.DrivingGuideDetailActivity;
import com.melsarel.hk.activity.FindJobDetailActivity;
import com.melsarel.hk.activity.InformationDetailActivity;
import com.melsarel.hk.activity.NewsDetailActivity;
import com.melsarel.hk.activity.PolicePlaceActivity;
import com.melsarel.hk.activity.RoadTestDetailActivity;
import com.melsarel.hk.activity.SecondAccessoryDetailActivity;
import com.melsarel.hk.activity.SecondCarDetailActivity;
import com.melsarel.hk.activity.SecondCarParkDetailActivity;
import com.melsarel.hk.activity.SecondHandDetailActivity;
import com.melsarel.hk.activity.ShopDetailActivity;
import com.melsarel.hk.activity.TeacherDetailActivity;

import java.util.HashMap;

public class ActionHandler extends BroadcastReceiver {
	private static final String TAG = "ActionHandler";

	public static final String ACTION = "ACTION";
	public static final String GO_TO_ROAD_TEST = "GO_TO_ROAD_TEST";
	public static final String GO_TO_WRITTEN_TEST = "GO_TO_WRITTEN_TEST";

	/**
	 * Passes -1 for both type and id, so no tracking event is sent.
	 */
	public static void HandleMsg(Context context, String action) {
		HandleMsg(context, action, -1, -1);
	}

	/**
	 * The action must be non-null, since startsWith would throw on null. Prefixes are tested in
	 * order and only the first match runs; a string matching none starts nothing. Id payloads go
	 * to Integer.parseInt, so "teacher:abc" or "teacher: 5" throws NumberFormatException. Only the
	 * news branch trims first.
	 */
	public static void HandleMsg(Context context, String action, int Type,
			int ActionId) {
		Log.d(TAG, "url " + action);

		// Open web browser with URL
		if (action.startsWith("url:")) {
			String url = action.substring("url:".length());

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is needed because the context may be a receiver or application context, and
			// starting an activity from those without this flag throws.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("teacher:")) {
			String Id = action.substring("teacher:".length());

			Intent intent = new Intent(context, TeacherDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("guide:")) {
			String Id = action.substring("guide:".length());

			Intent intent = new Intent(context,
					DrivingGuideDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("shop:")) {
			String Id = action.substring("shop:".length());

			Intent intent = new Intent(context, ShopDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("shopcat:")) {
			String Id = action.substring("shopcat:".length());

			// The numeric payload becomes the page id of the shop list fragment, e.g. "shopcat:7"
			// opens that fragment with page 7.
			startMainActivityOrChangeFragment(context, R.string.shop_list,
					Integer.parseInt(Id));
		} else if (action.startsWith("trade:")) {
			String Id = action.substring("trade:".length());

			Intent intent = new Intent(context, SecondHandDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("information:")) {
			String Id = action.substring("information:".length());

			Intent intent = new Intent(context, InformationDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("roadtest:")) {
			String Id = action.substring("roadtest:".length());

			Intent intent = new Intent(context, RoadTestDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("email:")) {
			String mail = action.substring("email:".length());

			// The text after "email:" becomes the recipient of a mailto URI, and the subject is
			// set to the app name.
			Intent adintent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", mail, null));
			adintent.putExtra(Intent.EXTRA_SUBJECT, context.getResources()
					.getString(R.string.app_name));
			adintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// createChooser returns a separate intent, so it needs its own NEW_TASK flag; the flag
			// on the inner intent does not carry over.
			context.startActivity(Intent.createChooser(adintent, context
					.getResources().getText(R.string.app_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (action.startsWith(GO_TO_ROAD_TEST)) {
			startMainActivityOrChangeFragment(context, R.string.road_test);
		} else if (action.startsWith(GO_TO_WRITTEN_TEST)) {
			startMainActivityOrChangeFragment(context, R.string.written_test);
		} else if (action.startsWith("job:")) {
			String Id = action.substring("job:".length());

			Intent intent = new Intent(context, FindJobDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("accessory:")) {
			String Id = action.substring("accessory:".length());

			Intent intent = new Intent(context,
					SecondAccessoryDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("car:")) {
			String Id = action.substring("car:".length());

			Intent intent = new Intent(context, SecondCarDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("carpark:")) {
			String Id = action.substring("carpark:".length());

			Intent intent = new Intent(context, SecondCarParkDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("news:")) {
			// Only this branch trims, so "news: 12 " parses as 12.
			String Id = action.substring("news:".length()).trim();

			Intent intent = new Intent(context, NewsDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (action.startsWith("radars:")) {
			// The payload after "radars:" is ignored.
			Intent intent = new Intent(context, PolicePlaceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

		// This runs whether or not a prefix matched. Only types 0, 1 and 17 get a label; any other
		// type is sent with an empty label.
		if (Type != -1) {
			HashMap<Integer, String> GAData = new HashMap<Integer, String>();
			// Key 3 carries the action id as text, e.g. ActionId 42 is stored as "42".
			GAData.put(3, Integer.toString(ActionId));

			String type = "";
			switch (Type) {
			case 0:
				type = "主頁廣告";
				break;
			case 1:
				type = "橫額廣告";
				break;
			case 17:
				type = "主頁橫額廣告";
				break;

			}

			AppsApplication.SendGAData("檢視廣告", type, GAData, context);
		}
	}

	/**
	 * If the caller is already the main activity, its fragment is switched in place. Otherwise the
	 * main activity is launched with the fragment resource id in "BackToMain" and the page in
	 * "PageId".
	 */
	private static void startMainActivityOrChangeFragment(Context context,
			int fragmentId, int pageId) {
		if (context instanceof MainActivity) {
			((MainActivity) context).switchFragment(fragmentId, pageId, true);
		} else {
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("BackToMain", fragmentId);
			intent.putExtra("PageId", pageId);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Uses -1 as the page id when no page is given.
	 */
	private static void startMainActivityOrChangeFragment(Context context,
			int fragmentId) {
		startMainActivityOrChangeFragment(context, fragmentId, -1);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Deliveries with a null context or intent, or a missing or empty ACTION extra, are
		// dropped silently.
		if (context != null && intent != null) {
			String action = intent.getStringExtra(ACTION);
			if (!TextUtils.isEmpty(action)) {
				HandleMsg(context, action);
			}
		}
	}
}
