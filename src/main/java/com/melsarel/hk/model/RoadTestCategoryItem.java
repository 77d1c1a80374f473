/*
 * Builds a standalone image tile for a road test category and opens that category's test list when
 * the image is tapped. It inflates a new view on every call instead of reusing one, so the
 * ViewHolder lives only for that call. The image is loaded with Picasso at its natural size,
 * without fit, and the progress bar is hidden once loading succeeds.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.fragment.RoadTestListFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class RoadTestCategoryItem {

    private static final String TAG = "RoadTestCategoryItem";

    public int id = -1;
    public int area = -1;
    public String name = "";
    public String icon_url = "";
    public String item_type = "RoadTestCategoryItem";

    public View getView(final Context context, ViewGroup parent) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final ViewHolder holder = new ViewHolder();

        // Inflating with the parent but with attachToRoot false applies the parent's layout params
        // while leaving the attaching to the caller.
        View convertView = inflater.inflate(R.layout.item_road_test_image, parent, false);

        holder.image = (ImageView) convertView.findViewById(R.id.image);

        Log.d(TAG, "url : " + this.icon_url);

        // image;

        if((this.icon_url != null) && (this.icon_url.length() > 0)) {

            Log.d(TAG, "holder.image  " + holder.image);

            final ProgressBar progress_bar =
                    (ProgressBar) convertView.findViewById(R.id.progress_bar);

            Picasso.with(context).load(this.icon_url)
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

        // The click needs a MainActivity context; it swaps in a RoadTestListFragment built from
        // this category's id, passing true to changeFragment.
        holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) context).changeFragment(new RoadTestListFragment(RoadTestCategoryItem.this.id), true);
            }

        });


        return convertView;

    }

    private class ViewHolder{

        public ImageView image;

    }

}
