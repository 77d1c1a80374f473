/*
 * Collects registration details from a form, checks them on the device, and posts them through the
 * app's Volley queue. A submit click runs the checks in a fixed order and, once all of them pass,
 * builds a UserData for sendLoginRequest. The reply is read first as an ErrorMessage and otherwise
 * as a User, whose token and profile go both to the Token_SP preferences and to Const's static
 * fields before the host starts the main screen. The onNetWorkRequest flag is set on queueing and
 * cleared by both callbacks, which keeps one request in flight. The host must be a
 * SplashLoginActivity, since context is cast to it.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.SplashLoginActivity;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.User;

import java.util.HashMap;
import java.util.Map;

public class RegisterAccountFragment extends  Fragment
{
	private static final String TAG = "RegisterAccountFragment";
	Context context;
	SharedPreferences sharedPreferences;
	LayoutInflater inflater;
	ImageButton login_btn;
	
	EditText email_et;
	EditText passwd_et;
	EditText re_passwd_et;

	EditText nick_name_et;
	
	EditText age_et;
	RadioGroup gender_rg;
	RadioGroup car_licence_rg;
	CheckBox tc_box;
	
    /**
     * True from the moment a request is queued until its success or error callback runs;
     * sendLoginRequest sends nothing while it is set.
     */
    boolean onNetWorkRequest = false;
    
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
		// Keeps this instance, and with it onNetWorkRequest and the fields, when the activity is
		// re-created on a configuration change.
		setRetainInstance(true);
		context=getActivity();	
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
	    View view = inflater.inflate(R.layout.fragment_register_account, container, false);
	    this.inflater = inflater;

	    AppsApplication.getToken();
	    	
		setupValues(view);
		
		return view;
	}
	
	private void setupValues(View view)
	{
		// The preferences file that a successful reply writes the token and profile into; it is
		// opened here so the response callback can use it.
		sharedPreferences = this.context.getSharedPreferences("Token_SP",Context.MODE_PRIVATE);
		
		email_et = (EditText)view.findViewById(R.id.email);
		passwd_et = (EditText)view.findViewById(R.id.passwd);
		passwd_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// The same check runs on edits to either password field, so the mismatch error
				// always sits on the confirmation field and clears as soon as both texts are
				// equal.
				if(passwd_et.getText().toString().equals(re_passwd_et.getText().toString()))
				{
					re_passwd_et.setError(null);
				}else
				{
					re_passwd_et.setError(getText(R.string.reenter_passwd));
				}
			}
		});
		
		re_passwd_et = (EditText)view.findViewById(R.id.re_passwd);
		re_passwd_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if(passwd_et.getText().toString().equals(re_passwd_et.getText().toString()))
				{
					re_passwd_et.setError(null);
				}else
				{
					re_passwd_et.setError(getText(R.string.reenter_passwd));
				}
			}
		});
		
		nick_name_et = (EditText)view.findViewById(R.id.nick_name);
		
		gender_rg = (RadioGroup)view.findViewById(R.id.gender);
		age_et = (EditText)view.findViewById(R.id.age);
		car_licence_rg = (RadioGroup)view.findViewById(R.id.car_licence);
		tc_box = (CheckBox)view.findViewById(R.id.tc_box);

		// Validation goes email, password present, password length, match, nickname, age, gender,
		// licence, terms box; the first check that fails shows its toast and nothing is sent.
		view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = email_et.getText().toString();
				if(email != null && !email.equalsIgnoreCase(""))
				{
					String passwd = passwd_et.getText().toString();
					if(passwd != null && !passwd.equalsIgnoreCase(""))
					{
						// Length counts chars and is inclusive at both ends: 8 or 20 characters
						// pass, while 7 or 21 fail.
						if(passwd.length() >= 8 && passwd.length() <= 20)
						{
							if(!passwd.equals(re_passwd_et.getText().toString()))
							{
								Toast.makeText(context, getText(R.string.reenter_passwd), Toast.LENGTH_SHORT).show();
								
							}else
							{
								String nick_name = nick_name_et.getText().toString();
								if(nick_name != null && !nick_name.equalsIgnoreCase(""))
								{
									String age = "";
									try
									{
										age = age_et.getText().toString();
									}catch(Exception e)
									{
										e.printStackTrace();
									}
									
									if(age != null && !age.equalsIgnoreCase(""))
									{
										String gender = "";
										try
										{
											// With no button checked the id is -1, findViewById
											// returns null, and the NullPointerException from
											// getText is caught, which leaves gender empty so the
											// gender_null toast is shown.
											int selectedId = gender_rg.getCheckedRadioButtonId();
											// find the radiobutton by returned id
											RadioButton selected_radio_id = (RadioButton) view.findViewById(selectedId);
											gender = selected_radio_id.getText().toString();
										}catch(Exception e)
										{
											e.printStackTrace();
										}
										
										if(gender != null && !gender.equalsIgnoreCase(""))
										{
											String car_licence = "";
											try
											{
												// Same pattern as gender: no selection leaves
												// car_licence empty and leads to the licence_null
												// toast.
												int selectedId2 = car_licence_rg.getCheckedRadioButtonId();
												// find the radiobutton by returned id
												RadioButton selected_radio_id2 = (RadioButton) view.findViewById(selectedId2);
												car_licence = selected_radio_id2.getText().toString();
												
											}catch(Exception e)
											{
												e.printStackTrace();
											}

											if(car_licence != null && !car_licence.equalsIgnoreCase("") )
											{
												if(!tc_box.isChecked())
												{
													Toast.makeText(context, getText(R.string.tc_not_check), Toast.LENGTH_SHORT).show();
												}else
												{
													((SplashLoginActivity)context).showDialog();
													UserData item = new UserData();
													item.e_mail = email;
													item.passwd = passwd;
													item.user_nickname = nick_name;
													// The checked button's label is compared with the
													// localized male and female strings so a fixed
													// English value is sent; any other label is sent as
													// displayed.
													if(gender.equalsIgnoreCase(context.getResources().getString(R.string.male)))
													{
														gender = "male";
													}else if(gender.equalsIgnoreCase(context.getResources().getString(R.string.female)))
													{
														gender = "female";
													}
													item.gender = gender;
													Log.d(TAG, "Gender : " + item.gender);
													item.age = Integer.parseInt(age);
													// Unlike gender, the licence is sent as the
													// displayed radio label, with no mapping.
													item.car_licence = car_licence;
													Log.d(TAG, "car_licence : " + item.car_licence);
													
													sendLoginRequest(item);
												}	
											}else
											{
												Toast.makeText(context, getText(R.string.licence_null), Toast.LENGTH_SHORT).show();
											}
										}else
										{
											Toast.makeText(context, getText(R.string.gender_null), Toast.LENGTH_SHORT).show();
										}
									}else
									{
										Toast.makeText(context, getText(R.string.age_null), Toast.LENGTH_SHORT).show();
									}
								}else
								{
									Toast.makeText(context, getText(R.string.nickname_null), Toast.LENGTH_SHORT).show();
								}		
							}
						}else
						{
							Toast.makeText(context, getText(R.string.passwd_length_error), Toast.LENGTH_SHORT).show();
						}					
					}else
					{
						Toast.makeText(context, getText(R.string.passwd_null), Toast.LENGTH_SHORT).show();
					}
				}else
				{
					Toast.makeText(context, getText(R.string.email_null), Toast.LENGTH_SHORT).show();
				}	
			}
		});
	}

	/**
	 * Serializes item to JSON with Gson and posts it as the single form field data. Being
	 * synchronized and checking onNetWorkRequest, it queues nothing when clicked again while a
	 * request is pending. The flag is reset at the end of the response listener, after all
	 * parsing, and in ErrorLog.
	 */
	private synchronized void sendLoginRequest(UserData item)
	{
		if(!onNetWorkRequest)
		{
			onNetWorkRequest = true;
			Gson gson = new Gson();
			String json = gson.toJson(item);
			String url = "https://api.example/users/login";
			StringRequest loginreq = new StringRequest(Request.Method.POST, url,
	                new Response.Listener<String>() {
	                    @Override
	                    public void onResponse(String response){
	                        String message = response;
	                        if(message != null && message.length() > 0)
	                        {
		             			if(message != null && message.length() > 0)
		             			{
		             				ErrorMessage error = null;
		             				try
		             				{
		             					// An error reply is recognized only by a non-empty error
		             					// field; any JSON that parses without one falls through to
		             					// the User branch.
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
			             				try
			             				{
			             					User user = new Gson().fromJson(message, User.class);
				             				// A reply is accepted only with an id other than -1
				             				// and a non-empty token. A null token throws inside
				             				// the try. A reply that fails this check or fails to
				             				// parse ends with nothing shown except the dialog
				             				// being hidden.
				             				if(user != null && user.id != -1 && user.token.length()>0)
				             				{
				             					SharedPreferences.Editor editor = sharedPreferences.edit();
												editor.putString("Token_key", user.token);
												editor.putInt("Id_Key", user.id);
												editor.putString("Gender_key", user.gender);
												editor.putInt("Age_key", user.age);
												editor.putString("Car_License_key", user.car_licence);

												// commit writes synchronously before the main screen
												// starts, and Const holds the same values for use in
												// memory.
												editor.commit();
												Const.Token = user.token;
												Const.UserId = user.id;
												Const.Gender = user.gender;
												Const.Age = user.age;
												Const.Car_License = user.car_licence;

												((SplashLoginActivity)context).startMainActivity(user.token);
				             				}
			             				}catch(Exception e)
			             				{
			             					e.printStackTrace();
			             				}	             					
		             				}   
		             			}
	                        }
	                        // Cleared after any reply, even an empty or rejected one, so the user
	                        // can submit again.
	                        onNetWorkRequest = false;
	                        ((SplashLoginActivity)context).hideDialog();
	                    }
	                }, new ErrorLog()){
	            @Override
	            protected Map<String,String> getParams() throws AuthFailureError{
	                Map<String,String>  data = new HashMap<String,String>();
	                data.put("data",json);
	                return data;
	            }
	        };

			Log.d(TAG, "AppsApplication.getInstance()  " + AppsApplication.getInstance());
	        AppsApplication.getInstance().addToRequestQueue(loginreq);
		}
	}
	
	/**
	 * The Volley failure path clears the in-flight flag, shows the no_connection toast for any
	 * VolleyError, and hides the dialog opened before sending.
	 */
	private class ErrorLog implements Response.ErrorListener 
	{
		@Override
		public void onErrorResponse(VolleyError error) {
			onNetWorkRequest = false;
			Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			((SplashLoginActivity)context).hideDialog();
		}			
	}
	
	/**
	 * Field names become the JSON keys inside the data form field; the click handler fills every
	 * field except token.
	 */
	private class UserData
	{
		public String token = "";
		public String e_mail = "";
		public String user_nickname = "";
		public String passwd = "";
		public String gender = "";
		public String car_licence = "";
		public int age = -1;
	}
}
