/*
 * Collects a second-hand car listing, builds a SecondCarItem with a generated title, and queues
 * its Gson JSON in UploadDB under "cars" before starting UpLoadService. onCreate binds the views
 * through initialLayout, hides the keyboard and then fills the three spinners in setupValues. The
 * spinners must have adapters before onClick reads their selections. onClick requires all nine
 * text fields to be non-empty and the price to parse as an int. On success it returns RESULT_OK
 * and finishes.
 */
package com.melsarel.hk.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melsarel.hk.R;
import com.melsarel.hk.database.UploadDB;
import com.melsarel.hk.model.SecondCarItem;
import com.melsarel.hk.service.UpLoadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadSecondCarActivity extends BaseUploadActivity implements
		View.OnClickListener {
	private final static String TAG = "UploadSecondCarActivity";
	
	List<String> typeList, car_controlList, car_typeList;
	
	Spinner type, car_control, car_type;
	
	ArrayAdapter typeAdapter, car_controlAdapter, car_typeAdapter;
	
	EditText year, model, car_volumn, seat, hand, text_content, contact_name,
			contact_phone, price;
	
	Button submit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_sec_car);
		context = this;
		inflater = getLayoutInflater();
		getIntent();
		
		initialLayout();
		InputMethodManager imm = (InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		// Falls back to year's token when no view has focus yet, which needs initialLayout to have
		// bound year.
		if (v == null)
			v = year;
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		setupValues();
		
	}
	
	@Override
	protected void initialLayout() {
		// Assigned before the base initialLayout call, so any use of photoNumber there sees 3.
		photoNumber = 3;
		super.initialLayout();
		type = (Spinner) findViewById(R.id.type);
		car_control = (Spinner) findViewById(R.id.car_control);
		car_type = (Spinner) findViewById(R.id.car_type);
		year = (EditText) findViewById(R.id.year);
		model = (EditText) findViewById(R.id.model);
		car_volumn = (EditText) findViewById(R.id.car_volumn);
		seat = (EditText) findViewById(R.id.seat);
		hand = (EditText) findViewById(R.id.hand);
		text_content = (EditText) findViewById(R.id.text_content);
		contact_name = (EditText) findViewById(R.id.contact_name);
		contact_phone = (EditText) findViewById(R.id.contact_phone);
		price = (EditText) findViewById(R.id.price);
		year.setSelected(false);
		model.setSelected(false);
		car_volumn.setSelected(false);
		seat.setSelected(false);
		hand.setSelected(false);
		text_content.setSelected(false);
		contact_name.setSelected(false);
		contact_phone.setSelected(false);
		price.setSelected(false);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}
	
	private void setupValues() {
		// The factory list and the car-type list each drop their first resource entry. The control
		// list keeps all its entries, so its positions line up with item.control below.
		typeList = new ArrayList<String>(Arrays
				.asList(getResources().getStringArray(R.array.second_car_factory_list)));
		typeList.remove(0);
		car_controlList = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.second_car_control_list)));
		car_typeList = new ArrayList<String>(Arrays
				.asList(getResources().getStringArray(R.array.second_car_type_list)));
		car_typeList.remove(0);
		
		typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typeList);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(typeAdapter);
		
		car_controlAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, car_controlList);
		car_controlAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		car_control.setAdapter(car_controlAdapter);
		
		car_typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, car_typeList);
		car_typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		car_type.setAdapter(car_typeAdapter);
		
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			// Every field is checked rather than stopping at the first failure, so one tap passes
			// each empty field to checkNull.
			boolean reEnter = false;
			if (checkNull(price))
				reEnter = true;
			if (checkNull(year))
				reEnter = true;
			if (checkNull(model))
				reEnter = true;
			if (checkNull(contact_name))
				reEnter = true;
			if (checkNull(contact_phone))
				reEnter = true;
			if (checkNull(car_volumn))
				reEnter = true;
			if (checkNull(seat))
				reEnter = true;
			if (checkNull(hand))
				reEnter = true;
			if (checkNull(text_content))
				reEnter = true;
			
			if (!reEnter) {
				SecondCarItem item = new SecondCarItem();
				try {
					// A price that is not a whole number in range is not queued: the user is asked
					// to fix it. Non-integer seats and hands below keep SecondCarItem's default.
					item.price = Integer
							.parseInt(price.getText().toString());
				} catch (Exception e) {
					price.setError(getText(R.string.price_error));
					// Returning leaves the form open and nothing queued, so the price can be
					// corrected and submitted again.
					return;
				}
				item.year = year.getText().toString();
				item.car_type = car_type.getSelectedItem().toString();
				item.manufactory = type.getSelectedItem().toString();
				item.model = model.getText().toString();
				// Stored as spinner position plus one, so the first entry gives 1, the second
				// gives 2, and so on.
				item.control = car_control.getSelectedItemPosition() + 1;
				item.oil_tank = car_volumn.getText().toString();
				try {
					item.seats = Integer
							.parseInt(seat.getText().toString());
				} catch (Exception e) {
				}
				try {
					item.hands = Integer
							.parseInt(hand.getText().toString());
				} catch (Exception e) {
				}
				
				item.text_content = text_content.getText().toString();
				item.seller_name = contact_name.getText().toString();
				item.seller_phone = contact_phone.getText().toString();
				// Only control 1 gets the first tag; every other value, including 2, gets the
				// second.
				String controlType;
				if (item.control == 1)
					controlType = "[自]";
				else
					controlType = "[棍]";
				// The title joins manufactory, model, control tag and year with no separators. For
				// example, manufactory "M", model "X3", control 1 and year "2010" give
				// "MX3[自]2010".
				String title = item.manufactory + item.model + controlType
						+ item.year;
				item.name = title;
				String json = new Gson().toJson(item);
				UploadDB db = UploadDB.getInstance(this);
				// The row is written under "cars" before the service is started, so it exists when
				// the service begins.
				db.CreateUpLoad(json, upload_img_list, "cars");
				Intent intent = new Intent(this, UpLoadService.class);
				startService(intent);
				Intent result = new Intent();
				// RESULT_OK with an empty Intent tells the caller that a listing was queued.
				setResult(Activity.RESULT_OK, result);
				Toast.makeText(context,
						getString(R.string.ul_notification_text),
						Toast.LENGTH_SHORT).show();
				Uploaded = true;
				finish();
				
			}
		}
	}
	
}
