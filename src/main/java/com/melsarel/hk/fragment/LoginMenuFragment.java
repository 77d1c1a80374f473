/*
 * First login screen, offering Facebook login, account login and a link to the terms. Each button
 * hands off to the hosting SplashLoginActivity: Facebook login shows that activity's dialog and
 * then opens the session, while account login swaps in AccountLoginFragment through
 * changeFragment. The terms link starts TermsDialog as an activity
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.melsarel.hk.SplashLoginActivity;
import com.melsarel.hk.activity.TermsDialog;

public class LoginMenuFragment extends Fragment
	{
		
		private static String TAG = "LoginMenuFragment";
		Context context; 
		LayoutInflater inflater;
		Button facebook_login,acount_login;
		SharedPreferences sharedPreferences;
		
		TextView terms;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				// context is the host activity, and the click handlers cast it to
				// SplashLoginActivity, so this fragment must only be hosted there
				context = this.getActivity();
				
			}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
			{
				View view = inflater.inflate(R.layout.fragment_login_menu, container,
						false);
				this.inflater = inflater;
				
				setupValues(view);
				return view;
				
			}
		
		private void setupValues(View view)
			{
			
				sharedPreferences = context.getSharedPreferences("Token_SP", Context.MODE_PRIVATE);
				view.findViewById(R.id.facebook_login).setOnClickListener(
						new View.OnClickListener()
							{
								
								@Override
								public void onClick(View v)
									{
										((SplashLoginActivity) context)
												.showDialog();
										((SplashLoginActivity) context)
												.openActiveSession();
										
									}
							});
				
				view.findViewById(R.id.acount_login).setOnClickListener(
						new View.OnClickListener()
							{
								
								@Override
								public void onClick(View v)
									{
										((SplashLoginActivity) context)
												.changeFragment(
														new AccountLoginFragment(),
														true);
										
									}
							});
				// terms is found here, not in a separate layout pass, because this fragment has no
				// fillLayout step
				terms=(TextView)view.findViewById(R.id.terms);
				terms.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, TermsDialog.class);
						startActivity(intent);
						
					}
				});
			}
		
	}
