/*
 * Robolectric tests of the road test screens for a signed-in user 1, reached through
 * WrittenTestTest.choose with the road test entry. Categories appear as icons in three area
 * containers. Tapping one puts a RoadTestListFragment into the container, and its rows open
 * RoadTestDetailActivity. A detail also opens from a push notification, whose content intent goes
 * through the action handler and starts the screen from the application. setUp waits for the NT
 * area icons, so every test begins with the category screen built.
 */
package com.melsarel.hk.exam;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.RoadTestDetailActivity;
import com.melsarel.hk.fragment.RoadTestListFragment;
import com.melsarel.hk.push.PushNotificationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Road tests: the categories by area, a category's road tests and a road test's detail. */
@RunWith(RobolectricTestRunner.class)
public class RoadTestTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
		main = Screens.startSignedIn("token-chan", 1);
		WrittenTestTest.choose(main, R.id.road_test);
		Screens.waitFor(() -> area(R.id.nt_road_test).getChildCount() > 0);
	}

	/**
	 * The area container comes from the current screen and can be null while the category fragment
	 * is being replaced.
	 */
	ViewGroup area(int id) {
		return (ViewGroup) main.findViewById(id);
	}

	View shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	/** Taps a category icon; answers the list once its rows came. */
	ListView category(int area, int i) throws Exception {
		area(area).getChildAt(i).findViewById(R.id.image).performClick();
		Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RoadTestListFragment);
		final ListView list = (ListView) shown().findViewById(R.id.list);
		// The wait ends when every adapter row is laid out as a child, so Screens.texts on the
		// list reads all rows.
		Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	RoadTestDetailActivity detail(Context from) throws Exception {
		final RoadTestDetailActivity detail = Screens.follow(from);
		// The difficulty stars are filled in once the detail has loaded, which marks the screen as
		// ready.
		Screens.waitFor(() -> ((TextView) detail.findViewById(R.id.star_difficulty)).length() > 0);
		return detail;
	}

	/** A push message carrying the action; the notification's tap goes to ActionHandler. */
	void push(String action) throws Exception {
		Intent message = new Intent().putExtra("message", "{\"action\":\"" + action + "\",\"title\":\"考試路線\",\"content\":\"新路線\"}");
		Robolectric.buildService(PushNotificationReceiver.class, message).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the first notification's content intent acts as a tap on it; each test here
		// pushes at most once.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		Screens.waitFor(() -> true);
	}

	@Test
	public void theCategoriesShowUnderTheirAreasWithTheirIcons() throws Exception {
		assertEquals("路試", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
		// The category screen's only texts are the three area headers; the icons carry no text.
		assertEquals(Arrays.asList("港島", "九龍", "新界"), Screens.texts(shown()));
		assertEquals(1, area(R.id.hk_road_test).getChildCount());
		assertEquals(1, area(R.id.kl_road_test).getChildCount());
		assertEquals(2, area(R.id.nt_road_test).getChildCount());
		// The second NT icon's progress bar goes away once its image has loaded.
		Screens.waitFor(() -> area(R.id.nt_road_test).getChildAt(1).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
	}

	@Test
	public void aCategoryListsItsRoadTestsAndBackShowsTheCategoriesOnce() throws Exception {
		ListView list = category(R.id.hk_road_test, 0);
		assertEquals(Arrays.asList("香港仔路線一", "香港仔路線二"), Screens.texts(list));
		// After back, the areas keep one and two icons, so categories are not added again when the
		// screen returns.
		main.onBackPressed();
		Screens.waitFor(() -> area(R.id.nt_road_test) != null && area(R.id.nt_road_test).getChildCount() > 0);
		assertEquals(1, area(R.id.hk_road_test).getChildCount());
		assertEquals(2, area(R.id.nt_road_test).getChildCount());
		list = category(R.id.nt_road_test, 1);
		assertEquals(Arrays.asList("元朗路線一"), Screens.texts(list));
	}

	@Test
	public void aRoadTestOpensFromItsListOrFromAPushedRoadtestAction() throws Exception {
		ListView list = category(R.id.hk_road_test, 0);
		// The second row opens the detail for road test id 2.
		list.performItemClick(list.getChildAt(1), 1, 1);
		RoadTestDetailActivity detail = detail(main);
		assertEquals(2, detail.getIntent().getIntExtra("id", 0));
		assertTrue(Screens.texts(detail.getWindow().getDecorView())
				.containsAll(Arrays.asList("路試", "香港仔路線二", "★★★★☆", "回覆(0)")));

		push("roadtest:3");
		// The push starts the detail from the application context, so it is followed from the
		// application.
		detail = detail(RuntimeEnvironment.getApplication());
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("九龍灣路線一", "★★☆☆☆")));
	}

	@Test
	public void aCategoryAndItsRoadTestsWorkWhenTheScreenIsMadeAgainOrRestored() throws Exception {
		main = Screens.recreate(main);
		// The remade screen builds its areas again, so the test waits for the KL icons before
		// tapping.
		Screens.waitFor(() -> area(R.id.kl_road_test).getChildCount() > 0);
		ListView list = category(R.id.kl_road_test, 0);
		assertEquals(Arrays.asList("九龍灣路線一"), Screens.texts(list));

		// the process ended behind another app: a new screen from the saved state lists the same category
		Bundle state = new Bundle();
		// The saved Bundle is passed to a new MainActivity built with the same intent through
		// setup(state), as when a process is restored, and it must show the same category list.
		Screens.controller(main).saveInstanceState(state);
		main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
		assertEquals(Arrays.asList("九龍灣路線一"), Screens.texts(shownList()));
	}

	/** The road test list the screen shows, once its rows came. */
	private ListView shownList() throws Exception {
		final ListView list = (ListView) shown().findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	@Test
	public void aRoadTestThatIsGoneShowsTheServersError() throws Exception {
		// Road test 99 is not on the server: the screen shows the server's error toast and leaves
		// the name empty.
		push("roadtest:99");
		final RoadTestDetailActivity detail = Screens.follow(RuntimeEnvironment.getApplication());
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("找不到此項目", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) detail.findViewById(R.id.name)).getText().toString());
	}
}
