/*
 * Robolectric tests of news and information articles for a signed-in user 1. Lists are opened from
 * drawer entries and their rows are drawn through the adapter. A row tap is checked only by the
 * intent it starts and that intent's id extra. Detail screens are opened by broadcasting an action
 * string to the action handler and following the activity it starts. action and texts are static
 * so other test classes reuse them to reach screens by action and read their text.
 */
package com.melsarel.hk.content;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.activity.FullScreenImageActivity;
import com.melsarel.hk.activity.InformationDetailActivity;
import com.melsarel.hk.activity.NewsDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News and information articles: the lists in the main screen, the detail screens, a photo full screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
		main = Screens.startSignedIn("token-chan", 1);
	}

	/** The list of the fragment the drawer entry put in the main screen, once its rows arrived. */
	private ListView listFromDrawer(int titleId, int rows) throws Exception {
		Screens.drawer(main, titleId);
		// The fragment's view can be null while it is being made, and the adapter null until rows
		// arrive, so the wait checks each step and ends only at the exact row count.
		Screens.waitFor(() -> {
			View v = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
			ListView l = v == null ? null : (ListView) v.findViewById(R.id.list);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() == rows;
		});
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
	}

	/** An action as the app's banners and pushes send it (to ActionHandler), and the screen it opens. */
	static <T extends Activity> T action(String action) throws Exception {
		// The action goes in the ACTION extra of the app's action broadcast; the handler starts
		// the screen from the application context, so the wait and follow use the application's
		// shadow.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.melsarel.hk.action_handle").putExtra("ACTION", action));
		Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return Screens.follow(RuntimeEnvironment.getApplication());
	}

	static List<String> texts(Activity a) {
		// The whole decor view is read, so action bar titles are included with the content.
		return Screens.texts(a.getWindow().getDecorView());
	}

	@Test
	public void newsListShowsRowsAndATapOpensTheItem() throws Exception {
		ListView list = listFromDrawer(R.string.news, 3);
		// getView with no recycled view draws row 1 fresh, whether or not it is on screen.
		List<String> row = Screens.texts(list.getAdapter().getView(1, null, list));
		assertEquals("[隧道收費下月調整, 20/02]", row.toString());
		// The second row must open NewsDetailActivity with news id 2.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("id", -1));
	}

	@Test
	public void aNewsActionShowsTheItem() throws Exception {
		// The space after the colon in "news: 2" is accepted and still opens item 2.
		final NewsDetailActivity detail = action("news: 2");
		Screens.waitFor(() -> texts(detail).contains("隧道收費下月調整"));
		// the view count grows with each reading
		assertTrue(texts(detail).containsAll(java.util.Arrays.asList("最新消息", "20/02/2016", "86")));
		WebView body = (WebView) detail.findViewById(R.id.text_content);
		// The body is loaded with loadDataWithBaseURL, so its HTML is read from the shadow's last
		// such load.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("政府宣布部分隧道收費將於下月調整。"));
	}

	@Test
	public void informationListShowsArticlesAndATapOpensOne() throws Exception {
		ListView list = listFromDrawer(R.string.information_resource, 3);
		// Row 1 of the information list shows only the article title.
		assertEquals("[驗車程序]", Screens.texts(list.getAdapter().getView(1, null, list)).toString());
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(InformationDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("id", -1));
	}

	@Test
	public void theNewsListTitlesTheScreenWhenItIsMadeAgain() throws Exception {
		listFromDrawer(R.string.news, 3);
		main = Screens.recreate(main);
		assertEquals("最新消息", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void anArticleShowsItsBodyAndAnInAppLinkGoesToTheActionHandler() throws Exception {
		final InformationDetailActivity article = action("information:2");
		final WebView body = (WebView) article.findViewById(R.id.text_content);
		// The body loads after the article arrives, so the test waits for the first load before
		// reading it.
		Screens.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("車齡六年以上的私家車須每年驗車。"));
		assertEquals(1, ((ViewPager) article.findViewById(R.id.banner)).getAdapter().getCount());
		// a link that is not http is an app action: news:1 opens that news item
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "news:1");
		Intent started = shadowOf(article).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("id", -1));
		// an http link goes to the browser
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://www.td.gov.hk/");
		assertEquals(Intent.ACTION_VIEW, shadowOf(article).getNextStartedActivity().getAction());
	}

	@Test
	public void aVideoInAnArticleGoesFullScreenAgainAfterLeavingIt() throws Exception {
		final InformationDetailActivity article = action("information:2");
		final WebView body = (WebView) article.findViewById(R.id.text_content);
		// The chrome client is set on the WebView only after setup, so the test waits for it
		// before calling it.
		Screens.waitFor(() -> shadowOf(body).getWebChromeClient() != null);
		FrameLayout container = (FrameLayout) article.findViewById(R.id.webcontainer);
		// Two rounds show that leaving full screen restores what a second full screen needs: the
		// video goes into the container as its one child, and on hide the body is visible again.
		for (int i = 0; i < 2; i++) {
			// what the WebView does when the video's full-screen button is tapped, then left
			View video = new View(article);
			shadowOf(body).getWebChromeClient().onShowCustomView(video, null);
			assertTrue(video.isShown());
			assertEquals(1, container.getChildCount());
			shadowOf(body).getWebChromeClient().onHideCustomView();
			assertEquals(View.VISIBLE, body.getVisibility());
		}
	}

	@Test
	public void aTapOnADetailPhotoShowsItFullScreen() throws Exception {
		final InformationDetailActivity article = action("information:1");
		final ViewPager banner = (ViewPager) article.findViewById(R.id.banner);
		// The banner builds its pages after the article loads, so the test waits for a page before
		// tapping its image.
		Screens.waitFor(() -> banner.getChildCount() > 0);
		banner.getChildAt(0).findViewById(R.id.image).performClick();
		// peek leaves the intent in place, so Screens.follow below can still start the full-screen
		// activity from it.
		Intent started = shadowOf(article).peekNextStartedActivity();
		// The image URL points at the local backend on whatever port it was given.
		assertTrue(started.getStringExtra("ImageUrl").matches("http://127\\.0\\.0\\.1:\\d+/images/article1_a\\.png"));
		final FullScreenImageActivity full = Screens.follow(article);
		Screens.waitFor(() -> ((ImageView) full.findViewById(R.id.image)).getDrawable() != null);
		// A tap on the full-screen image closes it.
		full.findViewById(R.id.image).performClick();
		assertTrue(full.isFinishing());
	}
}
