/*
 * Shows the app's screens as fragments in R.id.container, choosing each by the R.string id of its
 * title. onCreate, the drawer and other callers all go through switchFragment, which does one of
 * three things: it builds a fragment and sets the title, it opens the test chooser for a result,
 * or it passes the id to backToMain from BasicActivity. The chooser's answer is handed to
 * ActionHandler.HandleMsg with this activity as context.
 */
package com.melsarel.hk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.dialog.ChooseTestDialog;
import com.melsarel.hk.fragment.FindTeacherFragment;
import com.melsarel.hk.fragment.InformationListFragment;
import com.melsarel.hk.fragment.NewMenuFragment;
import com.melsarel.hk.fragment.NewsListFragment;
import com.melsarel.hk.fragment.RoadTestCategoryFragment;
import com.melsarel.hk.fragment.SettingFragment;
import com.melsarel.hk.fragment.ShopCategoryListFragment;
import com.melsarel.hk.fragment.ShopListFragment;
import com.melsarel.hk.fragment.WrittenTestFragment;
import com.melsarel.hk.util.ActionHandler;

/**
 * The drawer screen that shows the fragment screens in its container, the main page first. The
 * extras "BackToMain" (an R.string screen id) and "PageId" select a screen to show over it.
 */
public class MainActivity extends BasicActivity {
	/**
	 * Ties the test chooser's answer back to onActivityResult; results with any other code are not
	 * acted on there.
	 */
	private static final int CHOOSE_TEST_RC = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupDrawerMenu();
		// Only on a fresh start; after a recreation the fragment manager restores the screens and
		// back stack itself, and adding them again would stack duplicates.
		if (savedInstanceState == null) {
			// The main page comes first, so that Back (and a screen's quit) returns to it.
			switchFragment(R.string.main_menu, -1, false);
			// A missing extra defaults to main_menu, so only the main page shows; e.g. an extra of
			// R.string.shop_list with "PageId" 2 puts ShopListFragment(2) on the back stack above
			// the main page.
			int title_id = getIntent().getIntExtra("BackToMain", R.string.main_menu);
			if (title_id != R.string.main_menu)
				switchFragment(title_id, getIntent().getIntExtra("PageId", -1), true);
			// Done before the views are made, so that only the screen on top makes its view.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	public void switchFragment(int title_id) {
		switchFragment(title_id, -1, true);
	}

	/**
	 * Ids not in the switch do nothing, and the title only changes for ids that build a fragment;
	 * page_id is read only by the shop list case.
	 */
	public void switchFragment(int title_id, int page_id, boolean addToBackStack) {
		Fragment fragment;
		switch (title_id) {
		case R.string.main_menu:
			fragment = new NewMenuFragment();
			break;
		case R.string.news:
			fragment = new NewsListFragment();
			break;
		case R.string.newbie_tips:
			fragment = new ShopCategoryListFragment();
			break;
		case R.string.shop_list:
			fragment = new ShopListFragment(page_id);
			break;
		case R.string.information_resource:
			fragment = new InformationListFragment();
			break;
		case R.string.find_teacher:
			fragment = new FindTeacherFragment();
			break;
		case R.string.menu_setting:
			fragment = new SettingFragment();
			break;
		case R.string.written_test:
			fragment = new WrittenTestFragment();
			break;
		case R.string.road_test:
			fragment = new RoadTestCategoryFragment();
			break;
		case R.string.test:
			Intent intent = new Intent(this, ChooseTestDialog.class);
			intent.putExtra(ChooseTestDialog.FROMMAINACTIVITY, true);
			startActivityForResult(intent, CHOOSE_TEST_RC);
			return;
		// These screens are not fragments here, so their ids go to backToMain in BasicActivity
		// instead.
		case R.string.police_place:
		case R.string.driving_guide:
		case R.string.book_mark:
		case R.string.job:
		case R.string.p_choice:
		case R.string.selling_item:
			backToMain(this, title_id);
			return;
		default:
			return;
		}
		changeTitle(getString(title_id));
		changeFragment(fragment, addToBackStack);
	}

	public void changeFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment);
		// With the back stack, Back pops to the previous screen; without it, as for the first main
		// page, the replaced screen cannot be returned to.
		if (addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result data is read only when the chooser answered RESULT_OK with this request code.
		if (requestCode == CHOOSE_TEST_RC && resultCode == RESULT_OK)
			ActionHandler.HandleMsg(this, data.getStringExtra("MAIN_ACTIVITY_ACTION"));
	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		// menu_title_id maps a drawer position to a screen id, so a drawer pick behaves like a
		// switchFragment call with that id.
		switchFragment(menu_title_id[position]);
	}
}
