/*
 * Shows one second-hand car listing. onCreate reads the "id" extra, binds the views and posts a
 * request for that id. A response without an error message is parsed into item; setupValues then
 * fills the text fields, loads the description into a WebView and wires the call button. Drawer
 * taps close the drawer and return to the main screen.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleBannerAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.SecondHand;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

public class SecondHandDetailActivity extends BasicActivity {
	
	private static String TAG = "SecondHandDetailActivity";
	
	
	Context context;
	LayoutInflater inflater;
	ViewPager banner;
	CirclePageIndicator indicator;
	TextView name;
	TextView price;
	TextView year;
	TextView manufactory;
	TextView model;
	TextView control;
	TextView oil_tank;
	TextView seats;
	TextView hands;
	TextView miles_run;
	WebView text_content;
	TextView contact_name;
	TextView contact_phone;
	
	ImageButton call_btn;
	
	
	SimpleBannerAdapter adapter;
	
	SecondHand item;
	
	/**
	 * Set from the "id" extra, or -1 when it is missing. It is used in the request path and the
	 * tracking payload.
	 */
	int id;
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second_hand_detail);
		context = this;
		id = getIntent().getIntExtra("id", -1);
		changeTitle(getString(R.string.p_choice));
		inflater = getLayoutInflater();
		
		// Slot 3 of the SendGAData payload carries the listing id as text.
		HashMap<Integer, String> GAData = new HashMap<Integer, String>();
		GAData.put(3,Integer.toString(id));
		
		AppsApplication.SendGAData("檢視頁面","靚車盤",GAData,context);
		fillLayout();
		requestList();
	}

	private void fillLayout() {
		setupDrawerMenu();
		banner = (ViewPager) findViewById(R.id.banner);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		name = (TextView)findViewById(R.id.name);
		price = (TextView)findViewById(R.id.price);
		year = (TextView)findViewById(R.id.year);
		manufactory = (TextView)findViewById(R.id.manufactory);
		model = (TextView)findViewById(R.id.model);
		control = (TextView)findViewById(R.id.control);
		oil_tank = (TextView)findViewById(R.id.oil_tank);
		seats = (TextView)findViewById(R.id.seats);
		hands = (TextView)findViewById(R.id.hands);
		miles_run = (TextView)findViewById(R.id.miles_run);
		text_content = (WebView)findViewById(R.id.text_content);
		contact_name = (TextView)findViewById(R.id.contact_name);
		contact_phone = (TextView)findViewById(R.id.contact_phone);
	}
	
	private void setupValues() {
		// Leaves the layout defaults when convertJson could not produce an item.
		if(item==null)return;
		adapter = new SimpleBannerAdapter(context,item.image_url_set,banner);
		banner.setAdapter(adapter);
		indicator.setViewPager(banner);
		
		name.setText(item.name);
		name.setSelected(true);
		// Plain integer with no grouping, e.g. 125000 shows as "$125000".
		price.setText("$"+Integer.toString(item.price));
		price.setSelected(true);
		year.setText(item.year);
		manufactory.setText((item.manufactory));
		model.setText((item.model));
		control.setText((item.control));
		oil_tank.setText((item.oil_tank));
		seats.setText(Integer.toString(item.seats));
		hands.setText(Integer.toString(item.hands));
		// miles_run is a long shown with a "km" suffix, e.g. 45000 becomes "45000km".
		miles_run.setText(Long.toString(item.miles_run)+"km");
		Log.d(TAG,item.text_content);
		// Wraps the description in an HTML body with zero margin and padding, placing the
		// sh_text_content string before it. The field is overwritten, but each response re-parses
		// item before this runs.
		item.text_content = "<html><body style=\"margin:0;padding:0;\">"+getText(R.string.sh_text_content)+item.text_content+"</body></html>";
		// With a null base URL, the HTML is loaded as UTF-8 text. Link taps then go to
		// WebViewLinkClient.
		text_content.loadDataWithBaseURL(null, item.text_content, "text/html", "utf-8", null);
		text_content.setWebViewClient(new WebViewLinkClient());
		contact_name.setText(item.seller_name);
		contact_phone.setText(item.seller_phone);
		call_btn = (ImageButton)findViewById(R.id.call_btn);
		call_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:"+item.seller_phone));
				startActivity(intent);
			}});
	}
	
	private void requestList() {
		showDialog();
		// Posts the token. Error messages show as a toast, and the dialog is hidden after any
		// non-null body.
		StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/trades/view/"+id,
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
        					convertJson(message);
    	           			setupValues();
        				}else {
        					Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
        				}

        	            }
        			hideDialog();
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
	private void convertJson(String json) {
		// Plain Gson with no date format, unlike the car park detail screen. Parse failures are
		// ignored and item keeps its earlier value.
		Gson gson = new Gson();
		try {
			item = gson.fromJson(json, SecondHand.class);
		}catch(Exception e) {
			
		}
		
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
