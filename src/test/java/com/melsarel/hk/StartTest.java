package com.melsarel.hk;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.melsarel.hk.database.WrittenTestDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: the launcher activity against the back end replacement; prints the screen and saves a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
	}

	static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
		for (String text : Screens.texts(activity.getWindow().getDecorView()))
			System.out.println("   " + text);
		Screens.savePng(activity, "screen-" + name);
	}

	@Test
	public void withNoStoredLoginTheLoginMenuShows() throws Exception {
		final SplashLoginActivity splash = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
		Screens.waitFor(() -> splash.findViewById(R.id.acount_login) != null);
		assertNotNull(splash.findViewById(R.id.facebook_login));
		show(splash, "login-menu");
	}

	@Test
	public void withAStoredLoginTheBankIsFetchedAndTheMainPageOpens() throws Exception {
		Screens.storeLogin("token-chan", 1);
		final SplashLoginActivity splash = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
		Screens.waitFor(() -> splash.isFinishing());
		final MainActivity main = Screens.follow(splash);
		final WrittenTestDB bank = WrittenTestDB.getInstance(RuntimeEnvironment.getApplication());
		// the bank is written on a thread of its own: 27 questions, of which a test draws 20
		Screens.waitFor(() -> bank.getAllQuestion() != null && bank.getAllQuestion().size() == 27);
		assertEquals(20, bank.getWrittenTestQuestions().size());
		final ListView list = (ListView) main.findViewById(R.id.list);
		// the shortcut row, then page 1 of the main page's banners
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 6);
		assertTrue(Screens.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.news)));
		show(main, "main-page");
	}

	@Test
	public void aStartTheServerRefusesOrCannotAnswerLeavesTheSplash() throws Exception {
		// a stored login the server no longer knows, no question bank yet: told, and the login menu shows
		Screens.storeLogin("token-gone", 9);
		final SplashLoginActivity refused = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
		Screens.waitFor(() -> refused.findViewById(R.id.acount_login) != null);
		assertEquals("請先登入", ShadowToast.getTextOfLatestToast());
		// a login from there fetches the bank and opens the main page
		refused.findViewById(R.id.acount_login).performClick();
		Screens.waitFor(() -> refused.findViewById(R.id.login_passwd) != null);
		((EditText) refused.findViewById(R.id.login_email)).setText("chan@example.com");
		((EditText) refused.findViewById(R.id.login_passwd)).setText("chan1234");
		refused.findViewById(R.id.login_btn).performClick();
		Screens.waitFor(() -> refused.isFinishing());
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
		// with the bank stored, a start with no network goes on to the main page
		String server = System.getProperty("backend.url");
		System.setProperty("backend.url", "http://127.0.0.1:1");
		try {
			final SplashLoginActivity offline = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
			Screens.waitFor(() -> offline.isFinishing());
			assertEquals(offline.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
			assertEquals(MainActivity.class.getName(), Shadows.shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
		} finally {
			System.setProperty("backend.url", server);
		}
	}
}
