/*
 * Test-only shadow of PackageInstaller.Session. Robolectric's own shadow throws the written bytes
 * away and reports at once with no status; this one keeps each split's bytes and declared length
 * and the commit's IntentSender, and reports a status through that sender as the system does.
 */
package com.zallara.remote.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Records what a session is given and reports its status on demand.
 */
@Implements(PackageInstaller.Session.class)
public class RecordingSession extends ShadowPackageInstaller.ShadowSession {

    /** The bytes written under each split name, in the order the splits were opened. */
    final Map<String, ByteArrayOutputStream> written = new LinkedHashMap<>();
    /** The length declared for each split name. */
    final Map<String, Long> declaredLengths = new LinkedHashMap<>();
    /** The status receiver given to commit; null until the session is committed. */
    IntentSender statusSender;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        written.put(name, out);
        declaredLengths.put(name, lengthBytes);
        return out;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        statusSender = statusReceiver;
    }

    /**
     * Sends the committed session's status with the extras the system fills in, then lets the
     * main looper deliver the broadcast.
     */
    void report(int status, String message, Intent confirmation) throws IntentSender.SendIntentException {
        Intent fillIn = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirmation != null) {
            fillIn.putExtra(Intent.EXTRA_INTENT, confirmation);
        }
        statusSender.sendIntent(RuntimeEnvironment.getApplication(), 0, fillIn, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
