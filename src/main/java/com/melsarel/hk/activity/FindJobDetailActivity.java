/*
 * Shows one job posting, fetched by the id passed in the launching Intent. onCreate reads the id,
 * binds every view in fillLayout, then requestList posts a request for that id. The response is
 * checked for an error object, parsed into item by convertJson, and written to the views by
 * setupValues. setupValues also wires the dial and bookmark buttons, which read item and id when
 * clicked. The loading dialog shown by requestList is hidden on every path through the response
 * listener.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.SimpleBannerAdapter;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.model.BookMarkItem;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.FindJobItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class FindJobDetailActivity extends BasicActivity{
    LayoutInflater inflater;
    Context context;
    private static String TAG =  FindJobDetailActivity.class.getSimpleName();

    ViewPager banner;
    CirclePageIndicator indicator;
    TextView job_position;
    TextView employer;
    TextView job_type;
    TextView area;

    TextView item_id;
    TextView view_number;
    TextView update_date;

    TextView responsibility;
    TextView requirement;
    TextView benifit;

    TextView contact_name;
    TextView contact_phone;

    ImageButton call_btn;
    ImageButton book_mark_btn;

    RelativeLayout btn_rl;

    BookMarkDB bookmarkDB;


    FindJobItem item;                                                           


    SimpleBannerAdapter adapter;


    
    /**
     * Stays -1 when the Intent carries no id extra. That value is then used in the request path,
     * the analytics map and the bookmark key.
     */
    private int id = -1;



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_find_job_detail);
        changeTitle(getString(R.string.job));
        id = getIntent().getIntExtra("id",-1);
        
        inflater = getLayoutInflater();
        HashMap<Integer, String> GAData = new HashMap<Integer, String>();
        GAData.put(3, Integer.toString(id));
        AppsApplication.SendGAData("檢視頁面", "揾工跳槽", GAData, this);
        fillLayout();
        // fillLayout must run first, because setupValues, reached from the response, writes into
        // the views it looks up.
        requestList();

    }

    private void fillLayout(){
        // The bookmark store is fetched here alongside the views because the bookmark listener set
        // up later in setupValues uses bookmarkDB.
        setupDrawerMenu();
        bookmarkDB = BookMarkDB.getInstance(this);

        banner = (ViewPager) findViewById(R.id.banner);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        job_position = (TextView) findViewById(R.id.job_position);
        employer = (TextView) findViewById(R.id.employer);
        area = (TextView) findViewById(R.id.area);
        job_type = (TextView) findViewById(R.id.job_type);

        view_number = (TextView) findViewById(R.id.view_number);
        item_id = (TextView) findViewById(R.id.item_id);
        update_date = (TextView) findViewById(R.id.update_date);

        responsibility = (TextView) findViewById(R.id.responsibility);
        requirement = (TextView) findViewById(R.id.requirement);
        benifit = (TextView) findViewById(R.id.benifit);

        contact_name = (TextView) findViewById(R.id.contact_name);
        contact_phone = (TextView) findViewById(R.id.contact_phone);

        btn_rl = (RelativeLayout) findViewById(R.id.btn_rl);
        book_mark_btn = (ImageButton) findViewById(R.id.book_mark_btn);
        call_btn = (ImageButton) findViewById(R.id.call_btn);

    }
    private void setupValues(){
        // When item is null, as when parsing failed, no view is filled and neither button gets a
        // listener.
        if(item != null){

                // The banner pager gets the item's image set. The indicator is attached only after
                // the adapter is set, so it can read the pages.
                adapter = new SimpleBannerAdapter(context,item.image_url_set,banner);
                banner.setAdapter(adapter);
                indicator.setViewPager(banner);
                
                // Most text fields go through Html.fromHtml, so markup in the server strings is
                // rendered rather than shown raw. area is instead mapped through
                // AppsApplication.getArea.
                job_position.setText(Html.fromHtml(item.job_position));
                employer.setText(Html.fromHtml(item.employer));
                area.setText(AppsApplication.getArea(item.area));
                job_type.setText(Html.fromHtml(item.sub_type));
                // Numbers are converted with Integer.toString because setText with an int would be
                // taken as a string resource id.
                view_number.setText(Integer.toString(item.viewed_number));
                item_id.setText(Integer.toString(item.id));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The date is shown as yyyy-MM-dd, the same pattern convertJson uses to parse it.
                update_date.setText(sdf.format(item.publish_date));
                responsibility.setText(Html.fromHtml(item.job_duty));
                requirement.setText(Html.fromHtml(item.job_requirement));
                benifit.setText(Html.fromHtml(item.job_detail));
                contact_name.setText(Html.fromHtml(item.contect_person));
                contact_phone.setText(Html.fromHtml(item.contect_phone));
                // This finds the same view that fillLayout already stored in call_btn.
                call_btn = (ImageButton) findViewById(R.id.call_btn);
                call_btn.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                    	Intent intent = new Intent(Intent.ACTION_DIAL); 
                    	// ACTION_DIAL only opens the dialer with the posting's contact number
                    	// filled in. The user still places the call.
                    	intent.setData(Uri.parse("tel:"+item.contect_phone)); 
                    	startActivity(intent); 

                    }
                });
                book_mark_btn.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The button toggles. Bookmarks are keyed by the page name FindJob plus
                        // the Intent id, so the same key is checked, removed or added.
                        if(bookmarkDB.isBookmarked("FindJob", id)) {
                            bookmarkDB.removeBookMark("FindJob",id);
                            Toast.makeText(context, getString(R.string.unbookmarked), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // A new bookmark stores the item's icon and job position as its title,
                            // plus page and page_id so isBookmarked finds it on the next click.
                            BookMarkItem bkitem = new BookMarkItem();
                            bkitem.icon_url = item.icon_url;
                            bkitem.title = item.job_position;
                            bkitem.page = "FindJob";
                            bkitem.page_id = id;

                            bookmarkDB.addBookMark(bkitem);
                            Toast.makeText(context, getString(R.string.bookmarked), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                
                // setSelected is what lets a TextView with marquee ellipsizing start scrolling its
                // text.
                view_number.setSelected(true);
                item_id.setSelected(true);
                job_type.setSelected(true);

        }



    }







    /**
     *
     * Loads the job detail for the current id.
     *
     */
    private void requestList() {
        showDialog();
        // The job id is appended to the request path, and the token is the only posted parameter.
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.jobboard.example/jobs/view/" + id, 
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG,"message  "+message);

                        if(message != null && message.length() > 0){
                            ErrorMessage error = null;
                            try{
                                Gson gson = new Gson();
                                // Gson turns a normal job body into an ErrorMessage with no error
                                // text, so the check below sends it on to parsing.
                                error = gson.fromJson(message, ErrorMessage.class);
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                            // On a server error only the toast is shown. item keeps its earlier
                            // value and setupValues is skipped.
                            if(error != null && error.error != null  && error.error.length() != 0){
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                            } else {

                                // Parsing must finish before setupValues, which reads only item.
                                convertJson(message);


                                setupValues();


                            }
                        }
                        // Reached on the error, empty and success branches alike, so each response
                        // closes the dialog once.
                        hideDialog();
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
     * Parses the whole body into one FindJobItem, reading dates as yyyy-MM-dd. A parse failure is
     * swallowed and leaves item unchanged, so a first failed load keeps item null and setupValues
     * shows nothing.
     */
    private void convertJson(String message){
        GsonBuilder gb = new GsonBuilder();
        gb.setDateFormat("yyyy-MM-dd");
        Gson gson = gb.create();

        try{
            item = gson.fromJson(message, FindJobItem.class);
        }catch(Exception ex){
        }

    }





    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    

    

    /**
     * Drawer selections leave this screen through backToMain with the chosen title id.
     */
    protected void switchFragment(int title_id) {
        backToMain(this, title_id);
    }

    @Override    
    protected void drawerItemClickAction(AdapterView<?> parent, View view,int position, long id) {
        mDrawerLayout.closeDrawer(menu_drawer);
        switchFragment(menu_title_id[position]);
    }

}
