/*
 * Lists cars, accessories and car parks in three swipeable tabs. onCreate registers the three list
 * fields in items in tab order. retieveItem then chains three POST requests: cars, then
 * accessories, then car parks, each started from the previous response handler. convertJson picks
 * each element's model class from its item_type field and adds the result to the list for that
 * request. Only after the car park response does setUpValues attach the pager adapter and hide the
 * progress dialog; its fragments receive the shared lists by index.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.fragment.SecondHandSwipeFragment;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondHandActivity extends BasicActivity implements View.OnClickListener {
	
	private static final String TAG = SecondHandActivity.class.getSimpleName();
	Context context;
	ViewPager viewpager;
	PagerSlidingTabStrip tabs;
	SimpleFragmentPagerAdapter adapter;
	
	/**
	 * These values are both URL path segments and type keys. They are compared with equals to pick
	 * the next request and the target list.
	 */
	public final static String carAPI = "cars/";
	public final static String accessoryAPI = "accessories/";
	public final static String parkAPI = "car_parks/";
	
	List<ListItem> car_list = new ArrayList<ListItem>();
	List<ListItem> accessory_list = new ArrayList<ListItem>();
	List<ListItem> park_list = new ArrayList<ListItem>();
	/**
	 * Index 0 is cars, 1 is accessories and 2 is car parks. This order must match pageType in the
	 * adapter and the cases in onPageSelected.
	 */
	List<List<ListItem>> items = new ArrayList<List<ListItem>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_sceond_hand);
		setupDrawerMenu();
		
		changeTitle(getString(R.string.p_choice));
		AppsApplication.SendGAData("檢視頁面","靚車盤目錄",null,context);
		// Registers the three lists once, so items keeps exactly three entries.
		if(items.size()==0) {
			items.add(car_list);
			items.add(accessory_list);
			items.add(park_list);
		}
		fillLayout();
		retieveItem();
	}

	private void fillLayout() {
		viewpager = (ViewPager)findViewById(R.id.viewpager);
		tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
	}
	private void setUpValues() {
		adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
		viewpager.setAdapter(adapter);
		tabs.setViewPager(viewpager);
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The title follows the selected tab. Any position outside 0 to 2 keeps the
				// current title.
				switch (position) {
				case 0:
					changeTitle(getString(R.string.p_choice));
					break;
				case 1:
					changeTitle(getString(R.string.sceond_title_accessory));
					break;
				case 2:
					changeTitle(getString(R.string.sceond_title_park));
					break;

				default:
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}});
	}
	
	private void retieveItem() {
		retieveItem(carAPI);
	}
	/**
	 * Car and accessory requests end in "limit:10/page:1", while the car park request ends at
	 * "listing/". An error message or an empty body stops the chain, so setUpValues is not called
	 * and no tabs are built.
	 */
	private void retieveItem(final String type) {
		
		showDialog();
		String limit = "limit:10/page:1";
		
		if(type.equals(parkAPI)) {
			limit = "";
		}
		StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/" + type+"listing/"+limit,
                new Response.Listener<String>() {
                	
                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        ErrorMessage error = null;
                        Log.d(TAG, "message  " + message);
        			if(message != null && message.length()>0)
        	           {
        				   
        				try {
        					error = new Gson().fromJson(message,ErrorMessage.class);
        				}catch(Exception e) {
        					e.printStackTrace();
        				}
        				
        				if(error==null || error.error ==null || error.error.length() == 0) {
        					convertJson(message,type);
        					// Lists load in order: cars, accessories, then car parks
        					if(type.equals(carAPI)) {
        						retieveItem(accessoryAPI);
        					}else if(type.equals(accessoryAPI)){
        						retieveItem(parkAPI);
        					}else {
        						setUpValues();
        						hideDialog();
        					}
        				}else {
        					Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
        					hideDialog();
        				}

        	            } else {
        				hideDialog();
        			}
        			
                    }
                    }, new ErrorLog(TAG)) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("token",Const.Token);
                return data;
            }
        };
        AppsApplication.getInstance().addToRequestQueue(req);
	}
	/**
	 * The body must parse as a JSON array; otherwise nothing is added. Elements whose class cannot
	 * be loaded, is not a ListItem subclass, or fails Gson parsing are skipped. The target list
	 * depends on the request type, not on item_type.
	 */
	private void convertJson( String json, String type) {
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		if(jsonArray!=null) {
			for (int i = 0; i<jsonArray.length(); i++) { 
				ListItem item = null;
				try {
					JSONObject obj = (JSONObject)jsonArray.get(i);
					Class<? extends ListItem> c = null;
						try {
							// Resolves item_type X to com.melsarel.hk.model.X without initialising
							// it. asSubclass throws when the class does not extend ListItem, and
							// that element is then dropped.
							c = Class.forName("com.melsarel.hk.model."+obj.getString("item_type"), false, getClassLoader()).asSubclass(ListItem.class);
							Log.d(TAG,"Class : "+obj.toString());
							Log.d(TAG,"Class c: "+c);
							item = gson.fromJson(obj.toString(), c);
						} catch (Exception e) {
							Log.d(TAG,"Class error ");
							e.printStackTrace();
						} 
					
					
				}catch (Exception e) {
					e.printStackTrace();
				}
				if(item!=null) {
					if(type.equals(carAPI)) {
						car_list.add(item);
					}else if(type.equals(accessoryAPI)){
						accessory_list.add(item);
					}else {
						park_list.add(item);
					}
				}
			}
		}
		
	}
	public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

		private String pageType [] = {
		    	carAPI,
		    	accessoryAPI,
		    	parkAPI
		    };
		 
		public SimpleFragmentPagerAdapter(FragmentManager fm) {
	            super(fm);
		}

		@Override
	    public int getCount() {
	        return pageType.length;
	    }
		/**
		 * Car and accessory tabs get a page argument of 2, and the car park tab gets 0. Each
		 * fragment gets the list stored at its index in items.
		 */
		@Override
		public Fragment getItem(int position) {
			int page = 2;
			if(position == 2)
				page = 0;
			SecondHandSwipeFragment f = SecondHandSwipeFragment.newInstance(pageType[position],page,position);
			f.setList(items.get(position));
			return f;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

	}

	@Override
	public void onClick(View v) {
	}
	
	protected void switchFragment(int title_id) {
		backToMain(this,title_id);
	}
	
	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}
	
}
