/*
 * Base fragment for screens hosted by a BasicActivity, with the same helper set as BasicFragment
 * except that dialog calls go to BasicActivity and there are no navigation helpers. The retained
 * instance and the stored context back every helper and the error listener.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.BasicActivity;

public class BasicGuideMapFragment extends Fragment{

    Context context;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; onAttach then refreshes context with the new host
        // activity.
        setRetainInstance(true);
        AppsApplication.getToken();
        context = getActivity();
    }

    public String gettext(int id)
    {
        return context.getResources().getString(id);
    }

    public void showDialog()
    {
        ((BasicActivity)context).showDialog();
    }
    public void hideDialog()
    {
        ((BasicActivity)context).hideDialog();
    }


    public void changeTitle(CharSequence charSequence)
    {
        // Needs a BasicActivity whose action bar has a custom view with R.id.title.
        TextView tv = ((TextView)((BasicActivity)context).getSupportActionBar().getCustomView().findViewById(R.id.title));
        tv.setText(charSequence);
    }

    public void changeTitle(String charSequence)
    {
        TextView tv = ((TextView)((BasicActivity)context).getSupportActionBar().getCustomView().findViewById(R.id.title));
        tv.setText(charSequence);
    }
    public final int getColor(int id) {
        int version = Build.VERSION.SDK_INT;
        // Below API 23 only the Resources lookup exists, which takes no theme into account.
        if (version >= 23) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }


    class ErrorLog implements com.android.volley.Response.ErrorListener {
        String TAG;
        public ErrorLog(String targ)
        {
            TAG = targ;
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            hideDialog();
            // Uses the stored context rather than the fragment's own resources, so there is no
            // attached check as in BasicFragment; the context field is not cleared in this class
            // on detach.
            Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }
}
