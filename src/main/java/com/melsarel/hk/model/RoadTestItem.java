/*
 * Binds a road test entry to a reused list row that shows only its name. getId returns
 * road_test_id, so the list identifies this item by the road test's own id. The other fields are
 * not read here.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melsarel.hk.R;

import java.util.List;

public class RoadTestItem implements ListItem {

    public static String TAG = "RoadTestItem";

    public int road_test_id = -1;
    public int road_test_area = -1;
    public String item_type = "RoadTestItem";
    public String road_test_name = "";
    public String road_test_image_url = "";
    public String road_test_local_path = "";
    public String road_test_video_url = "";
    public String road_test_content = "";
    public int road_test_difficulty = 0;
    public List<Reply> comments;
    public int road_test_comment_number = 0;

    @Override
    public int getId() {
        return road_test_id;
    }

    @Override
    public int getViewType() {
        // View type constant, distinct from the values returned by the other list items shown
        // here.
        return 10;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, int position, final Context context) {

        ViewHolder holder;

        if (convertView == null){

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_road_test_list, null);

            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // text;
        holder.text.setText(this.road_test_name);
        // The selected state is what lets a TextView set to marquee ellipsizing scroll the name.
        holder.text.setSelected(true);

        return convertView;
    }

    private class ViewHolder{

        public TextView text;

    }

}
