/*
 * On each connectivity broadcast, records in Const.HaveNetwork whether an active network exists
 * and, when one does, starts UpLoadService.
 */
package com.melsarel.hk.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsarel.hk.Const;
import com.melsarel.hk.service.UpLoadService;

public class NetWorkReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // A null active network counts as no network; the service is started again on every
        // broadcast that finds one.
        if (netInfo != null) {
            Const.HaveNetwork = true;

            Intent i = new Intent(context, UpLoadService.class);
            context.startService(i);
        } else {
            Const.HaveNetwork = false;
        }
    }

}
