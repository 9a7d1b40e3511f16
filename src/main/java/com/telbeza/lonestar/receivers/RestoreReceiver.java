/*
 * Registers for the restore-status action and hands every matching broadcast's intent to
 * onRestoreResult.
 */
package com.telbeza.lonestar.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * Receives RestoreService's result (extra is_restore_success).
 */
public abstract class RestoreReceiver extends BaseReceiver {

    public RestoreReceiver() {
        super("com.telbeza.lonestar.restore_status");
    }

    protected abstract void onRestoreResult(Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The whole intent is passed on, so the subclass reads is_restore_success itself.
        onRestoreResult(intent);
    }
}
