/*
 * Registers for the backup-availability action; subclasses supply onReceive to read the answer.
 */
package com.telbeza.lonestar.receivers;

/**
 * Receives CheckBackupService's answer (extra is_backup_available).
 */
public abstract class BackupReceiver extends BaseReceiver {

    public BackupReceiver() {
        super("com.telbeza.lonestar.backup_availability_checked");
    }
}
