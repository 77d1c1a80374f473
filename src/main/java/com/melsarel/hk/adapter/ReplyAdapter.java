/*
 * Binds a list of Reply objects into rows that show a profile picture, a name and HTML-formatted
 * content, each with a report button. Tapping report posts the reply id through the app's Volley
 * queue, shows the host screen's progress dialog while the request runs, and toasts the outcome.
 * The context must be a PoliceCommentDialog or a BasicActivity, because report and the error
 * listener both cast it to one of these to show and hide that dialog. reply_type is put in front
 * of the report path, so it decides which kind of comment is reported.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.activity.PoliceCommentDialog;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.Reply;
import com.melsarel.hk.model.ReportMsg;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplyAdapter extends BaseAdapter {

	private static final String TAG = "ReplyAdapter";
	
	private LayoutInflater infalter;

	List<Reply> items;
	Context context;
	
	/**
	 * Joined directly before "report_comment/" in the request path, so a non-empty value needs its
	 * own trailing separator. For example, "news/" with id 42 gives a path ending in
	 * news/report_comment/42, and the empty default gives report_comment/42.
	 */
	public String reply_type = "";

	/**
	 * Set only by the four-argument constructor; when true, both text views use R.color.scare_text
	 * instead of black.
	 */
	boolean blackTheme = false;

	public ReplyAdapter(Context context, List<Reply> items, String reply_type) {
		this.infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.items = items;
		this.reply_type = reply_type;
	}

	public ReplyAdapter(Context context, List<Reply> items, boolean blackTheme, String reply_type) {
		this.infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.items = items;
		this.blackTheme = blackTheme;
		this.reply_type = reply_type;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Rows are recycled. A new row is inflated and its views are cached in a ViewHolder kept
		// as its tag, while a reused row gets its holder back from that tag.
		if (convertView == null) {
			convertView = infalter.inflate(R.layout.item_reply, null);
			holder = new ViewHolder();

			holder.profile_icon = (ImageView) convertView
					.findViewById(R.id.profile_icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.text_content = (TextView) convertView
					.findViewById(R.id.text_content);
			holder.report = (ImageButton) convertView
					.findViewById(R.id.report);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Reply item = items.get(position);

		Log.d(TAG, String.valueOf(item.profile_image_url));

		if (item.profile_image_url != null
				&& item.profile_image_url.length() > 0) {
			String url = item.profile_image_url;

			// Profile URLs with this plain-http prefix are switched to https; replace changes
			// every occurrence of "http" in the string, not only the first.
			if (item.profile_image_url
					.startsWith("http://graph.facebook.com/")) {
				url = item.profile_image_url.replace("http", "https");
			}
			
			Log.d(TAG, "item.profile_image_url  " + url);
			

			// The progress overlay is looked up on every bind instead of being cached in the
			// holder.
			final RelativeLayout progress_bar = (RelativeLayout) convertView
					.findViewById(R.id.progress_bar);

			// The first row hides the overlay at once and loads without a callback; every other
			// row hides it when the load succeeds or fails.
			if (position == 0) {
				progress_bar.setVisibility(View.GONE);

				Picasso.with(context).load(url).fit().centerInside()
						.into(holder.profile_icon);
			} else {
				Picasso.with(context).load(url).fit().centerInside()
						.into(holder.profile_icon, new Callback() {

							@Override
							public void onSuccess() {
								progress_bar.setVisibility(View.GONE);
							}

							@Override
							public void onError() {
								progress_bar.setVisibility(View.GONE);
							}
						});
			}
		} else {
			// Replies with no picture URL get the bundled placeholder image.
			Picasso.with(context).load(R.drawable.no_profile_pic).fit()
					.centerInside().into(holder.profile_icon);
		}
		
		holder.name.setText(item.username);
		holder.text_content.setText(Html.fromHtml(item.content));

		// The listener is set again on every bind because a recycled row still holds the listener
		// of the reply it showed before. The id is copied into a final local so the anonymous
		// class can use it.
		final int id = item.id;
		holder.report.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				report(id, reply_type);
			}
			
		});

		// Both branches set the colours explicitly, so every bound row follows the adapter's
		// theme.
		if (blackTheme) {
			holder.name.setTextColor(ContextCompat.getColor(context, R.color.scare_text));
			holder.text_content.setTextColor(ContextCompat.getColor(context, R.color.scare_text));
		} else {
			holder.name.setTextColor(ContextCompat.getColor(context, android.R.color.black));
			holder.text_content.setTextColor(ContextCompat.getColor(context, android.R.color.black));
		}

		return convertView;
	}

	class ViewHolder {
		public ImageView profile_icon;
		public TextView name;
		public TextView text_content;
		public ImageButton report;
	}

	private void report(final int id, final String reply_type) {
		
		// Shows the host's progress dialog before the request is queued; the response listener and
		// ErrorLog both hide it again.
		if (context instanceof PoliceCommentDialog) {
			((PoliceCommentDialog) context).showDialog();
		} else {
			((BasicActivity) context).showDialog();
		}	
		
		StringRequest req = new StringRequest(Request.Method.POST, "https://app.sample-host.example/"
						+ reply_type+ "report_comment/"
						+ id, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						String message = response;
						Log.d(TAG, "message  " + message);

						// An empty body skips both toasts but still hides the dialog below.
						if (message != null && message.length() > 0) {
							ErrorMessage error = null;

							try {
								// The body is first read as an ErrorMessage, and a non-empty error
								// field is shown as it is. Otherwise the same body is parsed again
								// as a ReportMsg, and its reported flag picks the toast text.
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
								
								String reportMsg;
								ReportMsg returnMessage = null;
								try {
									returnMessage = (new Gson()).fromJson(message,
											ReportMsg.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// An answer that is not a report says the request failed
								if (returnMessage == null) {
									reportMsg = context.getResources().getString(R.string.no_connection);
								} else if (returnMessage.reported) {
									reportMsg = context.getResources().getString(R.string.reported);
								} else {
									reportMsg = context.getResources().getString(R.string.unreported);
								}
								
								Toast.makeText(context, reportMsg,
										Toast.LENGTH_SHORT).show();

							}

						}
						if (context instanceof PoliceCommentDialog) {
							((PoliceCommentDialog) context).hideDialog();
						} else {
							((BasicActivity) context).hideDialog();
						}
					}
				}, new ErrorLog("ReplyAdapter", context)) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> data = new HashMap<String, String>();

				data.put("token", Const.Token);
				return data;
			}
		};
		AppsApplication.getInstance().addToRequestQueue(req);
	}

	/**
	 * Handles network or server failures of the report request: it hides the dialog that report
	 * showed and toasts the no-connection string.
	 */
	class ErrorLog implements Response.ErrorListener {
		String TAG;
		Context context;

		public ErrorLog(String TAG, Context context) {
			this.TAG = TAG;
			this.context = context;
		}

		@Override
		public void onErrorResponse(VolleyError e) {
			if (context instanceof PoliceCommentDialog) {
				((PoliceCommentDialog)context).hideDialog();
			}
			else{
				((BasicActivity) context).hideDialog();
			}
			Toast.makeText(context,
					context.getResources().getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		}
	}

}
