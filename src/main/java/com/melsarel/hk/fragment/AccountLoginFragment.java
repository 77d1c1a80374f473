/*
 * Login screen hosted by SplashLoginActivity. The button handler reads the two text fields and
 * sends them as JSON inside a form POST through the application's Volley queue. On success it
 * stores the returned user in the Token_SP preferences and in Const, then asks the activity to
 * start the main screen. The onNetWorkRequest flag is shared by the request method, its response
 * listener and ErrorLog: it is set when a request starts and cleared by whichever callback ends
 * it. The other two links swap in the forgot-password or registration fragment through the host
 * activity.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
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

public class AccountLoginFragment extends Fragment {
    Context context;
    EditText email_et, passwd_et;
    Button regist_account;
    ImageButton login_btn;
    TextView forgot_passwd;
    LayoutInflater inflater;

    SharedPreferences sharedPreferences;
    /**
     * True from the moment a login request is queued until its success or error callback runs;
     * both callbacks reset it, otherwise no later tap would send anything.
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
        // The host must be a SplashLoginActivity, because every navigation and dialog call below
        // casts this context to it.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps onNetWorkRequest and the pending
        // listeners alive, while onAttach points context at each new activity.
        setRetainInstance(true);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_login, container, false);
        this.inflater = inflater;
        // Listeners are wired on every new view, since a retained fragment still gets onCreateView
        // after each recreation of its activity.
        setupValues(view);
        return view;
    }

    private void setupValues(View view) {
        // This file holds the token, id, gender, age and licence written
        // after a successful login.
        sharedPreferences = context.getSharedPreferences("Token_SP", Context.MODE_PRIVATE);

        email_et = (EditText) view.findViewById(R.id.login_email);
        passwd_et = (EditText) view.findViewById(R.id.login_passwd);
        forgot_passwd = (TextView) view.findViewById(R.id.forgot_passwd);
        forgot_passwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SplashLoginActivity) context).changeFragment(new ForgotPasswdFragment(), true);
            }
        });
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = email_et.getText().toString();
                String passwd = passwd_et.getText().toString();

                // Both values are passed as typed; nothing here checks for an empty email or
                // password.
                sendLoginRequest(email, passwd);
            }
        });

        view.findViewById(R.id.regist_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SplashLoginActivity) context).changeFragment(new RegisterAccountFragment(), true);
            }
        });
    }

    /**
     * Only one request can be in flight: while the flag is set, a second tap returns without
     * showing the dialog or queuing anything.
     */
    private synchronized void sendLoginRequest(String email, String passwd) {

        if (!onNetWorkRequest) {
            onNetWorkRequest = true;
            ((SplashLoginActivity) context).showDialog();
            UserData item = new UserData();

            item.e_mail = email;
            item.passwd = passwd;

            Gson gson = new Gson();
            // Gson writes every UserData field, so the default token, nickname, gender and age
            // values are sent along with the email and password.
            String json = gson.toJson(item);

            StringRequest loginreq = new StringRequest(Request.Method.POST,
                    "https://app.example/users/login",
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String message = response;
                            if (message != null && message.length() > 0) {
                                if (message != null && message.length() > 0) {
                                    ErrorMessage error = null;
                                    try {
                                        Gson gson = new Gson();
                                        // The body is first read as an error object; a parse
                                        // failure leaves error null, and the body is then tried as
                                        // a User.
                                        error = gson.fromJson(message, ErrorMessage.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Example: a body whose error field is "wrong password" shows
                                    // that text in a toast, while a body with no error field or an
                                    // empty one goes on to the user branch.
                                    if (error == null || error.error == null || error.error.length() == 0) {
                                        try {
                                            Gson gson = new Gson();
                                            User user = null;
                                            // A null token or any parse failure throws inside this
                                            // try and ends in the no-connection toast below.
                                            user = gson.fromJson(message, User.class);
                                            // Success needs an id other than -1 and a non-empty
                                            // token. Any other answer gets the no-connection
                                            // message.
                                            if (user != null && user.id != -1 && user.token.length() > 0) {
                                                SharedPreferences.Editor pe = sharedPreferences.edit();
                                                pe.putString("Token_key", user.token);
                                                pe.putInt("Id_Key", user.id);

                                                pe.putString("Gender_key", user.gender);
                                                pe.putInt("Age_key", user.age);
                                                pe.putString("Car_License_key", user.car_licence);

                                                // commit writes synchronously, so the values are on
                                                // disk before the main activity is started.
                                                pe.commit();
                                                // Const gets the same five values, keeping the
                                                // in-memory copy equal to the stored one.
                                                Const.Token = user.token;
                                                Const.UserId = user.id;
                                                Const.Gender = user.gender;
                                                Const.Age = user.age;
                                                Const.Car_License = user.car_licence;

                                                ((SplashLoginActivity) context).startMainActivity(user.token);
                                            } else {
                                                Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // Reached for every response, including an empty body, so the flag and
                            // dialog are reset even when no toast is shown.
                            onNetWorkRequest = false;
                            ((SplashLoginActivity) context).hideDialog();
                        }
                    },
                    new ErrorLog()) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> data = new HashMap<String, String>();
                    // Volley form-encodes this map into the POST body, so the server receives a
                    // single field named data holding the JSON text.
                    data.put("data", json);
                    return data;
                }
            };
            Log.d(TAG, "AppsApplication.getInstance()  " + AppsApplication.getInstance());
            AppsApplication.getInstance().addToRequestQueue(loginreq);
        }
    }

    /**
     * Shares the fragment's flag; clearing it here lets the user retry after a network or HTTP
     * failure.
     */
    private class ErrorLog implements com.android.volley.Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            onNetWorkRequest = false;
            Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            ((SplashLoginActivity) context).hideDialog();
        }
    }

    /**
     * Shape of the JSON request body; only e_mail and passwd are set before sending, the rest keep
     * these defaults.
     */
    private class UserData {
        public String token = "";
        public String e_mail = "";
        public String user_nickname = "";
        public String passwd = "";
        public String gender = "";
        public int age = -1;

    }

    /**
     * Tag for the Log.d call made before the login request is queued.
     */
    private static final String TAG = "AccountLoginFragment";
}
