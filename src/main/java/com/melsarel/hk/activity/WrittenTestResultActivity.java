/*
 * Shows a grid of a written test's answers, one cell per question, and passes the user's choice
 * back to the launching screen. The intent supplies the per-question booleans and a type: 10 shows
 * a check-answers view, 11 adds a pass or fail verdict, and any other value leaves the texts as
 * laid out. Tapping a cell returns RESULT_OK with that cell's position. Closing returns RESULT_OK
 * without a position, except for type 10, where close and back leave without setting a result.
 */
package com.melsarel.hk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.melsarel.hk.adapter.WrittenTestResultAdapter;

public class WrittenTestResultActivity extends BasicActivity {

	boolean[] question_items;
	GridView question_set;
	WrittenTestResultAdapter adapter;

	/**
	 * At least 16 true entries pass, whatever the array length: 16 right out of 20 passes, while
	 * 15 does not.
	 */
	private int passing_number = 16;

	int type;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_written_test_result);
		setupDrawerMenu();
		getSupportActionBar().hide();
		// The action bar is hidden and the drawer locked closed, so the menu cannot be opened
		// here, which is why drawerItemClickAction is left empty.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		Intent intent = getIntent();

		// Entry i is true when question i was answered right; both the grid adapter and checkpass
		// read this array.
		question_items = intent.getBooleanArrayExtra("question_items_boolean");
		this.type = intent.getIntExtra("result_activity_type", 0);

		setUpValues();
	}



	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view,
			int position, long id) {

	}

	protected void setUpValues() {

		question_set = (GridView) findViewById(R.id.question_set);
		adapter = new WrittenTestResultAdapter(this, question_items, type);
		question_set.setAdapter(adapter);
		question_set.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The tapped grid position is returned under the key "Question Position", which is
				// the only thing that tells a cell tap apart from closing.
				intent.putExtra("Question Position", position);
				setResult(Activity.RESULT_OK, intent);
				finish();

			}
		});

		TextView result_text1 = (TextView) findViewById(R.id.result_text1);
		TextView result_text2 = (TextView) findViewById(R.id.result_text2);
		LinearLayout result_text_ll = (LinearLayout) findViewById(R.id.result_text_ll);
		TextView check_answer = (TextView) findViewById(R.id.check_answer);

		switch (type) {
		case 10:
			result_text_ll.setBackgroundColor(Color.TRANSPARENT);
			check_answer.setText(getResources().getString(R.string.wt_check));
			check_answer.setBackgroundResource(R.drawable.white_corner_bg);
			break;
		case 11:
			result_text_ll.setBackgroundResource(R.drawable.white_corner_bg);
			check_answer.setText(getResources().getString(
					R.string.result_check_answer));
			check_answer.setBackgroundColor(Color.TRANSPARENT);
			
			// Only type 11 computes a verdict; checkpass counts the true entries against
			// passing_number.
			if (checkpass()) {
				result_text1.setText(getResources().getString(
						R.string.result_text1_pass));
				result_text2.setText(getResources().getString(
						R.string.result_text2_pass));
				result_text2.setTextColor(getNColor(R.color.wt_pass_text));
			} else {
				result_text1.setText(getResources().getString(
						R.string.result_text1_fail));
				result_text2.setText(getResources().getString(
						R.string.result_text2_fail));
				result_text2.setTextColor(getNColor(R.color.wt_fail_text));
			}
			break;
		default:

			break;
		}

		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For type 10 no result is set, so the caller gets the default cancelled result.
				if (type != 10) {
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
				}
				finish();

			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if (type == 10){
			super.onBackPressed();
		}else{
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private boolean checkpass() {
		int right_questions = 0;
		for (int i = 0; i < question_items.length; i++) {
			if (question_items[i]) {
				right_questions++;
			}
		}
		return (right_questions >= passing_number);
	}
}
