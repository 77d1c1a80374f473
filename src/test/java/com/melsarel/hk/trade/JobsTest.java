/*
 * Robolectric tests of the jobs board, reusing the static helpers of MarketTest for pager pages,
 * lists, rows, district taps, opening rows and reading texts. jobs() signs in, opens the board
 * from the drawer and waits for the first pager page, and every test here starts from it. The
 * tests cover the listings of the two pages, rebuilding the screen from saved state, the area and
 * district filters, a job's detail with call and bookmark, a job opened by an action string, and
 * posting a job through the terms dialog.
 */
package com.melsarel.hk.trade;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.devsmart.android.ui.HorizontalListView;
import com.github.kevinsawicki.http.HttpRequest;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.FindJobActivity;
import com.melsarel.hk.activity.FindJobDetailActivity;
import com.melsarel.hk.activity.TermsDialog;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.upload.UploadJobActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.melsarel.hk.trade.MarketTest.action;
import static com.melsarel.hk.trade.MarketTest.list;
import static com.melsarel.hk.trade.MarketTest.open;
import static com.melsarel.hk.trade.MarketTest.page;
import static com.melsarel.hk.trade.MarketTest.rows;
import static com.melsarel.hk.trade.MarketTest.tap;
import static com.melsarel.hk.trade.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the jobs board, its filters, a job's detail and the way to post a job. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Before
	public void setUp() throws Exception {
		// Resets shared state so bookmarks and screens from an earlier test do not carry over.
		Screens.freshStart();
	}

	/**
	 * Each call creates a new signed-in main screen, and returns the board only once page 0
	 * exists, since page() answers null until the pager has created that fragment.
	 */
	static FindJobActivity jobs() throws Exception {
		MainActivity main = Screens.startSignedIn("token-lee", 2);
		Screens.drawer(main, R.string.job);
		final FindJobActivity jobs = Screens.follow(main);
		Screens.waitFor(() -> page(jobs, 0) != null);
		return jobs;
	}

	@Test
	public void browseJobs() throws Exception {
		FindJobActivity jobs = jobs();
		assertEquals(2, ((ViewPager) jobs.findViewById(R.id.viewpager)).getAdapter().getCount());
		// list(jobs, n) turns the pager to page n first, so each page's rows are read from its own
		// list.
		assertEquals(Arrays.asList("私家車司機", "貨車司機"), rows(list(jobs, 0)));
		assertEquals(Arrays.asList("汽車維修技工", "洗車員"), rows(list(jobs, 1)));
	}

	@Test
	public void theJobsScreenComesBackFromItsSavedState() throws Exception {
		FindJobActivity jobs = jobs();
		// the process ended behind another app: a new screen from the saved state opens
		Bundle state = new Bundle();
		// The running screen's state goes into the bundle; building a new activity from the same
		// intent with setup(state) stands for a screen recreated after its process ended. The wait
		// covers the adapter being set only after the new screen loads.
		Screens.controller(jobs).saveInstanceState(state);
		final FindJobActivity restored = Robolectric.buildActivity(FindJobActivity.class, jobs.getIntent()).setup(state).get();
		Screens.waitFor(() -> ((ViewPager) restored.findViewById(R.id.viewpager)).getAdapter() != null);
		assertEquals(2, ((ViewPager) restored.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void filterByAreaAndDistrict() throws Exception {
		FindJobActivity jobs = jobs();
		View page = page(jobs, 0);
		HorizontalListView strip = (HorizontalListView) page.findViewById(R.id.district);
		// Area kl leaves one job on page 0 and fills the district strip with 5 entries; area hk
		// leaves the other job, and its districts then narrow it to none or back to one.
		page.findViewById(R.id.kl).performClick();
		assertEquals(Arrays.asList("貨車司機"), rows(list(jobs, 0)));
		assertEquals(5, strip.getAdapter().getCount());
		page.findViewById(R.id.hk).performClick();
		assertEquals(Arrays.asList("私家車司機"), rows(list(jobs, 0)));
		tap(strip, "中西區");
		assertEquals(0, list(jobs, 0).getCount());
		tap(strip, "灣仔區");
		assertEquals(Arrays.asList("私家車司機"), rows(list(jobs, 0)));
		// all drops both the area and the district: both jobs return and the district row hides.
		page.findViewById(R.id.all).performClick();
		assertEquals(2, list(jobs, 0).getCount());
		assertEquals(View.GONE, page.findViewById(R.id.district_rl).getVisibility());

		// Page 1 has its own filters: area nt keeps both of its jobs and a district then narrows
		// them to one.
		page = page(jobs, 1);
		page.findViewById(R.id.nt).performClick();
		assertEquals(Arrays.asList("汽車維修技工", "洗車員"), rows(list(jobs, 1)));
		tap((HorizontalListView) page.findViewById(R.id.district), "屯門區");
		assertEquals(Arrays.asList("洗車員"), rows(list(jobs, 1)));
	}

	@Test
	public void jobDetailCallAndBookmark() throws Exception {
		FindJobActivity jobs = jobs();
		// Row 0 of page 0 is the first job listed in browseJobs.
		FindJobDetailActivity job = open(jobs, list(jobs, 0), 0);
		assertEquals("私家車司機", text(job, R.id.job_position));
		assertEquals("大文貿易公司", text(job, R.id.employer));
		assertEquals("灣仔區", text(job, R.id.area));
		assertEquals("司機", text(job, R.id.job_type));
		assertEquals("7", text(job, R.id.view_number));
		assertEquals("五天工作，有勤工獎", text(job, R.id.benifit));
		job.findViewById(R.id.call_btn).performClick();
		assertEquals("tel:9123 4567", shadowOf(job).getNextStartedActivity().getDataString());
		job.findViewById(R.id.book_mark_btn).performClick();
		assertEquals(job.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
		// The bookmark is stored under type "FindJob" with id 1, the id of the job in row 0.
		assertTrue(BookMarkDB.getInstance(job).isBookmarked("FindJob", 1));

		// Opens a job by action string, as a push would, and waits until its item_id field shows.
		FindJobDetailActivity pushed = action("job:3", R.id.item_id);
		assertEquals("汽車維修技工", text(pushed, R.id.job_position));
		assertEquals("荃灣區", text(pushed, R.id.area));
	}

	@Test
	public void postAJobAfterTheSecondTerms() throws Exception {
		FindJobActivity jobs = jobs();
		jobs.findViewById(R.id.add_job).performClick();
		TermsDialog terms = Screens.follow(jobs);
		// The terms page URL is then fetched over HTTP to confirm the back end serves that page.
		String url = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url.endsWith("/html/second_terms.html"));
		assertTrue(HttpRequest.get(url).body().contains("刊登條款"));
		// Confirming must finish the dialog and start the upload form, which Screens.follow takes
		// from the dialog.
		terms.findViewById(R.id.confirm_btn).performClick();
		assertTrue(terms.isFinishing());
		assertEquals(UploadJobActivity.class, Screens.follow(terms).getClass());
	}
}
