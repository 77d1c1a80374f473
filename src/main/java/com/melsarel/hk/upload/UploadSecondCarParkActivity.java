/*
 * Collects a car-park listing, resolves its coordinates and queues the Gson JSON in UploadDB under
 * "car_parks" for UpLoadService. initialLayout binds the form and a map button that opens
 * MapViewActivity. The map result, handled in onActivityResult, fills Lat, Lng, address and the
 * location text, all fields not declared in this class. onClick validates the form, converts the
 * area name to a district id and, if no map position was picked, geocodes the typed location,
 * falling back to 0,0. On success it returns RESULT_OK and finishes.
 */
package com.melsarel.hk.upload;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.MapViewActivity;
import com.melsarel.hk.database.UploadDB;
import com.melsarel.hk.model.SecondCarParkItem;
import com.melsarel.hk.service.UpLoadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadSecondCarParkActivity extends BaseUploadActivity implements
		View.OnClickListener {
	
	private final static String TAG = UploadSecondCarParkActivity.class
			.getSimpleName();

	Spinner area, environment, rent_sell;
	ArrayAdapter areaAdapter, environmentAdapter, rent_sellAdapter;
	List<String> areaList, environmentList, rent_sellList;

	EditText location, park_position, text_content, contact_name,
			contact_phone, price;
	ImageButton location_btn;
	Button submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_sec_carpark);
		context = this;
		inflater = getLayoutInflater();
		getIntent();
		initialLayout();
		InputMethodManager imm = (InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		// Falls back to location's token when no view has focus yet, which needs initialLayout to
		// have bound location.
		if (v == null)
			v = location;
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		setupValues();

	}

	@Override
	protected void initialLayout() {
		// Assigned before the base initialLayout call, so any use of photoNumber there sees 3.
		photoNumber = 3;
		super.initialLayout();

		area = (Spinner) findViewById(R.id.area);
		environment = (Spinner) findViewById(R.id.environment);
		rent_sell = (Spinner) findViewById(R.id.rent_sell);

		location = (EditText) findViewById(R.id.location);
		park_position = (EditText) findViewById(R.id.park_position);
		text_content = (EditText) findViewById(R.id.text_content);
		contact_name = (EditText) findViewById(R.id.contact_name);
		contact_phone = (EditText) findViewById(R.id.contact_phone);
		price = (EditText) findViewById(R.id.price);
		location.setSelected(false);
		park_position.setSelected(false);
		text_content.setSelected(false);
		contact_name.setSelected(false);
		contact_phone.setSelected(false);
		price.setSelected(false);
		location_btn = (ImageButton) findViewById(R.id.location_btn);
		location_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MapViewActivity.class);
				// The picked position comes back in the changeLat, changeLng and changeAddress
				// extras, which onActivityResult reads.
				intent.putExtra("changeLatLng", true);
				// PickAddress must match the requestCode tested in onActivityResult.
				startActivityForResult(intent, PickAddress);
			}
		});
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);

	}

	private void setupValues() {

		// The spinner is given the application-wide area list itself, not a copy. On submit, the
		// selected name is turned back into an id with getDistrictId.
		areaList = AppsApplication.areaList;

		areaAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, areaList);
		areaAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area.setAdapter(areaAdapter);

		// Unlike the lists in the other upload screens, neither list here drops its first entry.
		environmentList = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.car_park_environment_list)));

		environmentAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, environmentList);
		environmentAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		environment.setAdapter(environmentAdapter);

		rent_sellList = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.car_park_rent_list)));

		rent_sellAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, rent_sellList);
		rent_sellAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rent_sell.setAdapter(rent_sellAdapter);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			boolean reEnter = false;
			// Every field is checked rather than stopping at the first failure, so one tap passes
			// each empty field to checkNull.
			if (checkNull(contact_name))
				reEnter = true;
			if (checkNull(contact_phone))
				reEnter = true;
			if (checkNull(price))
				reEnter = true;
			if (checkNull(location))
				reEnter = true;
			if (checkNull(park_position))
				reEnter = true;
			if (checkNull(text_content))
				reEnter = true;

			if (!reEnter) {
				SecondCarParkItem item = new SecondCarParkItem();

				try {
					item.price = Integer
							.parseInt(price.getText().toString());
				} catch (Exception e) {
					// A price that is not a whole number in range is not queued: the user is asked
					// to fix it.
					price.setError(getText(R.string.price_error));
					return;
				}
				// item.area holds the district id, not the displayed name.
				item.area = AppsApplication.getDistrictId(area
						.getSelectedItem().toString());
				// The location text becomes the title, while the park_position text is what goes
				// into item.location.
				item.title = location.getText().toString();
				item.location = park_position.getText().toString();
				item.environment = environment.getSelectedItem().toString();
				item.rent_sell = rent_sell.getSelectedItem().toString();

				// No position picked on the map: geocode the typed location instead
				if (Lat == null) {
					Address ad = getLocationFromAddress(location.getText()
							.toString());
					if (ad != null) {
						Lat = ad.getLatitude();
						Lng = ad.getLongitude();
					} else {
						// When geocoding finds nothing, 0,0 is stored, so loc_lat and loc_lng are
						// never left null.
						Lat = 0d;
						Lng = 0d;
					}
				}
				item.loc_lat = Lat;
				item.loc_lng = Lng;
				item.text_content = text_content.getText().toString();
				item.seller_name = contact_name.getText().toString();
				item.seller_phone = contact_phone.getText().toString();

				String json = new Gson().toJson(item);
				UploadDB db = UploadDB.getInstance(this);
				// The row is written under "car_parks" before the service is started, so it exists
				// when the service begins.
				db.CreateUpLoad(json, upload_img_list, "car_parks");
				Intent intent = new Intent(this, UpLoadService.class);
				startService(intent);
				Intent result = new Intent();
				setResult(Activity.RESULT_OK, result);
				Toast.makeText(context,
						getString(R.string.ul_notification_text),
						Toast.LENGTH_SHORT).show();
				Uploaded = true;

				finish();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both checks are needed. A cancelled picker changes nothing, so Lat stays as it was and
		// onClick may still fall back to geocoding.
		if (resultCode == Activity.RESULT_OK && requestCode == PickAddress) {
			// A missing extra yields -1. Lat is then non-null either way, so onClick skips
			// geocoding after any successful pick.
			Lat = data.getDoubleExtra("changeLat", -1d);
			Lng = data.getDoubleExtra("changeLng", -1d);
			address = data.getStringExtra("changeAddress");
			// The picked address replaces the typed text, and that text becomes the listing title
			// on submit.
			location.setText(address);
			Log.d(TAG, "Lat : " + Lat);
			Log.d(TAG, "lng : " + Lng);
			Log.d(TAG, "address : " + address);
		}
	}
}
