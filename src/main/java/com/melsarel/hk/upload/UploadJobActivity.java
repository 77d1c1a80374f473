/*
 * Form for posting a job with photos. initialLayout sets photoNumber to 3 before the base setup,
 * binds the fields and wires the submit button, and setupValues then fills the three spinners. On
 * submit every required field is checked. A FindJobItem is then filled from the form, serialized
 * with Gson and queued in UploadDB with the photo list under the type jobs, and UpLoadService is
 * started to send it. Marking Uploaded before finish keeps the base class from deleting the queued
 * photos.
 */
package com.melsarel.hk.upload;

import android.app.Activity;
import android.content.Context;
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
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.database.UploadDB;
import com.melsarel.hk.model.FindJobItem;
import com.melsarel.hk.service.UpLoadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadJobActivity extends BaseUploadActivity implements View.OnClickListener
{
	Spinner type, area, job_type;

	ArrayAdapter areaAdapter;

	List<String> areaList, jobTypeList, typeList;

	ArrayAdapter jobTypeAdapter, typeAdapter;

	EditText employer, responsibility, requirement, benifit, contact_name, contact_phone, job_position;

	Button submit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_job);
		// context and inflater must be set before initialLayout, since the base class passes
		// context to the photo adapter.
		context = this;
		inflater = getLayoutInflater();
		getIntent();
		initialLayout();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view, the window token of job_position is used; initialLayout has just
		// bound that field, so it is not null here.
		View v = getCurrentFocus();
		if (v == null)
		{
			v = job_position;
		}
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		setupValues();
	}

	@Override
	protected void initialLayout()
	{
		photoNumber = 3;
		super.initialLayout();
		type = (Spinner) findViewById(R.id.type);
		job_type = (Spinner) findViewById(R.id.job_type);
		area = (Spinner) findViewById(R.id.area);
		job_position = (EditText) findViewById(R.id.job_position);
		employer = (EditText) findViewById(R.id.employer);
		responsibility = (EditText) findViewById(R.id.responsibility);
		requirement = (EditText) findViewById(R.id.requirement);
		benifit = (EditText) findViewById(R.id.benifit);
		contact_name = (EditText) findViewById(R.id.contact_name);
		contact_phone = (EditText) findViewById(R.id.contact_phone);

		job_position.setSelected(false);
		employer.setSelected(false);
		responsibility.setSelected(false);
		requirement.setSelected(false);
		benifit.setSelected(false);
		contact_name.setSelected(false);
		contact_phone.setSelected(false);

		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}

	private void setupValues()
	{
		// AppsApplication.areaList is used as the adapter data directly; the other two lists are
		// fresh copies of string-array resources.
		areaList = AppsApplication.areaList;
		jobTypeList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.job_type_list)));
		typeList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.job_main_type_list)));

		areaAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, areaList);
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area.setAdapter(areaAdapter);

		jobTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, jobTypeList);
		jobTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		job_type.setAdapter(jobTypeAdapter);

		typeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, typeList);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(typeAdapter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.submit:
				boolean reEnter = false;

				// Each field is checked in its own if rather than stopping at the first failure,
				// so every empty field shows its error at once.
				if (checkNull(employer))
				{
					reEnter = true;
				}

				if (checkNull(responsibility))
				{
					reEnter = true;
				}

				if (checkNull(requirement))
				{
					reEnter = true;
				}

				if (checkNull(benifit))
				{
					reEnter = true;
				}

				if (checkNull(contact_name))
				{
					reEnter = true;
				}

				if (checkNull(contact_phone))
				{
					reEnter = true;
				}

				if (checkNull(job_position))
				{
					reEnter = true;
				}

				if (!reEnter)
				{
					FindJobItem item = new FindJobItem();

					// The area spinner's text is mapped to an id through
					// AppsApplication.getDistrictId. type is the 1-based position, so the first
					// entry gives 1.
					item.area = AppsApplication.getDistrictId(area.getSelectedItem().toString());
					item.type = (type.getSelectedItemPosition() + 1);
					item.sub_type = job_type.getSelectedItem().toString();

					item.employer = employer.getText().toString();
					item.job_duty = responsibility.getText().toString();
					item.job_requirement = requirement.getText().toString();
					item.job_detail = benifit.getText().toString();
					item.contect_person = contact_name.getText().toString();
					item.contect_phone = contact_phone.getText().toString();
					item.job_position = job_position.getText().toString();

					String json = new Gson().toJson(item);
					UploadDB db = UploadDB.getInstance(this);
					// The type jobs becomes the path segment of the upload URL in UpLoadService,
					// and it gets the 300x300 cropped thumbnail and the upload_finished text.
					db.CreateUpLoad(json, upload_img_list, "jobs");
					Intent intent = new Intent(this, UpLoadService.class);
					// The service reads the queue itself, so the intent carries no data.
					startService(intent);
					
					Intent returnIntent = new Intent();
			        // RESULT_OK tells the calling activity the job was queued; the actual sending
			        // happens later in the service.
			        setResult(Activity.RESULT_OK, returnIntent);
			        
			        Toast.makeText(context, getString(R.string.ul_notification_text), Toast.LENGTH_SHORT).show();
					// Must be set before finish, because the base onDestroy deletes the photos
					// whenever it is false.
					Uploaded = true;
					
					finish();
				}
				break;
		}
	}
}
