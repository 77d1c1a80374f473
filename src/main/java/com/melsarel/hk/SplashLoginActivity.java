/*
 * Shows the splash and login screen and decides how the app starts. At creation a non-empty
 * Const.Token sends the activity straight into startMainActivity; an empty one shows
 * LoginMenuFragment instead. A Facebook login (openActiveSession, the session callback,
 * makeMeRequest, SendingRequest) also ends in startMainActivity, after the server's user record is
 * stored. startMainActivity asks the server when the exams last changed and downloads them into
 * WrittenTestDB only when that time is newer than the one kept in the "Token_SP" preferences, then
 * opens MainActivity. Failures go through leaveSplash, and the startingMain flag lets only one
 * start run at a time.
 */
package com.melsarel.hk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsarel.hk.database.WrittenTestDB;
import com.melsarel.hk.fragment.LoginMenuFragment;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.User;
import com.melsarel.hk.model.WrittenTestItem;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SplashLoginActivity extends FragmentActivity {

    /**
     * Created in onCreate and given every lifecycle call below plus onActivityResult, so the
     * Facebook session can restore itself and finish a login that ran in another screen.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Forwards every Facebook session change to onSessionStateChange; openActiveSession also
     * attaches it to the open request.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        public void call(Session session, SessionState state,
                         Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * The "Token_SP" preferences: the user fields written by SendingRequest and the
     * "LastUpdateExamDate" time in milliseconds, where 0 means no exam download has been stored
     * yet.
     */
    SharedPreferences sharedPreferences;

    public ProgressDialog progressDialog;
    MediaPlayer mMediaPlayer;

    ProgressBar progress_bar;
    ImageView splash_image;

    protected FragmentManager frgManager;
    protected Fragment fragment;

    private static String TAG = SplashLoginActivity.class.getSimpleName();

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        // Deactivating here and activating in onResume brackets the time the screen is in front
        // for Facebook app event logging.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_login);
        uiHelper = new UiLifecycleHelper(this, callback);
        // Must run after the helper is built and before setUpValues, so a saved session is
        // restored before any start decision.
        uiHelper.onCreate(savedInstanceState);

        setUpValues();
    }

    private void setUpValues() {
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a request is still running; only
        // hideDialog closes it.
        progressDialog.setCancelable(false);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        splash_image = (ImageView) findViewById(R.id.splash_image);

        sharedPreferences = this.getSharedPreferences(
                "Token_SP", Context.MODE_PRIVATE);

        // The start decision reads Const.Token only after this call, so the call must stay first.
        AppsApplication.getToken();
        String token = Const.Token;
        // A null or empty token counts as logged out: the splash image is hidden and the login
        // menu fills the container.
        if (token != null && token.length() > 0) {
            startMainActivity(Const.Token);
        } else {
            splash_image.setVisibility(View.GONE);
            changeFragment(new LoginMenuFragment(), false);
        }
    }

    /**
     * Replaces whatever is in R.id.container and remembers the new fragment in the field. With
     * backstack true, Back returns to the previous fragment; with false, as used for the login
     * menu, nothing is kept to return to.
     */
    public void changeFragment(Fragment fragment, boolean backstack) {
        this.fragment = fragment;
        frgManager = getSupportFragmentManager();

        if (backstack) {
            frgManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        } else {
            frgManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * Set on entering startMainActivity and cleared only in leaveSplash, so repeated calls, such
     * as a stored token plus a fresh Facebook login, start the sequence once.
     */
    boolean startingMain = false;

    /**
     * Synchronized together with the flag test, so a second caller sees startingMain already true
     * and returns at once.
     */
    public synchronized void startMainActivity(final String token) {
        if (!startingMain) {
            startingMain = true;

            // Swaps the fragment area for the progress bar and splash image while the server is
            // asked.
            progress_bar.setVisibility(View.VISIBLE);
            splash_image.setVisibility(View.VISIBLE);
            findViewById(R.id.container).setVisibility(View.GONE);

            StringRequest getFinalModify = new StringRequest(com.android.volley.Request.Method.POST, "https://app.exam-service.example/exams/modified", new Response.Listener<String>() {

                @Override
                public void onResponse(String message) {
                    // The body may be an error object or a JSON object with a "modified" field.
                    // Both are tried as ErrorMessage first, and a missing or empty error field
                    // means success.
                    if (message != null && message.length() > 0) {

                        ErrorMessage error = null;
                        Log.d(TAG, "message : " + message);
                        try {
                            error = new Gson().fromJson(message, ErrorMessage.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (error == null || error.error == null || error.error.length() == 0) {
                            try {
                                JSONObject json = new JSONObject(message);
                                String dateString = json.getString("modified");

                                // Parsed in the device's default time zone, so the server time
                                // must use that exact "yyyy-MM-dd HH:mm:ss" pattern or the parse
                                // throws into the catch below.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                final Date date = sdf.parse(dateString);
                                // With nothing stored, getLong returns 0, the epoch, so any server
                                // time after it triggers the first download.
                                Date lastUpdate = new Date(sharedPreferences.getLong("LastUpdateExamDate", 0));

                                Log.d(TAG, "date: " + date + " Last " + lastUpdate);
                                Log.d(TAG, "date.after(lastUpdate " + date.after(lastUpdate));
                                // Download the exam data only when the server copy is newer than the stored one
                                if (date.after(lastUpdate)) {
                                    // The body is a JSON list of WrittenTestItem. Parsing it as
                                    // ErrorMessage throws on the array and leaves error null,
                                    // which leads into the list branch below.
                                    StringRequest req = new StringRequest(com.android.volley.Request.Method.POST, "https://app.exam-service.example/exams/view/1", new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String message) {
                                            Log.d(TAG, "message  " + message);
                                            if (message != null && message.length() > 0) {
                                                ErrorMessage error = null;
                                                try {
                                                    error = new Gson().fromJson(message, ErrorMessage.class);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                if (error != null && error.error != null && error.error.length() != 0) {
                                                    Toast.makeText(SplashLoginActivity.this, error.error, Toast.LENGTH_SHORT).show();
                                                    leaveSplash();
                                                } else {
                                                    Gson gson = new Gson();
                                                    Type listType = new TypeToken<List<WrittenTestItem>>() {
                                                    }.getType();
                                                    final List<WrittenTestItem> items = gson.fromJson(message, listType);
                                                    final WrittenTestDB questionDB = WrittenTestDB.getInstance(SplashLoginActivity.this);

                                                    // The database write runs on its own thread so the
                                                    // main thread, where Volley delivers responses, is
                                                    // not held up. The thread is not joined, so the
                                                    // stored date and the switch to MainActivity happen
                                                    // while the insert may still be running.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            questionDB.createWrittenTestData(items);
                                                        }
                                                    }).start();

                                                    SharedPreferences.Editor pe = sharedPreferences.edit();
                                                    // Saves the server's time, not the device clock, so
                                                    // the next start compares like with like and skips
                                                    // the download until the server reports a later
                                                    // change.
                                                    pe.putLong("LastUpdateExamDate", date.getTime());
                                                    pe.commit();

                                                    progress_bar.setVisibility(View.GONE);
                                                    openMainPage(SplashLoginActivity.this, R.raw.engine_sonund);
                                                }
                                            }

                                            // Runs for every response, including an empty body, so
                                            // a dialog opened elsewhere never stays up after this
                                            // request.
                                            hideDialog();
                                        }
                                    }, new ErrorLog()) {
                                        @Override
                                        protected Map<String, String> getParams() throws AuthFailureError {
                                            Map<String, String> data = new HashMap<String, String>();
                                            data.put("token", token);
                                            return data;
                                        }
                                    };
                                    Log.d(TAG, "AppsApplication.getInstance()  " + AppsApplication.getInstance());
                                    AppsApplication.getInstance().addToRequestQueue(req);
                                } else {
                                    // The stored exams are current, so MainActivity opens without
                                    // downloading.
                                    openMainPage(SplashLoginActivity.this, R.raw.engine_sonund);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(SplashLoginActivity.this, error.error, Toast.LENGTH_SHORT).show();
                            leaveSplash();
                        }
                    }
                }
            }, new ErrorLog()) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("token", token);
                    return data;
                }
            };

            AppsApplication.getInstance().addToRequestQueue(getFinalModify);
        }
    }

    // A start that fails goes on with the question bank already stored, else back to the login menu
    private void leaveSplash() {
        // Cleared so a later startMainActivity call, for example after logging in from the menu,
        // can run the sequence again.
        startingMain = false;
        // A stored time above 0 means exams were downloaded once, so the app goes on with them
        // offline. Otherwise the splash view is undone and the login menu is shown again.
        if (sharedPreferences.getLong("LastUpdateExamDate", 0) > 0) {
            openMainPage(this, R.raw.engine_sonund);
        } else {
            progress_bar.setVisibility(View.GONE);
            splash_image.setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            changeFragment(new LoginMenuFragment(), false);
        }
    }


    public Session openActiveSession() {

        // Read permissions for the email, birthday and location fields of the Facebook profile.
        List<String> permissions = Arrays.asList("email", "user_birthday", "user_location");
        Session.StatusCallback callback = this.callback;
        Session.OpenRequest openRequest = new Session.OpenRequest(this).setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(this).build();

        // Always true, so the branch below is taken whatever the session state is: the new session
        // becomes the active one, and openForRead may show the Facebook login UI.
        boolean allowLoginUI = true;

        Log.d(TAG, "callback:" + callback);
        Log.d(TAG, "SessionState.CREATED_TOKEN_LOADED:" + SessionState.CREATED_TOKEN_LOADED);
        Log.d(TAG, "session.getState():" + session.getState());
        Log.d(TAG, "allowLoginUI:" + allowLoginUI);

        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {

            Log.d(TAG, "openRequest:" + openRequest);
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }

    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        Log.i(TAG, "Logged");
        Log.i(TAG, "state:" + state.toString());
        // Only opened and closed states act here; an opened session passes its access token on to
        // fetch the profile, and every other state is ignored.
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
            final String token = session.getAccessToken();
            makeMeRequest(session, token);

        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
            hideDialog();
        }
    }

    /**
     * Asks the Graph API for the current user's profile and, when it arrives, packs the access
     * token and the raw profile JSON into the JSON string sent to the login endpoint.
     */
    private void makeMeRequest(final Session session, final String token) {

        Log.i(TAG, "makeMeRequest ");
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, com.facebook.Response response) {
                Log.i(TAG, "session " + String.valueOf(session));
                // Ignores a result that belongs to a session that is no longer the active one,
                // such as one replaced by a newer login.
                if (session == Session.getActiveSession()) {
                    Log.i(TAG, "user " + String.valueOf(user));
                    if (user != null) {
                        Log.i(TAG, "user !=null");
                        Log.i(TAG, "user !=null" + user.getInnerJSONObject().toString());



                        // The token field keeps its default of "", so only fb_token and
                        // fb_user_json carry values in the JSON.
                        UserFBData fb_user = new UserFBData();
                        fb_user.fb_token = token;
                        fb_user.fb_user_json = user.getInnerJSONObject().toString();
                        Gson gson = new Gson();
                        final String json = gson.toJson(fb_user);

                        SendingRequest(json);
                    }
                }
                if (response.getError() != null) {
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Posts the Facebook data as the single form field "data" and treats a reply with a user id
     * other than -1 and a non-empty token as a successful login.
     */
    private void SendingRequest(final String json) {
        StringRequest loginreq = new StringRequest(com.android.volley.Request.Method.POST, "https://app.exam-service.example/users/login", new Response.Listener<String>() {

            @Override
            public void onResponse(String message) {
                Log.d(TAG, "message  " + message);
                if (message != null && message.length() > 0) {
                    ErrorMessage error = null;
                    try {
                        error = new Gson().fromJson(message, ErrorMessage.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An error reply is only shown as a toast; the login menu stays in place for
                    // another try.
                    if (error != null && error.error != null && error.error.length() != 0) {
                        Toast.makeText(SplashLoginActivity.this, error.error, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            User user = new Gson().fromJson(message, User.class);
                            Log.d(TAG, "User " + user);
                            Log.d(TAG, "User ID " + user.id);
                            if (user != null && user.id != -1 && user.token.length() > 0) {
                                SharedPreferences.Editor pe = sharedPreferences.edit();
                                Log.d(TAG, "user.id" + user.id);
                                Log.d(TAG, "user.gender" + user.gender);
                                Log.d(TAG, "user.age" + user.age);
                                Log.d(TAG, "user.car_licence" + user.car_licence);
                                // The keys written here go to the same preferences that hold
                                // LastUpdateExamDate. The values are also copied into Const, so
                                // code that reads Const sees the new user before startMainActivity
                                // is called.
                                pe.putString("Token_key", user.token);
                                pe.putInt("Id_Key", user.id);
                                pe.putString("Gender_key", user.gender);
                                pe.putInt("Age_key", user.age);
                                pe.putString("Car_License_key", user.car_licence);
                                pe.commit();
                                Const.Token = user.token;
                                Const.UserId = user.id;
                                Const.Gender = user.gender;
                                Const.Age = user.age;
                                Const.Car_License = user.car_licence;

                                startMainActivity(user.token);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                hideDialog();
            }
        }, new ErrorLog()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("data", json);
                return data;
            }
        };

        Log.d(TAG, "AppsApplication.getInstance()  " + AppsApplication.getInstance());
        AppsApplication.getInstance().addToRequestQueue(loginreq);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the Facebook login screen to the helper, which completes the
        // session and then triggers the session callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "requestCode" + requestCode + " resultCode" + resultCode);
    }

    /**
     * Serialized by Gson into the "data" field of the login request, so its field names are the
     * JSON keys the server receives.
     */
    private class UserFBData {
        public String token = "";
        public String fb_user_json = "";
        public String fb_token = "";
    }

    /**
     * Shared by all three requests. On any network error it closes the dialog and shows the
     * no-connection message, and it falls back through leaveSplash only while a start sequence is
     * running; a failed login request therefore leaves only the toast.
     */
    private class ErrorLog implements com.android.volley.Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            hideDialog();
            Toast.makeText(SplashLoginActivity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            error.printStackTrace();
            if (startingMain)
                leaveSplash();
        }

    }

    public void showDialog() {
        progressDialog.show();
        // The custom layout is set after show(), since ProgressDialog builds its own view the
        // first time it is shown.
        progressDialog.setContentView(R.layout.view_progress_dialog);
    }

    public void hideDialog() {
        progressDialog.dismiss();
    }

    /**
     * Opens MainActivity and finishes this activity, so Back from the main screen does not return
     * to the splash.
     */
    private synchronized void openMainPage(Context context, int source) {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
