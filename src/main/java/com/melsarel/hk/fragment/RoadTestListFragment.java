/*
 * Lists the road tests of one category, given by id, and opens a detail screen when a road test
 * row is tapped. The id arrives through the constructor and is kept in the fragment arguments so
 * onCreate can restore it. onCreateView resets items, binds the ListView and calls requestList,
 * which posts Const.Token to a URL ending in the id. convertJson then builds one ListItem per JSON
 * object, picking each object's model class by its item_type, and setupValues attaches a
 * SimpleListAdapter over them.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.RoadTestDetailActivity;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoadTestListFragment extends BasicFragment 
{
	private static String TAG = "RoadTestFragment";
	Context context;
	LayoutInflater inflater;
	ListView list;
	SimpleListAdapter adapter;
	List<ListItem> items;
	/**
	 * The category id, appended to the listing URL and sent as an analytics value; it is 0 when no
	 * arguments were set.
	 */
	public int id;

	/**
	 * The system needs this constructor to re-create the fragment; the id then comes from the
	 * arguments in onCreate.
	 */
	public RoadTestListFragment()
	{
	}

	/**
	 * id is set here and kept in the arguments, from which onCreate reads it back when the system
	 * makes the fragment again with the no-argument constructor.
	 */
	public RoadTestListFragment(int id)
	{
		this.id = id;
		Bundle args = new Bundle();
		args.putInt("id", id);
		setArguments(args);
	}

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
		if(getArguments() != null)
			id = getArguments().getInt("id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
	    View view = inflater.inflate(R.layout.fragment_road_test_list, container, false);
	    this.inflater = inflater;
		changeTitle(getString(R.string.road_test));
		items = new ArrayList<>();
		HashMap<Integer, String> GAData = new HashMap<>();
		GAData.put(3, Integer.toString(id));
		AppsApplication.SendGAData("檢視頁面", "考試路線目錄", GAData , context);
		fillLayout(view);		
		requestList();
		return view;
	}

	private void fillLayout(View view)
	{
		list = (ListView)view.findViewById(R.id.list);
	}

	private void setupValues()
	{
		if(items != null)
		{
			// A fresh adapter is set on each call, over the same items list that convertJson
			// appended to.
			adapter = new SimpleListAdapter(context, items, 1);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id)
				{
					ListItem item = (ListItem)parent.getItemAtPosition(position);
					// only road test rows open the detail page
					if(item.getViewType() == 10)
					{
						// The callback's own id parameter hides the field, so the row's id comes
						// from the item and is passed as the id extra.
						int Id = item.getId();
						Intent intent = new Intent(context, RoadTestDetailActivity.class);
						intent.putExtra("id", Id);
						context.startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * get road test list
	 */
	private void requestList()
	{
		showDialog();
		// For id 7, the request goes to the listing URL with /7 appended.
		String url = "https://api.example/road_tests/listing/" + id;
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
						// Runs whether the reply was used, rejected or empty.
						hideDialog();
					}
				}, new ErrorLog(TAG)){
			@Override
			protected Map<String,String> getParams() throws AuthFailureError{
				Map<String,String>  data = new HashMap<String,String>();
				data.put("token", Const.Token);
				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Convert json to list
	 */
	private void convertJson(String json)
	{
		JSONArray jsonArray = null;

		try
		{
			// If the reply is not a JSON array, nothing is added and items stays empty.
			jsonArray = new JSONArray(json);
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		if(jsonArray != null)
		{
			for(int i=0;i<jsonArray.length();i++)
			{
				ListItem item = null;
				try
				{
					JSONObject obj = (JSONObject)jsonArray.get(i);

                    try
                    {
                        // item_type is the simple class name within com.melsarel.hk.model. Gson
                        // fills an instance of that class from the object's JSON, and the cast
                        // requires it to be a ListItem. A missing item_type, an unknown class or a
                        // failed cast is caught, so only that element is skipped.
                        Class c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"));
						Log.d(TAG, "Class : " + obj.toString());
						Log.d(TAG, "Class c: " + c);
                        item = (ListItem) new Gson().fromJson(obj.toString(), c);
                    }catch(Exception e)
                    {
						Log.d(TAG, "Class error ");
                        e.printStackTrace();
                    }
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				if(item != null)
				{
					items.add(item);
				}
			}
		}
	}

}
