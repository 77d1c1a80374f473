/*
 * Shows the detail page for one shop, chosen by the "id" intent extra. onCreate binds every view,
 * then requestList POSTs to the shop's view endpoint. A response without an error field is parsed
 * into item, and setupValues fills the views and attaches all click listeners. Those listeners
 * send like and comment POSTs, open the dialer, maps, nearby list, website or Facebook page, and
 * toggle a local bookmark. item, reply_list and reply_adapter are set by that first response, and
 * the later callbacks read or mutate them; this is safe because their listeners only exist once
 * setupValues has run.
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
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.ReplyAdapter;
import com.melsarel.hk.adapter.SimpleBannerAdapter;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.model.BookMarkItem;
import com.melsarel.hk.model.Comments;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.LikeReturnMsg;
import com.melsarel.hk.model.Reply;
import com.melsarel.hk.model.ShopItem;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on setupDrawerMenu, changeTitle, showDialog, hideDialog, backToMain and the drawer
 * fields, none of which are declared here. The drawer menu is wired in fillLayout, and the title
 * is replaced once the shop type is known.
 */
public class ShopDetailActivity extends BasicActivity {

    Context context;
    /**
     * Stays -1 when the extra is missing. The value is still appended to all three endpoint paths
     * and used as the bookmark key.
     */
    public int id = -1;
    private static String TAG = "ShopDetailActivity";
    /**
     * Tracks which pane the reply toggle currently shows: false means the description and button
     * row, true means the reply list.
     */
    boolean showreply = false;

    /**
     * Null until the view response parses successfully. setupValues returns early while it is
     * null, so none of the item-dependent listeners get attached.
     */
    ShopItem item;

    TextView name, phone, like_no, reply_no, address, website, working_hour, working_hour_tv, reply_send;
    EditText reply_text;
    LinearLayout reply_list_ll, map_guide_ll, like_ll, reply_ll, text_content_ll,
            address_ll, website_ll, working_hour_ll, book_mark_ll;
    RelativeLayout btn_rl;
    WebView text_content;
    ImageButton to_list_btn, call_btn;
    ReplyAdapter reply_adapter;
    ImageView type_icon, facebook_btn;
    TextView view_number;

    BookMarkDB bookmarkDB;

    /**
     * The adapter holds this same list object. submitComment refills it in place and then notifies
     * the adapter, so reassigning the field would leave the adapter showing a stale list.
     */
    List<Reply> reply_list;
    SimpleBannerAdapter adapter;
    ViewPager banner;
    CirclePageIndicator indicator;
    ListView reply_lv;
    LayoutInflater inflater;

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        changeTitle("");
        setContentView(R.layout.activity_shop_detail);
        // Falls back to -1 when the launching intent carries no "id" extra.
        id = getIntent().getIntExtra("id", -1);
        inflater = getLayoutInflater();

        // Views must be bound before requestList is queued, because its response callback runs
        // setupValues, which writes into every one of these fields.
        fillLayout();
        requestList();
    }

    private void fillLayout()
    {
        setupDrawerMenu();


        name = (TextView)findViewById(R.id.name);
        phone = (TextView)findViewById(R.id.phone);
        like_no = (TextView)findViewById(R.id.like_no);
        reply_no = (TextView)findViewById(R.id.reply_no);
        address = (TextView)findViewById(R.id.address);
        website = (TextView)findViewById(R.id.website);
        working_hour = (TextView)findViewById(R.id.working_hour);
        working_hour_tv = (TextView)findViewById(R.id.working_hour_tv);
        reply_send = (TextView)findViewById(R.id.reply_send);
        reply_text = (EditText)findViewById(R.id.reply_text);
        reply_list_ll = (LinearLayout)findViewById(R.id.reply_list_ll);
        text_content = (WebView)findViewById(R.id.text_content);
        type_icon = (ImageView)findViewById(R.id.type_icon);
        facebook_btn = (ImageView)findViewById(R.id.facebook_btn);
        like_ll = (LinearLayout)findViewById(R.id.like_ll);
        reply_ll = (LinearLayout)findViewById(R.id.reply);
        text_content_ll = (LinearLayout)findViewById(R.id.text_content_ll);
        reply_lv = (ListView)findViewById(R.id.reply_list);
        banner = (ViewPager)findViewById(R.id.banner);
        to_list_btn =(ImageButton) findViewById(R.id.to_list_btn);
        call_btn =(ImageButton) findViewById(R.id.call_btn);
        btn_rl = (RelativeLayout)findViewById(R.id.btn_rl);
        map_guide_ll = (LinearLayout)findViewById(R.id.map_guide_ll);
        indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        // The bookmark store comes from a static getInstance with the activity as context. It
        // backs only the bookmark toggle.
        bookmarkDB = BookMarkDB.getInstance(context);
        view_number = (TextView)findViewById(R.id.view_number);
        book_mark_ll = (LinearLayout)findViewById(R.id.book_mark_ll);
        address_ll = (LinearLayout) findViewById(R.id.address_ll);
        website_ll = (LinearLayout) findViewById(R.id.website_ll);
        working_hour_ll = (LinearLayout) findViewById(R.id.working_hour_ll);

    }

    private void setupValues()
    {
        // Guards against a failed or missing parse. In that case the screen keeps its bare layout
        // with no listeners attached.
        if(item==null)return;
        // Analytics data keyed by slot 3 holding the shop id as text; for example, id 42 gives {3:
        // "42"}. The map is shared by all three analytics branches below.
        HashMap<Integer, String> GAData = new HashMap<Integer, String>();
        GAData.put(3, Integer.toString(id));

        // Three title and analytics branches. Type 4 is one case, types 1 to 3 share a second, and
        // every other value, including 0 or a negative number, falls into the last.
        if(item.shop_type==4) {
            changeTitle(getString(R.string.driving_guide));
            AppsApplication.SendGAData("\u6aa2\u8996\u9801\u9762", "\u6435\u91ce\u98df", GAData, context);
        }else if(item.shop_type>=1 && item.shop_type<=3) {
            changeTitle(getString(R.string.my_nearby));
            String type = "";
            // Only runs for types 1 to 3 because of the enclosing range check, so type is never
            // left as the empty default.
            switch (item.shop_type){
                case 1 : type = "\u6cb9\u7ad9"; break;
                case 2 : type = "\u505c\u8eca\u57f8"; break;
                case 3 : type = "\u516c\u5ec1"; break;
            }
            AppsApplication.SendGAData("\u6aa2\u8996\u9801\u9762", type, GAData, context);
        }else {
            changeTitle(getString(R.string.newbie_tips));
            AppsApplication.SendGAData("\u6aa2\u8996\u9801\u9762", "\u8eca\u624b\u9326\u56ca", GAData, context);
        }

        // The working-hour label and its row are hidden together when the value is null or empty.
        // Its text is filled further down only when non-null.
        if (item.working_hour==null || item.working_hour.length()<=0) {
            working_hour_tv.setVisibility(View.GONE);
            working_hour_ll.setVisibility(View.GONE);
        }else{
            working_hour_tv.setVisibility(View.VISIBLE);
            working_hour_ll.setVisibility(View.VISIBLE);
        }

        reply_list = item.comments;
        // A null comment list becomes an empty one, so the adapter and the later clear and addAll
        // in submitComment always have a list to work on.
        if(reply_list==null)reply_list = new ArrayList<Reply>();

        reply_adapter = new ReplyAdapter(context, reply_list, "shops/");
        reply_lv.setAdapter(reply_adapter);

        // The indicator reads the pager's adapter, so the adapter has to be set on the pager
        // before setViewPager is called.
        adapter = new SimpleBannerAdapter(context, item.image_url_set, banner);
        banner.setAdapter(adapter);
        indicator.setViewPager(banner);

        name.setText(Html.fromHtml(item.shop_name));
        name.setSelected(true);
        phone.setText(Html.fromHtml(item.shop_phone));
        name.setSelected(true);
        // Each counter shows a label followed by the server count in parentheses, for example
        // label(12). After a like it is rewritten through getLikeText instead.
        like_no.setText(getText(R.string.like)+"("+item.likes+")");
        reply_no.setText(getText(R.string.reply)+"("+item.reply+")");
        // Both the address text and its row are hidden for a null or empty address, so no empty
        // row is left on screen.
        if(item.shop_address!=null && item.shop_address.length()>0)
        {
            address.setText(Html.fromHtml(item.shop_address));
            address.setVisibility(View.VISIBLE);
            address_ll.setVisibility(View.VISIBLE);
        }else{
            address.setVisibility(View.GONE);
            address_ll.setVisibility(View.GONE);
        }
        if(item.website!=null && item.website.length()>0)
        {
            website.setText(item.website);
            website.setVisibility(View.VISIBLE);
            website_ll.setVisibility(View.VISIBLE);

            website_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item.website.toUpperCase().startsWith("HTTP")){
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.website));
                        startActivity(i);
                    }
                    if(item.website.toUpperCase().startsWith("WWW")){
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+item.website));
                        startActivity(i);
                    }
                }
            });


        }else{
            website.setVisibility(View.GONE);
            website_ll.setVisibility(View.GONE);
        }
        if(item.working_hour!=null)working_hour.setText(Html.fromHtml(item.working_hour));

        // Wraps the HTML fragment in a page whose body has zero margin and padding. It then loads
        // it with a null base URL as UTF-8 HTML.
        item.text_content = "<html><body style=\"margin:0;padding:0;\">" + item.text_content + "</body></html>";
        text_content.loadDataWithBaseURL(null, item.text_content, "text/html", "utf-8", null);
        text_content.setWebViewClient(new WebViewLinkClient());

        Log.d(TAG, "fb  " + item.facebook);
        // Unlike the website check, this match is case-sensitive: only values starting with
        // lowercase "http" show the Facebook button.
        if(item.facebook!=null && item.facebook.length()>0 && item.facebook.startsWith("http"))
        {
            facebook_btn.setVisibility(View.VISIBLE);
            facebook_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.facebook));
                    startActivity(i);
                }
            });
        } else {
            facebook_btn.setVisibility(View.GONE);
        }

        // A remote type icon is loaded when a URL is present. For types 1 to 3 it is replaced just
        // below by a bundled drawable.
        if (item.shop_type_icon_url != null && item.shop_type_icon_url.length() > 0) {
            Picasso.with(this).load(item.shop_type_icon_url).fit().centerInside().into(type_icon);
            type_icon.setVisibility(View.VISIBLE);
        } else {
            type_icon.setVisibility(View.GONE);
        }

        // Types 1 to 3 are nearby places rather than shops. The phone line shows the address
        // instead, the call button and its container are hidden, and a button back to the nearby
        // list appears.
        if (item.shop_type==1 || item.shop_type==2 || item.shop_type==3) {
            phone.setText(item.shop_address);

            to_list_btn.setVisibility(View.VISIBLE);
            call_btn.setVisibility(View.GONE);
            findViewById(R.id.call_btn_rl).setVisibility(View.GONE);
            // no call button here, so center the map guide button
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)map_guide_ll.getLayoutParams();
            // Adding CENTER_HORIZONTAL and clearing ALIGN_PARENT_RIGHT with 0 moves the map button
            // from the right edge to the centre. Clearing is needed because RelativeLayout would
            // otherwise keep the right alignment.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            map_guide_ll.setLayoutParams(params);

            to_list_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ShopDetailActivity.this, NearByListActivity.class);
                    // The nearby list receives the numeric shop type under the "TypeName" key.
                    i.putExtra("TypeName", item.shop_type);
                    startActivity(i);
                }
            });

            // Forced visible because every type from 1 to 3 gets a bundled logo, even when no icon
            // URL was sent.
            type_icon.setVisibility(View.VISIBLE);
            switch (item.shop_type){
                case 1 : Picasso.with(this).load(R.drawable.oil_station_logo).fit().centerInside().into(type_icon);break;
                case 2 : Picasso.with(this).load(R.drawable.car_park_logo).fit().centerInside().into(type_icon);break;
                case 3 : Picasso.with(this).load(R.drawable.toilet_logo).fit().centerInside().into(type_icon); break;
            }
        } else {
            to_list_btn.setVisibility(View.GONE);
            call_btn.setVisibility(View.VISIBLE);
            findViewById(R.id.call_btn_rl).setVisibility(View.VISIBLE);
            call_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + item.shop_phone));
                    startActivity(intent);
                }
            });
        }


        like_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Flips between the description pane and the reply list. The button row is hidden while
        // replies show and restored when the description returns.
        reply_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showreply)
                {
                    text_content_ll.setVisibility(View.VISIBLE);
                    reply_list_ll.setVisibility(View.GONE);
                    btn_rl.setVisibility(View.VISIBLE);
                    showreply = false;
                }else{
                    text_content_ll.setVisibility(View.GONE);
                    reply_list_ll.setVisibility(View.VISIBLE);
                    btn_rl.setVisibility(View.GONE);
                    showreply = true;
                }
            }
        });

        // Passes the shop's coordinates as TargetLat and TargetLng to the directions screen.
        map_guide_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ShopDetailActivity.this, DirectionActivity.class);
                i.putExtra("TargetLat", item.loc_lat);
                i.putExtra("TargetLng", item.loc_lng);
                startActivity(i);
            }
        });

        // Attached after the empty listener above, so this one, which sends the like request, is
        // what a click triggers.
        like_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLike();
            }
        });

        reply_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = reply_text.getText().toString();
                // Trims surrounding whitespace, then turns newlines into HTML breaks; for example,
                // " hi\nthere " becomes "hi<br>there". Input that is blank after trimming is never
                // sent.
                comment = comment.trim().replace("\n", "<br>");

                if(comment!=null && comment.length()>0)
                {
                    submitComment(comment);
                }
            }
        });
        // Caps the display so it stays short: 99999 shows as is, and 100000 shows "99999+".
        if(item.viewed_number>99999)view_number.setText("99999+");
        else view_number.setText(Integer.toString(item.viewed_number));

        book_mark_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bookmarks are keyed by the page name "Shop" plus the id, so each click toggles
                // between adding and removing. A new entry stores the shop's icon URL and name.
                if(bookmarkDB.isBookmarked("Shop",id))
                {
                    bookmarkDB.removeBookMark("Shop",id);
                    Toast.makeText(context, getString(R.string.unbookmarked), Toast.LENGTH_SHORT).show();
                }else{
                    BookMarkItem bkitem = new BookMarkItem();
                    bkitem.icon_url = item.shop_icon_url;
                    bkitem.title = item.shop_name;
                    bkitem.page = "Shop";
                    bkitem.page_id = id;
                    bookmarkDB.addBookMark(bkitem);
                    Toast.makeText(context, getString(R.string.bookmarked), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the comment text with the token. On success, the server's full comment list and count
     * replace the local ones, and the input box is cleared.
     */
    private void submitComment(String comment)
    {
        showDialog();

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                "https://app.example/shops/comment/" + id ,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG, "message  " + message);

                        // Each response is first parsed as an ErrorMessage. A non-empty error
                        // field is shown as a toast; otherwise the same text is parsed as the
                        // expected type. An empty response skips both steps but still hides the
                        // dialog.
                        if(message!=null && message.length()>0)
                        {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                error = gson.fromJson(message, ErrorMessage.class);
                            }catch (Exception e){e.printStackTrace();}

                            if(error!=null && error.error!=null &&  error.error.length()!=0)
                            {
                                Toast.makeText(context, error.error,
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                Comments comments = null;

                                try {
                                    Gson gson = new Gson();
                                    comments = gson.fromJson(message, Comments.class);
                                }catch (Exception e) {}
                                // A parse failure leaves comments null, and then the list, counter
                                // and input are left untouched.
                                if(comments!=null){

                                    reply_no.setText(getText(R.string.reply)+"(" + comments.comment_count + ")");
                                    // Refills the shared list in place rather than appending, so
                                    // the adapter shows exactly the server's list.
                                    reply_list.clear();
                                    reply_list.addAll(comments.comments);
                                    reply_adapter.notifyDataSetChanged();
                                    reply_text.setText("");
                                    Toast.makeText(context, getText(R.string.reply_sent), Toast.LENGTH_SHORT).show();

                                }
                            }
                        }
                        hideDialog();
                    }
                }, new ErrorLog(TAG)) {
            // Sent as form fields. The comment is the already trimmed text with its breaks
            // converted.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("token", Const.Token);
                data.put("content", comment);
                return data;
            }
        };
        AppsApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Posts a like request for the shop with the token. The response's liked flag chooses the
     * toast message, and its count refreshes the like counter.
     */
    private void requestLike()
    {
        showDialog();

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                "https://app.example/shops/like/" + id ,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG, "message  " + message);

                        if(message!=null && message.length()>0)
                        {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                error = gson.fromJson(message, ErrorMessage.class);
                            }catch (Exception e){e.printStackTrace();}

                            if(error!=null && error.error!=null &&  error.error.length()!=0)
                            {
                                Toast.makeText(context, error.error,
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                LikeReturnMsg msg = null;
                                try {
                                    Gson gson = new Gson();
                                    msg = gson.fromJson(message, LikeReturnMsg.class);
                                }catch (Exception e) {e.printStackTrace();}
                                if(msg!=null){
                                    String LikesMsg;
                                    if(msg.liked) LikesMsg = getString(R.string.liked);
                                    else LikesMsg = getString(R.string.unliked);
                                    // The counter text is built by getLikeText from the returned
                                    // count, instead of the label(count) form used in setupValues.
                                    like_no.setText(getLikeText(msg.like_count));
                                    Toast.makeText(context, LikesMsg, Toast.LENGTH_SHORT).show();
                                }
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
        AppsApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Fetches the shop details by POSTing only the token to the view endpoint. Both populating the
     * item and building the page happen in this callback.
     */
    private void requestList()
    {
        showDialog();

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                "https://app.example/shops/view/" + id,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG, "message  " + message);

                        if(message!=null && message.length()>0)
                        {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                error = gson.fromJson(message, ErrorMessage.class);
                            }catch (Exception e){e.printStackTrace();}

                            if(error!=null && error.error!=null &&  error.error.length()!=0)
                            {
                                Toast.makeText(context, error.error,
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                // Parsing runs before setupValues because that method reads item.
                                // If parsing throws, item keeps its previous value, null on the
                                // first load, and setupValues returns early.
                                convertJson(message);
                                setupValues();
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
        AppsApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Exceptions are swallowed, so a malformed body leaves item unchanged instead of failing the
     * activity.
     */
    private void convertJson(String json)
    {
        Gson gson = new Gson();
        try {
            item = gson.fromJson(json, ShopItem.class);
        }catch (Exception e){}
    }

    /**
     * Hands the chosen menu title to backToMain with this activity as context.
     */
    protected void switchFragment(int title_id)
    {
        backToMain(context, title_id);
    }

    /**
     * Inside this method, the id parameter is the list row id, not the shop id field. The clicked
     * position is mapped through menu_title_id after the drawer closes.
     */
    @Override
    protected void drawerItemClickAction(AdapterView<?> parent, View view, int position,
                                         long id) {
        mDrawerLayout.closeDrawer(menu_drawer);
        switchFragment(menu_title_id[position]);
    }
}
