package com.telvorio.appointik.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps {@link #internetStatus} current on every connectivity change. Screens read the static
 * value before going online.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * One of NetworkUtil's values: 0 not connected, 1 Wi-Fi, 2 mobile.
     */
    public static int internetStatus;

    @Override
    public void onReceive(Context context, Intent intent) {
        internetStatus = NetworkUtil.getConnectivityStatus(context);
    }
}
