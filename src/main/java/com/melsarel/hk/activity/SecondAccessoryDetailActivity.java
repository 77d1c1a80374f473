/*
 * Shows one second-hand accessory listing, fetched from the server by the id passed in the
 * launching intent. onCreate reads the id, binds the views in fillLayout and then starts
 * requestItem. The response is checked for an error message, parsed by convertJson into the shared
 * item field and drawn by setupValues. The listing's seller sees an edit control that opens
 * EditPriceDialog, and a successful result from that dialog runs requestItem again so the page
 * shows the new price and sold state.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleBannerAdapter;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.dialog.EditPriceDialog;
import com.melsarel.hk.model.BookMarkItem;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.SecondAccessory;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class SecondAccessoryDetailActivity extends BasicActivity {
	/**
	 * Log tag for the response body; also handed to the ErrorLog used as the request's error
	 * listener.
	 */
	private static String TAG = SecondAccessoryDetailActivity.class.getSimpleName();

	ViewPager banner;
	CirclePageIndicator indicator;
	TextView type;
	TextView price;
	TextView name;
	TextView adapterable_car;
	TextView new_percent;
	TextView sold;
	TextView view_number;
	TextView item_id;
	TextView update_date;
	TextView text_content;
	TextView contact_name;
	TextView contact_phone;

	RelativeLayout edit_sold_btn;
	RelativeLayout btn_rl;

	ImageButton call_btn;
	ImageButton book_mark_btn;

	/**
	 * Last listing that parsed; null until the first response parses. The click listeners read
	 * this field when clicked, so they act on the latest refresh.
	 */
	SecondAccessory item;

	SimpleBannerAdapter adapter;

	Context context;
	LayoutInflater inflater;

	BookMarkDB bookmarkDB;

	/**
	 * Listing id from the intent extra "id", or -1 when the extra is missing. It builds the
	 * request URL and is used for the edit extras and as the bookmark key.
	 */
	private int id = -1;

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

		context = this;
		setContentView(R.layout.activity_second_accessory_detail);
		changeTitle(getString(R.string.sceond_title_accessory));
		id = getIntent().getIntExtra("id", -1);
		inflater = getLayoutInflater();
		
		// Analytics payload holding the listing id under key 3; it is sent before any data loads.
		HashMap<Integer,String> GAData = new HashMap<Integer,String>();
		GAData.put(3, Integer.toString(id));
		AppsApplication.SendGAData("檢視頁面","零件庫",GAData,context);

		// Views must be bound before requestItem, because its response callback calls setupValues,
		// which writes into them.
		fillLayout();
		requestItem();
	}

	private void fillLayout() {
		setupDrawerMenu();

		banner = (ViewPager) findViewById(R.id.banner);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		type = (TextView) findViewById(R.id.type);
		price = (TextView) findViewById(R.id.price);
		name = (TextView) findViewById(R.id.name);
		adapterable_car = (TextView) findViewById(R.id.adapterable_car);
		new_percent = (TextView) findViewById(R.id.new_percent);
		sold = (TextView) findViewById(R.id.sold);
		view_number =(TextView) findViewById(R.id.view_number);
		item_id =(TextView) findViewById(R.id.item_id);
		update_date =(TextView) findViewById(R.id.update_date);
		contact_name =(TextView) findViewById(R.id.contact_name);
		contact_phone = (TextView) findViewById(R.id.contact_phone);

		edit_sold_btn =(RelativeLayout)findViewById(R.id.edit_sold_btn);

		btn_rl =(RelativeLayout)findViewById(R.id.btn_rl);
		book_mark_btn =(ImageButton) findViewById(R.id.book_mark_btn);
		call_btn=(ImageButton) findViewById(R.id.call_btn);
		text_content = (TextView) findViewById(R.id.text_content);

		bookmarkDB = BookMarkDB.getInstance(context);
	}

	private void setupValues() {
		// Does nothing when no item has parsed yet, for example when convertJson threw on the
		// first response.
		if (item != null) {
			adapter = new SimpleBannerAdapter(context,item.image_url_set,banner);
			banner.setAdapter(adapter);
			indicator.setViewPager(banner);
			type.setText(Html.fromHtml(item.type));
			adapterable_car.setText(Html.fromHtml(item.adaptable_car_type));
			new_percent.setText(Html.fromHtml(item.new_percent));

			name.setText(Html.fromHtml(item.title));
			name.setSelected(true);
			// NumberFormat uses the device locale's grouping, so under an English locale a price
			// of 12500 shows as 12,500 after a small-print HKD$ prefix.
			price.setText(Html.fromHtml("<small>HKD$</small>"+NumberFormat.getInstance().format(item.price)));
			price.setSelected(true);
			sold.setText(getSold(item.sold));
			sold.setTextColor(getSoldColor(item.sold));
			// Ints go through Integer.toString because TextView.setText(int) would treat the
			// number as a string resource id.
			view_number.setText(Integer.toString(item.viewed_number));
			item_id.setText(Integer.toString(item.id));
			// Gson parsed update_date with the full date-time pattern in convertJson; only the
			// date part is shown here.
			update_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(item.update_date));
			text_content.setText(Html.fromHtml(item.text_content));
			contact_name.setText(Html.fromHtml(item.seller_name));
			contact_phone.setText(Html.fromHtml(item.seller_phone));
			call_btn = (ImageButton) findViewById(R.id.call_btn);
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			call_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+item.seller_phone));
					startActivity(intent);
				}
			});

			// The seller sees the edit control and everyone else sees btn_rl; exactly one of the
			// two is visible.
			if(item.is_seller) {
				edit_sold_btn.setVisibility(View.VISIBLE);
				btn_rl.setVisibility(View.GONE);
			} else {
				edit_sold_btn.setVisibility(View.GONE);
				btn_rl.setVisibility(View.VISIBLE);
			}

			// Listeners are set again on every refresh, and setOnClickListener replaces the
			// earlier one, so they don't stack up.
			edit_sold_btn.setOnClickListener(new RelativeLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					// API_TYPE and ITEM_ID tell EditPriceDialog which listing to change, and the
					// current price and sold state prefill it. The request code is matched again
					// in onActivityResult.
					Intent intent = new Intent(context,EditPriceDialog.class);
					intent.putExtra("API_TYPE","accessories");
					intent.putExtra("ITEM_ID",id);
					intent.putExtra("EDIT_PRICE_TITLE",item.title);
					intent.putExtra("SELLING_PRICE",item.price);
					intent.putExtra("SELLING_STAGE",item.sold);
					startActivityForResult(intent,EditPriceDialog.EditPriceDialog_Request_Code);
				}
			});

			book_mark_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Bookmarks are keyed by the page name and the intent id, not item.id, so the
					// check and the removal match what the else branch adds.
					if(bookmarkDB.isBookmarked("Accessory",id)) {
						bookmarkDB.removeBookMark("Accessory",id);
						Toast.makeText(context,getString(R.string.unbookmarked),Toast.LENGTH_SHORT).show();
					} else {
						BookMarkItem bkitem = new BookMarkItem();
						bkitem.icon_url = item.icon_url;
						bkitem.title = item.title;
						bkitem.page = "Accessory";
						bkitem.page_id = id;
						bookmarkDB.addBookMark(bkitem);
						Toast.makeText(context,getString(R.string.bookmarked),Toast.LENGTH_SHORT).show();
					}
				}
			});
			view_number.setSelected(true);
			item_id.setSelected(true);
		}
	}

	/**
	 * POSTs the token to the accessory view endpoint for id, then passes the body to the error
	 * check and the parser. A progress dialog covers the wait.
	 */
	private void requestItem() {
		showDialog();
		StringRequest req = new StringRequest(
				Request.Method.POST,
				"https://app.carmarket.example/accessories/view/"+ id,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String message = response;
						Log.d(TAG, "message  " + message);
						// An empty body skips parsing and leaves the screen as it was, but the
						// dialog is still hidden below.
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;
							try{
								// Every response is first tried as an ErrorMessage; if that
								// throws, error stays null and the body is treated as a listing.
								error = new Gson().fromJson(message, ErrorMessage.class);
							}catch (Exception e){
								e.printStackTrace();
							}
							// Only a present, non-empty error field counts as a failure and is
							// shown as a toast; anything else is parsed and drawn.
							if(error==null || error.error==null||error.error.length()==0){
								convertJson(message);
								setupValues();
							}else{
								Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
							}
						}
						hideDialog();
					}
				}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				// getParams supplies the POST form body, and the token is its only field.
				data.put("token", Const.Token);
				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);

	}

	private void convertJson(String json) {
		// This pattern must match the server's update_date text, or parsing throws.
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();
		try{
			// If parsing throws, item keeps its earlier value, so setupValues either redraws the
			// old data or, on first load, does nothing.
			item = gson.fromJson(json,SecondAccessory.class);

		}catch (Exception ex){

		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		// Only RESULT_OK with EditPriceDialog's request code reloads the listing; any other result
		// leaves the page unchanged.
		switch (responseCode) {
			case RESULT_OK:
				if(requestCode == EditPriceDialog.EditPriceDialog_Request_Code){
					requestItem();
				}
				break;
			default:
				break;
		}
	}

	protected void switchFragment(int title_id) {
		backToMain(this,title_id);
	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		// Closes the drawer first, then maps the clicked position through menu_title_id to the
		// title passed to backToMain.
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}
}
