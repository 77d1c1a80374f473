/*
 * Abstract base for fragments shown inside MainActivity. Its helpers forward navigation and the
 * progress dialog to that activity, change the title in the BasicActivity action bar, and look up
 * strings and colors through the stored context. A shared Volley error listener hides the dialog
 * and shows the no-connection message.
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
import com.melsarel.hk.MainActivity;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.BasicActivity;

public abstract class BasicFragment extends Fragment {

    /**
     * Set in onAttach and again from getActivity in onCreate; every helper depends on it and casts
     * it to the host type it needs.
     */
    Context context;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; onAttach refreshes context with each new host
        // activity.
        setRetainInstance(true);
        AppsApplication.getToken();
        context = getActivity();

    }

    public void switchFragment(int title_id)
    {
        ((MainActivity)context).switchFragment(title_id);
    }

    public void changeFragment(Fragment fragment, boolean addToBackStack)
    {
        ((MainActivity)context).changeFragment(fragment, addToBackStack);
    }
    public String gettext(int id)
    {
        return context.getResources().getString(id);
    }

    public void showDialog()
    {
        ((MainActivity)context).showDialog();
    }
    public void hideDialog()
    {
        ((MainActivity)context).hideDialog();
    }
    public void changeTitle(CharSequence charSequence)
    {
        // The action bar must use a custom view containing R.id.title, or this lookup fails; the
        // String overload below does the same thing.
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
        // From API 23 ContextCompat uses the theme-aware Context.getColor; older versions fall
        // back to the single-argument Resources call.
        if (version >= 23) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    public class ErrorLog implements com.android.volley.Response.ErrorListener {
        String TAG;
        public ErrorLog(String targ)
        {
            TAG = targ;
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            hideDialog();
            // Fragment.getResources throws when the fragment is detached, so the toast is shown
            // only while it is added; the dialog is hidden either way.
            if(isAdded())
                Toast.makeText(context, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }
}
