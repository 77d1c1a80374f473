package com.melsarel.hk;

import android.app.Activity;
import android.widget.ListView;

import com.melsarel.hk.database.WrittenTestDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
}
