/*
 * Reports whether a network is connected, asking through the context that setContext stored;
 * isOnline needs setContext to have run first.
 */
package com.calvaro.exo.love.shot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityCheck
{
    private static Context context;

    /**
     * Takes the application context that isOnline asks.
     */
    public static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    public static boolean isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and counts as offline, as does one that is present but not
        // connected.
        return info != null && info.isConnected();
    }
}
