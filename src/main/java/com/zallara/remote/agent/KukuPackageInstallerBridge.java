/*
 * Creates full-install PackageInstaller sessions, copies into them one APK, the APK entries of an
 * .apks zip, or a list of split files, and commits each with a broadcast PendingIntent aimed at
 * PackageInstallStatusReceiver and carrying the session id. installFiles parks the caller's
 * callback in a static map under that id and posts a 90-second timeout on the main looper.
 * recordStatus receives the reported session results, stores them and completes the callback.
 * Whichever of recordStatus or the timeout removes the callback first delivers the result, so each
 * callback runs at most once.
 */
package com.zallara.remote.agent;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.b9;
import unnamed.bk;
import unnamed.sc;
import unnamed.x60;

/**
 * Writes APKs into PackageInstaller sessions, commits them and hands the
 * reported session results back to the waiting callbacks.
 */
public final class KukuPackageInstallerBridge {

    public static final KukuPackageInstallerBridge INSTANCE = new KukuPackageInstallerBridge();

    /**
     * Latest reported status per session id, written by recordStatus and read by getStatus and the
     * timeout. Entries are never removed here, so a timeout that fires later still sees an earlier
     * success.
     */
    private static final ConcurrentHashMap<Integer, InstallSessionStatus> statuses = new ConcurrentHashMap<>();
    /**
     * Callbacks still waiting on a session; removing an entry is the claim that lets only one of
     * recordStatus or the timeout deliver the result.
     */
    private static final ConcurrentHashMap<Integer, bk> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Timeout tasks run on the main looper, so a timed-out callback is always invoked on the main
     * thread.
     */
    private static final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private KukuPackageInstallerBridge() {}

    /**
     * Installs a single staged file: an {@code .apks} bundle is unpacked into
     * its split APKs, anything else is written as {@code base.apk}.
     * Returns the id of the committed session.
     */
    public final int installStagedPackage(Context context, File stagedPackagePath)
            throws IOException, IllegalAccessException, InvocationTargetException {
        if (!stagedPackagePath.exists()) {
            throw new IllegalArgumentException("Staged package does not exist: " + stagedPackagePath.getAbsolutePath());
        }

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        // Mode 1 is MODE_FULL_INSTALL.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
        if (Build.VERSION.SDK_INT >= 31) {
            sc.h(params);
        }
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            String extension = "";
            String fileName = stagedPackagePath.getName();
            // The extension is the text after the last dot: "app.apks" gives "apks" and takes the
            // bundle path, "app.APK" gives "APK", and a name with no dot gives "" and is written
            // as a single APK.
            int lastDot = fileName.lastIndexOf('.', fileName.length() - 1);
            if (lastDot != -1) {
                extension = fileName.substring(lastDot + 1, fileName.length());
            }
            if (extension.equalsIgnoreCase("apks")) {
                streamSplitApks(session, stagedPackagePath);
            } else {
                streamSingleApk(session, stagedPackagePath);
            }

            Intent commitIntent = new Intent(context, PackageInstallStatusReceiver.class)
                    .putExtra("android.content.pm.extra.SESSION_ID", sessionId);
            // FLAG_MUTABLE is used on API 31+ so the system can add the status extras to the
            // intent; request code sessionId keeps each session's PendingIntent distinct.
            int flags = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            session.commit(PendingIntent.getBroadcast(context, sessionId, commitIntent, flags).getIntentSender());
        } catch (Throwable t) {
            // Any failure while writing or committing abandons the session so its staged data is
            // discarded, then rethrows; close runs in every case.
            session.abandon();
            throw t;
        } finally {
            session.close();
        }
        // Returns as soon as commit is issued; the outcome arrives later through the receiver and
        // recordStatus.
        return sessionId;
    }

    /**
     * Installs the given files. A single file goes through
     * {@link #installStagedPackage(Context, File)}; several files are written
     * as the split APKs of one session. The callback gets the session result,
     * a timeout message after 90 seconds, or the failure that stopped the install.
     */
    public final void installFiles(Context context, List<? extends File> files, bk callback) {
        // Every failure, including an empty list or a missing part, goes to the callback with its
        // message, or its toString when the message is null, instead of being thrown.
        try {
            if (files.isEmpty()) {
                throw new IllegalArgumentException("no APK files provided");
            }
            int sessionId;
            if (files.size() == 1) {
                // A single file goes through installStagedPackage, so one .apks bundle is still
                // unpacked into splits.
                sessionId = installStagedPackage(context, files.get(0));
            } else {
                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
                if (Build.VERSION.SDK_INT >= 31) {
                    sc.h(params);
                }
                sessionId = packageInstaller.createSession(params);
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                try {
                    int i = 0;
                    for (File apkFile : files) {
                        if (!apkFile.exists()) {
                            throw new IllegalArgumentException("Missing APK part: " + apkFile.getAbsolutePath());
                        }
                        String name = apkFile.getName();
                        // Each part keeps its file name unless x60.t(name) is true, in which case
                        // it is named by position, e.g. the third file becomes split_2.apk.
                        if (x60.t(name)) {
                            name = "split_" + i + ".apk";
                        }
                        // The declared length is the file size; fsync runs before the stream
                        // closes so the bytes are persisted before commit.
                        try (OutputStream out = session.openWrite(name, 0L, apkFile.length())) {
                            try (FileInputStream input = new FileInputStream(apkFile)) {
                                b9.h(input, out, 65536);
                            }
                            session.fsync(out);
                        }
                        i++;
                    }

                    Intent commitIntent = new Intent(context, PackageInstallStatusReceiver.class)
                            .putExtra("android.content.pm.extra.SESSION_ID", sessionId);
                    int flags = Build.VERSION.SDK_INT >= 31
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT;
                    session.commit(PendingIntent.getBroadcast(context, sessionId, commitIntent, flags).getIntentSender());
                } catch (Throwable t) {
                    session.abandon();
                    throw t;
                } finally {
                    session.close();
                }
            }

            // Registered only after commit returns. A status that arrives earlier is still stored,
            // and the timeout below picks it up.
            pendingCallbacks.put(sessionId, callback);
            timeoutHandler.postDelayed(() -> {
                // A null here means recordStatus already delivered the result.
                bk pending = pendingCallbacks.remove(sessionId);
                if (pending == null) return;
                InstallSessionStatus status = statuses.get(sessionId);
                // Code 0 is STATUS_SUCCESS. Any other stored status, or none at all, ends as a
                // failure using the stored message if there is one; e.g. a status still at -1 with
                // no message after 90 s gives the timed-out text.
                if (status != null && status.getStatusCode() == 0) {
                    String succeededMsg = status.getMessage();
                    if (succeededMsg == null) {
                        succeededMsg = "PackageInstaller session " + sessionId + " succeeded";
                    }
                    pending.c(true, succeededMsg);
                    return;
                }
                String failedMsg = status != null ? status.getMessage() : null;
                pending.c(false, failedMsg != null ? failedMsg : "Timed out waiting for PackageInstaller confirmation (session " + sessionId + ")");
            }, 90000L);
        } catch (Throwable t) {
            String message = t.getMessage();
            callback.c(false, message == null ? t.toString() : message);
        }
    }

    /**
     * Stream a single APK file into the already-open install session as
     * {@code base.apk}.
     */
    private void streamSingleApk(PackageInstaller.Session session, File stagedPackagePath) throws IOException, IllegalAccessException, InvocationTargetException {
        // Writes the whole file as the split "base.apk" with its exact length, fsyncing before
        // close.
        try (OutputStream out = session.openWrite("base.apk", 0L, stagedPackagePath.length())) {
            try (FileInputStream input = new FileInputStream(stagedPackagePath)) {
                b9.h(input, out, 65536);
            }
            session.fsync(out);
        }
    }

    /**
     * Stream every APK entry inside an APKS bundle (a zip) into the install
     * session. Split names are derived from the zip entry path; directories
     * and non-APK entries are skipped.
     */
    private void streamSplitApks(PackageInstaller.Session session, File stagedPackagePath) throws IOException, IllegalAccessException, InvocationTargetException {
        BufferedInputStream buffered = new BufferedInputStream(new FileInputStream(stagedPackagePath), 8192);
        ZipInputStream zipInput = new ZipInputStream(buffered);
        try {
            int index = 0;
            ZipEntry zipEntry = zipInput.getNextEntry();
            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                // Keeps non-directory entries ending in ".apk" in any letter case; names shorter
                // than four characters give a negative offset, so regionMatches returns false.
                if (!zipEntry.isDirectory() && entryName.regionMatches(true, entryName.length() - 4, ".apk", 0, 4)) {
                    // Only the last path segment is used, so "splits/base-master.apk" becomes
                    // "base-master.apk".
                    String splitName = new File(entryName).getName();
                    if (x60.t(splitName)) {
                        splitName = "split_" + index + ".apk";
                    }
                    // getSize is -1 when the entry header does not record it; a reported 0 is also
                    // passed as -1, which openWrite takes as an unknown length.
                    long size = zipEntry.getSize() > 0 ? zipEntry.getSize() : -1L;
                    try (OutputStream out = session.openWrite(splitName, 0L, size)) {
                        // Copies from zipInput, which yields only the current entry's bytes until
                        // closeEntry is called.
                        b9.h(zipInput, out, 65536);
                        session.fsync(out);
                    }
                    index++;
                }
                zipInput.closeEntry();
                zipEntry = zipInput.getNextEntry();
            }
            // index counts the splits written, so a zip with no .apk entries fails here and the
            // caller abandons the session.
            if (index <= 0) {
                throw new IllegalArgumentException(("No split .apk entries found in " + stagedPackagePath.getName()).toString());
            }
        } finally {
            zipInput.close();
        }
    }

    /**
     * Returns null for sessions with no reported status.
     */
    public final InstallSessionStatus getStatus(int sessionId) {
        return statuses.get(sessionId);
    }

    public final void recordStatus(InstallSessionStatus status) {
        statuses.put(status.getSessionId(), status);
        // -1 is STATUS_PENDING_USER_ACTION. The status is stored, but the callback stays pending
        // for the final result or the timeout.
        if (status.getStatusCode() == -1) {
            return;
        }
        bk callback = pendingCallbacks.remove(status.getSessionId());
        if (callback == null) return;

        if (status.getStatusCode() == 0) {
            String success = status.getMessage();
            // A null message, or one for which x60.t is true, falls back to text naming the
            // session, e.g. "PackageInstaller session 42 succeeded".
            if (success == null || x60.t(success)) {
                success = "PackageInstaller session " + status.getSessionId() + " succeeded";
            }
            callback.c(true, success);
        } else {
            String failure = status.getMessage();
            if (failure == null || x60.t(failure)) {
                // E.g. status 3 with no message gives "PackageInstaller failed (status=3)".
                failure = "PackageInstaller failed (status=" + status.getStatusCode() + ")";
            }
            callback.c(false, failure);
        }
    }
}
