/*
 * Fetches a shop listing for one type id from a web service and shows it in a list that can be
 * narrowed first by area and then by district. `onCreateView` calls `requestList`, whose response
 * is parsed by `convertJson` into `items`; `setupValues` then wires the adapter, the area buttons
 * and the district strip, and selects "all". Every filter rebuilds `filterItem` from `items` and
 * notifies the adapter: area buttons go through `setFilter` and `filteringItem`, district taps
 * through `switchDistrict`. `items` is the master list and `filterItem` the list the adapter
 * shows; filters clear and refill `filterItem` in place so the adapter keeps seeing the same list
 * object.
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
import com.melsarel.hk.activity.ShopDetailActivity;
import com.melsarel.hk.adapter.DistrictAdapter;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.ShopItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListFragment extends BasicFragment implements View.OnClickListener {

    private static final String TAG = "ShopListFragment";

    Context context;
    LayoutInflater inflater;
    /**
     * Used both in the request URL and in the analytics data; `onCreate` reads it back from the
     * arguments, so it is also restored when the system recreates the fragment through the
     * no-argument constructor.
     */
    public int typeId;
    ListView item_lv;
    /**
     * Backing list of `adapter`: `setupValues` replaces it once before building the adapter, and
     * every later filter calls `clear()` and `add()` on it instead of reassigning, otherwise the
     * adapter would keep showing the old list.
     */
    List<ListItem> filterItem;
    List<ListItem> items;
    SimpleListAdapter adapter;

    HorizontalListView district;
    DistrictAdapter districtAdapter;
    List<String> districtList;

    TextView all, hk, kl, nt;
    RelativeLayout district_rl;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public ShopListFragment() {
    }

    /**
     * Stores the id in the arguments bundle as well as the field, because only the bundle survives
     * recreation; `onCreate` then overwrites `typeId` from it.
     */
    public ShopListFragment(int typeId) {
        this.typeId = typeId;
        Bundle args = new Bundle();
        args.putInt("typeId", typeId);
        setArguments(args);
        Log.d(TAG, "TypeID " + typeId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // The instance is retained across configuration changes, but `onCreateView` still runs
        // again, so the lists are recreated and the listing is requested anew each time the view
        // is built.
        setRetainInstance(true);
        if (getArguments() != null)
            typeId = getArguments().getInt("typeId");

        // The type id is sent as a string under custom key 3 of the analytics data.
        HashMap<Integer, String> GAData = new HashMap<Integer, String>();
        GAData.put(3, Integer.toString(typeId));
        AppsApplication.SendGAData("檢視頁面", "車手錦囊目錄", GAData, context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shop_list, container, false);
        this.inflater = inflater;
        changeTitle(getString(R.string.newbie_tips));
        // Fresh empty lists on each view creation, so a rebuilt view starts blank until the new
        // response arrives.
        items = new ArrayList<ListItem>();
        filterItem = new ArrayList<ListItem>();
        districtList = new ArrayList<String>();
        fillLayout(view);

        requestList();

        return view;
    }

    private void fillLayout(View view) {
        item_lv = (ListView) view.findViewById(R.id.list);

        all = (TextView) view.findViewById(R.id.all);
        hk = (TextView) view.findViewById(R.id.hk);
        kl = (TextView) view.findViewById(R.id.kl);
        nt = (TextView) view.findViewById(R.id.nt);

        district = (HorizontalListView) view.findViewById(R.id.district);
        district_rl = (RelativeLayout) view.findViewById(R.id.district_rl);
    }

    /**
     * Only entries whose view type is 5 open the detail screen, passing their id as the "id"
     * extra; taps on any other entry do nothing.
     */
    private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListItem item = (ListItem) parent.getItemAtPosition(position);
            if (item.getViewType() == 5) {
                Intent intent = new Intent(context, ShopDetailActivity.class);
                intent.putExtra("id", item.getId());
                startActivity(intent);
            }
        }
    };

    /**
     * Runs after each successful response, once `items` is filled; it attaches the click listeners
     * and adapters and then applies the "all" filter, so nothing is listed until this runs.
     */
    private void setupValues() {

        filterItem = new ArrayList<ListItem>();

        if (items != null) {
            all.setOnClickListener(this);
            hk.setOnClickListener(this);
            kl.setOnClickListener(this);
            nt.setOnClickListener(this);

            adapter = new SimpleListAdapter(context, filterItem, 1);
            item_lv.setAdapter(adapter);
            item_lv.setOnItemClickListener(ItemClickListener);

            districtAdapter = new DistrictAdapter(context, districtList);
            district.setAdapter(districtAdapter);
            district.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    districtAdapter.setSelectItem(position);
                    String district = (String) parent.getItemAtPosition(position);
                    switchDistrict(district);
                }
            });

            // Highlights the "all" button and calls `filteringItem(0)`, which hides the district
            // strip and lists every shop plus every type-1 entry.
            setFilter(R.id.all);

        }

    }


    /**
     * Filters the whole of `items`, not just the current area: a `ShopItem` is kept only if its
     * `shop_area` equals the id that `getDistrictId` returns for the tapped name. For example, a
     * shop with `shop_area` 7 stays only if that id is 7. Entries of view type 1 are always kept,
     * and any other view type is dropped.
     */
    private void switchDistrict(String district) {

        int districtId = AppsApplication.getDistrictId(district);

        filterItem.clear();
        for (ListItem item : items) {
            if (item.getViewType() == 5) {
                if (((ShopItem) item).shop_area == districtId)
                    filterItem.add(item);
            } else if (item.getViewType() == 1) {
                filterItem.add(item);
            }
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    /**
     * Area 0 turns the area filter off and hides the district strip; areas 1, 2 and 3 come from
     * the hk, kl and nt buttons. A shop's `shop_area` holds a district id, so it is mapped up to
     * its area with `districtIdToArea` before comparing. For example, with area 2 only shops whose
     * district maps to 2 remain.
     */
    private void filteringItem(int area) {
        if (area == 0) {
            district.setVisibility(View.GONE);
            district_rl.setVisibility(View.GONE);
        } else {
            district_rl.setVisibility(View.VISIBLE);
            district.setVisibility(View.VISIBLE);
            districtList = AppsApplication.getAreaDistrict(area, districtList);
            for (String s : districtList) {
                Log.d(TAG, "dis  : " + s);
            }
            // After a new area is picked, the strip's selected index is reset to -1 before the
            // list is refilled.
            districtAdapter.setSelectItem(-1);
        }

        filterItem.clear();
        for (ListItem item : items) {
            if (item.getViewType() == 5) {
                if (area == 0 || AppsApplication.districtIdToArea(((ShopItem) item).shop_area) == area)
                    filterItem.add(item);
            } else if (item.getViewType() == 1) {
                filterItem.add(item);
            }
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * All four buttons are first painted as unselected, then only the clicked one is highlighted;
     * an id outside the four leaves them all unselected and changes no filter.
     */
    private void setFilter(int id) {
        all.setBackgroundColor(getColor(R.color.si_bg_selected));
        all.setTextColor(getColor(android.R.color.black));
        hk.setBackgroundColor(getColor(R.color.si_bg_selected));
        hk.setTextColor(getColor(android.R.color.black));
        kl.setBackgroundColor(getColor(R.color.si_bg_selected));
        kl.setTextColor(getColor(android.R.color.black));
        nt.setBackgroundColor(getColor(R.color.si_bg_selected));
        nt.setTextColor(getColor(android.R.color.black));

        switch (id) {
            case R.id.all:
                all.setBackgroundColor(getColor(android.R.color.white));
                all.setTextColor(getColor(R.color.si_area_text_selected));
                filteringItem(0);
                break;
            case R.id.hk:
                hk.setBackgroundColor(getColor(android.R.color.white));
                hk.setTextColor(getColor(R.color.si_area_text_selected));
                filteringItem(1);
                break;
            case R.id.kl:
                kl.setBackgroundColor(getColor(android.R.color.white));
                kl.setTextColor(getColor(R.color.si_area_text_selected));
                filteringItem(2);
                break;
            case R.id.nt:
                nt.setBackgroundColor(getColor(android.R.color.white));
                nt.setTextColor(getColor(R.color.si_area_text_selected));
                filteringItem(3);
                break;
        }
    }

    private void requestList() {

        showDialog();
        String url = "https://api.shopdirectory.example/shops/listing/" + typeId;

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String message) {
                Log.d(TAG, "message  " + message);
                // A null or empty body changes nothing except closing the progress dialog.
                if (message != null && message.length() > 0) {


                    // The body is first tried as an `ErrorMessage` object. A JSON array body makes
                    // Gson throw, which is caught, so `error` stays null and the body is parsed as
                    // the listing; a non-empty `error` string is shown as a toast and the list is
                    // left untouched.
                    ErrorMessage error = null;
                    try {
                        error = new Gson().fromJson(message, ErrorMessage.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (error != null && error.error != null && error.error.length() != 0) {
                        //show error message;
                        Toast.makeText(context, error.error, Toast.LENGTH_SHORT).show();
                    } else {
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
        AppsApplication.getInstance().addToRequestQueue(req);
    }


    /**
     * Appends to `items` and never clears it. If the whole body is not a JSON array, `items` stays
     * unchanged. Each element is parsed on its own, so an element that fails is skipped and the
     * rest still load. The element's "item_type" is taken as a class name under the model package,
     * for example "ShopItem" gives `com.melsarel.hk.model.ShopItem`. `asSubclass` throws for a
     * class that is not a `ListItem`, and that throw is caught like a missing class. Passing false
     * to `Class.forName` loads the class without initializing it.
     */
    private void convertJson(String json) {
        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ListItem item = null;
                try {
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    Class c = null;
                    try {
                        // the model class is chosen by the item's "item_type" field
                        c = Class.forName("com.melsarel.hk.model." + obj.getString("item_type"),
                                false, ListItem.class.getClassLoader()).asSubclass(ListItem.class);
                        Log.d(TAG, "Class : " + obj.toString());
                        Log.d(TAG, "Class c: " + c);
                        item = (ListItem) new Gson().fromJson(obj.toString(), c);
                    } catch (Exception e) {
                        Log.d(TAG, "Class error ");
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (item != null)
                    items.add(item);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        setFilter(id);
    }
}
