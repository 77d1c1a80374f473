/*
 * Collects a second-hand accessory listing from a form, serialises it with Gson and queues it in
 * UploadDB under "accessories" for UpLoadService. onCreate binds the views through initialLayout,
 * hides the keyboard, then runs setupValues, which fills the spinners and builds the
 * header-to-children map for the type picker. setupValues must run after initialLayout because it
 * uses type_ll, manufactory and new_percent. The type is chosen in ExpandableSpinnerDialog and
 * comes back through onActivityResult into type_text, which onClick reads. A valid submit writes
 * the row, starts the service, returns RESULT_OK and finishes.
 */
package com.melsarel.hk.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melsarel.hk.R;
import com.melsarel.hk.database.UploadDB;
import com.melsarel.hk.dialog.ExpandableSpinnerDialog;
import com.melsarel.hk.model.SecondAccessory;
import com.melsarel.hk.service.UpLoadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UploadSecondAccessoryActivity extends BaseUploadActivity implements
		View.OnClickListener {
	private final static String TAG = UploadSecondAccessoryActivity.class
			.getSimpleName();
	
	/**
	 * typeList holds the group headers shown by the type dialog, in resource order.
	 */
	List<String> typeList, manufactoryList, new_percentList;
	
	Spinner manufactory, new_percent;
	
	ArrayAdapter manufactoryAdapter, new_percentAdapter;
	
	EditText name, adapterable_car, price, contact_name, contact_phone,
			text_content;
	
	Button submit;
	
	/**
	 * Maps each header that has at least one child to its children. HashMap is Serializable, which
	 * is what lets it travel as an Intent extra.
	 */
	HashMap<String, List<String>> typeMap = new HashMap<>();
	
	LinearLayout type_ll;
	
	TextView type_text;
	
	/**
	 * Tags the dialog launch so onActivityResult can tell its result apart from others.
	 */
	private static final int TYPE_REQUEST_CODE = 162;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_sec_accessory);
		context = this;
		inflater = getLayoutInflater();
		getIntent();
		initialLayout();
		// Hides the soft keyboard at start. When nothing has focus yet, name's window token is
		// used, so initialLayout must already have bound name.
		InputMethodManager imm = (InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (v == null)
			v = name;
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		setupValues();
	}
	
	@Override
	protected void initialLayout() {
		// Assigned before the base initialLayout call, so any use of photoNumber there sees 3.
		photoNumber = 3;
		super.initialLayout();
		
		type_ll = (LinearLayout) findViewById(R.id.type_ll);
		type_text = (TextView) findViewById(R.id.type_text);
		manufactory = (Spinner) findViewById(R.id.manufactory);
		new_percent = (Spinner) findViewById(R.id.new_percent);
		name = (EditText) findViewById(R.id.name);
		adapterable_car = (EditText) findViewById(R.id.adapterable_car);
		text_content = (EditText) findViewById(R.id.text_content);
		contact_name = (EditText) findViewById(R.id.contact_name);
		contact_phone = (EditText) findViewById(R.id.contact_phone);
		price = (EditText) findViewById(R.id.price);
		name.setSelected(false);
		adapterable_car.setSelected(false);
		text_content.setSelected(false);
		contact_name.setSelected(false);
		contact_phone.setSelected(false);
		price.setSelected(false);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}
	
	private void setupValues() {
		String[] arrayString = getResources().getStringArray(
				R.array.second_acessory_list);
		// Index 0 of the resource array is skipped. Trace for [x, [A], a1, a2, [B], b1]: [A]
		// becomes a header and nothing is stored; a1 and a2 collect in child; at [B], child is
		// stored under [A] (size() - 2 picks the header before the one just added) and child is
		// reset; b1 is stored under [B] after the loop.
		typeList = new ArrayList<>();
		List<String> child = new ArrayList<>();
		// Entries starting with "[" are group headers; the rest are children of the preceding header
		for (int i = 1; i < arrayString.length; i++) {
			String temp = arrayString[i];
			if (temp.startsWith("[")) {
				typeList.add(temp);
				// A header with no children is never put into typeMap, so it appears only in
				// typeList.
				if (child != null && child.size() > 0)
					typeMap.put(typeList.get(typeList.size() - 2), child);
				child = new ArrayList<>();
			} else {
				if (child != null)
					child.add(temp);
			}
			
		}
		// The last group has no header after it to close it, so it is stored here.
		if (child != null && child.size() > 0)
			typeMap.put(typeList.get(typeList.size() - 1), child);
		type_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						ExpandableSpinnerDialog.class);
				// The cast holds because typeList was created as an ArrayList above.
				intent.putStringArrayListExtra("Header", (ArrayList<String>) typeList);
				intent.putExtra("ListMap", typeMap);
				intent.putExtra("PARAM_POSTION", 2);
				startActivityForResult(intent, TYPE_REQUEST_CODE);
			}
		});
		
		// The first entry of the factory array is removed, so the spinner starts from index 1.
		// new_percentList keeps every entry.
		manufactoryList = new ArrayList<String>(Arrays
				.asList(getResources().getStringArray(R.array.second_car_factory_list)));
		manufactoryList.remove(0);
		new_percentList = new ArrayList<String>(Arrays
				.asList(getResources().getStringArray(R.array.new_percent_list)));
		
		manufactoryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, manufactoryList);
		manufactoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		manufactory.setAdapter(manufactoryAdapter);
		
		new_percentAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new_percentList);
		new_percentAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		new_percent.setAdapter(new_percentAdapter);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TYPE_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			String result = data.getStringExtra("RETURNSTRING");
			// A returned string containing 任何 is ignored, so type_text keeps its previous text,
			// which may still be the placeholder that onClick rejects.
			if (!result.contains("任何"))
				type_text.setText(result);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Uploaded is set just before finish, so a second tap after a successful submit does
		// nothing.
		if (v.getId() == R.id.submit && !Uploaded) {
			// Every field is checked rather than stopping at the first failure, so one tap passes
			// each empty field to checkNull.
			boolean reEnter = false;
			if (checkNull(contact_name))
				reEnter = true;
			if (checkNull(contact_phone))
				reEnter = true;
			if (checkNull(adapterable_car))
				reEnter = true;
			if (checkNull(name))
				reEnter = true;
			if (checkNull(price))
				reEnter = true;
			if (checkNull(text_content))
				reEnter = true;
			// If type_text still shows the placeholder string, no type was picked.
			if (type_text.getText().toString().equals(getString(R.string.second_accessory_type))) {
				Log.d(TAG, "type_text");
				reEnter = true;
			}
			if (reEnter) {
				Log.d(TAG, "ReEnter");
				
			} else {
				SecondAccessory item = new SecondAccessory();
				item.type = type_text.getText().toString();
				item.adaptable_car_type = adapterable_car.getText().toString();
				item.new_percent = new_percent.getSelectedItem().toString();
				item.title = name.getText().toString();
				try {
					// A price that fails to parse, e.g. "12.5" or a value past int range, is not
					// queued: the user is asked to fix it.
					item.price = Integer
							.parseInt(price.getText().toString());
				} catch (Exception e) {
					price.setError(getText(R.string.price_error));
					// Returning here leaves Uploaded false, so the user can correct the price and
					// tap again.
					return;
				}
				item.manufactory = manufactory.getSelectedItem().toString();
				item.text_content = text_content.getText().toString();
				item.seller_name = contact_name.getText().toString();
				item.seller_phone = contact_phone.getText().toString();
				String json = new Gson().toJson(item);
				UploadDB db = UploadDB.getInstance(this);
				// The JSON and the base class's photo list are stored before UpLoadService is
				// started, so the queued row already exists when the service begins.
				db.CreateUpLoad(json, upload_img_list, "accessories");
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
