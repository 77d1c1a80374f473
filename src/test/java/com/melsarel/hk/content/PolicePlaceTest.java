/*
 * Robolectric tests of the police place list, backed by the in-process BackEnd server. Each test
 * signs in and opens the screen through open(), waits for an exact row count, then taps views in
 * rows laid out on screen or reads rows drawn through the adapter. Posts by other users go
 * straight to the backend over HTTP through post(), and pull() calls the SwipeRefreshLayout's
 * listener to reload page one. Toasts are reset before each tapped action so the first non-null
 * latest toast is that action's answer. Tests that need a failing network point the backend.url
 * system property at a dead port and then restore it.
 */
package com.melsarel.hk.content;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.PoliceCommentDialog;
import com.melsarel.hk.activity.PolicePlaceActivity;
import com.melsarel.hk.activity.UploadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import backend.BackEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Police places: the paged list, likes, reports, comments and a new post. */
@RunWith(RobolectricTestRunner.class)
public class PolicePlaceTest {

	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
	}

	/** The app's start, then the drawer's police places, with the given number of rows shown. */
	private PolicePlaceActivity open(int rows) throws Exception {
		// setUp only resets state, so each test signs in again here before opening the screen.
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		Screens.drawer(main, R.string.police_place);
		PolicePlaceActivity police = Screens.follow(main);
		waitRows(police, rows);
		return police;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	private static void waitRows(Activity a, int rows) throws Exception {
		// The adapter is null before the first load, and the count must match exactly, so a wait
		// for 10 does not end once 12 rows have come.
		Screens.waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == rows);
	}

	/** What row i shows, drawn as the list draws it. */
	private static List<String> row(Activity a, int i) {
		// Drawing with no recycled view gives the texts of any position, including rows scrolled
		// off screen.
		return Screens.texts(list(a).getAdapter().getView(i, null, list(a)));
	}

	/** Row i as the list shows it (the first rows are on screen). */
	private static View shown(Activity a, int i) throws Exception {
		// getChildAt covers only rows laid out on screen, so the test waits until row i exists
		// there.
		Screens.waitFor(() -> list(a).getChildCount() > i);
		return list(a).getChildAt(i);
	}

	/** Opens the comments of the first place and waits for its one comment. */
	private static PoliceCommentDialog comments(PolicePlaceActivity police) throws Exception {
		// The reply entry of the first shown row opens the comment dialog; the wait expects that
		// place to have exactly one comment.
		shown(police, 0).findViewById(R.id.reply_ll).performClick();
		PoliceCommentDialog comments = Screens.follow(police);
		ListView replies = (ListView) comments.findViewById(R.id.reply_list);
		Screens.waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1);
		return comments;
	}

	/** Taps the view with the given id in the shown row i, then waits for the answer's toast. */
	private static String tap(Activity a, int i, int id) throws Exception {
		ShadowToast.reset();
		shown(a, i).findViewById(id).performClick();
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A post by another user, as the upload service sends it. */
	private static void post(String token, String text) throws Exception {
		// The request sends a form-encoded token and URL-encoded JSON data to /radars/submit;
		// reading the input stream sends it and waits for the answer.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "/radars/submit").openConnection();
		c.setDoOutput(true);
		// The text goes into the JSON as it is, so callers pass text with no quotes or
		// backslashes.
		String data = "{\"type_name\":\"路障檢查\",\"text_content\":\"" + text + "\"}";
		c.getOutputStream().write(("token=" + token + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
		c.getInputStream().close();
	}

	/** A pull to refresh: the layout's refresh listener, which it calls when its pull animation ends (not drawn here). */
	private static void pull(Activity a) throws Exception {
		// The listener is kept in the private mListener field of SwipeRefreshLayout, read by
		// reflection; calling onRefresh directly skips the pull gesture.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.list_container))).onRefresh();
	}

	@Test
	public void policePlacesOpenFromTheDrawerAndFromAnAction() throws Exception {
		PolicePlaceActivity police = open(4);
		// A row's texts are poster, type, time, text, likes and replies, so index 2 is the time
		// and index 3 the text in later tests.
		assertEquals("[陳大文:, 流動測速, 2016-03-05 08:30, 告士打道近會展有流動測速。, 讚好(5), 回覆(1)]", row(police, 0).toString());
		// The action "radars:" with no id opens the list screen itself.
		PolicePlaceActivity fromAction = NewsTest.action("radars:");
		waitRows(fromAction, 4);
		assertTrue(NewsTest.texts(fromAction).contains("警察位置"));
	}

	@Test
	public void tenAPageTheNextAtTheEndAndPullingReloadsPageOne() throws Exception {
		// Eight new posts on the four seeded rows make 12; page one holds the newest 10, newest
		// first, so the last post is at the top and a seeded row is tenth.
		for (int i = 1; i <= 8; i++)
			post("token-lee", "第" + i + "則");
		PolicePlaceActivity police = open(10);
		assertEquals("第8則", row(police, 0).get(3));
		assertEquals("彌敦道近佐敦站有警察設路障。", row(police, 9).get(3));
		// Selecting the last row loads the next page, which adds the remaining 2 rows for 12.
		list(police).setSelection(9);
		waitRows(police, 12);
		assertEquals("屯門公路近汀九有流動測速。", row(police, 11).get(3));
		// past the last page nothing more comes
		list(police).setSelection(11);
		// No load can be waited for by condition, so the test waits a fixed 1.5 seconds and then
		// checks that no third page came.
		long until = System.currentTimeMillis() + 1500;
		Screens.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(12, list(police).getAdapter().getCount());
		post("token-lee", "第9則");
		list(police).setSelection(0);
		// The pull reloads page one only, so the count falls back to 10, with the newest post at
		// the top.
		pull(police);
		waitRows(police, 10);
		assertEquals("第9則", row(police, 0).get(3));
	}

	@Test
	public void aPullThatFailsWithNoNetworkCanBeMadeAgain() throws Exception {
		PolicePlaceActivity police = open(4);
		long until = System.currentTimeMillis() + 1500; // the load at the list's end answers first
		Screens.waitFor(() -> System.currentTimeMillis() > until);
		String server = System.getProperty("backend.url");
		// Nothing listens on loopback port 1 here, so the pull fails and the screen shows the
		// no-connection toast.
		System.setProperty("backend.url", "http://127.0.0.1:1");
		try {
			ShadowToast.reset();
			pull(police);
			Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(police.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		} finally {
			// Restoring in finally keeps later steps on the working backend even if the wait above
			// fails.
			System.setProperty("backend.url", server);
		}
		post("token-lee", "第1則");
		// After the failed pull, a second pull must work: 4 rows plus the new post make 5.
		pull(police);
		waitRows(police, 5);
		assertEquals("第1則", row(police, 0).get(3));
	}

	@Test
	public void theTimeShowsTodayYesterdayOrTheDate() throws Exception {
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000;
		// The four dates are now, one day back from now cut to whole seconds plus 500 ms, one day
		// ahead and two days back; the 500 ms gives the ISO form below a fraction of .500.
		Date[] dates = { new Date(now), new Date(now / 1000 * 1000 - day + 500), new Date(now + day), new Date(now - 2 * day) };
		// The test edits the date of the four seeded rows before the screen loads them.
		List<JsonObject> radars = BackEnd.rows("radars");
		for (int i = 0; i < 4; i++)
			radars.get(i).addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dates[i]));
		// yesterday's post comes with milliseconds in the ISO form
		radars.get(1).addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(dates[1]));
		PolicePlaceActivity police = open(4);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm"), full = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Today and yesterday show a prefix and HH:mm; any other day shows the date and time down
		// to the minute.
		assertEquals("今日" + time.format(dates[0]), row(police, 0).get(2));
		assertEquals("昨日" + time.format(dates[1]), row(police, 1).get(2));
		// a post dated ahead of the phone's clock shows its date
		assertEquals(full.format(dates[2]), row(police, 2).get(2));
		assertEquals(full.format(dates[3]), row(police, 3).get(2));
	}

	@Test
	public void aLikeTogglesAndTheRowShowsTheServersCount() throws Exception {
		PolicePlaceActivity police = open(4);
		// The first tap likes the post and the server's count goes from 5 to 6; the second undoes
		// it, back to 5, shown once the row is redrawn.
		assertEquals("已讚好", tap(police, 0, R.id.like_ll));
		Screens.waitFor(() -> Screens.texts(list(police).getChildAt(0)).contains("讚好(6)"));
		assertEquals("已取消讚好", tap(police, 0, R.id.like_ll));
		Screens.waitFor(() -> Screens.texts(list(police).getChildAt(0)).contains("讚好(5)"));
	}

	@Test
	public void aReportTogglesOnAndOff() throws Exception {
		PolicePlaceActivity police = open(4);
		assertEquals("已舉報", tap(police, 0, R.id.report));
		assertEquals("已取消舉報", tap(police, 0, R.id.report));
	}

	@Test
	public void aReportAnsweredWithAPageThatIsNotJsonSaysItFailedAndHidesTheDialog() throws Exception {
		PolicePlaceActivity police = open(4);
		PoliceCommentDialog comments = comments(police);
		ListView replies = (ListView) comments.findViewById(R.id.reply_list);
		// failingPage makes the backend answer with this HTML instead of JSON, so the report must
		// end with the connection-failure toast and a hidden progress dialog.
		BackEnd.failingPage = "<html><body>Service Unavailable</body></html>";
		assertEquals("未能連接網絡，請稍後再試", tap(police, 0, R.id.report));
		assertFalse(police.progressDialog.isShowing());
		// and a comment's report
		ShadowToast.reset();
		// The comment's report in the dialog meets the same failing page and must end the same
		// way.
		replies.getAdapter().getView(0, null, replies).findViewById(R.id.report).performClick();
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("未能連接網絡，請稍後再試", ShadowToast.getTextOfLatestToast());
		assertFalse(comments.progressDialog.isShowing());
	}

	@Test
	public void commentsAreListedAndASentOneReplacesTheListWithTheServers() throws Exception {
		PolicePlaceActivity police = open(4);
		PoliceCommentDialog comments = comments(police);
		ListView replies = (ListView) comments.findViewById(R.id.reply_list);
		Screens.waitFor(() -> replies.getChildCount() == 1);
		assertEquals("[李美玲, 多謝提醒！]", Screens.texts(replies.getChildAt(0)).toString());
		EditText text = (EditText) comments.findViewById(R.id.reply_text);
		// The reply is sent trimmed but keeps its inner line break, the field is cleared after
		// sending, and the list is replaced by the server's two comments.
		text.setText(" 仍有測速\n小心 ");
		comments.findViewById(R.id.reply_send).performClick();
		Screens.waitFor(() -> replies.getAdapter().getCount() == 2);
		assertEquals("回覆已發送", ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());
		assertEquals("[陳大文, 仍有測速\n小心]", Screens.texts(replies.getAdapter().getView(1, null, replies)).toString());
		// the list counts the reply once it is reloaded
		pull(police);
		Screens.waitFor(() -> row(police, 0).contains("回覆(2)"));
	}

	@Test
	public void aCommentCanBeReportedOnPolicePlacesGuidesTeachersAndShops() throws Exception {
		PolicePlaceActivity police = open(4);
		PoliceCommentDialog comments = comments(police);
		// The comment dialog and the three screens opened by action each have one comment whose
		// report must answer the same toast; the class name labels a failed assert.
		for (Activity a : new Activity[] { comments, NewsTest.action("guide:1"), NewsTest.action("teacher:1"),
				NewsTest.action("shop:4") }) {
			ListView replies = (ListView) a.findViewById(R.id.reply_list);
			Screens.waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1);
			ShadowToast.reset();
			replies.getAdapter().getView(0, null, replies).findViewById(R.id.report).performClick();
			Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(a.getClass().getSimpleName(), "已舉報", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aNewPlaceOpensTheFormAndAfterItTheListReloadsFromPageOne() throws Exception {
		PolicePlaceActivity police = open(4);
		police.findViewById(R.id.add_place).performClick();
		// peek leaves the request in place, so follow and receiveResult below can use it; the form
		// is asked for with TypeName 8.
		Intent form = shadowOf(police).peekNextStartedActivityForResult().intent;
		assertEquals(8, form.getIntExtra("TypeName", -1));
		UploadActivity upload = Screens.follow(police);
		assertTrue(NewsTest.texts(upload).contains("詳情"));
		// The new place is posted to the backend directly; RESULT_OK then makes the list reload
		// page one, giving 5 rows with that post first.
		post("token-chan", "新警察位置");
		shadowOf(police).receiveResult(form, Activity.RESULT_OK, new Intent());
		waitRows(police, 5);
		Screens.waitFor(() -> "新警察位置".equals(row(police, 0).get(3)));
	}
}
