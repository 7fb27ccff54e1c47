/*
 * Asks ConnectivityManager whether the device has a usable network, answering false when there is
 * no active network at all.
 */
package com.telbenix.tt.informer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class IsOnline {

    // true when the active network is connected or connecting
    public boolean GetStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
