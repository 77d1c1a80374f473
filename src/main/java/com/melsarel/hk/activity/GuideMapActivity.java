/*
 * Hosts a row of six category buttons above one container that holds either a guide list or a map.
 * onCreate binds the buttons, creates both fragments once, shows the guide list and highlights
 * driving. Each click resets all six backgrounds. It then either puts the guide list in the
 * container and passes it the clicked view id, or puts the map there and passes it 1, 2 or 3. The
 * same two fragment instances are reused on every switch, and onDestroy tears down the map
 * fragment's mapView.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.fragment.GuideListFragment;
import com.melsarel.hk.fragment.MapFragment;

public class GuideMapActivity extends BasicActivity implements View.OnClickListener {

    private static String TAG = "MapViewActivity";

    Context context;

    LinearLayout driving;
    LinearLayout scare;
    LinearLayout dinner;
    LinearLayout oil_station;
    LinearLayout car_park;
    LinearLayout toilet;

    /**
     * Both fragments are created once in onCreate and reused, so switching back shows the same
     * instance rather than a new one.
     */
    private MapFragment mMapFragment;
    private GuideListFragment mGuideFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_guide_map);
        setupDrawerMenu();
        changeTitle(getString(R.string.driving_guide));
        AppsApplication.SendGAData("檢視頁面", "我的附近", null, context);
        fillLayout();

        mMapFragment = new MapFragment();
        mGuideFragment = new GuideListFragment();

        // The guide list is the first content shown, which matches the driving button highlighted
        // next.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.container,mGuideFragment).commit();
        driving.setBackgroundColor(getNColor(R.color.mapguide_button_pressed));

    }



    private void fillLayout() {
        driving = (LinearLayout) findViewById(R.id.driving);
        driving.setOnClickListener(this);
        scare = (LinearLayout) findViewById(R.id.scare);
        scare.setOnClickListener(this);
        dinner = (LinearLayout) findViewById(R.id.dinner);
        dinner.setOnClickListener(this);
        oil_station = (LinearLayout) findViewById(R.id.oil_station);
        oil_station.setOnClickListener(this);
        car_park = (LinearLayout) findViewById(R.id.car_park);
        car_park.setOnClickListener(this);
        toilet = (LinearLayout) findViewById(R.id.toilet);
        toilet.setOnClickListener(this);

    }
    @Override
    protected void onDestroy() {
        // mapView is destroyed whether or not the map is currently shown. The null checks cover a
        // map view that was never created.
        if(mMapFragment != null && mMapFragment.mapView != null)
            mMapFragment.mapView.onDestroy();

        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // All six buttons are reset first so only the clicked one ends up highlighted.
        driving.setBackgroundColor(getNColor(R.color.map_button));
        scare.setBackgroundColor(getNColor(R.color.map_button));
        dinner.setBackgroundColor(getNColor(R.color.map_button));
        oil_station.setBackgroundColor(getNColor(R.color.map_button));
        car_park.setBackgroundColor(getNColor(R.color.map_button));
        toilet.setBackgroundColor(getNColor(R.color.map_button));
        final int id = v.getId();
        // scare, driving and dinner show the guide list with their own view id. oil_station,
        // car_park and toilet show the map with filter 1, 2 and 3.
        switch (id) {
            case R.id.scare:
                changeToGuideFrament(id);
                scare.setBackgroundColor(getNColor(R.color.mapguide_button_pressed));
                break;
            case R.id.driving:
                changeToGuideFrament(id);
                driving.setBackgroundColor(getNColor(R.color.mapguide_button_pressed));
                break;
            case R.id.dinner:
                changeToGuideFrament(id);
                dinner.setBackgroundColor(getNColor(R.color.mapguide_button_pressed));
                break;
            case R.id.oil_station:
                changeToMapFrament(1);
                oil_station.setBackgroundColor(getNColor(R.color.mapguide_button_pressed));
                break;
            case R.id.car_park:
                changeToMapFrament(2);
                car_park.setBackgroundColor(getNColor(R.color.mapguide_button_pressed));
                break;
            case R.id.toilet:
                changeToMapFrament(3);
                toilet.setBackgroundColor(getNColor(R.color.mapguide_button_pressed));
                break;
        }

    }

    /**
     * If the map is already in the container it is only re-filtered. Otherwise the cached map
     * replaces the current fragment first, and filterItems is called right away, before the
     * committed transaction has run.
     */
    public void changeToMapFrament(int type) {
        FragmentManager frgManager = getSupportFragmentManager();
        Fragment currentFragment = frgManager.findFragmentById(R.id.container);
        Fragment fragment = null;
        if (currentFragment instanceof MapFragment) {
            fragment = currentFragment;
        } else {
            fragment =mMapFragment;
            frgManager.beginTransaction().replace(R.id.container, fragment)
                    .commit();
        }
        ((MapFragment)fragment).filterItems(type);

    }

    /**
     * This follows the same pattern as changeToMapFrament, using the cached guide list and
     * changeList(id).
     */
    public void changeToGuideFrament(int id) {
        FragmentManager frgManager = getSupportFragmentManager();
        Fragment currentFragment = frgManager.findFragmentById(R.id.container);
        Fragment fragment = null;
        if (currentFragment instanceof GuideListFragment) {
            fragment = currentFragment;
        } else {
            fragment =mGuideFragment;
            frgManager.beginTransaction().replace(R.id.container, fragment)
                    .commit();
        }
        ((GuideListFragment)fragment).changeList(id);

    }



    /**
     * Drawer choices leave this screen through backToMain with the chosen title id.
     */
    protected void switchFragment(int title_id) {
        backToMain(this, title_id);
    }

    @Override
    protected void drawerItemClickAction(AdapterView<?> parent, View view,
                                         int position, long id) {
        mDrawerLayout.closeDrawer(menu_drawer);
        switchFragment(menu_title_id[position]);
    }

    @Override
    public void onBackPressed() {
        // The replace transactions in this class never add to the back stack. When exactly one
        // entry remains, finish is called, and super.onBackPressed still runs afterwards.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1){
            // your last fragment
            finish();
        }
        super.onBackPressed();
    }



}
