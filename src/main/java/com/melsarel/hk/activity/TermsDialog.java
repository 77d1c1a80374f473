/*
 * Shows a terms page in a title-less WebView and closes when the confirm image is tapped. The
 * IS_SECOND_TERMS extra chooses which of the two pages loads, and whether confirming goes on to
 * UploadJobActivity.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.upload.UploadJobActivity;

public class TermsDialog extends FragmentActivity {

	private static final String TAG = "TermsDialog";
	public static final String IS_SECOND_TERMS = "IS_SECOND_TERMS";

	boolean second_terms = false;

	WebView webview;
	ImageView confirm_btn;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_terms);
		context = this;
		AppsApplication.getToken();
		Intent intent = getIntent();
		if (intent != null) {
			// Falls back to the first terms page when the extra is absent or there is no intent.
			second_terms = intent.getBooleanExtra(IS_SECOND_TERMS, false);
		}
		filleLayout();
		setupValues();
	}

	private void filleLayout() {
		webview = (WebView) findViewById(R.id.webview);
		confirm_btn = (ImageView) findViewById(R.id.confirm_btn);
	}

	private void setupValues() {
		String url;
		if (second_terms)
			url = "https://app.example/html/second_terms.html";
		else
			url = "https://app.example/html/terms.html";

		// Clears the cache, disk files included, so the page is fetched again rather than shown
		// from a stored copy.
		webview.clearCache(true);
		webview.loadUrl(AppsApplication.toServer(url));

		// After the second terms are accepted, continue to the job upload screen
		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (second_terms) {
					Intent intent = new Intent(TermsDialog.this,
							UploadJobActivity.class);
					startActivity(intent);
					// Finishing here means going back from the upload screen does not return to
					// this dialog.
					finish();
				}else{
					finish();
				}
			}
		});

	}

}
