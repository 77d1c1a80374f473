/*
 * Robolectric tests that drive the main page's test chooser and the written test. setUp builds a
 * map from the bundled exam JSON, pairing each question's text with its correct answer, and
 * `answer` uses it to tap a right or a wrong row. Helpers open the test through the drawer and the
 * choose dialog. They find the pager's visible page by its "n/total" label, and they hand dialog
 * and result-screen results back with receiveResult, since Robolectric starts no activity by
 * itself. The fields main, pager and request are shared state: start, openTest and result set
 * them, and every later view helper reads them.
 */
package com.melsarel.hk.exam;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.BookMarkActivity;
import com.melsarel.hk.activity.WrittenTestResultActivity;
import com.melsarel.hk.database.WrittenTestDB;
import com.melsarel.hk.dialog.ChooseTestDialog;
import com.melsarel.hk.fragment.NewMenuFragment;
import com.melsarel.hk.fragment.RoadTestCategoryFragment;
import com.melsarel.hk.fragment.WrittenTestFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a test, and the written test: questions, answers, check, submit and time out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class WrittenTestTest {
	/**
	 * The activity under test, which every view helper reads; tests that recreate or rebuild the
	 * main page must reassign it.
	 */
	MainActivity main;
	/**
	 * Must be the pager of the current `main`; page(), go() and the pager assertions read it, so
	 * it is looked up again after any recreate.
	 */
	ViewPager pager;
	/** Per question text of the bank the start fetched: its right answer. */
	Map<String, String> right = new HashMap<String, String>();

	/**
	 * The answer map is rebuilt from the resource for every test, so no state is carried from one
	 * test to the next.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
		// The resource must be an object whose "questions" array holds objects with a "question"
		// string and an "answer_set" array of entries with a boolean "correct_answer" and an
		// "answer" string; a missing key fails setUp.
		JsonObject exams = new Gson().fromJson(new InputStreamReader(getClass().getResourceAsStream("/data/exams.json"), "UTF-8"),
				JsonObject.class);
		// put overwrites, so if a question had two correct entries the later one wins, and
		// questions with identical text share one entry.
		for (JsonElement q : exams.getAsJsonArray("questions"))
			for (JsonElement a : q.getAsJsonObject().getAsJsonArray("answer_set"))
				if (a.getAsJsonObject().get("correct_answer").getAsBoolean())
					right.put(q.getAsJsonObject().get("question").getAsString(), a.getAsJsonObject().get("answer").getAsString());
	}

	/** The start signed in, once the question bank is stored. */
	MainActivity start() throws Exception {
		// The test waits until the stored bank reaches 27 questions; opening the test earlier
		// could see fewer, as the no-bank test shows with its empty pager.
		main = Screens.startSignedIn("token-chan", 1);
		final WrittenTestDB bank = WrittenTestDB.getInstance(RuntimeEnvironment.getApplication());
		Screens.waitFor(() -> bank.getAllQuestion() != null && bank.getAllQuestion().size() == 27);
		return main;
	}

	/** The main page's drawer entry 模擬考試, then a choice in the dialog, whose result goes back to the main page. */
	static void choose(MainActivity main, int choice) throws Exception {
		Screens.drawer(main, R.string.test);
		// One queued start is taken off before the for-result request is read, the same order
		// result() uses.
		shadowOf(main).getNextStartedActivity();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The dialog must know it came from the main page; on this path it finishes with a result,
		// unlike the bookmarks path in the first test, which starts the main page.
		assertTrue(request.getBooleanExtra(ChooseTestDialog.FROMMAINACTIVITY, false));
		// The dialog is built by hand from the captured intent, since a started activity is only
		// recorded.
		ChooseTestDialog dialog = Robolectric.buildActivity(ChooseTestDialog.class, request).setup().get();
		dialog.findViewById(choice).performClick();
		assertTrue(dialog.isFinishing());
		// Delivers the dialog's result code and intent to the main page against the original
		// request, which is how the chosen test reaches it.
		shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// The condition is already true; the call is made only for whatever processing waitFor
		// does before its check.
		Screens.waitFor(() -> true);
	}

	/**
	 * The fragment in R.id.container is what these tests treat as the shown screen.
	 */
	Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	String title() {
		return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	/** Opens the written test from the start; the pager shows the first question. */
	void openTest() throws Exception {
		start();
		choose(main, R.id.written_test);
		// The pager exists only after choose has put the written-test fragment in place, so it is
		// looked up here and not earlier.
		pager = (ViewPager) main.findViewById(R.id.question_page);
		Screens.waitFor(() -> page() != null);
	}

	/** The shown question's page: its "n/total" matches the pager's position. */
	View page() {
		// A ViewPager also keeps neighbouring pages as children, so child order does not say which
		// page is shown; the label does. At item 0 of 20 it looks for "1/20". It returns null
		// until that page is laid out, which the waitFor loops rely on.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			TextView no = (TextView) v.findViewById(R.id.question_no);
			if (no != null && no.getText().toString().equals((pager.getCurrentItem() + 1) + "/" + pager.getAdapter().getCount()))
				return v;
		}
		return null;
	}

	String question() {
		return ((TextView) page().findViewById(R.id.question)).getText().toString();
	}

	/** The answer rows of the shown question. */
	TextView[] answers() throws Exception {
		final ListView list = (ListView) page().findViewById(R.id.answer_set);
		// Rows exist as children only once laid out; waiting until the child count equals the
		// adapter count makes the array cover every answer.
		Screens.waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
		TextView[] rows = new TextView[list.getChildCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (TextView) list.getChildAt(i).findViewById(R.id.answer);
		return rows;
	}

	/** Taps the shown question's right (or a wrong) answer. */
	void answer(boolean correct) throws Exception {
		// The lookup is by question text. If a text is missing from the map, good is null: a right
		// answer then taps nothing, and a wrong one taps the first row.
		String good = right.get(question());
		for (TextView a : answers()) {
			// This picks the first row whose match with the right answer equals `correct`; for a
			// wrong answer that is the first row not holding the right text.
			if (a.getText().toString().equals(good) == correct) {
				a.performClick();
				return;
			}
		}
	}

	void go(int button) throws Exception {
		main.findViewById(button).performClick();
		// After the click it waits for the page matching the new position, so callers can read
		// question() at once.
		Screens.waitFor(() -> page() != null);
	}

	/**
	 * Set by result() and read by back() and by the request-code check in the timeout test.
	 */
	ShadowActivity.IntentForResult request;

	/** Taps a button that opens the result screen (none: the timer did); answers the opened screen. */
	WrittenTestResultActivity result(int button) throws Exception {
		// Zero skips the click; in that case the test itself must already have started the result
		// screen.
		if (button != 0)
			main.findViewById(button).performClick();
		shadowOf(main).getNextStartedActivity();
		request = shadowOf(main).getNextStartedActivityForResult(); // Robolectric lists the newest first
		final WrittenTestResultActivity screen = Robolectric.buildActivity(WrittenTestResultActivity.class, request.intent).setup().get();
		// The result grid is ready once it has 20 cells, one per question.
		Screens.waitFor(() -> ((GridView) screen.findViewById(R.id.question_set)).getChildCount() == 20);
		return screen;
	}

	/** Hands the finished result screen's answer back to the main page. */
	void back(WrittenTestResultActivity screen) throws Exception {
		// The screen must have finished itself, or its result code and intent would not be final.
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Screens.waitFor(() -> page() != null);
	}

	/** A result grid cell's colour. */
	int cellColour(WrittenTestResultActivity screen, int i) {
		GridView grid = (GridView) screen.findViewById(R.id.question_set);
		// This assumes the cell's background is a ColorDrawable; any other drawable throws
		// ClassCastException.
		return ((android.graphics.drawable.ColorDrawable) grid.getChildAt(i).getBackground()).getColor();
	}

	int colour(int id) {
		return main.getResources().getColor(id);
	}

	String time() {
		return ((TextView) main.findViewById(R.id.time)).getText().toString();
	}

	int seconds() {
		// Parses "mm:ss": "19:05" gives 19*60+5 = 1145. An empty time, as after submitting, throws
		// NumberFormatException, so it is called only while the timer shows.
		String[] t = time().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	@Test
	public void choosingATestFromTheMainPageOrAnotherDrawerScreenShowsIt() throws Exception {
		start();
		choose(main, R.id.written_test);
		assertTrue(shown() instanceof WrittenTestFragment);
		assertEquals("筆試練習", title());
		choose(main, R.id.road_test);
		assertTrue(shown() instanceof RoadTestCategoryFragment);
		assertEquals("路試", title());

		// from the bookmarks screen: the dialog has ActionHandler start the main page on the chosen test
		Screens.drawer(main, R.string.book_mark);
		BookMarkActivity marks = Screens.follow(main);
		Screens.drawer(marks, R.string.test);
		ChooseTestDialog dialog = Screens.follow(marks);
		dialog.findViewById(R.id.written_test).performClick();
		// peek reads the start without taking it off the queue.
		Intent started = shadowOf(dialog).peekNextStartedActivity();
		// BackToMain carries the chosen test's string id to the main page.
		assertEquals(R.string.written_test, started.getIntExtra("BackToMain", 0));
		assertTrue(dialog.isFinishing());
		main = Screens.follow(dialog);
		assertTrue(shown() instanceof WrittenTestFragment);
		assertEquals("筆試練習", title());
		// its quit goes back to the main page under it
		main.findViewById(R.id.quit_btn).performClick();
		Screens.waitFor(() -> shown() instanceof NewMenuFragment);
	}

	@Test
	public void theWrittenTestGivesTwentyQuestionsOneAnswerEachWithPreviousNextAndQuit() throws Exception {
		openTest();
		assertEquals(20, pager.getAdapter().getCount());
		assertEquals("20:00", time());
		Set<String> asked = new HashSet<String>();
		String first = question();
		asked.add(first);
		assertTrue(right.containsKey(first));

		// one answer per question: a second tap moves the choice
		TextView[] rows = answers();
		rows[0].performClick();
		rows = answers();
		rows[1].performClick();
		rows = answers();
		// Only the second row keeps the answered colour; the first goes back to black, so one
		// question holds a single choice.
		assertEquals(colour(R.color.written_test_result_answered), rows[1].getCurrentTextColor());
		assertEquals(0xFF000000, rows[0].getCurrentTextColor());

		// Pages 2 to 20: each step checks the label and collects the question, and 20 distinct
		// texts prove no question repeats.
		for (int i = 2; i <= 20; i++) {
			go(R.id.next_btn);
			assertEquals(i + "/20", ((TextView) page().findViewById(R.id.question_no)).getText().toString());
			asked.add(question());
		}
		assertEquals(20, asked.size());
		// Next on the last page stays at index 19.
		go(R.id.next_btn);
		assertEquals(19, pager.getCurrentItem());
		// 19 taps on the previous button take index 19 back to 0.
		for (int i = 19; i >= 1; i--)
			go(R.id.privous_btn);
		assertEquals(first, question());
		assertEquals(colour(R.color.written_test_result_answered), answers()[1].getCurrentTextColor());

		main.findViewById(R.id.quit_btn).performClick();
		Screens.waitFor(() -> shown() instanceof NewMenuFragment);
	}

	@Test
	public void theTestGoesOnWithItsAnswersAndTimeWhenTheScreenIsMadeAgain() throws Exception {
		openTest();
		String first = question();
		answer(true);
		// One minute of looper time runs before the recreate, so the restored clock must already
		// show less than 20:00.
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		main = Screens.recreate(main);
		pager = (ViewPager) main.findViewById(R.id.question_page);
		Screens.waitFor(() -> page() != null);
		assertEquals(first, question());
		for (TextView a : answers())
			assertEquals(a.getText().toString().equals(right.get(first)), a.getCurrentTextColor() == colour(R.color.written_test_result_answered));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// 20:00 is 1200 s; after 1 min and 2 s about 1138 remain. The 1130 to 1140 window allows
		// for when the clock ticks.
		assertTrue(seconds() <= 1140 && seconds() > 1130);
		go(R.id.next_btn);
		assertEquals(2, pager.getCurrentItem() + 1);
	}

	@Test
	public void withNoBankStoredYetTheTestHasNoQuestionsAndPreviousNextDoNothing() throws Exception {
		// the bank counts as up to date, so the start stores none
		RuntimeEnvironment.getApplication().getSharedPreferences("Token_SP", 0).edit()
				.putLong("LastUpdateExamDate", System.currentTimeMillis()).commit();
		main = Screens.startSignedIn("token-chan", 1);
		choose(main, R.id.written_test);
		pager = (ViewPager) main.findViewById(R.id.question_page);
		assertEquals(0, pager.getAdapter().getCount());
		main.findViewById(R.id.next_btn).performClick();
		main.findViewById(R.id.privous_btn).performClick();
		main.findViewById(R.id.confirm_btn).performClick();
		assertEquals("20:00", time());
		// None of next, previous or confirm started a screen when there are no pages.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void checkingMarksTheAnsweredQuestionsAndACellGoesBackToItsQuestion() throws Exception {
		openTest();
		// Question 1 is answered right, question 2 skipped and question 3 answered wrong: check
		// marks answered cells whatever their correctness, so cells 0 and 2 are coloured and cell
		// 1 is white.
		answer(true);
		go(R.id.next_btn);
		go(R.id.next_btn);
		answer(false);
		WrittenTestResultActivity check = result(R.id.check_btn);
		// no title bar, and no drawer to pull out
		assertFalse(check.getSupportActionBar().isShowing());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, check.mDrawerLayout.getDrawerLockMode(GravityCompat.START));
		assertEquals("已作答的題目", ((TextView) check.findViewById(R.id.check_answer)).getText().toString());
		assertEquals("1", Screens.texts(check.findViewById(R.id.question_set)).get(0));
		assertEquals(colour(R.color.written_test_result_answered), cellColour(check, 0));
		assertEquals(0xFFFFFFFF, cellColour(check, 1));
		assertEquals(colour(R.color.written_test_result_answered), cellColour(check, 2));
		GridView grid = (GridView) check.findViewById(R.id.question_set);
		// Tapping cell 0 finishes the check screen; back() delivers its result, which moves the
		// pager to index 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		back(check);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1/20", ((TextView) page().findViewById(R.id.question_no)).getText().toString());
	}

	@Test
	public void submittingShowsRightWrongAndPassThenTheTestShowsTheAnswersAndItsTimerStops() throws Exception {
		openTest();
		for (int i = 0; i < 20; i++) {
			if (i > 0)
				go(R.id.next_btn);
			// Answers i=0 and 3..17 right and i=2 wrong, leaving 1, 18 and 19 blank: 16 right,
			// which passes, while the next test shows 15 fails.
			if (i != 1 && i < 18)
				answer(i != 2);
		}
		WrittenTestResultActivity done = result(R.id.confirm_btn);
		assertEquals("恭喜你！", ((TextView) done.findViewById(R.id.result_text1)).getText().toString());
		assertEquals("合格", ((TextView) done.findViewById(R.id.result_text2)).getText().toString());
		assertEquals(colour(R.color.written_test_result_right), cellColour(done, 0));
		assertEquals(colour(R.color.wt_fail_text), cellColour(done, 1));
		assertEquals(colour(R.color.wt_fail_text), cellColour(done, 2));
		done.findViewById(R.id.close_btn).performClick();
		back(done);
		// the pages now mark the right answers
		assertEquals("", time());
		assertEquals(View.GONE, main.findViewById(R.id.confirm_btn).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.check_btn).getVisibility());
		go(R.id.next_btn);
		String good = right.get(question());
		for (TextView a : answers())
			assertEquals(a.getText().toString().equals(good), a.getCurrentTextColor() == colour(R.color.written_test_result_right));
		// 21 minutes pass the 20-minute limit, and no result screen starts, so the timer has
		// stopped.
		ShadowLooper.idleMainLooper(21, TimeUnit.MINUTES);
		assertEquals("", time());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void fifteenRightFailsAndAnUnansweredQuestionCountsWrong() throws Exception {
		openTest();
		// Questions 1 to 15 are answered right and 16 to 20 are left blank; cell 15, unanswered,
		// gets the wrong colour.
		for (int i = 0; i < 15; i++) {
			if (i > 0)
				go(R.id.next_btn);
			answer(true);
		}
		WrittenTestResultActivity done = result(R.id.confirm_btn);
		assertEquals("繼續努力！", ((TextView) done.findViewById(R.id.result_text1)).getText().toString());
		assertEquals("不合格", ((TextView) done.findViewById(R.id.result_text2)).getText().toString());
		assertEquals(colour(R.color.written_test_result_right), cellColour(done, 14));
		assertEquals(colour(R.color.wt_fail_text), cellColour(done, 15));
	}

	@Test
	public void timeRunsOutAfterTwentyMinutesNotCountingTimeBehindAnotherScreen() throws Exception {
		start();
		// from the bookmarks screen, so that the test's own main page can be paused as a screen in front would
		Screens.drawer(main, R.string.book_mark);
		BookMarkActivity marks = Screens.follow(main);
		Screens.drawer(marks, R.string.test);
		ChooseTestDialog dialog = Screens.follow(marks);
		dialog.findViewById(R.id.written_test).performClick();
		// Built through a controller so the test can pause and resume this main page.
		ActivityController<MainActivity> test = Robolectric.buildActivity(MainActivity.class,
				shadowOf(dialog).getNextStartedActivity()).setup();
		main = test.get();
		pager = (ViewPager) main.findViewById(R.id.question_page);
		Screens.waitFor(() -> page() != null);
		answer(true);
		ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
		// After 10 of 20 minutes about 600 s remain.
		int left = seconds();
		assertTrue(left <= 600 && left > 590);
		test.pause();
		// These 15 minutes pass while paused and must not be taken off the clock.
		ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
		test.resume();
		ShadowLooper.idleMainLooper();
		// the time behind another screen does not count (the clock was read just before the pause)
		assertTrue(seconds() >= left - 1);
		// Two seconds short of zero, no result screen yet; three more cross zero.
		ShadowLooper.idleMainLooper(left - 2, TimeUnit.SECONDS);
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("00:00", time());
		WrittenTestResultActivity done = result(0);
		// Only the lower 16 bits are compared, so any bits set above them are ignored.
		assertEquals(11, request.requestCode & 0xffff);
		assertEquals("不合格", ((TextView) done.findViewById(R.id.result_text2)).getText().toString());
		// Only the first question was answered, and right.
		assertEquals(colour(R.color.written_test_result_right), cellColour(done, 0));
		assertEquals(colour(R.color.wt_fail_text), cellColour(done, 1));
	}
}
