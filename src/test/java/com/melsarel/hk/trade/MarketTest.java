/*
 * Robolectric tests of the second-hand market, whose pager holds cars, accessories and car parks,
 * with their details, the seller's price edit and the user's own items. The static helpers are
 * also used by JobsTest: page finds a pager fragment's view by its tag, list turns the pager and
 * returns that page's list, rows renders each row's texts, pick drives an ExpandableSpinnerDialog
 * and hands its result back by hand, and action broadcasts an action string and waits for the
 * screen it opens. Two tests point the backend.url system property at a port that refuses or never
 * answers, then restore it.
 */
package com.melsarel.hk.trade;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.google.gson.JsonObject;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.activity.MyTradeActivity;
import com.melsarel.hk.activity.SecondAccessoryDetailActivity;
import com.melsarel.hk.activity.SecondCarDetailActivity;
import com.melsarel.hk.activity.SecondCarParkDetailActivity;
import com.melsarel.hk.activity.SecondHandActivity;
import com.melsarel.hk.activity.SecondHandDetailActivity;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.dialog.EditPriceDialog;
import com.melsarel.hk.dialog.ExpandableSpinnerDialog;
import com.melsarel.hk.dialog.UpLoadSuccessDialog;
import com.melsarel.hk.upload.UploadSecondAccessoryActivity;
import com.melsarel.hk.upload.UploadSecondCarActivity;
import com.melsarel.hk.upload.UploadSecondCarParkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the second-hand market, its details, the seller's edit and my items. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	@Before
	public void setUp() throws Exception {
		// Resets shared state so bookmarks and edits from an earlier test do not change this
		// test's data.
		Screens.freshStart();
	}

	static String title(BasicActivity a) {
		// Reads the title drawn in the action bar's custom view; the market changes it as its
		// pager turns.
		return ((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	/** The texts of each row of a list, as its adapter draws them. */
	static List<String> rows(AdapterView<?> list) {
		List<String> out = new ArrayList<String>();
		// Each row becomes one string of its texts, as Screens.texts gives them, joined by single
		// spaces; a row that draws no text gives an empty string, which
		// reachingTheEndLoadsTheNextPage relies on.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
		return out;
	}

	/** The view of pager page position (FragmentPagerAdapter tags its fragments so). */
	static View page(FragmentActivity a, int position) {
		// The tag has the form "android:switcher:<pager id>:<position>"; the result is null while
		// the fragment is not yet created or has no view.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
		return f == null ? null : f.getView();
	}

	static SecondHandActivity market(String token, int user) throws Exception {
		MainActivity main = Screens.startSignedIn(token, user);
		Screens.drawer(main, R.string.p_choice);
		final SecondHandActivity market = Screens.follow(main);
		// Returns only once page 0 exists, since the helpers below read views from it.
		Screens.waitFor(() -> page(market, 0) != null);
		return market;
	}

	/** Turns the pager to a page and answers its list. */
	@SuppressWarnings("unchecked")
	static <T extends AdapterView<?>> T list(FragmentActivity a, int position) throws Exception {
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(position, false);
		// The jump is made without scrolling, yet the page's fragment may still not exist, so the
		// helper waits for it before looking up its list.
		Screens.waitFor(() -> page(a, position) != null);
		return (T) page(a, position).findViewById(R.id.list);
	}

	/** Opens a filter of the page, picks the entry with the given text and hands the pick back. */
	static void pick(SecondHandActivity market, int position, int filter, String text) throws Exception {
		page(market, position).findViewById(filter).performClick();
		ExpandableSpinnerDialog d = Screens.follow(market);
		ExpandableListView list = (ExpandableListView) d.findViewById(R.id.list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// For each group, packed starts at the group itself if its text matches; a matching child
		// replaces it, after the group is expanded, because a child has a flat position only while
		// its group is open.
		for (int g = 0; g < a.getGroupCount(); g++) {
			long packed = a.getGroup(g).equals(text) ? ExpandableListView.getPackedPositionForGroup(g) : -1;
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (a.getChild(g, c).equals(text)) {
					list.expandGroup(g);
					packed = ExpandableListView.getPackedPositionForChild(g, c);
				}
			// A click is made for each group holding a match; the click is expected to close the
			// dialog, which the assertion below checks.
			if (packed != -1)
				list.performItemClick(null, list.getFlatListPosition(packed), 0);
		}
		assertTrue(d.isFinishing());
		// The dialog's result is handed to the market by hand through receiveResult, using the
		// dialog's own starting intent to match the request.
		shadowOf(market).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	static void search(SecondHandActivity market, int position, String... expected) throws Exception {
		final GridView grid = (GridView) page(market, position).findViewById(R.id.list);
		page(market, position).findViewById(R.id.search).performClick();
		// With no expected rows this waits for an empty grid, as filtersCombineAndAnyClears uses
		// after its filters exclude every car.
		Screens.waitFor(() -> rows(grid).equals(Arrays.asList(expected)));
	}

	/** A search with no filter: the message it shows. */
	static String refusal(SecondHandActivity market, int position) throws Exception {
		page(market, position).findViewById(R.id.search).performClick();
		// With no filter picked the search opens an UpLoadSuccessDialog instead, and its title is
		// the message returned.
		return text(Screens.<UpLoadSuccessDialog>follow(market), R.id.title);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Sends an action as a push or a banner does; answers the screen it opened once its field shows. */
	static <T extends Activity> T action(String action, int field) throws Exception {
		// The broadcast carries the action string in the ACTION extra; the screen is started from
		// the application, so the application's shadow is peeked and followed.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.melsarel.hk.action_handle").putExtra("ACTION", action));
		Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		final T a = Screens.follow(RuntimeEnvironment.getApplication());
		// field lets a screen without an item_id field be awaited, as the trade detail waits on
		// its name.
		Screens.waitFor(() -> text(a, field).length() > 0);
		return a;
	}

	static <T extends Activity> T open(Activity from, AdapterView<?> list, int row) throws Exception {
		// Clicks with no view and with the row number as both position and id.
		list.performItemClick(null, row, row);
		final T a = Screens.follow(from);
		Screens.waitFor(() -> text(a, R.id.item_id).length() > 0);
		return a;
	}

	static boolean editShows(Activity a) {
		// The edit button and btn_rl must never show together: one is visible exactly when the
		// other is gone. The result says whether the edit button shows.
		assertEquals(a.findViewById(R.id.edit_sold_btn).getVisibility() == View.VISIBLE, a.findViewById(R.id.btn_rl).getVisibility() == View.GONE);
		return a.findViewById(R.id.edit_sold_btn).getVisibility() == View.VISIBLE;
	}

	@Test
	public void browseTheMarket() throws Exception {
		SecondHandActivity market = market("token-lee", 2);
		// Three pages; the title is checked after each list call because it follows the page
		// turned to.
		assertEquals(3, ((ViewPager) market.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(market.getString(R.string.p_choice), title(market));
		assertEquals("豐田 ToyotaAlphard[自]2012 $228,000", rows(list(market, 0)).get(0));
		assertEquals("豐田 Toyota輪胎 $2,400", rows(list(market, 1)).get(0));
		assertEquals(market.getString(R.string.sceond_title_accessory), title(market));
		assertEquals(Arrays.asList("中環有蓋車位 $3,800", "油麻地車位 $1,200,000", "沙田屋苑車位 $2,200", "元朗露天車位 $1,500"),
				rows(list(market, 2)));
		assertEquals(market.getString(R.string.sceond_title_park), title(market));
	}

	@Test
	public void reachingTheEndLoadsTheNextPage() throws Exception {
		SecondHandActivity market = market("token-lee", 2);
		// The first two pages start with 10 rows; selecting row 9, the last, loads the next page,
		// and the wait asks for an eleventh row that draws text. The car park page is not part of
		// the loop.
		for (int position = 0; position < 2; position++) {
			final GridView grid = list(market, position);
			assertEquals(10, grid.getCount());
			grid.setSelection(9);
			Screens.waitFor(() -> grid.getCount() == 11 && !rows(grid).get(10).isEmpty());
		}
		assertEquals("豐田 ToyotaPrius[自]2005 $8,000", rows(list(market, 0)).get(10));
		assertEquals("寶馬 BMW輪圈 $5,200", rows(list(market, 1)).get(10));
	}

	@Test
	public void searchCars() throws Exception {
		SecondHandActivity market = market("token-lee", 2);
		// A car search with no filter picked is refused with the car page's message.
		assertEquals(market.getString(R.string.sec_swipe_car_not_search_string), refusal(market, 0));
		pick(market, 0, R.id.param_one_ll, "客貨車");
		assertEquals("客貨車", ((TextView) page(market, 0).findViewById(R.id.param_one_text)).getText().toString());
		search(market, 0, "日產 NissanNV350[自]2014 $158,000", "豐田 ToyotaHiace[棍]2011 $120,000");
	}

	@Test
	public void aSearchThatFailedOfflineCanBeMadeAgainOnline() throws Exception {
		final SecondHandActivity market = market("token-lee", 2);
		pick(market, 0, R.id.param_one_ll, "客貨車");
		String online = System.getProperty("backend.url");
		// Nothing listens on port 1 of the loopback address, so the search fails and shows the
		// no_connection toast; finally puts the real URL back so the retry and later tests reach
		// the back end.
		System.setProperty("backend.url", "http://127.0.0.1:1"); // offline: nothing answers
		try {
			page(market, 0).findViewById(R.id.search).performClick();
			Screens.waitFor(() -> market.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("backend.url", online);
		}
		// The retry keeps the filter picked before the failure and now finds the two vans.
		search(market, 0, "日產 NissanNV350[自]2014 $158,000", "豐田 ToyotaHiace[棍]2011 $120,000");
	}

	@Test
	public void aSearchThatFailsAfterTheMarketWasLeftIsTold() throws Exception {
		SecondHandActivity market = market("token-lee", 2);
		pick(market, 0, R.id.param_one_ll, "客貨車");
		String server = System.getProperty("backend.url");
		// Port 0 takes any free port; the socket accepts the connection but never reads or writes,
		// so the request hangs until the socket closes.
		ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // takes the request, answers nothing
		System.setProperty("backend.url", "http://127.0.0.1:" + down.getLocalPort());
		page(market, 0).findViewById(R.id.search).performClick();
		// The market is left and destroyed while the request is still open, and the no_connection
		// toast is expected even after the screen is gone.
		market.onBackPressed();
		assertTrue(market.isFinishing());
		Screens.controller(market).pause().stop().destroy();
		down.close(); // the connection breaks
		Screens.waitFor(() -> market.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("backend.url", server);
	}

	@Test
	public void filtersCombineAndAnyClears() throws Exception {
		SecondHandActivity market = market("token-lee", 2);
		// Toyota plus $100,000 to $200,000 leaves one van; adding 私家車 leaves none; 任何價錢 clears
		// only the price, giving two cars; the two "any" picks then leave only price, and under
		// $10,000 keeps just the $8,000 car.
		pick(market, 0, R.id.param_two_ll, "豐田 Toyota");
		pick(market, 0, R.id.param_three_ll, "$100,000 - $200,000");
		search(market, 0, "豐田 ToyotaHiace[棍]2011 $120,000");
		pick(market, 0, R.id.param_one_ll, "私家車");
		search(market, 0);
		pick(market, 0, R.id.param_three_ll, "任何價錢");
		search(market, 0, "豐田 ToyotaAlphard[自]2012 $228,000", "豐田 ToyotaPrius[自]2005 $8,000");
		pick(market, 0, R.id.param_two_ll, "任何品牌");
		pick(market, 0, R.id.param_one_ll, "任何車類");
		pick(market, 0, R.id.param_three_ll, "$10,000以下");
		search(market, 0, "豐田 ToyotaPrius[自]2005 $8,000");

		// Turns to page 1 first, since refusal reads views of a page that must already exist.
		list(market, 1);
		assertEquals(market.getString(R.string.sec_swipe_accessory_not_search_string), refusal(market, 1));
		pick(market, 1, R.id.param_one_ll, "輪胎");
		search(market, 1, "豐田 Toyota輪胎 $2,400");
		// Clearing the accessory type keeps the brand filter picked next working alone, so all
		// three Honda items show.
		pick(market, 1, R.id.param_one_ll, "[任何配件]");
		pick(market, 1, R.id.param_two_ll, "本田 Honda");
		search(market, 1, "本田 Honda音響 $1,800", "本田 Honda腳踏墊 $300", "本田 Honda尾翼 $3,500");
	}

	@Test
	public void carParksByAreaAndDistrict() throws Exception {
		SecondHandActivity market = market("token-lee", 2);
		GridView parks = list(market, 2);
		View page = page(market, 2);
		HorizontalListView strip = (HorizontalListView) page.findViewById(R.id.district);
		// Area nt leaves 2 of the 4 parks and shows a strip of 9 districts; a district narrows to
		// one, a new area replaces the old, and all brings back 4 rows with the strip hidden.
		page.findViewById(R.id.nt).performClick();
		assertEquals(Arrays.asList("沙田屋苑車位 $2,200", "元朗露天車位 $1,500"), rows(parks));
		assertEquals(View.VISIBLE, page.findViewById(R.id.district_rl).getVisibility());
		assertEquals(9, strip.getAdapter().getCount());
		tap(strip, "沙田區");
		assertEquals(Arrays.asList("沙田屋苑車位 $2,200"), rows(parks));
		page.findViewById(R.id.kl).performClick();
		assertEquals(Arrays.asList("油麻地車位 $1,200,000"), rows(parks));
		tap(strip, "深水埗區");
		assertEquals(0, parks.getCount());
		page.findViewById(R.id.all).performClick();
		assertEquals(4, parks.getCount());
		assertEquals(View.GONE, page.findViewById(R.id.district_rl).getVisibility());
	}

	static void tap(HorizontalListView strip, String district) {
		// Clicks every entry whose text matches; with no match nothing happens and the next
		// assertion fails instead.
		for (int i = 0; i < strip.getAdapter().getCount(); i++)
			if (strip.getAdapter().getItem(i).equals(district))
				strip.performItemClick(strip.getChildAt(i), i, i);
	}

	@Test
	public void detailsCallAndBookmark() throws Exception {
		SecondHandActivity market = market("token-chan", 1);
		// Row 1 of the car page, seen by user 1, who is not its poster, so editShows is false.
		SecondCarDetailActivity car = open(market, list(market, 0), 1);
		assertEquals("本田Civic[棍]2010", text(car, R.id.name));
		assertEquals("HKD$68,000", text(car, R.id.price));
		assertEquals("11", text(car, R.id.view_number));
		assertFalse(editShows(car));
		car.findViewById(R.id.call_btn).performClick();
		Intent dial = shadowOf(car).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:9876 5432", dial.getDataString());
		car.findViewById(R.id.book_mark_btn).performClick();
		assertEquals(car.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
		// Stored under type "Car" with id 2; the second press removes it again, as its toast
		// shows.
		assertTrue(BookMarkDB.getInstance(car).isBookmarked("Car", 2));
		car.findViewById(R.id.book_mark_btn).performClick();
		assertEquals(car.getString(R.string.unbookmarked), ShadowToast.getTextOfLatestToast());

		SecondAccessoryDetailActivity accessory = action("accessory:3", R.id.item_id);
		assertEquals("LED 頭燈一對", text(accessory, R.id.name));
		SecondCarParkDetailActivity park = action("carpark:2", R.id.item_id);
		assertEquals("油尖旺區", text(park, R.id.area));
		assertEquals("售價：HKD$1,200,000", text(park, R.id.price));
		assertFalse(editShows(park));
		// Car 1 shows the edit button to user 1, its poster.
		assertTrue(editShows(action("car:1", R.id.item_id)));
	}

	@Test
	public void onlyThePosterMayEdit() throws Exception {
		Screens.startSignedIn("token-lee", 2);
		// Signed in as user 2, car 1 cannot be edited but car 2 can.
		SecondCarDetailActivity car = action("car:1", R.id.item_id);
		assertFalse(editShows(car));
		assertTrue(editShows(action("car:2", R.id.item_id)));
		// the server refuses an edit from anyone but the seller
		Intent intent = new Intent(car, EditPriceDialog.class).putExtra("API_TYPE", "cars").putExtra("ITEM_ID", 1)
				.putExtra("EDIT_PRICE_TITLE", "豐田Alphard[自]2012").putExtra("SELLING_PRICE", 1000).putExtra("SELLING_STAGE", false);
		// Builds the edit dialog straight from an intent carrying car 1's extras, a request the
		// screen itself does not offer this user; the refusal toast must show, the dialog stay
		// open and the price stay at $228,000.
		EditPriceDialog edit = Robolectric.buildActivity(EditPriceDialog.class, intent).setup().get();
		edit.findViewById(R.id.confirm_btn).performClick();
		Screens.waitFor(() -> "只有刊登者可以修改此項目".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals("HKD$228,000", text(action("car:1", R.id.item_id), R.id.price));
	}

	@Test
	public void sellerEditsPriceAndSoldState() throws Exception {
		Screens.startSignedIn("token-chan", 1);
		final SecondCarParkDetailActivity park = action("carpark:1", R.id.item_id);
		assertTrue(editShows(park));
		park.findViewById(R.id.edit_sold_btn).performClick();
		// The dialog opens filled in from the park: its title, its price as a plain 3800 and the
		// spinner on 出售中.
		final EditPriceDialog edit = Screens.follow(park);
		assertFalse(edit.isFinishing());
		assertEquals("中環有蓋車位", text(edit, R.id.title));
		assertEquals("3800", text(edit, R.id.price));
		assertEquals("出售中", ((Spinner) edit.findViewById(R.id.sold_or_not)).getSelectedItem());
		((EditText) edit.findViewById(R.id.price)).setText("4200");
		((Spinner) edit.findViewById(R.id.sold_or_not)).setSelection(0);
		edit.findViewById(R.id.confirm_btn).performClick();
		Screens.waitFor(() -> edit.isFinishing());
		UpLoadSuccessDialog done = Screens.follow(edit);
		assertEquals(edit.getString(R.string.police_upload_finished), text(done, R.id.title));
		// The edit's result is handed to the park screen by hand, which then reloads and shows the
		// new monthly price of $4,200.
		shadowOf(park).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		Screens.waitFor(() -> text(park, R.id.price).equals("月租：HKD$4,200"));
		assertEquals("已售出", text(park, R.id.sold));
	}

	@Test
	public void aSellersPriceThatIsNotAWholeNumberInRangeIsNotSent() throws Exception {
		Screens.startSignedIn("token-chan", 1);
		final SecondCarParkDetailActivity park = action("carpark:1", R.id.item_id);
		park.findViewById(R.id.edit_sold_btn).performClick();
		final EditPriceDialog edit = Screens.follow(park);
		// one zero too many: past the whole numbers the price can hold
		((EditText) edit.findViewById(R.id.price)).setText("42000000000");
		edit.findViewById(R.id.confirm_btn).performClick();
		// The error must be set on the field at once and the progress dialog never shown.
		assertEquals(edit.getString(R.string.price_error), String.valueOf(((EditText) edit.findViewById(R.id.price)).getError()));
		assertFalse(edit.progressDialog.isShowing());
		long until = System.currentTimeMillis() + 1000;
		// The one-second wait gives any background request time to finish the dialog, which must
		// not happen.
		Screens.waitFor(() -> System.currentTimeMillis() > until);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void myItemsOpenWithTheEditButton() throws Exception {
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		Screens.drawer(main, R.string.selling_item);
		MyTradeActivity mine = Screens.follow(main);
		final ListView list = (ListView) mine.findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("豐田Alphard[自]2012", "日產NV350[自]2014", "原廠輪胎四條", "中環有蓋車位", "沙田屋苑車位"), rows(list));
		SecondAccessoryDetailActivity accessory = open(mine, list, 2);
		assertEquals("原廠輪胎四條", text(accessory, R.id.name));
		assertTrue(editShows(accessory));
	}

	@Test
	public void tradeDetail() throws Exception {
		Screens.startSignedIn("token-chan", 1);
		// The trade detail has no item_id field, so the wait is on its name.
		SecondHandDetailActivity trade = action("trade:2", R.id.name);
		assertEquals("萬事得3 2013", text(trade, R.id.name));
		assertEquals("$88000", text(trade, R.id.price));
		assertEquals("65000km", text(trade, R.id.miles_run));
	}

	@Test
	public void aTradeWhosePriceIsTextLeavesItsScreenOpen() throws Exception {
		// the price given as "面議" (to be agreed) does not read as the model's number
		List<JsonObject> trades = BackEnd.rows("trades");
		// Changes the first stored trade before sign-in; trade:1 below opens that record.
		trades.get(0).addProperty("price", "面議");
		Screens.startSignedIn("token-chan", 1);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.melsarel.hk.action_handle").putExtra("ACTION", "trade:1"));
		Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		final SecondHandDetailActivity trade = Screens.follow(RuntimeEnvironment.getApplication());
		// action() cannot be used since the name never fills, so the wait is for the progress
		// dialog to close; the name stays empty and the screen stays open.
		Screens.waitFor(() -> !trade.progressDialog.isShowing());
		assertEquals("", text(trade, R.id.name));
		assertFalse(trade.isFinishing());
	}

	@Test
	public void addSecondOpensItsForm() throws Exception {
		SecondHandActivity market = market("token-chan", 1);
		// Forms in pager order: add_second on page i must open forms[i].
		Class<?>[] forms = { UploadSecondCarActivity.class, UploadSecondAccessoryActivity.class, UploadSecondCarParkActivity.class };
		for (int position = 0; position < 3; position++) {
			list(market, position);
			page(market, position).findViewById(R.id.add_second).performClick();
			assertEquals(forms[position], Screens.follow(market).getClass());
		}
	}
}
