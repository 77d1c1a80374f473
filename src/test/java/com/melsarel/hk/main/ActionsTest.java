/*
 * Exercises the app's action strings under Robolectric: each one goes through
 * ActionHandler.HandleMsg with an activity and also through a broadcast, and the test checks which
 * screen starts, using the opened and shown helpers from MainPageTest. Before each test the app is
 * put back through Screens.freshStart, and most tests then sign in. The private helpers chain
 * ActionHandler, Screens.follow and the drawer to reach detail screens and the bookmarks list. The
 * push helper drives PushNotificationReceiver directly with a message intent. opened() pops
 * Robolectric's queue of started activities, so each assertion sees only what was started since
 * the previous one.
 */
package com.melsarel.hk.main;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.melsarel.hk.Const;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.push.PushNotificationReceiver;
import com.melsarel.hk.util.ActionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.melsarel.hk.main.MainPageTest.opened;
import static com.melsarel.hk.main.MainPageTest.openedShows;
import static com.melsarel.hk.main.MainPageTest.shown;
import static com.melsarel.hk.main.MainPageTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Action routing (ActionHandler, list-screen banners), the bookmarks list, push and connectivity. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	/**
	 * Broadcasts, system services and the queues of started activities and services in these tests
	 * all go through this Robolectric application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, so every test begins from whatever state Screens.freshStart sets up
	 * rather than one left by an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
	}

	/**
	 * The action travels as the ActionHandler.ACTION extra. Idling the main looper lets the queued
	 * delivery reach the receiver, so the screen it starts is already recorded when the caller
	 * calls opened().
	 */
	private void broadcast(String action) {
		app.sendBroadcast(new Intent("com.melsarel.hk.action_handle").putExtra(ActionHandler.ACTION, action));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Shadow of the notification manager, so tests can count posted notifications and read one by
	 * its id.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Builds the receiver service with a message intent and runs create and then startCommand with
	 * flags 0 and start id 1. The callers read the notification straight after this returns.
	 */
	private void push(String message) {
		Intent gcm = new Intent(app, PushNotificationReceiver.class).putExtra("from", "1234").putExtra("message", message);
		Robolectric.buildService(PushNotificationReceiver.class, gcm).create().startCommand(0, 1);
	}

	@Test
	public void everyActionOpensItsTargetFromAnActivityAndFromTheReceiver() throws Exception {
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		String[][] routes = { { "url:http://www.example.com/a", "android.intent.action.VIEW http://www.example.com/a" },
				{ "teacher:1", ".activity.TeacherDetailActivity 1" }, { "guide:3", ".activity.DrivingGuideDetailActivity 3" },
				{ "shop:6", ".activity.ShopDetailActivity 6" }, { "trade:1", ".activity.SecondHandDetailActivity 1" },
				{ "information:2", ".activity.InformationDetailActivity 2" }, { "roadtest:4", ".activity.RoadTestDetailActivity 4" },
				{ "email:info@example.com", "android.intent.action.SENDTO mailto:info@example.com" },
				{ "job:2", ".activity.FindJobDetailActivity 2" }, { "accessory:1", ".activity.SecondAccessoryDetailActivity 1" },
				{ "car:2", ".activity.SecondCarDetailActivity 2" }, { "carpark:3", ".activity.SecondCarParkDetailActivity 3" },
				{ "news: 2", ".activity.NewsDetailActivity 2" }, { "radars:1", ".activity.PolicePlaceActivity" } };
		for (String[] r : routes) {
			ActionHandler.HandleMsg(main, r[0]);
			assertEquals(r[0], r[1], opened());
			broadcast(r[0]);
			assertEquals(r[0], r[1], opened());
		}
		// main-page screens: switched in place inside MainActivity, else a MainActivity opens on them
		String[][] screens = { { "shopcat:5", "ShopListFragment 新手貼士", ".MainActivity shop_list 5" },
				{ "GO_TO_ROAD_TEST", "RoadTestCategoryFragment 路試", ".MainActivity road_test" },
				{ "GO_TO_WRITTEN_TEST", "WrittenTestFragment 筆試練習", ".MainActivity written_test" } };
		// Inside MainActivity these actions swap the fragment in place, so nothing starts. From
		// the receiver they start a MainActivity whose BackToMain extra resolves to an entry name
		// and whose PageId is appended when it is set: shopcat:5 gives "shop_list 5".
		for (String[] s : screens) {
			ActionHandler.HandleMsg(main, s[0]);
			assertEquals(s[1], shown(main));
			assertNull(opened());
			broadcast(s[0]);
			assertEquals(s[2], opened());
		}
		// The intent started in the loop was already popped by opened(), so shopcat:5 is broadcast
		// again. openedShows then follows the new MainActivity and waits until it shows the shop
		// 土瓜灣車房.
		broadcast("shopcat:5");
		openedShows(app, "土瓜灣車房");
	}

	@Test
	public void theBannerOfAListScreenOpensItsItem() throws Exception {
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		Screens.drawer(main, R.string.find_teacher);
		// The banner loads asynchronously, so after idling the test still polls until the banner
		// is visible and has a click listener; tapping it earlier would do nothing.
		ShadowLooper.idleMainLooper();
		final View banner = main.findViewById(R.id.banner_ads);
		Screens.waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.hasOnClickListeners());
		// its action is teacher:2
		banner.performClick();
		openedShows(main, "何師傅");
	}

	@Test
	public void theBookmarksListShowsWhatTheDetailScreensSavedAndOpensEach() throws Exception {
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		// actions and targets are parallel arrays. The expected titles follow the same order, so
		// the list keeps the order in which items were bookmarked.
		String[] actions = { "accessory:2", "car:3", "carpark:1", "guide:4", "shop:6", "teacher:3", "job:2" };
		String[] targets = { ".activity.SecondAccessoryDetailActivity 2", ".activity.SecondCarDetailActivity 3",
				".activity.SecondCarParkDetailActivity 1", ".activity.DrivingGuideDetailActivity 4",
				".activity.ShopDetailActivity 6", ".activity.TeacherDetailActivity 3", ".activity.FindJobDetailActivity 2" };
		for (String action : actions)
			bookmark(main, action);
		BasicActivity bookmarks = openBookmarks(main);
		ListView list = (ListView) bookmarks.findViewById(R.id.list);
		assertEquals(Arrays.asList("汽車音響主機", "日產NV350[自]2014", "中環有蓋車位", "飛鵝山道看夜景", "土瓜灣車房", "林師傅", "貨車司機"),
				titles(list, 0));
		for (int i = 0; i < targets.length; i++) {
			// getView with a null convertView builds a fresh row for each position, so rows off
			// the screen can be tapped too; both the position and the id passed are i.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertEquals(targets[i], opened());
		}
	}

	@Test
	public void aSecondTapRemovesTheBookmarkAndNoBookmarksShowAnEmptyList() throws Exception {
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		// With nothing bookmarked yet, the list has zero rows.
		assertEquals(0, ((ListView) openBookmarks(main).findViewById(R.id.list)).getCount());
		bookmark(main, "shop:6");
		bookmark(main, "car:3");
		// A second tap on car:3 removes that bookmark and shows the unbookmarked toast, so only
		// the shop saved at the first tap is left.
		Activity car = bookmark(main, "car:3");
		assertEquals(car.getString(R.string.unbookmarked), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("土瓜灣車房"), titles((ListView) openBookmarks(main).findViewById(R.id.list), 0));
	}

	@Test
	public void aPushShowsANotificationWhoseTapOpensItsScreen() throws Exception {
		// The <br> in content comes out as a newline in the notification text. A message with
		// from_panel false is posted under id 222.
		push("{\"id\":5,\"action\":\"news:2\",\"title\":\"隧道收費\",\"content\":\"下月<br>調整\",\"from_panel\":false}");
		Notification n = notifications().getNotification(222);
		assertEquals("隧道收費", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("下月\n調整", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		ShadowLooper.idleMainLooper();
		openedShows(app, "隧道收費下月調整");
	}

	@Test
	public void panelMessagesKeepTheirOwnIdAndANewerOneReplacesTheOlder() throws Exception {
		// Non-panel messages use id 222 and panel messages use id 221. The two panel pushes share
		// 221, so three pushes leave two notifications.
		Screens.startSignedIn("token-chan", 1);
		push("{\"action\":\"radars:1\",\"title\":\"警察位置\",\"content\":\"a\",\"from_panel\":false}");
		push("{\"action\":\"shopcat:5\",\"title\":\"新商店\",\"content\":\"b\",\"from_panel\":true}");
		push("{\"action\":\"news:1\",\"title\":\"新消息\",\"content\":\"c\",\"from_panel\":true}");
		assertEquals(2, notifications().size());
		assertEquals("警察位置", notifications().getNotification(222).extras.getString(Notification.EXTRA_TITLE));
		// the newer panel message replaced the older one, and its tap carries the newer action
		notifications().getNotification(221).contentIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals(".activity.NewsDetailActivity 1", opened());
	}

	@Test
	public void whenTheNetworkIsBackQueuedUploadsResume() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// With no active network, the connectivity broadcast clears Const.HaveNetwork and starts
		// no service. Restoring the saved network info sets it again and starts UpLoadService.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(Const.HaveNetwork);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(Const.HaveNetwork);
		assertEquals(".service.UpLoadService", shadowOf(app).getNextStartedService().getComponent().getShortClassName());
	}

	/** Opens the detail screen of an action from the main page and taps its bookmark button once it has loaded. */
	private Activity bookmark(MainActivity main, String action) throws Exception {
		ActionHandler.HandleMsg(main, action);
		Activity detail = Screens.follow(main);
		// Detail screens carry either a book_mark_ll or a book_mark_btn, so the id is picked by
		// which view exists. The wait covers the listener being attached only after the detail has
		// loaded.
		final View button = detail.findViewById(detail.findViewById(R.id.book_mark_ll) != null ? R.id.book_mark_ll : R.id.book_mark_btn);
		Screens.waitFor(() -> button.hasOnClickListeners());
		button.performClick();
		return detail;
	}

	private BasicActivity openBookmarks(MainActivity main) throws Exception {
		// The drawer's bookmarks entry starts a separate BasicActivity, which follow returns.
		Screens.drawer(main, R.string.book_mark);
		return Screens.follow(main);
	}
}
