/*
 * Shows one driving guide, chosen by an integer id passed in the launching Intent, and lets the
 * user like it, comment on it and bookmark it. onCreate binds every view first and then posts a
 * request. Its response is parsed by Gson into the item field, and only after that does
 * setupValues apply the theme, content and click handlers, so all of those handlers rely on item
 * being set. Liking and commenting are further POST requests keyed by the same id, and they update
 * counts and the reply list in place. Bookmarks are stored locally through BookMarkDB. A
 * guide_type of 1 selects a dark scheme with a scare rating row; any other value selects a light
 * scheme with a view rating row.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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
import com.melsarel.hk.model.DrivingGuide;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.LikeReturnMsg;
import com.melsarel.hk.model.Reply;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrivingGuideDetailActivity extends BasicActivity {

    Context context;
    LayoutInflater inflater;
    DrivingGuide item;
    /**
     * Read from the "id" extra, or -1 when the extra is absent. It is appended to every request
     * path here and stored as page_id for bookmarks.
     */
    public int id;
    /**
     * Tag for Log output and for the ErrorLog passed to every request.
     */
    private static String TAG = "DrivingGuideDetailFragment";


    TextView name;
    TextView difficulty;
    TextView car_flow;
    TextView like_no;
    TextView reply_no;
    WebView text_content;
    TextView star_scare;
    TextView star_difficulty;
    TextView star_car_flow;
    TextView star_view;
    TextView reply_send;
    EditText reply_text;
    ScrollView whole_sv;

    LinearLayout reply_list_ll;


    ImageView like_img;
    ImageView reply_img;
    ImageView book_mark_btn;


    LinearLayout scare_ll;
    LinearLayout view_ll;
    LinearLayout reply_ll;
    LinearLayout like_ll;
    LinearLayout map_guide_ll;
    LinearLayout whole_ll;
    LinearLayout difficulty_ll;
    LinearLayout car_flow_ll;
    LinearLayout book_mark_ll;
    LinearLayout status_bar;

    TextView book_mark_text;


    ListView reply_lv;
    /**
     * The same list instance is held by reply_adapter, so submitComment refreshes the list by
     * changing its contents rather than replacing it.
     */
    List<Reply> reply_list;

    ViewPager banner;
    CirclePageIndicator indicator;
    SimpleBannerAdapter adapter;


    /**
     * Set by switchTheme and then handed to ReplyAdapter, so switchTheme must run before the
     * adapter is built.
     */
    boolean black_theme = false;
    /**
     * True while the reply list replaces the article text and map button; each tap on reply_ll
     * flips it.
     */
    boolean showreply = false;

    ReplyAdapter reply_adapter;
    TextView view_number;
    BookMarkDB bookmarkDB;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_driving_guide_detail);

        changeTitle(getString(R.string.driving_guide));

        // Missing extras give -1, which still goes into the request paths as is.
        id = getIntent().getIntExtra("id", -1);
        inflater = getLayoutInflater();
        // Views must be bound before requestList, because its response callback writes into them.
        fillLayout();
        requestList();
    }


    private void fillLayout() {
        setupDrawerMenu();
        whole_sv = (ScrollView) findViewById(R.id.whole_sv);
        name = (TextView) findViewById(R.id.name);
        difficulty = (TextView) findViewById(R.id.difficulty);
        car_flow = (TextView) findViewById(R.id.car_flow);
        like_no = (TextView) findViewById(R.id.like_no);
        reply_no = (TextView) findViewById(R.id.reply_no);
        text_content = (WebView) findViewById(R.id.text_content);
        star_scare = (TextView) findViewById(R.id.star_scare);
        star_view = (TextView) findViewById(R.id.star_view);
        star_difficulty = (TextView) findViewById(R.id.star_difficulty);
        star_car_flow = (TextView) findViewById(R.id.star_car_flow);
        reply_send = (TextView) findViewById(R.id.reply_send);
        reply_text = (EditText) findViewById(R.id.reply_text);
        reply_list_ll = (LinearLayout) findViewById(R.id.reply_list_ll);
        like_img = (ImageView) findViewById(R.id.like_img);
        reply_img = (ImageView) findViewById(R.id.reply_img);
        scare_ll = (LinearLayout) findViewById(R.id.scare_ll);
        view_ll = (LinearLayout) findViewById(R.id.view_ll);
        reply_ll = (LinearLayout) findViewById(R.id.reply_ll);
        like_ll = (LinearLayout) findViewById(R.id.like_ll);
        whole_ll = (LinearLayout) findViewById(R.id.whole_ll);
        status_bar = (LinearLayout) findViewById(R.id.status_bar);
        reply_lv = (ListView) findViewById(R.id.reply_list);
        banner = (ViewPager) findViewById(R.id.banner);
        map_guide_ll = (LinearLayout) findViewById(R.id.map_guide_ll);
        difficulty_ll = (LinearLayout) findViewById(R.id.difficulty_ll);
        car_flow_ll = (LinearLayout) findViewById(R.id.car_flow_ll);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The bookmark database is fetched once here and used later by the bookmark click handler.
        bookmarkDB = BookMarkDB.getInstance(context);
        view_number = (TextView) findViewById(R.id.view_number);
        book_mark_ll = (LinearLayout) findViewById(R.id.book_mark_ll);
        book_mark_text = (TextView) findViewById(R.id.book_mark_text);
        book_mark_btn = (ImageView) findViewById(R.id.book_mark_btn);
    }

    private void setupValues() {
        // item stays null when nothing parsed, so the layout keeps its empty state and no click
        // handlers are attached.
        if (item != null) {

            // The analytics map carries the guide id as a string under key 3. The type label is
            // one of two fixed strings for guide_type 1 or 2, and empty for any other value.
            HashMap<Integer, String> GAData = new HashMap<Integer, String>();
            GAData.put(3, Integer.toString(id));

            String type = "";
            switch (item.guide_type) {
                case 1:
                    type = "夠薑探險團";
                    break;
                case 2:
                    type = "遊車河";
                    break;
                default:
                    break;
            }

            AppsApplication.SendGAData(
                    "檢視頁面",
                    type,
                    GAData,
                    context
            );

            reply_list = item.comments;

            // The server may omit comments, so an empty list keeps ReplyAdapter and the later
            // clear/addAll working on a real list.
            if (reply_list == null)
                reply_list = new ArrayList<Reply>();


            adapter = new SimpleBannerAdapter(context, item.image_url_set, banner);
            banner.setAdapter(adapter);
            indicator.setViewPager(banner);


            // This must come before loadDataWithBaseURL, because switchTheme rewrites
            // item.text_content with a styled body wrapper. It must also come before the
            // ReplyAdapter is built, because it sets black_theme.
            switchTheme();

            name.setText(item.guide_name);
            // Selecting the title lets it scroll if the layout gives it marquee ellipsizing.
            name.setSelected(true);

            // Type 1 fills the scare row and other types fill the view row, matching which row
            // switchTheme made visible. Difficulty and car flow are filled in both cases.
            if (item.guide_type == 1) {
                star_scare.setText(fillStar(item.scare_degree));
                star_difficulty.setText(fillStar(item.difficulty));
                star_car_flow.setText(fillStar(item.car_flow));
            } else {
                star_view.setText(fillStar(item.view));
                star_difficulty.setText(fillStar(item.difficulty));
                star_car_flow.setText(fillStar(item.car_flow));
            }

            like_no.setText(getLikeText(item.like_no));
            reply_no.setText(getReplyText(item.reply_no));
            // The HTML is loaded with a null base URL. Link taps are handled by WebViewLinkClient.
            text_content.loadDataWithBaseURL(null, item.text_content, "text/html", "utf-8", null);
            text_content.setWebViewClient(new WebViewLinkClient());

            reply_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between the article view (text and map button) and the reply list,
                    // using showreply as the current state.
                    if (showreply) {
                        text_content.setVisibility(View.VISIBLE);
                        map_guide_ll.setVisibility(View.VISIBLE);
                        reply_list_ll.setVisibility(View.GONE);
                        showreply = false;
                    } else {
                        text_content.setVisibility(View.GONE);
                        map_guide_ll.setVisibility(View.GONE);
                        reply_list_ll.setVisibility(View.VISIBLE);
                        showreply = true;
                    }
                }
            });
            map_guide_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the guide's coordinates to DirectionActivity under the TargetLat and
                    // TargetLng extras.
                    Intent intent = new Intent(DrivingGuideDetailActivity.this, DirectionActivity.class);
                    intent.putExtra("TargetLat", item.loc_lat);
                    intent.putExtra("TargetLng", item.loc_lng);
                    startActivity(intent);
                }
            });

            // The "guides/" string and the theme flag are passed to the adapter alongside the
            // shared reply list.
            reply_adapter = new ReplyAdapter(context, reply_list, black_theme, "guides/");
            reply_lv.setAdapter(reply_adapter);

            like_ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    requestLike();
                }
            });

            reply_send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String comment = reply_text.getText().toString();
                    // Trimming happens before newlines become <br>. For example, " a\nb " becomes
                    // "a<br>b", while whitespace-only input becomes empty and is not sent.
                    comment = comment.trim().replace("\n", "<br>");
                    if (comment != null && comment.length() > 0)
                        submitComment(comment);
                }
            });

            // Counts above 99999 are capped for display: 123456 shows "99999+", and 99999 shows
            // "99999".
            if (item.viewed_number > 99999 ){
                view_number.setText("99999+");
            }else {
                view_number.setText(Integer.toString(item.viewed_number));
            }

            book_mark_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts as a toggle keyed by the page name "DrivingGuide" and the guide id. A
                    // bookmarked guide is removed; otherwise a new entry with the icon and name is
                    // added.
                    if (bookmarkDB.isBookmarked("DrivingGuide", id)) {

                        bookmarkDB.removeBookMark("DrivingGuide", id);
                        Toast.makeText(context, getString(R.string.unbookmarked), Toast.LENGTH_SHORT).show();
                    } else {
                        BookMarkItem bkitem = new BookMarkItem();
                        bkitem.icon_url = item.icon_url;
                        bkitem.title = item.guide_name;
                        bkitem.page = "DrivingGuide";
                        bkitem.page_id = id;
                        bookmarkDB.addBookMark(bkitem);
                        Toast.makeText(context, getString(R.string.bookmarked), Toast.LENGTH_SHORT).show();
                    }
                }


            });

        }


    }

    /**
     * Posts the comment with the token. On success the server's comment list replaces the shown
     * replies, the count label updates and the input box is cleared.
     */
    private void submitComment(final String comment) {
        // The progress dialog is hidden at the end of the success callback, including when the
        // body is empty.
        showDialog();

        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/guides/comment/" + id,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG, "message  " + message);
                        if (message != null && message.length() > 0) {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                error = gson.fromJson(message, ErrorMessage.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Each body is first read as an ErrorMessage. Only a non-empty error
                            // field counts as failure; any other body falls through and is parsed
                            // as Comments.
                            if (error != null && error.error != null && error.error.length() != 0) {
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                            } else {

                                Comments comments = null;
                                try {
                                    Gson gson = new Gson();
                                    comments = gson.fromJson(message, Comments.class);
                                } catch (Exception e) {
                                }
                                if (comments != null) {
                                    // The count is rebuilt from the reply string plus the server's
                                    // comment_count, e.g. a count of 5 appends "(5)".
                                    reply_no.setText(getText(R.string.reply) + "(" + comments.comment_count + ")");
                                    // Clearing and refilling the shared list, then notifying,
                                    // refreshes the ListView without a new adapter.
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
                },
                new ErrorLog(TAG)

        ) {
            // Volley sends these pairs as form fields in the POST body.
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("token", Const.Token);
                data.put("content", comment);
                return data;
            }
        };

        AppsApplication.getInstance().addToRequestQueue(req);
    }


    /**
     * Applies colours, icons and row visibility for the item's guide_type, sets black_theme, and
     * wraps item.text_content in a body tag. The content is rewritten in place, so this runs once
     * per loaded item.
     */
    private void switchTheme() {
        // Difficulty and car flow rows are shown for both themes; only the scare and view rows
        // switch.
        difficulty_ll.setVisibility(View.VISIBLE);
        car_flow_ll.setVisibility(View.VISIBLE);


        if (item.guide_type == 1) {
            black_theme = true;
            whole_sv.setBackgroundColor(getNColor(R.color.scare_bg));
            whole_ll.setBackgroundColor(getNColor(R.color.scare_bg));
            status_bar.setBackgroundColor(getNColor(R.color.status_bar_scare));
            name.setTextColor(getNColor(android.R.color.white));
            view_ll.setVisibility(View.GONE);
            scare_ll.setVisibility(View.VISIBLE);

            difficulty.setTextColor(getNColor(R.color.scare_text));
            car_flow.setTextColor(getNColor(R.color.scare_text));
            like_no.setTextColor(getNColor(R.color.scare_text));
            reply_no.setTextColor(getNColor(R.color.scare_text));
            book_mark_text.setTextColor(getNColor(R.color.scare_text));
            // The inline body style gives the WebView dark background colours and removes default
            // margins, so the HTML matches the rest of the dark layout.
            item.text_content = "<body style=\"background:#231F20;color:#FFFFFF;margin:0;padding:0;\">" + item.text_content + "</body>";
            map_guide_ll.setBackgroundResource(R.drawable.go_red_btn);
            like_img.setImageResource(R.drawable.heart_red);
            reply_img.setImageResource(R.drawable.comment_red);
            book_mark_btn.setImageResource(R.drawable.book_mark_red);

            star_scare.setTextColor(getNColor(R.color.scare_text));
            star_car_flow.setTextColor(getNColor(R.color.scare_text));
            star_difficulty.setTextColor(getNColor(R.color.scare_text));

            // A white one-pixel divider separates replies on the dark background; the light theme
            // keeps the list's default divider.
            reply_lv.setDivider(new ColorDrawable(getNColor(android.R.color.white)));
            reply_lv.setDividerHeight(1);
        } else {
            black_theme = false;
            whole_sv.setBackgroundColor(getNColor(android.R.color.white));
            whole_ll.setBackgroundColor(getNColor(android.R.color.white));
            status_bar.setBackgroundColor(getNColor(R.color.status_bar));
            name.setTextColor(getNColor(android.R.color.black));
            view_ll.setVisibility(View.VISIBLE);
            scare_ll.setVisibility(View.GONE);

            difficulty.setTextColor(getNColor(R.color.normal_text));
            car_flow.setTextColor(getNColor(R.color.normal_text));
            like_no.setTextColor(getNColor(R.color.normal_text));
            reply_no.setTextColor(getNColor(R.color.normal_text));
            book_mark_text.setTextColor(getNColor(R.color.normal_text));

            // The light theme only strips the body margins and leaves default colours.
            item.text_content = "<body style=\"margin:0;padding:0;\">" + item.text_content + "</body>";

            map_guide_ll.setBackgroundResource(R.drawable.go_green_btn);
            like_img.setImageResource(R.drawable.heart_blue);
            reply_img.setImageResource(R.drawable.comment_blue);
            book_mark_btn.setImageResource(R.drawable.bookmark);

            star_view.setTextColor(getNColor(R.color.normal_text));
            star_car_flow.setTextColor(getNColor(R.color.normal_text));
            star_difficulty.setTextColor(getNColor(R.color.normal_text));
        }

    }

    /**
     * Fetches the guide by id, sending only the token. A non-error body is parsed into item and
     * then displayed by setupValues.
     */
    private void requestList() {
        showDialog();

        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/guides/view/" + id,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG, "message  " + message);
                        if (message != null && message.length() > 0) {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                error = gson.fromJson(message, ErrorMessage.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The same body is parsed twice: first as an ErrorMessage to detect a
                            // server error, then as a DrivingGuide.
                            if (error != null && error.error != null && error.error.length() != 0) {
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                            } else {
                                // convertJson must finish before setupValues, since setupValues
                                // reads item.
                                convertJson(message);
                                setupValues();
                            }
                        }
                        hideDialog();
                    }
                },
                new ErrorLog(TAG)

        ) {
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("token", Const.Token);
                return data;
            }
        };

        AppsApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Parses the body into item. A parse exception is printed and leaves item unchanged, which is
     * null on first load.
     */
    private void convertJson(String json) {
        try {
            Gson gson = new Gson();
            item = gson.fromJson(json, DrivingGuide.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a like request for this guide. The reply carries the resulting liked state and count,
     * so the label shows the server's count rather than a local increment.
     */
    private void requestLike() {
        showDialog();

        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/guides/like/" + id,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG, "message  " + message);
                        if (message != null && message.length() > 0) {
                            ErrorMessage error = null;
                            try {
                                Gson gson = new Gson();
                                error = gson.fromJson(message, ErrorMessage.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (error != null && error.error != null && error.error.length() != 0) {
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                            } else {
                                LikeReturnMsg msg = null;
                                try {
                                    Gson gson = new Gson();
                                    msg = gson.fromJson(message, LikeReturnMsg.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (msg != null) {

                                    String LikesMsg = "";
                                    // The toast wording follows the returned liked flag, so one
                                    // request can report either liking or unliking.
                                    if (msg.liked)
                                        LikesMsg = getString(R.string.liked);
                                    else
                                        LikesMsg = getString(R.string.unliked);

                                    // Only the like label is updated; item.like_no is left as
                                    // loaded.
                                    like_no.setText(getLikeText(msg.like_count));

                                    Toast.makeText(context, LikesMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        hideDialog();
                    }
                },
                new ErrorLog(TAG)

        ) {
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> data = new HashMap<String, String>();
                data.put("token", Const.Token);
                return data;
            }
        };


        AppsApplication.getInstance().addToRequestQueue(req);
    }



    /**
     * Navigation from the drawer is delegated to backToMain with this activity and the chosen
     * title id.
     */
    protected void switchFragment(int title_id) {
        backToMain(this, title_id);
    }

    @Override
    protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
        // The drawer is closed first, then the title id at the clicked position selects where
        // backToMain goes.
        mDrawerLayout.closeDrawer(menu_drawer);
        switchFragment(menu_title_id[position]);
    }

}
