/*
 * Shows one second-hand car as a row in the item_second_swipe layout, with a cropped image, a
 * summary line and a grouped price. Rows are reused through the ViewHolder in the view tag.
 * Picasso loads icon_url and hides the progress bar on success. getView reads only icon_url,
 * manufactory, model, control, year and price; the remaining fields just carry data.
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

import java.text.NumberFormat;
import java.util.Date;

public class SecondCarItem implements ListItem {

    public int id = -1;
    public String item_type = "SecondCarItem";
    public String name = "";
    public String icon_url = "";
    public int price = -1;
    public String year = "";
    public String car_type = "";
    public String manufactory = "";
    public String model = "";
    public int control = -1;
    public String oil_tank = "";
    public int seats = -1;
    public int hands = -1;
    public long miles_run = -1;
    public String text_content = "";
    public String seller_name = "";
    public String seller_phone = "";
    public String[] image_url_set;
    public Date update_date;
    public boolean sold = false;
    public boolean is_seller = false;
    public int viewed_number = -1;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getViewType() {
        // Differs from SecondAccessory's view type even though both inflate item_second_swipe.
        return 14;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView,
                        int position, final Context context) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_second_swipe, null);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.price = (TextView) convertView.findViewById(R.id.price);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // image;

        final String url = this.icon_url;
        final ProgressBar progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

        if ((url != null) && (url.length() > 0) ) {

            Picasso.with(context).load(url).fit().centerCrop().into(holder.image, new Callback() {
                @Override
                public void onSuccess() {
                    progress_bar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                }
            });
        } else {
            // With no URL, the old picture is cleared and the progress bar is shown, so a reused
            // row does not keep another car's image.
            holder.image.setImageBitmap(null);
            progress_bar.setVisibility(View.VISIBLE);
        }

        // The first row never shows the progress bar, whatever its URL.
        if (position == 0)
            progress_bar.setVisibility(View.GONE);

        String controlType;
        // Only control 1 selects the first bracketed tag; the default -1 and every other value
        // fall through to the second tag.
        if (control == 1)
            controlType = "[自]";
        else
            controlType = "[棍]";

        // The pieces are concatenated in the order manufactory, model, tag, year, with no spaces;
        // for example, manufactory "A", model "B", control 1 and year "Y" give "AB[自]Y".
        String info = this.manufactory + this.model + controlType + this.year;
        holder.name.setText(info);
        // NumberFormat applies the default locale's grouping, so a price of 88000 shows as $88,000
        // in an English locale.
        holder.price.setText("$" + NumberFormat.getInstance().format(this.price));
        holder.name.setSelected(true);
        holder.price.setSelected(true);

        return convertView;

    }

    public class ViewHolder {

        public ImageView image;
        public TextView name;
        public TextView price;

    }

}
