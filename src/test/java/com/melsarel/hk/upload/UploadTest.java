/*
 * Robolectric tests that drive the app's upload forms through its own screens, much as a user
 * would. Each test opens a screen from the signed-in main screen, fills and submits a form, and
 * reads what was queued straight from the Upload table of UploadDB. It then runs UpLoadService and
 * collects the dialog activities the service starts. The helpers share the `app` and `main` fields
 * set in setUp. Several helpers consume the application's started-activity and started-service
 * queues, so the order of calls in a test decides what each assertion sees: `send` and
 * `assertKept` first drain any activities that are already pending.
 */
package com.melsarel.hk.upload;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.UploadActivity;
import com.melsarel.hk.database.UploadDB;
import com.melsarel.hk.fragment.MapFragment;
import com.melsarel.hk.model.PolicePlaceItem;
import com.melsarel.hk.model.SecondCarItem;
import com.melsarel.hk.service.UpLoadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The upload forms from the screens that open them, the photos on a form, and the queue sent by UpLoadService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	/**
	 * The Robolectric application, used for system services, for the queues of started activities
	 * and services, and for the UploadDB instance.
	 */
	Application app;
	/**
	 * The main screen, signed in with token-chan as user 1; most tests reach their screen through
	 * its drawer.
	 */
	MainActivity main;

	/**
	 * Screens.freshStart runs before the application is fetched and the main screen is started
	 * signed in, so every test begins from whatever state freshStart leaves.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
		app = RuntimeEnvironment.getApplication();
		main = Screens.startSignedIn("token-chan", 1);
	}

	// ---- the forms of UploadActivity

	@Test
	public void drivingGuideFormQueuesTheGuideAtThePickedPlace() throws Exception {
		Screens.drawer(main, R.string.driving_guide);
		Activity guides = Screens.follow(main);
		// The guides screen builds its add button asynchronously, so the test polls for it before
		// tapping.
		Screens.waitFor(() -> guides.findViewById(R.id.add_location) != null);
		UploadActivity form = tap(guides, R.id.add_location);
		// At spinner position 0 the form shows the scare row and hides both the view row and the
		// phone row.
		assertTrue(shown(form, R.id.scare_ll) && !shown(form, R.id.view_ll) && !shown(form, R.id.phone_ll));
		select(form, R.id.type, 1);
		// At position 1 the scare row is swapped for the view row, and the difficulty row appears.
		assertTrue(!shown(form, R.id.scare_ll) && shown(form, R.id.view_ll) && shown(form, R.id.difficult_ll));
		// With nothing typed, only name, location and text_content may be flagged, and the row
		// count must not change.
		assertRefused(form, R.id.name, R.id.location, R.id.text_content);

		pickOnMap(form, 22.271, 114.150);
		// The newline typed in text_content is queued as "<br>", as the assertion below checks.
		fill(form, R.id.name, "太平山頂", R.id.location, "山頂道", R.id.text_content, "夜景\n一流");
		// Spinner positions are queued one higher: area position 3 is sent as guide_area 4, and
		// type position 1 as guide_type 2.
		select(form, R.id.area, 3);
		((RatingBar) form.findViewById(R.id.viewrate)).setRating(4);
		// area 4 is 南區; the view rating is sent, not the scare one
		assertFields(submit(form, "guides"), "guide_name", "太平山頂", "text_content", "夜景<br>一流", "guide_area", 4, "guide_type", 2, "view", 4,
				"scare_degree", -1, "loc_lat", 22.271, "loc_lng", 114.15);

		// the guide form's 搵野食 turns it into a shop form: the shop rows are required, it queues a shop of type 4
		form = tap(guides, R.id.add_location);
		// Type position 2 on the guide form shows the phone and working-hour rows and hides the
		// difficulty row.
		select(form, R.id.type, 2);
		assertTrue(shown(form, R.id.phone_ll) && shown(form, R.id.working_hr_ll) && !shown(form, R.id.difficult_ll));
		assertRefused(form, R.id.name, R.id.location, R.id.phone, R.id.working_hr, R.id.text_content);
		fill(form, R.id.name, "大排檔", R.id.location, "廟街", R.id.phone, "2345 6789", R.id.working_hr, "18:00-02:00",
				R.id.text_content, "煲仔飯");
		// No place was picked for this shop, so loc_lat is queued as 0.0.
		assertFields(submit(form, "shops"), "shop_type", 4, "shop_name", "大排檔", "loc_lat", 0.0); // no place picked, no geocoder answer
	}

	@Test
	public void shopFormQueuesTheShopUnderTheChosenCategory() throws Exception {
		Screens.drawer(main, R.string.newbie_tips);
		// Waits for the add_shop button and for more than one row in the list before tapping.
		Screens.waitFor(() -> main.findViewById(R.id.add_shop) != null && ((ListView) main.findViewById(R.id.list)).getCount() > 1);
		UploadActivity form = tap(main, R.id.add_shop);
		// The shop category spinner has exactly these two labels.
		assertEquals(Arrays.asList("汽車維修", "洗車美容"), spinner(form, R.id.type));
		assertRefused(form, R.id.name, R.id.location, R.id.phone, R.id.working_hr, R.id.text_content);
		// Category position 1 is queued as shop_type 6, and area position 4 as shop_area 5.
		select(form, R.id.type, 1);
		select(form, R.id.area, 4);
		fill(form, R.id.name, "亮晶晶洗車", R.id.location, "彌敦道1號", R.id.phone, "2111 2222", R.id.working_hr,
				"10:00-20:00\n週日休息", R.id.text_content, "手工洗車");
		// The website field is never filled, yet it is still queued, as an empty string.
		assertFields(submit(form, "shops"), "shop_type", 6, "shop_area", 5, "working_hour", "10:00-20:00<br>週日休息", "website", "");
	}

	@Test
	public void mapPlaceFormRowsFollowTheKindOfPlace() throws Exception {
		Screens.drawer(main, R.string.driving_guide);
		FragmentActivity guides = Screens.follow(main);
		// The oil_station button puts a MapFragment into the container; the test waits for that
		// fragment before using its view.
		guides.findViewById(R.id.oil_station).performClick();
		Screens.waitFor(() -> guides.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
		View map = guides.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		// the button answers once the places are loaded
		Screens.waitFor(() -> {
			// The click is repeated on each poll until a started activity appears. Peeking leaves
			// that activity in the queue for Screens.follow to take.
			map.findViewById(R.id.add_location).performClick();
			return shadowOf(guides).peekNextStartedActivity() != null;
		});
		UploadActivity form = Screens.follow(guides);
		// The first kind of place shows the phone row but hides the text content row and the
		// contact border.
		assertTrue(shown(form, R.id.phone_ll) && !shown(form, R.id.text_content_ll) && !shown(form, R.id.contact_border));
		select(form, R.id.type, 1);
		assertTrue(shown(form, R.id.phone_ll) && shown(form, R.id.text_content_ll));
		// At position 1 the text-content label switches to the car park wording.
		assertEquals(form.getString(R.string.ul_text_content_text_carpark), text(form, R.id.text_content_text));
		// a car park needs its charges; the other kinds do not
		assertRefused(form, R.id.name, R.id.location, R.id.text_content);
		pickOnMap(form, 22.38, 114.19);
		fill(form, R.id.name, "沙田停車場", R.id.location, "沙田正街", R.id.text_content, "每小時$20");
		select(form, R.id.area, 16);
		// Type position 1 is queued as shop_type 2, and area position 16 as shop_area 17.
		assertFields(submit(form, "shops"), "shop_type", 2, "shop_area", 17, "loc_lat", 22.38); // 17 沙田區
	}

	@Test
	public void policePlaceReportIsQueuedAndSentOnceOnline() throws Exception {
		Screens.drawer(main, R.string.police_place);
		Activity police = Screens.follow(main);
		ListView list = (ListView) police.findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		police.findViewById(R.id.add_place).performClick();
		// Peeked rather than taken, so that Screens.follow can still open the form. The intent is
		// kept to route the form's result back to the list further on.
		IntentForResult asked = shadowOf(police).peekNextStartedActivityForResult();
		UploadActivity form = Screens.follow(police);
		assertTrue(shown(form, R.id.police_text) && shown(form, R.id.type_ll));
		// The police form hides the name, location and area rows; only the type and the text are
		// asked for.
		assertTrue(!shown(form, R.id.name_ll) && !shown(form, R.id.location_ll) && !shown(form, R.id.area_ll));
		assertRefused(form, R.id.text_content);
		String crop = addPhoto(form, 600, 400);
		select(form, R.id.type, 1);
		fill(form, R.id.text_content, "彌敦道\n近佐敦站");
		// The type is queued by its label, 測速槍, not by its spinner position.
		assertFields(submit(form, "radars"), "type_name", "測速槍", "text_content", "彌敦道<br>近佐敦站");

		// sent with no network, the report waits in the queue until the network comes back
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be restored at the step that brings the
		// network back.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The service is built without an intent. While offline it stops itself and leaves the row
		// in place.
		UpLoadService offline = Robolectric.buildService(UpLoadService.class).create().startCommand(0, 1).get();
		Screens.waitFor(() -> shadowOf(offline).isStoppedBySelf());
		// The one-second sleep gives any background work in the service time to finish before the
		// queue is counted.
		Thread.sleep(1000);
		assertEquals(1, queue().size());
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// Bringing the network back and broadcasting the change makes the app start UpLoadService
		// itself.
		assertEquals(UpLoadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		String done = form.getString(R.string.police_upload_finished);
		assertEquals(Arrays.asList(done), send(1));
		// A sent row is removed from the queue, and its cropped photo file is deleted.
		assertTrue(queue().isEmpty() && !new File(crop).exists());
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The notification posted under id 0xff carries the same success text as the dialog.
		assertEquals(done, shadowOf(shadowOf(nm).getNotification(0xff)).getContentText());

		// back on the list (the form's result), the report comes first with the poster's name and its photo
		shadowOf(police).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// The list reloads asynchronously, so the test waits until its first row is a
		// PolicePlaceItem whose view shows the poster's name and the type.
		Screens.waitFor(() -> list.getAdapter().getItem(0) instanceof PolicePlaceItem
				&& Screens.texts(list.getAdapter().getView(0, null, list)).containsAll(Arrays.asList("陳大文:", "測速槍")));
		// The gallery picture was 600x400, but the server serves the photo at 1024x512, the 2:1
		// shape of the crop.
		assertEquals("1024x512", size(((PolicePlaceItem) list.getAdapter().getItem(0)).photo_url));
	}

	@Test
	public void aReportTheServerRefusesOrThatFailsToSendStaysQueuedAndNothingSaysItWasSent() throws Exception {
		// the stored login is one the server no longer knows; the next screen loads it
		Screens.storeLogin("token-gone", 9);
		Screens.drawer(main, R.string.police_place);
		Activity police = Screens.follow(main);
		ListView list = (ListView) police.findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		UploadActivity form = tap(police, R.id.add_place);
		String crop = addPhoto(form, 600, 400);
		fill(form, R.id.text_content, "彌敦道近佐敦站");
		// The form still queues the report; the refusal comes only when the service sends it.
		submit(form, "radars");
		assertKept(crop); // the server answers 請先登入
		// the server cannot be reached
		String server = System.getProperty("backend.url");
		// Binding to port 0 and then closing the socket yields a local port with nothing listening
		// on it, so connections to it are refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		System.setProperty("backend.url", "http://127.0.0.1:" + closed.getLocalPort());
		assertKept(crop);
		// backend.url is restored before signing in again, so the final send reaches the server.
		System.setProperty("backend.url", server);
		// signed in again, the next start sends the report
		Screens.storeLogin("token-chan", 1);
		Screens.drawer(main, R.string.police_place);
		Screens.follow(main);
		assertEquals(Arrays.asList(form.getString(R.string.police_upload_finished)), send(1));
		assertTrue(queue().isEmpty() && !new File(crop).exists());
	}

	/** Runs the upload service until it stops: it shows no success, and the row stays queued with its photo. */
	void assertKept(String crop) throws Exception {
		// Drains the started activities first, so the null check further down sees only what this
		// service run starts.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		UpLoadService service = Robolectric.buildService(UpLoadService.class, new Intent(app, UpLoadService.class)).create()
				.startCommand(0, 1).get();
		// The service stops itself after the attempt fails; no dialog, no removed row and no
		// deleted photo may follow.
		Screens.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, queue().size());
		assertTrue(new File(crop).exists());
	}

	// ---- the forms of BaseUploadActivity

	@Test
	public void marketAndJobFormsQueueTheirItemsAndTheQueueIsSent() throws Exception {
		Activity market = market();

		// addButton returns the market itself, and Screens.follow then opens the form the market
		// started.
		Activity form = Screens.follow(addButton(market, 0));
		// The car form requires these nine text fields.
		assertRefused(form, R.id.price, R.id.year, R.id.model, R.id.contact_name, R.id.contact_phone, R.id.car_volumn,
				R.id.seat, R.id.hand, R.id.text_content);
		select(form, R.id.type, 1);
		select(form, R.id.car_control, 1);
		fill(form, R.id.price, "88000", R.id.year, "2011", R.id.model, "Fit", R.id.contact_name, "陳生", R.id.contact_phone,
				"9123 4567", R.id.car_volumn, "1500cc", R.id.seat, "5", R.id.hand, "2", R.id.text_content, "一手車主");
		addPhoto(form, 800, 400);
		JsonObject car = submit(form, "cars");

		form = Screens.follow(addButton(market, 1));
		fill(form, R.id.name, "腳踏墊一套", R.id.adapterable_car, "本田 Fit", R.id.price, "300", R.id.contact_name, "陳生",
				R.id.contact_phone, "9123 4567", R.id.text_content, "全新未用");
		// Every text field is filled here, so the refusal is for the missing type alone: no
		// EditText is flagged.
		assertRefused(form); // no type picked
		form.findViewById(R.id.type_ll).performClick();
		answer(form, dialog -> {
			ExpandableListView types = (ExpandableListView) dialog.findViewById(R.id.list);
			// Flat positions after expanding group 1: group 0 at 0, group 1 at 1, and its children
			// at 2, 3 and 4. Position 3 is therefore the second child, 腳踏墊.
			types.expandGroup(1); // [車廂配件]: 座椅套 腳踏墊 手機架
			types.performItemClick(null, 3, 0);
		});
		assertEquals("腳踏墊", text(form, R.id.type_text));
		JsonObject acc = submit(form, "accessories");

		form = Screens.follow(addButton(market, 2));
		pickOnMap(form, 22.32, 114.17);
		select(form, R.id.area, 4);
		// Rent/sell position 1 is queued as the label 出售.
		select(form, R.id.rent_sell, 1);
		fill(form, R.id.location, "港灣豪庭", R.id.park_position, "B2 36號", R.id.price, "1200000", R.id.contact_name, "陳生",
				R.id.contact_phone, "9123 4567", R.id.text_content, "大車位");
		JsonObject park = submit(form, "car_parks");

		Screens.drawer(main, R.string.job);
		Activity jobs = Screens.follow(main);
		Screens.waitFor(() -> ((ViewPager) jobs.findViewById(R.id.viewpager)).getAdapter() != null);
		Activity terms = tap(jobs, R.id.add_job);
		// The job form opens only after the terms screen's confirm button.
		form = tap(terms, R.id.confirm_btn);
		select(form, R.id.type, 1);
		select(form, R.id.area, 9);
		fill(form, R.id.job_position, "貨車司機", R.id.employer, "快運公司", R.id.responsibility, "送貨", R.id.requirement,
				"持有貨車牌", R.id.benifit, "有花紅", R.id.contact_name, "何小姐", R.id.contact_phone, "2333 4444");
		JsonObject job = submit(form, "jobs");

		// The car's name combines the chosen make, the model, the gear label and the year; gear
		// position 1 is queued as control 2.
		assertFields(car, "name", "本田 HondaFit[棍]2011", "price", 88000, "control", 2, "seats", 5);
		// manufactory is never set by this test, so 豐田 Toyota is the form's default make.
		assertFields(acc, "type", "腳踏墊", "manufactory", "豐田 Toyota", "adaptable_car_type", "本田 Fit");
		assertFields(park, "title", "港灣豪庭", "location", "B2 36號", "rent_sell", "出售", "price", 1200000.0, "area", 5,
				"loc_lat", 22.32);
		assertFields(job, "type", 2, "area", 10, "sub_type", "全職", "job_position", "貨車司機"); // 10 荃灣區

		// one run of the service sends them all, one at a time
		String done = main.getString(R.string.police_upload_finished);
		// Rows are sent oldest first. The three market items each bring the police_upload_finished
		// dialog, and the job, sent last, brings upload_finished.
		assertEquals(Arrays.asList(done, done, done, main.getString(R.string.upload_finished)), send(4));
		Activity again = market();
		// The first row of each tab shows the name and the price with a dollar sign and thousands
		// separators.
		String[][] firstRows = { { "本田 HondaFit[棍]2011", "$88,000" }, { "豐田 Toyota腳踏墊", "$300" }, { "港灣豪庭", "$1,200,000" } };
		for (int tab = 0; tab < 3; tab++) {
			ViewGroup grid = (ViewGroup) page(again, tab).findViewById(R.id.list);
			Screens.waitFor(() -> grid.getChildCount() > 0);
			assertEquals(Arrays.asList(firstRows[tab]), Screens.texts(grid.getChildAt(0)));
		}
		// the car's photo: a thumbnail within 500 and the picture within 1024, both 2:1 as cropped
		SecondCarItem listed = (SecondCarItem) ((GridView) page(again, 0).findViewById(R.id.list)).getAdapter().getItem(0);
		// From an 800x400 photo the server keeps a 500x250 thumbnail and a 1024x512 picture.
		assertEquals("500x250 1024x512", size(listed.icon_url) + " " + size(listed.image_url_set[0]));
	}

	@Test
	public void aPriceThatIsNotAWholeNumberInRangeIsNotQueuedOnTheCarAndCarParkForms() throws Exception {
		Activity market = market();
		// one zero too many: past the whole numbers the price can hold
		Activity car = Screens.follow(addButton(market, 0));
		// 88000000000 and, on the park form, 12000000000 are both above 2147483647, the largest
		// Java int.
		fill(car, R.id.price, "88000000000", R.id.year, "2011", R.id.model, "Fit", R.id.contact_name, "陳生", R.id.contact_phone,
				"9123 4567", R.id.car_volumn, "1500cc", R.id.seat, "5", R.id.hand, "2", R.id.text_content, "一手車主");
		Activity park = Screens.follow(addButton(market, 2));
		fill(park, R.id.location, "港灣豪庭", R.id.park_position, "B2 36號", R.id.price, "12000000000", R.id.contact_name, "陳生",
				R.id.contact_phone, "9123 4567", R.id.text_content, "大車位");
		for (Activity form : new Activity[] { car, park }) {
			form.findViewById(R.id.submit).performClick();
			// Each form flags the price field with price_error, stays open and queues nothing.
			assertEquals(form.getString(R.string.price_error), String.valueOf(((EditText) form.findViewById(R.id.price)).getError()));
			assertFalse(form.isFinishing());
			assertTrue(queue().isEmpty());
		}
	}

	// ---- photos on a form

	@Test
	public void photosAreCroppedListedLimitedAndDeleted() throws Exception {
		Activity market = market();
		// The form is built from the intent the market started, rather than through
		// Screens.follow, so that its controller can destroy it at the end of the test.
		ActivityController<UploadSecondCarActivity> opened = Robolectric.buildActivity(UploadSecondCarActivity.class,
				shadowOf(addButton(market, 0)).getNextStartedActivity()).setup();
		BaseUploadActivity form = opened.get();
		ViewPager pages = (ViewPager) form.findViewById(R.id.banner);
		// While the form has fewer than three photos, its last page is the add page, labelled
		// [最多3張].
		assertTrue(Screens.texts(pages).contains("[最多3張]"));

		String first = addPhoto(form, 400, 400);
		assertEquals(Arrays.asList(first), form.upload_img_list);
		// A 400x400 square is cropped to 400x200: the width is kept and the height becomes half of
		// it, a 2:1 shape.
		assertEquals("400x200", size(new File(first).toURI().toString()));
		// One photo page plus the add page gives 2 pages.
		assertEquals(2, pages.getAdapter().getCount());
		addPhoto(form, 500, 300);
		addPhoto(form, 300, 500);
		assertEquals(3, form.upload_img_list.size());
		assertEquals(3, pages.getAdapter().getCount()); // no "add" page now
		assertFalse(Screens.texts(pages).contains("[最多3張]"));

		List<String> before = new ArrayList<String>(form.upload_img_list);
		pages.setCurrentItem(0);
		// Idling lets the ViewPager lay out the page it was moved to before its delete button is
		// tapped.
		ShadowLooper.idleMainLooper();
		pages.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, form.upload_img_list.size());
		// After removeAll, only the deleted photo's path is left in `before`, and its file must be
		// gone.
		before.removeAll(form.upload_img_list);
		assertFalse(new File(before.get(0)).exists());
		// Two photos plus the returned add page gives 3 pages.
		assertEquals(3, pages.getAdapter().getCount()); // the "add" page is back

		// leaving the form without submitting throws its photos away
		List<String> kept = new ArrayList<String>(form.upload_img_list);
		// Destroying the form without submitting deletes the crops that are still listed.
		opened.pause().stop().destroy();
		assertFalse(new File(kept.get(0)).exists() || new File(kept.get(1)).exists());
	}

	// ---- helpers

	<T extends Activity> T tap(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		return Screens.follow(from);
	}

	/** The market, opened from the main page's drawer. */
	Activity market() throws Exception {
		Screens.drawer(main, R.string.p_choice);
		Activity market = Screens.follow(main);
		Screens.waitFor(() -> market.findViewById(R.id.add_second) != null);
		return market;
	}

	/** The market's tab page (0 cars, 1 accessories, 2 car parks), known by its add button's label. */
	static View page(Activity market, int tab) {
		// The tab is found by its add button's label, because the pager's child order need not
		// follow the tab index. Null is returned when no child matches.
		String label = market.getResources().getStringArray(R.array.second_add_array)[tab];
		ViewPager pager = (ViewPager) market.findViewById(R.id.viewpager);
		pager.setCurrentItem(tab);
		// Idling lets the pager create and lay out the page it was moved to.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (text(pager.getChildAt(i), R.id.add_second).equals(label))
				return pager.getChildAt(i);
		return null;
	}

	static Activity addButton(Activity market, int tab) {
		page(market, tab).findViewById(R.id.add_second).performClick();
		return market;
	}

	/** Runs the screen the form started for a result and hands its result back to the form. */
	void answer(Activity form, Consumer<Activity> user) throws Exception {
		// Takes, and so consumes, the form's next started-for-result intent, then builds that
		// activity by its class name.
		IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(Class.forName(asked.intent.getComponent().getClassName())
				.asSubclass(Activity.class), asked.intent).setup().get();
		user.accept(screen);
		// Passes the screen's result code and intent back to the form, exactly as the screen set
		// them.
		shadowOf(form).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Drags the map screen's marker to the place and confirms it. */
	void pickOnMap(Activity form, final double lat, final double lng) throws Exception {
		form.findViewById(R.id.location_btn).performClick();
		answer(form, screen -> {
			GoogleMap map = ((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Moves the map's first marker and calls the drag-end listener, as a finished drag
			// would, before confirming.
			Marker marker = map.markers.get(0);
			marker.setPosition(new LatLng(lat, lng));
			map.onMarkerDragListener.onMarkerDragEnd(marker);
			screen.findViewById(R.id.ok_btn).performClick();
		});
	}

	/** Taps the "add photo" page, picks a new w x h picture from the gallery and lets it be cropped; returns the listed path. */
	String addPhoto(Activity form, int w, int h) throws Exception {
		ViewPager pages = (ViewPager) form.findViewById(R.id.banner);
		// The add page is the last page while there is room for another photo.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i).findViewById(R.id.add_photo_ll).getVisibility() == View.VISIBLE)
				pages.getChildAt(i).findViewById(R.id.image_rl).performClick();
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// nanoTime keeps each picture's file name distinct within one test.
		File picture = new File(app.getFilesDir(), "IMG_" + System.nanoTime() + ".png");
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(picture);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The crop request carries the path it will write as "image-path". It is read by peeking,
		// before `answer` consumes the request.
		String path = shadowOf(form).peekNextStartedActivityForResult().intent.getStringExtra("image-path");
		// The crop screen is set up and its result is handed back unchanged.
		answer(form, screen -> {
		});
		ShadowLooper.idleMainLooper();
		// The listed path is a new cropped file, and the gallery picture is left in place.
		assertTrue(picture.exists() && !path.equals(picture.getPath())); // a copy is cropped
		return path;
	}

	/** Submits with nothing typed: each named field says it must be filled, and nothing is queued. */
	void assertRefused(Activity form, int... required) {
		// Counted first, so the check at the end shows that this click queued nothing.
		int queued = queue().size();
		form.findViewById(R.id.submit).performClick();
		List<Integer> missing = new ArrayList<Integer>();
		// Only touchable EditTexts whose error is the edittext_null text count. With both
		// containsAll checks, the flagged ids must equal the required ids as sets; with no ids
		// given, nothing may be flagged.
		for (View v : form.getWindow().getDecorView().getTouchables())
			if (v instanceof EditText && form.getString(R.string.edittext_null).equals(String.valueOf(((EditText) v).getError())))
				missing.add(v.getId());
		List<Integer> wanted = new ArrayList<Integer>();
		for (int id : required)
			wanted.add(id);
		assertTrue(missing.containsAll(wanted) && wanted.containsAll(missing));
		assertFalse(form.isFinishing());
		assertEquals(queued, queue().size());
	}

	/** Submits the form: it closes with the "uploading" toast, having queued the item and started the service. */
	JsonObject submit(Activity form, String type) {
		form.findViewById(R.id.submit).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(form.getString(R.string.ul_notification_text), ShadowToast.getTextOfLatestToast());
		assertEquals(UpLoadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The queue is ordered by Id, so its last row is the one this submit added.
		String[] row = queue().get(queue().size() - 1);
		assertEquals(type, row[0]);
		return new Gson().fromJson(row[1], JsonObject.class);
	}

	/** The queued rows, oldest first: type and JSON. */
	List<String[]> queue() {
		List<String[]> out = new ArrayList<String[]>();
		Cursor c = UploadDB.getInstance(app).getReadableDatabase().rawQuery("SELECT UPLOAD_TYPE, JSON FROM Upload ORDER BY Id", null);
		while (c.moveToNext())
			out.add(new String[] { c.getString(0), c.getString(1) });
		c.close();
		return out;
	}

	/** Runs the upload service as the system would and waits for it to empty the queue; returns the success messages shown. */
	List<String> send(final int rows) throws Exception {
		// Drains earlier activities so that only the dialogs from this service run are collected.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		Robolectric.buildService(UpLoadService.class, new Intent(app, UpLoadService.class)).create().startCommand(0, 1);
		List<Intent> shown = new ArrayList<Intent>();
		Screens.waitFor(() -> {
			for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
				shown.add(i);
			// Polls until exactly `rows` dialog intents have been collected.
			return shown.size() == rows;
		});
		List<String> said = new ArrayList<String>();
		for (Intent i : shown) {
			// Each dialog activity is set up and its title text recorded, in the order the
			// activities were started.
			Activity dialog = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
					.setup().get();
			said.add(text(dialog, R.id.title));
		}
		return said;
	}

	/** The size of the image the server serves at the URL. */
	static String size(String url) throws Exception {
		// Fetches the image over the URL and decodes it with ImageIO.
		BufferedImage image = ImageIO.read(new URL(url));
		return image.getWidth() + "x" + image.getHeight();
	}

	static void assertFields(JsonObject item, Object... keyValue) {
		// Key/value pairs alternate. Each value is turned into a Gson tree before comparing, and
		// Gson compares numbers by value, so 114.15 matches 114.150 and 1200000.0 matches 1200000.
		for (int i = 0; i < keyValue.length; i += 2)
			assertEquals(new Gson().toJsonTree(keyValue[i + 1]), item.get((String) keyValue[i]));
	}

	static void fill(Activity a, Object... idText) {
		for (int i = 0; i < idText.length; i += 2)
			((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		// Idling lets the spinner's selection listener run before the form's rows are checked.
		ShadowLooper.idleMainLooper();
	}

	static List<String> spinner(Activity a, int id) {
		Spinner s = (Spinner) a.findViewById(id);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < s.getAdapter().getCount(); i++)
			out.add(s.getAdapter().getItem(i).toString());
		return out;
	}

	static boolean shown(Activity a, int id) {
		// Only VISIBLE counts; both INVISIBLE and GONE give false.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Object a, int id) {
		// Accepts an activity, searched from its decor view, or any view.
		View v = a instanceof Activity ? ((Activity) a).getWindow().getDecorView() : (View) a;
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
