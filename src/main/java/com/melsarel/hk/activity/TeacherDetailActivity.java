/*
 * Shows one teacher's profile, fetched from the server by the integer id in the launching intent,
 * and lets the user call, like, comment on and bookmark that teacher. onCreate binds the views and
 * then calls makeRequest, which posts the token. Its response is parsed into item, and setupValues
 * fills the views and attaches every click handler, so liking, commenting and bookmarking only
 * become possible once a profile has loaded. requestLike and submitComment post to sibling
 * endpoints and update the like count or the shared reply_list in place. Every response is parsed
 * in two steps: first as an error object, then as the expected success type.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.ReplyAdapter;
import com.melsarel.hk.adapter.SimpleBannerAdapter;
import com.melsarel.hk.database.BookMarkDB;
import com.melsarel.hk.model.BookMarkItem;
import com.melsarel.hk.model.Comments;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.LikeReturnMsg;
import com.melsarel.hk.model.Reply;
import com.melsarel.hk.model.TeacherDetail;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherDetailActivity extends BasicActivity {
	static private String TAG = "TeacherDetailActivity";

	/**
	 * Starts empty. setupValues replaces it with item.comments, or with a fresh list when that is
	 * null, hands that same object to reply_adapter, and submitComment later refills it.
	 */
	List<Reply> reply_list = new ArrayList<Reply>();
	/**
	 * Null until a view response parses. convertJson reassigns it on each parse, and setupValues
	 * does nothing while it is null.
	 */
	TeacherDetail item;
	LayoutInflater inflater;
	Context context;

	LinearLayout book_mark_ll;
	SimpleBannerAdapter adapter;
	ViewPager teacher_photo;
	CirclePageIndicator indicator;
	TextView name;
	TextView phone;
	TextView reply_send;
	EditText reply_text;

	LinearLayout reply_list_ll;
	ImageView facebook_btn;
	TextView like_no;
	TextView reply_no;
	TextView view_number;
	LinearLayout like_ll;
	LinearLayout reply;
	WebView text_content;
	ListView reply_lv;
	ReplyAdapter reply_adapter;
	ImageButton call_btn;
	RelativeLayout call_btn_rl;

	/**
	 * True while the reply list is shown in place of the intro and call button; only the reply
	 * toggle flips it.
	 */
	boolean showreply = false;
	BookMarkDB bookmarkDB;
	/**
	 * Teacher id from the intent, or -1 when the "id" extra is absent; it is appended to every
	 * request URL and used as the bookmark key.
	 */
	public int id = -1;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_teacher_detail);
		id = getIntent().getIntExtra("id", -1);
		inflater = this.getLayoutInflater();

		// Analytics payload with the teacher id as text under key 3, so id 42 gives {3="42"}.
		HashMap<Integer, String> GAData = new HashMap<Integer, String>();
		GAData.put(3, Integer.toString(id));

		AppsApplication.SendGAData("檢視頁面", "搵師傅", GAData, context);

		changeTitle(getString(R.string.find_teacher));
		// Views must be bound before makeRequest, since its response callback writes into them
		// through setupValues.
		fillLayout();
		makeRequest();
	}

	private void fillLayout() {
		setupDrawerMenu();

		teacher_photo = (ViewPager) findViewById(R.id.banner);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		call_btn_rl = (RelativeLayout) findViewById(R.id.call_btn_rl);
		reply_no = (TextView) findViewById(R.id.reply_no);
		name = (TextView) findViewById(R.id.name);
		phone = (TextView) findViewById(R.id.phone);
		reply_send = (TextView) findViewById(R.id.reply_send);
		reply_text = (EditText) findViewById(R.id.reply_text);
		reply_list_ll = (LinearLayout) findViewById(R.id.reply_list_ll);
		facebook_btn = (ImageView) findViewById(R.id.facebook_btn);
		like_no = (TextView) findViewById(R.id.like_no);
		text_content = (WebView) findViewById(R.id.text_content);
		reply_lv = (ListView) findViewById(R.id.reply_list);
		like_ll = (LinearLayout) findViewById(R.id.like_ll);
		reply = (LinearLayout) findViewById(R.id.reply);
		call_btn = (ImageButton) findViewById(R.id.call_btn);
		bookmarkDB = BookMarkDB.getInstance(context);
		view_number = (TextView) findViewById(R.id.view_number);
		book_mark_ll = (LinearLayout) findViewById(R.id.book_mark_ll);
	}

	private void setupValues() {
		if (item != null) {

			reply_list = item.comments;
			if (reply_list == null) {
				reply_list = new ArrayList<Reply>();
			}
			adapter = new SimpleBannerAdapter(context,
					item.teacher_photo_url, teacher_photo);
			teacher_photo.setAdapter(adapter);
			indicator.setViewPager(teacher_photo);

			name.setText(item.teacher_name);
			name.setSelected(true);
			phone.setText(item.teacher_phone);

			// Copied into a final local so the click listener can capture it.
			final String facebook_url = item.teacher_fb;
			if (facebook_url != null && facebook_url.length() > 0
					&& facebook_url.toUpperCase().startsWith("HTTP")) {
				facebook_btn.setVisibility(View.VISIBLE);
				facebook_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(facebook_url));
						startActivity(intent);
					}
				});
			} else {
				facebook_btn.setVisibility(View.GONE);
			}
			like_no.setText(getLikeText(item.teacher_like_no));
			reply_no.setText(getReplyText(item.teacher_reply_no));

			// Wraps the intro HTML in a zero-margin body so the WebView adds no padding. This
			// rewrites item.teacher_intro itself, which is fine because setupValues runs once per
			// parsed item.
			item.teacher_intro = "<html><body style=\"margin:0;padding:0;\">"
					+ item.teacher_intro + "</body></html>";
			text_content.loadDataWithBaseURL(null, item.teacher_intro, "text/html", "utf-8", null);
			text_content.setWebViewClient(new WebViewLinkClient());

			reply_adapter = new ReplyAdapter(context, reply_list, "teachers/");
			reply_lv.setAdapter(reply_adapter);

			// Toggles between the intro text and the reply list
			reply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (showreply) {
						text_content.setVisibility(View.VISIBLE);
						call_btn_rl.setVisibility(View.VISIBLE);
						reply_list_ll.setVisibility(View.GONE);
						showreply = false;
					} else {
						text_content.setVisibility(View.GONE);
						call_btn_rl.setVisibility(View.GONE);
						reply_list_ll.setVisibility(View.VISIBLE);
						showreply = true;
					}
				}
			});

			call_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL opens the dialer with the number filled in rather than placing
					// the call.
					intent.setData(Uri.parse("tel:"
							+ item.teacher_phone));
					startActivity(intent);
				}
			});

			like_ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					requestLike();
				}
			});

			reply_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String comment = reply_text.getText().toString();
					// Trimming happens before newlines become <br>, so input of only spaces and
					// line breaks ends up empty and is not sent; "hi\nthere" is sent as
					// "hi<br>there".
					comment = comment.trim().replace("\n", "<br>");
					if (comment != null && comment.length() > 0) {
						submitComment(comment);
					}
				}
			});

			// Caps the displayed count: 100000 shows "99999+", while 99999 is shown as is.
			if (item.viewed_number > 99999) {
				view_number.setText("99999+");
			} else {
				view_number.setText(Integer.toString(item.viewed_number));
			}

			book_mark_ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Bookmarks are keyed by the page name "Teacher" plus id, so one tap adds the
					// bookmark and the next removes it.
					if (bookmarkDB.isBookmarked("Teacher", id)) {
						bookmarkDB.removeBookMark("Teacher", id);
						Toast.makeText(context, getString(R.string.unbookmarked),
								Toast.LENGTH_SHORT).show();
					} else {
						BookMarkItem bkitem = new BookMarkItem();
						bkitem.icon_url = item.teacher_profile_pic_url;
						bkitem.title = item.teacher_name;
						bkitem.page = "Teacher";
						bkitem.page_id = id;
						bookmarkDB.addBookMark(bkitem);
						Toast.makeText(context, getString(R.string.bookmarked),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Posts the token and comment text. A successful reply is a Comments object whose count and
	 * list replace what is shown.
	 */
	private void submitComment(final String comment) {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.example/teachers/comment/" + id,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String message = response;
						Log.d(TAG, "message  " + message);
						if (message != null && message.length() > 0) {
							// A non-empty error field means the request failed. If parsing throws,
							// error stays null and the code falls through to the success parse.
							ErrorMessage error = null;
							try {
								error = new Gson().fromJson(message,
										ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error != null && error.error != null
									&& error.error.length() != 0) {
								Toast.makeText(context, error.error,
										Toast.LENGTH_SHORT).show();
							} else {
								Comments comments = null;
								try {
									comments = new Gson().fromJson(message,
											Comments.class);
								} catch (Exception e) {
								}
								if (comments != null) {
									// Shows the reply label followed by the count in parentheses,
									// e.g. a count of 5 appends "(5)".
									reply_no.setText(getText(R.string.reply)
											+ "(" + comments.comment_count
											+ ")");
									// The list is cleared and refilled rather than reassigned,
									// because it is the same object handed to ReplyAdapter in
									// setupValues.
									reply_list.clear();
									reply_list.addAll(comments.comments);
									reply_adapter.notifyDataSetChanged();
									reply_text.setText("");
									Toast.makeText(context,
											getText(R.string.reply_sent),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
						// Reached on both the error-toast and success paths whenever the response
						// is non-empty.
						hideDialog();
					}
				}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", Const.Token);
				data.put("content", comment);
				return data;
			}

		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Posts only the token. The reply says whether the teacher is now liked and gives the new
	 * count: liked=false shows the unliked toast along with the returned like_count.
	 */
	private void requestLike() {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.example/teachers/like/" + id,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String message = response;
						Log.d(TAG, "message  " + message);
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;
							try {
								error = new Gson().fromJson(message,
										ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error != null && error.error != null
									&& error.error.length() != 0) {
								Toast.makeText(context, error.error,
										Toast.LENGTH_SHORT).show();
							} else {
								LikeReturnMsg msg = null;
								try {
									msg = new Gson().fromJson(message,
											LikeReturnMsg.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (msg != null) {
									String LikesMsg;
									if (msg.liked) {
										LikesMsg = getString(R.string.liked);
									} else {
										LikesMsg = getString(R.string.unliked);
									}
									like_no.setText(getLikeText(msg.like_count));
									Toast.makeText(context, LikesMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
						hideDialog();
					}
				}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", Const.Token);
				return data;
			}

		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Loads the profile. An empty response just hides the dialog, an error message is shown as a
	 * toast, and anything else is parsed and rendered.
	 */
	private void makeRequest() {
		showDialog();
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://app.example/teachers/view/" + id,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String message = response;
						Log.d(TAG, "message  " + message);
						if (message == null || message.length() <= 0) {
							hideDialog();
						} else {
							ErrorMessage error = null;
							try {
								error = new Gson().fromJson(message,
										ErrorMessage.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (error != null && error.error != null
									&& error.error.length() != 0) {
								Toast.makeText(context, error.error,
										Toast.LENGTH_SHORT).show();
							} else {
								// If parsing throws, convertJson leaves item unchanged (null on
								// first load), and setupValues then renders nothing.
								convertJson(message);
								setupValues();
							}
							hideDialog();
						}
					}
				}, new ErrorLog(TAG)) {
			@Override
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", Const.Token);

				return data;
			}

		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	private void convertJson(String json) {
		try {
			item = new Gson().fromJson(json, TeacherDetail.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void switchFragment(int title_id) {
		backToMain(this,title_id);
	}

	/**
	 * Closes the drawer first, then returns to the main screen with the title id of the tapped
	 * row.
	 */
	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view,
			int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}

}
