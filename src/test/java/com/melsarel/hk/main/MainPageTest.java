package com.melsarel.hk.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.dialog.ChooseTestDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page (banner pager, shortcuts, paged banner list) and the drawer, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
	}

	/** The screen the app started last: its class, then its "id" extra or its MainActivity extras; null if none. */
	static String opened() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null)
			return null;
		if (Intent.ACTION_CHOOSER.equals(i.getAction()))
			i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		if (i.getComponent() == null)
			return i.getAction() + " " + i.getScheme() + ":" + i.getData().getSchemeSpecificPart();
		String s = i.getComponent().getShortClassName();
		if (i.hasExtra("id"))
			s += " " + i.getIntExtra("id", -1);
		if (i.hasExtra("BackToMain"))
			s += " " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(i.getIntExtra("BackToMain", 0))
					+ (i.getIntExtra("PageId", -1) != -1 ? " " + i.getIntExtra("PageId", -1) : "");
		return s;
	}

	/** The fragment MainActivity shows, with its action bar title. */
	static String shown(MainActivity main) {
		ShadowLooper.idleMainLooper();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
		TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.title);
		return f.getClass().getSimpleName() + " " + title.getText();
	}

	/** The texts of the list's rows from the given one (the main page's row 0 holds the shortcuts). */
	static List<String> titles(ListView list, int from) {
		List<String> out = new ArrayList<String>();
		for (int i = from; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.addAll(Screens.texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	static <T extends Activity> T openedShows(Context from, final String text) throws Exception {
		final T a = Screens.follow(from);
		Screens.waitFor(() -> Screens.texts(a.getWindow().getDecorView()).contains(text));
		return a;
	}

	@Test
	public void mainPageShowsAdvancingBannersAndBannerRowsThatOpenTheirItems() throws Exception {
		final MainActivity main = Screens.startSignedIn("token-chan", 1);
		final ListView list = (ListView) main.findViewById(R.id.list);
		final ViewPager pager = (ViewPager) main.findViewById(R.id.banner);
		// the banners and the list's first page are two answers, in either order
		Screens.waitFor(() -> list.getAdapter().getCount() == 6 && pager.getAdapter().getCount() == 3);
		assertEquals("NewMenuFragment ", shown(main));
		// the first banner page opens teacher 1
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals(".activity.TeacherDetailActivity 1", opened());
		// the pager moves on by itself every 3 s
		Screens.waitFor(() -> pager.getCurrentItem() == 1);
		// page 1 of the banner list: 4 titled rows and an image ad (row 3)
		assertEquals(Arrays.asList("最新交通消息", "筆試練習", "夜遊大埔滘", "路試路線"), titles(list, 1));
		list.getAdapter().getView(1, null, list).findViewById(R.id.main_rl).performClick();
		openedShows(main, "運輸署推出駕駛執照網上續期服務");
	}

	@Test
	public void leavingTheMainPageStopsItsBannerTimer() throws Exception {
		java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
		final MainActivity main = Screens.startSignedIn("token-chan", 1);
		final ViewPager pager = (ViewPager) main.findViewById(R.id.banner);
		Screens.waitFor(() -> pager.getAdapter().getCount() == 3);
		List<Thread> timers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t))
				timers.add(t);
		assertEquals(1, timers.size());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		Screens.waitFor(() -> !timers.get(0).isAlive());
	}

	@Test
	public void eachShortcutOpensItsScreen() throws Exception {
		final MainActivity main = Screens.startSignedIn("token-chan", 1);
		int[] buttons = { R.id.driving_guide, R.id.newbie_tips, R.id.police_place, R.id.p_choice, R.id.find_teacher, R.id.news,
				R.id.job };
		String[] screens = { ".activity.GuideMapActivity", "ShopCategoryListFragment 新手貼士", ".activity.PolicePlaceActivity",
				".activity.SecondHandActivity", "FindTeacherFragment 搵師傅", "NewsListFragment 最新消息", ".activity.FindJobActivity" };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			String screen = shown(main);
			if (screen.startsWith("NewMenuFragment")) {
				screen = opened();
			} else { // Back returns to the main page
				main.getSupportFragmentManager().popBackStackImmediate();
				ShadowLooper.idleMainLooper();
			}
			assertEquals(screens[i], screen);
		}
		// the test button asks which test; the choice comes back to the main screen
		main.findViewById(R.id.test).performClick();
		Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity dialog = Robolectric.buildActivity(ChooseTestDialog.class, choose).setup().get();
		dialog.findViewById(R.id.road_test).performClick();
		shadowOf(main).receiveResult(choose, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals("RoadTestCategoryFragment 路試", shown(main));
	}

	@Test
	public void theListLoadsTheNextPageAtTheEndUntilAPageIsEmpty() throws Exception {
		final MainActivity main = Screens.startSignedIn("token-chan", 1);
		final ListView list = (ListView) main.findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter().getCount() == 6);
		// scrolled to the end: a loading row, then page 2 (a job ad and a titled row)
		list.setSelection(5);
		Screens.waitFor(() -> list.getAdapter().getCount() == 7);
		Screens.waitFor(() -> list.getAdapter().getCount() == 8 && titles(list, 1).contains("車位出租"));
		list.getAdapter().getView(6, null, list).findViewById(R.id.image).performClick();
		assertEquals(".activity.FindJobDetailActivity 1", opened());
		// page 3 is empty: its loading row goes and no row is added
		list.setSelection(7);
		Screens.waitFor(() -> list.getAdapter().getCount() == 9);
		Screens.waitFor(() -> list.getAdapter().getCount() == 8);
		// a row whose action is a main-page screen switches in place
		list.getAdapter().getView(2, null, list).findViewById(R.id.main_rl).performClick();
		assertEquals("WrittenTestFragment 筆試練習", shown(main));
		assertNull(opened());
	}

	@Test
	public void aPageThatFailsEndsItsLoadingAndTheListLoadsWhenShownAgain() throws Exception {
		final MainActivity main = Screens.startSignedIn("token-chan", 1);
		final ListView list = (ListView) main.findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter().getCount() == 6);
		String server = System.getProperty("backend.url");
		ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // takes the request, answers nothing
		System.setProperty("backend.url", "http://127.0.0.1:" + down.getLocalPort());
		list.setSelection(5);
		Screens.waitFor(() -> list.getAdapter().getCount() == 7);
		down.setSoTimeout(15000);
		down.accept().close(); // the page's request arrives, and its connection breaks
		down.close();
		System.setProperty("backend.url", server);
		Screens.waitFor(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast())
				&& list.getAdapter().getCount() == 6);
		// another screen and back: the main page's list loads again
		Screens.drawer(main, R.string.news);
		assertEquals("NewsListFragment 最新消息", shown(main));
		main.getSupportFragmentManager().popBackStackImmediate();
		final ListView again = (ListView) main.findViewById(R.id.list);
		Screens.waitFor(() -> again.getAdapter().getCount() == 6);
	}

	@Test
	public void eachDrawerEntryOpensItsScreenFromMainAndFromAnotherDrawerScreen() throws Exception {
		final MainActivity main = Screens.startSignedIn("token-chan", 1);
		String[] screens = { "NewMenuFragment ", "NewsListFragment 最新消息", ".activity.PolicePlaceActivity",
				".activity.GuideMapActivity", "ShopCategoryListFragment 新手貼士", ".activity.SecondHandActivity",
				".activity.FindJobActivity", "InformationListFragment 實用資訊", ".dialog.ChooseTestDialog",
				"FindTeacherFragment 搵師傅", ".activity.BookMarkActivity", ".activity.MyTradeActivity",
				"SettingFragment 設定" };
		ListView menu = main.menu_drawer;
		assertEquals(Arrays.asList("主頁", "最新消息", "警察位置", "車遊指南", "新手貼士", "二手車市場", "搵工", "實用資訊", "模擬考試", "搵師傅",
				"我的收藏", "我的買賣", "設定"), titles(menu, 0));
		for (int i = 0; i < 13; i++) {
			Screens.drawer(main, (Integer) menu.getAdapter().getItem(i));
			String screen = shown(main);
			assertEquals(screens[i], screens[i].startsWith(".") ? opened() : screen);
		}
		// the bookmarks screen's drawer: the same screens, the fragment ones in a new MainActivity
		Screens.drawer(main, R.string.book_mark);
		BasicActivity bookmarks = Screens.follow(main);
		for (int i = 0; i < 13; i++) {
			Screens.drawer(bookmarks, (Integer) menu.getAdapter().getItem(i));
			ShadowLooper.idleMainLooper();
			if (i == 10) { // already there
				assertNull(opened());
			} else if (screens[i].startsWith(".")) {
				assertEquals(screens[i], opened());
			} else {
				assertEquals(screens[i], shown((MainActivity) Screens.follow(bookmarks)));
			}
		}
	}
}
