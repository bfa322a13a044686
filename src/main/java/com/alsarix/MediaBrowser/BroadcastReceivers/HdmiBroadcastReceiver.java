/*
 * Wraps a broadcast receiver for the HDMI audio plug action. register builds one around a listener
 * and registers it with the application context, onReceive hands the plug state to that listener,
 * and unregister removes it from the same context. Both need MediaBrowserApp.initialize to have
 * run first, since they use its context.
 */
package com.alsarix.MediaBrowser.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.alsarix.MediaBrowser.MediaBrowserApp;

/**
 * Tells its listener when an HDMI display is plugged in or out
 */
public class HdmiBroadcastReceiver extends BroadcastReceiver {
    public interface Listener {
        void onHdmiChanged(boolean hdmiConnected);
    }

    private final Listener listener;

    private HdmiBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    public static HdmiBroadcastReceiver register(Listener listener) {
        HdmiBroadcastReceiver receiver = new HdmiBroadcastReceiver(listener);
        MediaBrowserApp.getAppContext().registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        return receiver;
    }

    public void unregister() {
        MediaBrowserApp.getAppContext().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The plug state extra is 1 when plugged in; a missing extra reads as 0 and reports false.
        listener.onHdmiChanged(intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1);
    }
}
