package com.telbeza.lonestar.remote.callbacks;

import android.content.Context;
import android.content.Intent;

import com.telbeza.lonestar.receivers.BaseReceiver;

/**
 * Called when CatalogContentsUpdateService has stored a newer catalog, so the update time is
 * recorded.
 */
public abstract class TimestampCallback extends BaseReceiver {

    public static final String ACTION = "com.telbeza.lonestar.CATALOG_UPDATED";

    public TimestampCallback() {
        super(ACTION);
    }

    public abstract void onTimestampRequested();

    @Override
    public void onReceive(Context context, Intent intent) {
        onTimestampRequested();
    }
}
