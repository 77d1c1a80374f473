/*
 * Turns a banner's prefix-tagged action string into navigation on tap. onClick tests the prefixes
 * in turn. "url:" opens the rest as a link. "teacher:", "guide:", "shop:" and "trade:" parse the
 * rest as an int and start a detail activity with it as the "id" extra. "shopcat:" swaps a shop
 * list fragment into MainActivity, and any other string does nothing.
 */
package com.melsarel.hk.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melsarel.hk.MainActivity;
import com.melsarel.hk.activity.DrivingGuideDetailActivity;
import com.melsarel.hk.activity.SecondHandDetailActivity;
import com.melsarel.hk.activity.ShopDetailActivity;
import com.melsarel.hk.activity.TeacherDetailActivity;
import com.melsarel.hk.fragment.ShopListFragment;

public class BannerAdsOnClickListener implements View.OnClickListener {

	String action;
	Context context;
	int id;
	
	public BannerAdsOnClickListener(String action, Context context, int id) {
		super();
		this.action = action;
		this.context = context;
		this.id=id;
	}

	@Override
	public void onClick(View v) {
		// action must not be null. Example: "shop:12" passes the int 12 as the "id" extra.
		if(action.startsWith("url:")){
			String url = action.substring("url:".length());
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		}
		else if(action.startsWith("teacher:")){
			String Id = action.substring("teacher:".length());
			Intent intent = new Intent(context, TeacherDetailActivity.class);
			// Integer.parseInt throws NumberFormatException on a non-numeric suffix such as
			// "teacher:abc", and nothing here catches it.
			intent.putExtra("id", Integer.parseInt(Id));
			context.startActivity(intent);
		}
		else if(action.startsWith("guide:")){
			String Id = action.substring("guide:".length());
			Intent intent = new Intent(context, DrivingGuideDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			context.startActivity(intent);
		}
		else if(action.startsWith("shop:")){
			String Id = action.substring("shop:".length());
			Intent intent = new Intent(context, ShopDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			context.startActivity(intent);
		}
		else if(action.startsWith("shopcat:")){
			// This case stays on the current screen, so context must be a MainActivity or the cast
			// fails.
			String Id = action.substring("shopcat:".length());
			((MainActivity)context).changeFragment(new ShopListFragment(Integer.parseInt(Id)), true);
		}
		else if(action.startsWith("trade:")){
			String Id = action.substring("trade:".length());
			Intent intent = new Intent(context, SecondHandDetailActivity.class);
			intent.putExtra("id", Integer.parseInt(Id));
			context.startActivity(intent);
		}
	}

}
