/*
 * Shared base for the app's drawer screens. onCreate installs a custom action bar view, and a
 * subclass then calls setupDrawerMenu after setContentView to wire the drawer, its toggle and a
 * reusable progress dialog. Taps on drawer rows are routed through DrawerItemClickListener to the
 * subclass's drawerItemClickAction, which usually passes the row's title id to backToMain to
 * choose the next screen. It also provides helpers that build display strings and colours, show
 * and hide the progress dialog, and turn Volley errors and WebView links into toasts or intents.
 */
package com.melsarel.hk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.MainMenuAdapter;
import com.melsarel.hk.dialog.ChooseTestDialog;
import com.melsarel.hk.util.ActionHandler;

public abstract class BasicActivity extends ActionBarActivity {
	private final static String TAG = "BasicActivity";
	public DrawerLayout mDrawerLayout;
	public ListView menu_drawer;
	public ActionBarDrawerToggle mDrawerToggle;
	public boolean drawerOn = false;
	/**
	 * Parallel to menu_icon_id: both arrays hold 13 entries and index i of each describes the same
	 * drawer row, so a drawer position can be used directly as an index into menu_title_id.
	 */
	protected int[] menu_title_id = new int[] { R.string.main_menu,
			R.string.news, R.string.police_place, R.string.driving_guide,
			R.string.newbie_tips, R.string.p_choice, R.string.job,
			R.string.information_resource, R.string.test,
			R.string.find_teacher, R.string.book_mark,
			R.string.selling_item, R.string.menu_setting };
	protected int[] menu_icon_id = new int[] { R.drawable.ic_main_menu, // menu,
			R.drawable.news_small, // news,
			R.drawable.ic_police_place, // police_place,
			R.drawable.ic_driving_guide, // driving_guide,
			R.drawable.ic_newbie_tips, // newbie_tips,
			R.drawable.ic_p_choice, // p_choice,
			R.drawable.job_small, // find_job,
			R.drawable.newbie_tips, // information_resource
			R.drawable.new_written_test, // test
			R.drawable.ic_find_teacher,// find_teacher,
			R.drawable.book_mark,// bookmark,
			R.drawable.selling_item,// selling_item,
			R.drawable.ic_menu_setting // setting,
	};

	protected MainMenuAdapter adapter;
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom view set below is the one holding R.id.title, and both changeTitle overloads
		// look it up later.
		super.onCreate(savedInstanceState);
		AppsApplication.getToken();
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.view_action_bar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Must run after setContentView, because it looks up drawer_layout and menu_drawer in the
	 * current layout. It must also run before onPostCreate, which dereferences mDrawerToggle.
	 */
	protected void setupDrawerMenu() {

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getNColor(
						R.color.action_bar_color)));
		// Created non-cancelable, so the user cannot dismiss it with Back and only hideDialog
		// closes it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		menu_drawer = (ListView) findViewById(R.id.menu_drawer);

		adapter = new MainMenuAdapter(menu_title_id, menu_icon_id, this);
		menu_drawer.setAdapter(adapter);

		menu_drawer.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			// Invalidating the options menu makes the system call onCreateOptionsMenu again each
			// time the drawer opens or closes.
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		};

		// Registering the toggle as the listener lets it animate the home indicator as the drawer
		// slides.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	public String getLikeText(int no) {
		// Counts above 9999 are capped: with the like string and 12 the result is that text plus
		// "(12)", while 10000 gives that text plus "(9999+)".
		return no > 9999 ? getText(R.string.like) + "(9999+)" : getText(R.string.like) + "(" + Integer.toString(no) + ")";
	}
	
	public String getReplyText(int no) {
		return no > 9999 ? getText(R.string.reply) + "(9999+)" : getText(R.string.reply) + "(" + Integer.toString(no) + ")";
	}

	public String gettext(int id) {
		return getResources().getString(id);
	}

	/**
	 * Always returns five symbols, with the first min(number, 5) as full stars; for example, 3
	 * gives three full stars followed by two empty ones.
	 */
	public String fillStar(int number) {
		String no_text = "";
		for (int i = 0; i < 5; i++) {
			if (number != 0) {
				no_text += getResources().getString(R.string.full_star);
				number--;
			} else {
				no_text += getResources().getString(R.string.empty_star);
			}
		}
		return no_text;
	}

	/**
	 * The isShowing check keeps repeated calls from stacking the dialog, and a null dialog means
	 * setupDrawerMenu has not run, so nothing happens.
	 */
	public void showDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
			// Set after show() so this layout replaces the content ProgressDialog installs when it
			// is first shown.
			progressDialog.setContentView(R.layout.view_progress_dialog);
		}
	}

	public void hideDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

	/**
	 * Depends on the custom action bar view from onCreate; the cast fails if R.id.title there is
	 * not a TextView.
	 */
	public void changeTitle(CharSequence mTitle) {
		TextView action_bar_title = (TextView) getSupportActionBar()
				.getCustomView().findViewById(R.id.title);
		action_bar_title.setText(mTitle);
	}

	public void changeTitle(String mTitle) {
		Log.d(TAG,"getSupportActionBar().getCustomView() "+getSupportActionBar().getCustomView());
		Log.d(TAG,"getSupportActionBar().getCustomView().findViewById(R.id.title) "+getSupportActionBar().getCustomView().findViewById(R.id.title));
		TextView action_bar_title = (TextView) getSupportActionBar()
				.getCustomView().findViewById(R.id.title);
		action_bar_title.setText(mTitle);
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(windowToken, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle consumes the home button press to open or close the drawer, so that press
		// never reaches the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator into line with whether the drawer is open after the activity
        // is restored.
        mDrawerToggle.syncState();
    }
	
	protected class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			drawerItemClickAction(parent, view, position, id);
		}
	}

	/**
	 * For the ids listed in the switch, this opens the matching screen unless context already is
	 * that activity, in which case it returns and nothing starts. R.string.test always opens
	 * ChooseTestDialog. Any other id, such as main_menu or news, falls through to MainActivity
	 * with the id passed as the "BackToMain" extra.
	 */
	public static void backToMain(Context context, int title_id) {
		Intent intent = null;
		switch (title_id) {
		case R.string.police_place:
			if (!(context instanceof PolicePlaceActivity))
				intent = new Intent(context, PolicePlaceActivity.class);
			else
				return;
			break;
		case R.string.driving_guide:
			if (!(context instanceof GuideMapActivity))
				intent = new Intent(context, GuideMapActivity.class);
			else
				return;
			break;
		case R.string.book_mark:
			if (!(context instanceof BookMarkActivity))
				intent = new Intent(context, BookMarkActivity.class);
			else
				return;
			break;
		case R.string.job:
			if (!(context instanceof FindJobActivity))
				intent = new Intent(context, FindJobActivity.class);
			else
				return;
			break;
		case R.string.p_choice:
			if (!(context instanceof SecondHandActivity))
				intent = new Intent(context, SecondHandActivity.class);
			else
				return;
			break;
		case R.string.test:
			intent = new Intent(context, ChooseTestDialog.class);
			break;
		case R.string.selling_item:
			if(!(context instanceof MyTradeActivity))
				intent = new Intent(context, MyTradeActivity.class);
			else
				return;
			break;
		}
		// A null intent here means no case matched, so the id is handed to MainActivity to handle.
		if (intent == null) {
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("BackToMain", title_id);
		}
		context.startActivity(intent);

	}

	public String getSold(boolean is_sold) {
		// Relies on the string array order: index 0 is the sold label and index 1 is the on-sale
		// label.
		String[] sellingString = getResources().getStringArray(
				R.array.second_sold_string_list);
		if (is_sold)
			return sellingString[0];
		else
			return sellingString[1];
	}

	public int getSoldColor(boolean is_sold) {

		if (is_sold)
			return getNColor(
					R.color.sold_text_color);
		else
			return getNColor(
					R.color.on_sell_text_color);
	}

	/**
	 * From API 23 (M) onward the theme-aware ContextCompat lookup is used; older versions use
	 * Resources.getColor(int).
	 */
	public final int getNColor(int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ContextCompat.getColor(this, id);
		} else {
			return getResources().getColor(id);
		}
	}

	/**
	 * Receives the raw drawer position; implementations in this code index menu_title_id with it.
	 */
	protected abstract void drawerItemClickAction(AdapterView<?> parent,
			View view, int position, long id);

	class ErrorLog implements Response.ErrorListener {
		String TAG;

		public ErrorLog(String TAG) {
			this.TAG = TAG;
		}

		/**
		 * Any Volley failure ends the same way: the progress dialog is dismissed and the generic
		 * no-connection toast is shown.
		 */
		public void onErrorResponse(VolleyError e) {
			hideDialog();
			Toast.makeText(BasicActivity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		}
	}

	class WebViewLinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The check ignores case, so both http and https links are opened in an external
			// viewer. Any other scheme is passed to ActionHandler with -1 for both numeric
			// arguments.
			if (url.toUpperCase().startsWith("HTTP")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} else
				ActionHandler.HandleMsg(BasicActivity.this, url, -1, -1);
			// Returning true stops the WebView from loading the URL itself in every case.
			return true;
		}
	}

}
