/*
 * Shows a list of job entries that is supplied from outside through setList and filtered by area
 * (All, HK, KL, NT) and, once an area is picked, by district. onCreateView binds the views and
 * draws the All selection; area button taps go through changeAreaColor and then swtichList, and
 * taps in the district bar go to switchDistrict. Each of those rebuilds filtered_items from items
 * and installs a new SimpleListAdapter. Tapping a job row opens its detail screen.
 */
package com.melsarel.hk.fragment;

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

import com.devsmart.android.ui.HorizontalListView;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.FindJobDetailActivity;
import com.melsarel.hk.adapter.DistrictAdapter;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.model.FindJobItem;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass. Use the {@link FindJobListFragment#newInstance} factory method to create an
 * instance of this fragment.
 * 
 */
public class FindJobListFragment extends BasicSwipeFragment implements View.OnClickListener {
    private static final String TAG = FindJobListFragment.class.getSimpleName();
    private static final String ARG_POSITION = "position";
    private static final String ARG_TYPE = "type";
    private static final String ARG_Cat = "ARG_Cat";

    /**
     * Set from the arguments bundle in onCreate.
     */
    private int findJobCategory = 0;
    private int area = 0;

    /**
     * Source list supplied by setList; the filters read it but never change it.
     */
    private List<ListItem> items = new ArrayList<ListItem>();

    ListView list_vw;
    HorizontalListView district;
    TextView all, hk, kl, nt;
    SimpleListAdapter adapter;
    DistrictAdapter districtAdapter;
    private List<ListItem> filtered_items = new ArrayList<ListItem>();

    List<String> districtList = new ArrayList<String>();
    RelativeLayout district_rl;

    /**
     * The category goes into the arguments bundle so that onCreate can read it back.
     */
    public static FindJobListFragment newInstance(int category) {
        FindJobListFragment f = new FindJobListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_Cat, category);
        f.setArguments(b);

        return f;
    }

    /**
     * Only the reference is replaced; the screen shows the new items the next time swtichList or
     * switchDistrict runs.
     */
    public void setList(List<ListItem> items) {
        this.items = items;
    }

    public FindJobListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            // Reads -1 when arguments exist but hold no category; with no arguments at all the
            // field stays 0.
            findJobCategory = arg.getInt(ARG_Cat, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_find_job_list, container, false);
        // Views must be bound before setUpValues wires listeners and draws the initial list.
        fillLayout(view);
        setUpValues();
        return view;
    }

    private void fillLayout(View view) {

        all = (TextView) view.findViewById(R.id.all);
        hk = (TextView) view.findViewById(R.id.hk);
        kl = (TextView) view.findViewById(R.id.kl);
        nt = (TextView) view.findViewById(R.id.nt);

        district_rl = (RelativeLayout) view.findViewById(R.id.district_rl);
        district = (HorizontalListView) view.findViewById(R.id.district);
        list_vw = (ListView) view.findViewById(R.id.list);
    }

    private void setUpValues() {
        all.setOnClickListener(this);
        hk.setOnClickListener(this);
        kl.setOnClickListener(this);
        nt.setOnClickListener(this);

        list_vw.setOnItemClickListener(new ListOnItemClickListener());

        districtAdapter = new DistrictAdapter(context, districtList);
        district.setAdapter(districtAdapter);
        district.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                districtAdapter.setSelectItem(position);

                String district = (String) parent.getItemAtPosition(position);
                switchDistrict(district);
            }
        });

        // The first draw uses All, so every job entry in items is shown.
        changeAreaColor(R.id.all);
        swtichList(area);
    }

    /**
     * Hides the district bar for All; otherwise it shows the bar, loads the area's districts and
     * clears the district highlight before refiltering.
     */
    private void swtichList(int area) {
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

            districtAdapter.setSelectItem(-1);
        }

        filtered_items.clear();

        // Keeps rows of view type 1 and jobs of view type 13 whose district maps to the selected
        // area; for example, with area 3 a job whose area field maps to 1 is skipped. Any other
        // view type is dropped.
        for (ListItem item : items) {
            Log.d(TAG, "item.getViewType() " + item.getViewType());
            Log.d(TAG, "Const.DrivingGuide 2");
            if (item.getViewType() == 13) {
                FindJobItem fjItem = (FindJobItem) item;

                if (area != 0 && (AppsApplication.districtIdToArea(fjItem.area) != area))
                    continue;

                Log.d(TAG, "ADD guild");
                filtered_items.add(item);
            } else if (item.getViewType() == 1) {
                filtered_items.add(item);
            }
        }

        adapter = new SimpleListAdapter(context, filtered_items, 1);
        list_vw.setAdapter(adapter);
        adapter.reflesh();
    }

    /**
     * Narrows the list to jobs whose area field equals the tapped district's id, and keeps rows of
     * view type 1.
     */
    private void switchDistrict(String district) {

        int districtId = AppsApplication.getDistrictId(district);

        filtered_items.clear();

        for (ListItem item : items) {
            if (item.getViewType() == 13) {
                FindJobItem fjItem = (FindJobItem) item;

                if (area != 0 && fjItem.area != districtId)
                    continue;

                Log.d(TAG, "ADD guild");
                filtered_items.add(item);
            } else if (item.getViewType() == 1) {
                filtered_items.add(item);
            }
        }

        adapter = new SimpleListAdapter(context, filtered_items, 1);
        list_vw.setAdapter(adapter);
        adapter.reflesh();
    }

    @Override
    public void onClick(View v) {
        // Ids outside the area row leave area unchanged, so the list is just rebuilt with the
        // current area.
        int id = v.getId();
        changeAreaColor(id);

        swtichList(area);
    }

    private class ListOnItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ListItem item = (ListItem) parent.getItemAtPosition(position);

            // Only rows of view type 13 open a detail screen, receiving the row's id.
            if (item.getViewType() == 13) {
                Intent intent = new Intent(context, FindJobDetailActivity.class);
                intent.putExtra("id", item.getId());
                context.startActivity(intent);

            }
        }
    }

    /**
     * change top bar color and set the selected area
     */
    private void changeAreaColor(int id) {

        // Returns early for ids outside the area row; otherwise it resets all four buttons and
        // then highlights the tapped one, setting area to 0 for All and to 1, 2 or 3 for HK, KL
        // and NT.
        if (id != R.id.all && id != R.id.hk && id != R.id.kl && id != R.id.nt) {
            return;
        }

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
}
