/*
 * Sends a password-reset request for the email address the user types. The button posts the email
 * as a form field. The reply is checked first for a non-empty "error" field, which is shown as a
 * toast, and then for a boolean "success". When success is true, a confirmation toast is shown and
 * the fragment is popped from the back stack. The host must be a SplashLoginActivity, since its
 * progress dialog and fragment manager are used. The dialog is opened before the request and
 * closed by both the reply listener and ErrorLog.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.SplashLoginActivity;
import com.melsarel.hk.model.ErrorMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPasswdFragment extends Fragment {

	private static final String TAG = "ForgotPasswdFragment";

	EditText email_et;

	LayoutInflater inflater;

	Context context;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// Replaces the context set in onAttach with the host activity; later casts to
		// SplashLoginActivity depend on this.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;

		View view = inflater.inflate(R.layout.fragment_forgot_passwd,
				container, false);
		SetupValues(view);

		return view;
	}

	private void SetupValues(View view) {
		email_et = (EditText) view.findViewById(R.id.login_email);
		view.findViewById(R.id.login_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The text is sent exactly as typed, including an empty string; no check
						// is made on the client.
						String email = email_et.getText().toString();
						sendRequest(email);
					}
				});
	}

	private void sendRequest(final String email) {

		((SplashLoginActivity) context).showDialog();

		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.school.example/users/forget_password",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						String message = response;
						Log.d(TAG, "message  " + message);

						if (message != null && message.length() > 0) {

							if (message != null && message.length() > 0) {

								ErrorMessage error = null;
								try {
									error = new Gson().fromJson(message,
											ErrorMessage.class);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// A null parse result or an absent or empty "error" field means
								// the reply is read as a normal result.
								if (error == null || error.error == null
										|| error.error.length() == 0) {

									try {
										// Throws if "success" is missing or not a boolean; the
										// catch only logs it, so no toast appears and the screen
										// stays open.
										boolean success = new JSONObject(
												message).getBoolean("success");

										// When success is false, nothing is shown and the user
										// stays on this screen.
										if (success) {
											Toast.makeText(
													context,
													context.getResources()
															.getString(
																	R.string.fp_email_sent),
													Toast.LENGTH_SHORT).show();
											((SplashLoginActivity) context).getSupportFragmentManager().popBackStack();
										} 
									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {
									Toast.makeText(context, error.error,
											Toast.LENGTH_SHORT).show();
								}

							}
						}

						((SplashLoginActivity) context).hideDialog();
					}

				}, new ErrorLog()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> data = new HashMap<String, String>();

				// The email is the only form field in the POST body.
				data.put("email", email);

				return data;
			}
		};

		// Adding request to request queue
		AppsApplication.getInstance().addToRequestQueue(req);

	}

	/**
	 * Handles any Volley failure, such as no network, a timeout or a non-2xx status, with the same
	 * no-connection toast. It also closes the dialog, because the success listener is not called
	 * in that case.
	 */
	private class ErrorLog implements Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {

			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.no_connection), Toast.LENGTH_SHORT)
					.show();

			((SplashLoginActivity) context).hideDialog();
		}

	}
}
