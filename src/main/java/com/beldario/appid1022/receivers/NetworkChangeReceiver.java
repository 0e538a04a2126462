/*
 * Receives network-change broadcasts and ignores them, because onReceive is empty, so registering
 * it changes nothing in the app.
 */
package com.beldario.appid1022.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Изменения сети здесь не обрабатываются
    }

}
