/*
 * Hides the title and status bar, loads the image URL with Picasso and finishes on a tap.
 */
package com.melsarel.hk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melsarel.hk.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the image at the "ImageUrl" extra over the whole screen; a tap or back closes it.
 */
public class FullScreenImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature only works before content is set, so both window changes come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_image);

		ImageView image = (ImageView) findViewById(R.id.image);
		Picasso.with(this).load(getIntent().getStringExtra("ImageUrl")).into(image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
