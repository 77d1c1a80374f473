/*
 * Builds the home list: a MenuItem header row fed with banner ads, followed by pages of typed list
 * items that load as the user scrolls. onCreateView resets paging, builds the list and calls
 * requestBannerList. A banner answer fills the header and then asks for the first page through
 * requestListBannerList. Reaching the bottom of the list asks for the next page, and isLoading
 * lets only one page request run at a time. convertListBannerJson hands each parsed page to the
 * adapter and advances pageNumber only when the page produced items.
 */
package com.melsarel.hk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.MenuItem;
import com.melsarel.hk.model.ViewPagerAdsItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewMenuFragment extends BasicFragment implements OnClickListener {
	private static final String TAG = "MenuFragment";
	List<ViewPagerAdsItem> banner_items;
	MenuItem menuItem;
	ListView list;
	LayoutInflater inflater;
	List<ListItem> items;
	SimpleListAdapter adapter;
	/**
	 * Next page to request, starting at 1. It moves on only after a page that produced at least
	 * one item, so an empty or failed page is asked for again on the next scroll to the bottom.
	 */
	private int pageNumber=1;
	/**
	 * Allows only one list-page request at a time. It is cleared at the end of
	 * convertListBannerJson, which an error, an empty answer or a failure also reaches.
	 */
	private boolean isLoading=false;
	/**
	 * Last value of firstVisibleItem plus visibleItemCount that triggered a request, so repeated
	 * scroll events at the same list end send only one request.
	 */
	private int preLast=0;
	@Override
	public void onPause(){
		super.onPause();
		

	}
	
	@Override
	public void onResume(){
		super.onResume();

		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Send page view to GA
		HashMap<Integer, String> GAData = new HashMap<Integer, String>();
		AppsApplication.SendGAData("檢視頁面", "主頁", GAData, context);
		// Reset so that each new view starts from the first page, matching the fresh item list
		// that fillLayout creates.
		pageNumber=1;
		View view = inflater.inflate(R.layout.fragment_new_menu,
				container, false);
		// init
		changeTitle("");
		this.inflater = inflater;
		fillLayout(view);
		requestBannerList();
		
		
		

	
		return view;
	}

	@Override
	public void onClick(View v) {


	}

	private void fillLayout(View view) {
		list = (ListView) view.findViewById(R.id.list);
		items = new ArrayList<ListItem>();
		menuItem=new MenuItem(context);
		items.add(menuItem);
		adapter=new SimpleListAdapter(context ,items,1);
		list.setAdapter(adapter);
		list.setOnScrollListener(new OnScrollListener() {

			@Override
		
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			// Example: with firstVisibleItem 3 and visibleItemCount 4, lastItem is 7. If the list
			// holds 7 rows, the end is visible and a page is requested. Later events that again
			// give 7 are ignored until lastItem takes another value.
			final int lastItem = firstVisibleItem + visibleItemCount;

			        if((lastItem == totalItemCount)){  
			            if(preLast!=lastItem){ //to avoid multiple calls for last item
			                preLast = lastItem;
			            	requestListBannerList();

			            }
			        }
				
			}
			
		});
	}

	private void convertBannerJson(String respond) {
		Gson gson = new Gson();

		try {
			Type type = new TypeToken<List<ViewPagerAdsItem>>() {
			}.getType();
			banner_items = gson.fromJson(respond, type);
			menuItem.setBannerItem(banner_items);
			

		} catch (Exception e){
			e.printStackTrace();
		}

	}
	private void requestBannerList() {

		StringRequest req = new StringRequest(Method.POST,
				"https://app.sample.example/banner_ads/listing",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String message) {

						Log.d(TAG, "message  " + message);
						if (message != null && message.length() > 0) {

							ErrorMessage errorMessage=null;
							try{
								errorMessage=new Gson().fromJson(message,ErrorMessage.class);
							
							}catch(Exception e){
								e.printStackTrace();
							}
							if(errorMessage!=null&&errorMessage.error!=null&&errorMessage.error.length()!=0){
								Toast.makeText(context, errorMessage.error, Toast.LENGTH_SHORT).show();
							}else{
							
								convertBannerJson(message);
							}
							
						}
						// The first list page is requested only after a banner answer arrives,
						// even one carrying an error message. A network failure goes to ErrorLog
						// and does not request it here.
						requestListBannerList();
						
						

						hideDialog();
					}
				}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", Const.Token);

				return params;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	
	/**
	 * Together with isLoading, this keeps a second call from starting a request while one is
	 * pending. Calls made meanwhile are dropped, not queued.
	 */
	private synchronized void requestListBannerList() {
		if(!isLoading){
			isLoading=true;
			if(adapter!=null){
				adapter.onLoading(true);
				
			}
			
			Log.d(TAG, "page " + pageNumber);
			// Paging is encoded in the path at five items per page. For example, page 2 posts to
			// .../main_banner_ads/listing/limit:5/page:2, with the token as a form parameter.
			StringRequest req = new StringRequest(Method.POST,
					"https://app.sample.example/main_banner_ads/listing" + "/limit:"
							+ 5 + "/page:" + pageNumber,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String message) {

							Log.d(TAG, "message  " + message);
							if (message != null && message.length() > 0) {

								ErrorMessage errorMessage=null;
								try{
									errorMessage=new Gson().fromJson(message,ErrorMessage.class);
								
								}catch(Exception e){
									e.printStackTrace();
								}
								if(errorMessage!=null&&errorMessage.error!=null&&errorMessage.error.length()!=0){
									Toast.makeText(context, errorMessage.error, Toast.LENGTH_SHORT).show();
								}else{
									convertListBannerJson(message);
								}
								
							}
							// an error or an empty answer ends the loading as an empty page does
							if(isLoading)
								convertListBannerJson("[]");
						}
					}, new ErrorLog(TAG) {
						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							// A network failure is handled as an empty page. This clears isLoading
							// and leaves pageNumber unchanged, so the same page is retried.
							convertListBannerJson("[]");
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", Const.Token);

					return params;
				}
			};
			AppsApplication.getInstance().addToRequestQueue(req);
		}
		

	}
	/**
	 * Parses a page sent as a JSON array of objects. The error paths pass "[]" to end a load
	 * without adding rows.
	 */
	private void convertListBannerJson(String respond) {
		List<ListItem> temp_items = new ArrayList<ListItem>();
		Gson gson = new Gson();
		JSONArray ja = null;
		JSONObject jo;
		try {
			ja = new JSONArray(respond);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				ListItem item = null;
				try {
					jo = (JSONObject) ja.get(i);

					try {

						// Each element names its model class in item_type. The class is looked up
						// in the model package without running its static initialisers and is used
						// only if it is a ListItem subtype. An unknown name, a missing item_type
						// or a non-object element skips just that element.
						Class c = Class.forName("com.melsarel.hk.model."
								+ jo.getString("item_type"), false,
								ListItem.class.getClassLoader());
						Log.d(TAG, "Class : " + jo.toString());
						Log.d(TAG, "Class c: " + c);
						if (ListItem.class.isAssignableFrom(c)) {
							item = (ListItem) gson.fromJson(jo.toString(), c);
						}

					} catch (Exception e) {
						Log.d(TAG, "Class error ");
						e.printStackTrace();

					}

				} catch (Exception e) {
					e.printStackTrace();

				}
				if (item != null) {
					temp_items.add(item);
				}
			}

		}

		// If the page produced at least one item, the items go to the adapter, or straight into
		// items when there is no adapter, and the page counter moves on. Otherwise isLoaded() is
		// called with no items.
		if(temp_items!=null&&temp_items.size()>0){
			if(adapter!=null){
				adapter.isLoaded(temp_items);
			}else{
			items.addAll(temp_items);}
			pageNumber++;
		}else{
			if(adapter!=null){
				adapter.isLoaded();
			}
		}
		// Cleared last, so every path through this method, including a page of only unusable
		// elements, re-enables the next request.
		isLoading=false;
	}
	

}
