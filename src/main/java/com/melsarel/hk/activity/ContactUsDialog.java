/*
 * Shows a small window with contact links in a WebView and closes it when the confirm button is
 * tapped. The markup is a fixed string loaded directly into the WebView, and every link click is
 * intercepted so the WebView never navigates itself.
 */
package com.melsarel.hk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melsarel.hk.R;
import com.melsarel.hk.util.ActionHandler;

public class ContactUsDialog extends FragmentActivity{
	private static final String TAG = "TermsDialog";
	Context context;
	WebView webview;
	
	private String data = "<a href=\"url:http://www.driverhub.example\">www.driverhub.example</a>" +
			"<br><br>Facebook: <a href=\"url:http://www.facebook.com/driverhub.example\">www.facebook.com/driverhub.example</a>" +
			"<br><br>Email: <a href=\"email:info@driverhub.example\">info@driverhub.example</a>";
	boolean hidden = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before any content is added to the window, so it comes before super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_terms);
		
		context = this;
		hidden = getIntent().getBooleanExtra("Hidden", false);
		
		filleLayout();
	
		setupValues();

	}
	
	private void filleLayout() {
		webview = (WebView)findViewById(R.id.webview);
	}
	
	private void setupValues(){
		// Passing true also deletes the cached files on disk, not just the in-memory cache.
		webview.clearCache(true);
		webview.loadData(data, "text/html; charset=utf-8", "UTF-8");
		webview.setWebViewClient(new WebViewClient(){
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {               
	            // The hrefs in data use url: and email: prefixes rather than a plain http scheme,
	            // so clicks on them go to ActionHandler instead of the external-viewer branch.
	            if (url.toUpperCase().startsWith("HTTP")) {
	                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			startActivity(i);
	            } else 
	                ActionHandler.HandleMsg(ContactUsDialog.this, url, -1, -1);
	            return true;
	        }
	
		});
		
		
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
