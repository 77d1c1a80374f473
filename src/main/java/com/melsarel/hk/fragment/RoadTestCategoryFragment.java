/*
 * Fetches the road test categories for the current user and shows them in three vertical lists,
 * grouped by area. onCreateView resets the three lists, binds the containers in fillLayout and
 * calls requestList, which posts Const.Token. A reply without a non-empty error field is split by
 * convertJson and then turned into row views by setupValues. A reply carrying an error is shown as
 * a toast and leaves the lists empty.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.RoadTestCategoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoadTestCategoryFragment extends BasicFragment 
{
	private static String TAG = "RoadTestFragment";
	Context context;
	LayoutInflater inflater;
	LinearLayout hk_list_lw;
	LinearLayout kl_list_lw;
	LinearLayout nt_list_lw;

	/**
	 * Items for areas 1, 2 and 3 respectively, matching the three containers above.
	 */
	List<RoadTestCategoryItem> hk_list = new ArrayList<>();
	List<RoadTestCategoryItem> kl_list = new ArrayList<>();
	List<RoadTestCategoryItem> nt_list = new ArrayList<>();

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
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		context=getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
	    View view = inflater.inflate(R.layout.fragment_road_test, container, false);
	    this.inflater = inflater;
		changeTitle(getString(R.string.road_test));
		AppsApplication.SendGAData("檢視頁面", "考試路線種類目錄", null, context);
		hk_list = new ArrayList<>();
		kl_list = new ArrayList<>();
		nt_list = new ArrayList<>();
		
		fillLayout(view);		
		requestList();
		return view;
	}

	private void fillLayout(View view)
	{
		hk_list_lw = (LinearLayout)view.findViewById(R.id.hk_road_test);
		kl_list_lw = (LinearLayout)view.findViewById(R.id.kl_road_test);
		nt_list_lw = (LinearLayout)view.findViewById(R.id.nt_road_test);
	}

	private void setupValues()
	{
		// Appends one view per item in list order; it is called only after convertJson has
		// refilled the lists.
		for(RoadTestCategoryItem item : hk_list)
		{
			hk_list_lw.addView(item.getView(context, hk_list_lw));
		}

		for(RoadTestCategoryItem item : kl_list)
		{
			kl_list_lw.addView(item.getView(context, kl_list_lw));
		}

		for(RoadTestCategoryItem item : nt_list)
		{
			nt_list_lw.addView(item.getView(context, nt_list_lw));
		}
	}

	/**
	 * get road test category list
	 */
	private void requestList()
	{
		// Paired with hideDialog in the success listener, which runs whether or not the reply
		// holds an error.
		showDialog();

		String url = "https://api.example/road_test_categories/listing";
		StringRequest req = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response){
						String message = response;
						Log.d(TAG, "message  " + message);
						if(message != null && message.length() > 0)
						{
							if(message != null && message.length() > 0)
							{
								ErrorMessage error = null;
								try
								{
									error = new Gson().fromJson(message, ErrorMessage.class);
								}catch(Exception e)
								{
									e.printStackTrace();
								}
								if(error != null && error.error != null && error.error.length() != 0)
								{
									Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
								}else
								{
									convertJson(message);
									setupValues();
								}
							}
						}
						hideDialog();
					}
				}, new ErrorLog(TAG)){
			@Override
			protected Map<String,String> getParams() throws AuthFailureError{
				Map<String,String>  data = new HashMap<String,String>();
				// The session token from Const is the only form field. The request is queued and
				// returns at once, so the lists fill later, when Volley delivers the reply on the
				// main thread.
				data.put("token", Const.Token);
				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * convert json to list
	 */
	private void convertJson(String json)
	{
		Gson gson = new Gson();
		List<RoadTestCategoryItem> temp = null;
		// Cleared before parsing, so a reply that fails to parse leaves all three lists empty
		// rather than holding stale items.
		hk_list.clear();
		kl_list.clear();
		nt_list.clear();
		try
		{
			temp = gson.fromJson(json, new TypeToken<List<RoadTestCategoryItem>>(){}.getType());
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		if(temp != null)
		{
			for(RoadTestCategoryItem item : temp)
			{
				// Items are routed by area, so an item with area 2 goes to kl_list; an area other
				// than 1, 2 or 3 is dropped.
				switch (item.area)
				{
					case 1:
						hk_list.add(item);
						break;
					case 2:
						kl_list.add(item);
						break;
					case 3:
						nt_list.add(item);
						break;
				}
			}
		}
	}
}
