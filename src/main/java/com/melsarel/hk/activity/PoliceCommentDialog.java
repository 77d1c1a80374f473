/*
 * A title-less screen that loads one place record and its replies, shows the replies in a list and
 * posts new ones. The record's integer id comes from the "id" intent extra and goes at the end of
 * both request URLs. onCreate binds the views and then calls requestList. That request sends the
 * token, and a response without an error goes through convertJson into item and then setUpValues,
 * which builds the adapter and wires the send button. A send posts the token and the text, and the
 * reply list returned by the server replaces the shown list in place. A non-cancelable progress
 * dialog is shown before each request and dismissed on any response or by ErrorLog.
 */
package com.melsarel.hk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.ReplyAdapter;
import com.melsarel.hk.model.Comments;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.PolicePlaceItem;
import com.melsarel.hk.model.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoliceCommentDialog extends FragmentActivity {
	private final static String TAG = "PoliceCommentDialog";
	public ProgressDialog progressDialog;
	public int id;

	ListView reply_lv;
	LinearLayout reply_list_ll;
	EditText reply_text;
	TextView reply_send;

	List<Reply> reply_list;
	ReplyAdapter reply_adapter;
	PolicePlaceItem item;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_police_comment);
		AppsApplication.getToken();

		context = this;
		// Defaults to -1 when the extra is absent, and that value is then used in the URLs
		// unchanged.
		id = getIntent().getIntExtra("id", -1);
		filleLayout();
		requestList();
	}

	/**
	 * Must run before requestList, because showDialog uses progressDialog, which is created here.
	 */
	private void filleLayout() {
		progressDialog = new ProgressDialog(this);
		// Back cannot dismiss it, so only hideDialog closes it.
		progressDialog.setCancelable(false);
		reply_send = (TextView) findViewById(R.id.reply_send);
		reply_text = (EditText) findViewById(R.id.reply_text);
		reply_list_ll = (LinearLayout) findViewById(R.id.reply_list_ll);
		reply_lv = (ListView) findViewById(R.id.reply_list);
	}

	/**
	 * Runs after convertJson. If parsing failed, item is still null, and an empty item gives an
	 * empty list. reply_list is the same object as item.comments and is what the adapter is given,
	 * so submitComment changes it in place. Each call builds a new adapter and a new send
	 * listener.
	 */
	protected void setUpValues() {
		if (item == null)
			item = new PolicePlaceItem();
		Log.d(TAG, "comments " + item.comments);
		Log.d(TAG, "comments size " + (item.comments == null ? 0 : item.comments.size()));
		if (item.comments == null)
			item.comments = new ArrayList<Reply>();

		reply_list = item.comments;
		if (reply_list == null)
			reply_list = new ArrayList<Reply>();

		reply_adapter = new ReplyAdapter(context, reply_list, "radars/");
		reply_lv.setAdapter(reply_adapter);

		reply_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = reply_text.getText().toString();
				Log.d(TAG, "comment" + comment);
				// For example, "  hi\nthere " becomes "hi<br>there". Whitespace-only input ends up
				// empty and sends nothing.
				comment = comment.trim().replace("\n", "<br>");
				if (comment != null && comment.length() > 0)
					submitComment(comment);
			}
		});
	}

	/**
	 * The response is first parsed as ErrorMessage, and a non-empty error field is shown as a
	 * toast. Otherwise it is parsed as Comments and replaces the list. If that parse fails, the
	 * list and the typed text stay as they were. An empty response skips both parses, but the
	 * dialog is still hidden.
	 */
	private void submitComment(final String comment) {
		showDialog();
		StringRequest req = new StringRequest(Method.POST,
				"https://app.sample-service.example/radars/comment/" + id,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String message) {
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

								Comments comments = null;
								try {
									comments = new Gson().fromJson(message,
											Comments.class);
								} catch (Exception e) {

								}
								if (comments != null) {
									// Clearing and refilling the same list object lets
									// notifyDataSetChanged redraw it without swapping the adapter.
									reply_list.clear();

									reply_list.addAll(comments.comments);
									reply_adapter.notifyDataSetChanged();
									reply_text.setText("");
									Toast.makeText(context, getText(R.string.reply_sent),
											Toast.LENGTH_SHORT).show();
								}

							}
						}
						hideDialog();
					}

				}, new ErrorLog(TAG)) {

			// Volley calls this for a POST and form-encodes the map as the request body.
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", Const.Token);
				data.put("content", comment);
				return data;
			};
		};

		// Adding request to request queue
		AppsApplication.getInstance().addToRequestQueue(req);
	}
	
	private void requestList() {
		showDialog();
		StringRequest req = new StringRequest(Method.POST,
				"https://app.sample-service.example/radars/view/"+id, new Response.Listener<String>() {

					@Override
					public void onResponse(String message) {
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
								// The order matters, because setUpValues reads the item that
								// convertJson has just set.
								convertJson(message);								
								setUpValues();
							}
						}
						hideDialog();
					}

				}, new ErrorLog(TAG)) {

			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", Const.Token);

				return data;
			};
		};

		// Adding request to request queue
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Date fields are parsed with the given pattern. A parse error is only printed, so item keeps
	 * its previous value, which is null on the first load.
	 */
	private void convertJson(String json)
	{
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		Gson gson = builder.create();

		try {
			item = gson.fromJson(json, PolicePlaceItem.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void showDialog() {
		progressDialog.show();

		// Replaces the dialog's default content with the custom progress layout once it is
		// showing.
		progressDialog.setContentView(com.melsarel.hk.R.layout.view_progress_dialog);
	}

	public void hideDialog() {
		progressDialog.dismiss();
	}
	
	/**
	 * Used as the error listener of both requests here. Any network failure hides the progress
	 * dialog and shows the no_connection string as a toast.
	 */
	class ErrorLog implements Response.ErrorListener {

		String TAG;

		public ErrorLog(String TAG) {
			super();
			this.TAG = TAG;
		}

		@Override
		public void onErrorResponse(VolleyError e) {
			hideDialog();
			Toast.makeText(
					PoliceCommentDialog.this,
					getResources().getString(
							R.string.no_connection), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
