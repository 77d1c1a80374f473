/*
 * Shows a short confirmation with an optional title taken from the intent. Its layout fades in
 * over 300 ms when it opens and fades out over 300 ms before it closes when the exit button is
 * tapped. EditPriceDialog starts it after a successful price update, passing the upload-finished
 * string as the title.
 */
package com.melsarel.hk.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsarel.hk.R;

public class UpLoadSuccessDialog extends FragmentActivity implements View.OnClickListener {
    public static final String UPLOAD_TITLE = "UPLOAD_TITLE";
    private static final String TAG = UpLoadSuccessDialog.class.getSimpleName();
    RelativeLayout whole_ll;
    TextView title_tv;
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_success);

        Intent intent = getIntent();

        if (intent != null) {
            title = intent.getStringExtra(UPLOAD_TITLE);
        }

        title_tv = (TextView) findViewById(R.id.title);
        whole_ll = (RelativeLayout) findViewById(R.id.whole_ll);

        // A missing or empty title leaves the text that the layout defines.
        if (!TextUtils.isEmpty(title))  {
            title_tv.setText(title);
        }

        findViewById(R.id.exit_btn).setOnClickListener(this);

        // Fade the layout in
        Animation animation =  new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                whole_ll.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Alpha runs from 0 to 1, so the content starts fully transparent and becomes opaque after
        // 300 ms.
        whole_ll.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        Log.d(TAG, "id " + id);
        Log.d(TAG, "R.id.exit_btn " + R.id.exit_btn);

        switch (v.getId()) {

            case R.id.exit_btn:
                exit();
                break;
        }

    }

    /**
     * Closing waits for the fade-out: finish runs in onAnimationEnd, so the activity stays open
     * for those 300 ms.
     */
    public void exit()  {

        Animation animation =  new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE keeps the faded view from reappearing at full opacity between the end of
                // the animation and the close, since the animation does not hold its final alpha.
                whole_ll.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        whole_ll.startAnimation(animation);

    }
}
