/*
 * The broadcast receiver that every committed session's PendingIntent targets. It hands the
 * reported status to KukuPackageInstallerBridge.recordStatus and, when the system needs the
 * user's confirmation, starts the confirmation screen as a new task.
 */
package com.zallara.remote.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives PackageInstaller session results.
 */
public final class PackageInstallStatusReceiver extends BroadcastReceiver {

    /**
     * Records the session's status; on STATUS_PENDING_USER_ACTION also starts the system's
     * confirmation intent, while the caller's callback waits for the final status.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int statusCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (statusCode == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation, KukuPackageInstallerBridgeKt.balAllowedBundle());
            }
        }
        KukuPackageInstallerBridge.INSTANCE.recordStatus(new InstallSessionStatus(sessionId, statusCode, message));
    }
}
