/*
 * Binds a news entry to a list row showing a cropped cover image, the title and the publish date
 * as day/month. Row views are inflated from item_news_list once and then reused through the
 * ViewHolder kept in the view tag. Picasso fills the image asynchronously and hides the progress
 * bar on success. getView reads only title, icon_url and publish_date; the other fields are
 * carried as data.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsItem implements ListItem {

    private static final String TAG = NewsItem.class.getSimpleName();

    public int id = -1;
    public String item_type = "NewsItem";
    public String title = "";
    public String icon_url = "";
    public Date publish_date;
    public String video_url = "";
    public String text_content = "";
    public String[] image_url_set;
    public int viewed_number = -1;
    
    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getViewType() {
        // View type constant, distinct from the values returned by the other list items shown
        // here.
        return 12;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, int position, final Context context) {
        
        ViewHolder holder;

        if (convertView == null){

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_news_list, null);

            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }
        
        // image;
        
        if((this.icon_url != null) && (this.icon_url.length() > 0)) {
            
            // The progress bar is looked up on every bind rather than cached, and is hidden only
            // by a successful load.
            final ProgressBar progress_bar =
                (ProgressBar) convertView.findViewById(R.id.progress_bar);

          Picasso.with(context).load(this.icon_url).fit().centerCrop()
                  .into(holder.image, new Callback() {
              @Override
              public void onSuccess() {
              progress_bar.setVisibility(View.GONE);
              }

              @Override
              public void onError() {
          
              }
            });
          
        }

        // text;
        
        holder.text.setText(title);
        // The selected state is what lets a TextView set to marquee ellipsizing scroll its text.
        holder.text.setSelected(true);
        
        // date;
        
        holder.date.setText(new SimpleDateFormat("dd/MM").format(this.publish_date));

        return convertView;
        
    }

   static class ViewHolder{

        ImageView image;
        TextView text;
        TextView date;

    }
    
}
