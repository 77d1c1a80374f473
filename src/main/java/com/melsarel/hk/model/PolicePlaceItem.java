/*
 * Shows one reported-place post as a list row and sends the row's report and like actions to the
 * server. getView fills a reused row through the ViewHolder in the view tag: publisher name and
 * icon, type, a time label relative to today, HTML text, like and reply counts, and an optional
 * photo. Report and like clicks post the token with Volley, show the activity's dialog while
 * waiting, and parse the answer with Gson, first as an ErrorMessage and then as the expected
 * result. A like answer also rewrites this item's like count and refreshes the activity's adapter,
 * and the reply area opens PoliceCommentDialog for this item's id.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.activity.PoliceCommentDialog;
import com.melsarel.hk.activity.PolicePlaceActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicePlaceItem implements ListItem {

    private static final String TAG = "PolicePlaceItem";

    public int id = -1;
    public String item_type = "PolicePlaceItem";
    public String publisher_name = "";
    public String publisher_icon = "";
    public String photo_url = "";
    public String type_name = "";
    public String text_content = "";
    public String position = "";
    public Date date = new Date();
    public List<Reply> comments;
    /**
     * Counts shown in brackets after the like and reply labels; like is overwritten by each
     * successful like answer.
     */
    public int like = -1;
    public int reply = -1;
                                                   
    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getViewType() {
        // View type constant, distinct from the values returned by the other list items shown
        // here.
        return 8;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView,
                        int position, final Context context) {

        ViewHolder holder;

        if (convertView == null){

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_police_place, null);
            
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.text_content = (TextView) convertView.findViewById(R.id.text_content);
            holder.likes = (TextView) convertView.findViewById(R.id.like_no);
            holder.reply = (TextView) convertView.findViewById(R.id.reply_no);
            
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.report = (ImageView) convertView.findViewById(R.id.report);
            holder.image = (ImageView) convertView.findViewById(R.id.image);

            holder.likes_ll = (LinearLayout) convertView.findViewById(R.id.like_ll);
            holder.reply_ll = (LinearLayout) convertView.findViewById(R.id.reply_ll);

            holder.image_rl = (RelativeLayout) convertView.findViewById(R.id.image_rl);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        holder.name.setText(publisher_name + ":");
        holder.type.setText(type_name);

		/* try to set the Date approprate format */
        Log.d(TAG, "Date " + date);
        // Prefix for the time label; it stays empty unless the post is from today or yesterday.
        String DateStr = "";
        SimpleDateFormat datformat = new SimpleDateFormat("HH:mm");
        // Dividing by 1000 and multiplying back drops the milliseconds, which the setHours,
        // setMinutes and setSeconds calls below do not clear.
        Date todayD = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Copy of date without its milliseconds, as today's, so zeroing the fields below never
        // changes the item's own date.
        Date itemD = new Date(date.getTime() / 1000 * 1000);

        // Zeroing hour, minute, second (and the milliseconds) on both copies makes the
        // division by 86400 seconds compare days, not times of day.
        todayD.setHours(0);
        todayD.setMinutes(0);
        todayD.setSeconds(0);
        itemD.setHours(0);
        itemD.setMinutes(0);
        itemD.setSeconds(0);
        // Example: an item posted at 23:50 yesterday, viewed at 00:10 today; both copies become
        // midnight, they differ by 86400000 ms, so DateDiff is 1.
        int DateDiff = (int) ((todayD.getTime() - itemD.getTime()) / 1000 / 86400);
		/* DateDiff =1 day =0 today */

        if (DateDiff == 0) {
            // Posts from today or yesterday get a prefix followed by HH:mm only.
            DateStr = "今日";
        } else if (DateDiff == 1) {
            DateStr = "昨日";
        } else {
            // Older posts, and posts on a later day than today (a negative DateDiff), get an empty
            // prefix and the full date and time instead.
            datformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
        Log.d(TAG, "Date " + date);
        // The untouched date is formatted, so the zeroed copies only decide the prefix.
        holder.time.setText(DateStr + datformat.format(date));



        // text_content is parsed as HTML, so tags in it render as styling rather than literal
        // text.
        holder.text_content.setText(Html.fromHtml(text_content));
        // Labels come from string resources; for example, a like value of 3 gives the like label
        // followed by (3).
        holder.likes.setText(context.getResources().getString(R.string.like) + "(" + like + ")");
        holder.reply.setText(context.getResources().getString(R.string.reply) + "(" + reply + ")");

        // icon;

        if ((publisher_icon != null) && (publisher_icon.length() > 0)){

            Picasso.with(context).load(publisher_icon).fit().centerCrop().into(holder.icon);

        } else {

            Picasso.with(context).load(R.drawable.no_profile_pic).fit().centerCrop().into(holder.icon);

        }

        // image;

        if ((photo_url != null) && (photo_url.length() > 0)){
            Log.d(TAG,"Image Vis");
            Log.d(TAG,"photo_url  " + photo_url);

            final ProgressBar progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

            // centerInside keeps the whole photo visible within the bounds, while the icon above
            // is cropped.
            Picasso.with(context).load(photo_url).fit().centerInside().into(holder.image, new Callback() {

                @Override
                public void onSuccess() {
                    progress_bar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {}

            });

            holder.image.setVisibility(View.VISIBLE);
            holder.image_rl.setVisibility(View.VISIBLE);

        } else {
            Log.d(TAG,"Image InVis");
            holder.image.setVisibility(View.GONE);
            holder.image_rl.setVisibility(View.GONE);
        }

        holder.report.setOnClickListener(null);
        holder.likes_ll.setOnClickListener(null);
        holder.reply_ll.setOnClickListener(null);


        // This item's id is captured here, so the report and reply handlers act on
        // the row's current item after recycling.
        final int id = this.id;
        holder.report.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                report(id, context);

            }

        });

        // The like handler calls requestLike on this item object, which reads the id field and
        // later writes like back onto the same object.
        holder.likes_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestLike(context);
            }

        });

        holder.reply_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // PoliceCommentDialog receives the item id under the extra key "id".
                Intent intent= new Intent(context,PoliceCommentDialog.class);
                intent.putExtra("id",id);
                context.startActivity(intent);
            }

        });

        return convertView;

    }

    /**
     * Posts a report for the given id with the token parameter. The context must be a
     * BasicActivity, because its dialog is shown here and hidden later by either the response
     * listener or ErrorLog.
     */
    private void report(final int id, final Context context) {

        ((BasicActivity)context).showDialog();

        StringRequest req = new StringRequest(Request.Method.POST
                , "https://app.sample.example/radars/report/" + id
                , new Response.Listener<String>() {

            @Override
            public void onResponse(String message) {

                Log.d(TAG, "message  " + message);

                // An empty body shows no toast, but the dialog is still hidden after this block.
                if ((message != null) && (message.length() > 0)) {

                    ErrorMessage error = null;
                    try {
                        // Parse failures are only printed, which leaves error null, so the body is
                        // then tried as a report answer.
                        error = new Gson().fromJson(message, ErrorMessage.class);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // A non-empty error field takes priority: its text is shown as is and the body
                    // is not parsed as a report answer.
                    if ((error != null) && (error.error != null) && (error.error.length() != 0)){

                        Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();

                    } else {

                        ReportMsg returnMessage = null;
                        try {
                            returnMessage = new Gson().fromJson(message, ReportMsg.class);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        String toast;

                        // The server's reported flag chooses between the reported and unreported
                        // toast; an answer that is not a report says the request failed.
                        if (returnMessage == null) {

                            toast = context.getResources().getString(R.string.no_connection);

                        } else if (returnMessage.reported) {

                            toast = context.getResources().getString(R.string.reported);

                        } else {

                            toast = context.getResources().getString(R.string.unreported);

                        }

                        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();

                    }

                }

                ((BasicActivity)context).hideDialog();

            }

        }, new ErrorLog(TAG, context)) {
            // Volley sends this map as the POST form body; its only entry is the stored token.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<>();
                data.put("token", Const.Token);
                return data;
            }
        };

        AppsApplication.getInstance().addToRequestQueue(req);

    }

    /**
     * Follows the same request flow as report, but uses this item's id field and a LikeReturnMsg
     * answer. The context must also be a PolicePlaceActivity, because its adapter is refreshed
     * after a successful answer.
     */
    private void requestLike(final Context context) {

        ((BasicActivity)context).showDialog();

        StringRequest req = new StringRequest(Request.Method.POST
                , "https://app.sample.example/radars/like/" + id
                , new Response.Listener<String>() {

            @Override
            public void onResponse(String message) {

                Log.d(TAG, "message  " + message);

                if ((message != null) && (message.length() > 0)) {

                    ErrorMessage error = null;
                    try {
                        error = new Gson().fromJson(message, ErrorMessage.class);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    if ((error != null) && (error.error != null) && (error.error.length() != 0)){

                        Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();

                    } else {

                        LikeReturnMsg returnMessage = null;
                        try {
                            returnMessage = new Gson().fromJson(message, LikeReturnMsg.class);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        // If the like answer cannot be parsed, no toast is shown and the count
                        // keeps its old value.
                        if (returnMessage != null) {

                            String toast;

                            if (returnMessage.liked) {

                                toast = ((BasicActivity)context).getString(R.string.liked);

                            } else {

                                toast = ((BasicActivity)context).getString(R.string.unliked);

                            }
                            // Storing the server's count on this item and then notifying the
                            // adapter makes the next getView call show the new like number.
                            like=returnMessage.like_count;
                            ((PolicePlaceActivity)context).adapter.notifyDataSetChanged();
                            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();

                        }

                    }

                }

                ((BasicActivity)context).hideDialog();

            }

        }, new ErrorLog(TAG, context)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<>();
                data.put("token", Const.Token);
                return data;
            }
        };

        AppsApplication.getInstance().addToRequestQueue(req);

    }


    /**
     * Caches the row's views so findViewById runs only when the row is first inflated.
     */
    public class ViewHolder{

        public TextView name;
        public TextView type;
        public TextView text_content;
        public TextView time;
        public TextView likes;
        public TextView reply;
        public ImageView icon;
        public ImageView report;
        public ImageView image;
        public LinearLayout likes_ll;
        public LinearLayout reply_ll;
        public RelativeLayout image_rl;

    }



    /**
     * Error listener shared by both requests: any Volley failure shows the no_connection toast and
     * hides the dialog opened before the request, so the dialog is closed on the error path as
     * well as on the success path.
     */
    class ErrorLog implements com.android.volley.Response.ErrorListener{

        String TAG;
        Context context;

        public ErrorLog(String TAG, Context context){
            this.TAG = TAG;
            this.context = context;
        }

        @Override
        public void onErrorResponse(VolleyError e) {

            Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            ((BasicActivity)context).hideDialog();

        }

    }


}
