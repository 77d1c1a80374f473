package com.melsarel.hk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melsarel.hk.activity.BasicActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackEnd;

import static org.junit.Assert.fail;

/** Test helpers: the back end, waiting on the main looper, and reading what a screen shows. */
public class Screens {

	/** Starts the back end replacement with fresh data and clears the app's static state. */
	public static void freshStart() throws Exception {
		// answers come after the screen's first layout, as on a device
		System.setProperty("backend.latency", "150");
		BackEnd.start();
		BackEnd.reset();
		for (String db : new String[] { "BookMarkDB", "RoadTestDB", "WrittenTestDB", "UploadDB" }) {
			Field f = Class.forName("com.melsarel.hk.database." + db).getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Const.Token = "";
	}

	/** Stores a login as the login screens do, so that the app starts signed in. */
	public static void storeLogin(String token, int userId) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Token_SP", Context.MODE_PRIVATE).edit()
				.putString("Token_key", token).putInt("Id_Key", userId).commit();
	}

	/** Runs the main looper, advancing the clock, until the condition holds (network answers included). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Every text shown in the view tree, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** Starts, as the system would, the activity that the given one (or the application) started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Context from) throws Exception {
		Intent intent = from instanceof Activity ? Shadows.shadowOf((Activity) from).getNextStartedActivity()
				: Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The app's start with a stored login: the splash screen fetches the question bank and opens the main page. */
	public static MainActivity startSignedIn(String token, int userId) throws Exception {
		storeLogin(token, userId);
		final SplashLoginActivity splash = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
		waitFor(() -> splash.isFinishing());
		synchronized (BackEnd.class) { // the back end answers after the main page's first layout, as on a device
			MainActivity main = follow(splash);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return main;
		}
	}

	/** The controller that moves the activity through its lifecycle as the system does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) throws Exception {
		Field controller = ShadowActivity.class.getDeclaredField("controller");
		controller.setAccessible(true);
		return (ActivityController<T>) controller.get(Shadows.shadowOf(activity));
	}

	/** Makes the activity again as the system does on a configuration change (rotation): gives the new one. */
	public static <T extends Activity> T recreate(T activity) throws Exception {
		T again = controller(activity).recreate().get();
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return again;
	}

	/** Taps the drawer entry whose title is the given R.string id. */
	public static void drawer(BasicActivity activity, int titleId) {
		ListView menu = activity.menu_drawer;
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if ((Integer) menu.getAdapter().getItem(i) == titleId) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				return;
			}
		}
		fail("no drawer entry " + titleId);
	}

	/** Draws the screen into target/<name>.png (needs native graphics). */
	public static void savePng(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
