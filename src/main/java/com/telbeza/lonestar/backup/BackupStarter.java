/*
 * Launches BackupService for one account by passing the account as the user_id extra of a
 * startService intent.
 */
package com.telbeza.lonestar.backup;

import android.content.Context;
import android.content.Intent;

import com.telbeza.lonestar.service.BackupService;

/**
 * Starts the cloud backup of the given account's user data.
 */
public class BackupStarter {

    private final Context context;
    private final String account;

    public BackupStarter(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    public void start() {
        Intent intent = new Intent(context, BackupService.class);
        intent.putExtra("user_id", account);
        // Each call sends a new start request to the service; nothing here tracks whether a backup
        // is already running.
        context.startService(intent);
    }
}
