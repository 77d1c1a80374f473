/*
 * Renders one list row with a remote image and a title, reusing row views through a ViewHolder
 * stored in the view's tag. getView inflates item_mytrade only when no view is passed in, and
 * otherwise takes the cached views from the tag. Picasso loads icon_url into the image
 * asynchronously and hides the row's progress bar once the load succeeds.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MyTradeItem implements ListItem {

    public int id = -1;
    public String icon_url = "";
    public String title = "";
    public String item_type = "";

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getViewType() {
        // View type constant, distinct from the values returned by the other list items shown
        // here.
        return 19;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, int position, final Context context) {

        ViewHolder holder;

        if (convertView == null){

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_mytrade, null);

            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // An empty icon_url skips the load entirely, leaving the image and progress bar untouched.
        if (!TextUtils.isEmpty(icon_url)) {

        final ProgressBar progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

        Picasso.with(context).load(icon_url).fit().centerCrop().into(holder.image, new Callback() {
            @Override
            public void onSuccess() {
                progress_bar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }

        });

        }

        holder.name.setText(title);

        return convertView;

    }



    public class ViewHolder{

        public ImageView image;
        public TextView name;

    }

}
