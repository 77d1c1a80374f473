/*
 * Tests the shop screens under Robolectric: category lists, a category's shops filtered by area
 * and district, a shop's detail actions, the nearby list and the add-shop form. Before every test
 * the app is reset and signed in as user 1, and that MainActivity is kept in main. The static
 * helpers read lists through their adapters, building each row fresh, and poll with
 * Screens.waitFor because lists and details load asynchronously. Tests reach screens through the
 * drawer or ActionHandler and follow started intents with Screens.follow. Some tests first change
 * the backend's data over HTTP or through BackEnd.rows.
 */
package com.melsarel.hk.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.activity.DirectionActivity;
import com.melsarel.hk.activity.NearByListActivity;
import com.melsarel.hk.activity.ShopDetailActivity;
import com.melsarel.hk.activity.UploadActivity;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.util.ActionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backend.BackEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Shop categories, the shops of a category, a shop's detail, the nearby list and the add-shop form. */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest {
	/**
	 * JUnit builds a new instance for each test, so this is the activity signed in by this test's
	 * setUp.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The reset has to come before signing in, so the stored login that startSignedIn writes
		// is not cleared afterwards.
		Screens.freshStart();
		main = Screens.startSignedIn("token-chan", 1);
	}

	/** The name shown in each row of the list. */
	static List<String> names(ListView list) {
		// Every row is built fresh with a null convertView, so rows off the screen are included,
		// and every row must hold an R.id.name TextView.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		return out;
	}

	/**
	 * The wait needs both checks because the list view can appear before its adapter is set. The
	 * ListView returned is whichever one is shown at return, so after a fragment swap a later call
	 * gives a different object, which tests compare by identity.
	 */
	static ListView loadedList(final Activity activity) throws Exception {
		Screens.waitFor(() -> activity.findViewById(R.id.list) != null
				&& ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
		return (ListView) activity.findViewById(R.id.list);
	}

	/**
	 * Passes the same value as both the position and the row id.
	 */
	static void tap(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * Reads the title from the custom view of the action bar rather than from the activity's own
	 * title.
	 */
	static String title(BasicActivity activity) {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	/**
	 * The name field stays empty until the shop's detail has loaded, so a non-empty name shows
	 * that the other fields can be read.
	 */
	static ShopDetailActivity openShop(Activity from) throws Exception {
		final ShopDetailActivity detail = Screens.follow(from);
		Screens.waitFor(() -> ((TextView) detail.findViewById(R.id.name)).getText().length() > 0);
		return detail;
	}

	@Test
	public void theCategoriesListAndATapShowsThatCategorysShops() throws Exception {
		Screens.drawer(main, R.string.newbie_tips);
		ListView list = loadedList(main);
		assertEquals(Arrays.asList("汽車維修", "洗車美容"), names(list));
		// Row 1 is 洗車美容. A new ListView replaces the old one when that category's shops show,
		// while the bar title stays 新手貼士.
		tap(list, 1);
		Screens.waitFor(() -> loadedList(main) != list);
		assertEquals(Arrays.asList("柴灣洗車場"), names(loadedList(main)));
		assertEquals("新手貼士", title(main));
	}

	@Test
	public void aShopWithoutAPictureShowsNoneInARowThatShowedAnotherShopsPicture() throws Exception {
		// a shop posted with no photo, listed first in its category
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("backend.url") + "/shops/submit")
				.openConnection();
		c.setDoOutput(true);
		// shop_type 6 is the id the form intent later maps to 洗車美容. Closing the input stream waits
		// for the server's answer, so the new shop is stored before the list is requested.
		c.getOutputStream().write(("token=token-lee&data=" + java.net.URLEncoder.encode("{\"shop_type\":6,\"shop_name\":\"無相洗車\"}", "UTF-8"))
				.getBytes("UTF-8"));
		c.getInputStream().close();
		Screens.drawer(main, R.string.newbie_tips);
		ListView categories = loadedList(main);
		tap(categories, 1);
		// The wait needs two rows drawn as children, because the test then reuses one real row
		// view.
		Screens.waitFor(() -> loadedList(main) != categories && loadedList(main).getChildCount() == 2);
		ListView list = loadedList(main);
		assertEquals(Arrays.asList("無相洗車", "柴灣洗車場"), names(list));
		ImageView picture = (ImageView) list.getChildAt(1).findViewById(R.id.image);
		Screens.waitFor(() -> picture.getDrawable() != null);
		// the row that showed 柴灣洗車場 is used again for the shop without a picture
		list.getAdapter().getView(0, list.getChildAt(1), list);
		assertNull(picture.getDrawable());
	}

	@Test
	public void aShopcatActionListsThatCategoryFilteredByAreaAndDistrict() throws Exception {
		// Sent from the application rather than an activity, so a new MainActivity is started and
		// then followed.
		ActionHandler.HandleMsg(RuntimeEnvironment.getApplication(), "shopcat:5");
		MainActivity shops = Screens.follow(RuntimeEnvironment.getApplication());
		ListView list = loadedList(shops);
		assertEquals(Arrays.asList("土瓜灣車房", "葵涌汽車維修中心", "沙田汽車維修工場"), names(list));
		View strip = shops.findViewById(R.id.district_rl);
		assertEquals(View.GONE, strip.getVisibility());

		// Area buttons filter the three shops: hk leaves 0, kl leaves 1 and nt leaves 2. The
		// district strip is visible only while an area other than all is picked.
		shops.findViewById(R.id.hk).performClick();
		assertEquals(0, list.getAdapter().getCount());
		shops.findViewById(R.id.kl).performClick();
		assertEquals(Arrays.asList("土瓜灣車房"), names(list));
		shops.findViewById(R.id.nt).performClick();
		assertEquals(Arrays.asList("葵涌汽車維修中心", "沙田汽車維修工場"), names(list));
		assertEquals(View.VISIBLE, strip.getVisibility());
		HorizontalListView district = (HorizontalListView) shops.findViewById(R.id.district);
		// The nt area gives 9 districts. Index 6, 沙田區, leaves 沙田汽車維修工場, and index 0 leaves
		// 葵涌汽車維修中心.
		assertEquals(9, district.getAdapter().getCount());
		assertEquals("沙田區", district.getAdapter().getItem(6));
		district.performItemClick(district.getChildAt(6), 6, 6);
		assertEquals(Arrays.asList("沙田汽車維修工場"), names(list));
		district.performItemClick(district.getChildAt(0), 0, 0);
		assertEquals(Arrays.asList("葵涌汽車維修中心"), names(list));
		shops.findViewById(R.id.all).performClick();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, strip.getVisibility());

		// After all is picked again, row 2 is 沙田汽車維修工場, whose detail loads id 9.
		tap(list, 2);
		assertEquals(9, openShop(shops).id);
	}

	@Test
	public void aCategorysShopsComeBackWhenTheScreenIsMadeAgainOrRestoredAfterTheProcessEnded() throws Exception {
		ActionHandler.HandleMsg(RuntimeEnvironment.getApplication(), "shopcat:5");
		MainActivity shops = Screens.follow(RuntimeEnvironment.getApplication());
		loadedList(shops);
		// rotation: the retained list draws its rows in the new screen
		ActivityController<MainActivity> screen = Screens.controller(shops);
		MainActivity again = Screens.recreate(shops);
		ListView list = loadedList(again);
		assertEquals(Arrays.asList("土瓜灣車房", "葵涌汽車維修中心", "沙田汽車維修工場"), names(list));
		// assertSame shows the rows are built with the recreated activity as their context, not
		// the destroyed one.
		assertSame(again, list.getAdapter().getView(0, null, list).getContext());
		// the system ended the app's process and builds the screen from its saved state
		Bundle saved = new Bundle();
		// The state saved while the controller is torn down goes into a fresh build with the same
		// intent, and that build must still list the three shops.
		screen.pause().saveInstanceState(saved).stop().destroy();
		MainActivity restored = Robolectric.buildActivity(MainActivity.class, again.getIntent()).setup(saved).get();
		assertEquals(Arrays.asList("土瓜灣車房", "葵涌汽車維修中心", "沙田汽車維修工場"), names(loadedList(restored)));
	}

	@Test
	public void aShopsDetailCallsOpensLinksLikesCommentsBookmarksAndShowsTheWay() throws Exception {
		ActionHandler.HandleMsg(main, "shop:6");
		ShopDetailActivity detail = openShop(main);
		assertEquals("新手貼士", title(detail));
		List<String> texts = Screens.texts(detail.findViewById(R.id.drawer_layout));
		// The message lists the texts actually shown, so a failure says what was on screen.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("土瓜灣車房", "2666 1042", "土瓜灣馬頭角道20號",
				"www.tkwgarage.example", "星期一至日 09:00 - 21:00", "讚好(9)", "回覆(1)", "61")));
		assertEquals(View.GONE, detail.findViewById(R.id.to_list_btn).getVisibility());

		detail.findViewById(R.id.call_btn).performClick();
		Intent dial = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone number goes into a tel: URI as shown, space included, with the DIAL action.
		assertEquals("tel:2666 1042", dial.getDataString());
		detail.findViewById(R.id.website_ll).performClick();
		assertEquals("http://www.tkwgarage.example", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.facebook_btn).performClick();
		assertEquals("https://www.facebook.com/tkwgarage.example", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.map_guide_ll).performClick();
		Intent way = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(DirectionActivity.class.getName(), way.getComponent().getClassName());
		// The coordinates are compared with a tolerance of 1e-9.
		assertEquals(22.317, way.getDoubleExtra("TargetLat", 0), 1e-9);
		assertEquals(114.187, way.getDoubleExtra("TargetLng", 0), 1e-9);

		final TextView likeNo = (TextView) detail.findViewById(R.id.like_no);
		detail.findViewById(R.id.like_ll).performClick();
		// The like count goes from 9 to 10 only after the server answers, so the test polls for it
		// before checking the toast.
		Screens.waitFor(() -> likeNo.getText().toString().equals("讚好(10)"));
		assertEquals(detail.getString(R.string.liked), ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.reply).performClick();
		// The reply button swaps the detail text for the reply list.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.reply_list_ll).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.text_content_ll).getVisibility());
		((TextView) detail.findViewById(R.id.reply_text)).setText("價錢公道");
		detail.findViewById(R.id.reply_send).performClick();
		final ListView replies = (ListView) detail.findViewById(R.id.reply_list);
		// One reply existed before, so a count of 2 shows the sent reply was added, and row 1
		// holds its text.
		Screens.waitFor(() -> replies.getAdapter().getCount() == 2);
		assertEquals("回覆(2)", ((TextView) detail.findViewById(R.id.reply_no)).getText().toString());
		assertTrue(Screens.texts(replies.getAdapter().getView(1, null, replies)).contains("價錢公道"));

		detail.findViewById(R.id.book_mark_ll).performClick();
		// The bookmark is stored under the type "Shop" and id 6.
		assertTrue(BookMarkDB.getInstance(detail).isBookmarked("Shop", 6));
		assertEquals(detail.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShopWithNoWorkingHoursShowsWithoutThatRow() throws Exception {
		List<JsonObject> shops = BackEnd.rows("shops");
		// The sixth stored shop row gets a JSON null for working_hour before the detail of shop 6
		// loads.
		shops.get(5).add("working_hour", JsonNull.INSTANCE);
		ActionHandler.HandleMsg(main, "shop:6");
		ShopDetailActivity detail = openShop(main);
		assertTrue(Screens.texts(detail.findViewById(R.id.drawer_layout)).containsAll(Arrays.asList("土瓜灣車房", "2666 1042")));
		assertEquals(View.GONE, detail.findViewById(R.id.working_hour_ll).getVisibility());
	}

	@Test
	public void aLoginTheServerDoesNotKnowIsRefusedLikesAndComments() throws Exception {
		// This login is one the server does not accept. The detail still loads, but a like or a
		// reply is refused with the 請先登入 toast.
		Screens.storeLogin("token-gone", 9);
		ActionHandler.HandleMsg(main, "shop:6");
		final ShopDetailActivity detail = openShop(main);
		detail.findViewById(R.id.like_ll).performClick();
		Screens.waitFor(() -> "請先登入".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) detail.findViewById(R.id.reply_text)).setText("好");
		// Without clearing, the first refusal's toast would already satisfy the second wait.
		ShadowToast.reset();
		detail.findViewById(R.id.reply_send).performClick();
		Screens.waitFor(() -> "請先登入".equals(ShadowToast.getTextOfLatestToast()));
		List<String> texts = Screens.texts(detail.findViewById(R.id.drawer_layout));
		// The refusals leave the counts at 9 likes and 1 reply.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("讚好(9)", "回覆(1)")));
	}

	@Test
	public void theTitleAndButtonsFollowTheShopType() throws Exception {
		// The title comes from the shop's type: shop 4 shows 車遊指南, shop 9 shows 新手貼士 and shop 3
		// shows 我的附近. Shop 3 also hides the call row and shows the to-list button.
		ActionHandler.HandleMsg(main, "shop:4");
		assertEquals("車遊指南", title(openShop(main)));
		ActionHandler.HandleMsg(main, "shop:9");
		ShopDetailActivity shop = openShop(main);
		assertEquals("新手貼士", title(shop));
		shop.findViewById(R.id.website_ll).performClick();
		assertEquals("http://www.stcarrepair.example", Shadows.shadowOf(shop).getNextStartedActivity().getDataString());
		ActionHandler.HandleMsg(main, "shop:3");
		ShopDetailActivity toilet = openShop(main);
		assertEquals("我的附近", title(toilet));
		assertEquals(View.GONE, toilet.findViewById(R.id.call_btn_rl).getVisibility());
		assertEquals(View.VISIBLE, toilet.findViewById(R.id.to_list_btn).getVisibility());
	}

	@Test
	public void toListShowsThePlacesOfThatTypeAndATapOpensOne() throws Exception {
		ActionHandler.HandleMsg(main, "shop:2");
		ShopDetailActivity carPark = openShop(main);
		carPark.findViewById(R.id.to_list_btn).performClick();
		// peek leaves the intent queued for Screens.follow to start. TypeName 2 is the type whose
		// places the list shows.
		assertEquals(2, Shadows.shadowOf(carPark).peekNextStartedActivity().getIntExtra("TypeName", -1));
		NearByListActivity nearby = Screens.follow(carPark);
		ListView list = loadedList(nearby);
		assertEquals(Arrays.asList("佐敦道停車場"), names(list));
		assertEquals("我的附近", title(nearby));
		tap(list, 0);
		// The only place listed opens the detail of id 2, the same place the test started from.
		assertEquals(2, openShop(nearby).id);
	}

	@Test
	public void addAShopOpensTheShopFormWithTheCategories() throws Exception {
		Screens.drawer(main, R.string.newbie_tips);
		loadedList(main);
		main.findViewById(R.id.add_shop).performClick();
		// The form's intent carries type 5, a photo count of 2 and a map from category name to id;
		// 洗車美容 maps to 6.
		Intent intent = Shadows.shadowOf(main).peekNextStartedActivity();
		assertEquals(5, intent.getIntExtra("TypeName", -1));
		assertEquals(2, intent.getIntExtra("PhotoNo", -1));
		HashMap<?, ?> ids = (HashMap<?, ?>) intent.getSerializableExtra("ShopCategoryList");
		assertEquals(6, ids.get("洗車美容"));
		UploadActivity form = Screens.follow(main);
		assertEquals(form.getString(R.string.ul_name_text_shop), ((TextView) form.findViewById(R.id.name_text)).getText().toString());
		// For a shop, the form shows the contact field and hides the scare field, and its type
		// spinner lists the category names in order.
		assertEquals(View.VISIBLE, form.findViewById(R.id.contact_name_ll).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.scare_ll).getVisibility());
		Spinner type = (Spinner) form.findViewById(R.id.type);
		assertEquals(Arrays.asList("汽車維修", "洗車美容"), Arrays.asList(type.getAdapter().getItem(0), type.getAdapter().getItem(1)));
	}
}
