/*
 * Robolectric tests for the driving-guide hub reached from the main page's drawer, and for the
 * screens it opens: guide and shop details, directions, the upload form and the place picker.
 * Helpers read list rows by building each adapter view, and they detect highlighted buttons and
 * districts by comparing colours with the app's colour resources. Map markers and listeners are
 * read from the map objects directly. Screens.follow picks up each started screen. The PlaceNames
 * shadow makes Geocoder return one address naming the point asked, so the picker's text can be
 * checked, and one test points backend.url at a socket that never answers.
 */
package com.melsarel.hk.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.DirectionActivity;
import com.melsarel.hk.activity.DrivingGuideDetailActivity;
import com.melsarel.hk.activity.GuideMapActivity;
import com.melsarel.hk.activity.MapViewActivity;
import com.melsarel.hk.activity.ShopDetailActivity;
import com.melsarel.hk.activity.UploadActivity;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.fragment.MapFragment;
import com.melsarel.hk.model.MainPageBannerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Driving guides and maps: the hub, the guide lists and their filters, the map, a guide's detail, directions, the place picker. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/**
	 * Runs before each test so that every test starts from the same state.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
	}

	/** The app's start, then the drawer's driving_guide entry: the hub with its guide list loaded. */
	static GuideMapActivity hub() throws Exception {
		// Returns only once the hub's list has at least one row, so callers can read rows at once.
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		Screens.drawer(main, R.string.driving_guide);
		final GuideMapActivity hub = Screens.follow(main);
		Screens.waitFor(() -> list(hub).getAdapter() != null && list(hub).getAdapter().getCount() > 0);
		return hub;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** The names the list's rows show. */
	static List<String> rows(Activity a) {
		List<String> out = new ArrayList<String>();
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(name(l, i));
		return out;
	}

	static String name(ListView l, int i) {
		// Builds a fresh row view with a null convertView, so rows outside the visible area are
		// read too.
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.name)).getText().toString();
	}

	static void tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Screens.waitFor(() -> true);
	}

	static void tapRow(Activity a, String name) throws Exception {
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (name(l, i).equals(name)) {
				// Position and id are both passed as i.
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				return;
			}
		// Fails the test when no row has that name.
		throw new AssertionError("no row " + name);
	}

	static int background(Activity a, int id) {
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	static GoogleMap hubMap(GuideMapActivity hub) {
		// The cast needs a MapFragment in the container, so this is called only once the map is
		// shown.
		return ((MapFragment) hub.getSupportFragmentManager().findFragmentById(R.id.container)).mapView.getMap();
	}

	static List<String> titles(GoogleMap map) {
		List<String> out = new ArrayList<String>();
		for (Marker m : map.markers)
			out.add(m.title);
		return out;
	}

	static String toast() {
		// The latest toast's text, or null when none was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent started(Activity a) {
		return Shadows.shadowOf(a).peekNextStartedActivity();
	}

	static void tapDistrict(Activity a, String name) throws Exception {
		HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.district);
		// Only laid-out children of the strip are searched.
		for (int i = 0; i < strip.getChildCount(); i++)
			if (Screens.texts(strip.getChildAt(i)).contains(name)) {
				strip.performItemClick(strip.getChildAt(i), i, i);
				return;
			}
		throw new AssertionError("no district " + name);
	}

	/** The district names the strip shows, the highlighted one in brackets; empty when the strip is hidden. */
	static List<String> strip(Activity a) {
		HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.district);
		int selected = a.getResources().getColor(R.color.area_text_selected);
		List<String> out = new ArrayList<String>();
		// A hidden strip yields an empty list, which the tests use to assert that no strip is
		// shown.
		if (a.findViewById(R.id.district_rl).getVisibility() != View.VISIBLE)
			return out;
		for (int i = 0; i < strip.getChildCount(); i++) {
			TextView t = (TextView) strip.getChildAt(i).findViewById(R.id.text);
			// The highlighted district is found by its text colour.
			out.add(t.getCurrentTextColor() == selected ? "[" + t.getText() + "]" : t.getText().toString());
		}
		return out;
	}

	/** The labels of the hub's buttons that are highlighted. */
	static List<String> pressed(Activity a) {
		List<String> out = new ArrayList<String>();
		// Each of the six buttons counts as pressed when its background equals the pressed colour;
		// a background that is not a ColorDrawable throws.
		for (int id : new int[] { R.id.driving, R.id.scare, R.id.dinner, R.id.oil_station, R.id.car_park, R.id.toilet })
			if (background(a, id) == a.getResources().getColor(R.color.mapguide_button_pressed))
				out.addAll(Screens.texts(a.findViewById(id)));
		return out;
	}

	@Test
	public void theHubSwitchesBetweenGuideListsAndTheMapWithThePressedButtonHighlighted() throws Exception {
		final GuideMapActivity hub = hub();
		assertEquals(Arrays.asList("西貢海濱遊車河", "飛鵝山道看夜景"), rows(hub));
		// On entry the driving group is the pressed one.
		assertEquals(Arrays.asList("遊車河"), pressed(hub));
		tap(hub, R.id.scare);
		assertEquals(Arrays.asList("大埔滘林道夜遊", "赤柱舊路探險"), rows(hub));
		assertEquals(Arrays.asList("夠薑探險團"), pressed(hub));
		tap(hub, R.id.dinner);
		assertEquals(Arrays.asList("灣仔車仔麵", "元朗炒麵檔"), rows(hub));

		tap(hub, R.id.oil_station);
		// The map group swaps in a MapFragment, and its markers come after loading, so the test
		// waits for both.
		Screens.waitFor(() -> hub.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment
				&& !hubMap(hub).markers.isEmpty());
		assertEquals(Arrays.asList("中環加油站"), titles(hubMap(hub)));
		assertEquals(Arrays.asList("油站"), pressed(hub));

		// Going back to a list group replaces the map and moves the highlight.
		tap(hub, R.id.driving);
		assertEquals(Arrays.asList("西貢海濱遊車河", "飛鵝山道看夜景"), rows(hub));
		assertEquals(Arrays.asList("遊車河"), pressed(hub));
	}

	@Test
	public void aListThatFailsAfterTheHubWasLeftIsTold() throws Exception {
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		String server = System.getProperty("backend.url");
		// Port 0 picks a free port; a backlog of 50 lets the connection be accepted, but nothing
		// reads or replies.
		ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // takes the request, answers nothing
		// Later requests go to the silent socket; the old value is restored only if the test gets
		// to its end.
		System.setProperty("backend.url", "http://127.0.0.1:" + down.getLocalPort());
		Screens.drawer(main, R.string.driving_guide);
		GuideMapActivity hub = Screens.follow(main);
		hub.onBackPressed();
		assertTrue(hub.isFinishing());
		// The hub is finished and destroyed before its request fails.
		Screens.controller(hub).pause().stop().destroy();
		down.close(); // the connection breaks
		// The no-connection toast must still appear although the hub that asked is gone.
		Screens.waitFor(() -> hub.getString(R.string.no_connection).equals(toast()));
		System.setProperty("backend.url", server);
	}

	@Test
	public void aTapOnAGuideListRowOpensTheGuideOrTheShop() throws Exception {
		GuideMapActivity hub = hub();
		tapRow(hub, "飛鵝山道看夜景");
		Intent intent = started(hub);
		assertEquals(DrivingGuideDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent carries the guide's id under "id".
		assertEquals(4, intent.getIntExtra("id", -1));

		tap(hub, R.id.dinner);
		tapRow(hub, "元朗炒麵檔");
		intent = started(hub);
		// A row in the dinner group opens the shop screen instead of the guide screen.
		assertEquals(ShopDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(5, intent.getIntExtra("id", -1));
	}

	@Test
	public void areaTabsAndTheDistrictStripFilterEveryGroup() throws Exception {
		GuideMapActivity hub = hub();
		// At first no area is chosen, so the strip is hidden.
		assertEquals(Arrays.asList(), strip(hub));
		tap(hub, R.id.kl);
		assertEquals(Arrays.asList("飛鵝山道看夜景"), rows(hub));
		assertEquals(Arrays.asList("油尖旺區", "深水埗區", "九龍城區", "黃大仙區", "觀塘區"), strip(hub));
		tapDistrict(hub, "觀塘區");
		// A district with no guides in the group gives an empty list.
		assertEquals(Arrays.asList(), rows(hub));
		tapDistrict(hub, "黃大仙區");
		assertEquals(Arrays.asList("飛鵝山道看夜景"), rows(hub));
		// Index 3 of the five districts is the one tapped, shown in brackets.
		assertEquals("[黃大仙區]", strip(hub).get(3));

		// another area: its districts, none highlighted; the area stays when the group changes
		tap(hub, R.id.nt);
		assertEquals(Arrays.asList("西貢海濱遊車河"), rows(hub));
		assertEquals(Arrays.asList("葵青區", "荃灣區", "屯門區", "元朗區", "北區", "大埔區", "沙田區", "西貢區", "離島區"),
				strip(hub));
		tap(hub, R.id.scare);
		assertEquals(Arrays.asList("大埔滘林道夜遊"), rows(hub));
		tap(hub, R.id.dinner);
		assertEquals(Arrays.asList("元朗炒麵檔"), rows(hub));
		tapDistrict(hub, "沙田區");
		assertEquals(Arrays.asList(), rows(hub));
		tapDistrict(hub, "元朗區");
		assertEquals(Arrays.asList("元朗炒麵檔"), rows(hub));
		tap(hub, R.id.hk);
		assertEquals(Arrays.asList("灣仔車仔麵"), rows(hub));

		// The all tab hides the strip and lists every guide of the dinner group.
		tap(hub, R.id.all);
		assertEquals(Arrays.asList(), strip(hub));
		assertEquals(Arrays.asList("灣仔車仔麵", "元朗炒麵檔"), rows(hub));
	}

	@Test
	public void theMapShowsThePressedTypesMarkersAndAMarkerOpensItsPlace() throws Exception {
		final GuideMapActivity hub = hub();
		// the first map tap is car parks: the markers come after the listing and must be car parks
		tap(hub, R.id.car_park);
		Screens.waitFor(() -> hub.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment
				&& !hubMap(hub).markers.isEmpty());
		GoogleMap map = hubMap(hub);
		assertEquals(Arrays.asList("佐敦道停車場"), titles(map));
		// Each map type uses its own marker drawable.
		assertEquals(R.drawable.car_park_mark, map.markers.get(0).icon.resourceId);
		assertEquals(Arrays.asList("停車場"), pressed(hub));
		// The marker's position comes from the listing.
		assertEquals(22.305, map.markers.get(0).position.latitude, 1e-9);
		tap(hub, R.id.toilet);
		assertEquals(Arrays.asList("沙田公園公廁"), titles(map));
		assertEquals(R.drawable.toilet_mark, map.markers.get(0).icon.resourceId);
		tap(hub, R.id.oil_station);
		assertEquals(Arrays.asList("中環加油站"), titles(map));
		assertEquals(R.drawable.oil_station_mark, map.markers.get(0).icon.resourceId);
		assertEquals(Arrays.asList("油站"), pressed(hub));

		// Calls the registered click listener directly; the station marker opens its shop with id
		// 1.
		map.onMarkerClickListener.onMarkerClick(map.markers.get(0));
		Intent intent = started(hub);
		assertEquals(ShopDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("id", -1));
	}

	@Test
	public void aGuideFromTheMainPageBannerShowsLikesCommentsAndBookmarksInTheDarkStyle() throws Exception {
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		final ListView banners = list(main);
		// Waits for at least six rows so the banner rows are loaded.
		Screens.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() >= 6);
		for (int i = 0; i < banners.getAdapter().getCount(); i++) {
			Object row = banners.getAdapter().getItem(i);
			// Clicks main_rl on a freshly built view of the row whose action is "guide:1"; a guide
			// row matches only a MainPageBannerItem.
			if (row instanceof MainPageBannerItem && ((MainPageBannerItem) row).banner_action.equals("guide:1"))
				banners.getAdapter().getView(i, null, banners).findViewById(R.id.main_rl).performClick();
		}
		// The start is taken from the application, not from the main page.
		final DrivingGuideDetailActivity guide = Screens.follow(RuntimeEnvironment.getApplication());
		final TextView like = (TextView) guide.findViewById(R.id.like_no);
		// An empty like count means the detail has not loaded yet.
		Screens.waitFor(() -> like.getText().length() > 0);
		assertEquals("大埔滘林道夜遊", text(guide, R.id.name));
		assertEquals("★★★★☆", text(guide, R.id.star_scare));
		assertEquals("★★★☆☆", text(guide, R.id.star_difficulty));
		assertEquals("★★☆☆☆", text(guide, R.id.star_car_flow));
		assertEquals("讚好(15)", like.getText().toString());
		assertEquals("回覆(1)", text(guide, R.id.reply_no));
		assertEquals("21", text(guide, R.id.view_number));
		assertEquals(2, ((android.support.v4.view.ViewPager) guide.findViewById(R.id.banner)).getAdapter().getCount());
		// dark style: scare stars instead of view stars, dark background
		assertEquals(View.VISIBLE, guide.findViewById(R.id.scare_ll).getVisibility());
		assertEquals(View.GONE, guide.findViewById(R.id.view_ll).getVisibility());
		assertEquals(guide.getResources().getColor(R.color.scare_bg), background(guide, R.id.whole_ll));

		// Each tap on like toggles it: 15 goes to 16 and back to 15, with a matching toast.
		tap(guide, R.id.like_ll);
		Screens.waitFor(() -> like.getText().toString().equals("讚好(16)"));
		assertEquals("已讚好", toast());
		tap(guide, R.id.like_ll);
		Screens.waitFor(() -> like.getText().toString().equals("讚好(15)"));
		assertEquals("已取消讚好", toast());

		tap(guide, R.id.reply_ll);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.reply_list_ll).getVisibility());
		final ListView replies = (ListView) guide.findViewById(R.id.reply_list);
		assertEquals(1, replies.getAdapter().getCount());
		((TextView) guide.findViewById(R.id.reply_text)).setText("晚上好靜，值得一去");
		// Sending adds a row to the replies and raises the reply count from 1 to 2.
		tap(guide, R.id.reply_send);
		Screens.waitFor(() -> replies.getAdapter().getCount() == 2);
		assertEquals("回覆(2)", text(guide, R.id.reply_no));
		assertEquals("回覆已發送", toast());
		assertTrue(Screens.texts(replies.getAdapter().getView(1, null, replies)).contains("晚上好靜，值得一去"));

		// Each bookmark tap toggles the guide's entry in the bookmark database.
		BookMarkDB marks = BookMarkDB.getInstance(guide);
		tap(guide, R.id.book_mark_ll);
		assertEquals("已加入收藏", toast());
		assertTrue(marks.isBookmarked("DrivingGuide", 1));
		tap(guide, R.id.book_mark_ll);
		assertEquals("已移除收藏", toast());
		assertFalse(marks.isBookmarked("DrivingGuide", 1));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theMapButtonOfAGuideShowsItsPlaceOnTheDirectionsMap() throws Exception {
		GuideMapActivity hub = hub();
		tapRow(hub, "西貢海濱遊車河");
		final DrivingGuideDetailActivity guide = Screens.follow(hub);
		Screens.waitFor(() -> text(guide, R.id.name).length() > 0);
		// A guide not in the dark style shows view stars and no scare stars.
		assertEquals(View.VISIBLE, guide.findViewById(R.id.view_ll).getVisibility());
		assertEquals(View.GONE, guide.findViewById(R.id.scare_ll).getVisibility());
		tap(guide, R.id.map_guide_ll);
		DirectionActivity direction = Screens.follow(guide);
		GoogleMap map = ((MapView) direction.findViewById(R.id.map)).getMap();
		// The directions map holds a single marker at the guide's point, and the camera is centred
		// on it.
		assertEquals(1, map.markers.size());
		assertEquals(22.381, map.markers.get(0).position.latitude, 1e-9);
		assertEquals(114.27, map.markers.get(0).position.longitude, 1e-9);
		assertEquals(22.381, map.cameraTarget.latitude, 1e-9);
	}

	/** Robolectric's Geocoder gives no address: this one names the point it is asked about. */
	@Implements(Geocoder.class)
	public static class PlaceNames {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.TRADITIONAL_CHINESE);
			a.setAddressLine(0, String.format(Locale.US, "香港 %.4f,%.4f", lat, lng));
			return Arrays.asList(a);
		}
	}

	@Test
	@Config(shadows = PlaceNames.class)
	public void aPickedLocationComesBackToTheUploadForm() throws Exception {
		GuideMapActivity hub = hub();
		tap(hub, R.id.add_location);
		UploadActivity form = Screens.follow(hub);
		tap(form, R.id.location_btn);
		Intent request = started(form);
		MapViewActivity picker = Screens.follow(form);
		assertTrue(request.getBooleanExtra("changeLatLng", false));
		// The picker starts at 22.3447,114.1124 before any drag.
		assertEquals("地址：香港 22.3447,114.1124", text(picker, R.id.address));
		GoogleMap map = ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Marker marker = map.markers.get(0);
		// A drag is imitated by calling the drag listener around setPosition; the address is
		// looked up again on drag end.
		map.onMarkerDragListener.onMarkerDragStart(marker);
		marker.setPosition(new LatLng(22.2839, 114.1581));
		map.onMarkerDragListener.onMarkerDragEnd(marker);
		assertEquals("地址：香港 22.2839,114.1581", text(picker, R.id.address));

		tap(picker, R.id.ok_btn);
		assertTrue(picker.isFinishing());
		Intent result = Shadows.shadowOf(picker).getResultIntent();
		// OK with the new point as changeLat and changeLng, which receiveResult then hands to the
		// form.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
		assertEquals(22.2839, result.getDoubleExtra("changeLat", 0), 1e-9);
		assertEquals(114.1581, result.getDoubleExtra("changeLng", 0), 1e-9);
		Shadows.shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals("香港 22.2839,114.1581", text(form, R.id.location));
	}

	@Test
	public void addAGuideOrAMapPlaceOpensItsUploadForm() throws Exception {
		final GuideMapActivity hub = hub();
		tap(hub, R.id.add_location);
		Intent intent = started(hub);
		// From the guide list the form opens with TypeName 2, a location form without a phone row.
		assertEquals(2, intent.getIntExtra("TypeName", -1));
		UploadActivity form = Screens.follow(hub);
		assertEquals("地點名稱", text(form, R.id.name_text));
		assertEquals(View.GONE, form.findViewById(R.id.phone_ll).getVisibility());

		tap(hub, R.id.oil_station);
		// Waits until the overlay exists and is hidden before tapping add again.
		Screens.waitFor(() -> hub.findViewById(R.id.overlay) != null
				&& hub.findViewById(R.id.overlay).getVisibility() == View.GONE);
		tap(hub, R.id.add_location);
		form = Screens.follow(hub);
		// From the oil-station map the form gets TypeName 9; its type spinner starts with the
		// station type and has 3 entries.
		assertEquals(9, form.getIntent().getIntExtra("TypeName", -1));
		assertEquals("名稱", text(form, R.id.name_text));
		android.widget.Spinner type = (android.widget.Spinner) form.findViewById(R.id.type);
		assertEquals("油站", type.getAdapter().getItem(0));
		assertEquals(3, type.getAdapter().getCount());
	}
}
