/*
 * Shows a two-button choice between the written test and the road test and turns the tapped button
 * into an action string. When launched with the FROMMAINACTIVITY extra set to true, it returns
 * that string to the caller as its result. Otherwise it passes the string to ActionHandler itself.
 * In both cases it then closes.
 */
package com.melsarel.hk.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.melsarel.hk.R;
import com.melsarel.hk.util.ActionHandler;

public class ChooseTestDialog extends FragmentActivity implements View.OnClickListener {
    public static final String FROMMAINACTIVITY =  "FROMMAINACTIVITY";
    Context context;
    /**
     * Defaults to false, so a launch without the extra, or with no intent, takes the ActionHandler
     * path.
     */
    boolean fromMainAcitivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.dialog_choose_test);

        Intent intent = getIntent();
        if (intent != null) {
            fromMainAcitivity = intent.getBooleanExtra(FROMMAINACTIVITY, false);
        }

        fillLayout();
    }

    private void fillLayout() {
        findViewById(R.id.written_test).setOnClickListener(this);
        findViewById(R.id.road_test).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Stays empty for any other view id; the empty check below then ignores the click and
        // leaves the dialog open.
        String action = "";
        switch (id) {

            case R.id.written_test:
                action = "GO_TO_WRITTEN_TEST";
                break;

            case R.id.road_test:
                action = "GO_TO_ROAD_TEST";
                break;

        }

        if (!TextUtils.isEmpty(action)) {

            if (fromMainAcitivity) {
                // Hand the chosen action back to the caller instead of handling it here
                Intent intent = new Intent();
                intent.putExtra("MAIN_ACTIVITY_ACTION", action);
                // The action travels under the key MAIN_ACTIVITY_ACTION together with RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ActionHandler.HandleMsg(context, action);
                finish();
            }
        }
    }
}
