/*
 * Shows one information resource fetched by the integer "id" extra, which defaults to -1 when
 * absent. onCreate logs an analytics view, binds the banner pager, indicator and web container,
 * then posts a token-bearing request for that id. Each non-empty response is first tried as an
 * error object; if it carries no error text it is parsed into item, and setupValues fills the
 * image banner and loads the HTML text into a WebView. Full-screen views requested by the page are
 * shown in the container while the WebView is hidden. The WebView is paused with the activity and
 * emptied when it is destroyed.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleBannerAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.InformationResource;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class InformationDetailActivity extends BasicActivity {
    SimpleBannerAdapter adapter;
    CirclePageIndicator indicator;
    Context context;
    public int id;
    private static final String TAG = "InformationDetailActivity";
    ViewPager view_pager;
    InformationResource item;
    WebView text;
    FrameLayout webcontainer;
    LayoutInflater inflater;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (text != null) {
            // Child views are removed and the page replaced before the reference is dropped below.
            text.removeAllViews();
            text.loadUrl("");
        }
        webcontainer.removeAllViews();
        // Nulling the container makes onHideCustomView do nothing if the page calls it after
        // destroy, since that callback checks for null.
        webcontainer = null;
        text = null;

        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (text != null) {
            try {
                text.onPause();
                // Also calls WebView.onPause through reflection with no arguments; any lookup or
                // invocation failure is caught and ignored, so pausing never throws out of
                // onPause.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(text, (Object[]) null);
            } catch (ClassNotFoundException cnfe) {

            } catch (NoSuchMethodException nsme) {

            } catch (InvocationTargetException ite) {

            } catch (IllegalAccessException iae) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_detail);
        changeTitle(getString(R.string.information_resource));

        context = this;
        // With no extra the id is -1, and that value still goes into both the analytics data and
        // the request path.
        id = getIntent().getIntExtra("id", -1);
        inflater = getLayoutInflater();

        //GA
        HashMap<Integer, String> GAData = new HashMap<Integer, String>();
        // The viewed id is sent as a string under key 3.
        GAData.put(3, Integer.toString(id));
        AppsApplication.SendGAData("檢視頁面","實用資訊", GAData ,context);

        //UI
        fillLayout();

        //Data
        requestList();
    }

    private void fillLayout() {
        setupDrawerMenu();

        view_pager = (ViewPager) findViewById(R.id.banner);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        webcontainer = (FrameLayout) findViewById(R.id.webcontainer);
    }

    private void setupValues() {
        // item stays null until a response parses, or when convertJson fails, and then nothing is
        // bound.
        if (item != null) {
            //banner
            adapter = new SimpleBannerAdapter(context, item.image_url_set, view_pager);
            view_pager.setAdapter(adapter);
            indicator.setViewPager(view_pager);

            //text
            text = (WebView) findViewById(R.id.text_content);
            // A full-screen view requested by the page is shown in the container over the hidden
            // WebView; hiding it empties the container and shows the WebView again.
            text.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    webcontainer.addView(view);
                    webcontainer.setVisibility(View.VISIBLE);
                    text.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onHideCustomView() {
                    if (webcontainer != null) {
                        webcontainer.removeAllViews();
                        webcontainer.setVisibility(View.GONE);
                        text.setVisibility(View.VISIBLE);
                    }
                }
            });
            text.getSettings().setJavaScriptEnabled(true);
            // Overwrites the field, so each call wraps the text in a zero-margin body once more.
            item.text_content = "<html><body style=\"margin:0;padding:0;\">" + item.text_content + "</body></html>";
            text.loadDataWithBaseURL(null, item.text_content, "text/html", "utf-8", null);
            text.setWebViewClient(new WebViewLinkClient());

        }
    }

    private void requestList() {
        showDialog();
        StringRequest req = new StringRequest(Request.Method.POST,
                "https://app.drivehub.example/articles/view/" + id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String message) {
                        Log.d(TAG, "message  " + message);
                        // A null or empty body skips all parsing and only hides the dialog.
                        if (message != null && message.length() > 0) {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                // A body that does not fit ErrorMessage throws and is caught,
                                // leaving error null, which counts as success; for example
                                // {"error":"x"} shows the toast "x", while a body without an error
                                // field goes on to convertJson.
                                error = gson.fromJson(message, ErrorMessage.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (error == null || error.error == null || error.error.length() == 0) {
                                convertJson(message);
                                setupValues();
                            } else {
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                        hideDialog();
                    }
                }, new ErrorLog(TAG)) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("token", Const.Token);
                return data;
            }

        };
        AppsApplication.getInstance()
                .addToRequestQueue(req);
    }

    private void convertJson(String message) {
        Gson gson = new Gson();
        try {
            // On a parse failure the exception is swallowed and item keeps its previous value,
            // null on the first load.
            item = gson.fromJson(message, InformationResource.class);
        } catch (Exception e) {
        }
    }

    protected void switchFragment(int title_id) {
        backToMain(this, title_id);
    }

    @Override
    protected void drawerItemClickAction(AdapterView<?> parent, View view, final int position, long id) {
        // The drawer closes first, then the main screen opens with the menu title id at the tapped
        // position.
        mDrawerLayout.closeDrawer(menu_drawer);
        switchFragment(menu_title_id[position]);
    }

}
