/*
 * Robolectric tests drive the teacher screens through the Screens helpers against the BackEnd
 * data, each starting from Screens.freshStart and a signed-in MainActivity. openGrid reaches the
 * teacher grid through the drawer and waits for its adapter, and likes reads the like count each
 * cell draws, so the assertions compare grid content in adapter order. The tests cover the default
 * grid, its type tabs, the banner and a grid tap, then the detail screen's call, link, like, reply
 * and bookmark actions. Each toggle is pressed twice, and after each press the test checks the
 * toast plus the counter or the stored bookmark.
 */
package com.melsarel.hk.shop;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.TeacherDetailActivity;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.util.ActionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Find a teacher (drawer find_teacher) and a teacher's detail, against the back end replacement. */
@RunWith(RobolectricTestRunner.class)
public class TeachersTest {
	/**
	 * The signed-in main screen, rebuilt before every test so that no test starts on another's
	 * screen.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Clears what an earlier test left behind before signing in; without it, likes, replies
		// and bookmarks made in one test could shift the counts another test expects.
		Screens.freshStart();
		main = Screens.startSignedIn("token-chan", 1);
	}

	/** The like counts the grid shows, in order. */
	static List<String> likes(GridView grid) {
		List<String> out = new ArrayList<String>();
		// Each cell is built fresh through getView with no recycled view, so likes reads what the
		// adapter would draw even for cells not laid out on screen.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			out.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.no_likes)).getText().toString());
		return out;
	}

	GridView openGrid() throws Exception {
		Screens.drawer(main, R.string.find_teacher);
		// The wait needs both the view and its adapter: the grid can be in place before its data
		// arrives, and likes would fail on a null adapter.
		Screens.waitFor(() -> main.findViewById(R.id.teacher_gv) != null
				&& ((GridView) main.findViewById(R.id.teacher_gv)).getAdapter() != null);
		return (GridView) main.findViewById(R.id.teacher_gv);
	}

	@Test
	public void findATeacherShowsTheManualVanTeachersAndTheBannerAndATapOpensTheTeacher() throws Exception {
		GridView grid = openGrid();
		// The default tab shows two teachers, with like counts 18 and then 7.
		assertEquals(Arrays.asList("18", "7"), likes(grid));
		View banner = main.findViewById(R.id.banner_ads);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		// getNextStartedActivity takes the banner's intent off the queue, so the peek after the
		// grid tap sees the teacher screen and not the banner's.
		assertEquals(2, Shadows.shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));

		// Position 1 is the second cell, the one showing 7 likes; its teacher is expected to carry
		// id 5.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		// peek leaves the intent queued, so Screens.follow can then build the activity from it.
		Intent next = Shadows.shadowOf(main).peekNextStartedActivity();
		assertEquals(TeacherDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("id", -1));
		TeacherDetailActivity detail = Screens.follow(main);
		// The name fills in only after the detail has loaded, so reading it earlier would give
		// empty text.
		Screens.waitFor(() -> ((TextView) detail.findViewById(R.id.name)).getText().length() > 0);
		assertEquals("吳師傅", ((TextView) detail.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void theTabsShowEachTypeOnlyIgnoringCase() throws Exception {
		GridView grid = openGrid();
		int[] tabs = { R.id.auto_van, R.id.manual_car, R.id.auto_car, R.id.manual_van };
		// shown[i] holds the like counts expected after tapping tabs[i]. The last tab brings back
		// the two cells shown on opening, so each tab replaces the list rather than narrowing the
		// one before.
		String[][] shown = { { "9" }, { "25" }, { "12" }, { "18", "7" } };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(Arrays.asList(shown[i]), likes(grid));
		}
	}

	@Test
	public void aTeachersDetailCallsLikesCommentsAndBookmarks() throws Exception {
		// Opens the detail through an action string instead of the grid; "teacher:5" names the
		// same teacher the grid tap opened.
		ActionHandler.HandleMsg(main, "teacher:5");
		final TeacherDetailActivity detail = Screens.follow(main);
		Screens.waitFor(() -> ((TextView) detail.findViewById(R.id.name)).getText().length() > 0);
		List<String> texts = Screens.texts(detail.findViewById(R.id.drawer_layout));
		// containsAll ignores order and extra texts; the whole list goes into the failure message
		// so a failure shows what was drawn.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("吳師傅", "9615 5055", "讚好(7)", "回覆(0)", "6")));

		detail.findViewById(R.id.call_btn).performClick();
		Intent dial = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:9615 5055", dial.getDataString());
		detail.findViewById(R.id.facebook_btn).performClick();
		assertEquals("https://www.facebook.com/ngsifu.example", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());

		TextView likeNo = (TextView) detail.findViewById(R.id.like_no);
		detail.findViewById(R.id.like_ll).performClick();
		Screens.waitFor(() -> likeNo.getText().toString().equals("讚好(8)"));
		assertEquals(detail.getString(R.string.liked), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.like_ll).performClick();
		Screens.waitFor(() -> likeNo.getText().toString().equals("讚好(7)"));
		assertEquals(detail.getString(R.string.unliked), ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.reply).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.reply_list_ll).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.text_content).getVisibility());
		((TextView) detail.findViewById(R.id.reply_text)).setText("教得好清楚");
		detail.findViewById(R.id.reply_send).performClick();
		final ListView replies = (ListView) detail.findViewById(R.id.reply_list);
		// The sent reply is awaited through the list count, since the detail opened with no
		// replies.
		Screens.waitFor(() -> replies.getAdapter().getCount() == 1);
		assertEquals(detail.getString(R.string.reply_sent), ShadowToast.getTextOfLatestToast());
		assertEquals("回覆(1)", ((TextView) detail.findViewById(R.id.reply_no)).getText().toString());
		assertTrue(Screens.texts(replies.getAdapter().getView(0, null, replies)).contains("教得好清楚"));
		detail.findViewById(R.id.reply).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.text_content).getVisibility());

		// Checks the stored bookmark itself under type "Teacher" and id 5, not just the toast;
		// there is no wait, so the store must already be written when performClick returns.
		BookMarkDB bookmarks = BookMarkDB.getInstance(detail);
		detail.findViewById(R.id.book_mark_ll).performClick();
		assertTrue(bookmarks.isBookmarked("Teacher", 5));
		assertEquals(detail.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.book_mark_ll).performClick();
		assertFalse(bookmarks.isBookmarked("Teacher", 5));
		assertEquals(detail.getString(R.string.unbookmarked), ShadowToast.getTextOfLatestToast());
	}
}
