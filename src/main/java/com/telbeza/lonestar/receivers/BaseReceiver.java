package com.telbeza.lonestar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers itself for one action. register and unregister may be called in any
 * order and any number of times.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    private final String action;
    private boolean registered;

    protected BaseReceiver() {
        this(null);
    }

    protected BaseReceiver(String action) {
        this.action = action;
    }

    public void register(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            if (action != null) {
                filter.addAction(action);
            }
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
