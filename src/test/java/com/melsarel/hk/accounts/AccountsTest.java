/*
 * Drives the splash screen's account flows against the local back end replacement: it types into
 * the forms, taps buttons, then checks toasts, the stored login preferences and the activity
 * started next. Each test starts from fresh back end data, no Facebook session and the login menu
 * on screen. Some tests hold the BackEnd class lock around a tap and a recreate, so the answer can
 * only be handled by the new screen. serverLogin and fetch talk to the back end directly, not
 * through the app, to check what the server stored or serves.
 */
package com.melsarel.hk.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melsarel.hk.Const;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.SplashLoginActivity;
import com.melsarel.hk.activity.TermsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login menu and what it leads to: e-mail login, registration, password reset, Facebook, the terms. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Tests that recreate the activity replace this with the new instance, so the helpers below
	 * always act on the current screen.
	 */
	SplashLoginActivity splash;

	@Before
	public void setUp() throws Exception {
		// Resets back end data and the database singletons, so ids and registrations made in one
		// test do not carry into the next.
		Screens.freshStart();
		// Clears any Facebook session left by an earlier test, so each Facebook tap starts a new
		// login.
		Session.setActiveSession(null);
		splash = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
		// Waiting for the account button means the splash has settled on the login menu before any
		// test taps.
		Screens.waitFor(() -> splash.findViewById(R.id.acount_login) != null);
	}

	private void open(int id, final int shows) throws Exception {
		splash.findViewById(id).performClick();
		// The form that a tap opens appears on a later looper pass, so the wait runs the looper
		// until the expected view exists.
		Screens.waitFor(() -> splash.findViewById(shows) != null);
	}

	private void type(int id, String text) {
		((EditText) splash.findViewById(id)).setText(text);
	}

	/** Taps and waits for the toast that follows (the server's answer included). */
	private String tapForToast(int id) throws Exception {
		// Counting toasts, not reading the latest text, keeps an identical earlier message, such
		// as a repeated error, from ending the wait too soon.
		final int before = ShadowToast.shownToastCount();
		splash.findViewById(id).performClick();
		Screens.waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	static SharedPreferences stored() {
		// The same file and keys that Screens.storeLogin writes; the assertions read the login the
		// app stored here.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Token_SP", Context.MODE_PRIVATE);
	}

	/** users/login straight on the back end, as the e-mail login posts it: the user or the error. */
	static JsonObject serverLogin(String mail, String passwd) throws Exception {
		JsonObject d = new JsonObject();
		d.addProperty("e_mail", mail);
		d.addProperty("passwd", passwd);
		// Enabling output makes HttpURLConnection send a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "/users/login").openConnection();
		c.setDoOutput(true);
		// The body is a single form field named data that holds the JSON, URL-encoded as UTF-8.
		c.getOutputStream().write(("data=" + URLEncoder.encode(d.toString(), "UTF-8")).getBytes("UTF-8"));
		// Reading the input stream sends the request and parses the reply as one JSON object. An
		// HTTP error status would throw here instead.
		return new Gson().fromJson(new InputStreamReader(c.getInputStream(), "UTF-8"), JsonObject.class);
	}

	static String fetch(String url) throws Exception {
		// ISO-8859-1 maps each byte to one char, so a caller can get the exact bytes back and
		// decode them as it needs.
		return new String(new URL(url).openStream().readAllBytes(), "ISO-8859-1");
	}

	private MainActivity mainPage() throws Exception {
		// The splash finishes once it starts the main page. follow then builds that activity from
		// the intent it recorded.
		Screens.waitFor(() -> splash.isFinishing());
		return Screens.follow(splash);
	}

	@Test
	public void emailLoginStoresTheUserAndOpensTheMainPage() throws Exception {
		open(R.id.acount_login, R.id.login_passwd);
		type(R.id.login_email, "chan@example.com");
		type(R.id.login_passwd, "chan1234");
		splash.findViewById(R.id.login_btn).performClick();
		assertTrue(mainPage() instanceof MainActivity);
		// Token, id, age and licence come from the back end's user record, so these values track
		// its fresh data.
		assertEquals("token-chan", stored().getString("Token_key", null));
		assertEquals(1, stored().getInt("Id_Key", -1));
		assertEquals(35, stored().getInt("Age_key", -1));
		assertEquals("私家車", stored().getString("Car_License_key", null));
		// freshStart emptied Const.Token, so this shows that login also sets the in-memory copy.
		assertEquals("token-chan", Const.Token);
	}

	@Test
	public void aLoginAnsweredAfterTheScreenIsMadeAgainOpensTheMainPageFromTheNewScreen() throws Exception {
		open(R.id.acount_login, R.id.login_passwd);
		type(R.id.login_email, "chan@example.com");
		type(R.id.login_passwd, "chan1234");
		synchronized (BackEnd.class) { // the answer comes once the screen is made again
			splash.findViewById(R.id.login_btn).performClick();
			splash = Screens.recreate(splash);
		}
		// mainPage waits on the recreated activity, so this passes only if the delayed answer
		// reaches the new screen.
		mainPage();
	}

	@Test
	public void aWrongPasswordOrUnknownMailIsToldAndTheFormCanBeSentAgain() throws Exception {
		open(R.id.acount_login, R.id.login_passwd);
		type(R.id.login_email, "chan@example.com");
		type(R.id.login_passwd, "chan12345");
		// A wrong password and an unknown mail get the same message.
		assertEquals("電郵或密碼不正確", tapForToast(R.id.login_btn));
		type(R.id.login_email, "nobody@example.com");
		type(R.id.login_passwd, "chan1234");
		assertEquals("電郵或密碼不正確", tapForToast(R.id.login_btn));
		// After two failures the splash is still up and nothing is stored, so the form can be sent
		// again with another account.
		assertFalse(splash.isFinishing());
		assertNull(stored().getString("Token_key", null));
		type(R.id.login_email, "lee@example.com");
		type(R.id.login_passwd, "lee5678");
		splash.findViewById(R.id.login_btn).performClick();
		mainPage();
		// Id 2 shows that the second account's record, not the first, was stored.
		assertEquals(2, stored().getInt("Id_Key", -1));
	}

	@Test
	public void registrationChecksEachFieldInOrderThenCreatesTheUser() throws Exception {
		open(R.id.acount_login, R.id.regist_account);
		open(R.id.regist_account, R.id.tc_box);
		// With nothing filled in, the first check reached is the e-mail. Each later step fills one
		// field and expects the next message, so the order of the checks is itself under test.
		assertEquals(splash.getString(R.string.email_null), tapForToast(R.id.login_btn));
		type(R.id.email, "chan@example.com");
		assertEquals(splash.getString(R.string.passwd_null), tapForToast(R.id.login_btn));
		type(R.id.passwd, "abc1234");
		type(R.id.re_passwd, "abc1234");
		// A 7-character password is refused here and a 21-character one below, while the
		// 20-character one passes. So 20 is accepted at the upper end.
		assertEquals(splash.getString(R.string.passwd_length_error), tapForToast(R.id.login_btn));
		type(R.id.passwd, "abcdefghij0123456789x");
		assertEquals(splash.getString(R.string.passwd_length_error), tapForToast(R.id.login_btn));
		type(R.id.passwd, "abcdefghij0123456789");
		// The repeat field still holds the 7-character value, so the mismatch check comes next.
		assertEquals(splash.getString(R.string.reenter_passwd), tapForToast(R.id.login_btn));
		type(R.id.re_passwd, "abcdefghij0123456789");
		assertEquals(splash.getString(R.string.nickname_null), tapForToast(R.id.login_btn));
		type(R.id.nick_name, "新手司機");
		assertEquals(splash.getString(R.string.age_null), tapForToast(R.id.login_btn));
		type(R.id.age, "19");
		assertEquals(splash.getString(R.string.gender_null), tapForToast(R.id.login_btn));
		((CompoundButton) splash.findViewById(R.id.gender_female)).setChecked(true);
		assertEquals(splash.getString(R.string.licence_null), tapForToast(R.id.login_btn));
		((CompoundButton) splash.findViewById(R.id.licence_van)).setChecked(true);
		assertEquals(splash.getString(R.string.tc_not_check), tapForToast(R.id.login_btn));
		((CompoundButton) splash.findViewById(R.id.tc_box)).setChecked(true);
		// the e-mail is taken: the server refuses, the form stays
		assertEquals("此電郵已被註冊", tapForToast(R.id.login_btn));
		// Only the e-mail changes; every other field keeps its value from the refused attempt.
		type(R.id.email, "newbie@example.com");
		splash.findViewById(R.id.login_btn).performClick();
		mainPage();
		// The new user gets id 4, after ids 1 to 3, which the other tests find already present.
		assertEquals(4, stored().getInt("Id_Key", -1));
		assertEquals("female", stored().getString("Gender_key", null));
		assertEquals(19, stored().getInt("Age_key", -1));
		assertEquals("客貨車", stored().getString("Car_License_key", null));
		// A direct login with the new password shows the server stored the password and nickname,
		// and that the app stored the same token the server issues.
		JsonObject user = serverLogin("newbie@example.com", "abcdefghij0123456789");
		assertEquals("新手司機", user.get("user_name").getAsString());
		assertEquals(stored().getString("Token_key", null), user.get("token").getAsString());
	}

	@Test
	public void aRegistrationAnsweredAfterTheScreenIsMadeAgainOpensTheMainPageFromTheNewScreen() throws Exception {
		open(R.id.acount_login, R.id.regist_account);
		open(R.id.regist_account, R.id.tc_box);
		type(R.id.email, "newbie@example.com");
		type(R.id.passwd, "abcdefghij0123456789");
		type(R.id.re_passwd, "abcdefghij0123456789");
		type(R.id.nick_name, "新手司機");
		type(R.id.age, "19");
		((CompoundButton) splash.findViewById(R.id.gender_female)).setChecked(true);
		((CompoundButton) splash.findViewById(R.id.licence_van)).setChecked(true);
		((CompoundButton) splash.findViewById(R.id.tc_box)).setChecked(true);
		synchronized (BackEnd.class) {
			splash.findViewById(R.id.login_btn).performClick();
			splash = Screens.recreate(splash);
		}
		mainPage();
		// Same new id as in the uninterrupted registration, so the answer was handled exactly
		// once.
		assertEquals(4, stored().getInt("Id_Key", -1));
	}

	@Test
	public void passwordResetIsSentForAKnownMailAndAnUnknownOneIsTold() throws Exception {
		open(R.id.acount_login, R.id.forgot_passwd);
		splash.findViewById(R.id.forgot_passwd).performClick();
		// The first tap opened the login form, which holds forgot_passwd. This second tap opens
		// the reset form, which has no regist_account button.
		Screens.waitFor(() -> splash.findViewById(R.id.regist_account) == null);
		type(R.id.login_email, "nobody@example.com");
		assertEquals("此電郵未有註冊", tapForToast(R.id.login_btn));
		// The refusal leaves the reset form on screen.
		assertNull(splash.findViewById(R.id.regist_account));
		type(R.id.login_email, "lee@example.com");
		assertEquals(splash.getString(R.string.fp_email_sent), tapForToast(R.id.login_btn));
		// back to the login form
		Screens.waitFor(() -> splash.findViewById(R.id.regist_account) != null);
	}

	@Test
	public void aResetAnsweredAfterTheScreenIsMadeAgainClosesTheFormOfTheNewScreen() throws Exception {
		open(R.id.acount_login, R.id.forgot_passwd);
		splash.findViewById(R.id.forgot_passwd).performClick();
		Screens.waitFor(() -> splash.findViewById(R.id.regist_account) == null);
		// Two entries: the login form and the reset form above it.
		assertEquals(2, splash.getSupportFragmentManager().getBackStackEntryCount());
		type(R.id.login_email, "lee@example.com");
		synchronized (BackEnd.class) {
			splash.findViewById(R.id.login_btn).performClick();
			splash = Screens.recreate(splash);
		}
		Screens.waitFor(() -> splash.getString(R.string.fp_email_sent).equals(ShadowToast.getTextOfLatestToast()));
		// Only the reset form was popped, and on the recreated activity's fragment manager.
		assertEquals(1, splash.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void aResetOrLoginThatFailsAfterItsFormWasLeftIsTold() throws Exception {
		String server = System.getProperty("backend.url");
		System.setProperty("backend.url", "http://127.0.0.1:1"); // nothing answers there
		open(R.id.acount_login, R.id.forgot_passwd);
		splash.findViewById(R.id.forgot_passwd).performClick();
		Screens.waitFor(() -> splash.findViewById(R.id.regist_account) == null);
		type(R.id.login_email, "lee@example.com");
		splash.findViewById(R.id.login_btn).performClick();
		// Leaving the form straight after the tap means the connection failure arrives when its
		// form is gone. The wait checks that the toast still shows and the login form is back.
		splash.onBackPressed();
		Screens.waitFor(() -> ShadowToast.shownToastCount() == 1 && splash.findViewById(R.id.regist_account) != null);
		type(R.id.login_email, "chan@example.com");
		type(R.id.login_passwd, "chan1234");
		splash.findViewById(R.id.login_btn).performClick();
		splash.onBackPressed();
		// Backing out of the login form returns to the login menu, and this second failure is
		// still shown as a toast.
		Screens.waitFor(() -> ShadowToast.shownToastCount() == 2 && splash.findViewById(R.id.acount_login) != null);
		assertEquals(splash.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		System.setProperty("backend.url", server);
	}

	@Test
	public void facebookLoginFindsTheUserByItsFacebookId() throws Exception {
		// The facebook.user property holds the profile used for this login. Its id belongs to an
		// account already on the back end, so that account's token and id are stored. It is
		// cleared in finally so later tests get the default profile.
		System.setProperty("facebook.user", "{\"id\":\"100003\",\"name\":\"黃志強\",\"email\":\"wong@example.com\"}");
		try {
			splash.findViewById(R.id.facebook_login).performClick();
			mainPage();
		} finally {
			System.clearProperty("facebook.user");
		}
		assertEquals("token-wong", stored().getString("Token_key", null));
		assertEquals(3, stored().getInt("Id_Key", -1));
	}

	@Test
	public void aNewFacebookUserIsCreated() throws Exception {
		splash.findViewById(R.id.facebook_login).performClick();
		mainPage();
		// The default profile matches no stored account, so a new user gets id 4 and a
		// 36-character token.
		assertEquals(4, stored().getInt("Id_Key", -1));
		assertEquals("male", stored().getString("Gender_key", null));
		assertEquals(36, stored().getString("Token_key", "").length());
	}

	@Test
	public void theTermsFromTheLoginMenuAndFromSettingsAreServed() throws Exception {
		splash.findViewById(R.id.terms).performClick();
		TermsDialog terms = Screens.follow(splash);
		String url = Shadows.shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(System.getProperty("backend.url") + "/html/terms.html", url);
		// fetch returns the bytes as ISO-8859-1 chars. Re-encoding and decoding them as UTF-8
		// restores the heading text.
		assertTrue(new String(fetch(url).getBytes("ISO-8859-1"), "UTF-8").contains("<h3>使用條款</h3>"));
		terms.findViewById(R.id.confirm_btn).performClick();
		// Confirming closes the terms activity.
		assertTrue(terms.isFinishing());

		// The settings entry in the signed-in drawer must open the same page URL.
		MainActivity main = Screens.startSignedIn("token-chan", 1);
		Screens.drawer(main, R.string.menu_setting);
		Screens.waitFor(() -> main.findViewById(R.id.user_agreement) != null);
		main.findViewById(R.id.user_agreement).performClick();
		terms = Screens.follow(main);
		assertEquals(url, Shadows.shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
