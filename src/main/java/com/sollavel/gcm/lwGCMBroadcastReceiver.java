/*
 * Overrides the GCM library receiver's service lookup, so incoming registration results and push
 * messages are handed to lwGCMIntentService instead of the library's default service class name.
 */
package com.sollavel.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class lwGCMBroadcastReceiver extends GCMBroadcastReceiver {
    private static final String TAG = lwGCMBroadcastReceiver.class.getSimpleName();
    
    private static final String SERVICE_NAME = "com.sollavel.gcm.lwGCMIntentService";


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        Log.v(TAG, "getGCMIntentServcieClassName");
        return SERVICE_NAME;
    }


}
