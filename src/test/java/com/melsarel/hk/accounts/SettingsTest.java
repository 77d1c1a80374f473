/*
 * Robolectric tests that drive the signed-in settings screen by clicks and check the intents,
 * notifications, toasts and backend state that result. setUp signs in as user 1, opens the
 * settings entry from the drawer and waits for its logout view, so every test starts on that
 * screen through the shared main field. Profile changes go through ProfileSettingActivity, which
 * starts ChangeProfileService. The tests run that service by hand with the captured intent, then
 * log in through AccountsTest to see which password the server now accepts. Push messages are fed
 * to PushNotificationReceiver directly and counted in the shadow NotificationManager.
 */
package com.melsarel.hk.accounts;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.melsarel.hk.Const;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.Screens;
import com.melsarel.hk.SplashLoginActivity;
import com.melsarel.hk.activity.ContactUsDialog;
import com.melsarel.hk.activity.ProfileSettingActivity;
import com.melsarel.hk.push.PushNotificationReceiver;
import com.melsarel.hk.service.ChangeProfileService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings page of a signed-in user (chan): contact us, notifications, profile, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
		main = Screens.startSignedIn("token-chan", 1);
		Screens.drawer(main, R.string.menu_setting);
		// The drawer swap can finish after Screens.drawer returns, so the tests wait for the
		// logout view; without this wait, findViewById in a test could return null.
		Screens.waitFor(() -> main.findViewById(R.id.logout) != null);
	}

	private int notifications() {
		// Robolectric's shadow keeps every notification posted in this test, so the count only
		// grows as pushes are shown.
		return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private void push() {
		// The receiver reads its payload from the "message" extra as JSON with action, title and
		// content fields.
		Intent message = new Intent().putExtra("message", "{\"action\":\"news:1\",\"title\":\"新消息\",\"content\":\"考牌須知\"}");
		// The receiver is built as a service and given one start command with start id 1, in the
		// way the system would start it.
		Robolectric.buildService(PushNotificationReceiver.class, message).create().startCommand(0, 1);
	}

	private ProfileSettingActivity profile() throws Exception {
		// The user settings entry starts ProfileSettingActivity, and Screens.follow turns that
		// started intent into the running screen.
		main.findViewById(R.id.user_setting).performClick();
		return Screens.follow(main);
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs the service the screen started and waits for its toast. */
	private void runService(Activity from, String toast) throws Exception {
		// getNextStartedService removes the recorded intent, so each call sees the next service
		// the screen asked for; the assert checks its target before the service runs.
		Intent intent = Shadows.shadowOf(from).getNextStartedService();
		assertEquals(ChangeProfileService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ChangeProfileService.class, intent).create().startCommand(0, 1);
		// The service reports its outcome only by toast, so the wait ends when the latest toast
		// has the expected text.
		Screens.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void contactUsAndAdEnquiryLinksReachTheActionHandler() throws Exception {
		// The ad entry's started activity is popped here and not followed, so the follow after the
		// contact click gets the contact dialog.
		main.findViewById(R.id.ads_request).performClick();
		assertEquals(ContactUsDialog.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.contact_us).performClick();
		ContactUsDialog dialog = Screens.follow(main);
		WebView web = (WebView) dialog.findViewById(R.id.webview);
		ShadowWebView shadow = Shadows.shadowOf(web);
		// Each href in the HTML the dialog loaded is taken in page order, which is the order the
		// expected string lists them in.
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(shadow.getLastLoadData().data);
		String opened = "";
		while (links.find()) {
			// The client must take over each link (return true) and start an activity for it
			// instead of loading it in the WebView.
			assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, links.group(1)));
			Intent started = Shadows.shadowOf(dialog).getNextStartedActivity();
			// A mail link arrives wrapped in a chooser; the inner intent from EXTRA_INTENT must
			// carry the app name as its subject, and it is logged in place of the chooser.
			if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
				Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
				started = mail;
			}
			opened += started.getAction() + " " + Uri.decode(started.getData().toString()) + ";";
		}
		assertEquals("android.intent.action.VIEW http://www.driverhub.example;"
				+ "android.intent.action.VIEW http://www.facebook.com/driverhub.example;"
				+ "android.intent.action.SENDTO mailto:info@driverhub.example;", opened);
		// The confirm button must close the dialog.
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void notificationsOffSilencesPushMessages() throws Exception {
		main.findViewById(R.id.notification).performClick();
		Screens.waitFor(() -> main.findViewById(R.id.notification_on) != null);
		CheckBox on = (CheckBox) main.findViewById(R.id.notification_on);
		// Notifications start enabled; the first click turns them off, so the push adds nothing
		// (0), and the second turns them back on, so the next push makes the count 1.
		assertTrue(on.isChecked());
		on.performClick();
		push();
		assertEquals(0, notifications());
		on.performClick();
		push();
		assertEquals(1, notifications());
	}

	@Test
	public void profileChangesThePasswordAndThePhoto() throws Exception {
		ProfileSettingActivity profile = profile();
		profile.findViewById(R.id.profile_image).performClick();
		// The photo tap asks a GET_CONTENT picker for a result, and the test answers that request
		// itself below.
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File photo = new File(profile.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(photo);
		// An 800x600 PNG written to the cache dir is the photo the picker hands back.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// RESULT_OK with the file URI is delivered to the request the screen made, as if the user
		// picked that file.
		Shadows.shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		type(profile, R.id.old_passwd, "chan1234");
		type(profile, R.id.passwd, "newpass99");
		type(profile, R.id.re_passwd, "newpass99");
		profile.findViewById(R.id.submit).performClick();
		// Submitting closes the screen at once; the upload and password change happen in the
		// service run next.
		assertTrue(profile.isFinishing());
		runService(profile, main.getString(R.string.upload_profile_finished));
		// After the change, the old password must be refused and the new one accepted.
		assertTrue(AccountsTest.serverLogin("chan@example.com", "chan1234").has("error"));
		JsonObject user = AccountsTest.serverLogin("chan@example.com", "newpass99");
		String image = AccountsTest.fetch(user.get("profile_image_url").getAsString());
		// a JPEG fitted into 500x500
		assertTrue(image.startsWith("\u00ff\u00d8"));
		// getBytes with ISO-8859-1 turns each char back into one byte, so BitmapFactory gets the
		// image bytes.
		Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(image.getBytes("ISO-8859-1"), 0, image.length());
		// Fitting 800x600 into 500x500 keeps the aspect ratio: width 500, height 600 * 500 / 800 =
		// 375.
		assertEquals(500, sent.getWidth());
		assertEquals(375, sent.getHeight());
	}

	@Test
	public void profileRefusesBadPasswordsAndTheServerAWrongOldOne() throws Exception {
		ProfileSettingActivity profile = profile();
		// With every field empty, the first check fails with the missing-password toast.
		profile.findViewById(R.id.submit).performClick();
		assertEquals(main.getString(R.string.passwd_null), ShadowToast.getTextOfLatestToast());
		type(profile, R.id.old_passwd, "chan1234");
		// Five characters fail the length check.
		type(profile, R.id.passwd, "short");
		profile.findViewById(R.id.submit).performClick();
		assertEquals(main.getString(R.string.passwd_length_error), ShadowToast.getTextOfLatestToast());
		type(profile, R.id.passwd, "newpass99");
		type(profile, R.id.re_passwd, "newpass98");
		profile.findViewById(R.id.submit).performClick();
		assertEquals(main.getString(R.string.reenter_passwd), ShadowToast.getTextOfLatestToast());
		// None of the local checks above close the screen or start the service.
		assertFalse(profile.isFinishing());
		// A wrong old password passes the local checks, so the service runs and the server refuses
		// it with its own message, shown as the toast.
		type(profile, R.id.old_passwd, "chan0000");
		type(profile, R.id.re_passwd, "newpass99");
		profile.findViewById(R.id.submit).performClick();
		runService(profile, "舊密碼不正確");
		// The refused change must leave the password as it was: the new one fails and the old one
		// still logs in user 1.
		assertTrue(AccountsTest.serverLogin("chan@example.com", "newpass99").has("error"));
		assertEquals(1, AccountsTest.serverLogin("chan@example.com", "chan1234").get("id").getAsInt());
	}

	@Test
	public void aProfileChangeThatCannotReachTheServerStopsWithoutSayingItWasDone() throws Exception {
		ProfileSettingActivity profile = profile();
		type(profile, R.id.old_passwd, "chan1234");
		type(profile, R.id.passwd, "newpass99");
		type(profile, R.id.re_passwd, "newpass99");
		profile.findViewById(R.id.submit).performClick();
		String server = System.getProperty("backend.url");
		// Binding a ServerSocket to port 0 and closing it yields a local port with no listener, so
		// a connection to it is refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		// The URL changes only after submit and before the service is built, so just the service's
		// request goes to the closed port.
		System.setProperty("backend.url", "http://127.0.0.1:" + closed.getLocalPort());
		// Resetting the toasts lets the null check below show that the failed service showed no
		// toast.
		ShadowToast.reset();
		Intent intent = Shadows.shadowOf(profile).getNextStartedService();
		ChangeProfileService service = Robolectric.buildService(ChangeProfileService.class, intent).create().startCommand(0, 1).get();
		Screens.waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
		// The URL is restored before the login below, which must reach the working backend.
		System.setProperty("backend.url", server);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(1, AccountsTest.serverLogin("chan@example.com", "chan1234").get("id").getAsInt());
		// the system restarts the sticky service after killing it, with no intent: it stops
		ChangeProfileService restarted = Robolectric.buildService(ChangeProfileService.class).create().get();
		// A null intent with start id 2 is what the restarted service receives; it must stop
		// itself.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(Shadows.shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void logoutForgetsTheTokenAndShowsTheLoginMenu() throws Exception {
		// Logout must finish the screen, remove the stored token and empty Const.Token, then start
		// the login splash.
		main.findViewById(R.id.logout).performClick();
		assertTrue(main.isFinishing());
		assertNull(AccountsTest.stored().getString("Token_key", null));
		assertEquals("", Const.Token);
		final SplashLoginActivity splash = Screens.follow(main);
		Screens.waitFor(() -> splash.findViewById(R.id.acount_login) != null);
	}

	@Test
	public void logoutAfterTheScreenIsMadeAgainClosesTheNewScreen() throws Exception {
		// recreate returns a new MainActivity, and logout must finish that new instance and lead
		// to the login splash.
		MainActivity again = Screens.recreate(main);
		again.findViewById(R.id.logout).performClick();
		assertTrue(again.isFinishing());
		final SplashLoginActivity splash = Screens.follow(again);
		Screens.waitFor(() -> splash.findViewById(R.id.acount_login) != null);
	}
}
