/*
 * Scheduled receiver whose condition is a connected Wi-Fi network. In broadcast mode it listens
 * for Wi-Fi state broadcasts, and its wake interval comes from RemoteConfig's hourlyRetryMs
 * setting.
 */
package com.dalrito.sdk.scheduling;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.RemoteConfig;

public class NetworkReceiver extends ScheduledReceiver {
    /**
     * Reads the NetworkInfo carried in the broadcast's networkInfo extra. A missing extra counts
     * as not connected.
     */
    private static boolean isConnectedIntent(Intent data) {
        NetworkInfo info = (NetworkInfo) data.getParcelableExtra("networkInfo");
        return info != null && info.isConnected();
    }

    public NetworkReceiver(Context context, ReceiverCallback callback) {
        super(context, callback, ErrorCode.CODE_10005, ErrorCode.CODE_10006, ErrorCode.CODE_10011, RemoteConfig.getInstance().hourlyRetryMs);
    }

    @Override
    protected boolean checkState(boolean requireNew, Intent newState) {
        // A null intent, as on the wake-alarm path, falls back to a live check. requireNew is not
        // used here.
        return newState == null ? isConditionMet() : isConnectedIntent(newState);
    }

    @Override
    public boolean isConditionMet() {
        // Without ACCESS_NETWORK_STATE the state cannot be read, so the condition counts as met.
        if (this.context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", this.context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        NetworkInfo wifi = ((ConnectivityManager) this.context.getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    @Override
    protected IntentFilter createFilter() {
        return new IntentFilter("android.net.wifi.STATE_CHANGE");
    }

    /**
     * Code passed to Logger.debug to tag this receiver's messages.
     */
    @Override
    public int getLogCode() {
        return 6;
    }
}
