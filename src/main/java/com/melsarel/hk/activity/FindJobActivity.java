/*
 * Shows job listings in two swipeable tabs, each backed by a list filled from a server response.
 * onCreate pairs car_list and other_list in items, binds the views, then starts a chained fetch.
 * The CARAPI request runs first, and only its successful response triggers the OTHERAPI request.
 * After the second succeeds, setUpValues builds the pager adapter, whose fragments each get one of
 * the two lists by tab position. convertJson picks a model class for each JSON entry and appends
 * the parsed item to the list for that request type.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.fragment.FindJobListFragment;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindJobActivity extends BasicActivity implements View.OnClickListener{


    private static final String TAG = FindJobActivity.class.getSimpleName();

    Context context;

    PagerSlidingTabStrip tabs;

    SimpleFragmentPagerAdapter adapter;
    ViewPager viewpager;
    TextView add_job;

    /**
     * car_list holds entries parsed from the CARAPI response and other_list those from OTHERAPI.
     * items holds both in that order, so tab position 0 shows car_list and position 1 shows
     * other_list.
     */
    List<ListItem> car_list = new ArrayList<ListItem>();
    List<ListItem> other_list = new ArrayList<ListItem>();
    List<List<ListItem>> items = new ArrayList<List<ListItem>>();

    /**
     * These values are appended to the request path and passed to convertJson to choose the target
     * list. CARAPI is always fetched before OTHERAPI.
     */
    private static final int CARAPI = 1;
    private static final int OTHERAPI = 2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_find_job);
        setupDrawerMenu();
        changeTitle(getString(R.string.job));
        AppsApplication.SendGAData("檢視頁面", "揾工跳槽目錄", null, context);
        // The guard adds the two lists only once, so items stays at size two with car_list at
        // index 0.
        if(items.size() == 0){
            items.add(car_list);
            items.add(other_list);
        }
        // Views must be bound before the fetch starts, because setUpValues uses viewpager, tabs
        // and add_job when the second response arrives.
        fillLayout();
        retieveItem();
    }

    private void fillLayout() {
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        add_job = (TextView) findViewById(R.id.add_job);
    }

    /**
     * Runs only after both responses are parsed, so each fragment the adapter creates gets a list
     * that already holds its items. setViewPager comes after setAdapter because the tab strip
     * needs the pager to have an adapter already.
     */
    private void setUpValues() {

        adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());

        viewpager.setAdapter(adapter);

        tabs.setViewPager(viewpager);
        // The listener is attached only here, so the add-job label does nothing until both lists
        // have loaded.
        add_job.setOnClickListener(this);

    }

    private void retieveItem(){
        retieveItem(CARAPI);
    }

    /**
     * A response carrying a non-empty error shows a toast, hides the dialog and ends the chain, so
     * setUpValues never runs. A null or empty body likewise hides the dialog and ends the chain. On a
     * CARAPI success the dialog stays up while OTHERAPI is requested, and showDialog is called
     * again for it.
     */
    private void retieveItem(final int type){
        showDialog();
        // The request path ends with the type value, 1 for CARAPI or 2 for OTHERAPI, and the token
        // is the only posted parameter.
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.jobboard.example/jobs/listing/" + type, 
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG,"message  "+message);
                        Log.d(TAG,"type  "+type+"12");
                        if(message != null && message.length() > 0){
                            ErrorMessage error = null;
                            try{
                                Gson gson = new Gson();
                                // Every body is first tried as an error object. A body that does
                                // not parse as one, such as a JSON array, leaves error null and
                                // falls through to list parsing.
                                error = gson.fromJson(message, ErrorMessage.class);
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                            if(error != null && error.error != null  && error.error.length() != 0){
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                                hideDialog();
                            } else { 
                                // Items are appended before the next step, so car_list is already
                                // filled when OTHERAPI is requested.
                                convertJson(message,type);
                                if(type == CARAPI)
                                	retieveItem(OTHERAPI);
                                else{
                                	setUpValues();
                                	hideDialog();
                                }
                            }
                        } else {
                            hideDialog();
                        }
                    }
                }
                ,new ErrorLog(TAG)){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("token", Const.Token);
                return data;
            }
        };

        AppsApplication.getInstance().addToRequestQueue(req);
    }


    /**
     * Parses a JSON array body entry by entry. A body that is not an array logs the exception and
     * adds nothing. Gson is set to read dates as yyyy-MM-dd. An entry that is not an object, names
     * a missing class, or fails to parse is skipped without stopping the loop. For example, a
     * three-entry array with one unknown item_type adds two items.
     */
    private void convertJson(String message, int type){
        GsonBuilder gb = new GsonBuilder();
        gb.setDateFormat("yyyy-MM-dd");
        Gson gson = gb.create();
        JSONArray array = null;
        try{
            array = new JSONArray(message);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(array != null){
            for(int i = 0 ;i < array.length() ; i ++){

                ListItem item = null;
                try{
                    JSONObject obj = (JSONObject) array.get(i);
                    try{
                        // item_type names the model class the entry is parsed into
                        Class c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"));
                        Log.d(TAG,"Class : "+obj.toString());
                        Log.d(TAG,"Class c: "+c);
                        // The cast requires the named class to be a ListItem subtype. Otherwise
                        // the ClassCastException is caught by the inner handler and the entry is
                        // dropped.
                        item = (ListItem) gson.fromJson(obj.toString(), c);
                    }catch(Exception ex){
                        Log.d(TAG,"Class error ");
                        ex.printStackTrace();
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                }

                // Only parsed items are kept: they go to car_list for CARAPI and to other_list for
                // any other type.
                if(item != null){
                    if(type == CARAPI)
                        car_list.add(item);
                    else
                        other_list.add(item);
                }
            }

        }

    }

    /**
     * The page count is the length of pageType, two entries, which matches the two lists in items.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        private String pageType[] =  new String[]{
        		"",
        		"",
        
        };

        public SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageType.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Fragment numbers are one-based. Position 0 gives newInstance(1) with car_list, and
            // position 1 gives newInstance(2) with other_list.
            FindJobListFragment f = FindJobListFragment.newInstance(position + 1);
            f.setList(items.get(position));
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageType[position];
        }
    }




    protected void switchFragment(int title_id) {
        backToMain(this, title_id);
    }

    @Override    
    protected void drawerItemClickAction(AdapterView<?> parent, View view,int position, long id) {
        // The drawer is closed before leaving, and the clicked row position indexes menu_title_id.
        mDrawerLayout.closeDrawer(menu_drawer);
        switchFragment(menu_title_id[position]);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id){
            case R.id.add_job:
            	// Adding a job first opens TermsDialog, started with IS_SECOND_TERMS set to true.
            	Intent intent = new Intent(this,TermsDialog.class);
            	intent.putExtra("IS_SECOND_TERMS", true);
            	startActivity(intent);
                break;

        }
    }
}
