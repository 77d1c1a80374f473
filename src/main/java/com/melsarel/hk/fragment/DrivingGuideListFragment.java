/*
 * Shows a list of driving-guide and shop entries that the user narrows by area (All, HK, KL, NT),
 * by one of three types (scare, driving, dinner) and, once an area is picked, by a single
 * district. onCreateView builds three empty type buckets, wires the views, draws the default
 * selection and then posts a Volley request; the response is parsed into the buckets and
 * setupValues runs again to redraw. The area and type fields are the shared state: the click
 * handlers update them through changeAreaColor and changeTypeColor, then swtichList or
 * switchDistrict rebuilds filtered_items and gives the ListView a new SimpleListAdapter.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.devsmart.android.ui.HorizontalListView;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.DrivingGuideDetailActivity;
import com.melsarel.hk.activity.ShopDetailActivity;
import com.melsarel.hk.activity.UploadActivity;
import com.melsarel.hk.adapter.DistrictAdapter;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.DrivingGuide;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.ShopItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrivingGuideListFragment extends BasicFragment implements View.OnClickListener {

    private static String TAG = DrivingGuideListFragment.class.getSimpleName();

    Context context;
    LinearLayout add_location;
    RelativeLayout district_rl;
    ImageView add_location_icon;
    ListView list_vw;
    HorizontalListView district;
    TextView all, hk, kl, nt, scare, driving, dinner, add_location_text;
    LayoutInflater inflater;
    SimpleListAdapter adapter;
    DistrictAdapter districtAdapter;
    /**
     * Rows currently on screen; it is cleared and refilled on every filter change and then handed
     * to a new adapter.
     */
    List<ListItem> filtered_items = new ArrayList<ListItem>();
    /**
     * One bucket per type, indexed by the type field (0 scare, 1 driving, 2 dinner); convertJson
     * fills bucket i from the i-th inner array of the response.
     */
    List<List<ListItem>> itemss = new ArrayList<List<ListItem>>();

    /**
     * District names for the horizontal bar; it is only filled once an area other than All is
     * selected.
     */
    List<String> districtList = new ArrayList<String>();
    /**
     * 0 means All and 1 to 3 follow the HK, KL, NT buttons in changeAreaColor; with 0 the list is
     * not filtered by area.
     */
    int area = 0;
    /**
     * Index into itemss, set by changeTypeColor.
     */
    int type = 0;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, but onCreateView still
        // resets the buckets and fetches the data again each time it runs.
        setRetainInstance(true);
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driving_guide_list, container, false);

        // The lists are recreated here because a retained instance would otherwise keep items from
        // the previous view's fetch, and convertJson would add them a second time.
        this.filtered_items = new ArrayList<ListItem>();

        this.itemss = new ArrayList<List<ListItem>>();

        AppsApplication.SendGAData("檢視頁面", "遊車河目錄", null, context);
        this.inflater = inflater;
        changeTitle(getString(R.string.driving_guide));

        // The three empty buckets must exist before setupValues, because swtichList calls
        // itemss.get(type) before any data has arrived; without them get(1) would throw.
        for (int i = 0; i < 3; i++) {
            List<ListItem> temp = new ArrayList<ListItem>();
            this.itemss.add(temp);
        }

        // The views must be bound before setupValues attaches listeners and draws the defaults;
        // getList comes last so that the response fills buckets that already exist.
        fillLayout(view);
        setupValues();
        getList();

        return view;
    }

    private void fillLayout(View view) {
        all = (TextView) view.findViewById(R.id.all);
        hk = (TextView) view.findViewById(R.id.hk);
        kl = (TextView) view.findViewById(R.id.kl);
        nt = (TextView) view.findViewById(R.id.nt);

        add_location_icon = (ImageView) view.findViewById(R.id.add_location_icon);

        scare = (TextView) view.findViewById(R.id.scare);
        driving = (TextView) view.findViewById(R.id.driving);
        dinner = (TextView) view.findViewById(R.id.dinner);

        list_vw = (ListView) view.findViewById(R.id.list);
        add_location_text = (TextView) view.findViewById(R.id.add_location_text);
        add_location = (LinearLayout) view.findViewById(R.id.add_location);

        district = (HorizontalListView) view.findViewById(R.id.district);
        district_rl = (RelativeLayout) view.findViewById(R.id.district_rl);
    }

    private void setupValues() {
        all.setOnClickListener(this);
        hk.setOnClickListener(this);
        kl.setOnClickListener(this);
        nt.setOnClickListener(this);

        scare.setOnClickListener(this);
        driving.setOnClickListener(this);
        dinner.setOnClickListener(this);
        add_location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UploadActivity.class);
                intent.putExtra("TypeName", 2);
                intent.putExtra("PhotoNo", 3);
                startActivity(intent);
            }
        });

        list_vw.setOnItemClickListener(new ListOnItemClickListener());

        // The adapter holds whatever list object districtList refers to at this point.
        districtAdapter = new DistrictAdapter(context, districtList);
        district.setAdapter(districtAdapter);

        // Marks the tapped district and narrows the current area's list to that one district.
        district.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                districtAdapter.setSelectItem(position);

                String district = (String) parent.getItemAtPosition(position);
                switchDistrict(district);
            }
        });

        // The defaults are All and driving, so the first draw uses area 0 and type 1; this also
        // runs again after each successful response.
        changeAreaColor(R.id.all);
        changeTypeColor(R.id.driving);
        swtichList(area, type);
    }

    /*
     * Switch List by district within the current area, then filter the list out
     */
    private void switchDistrict(String district) {

        // Filters the current type's bucket down to entries whose stored district id equals the
        // tapped district's id, with no area check. Entries of view type 1 are always kept, and
        // any view type other than 2, 5 or 1 is dropped.
        int districtId = AppsApplication.getDistrictId(district);

        filtered_items.clear();

        for (ListItem item : itemss.get(type)) {
            Log.d(TAG, "item.getViewType() " + item.getViewType());
            Log.d(TAG, "Const.DrivingGuide 2");
            if (item.getViewType() == 2) {
                DrivingGuide dgItem = (DrivingGuide) item;
                Log.d(TAG, "type " + type);
                Log.d(TAG, "dgItem.guide_type " + dgItem.guide_type);
                Log.d(TAG, "area " + area);
                Log.d(TAG, "dgItem.guide_area " + dgItem.guide_area);
                Log.d(TAG, "Boolean " + (dgItem.guide_type == type && dgItem.guide_area == area));

                // With area 0 every guide is kept, but the district bar is hidden in that case, so
                // this path normally runs with an area selected.
                if (area != 0 && dgItem.guide_area != districtId)
                    continue;

                Log.d(TAG, "ADD guild");
                filtered_items.add(item);
            } else if (item.getViewType() == 5) {
                ShopItem spItem = (ShopItem) item;

                if (area != 0 && spItem.shop_area != districtId)
                    continue;

                Log.d(TAG, "ADD Shop");
                filtered_items.add(item);
            } else if (item.getViewType() == 1) {
                filtered_items.add(item);
            }
        }

        // A fresh adapter is created on each filter change instead of updating the old one.
        adapter = new SimpleListAdapter(context, filtered_items, 1);
        list_vw.setAdapter(adapter);
        adapter.reflesh();
    }

    /*
     * Switch List by Area ,like HK AREA
     */
    private void swtichList(int area, int type) {

        // Hides the district bar for All; for any other area it shows the bar, loads that area's
        // district names and clears the highlighted district, so the full area list is displayed
        // first.
        if (area == 0) {
            district.setVisibility(View.GONE);
            district_rl.setVisibility(View.GONE);
        } else {
            district_rl.setVisibility(View.VISIBLE);
            district.setVisibility(View.VISIBLE);

            districtList = AppsApplication.getAreaDistrict(area, districtList);
            for (String dis : districtList) {
                Log.d(TAG, "dis  : " + dis);
            }

            // -1 leaves no district highlighted after the area changes.
            districtAdapter.setSelectItem(-1);
        }

        filtered_items.clear();

        for (ListItem item : itemss.get(type)) {
            Log.d(TAG, "item.getViewType() " + item.getViewType());
            Log.d(TAG, "Const.DrivingGuide 2");
            if (item.getViewType() == 2) {
                DrivingGuide dgItem = (DrivingGuide) item;
                Log.d(TAG, "type " + type);
                Log.d(TAG, "dgItem.guide_type " + dgItem.guide_type);
                Log.d(TAG, "area " + area);
                Log.d(TAG, "dgItem.guide_area " + dgItem.guide_area);
                Log.d(TAG, "Boolean "
                        + (dgItem.guide_type == type && dgItem.guide_area == area));

                // An entry stays only when its district maps to the selected area; for example,
                // with area 1 a guide whose guide_area maps to 2 through districtIdToArea is
                // skipped, while one that maps to 1 is added.
                if (area != 0 && (AppsApplication.districtIdToArea(dgItem.guide_area) != area))
                    continue;

                Log.d(TAG, "ADD guild");
                filtered_items.add(item);
            } else if (item.getViewType() == 5) {
                ShopItem spItem = (ShopItem) item;

                if (area != 0 && (AppsApplication.districtIdToArea(spItem.shop_area) != area))
                    continue;

                Log.d(TAG, "ADD Shop");
                filtered_items.add(item);
            } else if (item.getViewType() == 1) {
                filtered_items.add(item);
            }
        }

        adapter = new SimpleListAdapter(context, filtered_items, 1);
        list_vw.setAdapter(adapter);
        adapter.reflesh();
    }

    private void getList() {
        showDialog();

        // POSTs the token and handles the body on the main thread; network failures go to ErrorLog
        // instead of this listener.
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.drivehub.example/guides/listing",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String message = response;
                        Log.d(TAG, "message  " + message);
                        // A null or empty body skips parsing, but hideDialog below still runs.
                        if (message != null && message.length() > 0) {

                            ErrorMessage error = null;
                            try {
                                // The body is first read as an error object; a body that cannot be
                                // parsed as one, such as the normal JSON array, leaves error null
                                // and falls through to convertJson.
                                error = new Gson().fromJson(message, ErrorMessage.class);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (error != null && error.error != null && (error.error.length() != 0)) {
                                // Show error message
                                Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                            } else {
                                // For JSON
                                convertJson(message);
                                // Redraws with the new data; this also rewires the listeners and
                                // resets the selection to All and driving, whatever the user had
                                // chosen.
                                setupValues();
                            }
                        }
                        // Runs after both the error and the success branch, so the dialog opened
                        // in getList is closed whenever a response arrives.
                        hideDialog();
                    }

                }, new ErrorLog(TAG)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley reads these as form parameters of the POST body.
                Map<String, String> data = new HashMap<String, String>();
                // Post params to be sent to the server
                data.put("token", Const.Token);
                return data;
            }
        };
        AppsApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Expects an array of arrays, where the outer position gives the type bucket and each inner
     * element is one item object. A body that is not a JSON array is ignored and leaves the
     * buckets unchanged.
     */
    private void convertJson(String json) {

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (jsonArray == null)
            return;

        // Inner array 0 goes to bucket 0 (scare), 1 to driving, 2 to dinner; only three buckets
        // exist.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray array = null;
            try {
                array = (JSONArray) jsonArray.get(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // An element that could not be read as an array is skipped, and the following arrays
            // keep their own outer index.
            if (array == null)
                continue;

            for (int k = 0; k < array.length(); k++) {
                ListItem item = null;
                try {
                    JSONObject obj = (JSONObject) array.get(k);
                    try {
                        // The model class is picked by the item's "item_type" name
                        Class<?> c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"), false,
                                ListItem.class.getClassLoader());
                        // Only classes that extend ListItem are deserialized; any other name, or a
                        // class that cannot be found, leaves item null so the element is dropped.
                        if (ListItem.class.isAssignableFrom(c)) {
                            item = new Gson().fromJson(obj.toString(), c.asSubclass(ListItem.class));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Items are appended, so order within a bucket follows the order in the inner
                // array.
                if (item != null)
                    itemss.get(i).add(item);
            }
        }
    }

    /**
     * View type 2 opens the guide detail and view type 5 opens the shop detail, each passing the
     * row's id; taps on other rows do nothing.
     */
    private class ListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ListItem item = (ListItem) parent.getItemAtPosition(position);

            if (item.getViewType() == 2) {
                Intent intent = new Intent(context, DrivingGuideDetailActivity.class);
                intent.putExtra("id", item.getId());
                context.startActivity(intent);

            } else if (item.getViewType() == 5) {
                Intent intent = new Intent(context, ShopDetailActivity.class);
                intent.putExtra("id", item.getId());
                context.startActivity(intent);
            }
        }
    }

    /**
     * change top bar color and set the selected area
     */
    private void changeAreaColor(int id) {

        // Returns early for any id outside the area row, which lets onClick pass every button id
        // to both color methods.
        if (id != R.id.all && id != R.id.hk && id != R.id.kl && id != R.id.nt) {
            return;
        }

        // All four buttons are reset to the unselected style first, so exactly one is highlighted
        // afterwards.
        all.setBackgroundColor(getColor(R.color.si_bg_selected));
        all.setTextColor(getColor(R.color.area_text));
        hk.setBackgroundColor(getColor(R.color.si_bg_selected));
        hk.setTextColor(getColor(R.color.area_text));
        kl.setBackgroundColor(getColor(R.color.si_bg_selected));
        kl.setTextColor(getColor(R.color.area_text));
        nt.setBackgroundColor(getColor(R.color.si_bg_selected));
        nt.setTextColor(getColor(R.color.area_text));

        switch (id) {
            case R.id.all:
                all.setTextColor(getColor(R.color.area_text_selected));
                all.setBackgroundColor(getColor(android.R.color.white));
                area = 0;
                break;
            case R.id.hk:
                hk.setTextColor(getColor(R.color.area_text_selected));
                hk.setBackgroundColor(getColor(android.R.color.white));
                area = 1;
                break;
            case R.id.kl:
                kl.setTextColor(getColor(R.color.area_text_selected));
                kl.setBackgroundColor(getColor(android.R.color.white));
                area = 2;
                break;
            case R.id.nt:
                nt.setTextColor(getColor(R.color.area_text_selected));
                nt.setBackgroundColor(getColor(android.R.color.white));
                area = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Same pattern as changeAreaColor for the type row; ids outside it leave type and the colors
     * unchanged.
     */
    private void changeTypeColor(int id) {
        if (id != R.id.scare && id != R.id.driving && id != R.id.dinner) {
            return;
        }

        // The add-location strip, button and text colors are reset first, so leaving scare undoes
        // its dark tint.
        add_location.setBackgroundColor(getColor(R.color.dg_add_locaion));
        scare.setBackgroundColor(getColor(R.color.type_bg));
        scare.setTextColor(getColor(android.R.color.white));
        driving.setBackgroundColor(getColor(R.color.type_bg));
        driving.setTextColor(getColor(android.R.color.white));
        dinner.setBackgroundColor(getColor(R.color.type_bg));
        dinner.setTextColor(getColor(android.R.color.white));

        add_location_text.setTextColor(getColor(R.color.status_bar_text_blue));

        switch (id) {
            case R.id.scare:
                scare.setBackgroundColor(getColor(R.color.type_bg_selected));
                scare.setTextColor(getColor(R.color.type_text_selected));
                // Only scare recolors the list and the add-location strip and swaps the icon; the
                // other two types restore a white list and the default icon.
                list_vw.setBackgroundColor(getColor(R.color.scare_bg));
                add_location.setBackgroundColor(getColor(R.color.scare_bg));
                add_location_text.setTextColor(getColor(android.R.color.white));
                add_location_icon.setImageResource(R.drawable.ic_my_nearby);
                type = 0;
                break;
            case R.id.driving:
                driving.setBackgroundColor(getColor(R.color.type_bg_selected));
                driving.setTextColor(getColor(R.color.type_text_selected));
                list_vw.setBackgroundColor(getColor(android.R.color.white));
                add_location_icon.setImageResource(R.drawable.add_location);
                type = 1;
                break;
            case R.id.dinner:
                dinner.setBackgroundColor(getColor(R.color.type_bg_selected));
                dinner.setTextColor(getColor(R.color.type_text_selected));
                list_vw.setBackgroundColor(getColor(android.R.color.white));
                add_location_icon.setImageResource(R.drawable.add_location);
                type = 2;
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Either color method may change state. For example, tapping KL sets area to 2 while
        // changeTypeColor returns early, so swtichList(2, type) keeps the current type bucket.
        int id = v.getId();
        changeAreaColor(id);
        changeTypeColor(id);

        swtichList(area, type);
    }
}
