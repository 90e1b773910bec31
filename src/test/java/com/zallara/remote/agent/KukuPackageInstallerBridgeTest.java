/*
 * Runs each job of the installer bridge under Robolectric: the bridge writes and commits sessions,
 * and statuses reach it through the manifest's PackageInstallStatusReceiver.
 */
package com.zallara.remote.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import unnamed.bk;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSession.class)
public class KukuPackageInstallerBridgeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final KukuPackageInstallerBridge bridge = KukuPackageInstallerBridge.INSTANCE;
    private final Application context = RuntimeEnvironment.getApplication();
    private final PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
    /** Each callback call, as "success message". */
    private final List<String> calls = new ArrayList<>();
    private final bk callback = (success, message) -> calls.add(success + " " + message);

    @Before
    public void clearBridgeState() {
        // Robolectric keeps the bridge's static maps from test to test, while each test's
        // PackageInstaller numbers its sessions from 1 again.
        for (String field : new String[] {"statuses", "pendingCallbacks"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(KukuPackageInstallerBridge.class, field)).clear();
        }
    }

    private File file(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A zip holding each entry with its name as content; a name ending in / is a directory. */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private RecordingSession session(int sessionId) throws IOException {
        return Shadow.extract(packageInstaller.openSession(sessionId));
    }

    private int onlySessionId() {
        List<PackageInstaller.SessionInfo> sessions = packageInstaller.getAllSessions();
        assertEquals(1, sessions.size());
        return sessions.get(0).getSessionId();
    }

    /** Installs one small APK with installFiles, as the caller does, and returns its session. */
    private RecordingSession installOneApk() throws IOException {
        bridge.installFiles(context, Collections.singletonList(file("x.apk", "apk")), callback);
        return session(onlySessionId());
    }

    private static String text(RecordingSession session, String split) {
        return new String(session.written.get(split).toByteArray(), StandardCharsets.UTF_8);
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void installsOneApkAsBaseApk() throws Exception {
        File apk = file("x.apk", "one apk");

        RecordingSession session = session(bridge.installStagedPackage(context, apk));

        assertEquals(Collections.singletonList("base.apk"), new ArrayList<>(session.written.keySet()));
        assertEquals("one apk", text(session, "base.apk"));
        assertEquals(Long.valueOf(apk.length()), session.declaredLengths.get("base.apk"));
        assertNotNull(session.statusSender);
    }

    @Test
    public void installsTheApkEntriesOfABundle() throws Exception {
        File bundle = zip("app.APKS", "splits/", "splits/base-master.apk", "toc.pb", "a", "splits/hdpi.APK");

        bridge.installFiles(context, Collections.singletonList(bundle), callback);

        RecordingSession session = session(onlySessionId());
        assertEquals(Arrays.asList("base-master.apk", "hdpi.APK"), new ArrayList<>(session.written.keySet()));
        assertEquals("splits/hdpi.APK", text(session, "hdpi.APK"));
        assertNotNull(session.statusSender);
    }

    @Test
    public void bundleWithoutApkEntriesFailsAndIsAbandoned() throws Exception {
        bridge.installFiles(context, Collections.singletonList(zip("empty.apks", "lib/", "toc.pb")), callback);

        assertEquals(Collections.singletonList("false No split .apk entries found in empty.apks"), calls);
        assertTrue(packageInstaller.getAllSessions().isEmpty());
    }

    @Test
    public void installsSplitFilesInOrderInOneSession() throws Exception {
        List<File> parts = Arrays.asList(file("base.apk", "base"), file("split_arm64.apk", "arm64"));

        bridge.installFiles(context, parts, callback);

        RecordingSession session = session(onlySessionId());
        assertEquals(Arrays.asList("base.apk", "split_arm64.apk"), new ArrayList<>(session.written.keySet()));
        assertEquals("arm64", text(session, "split_arm64.apk"));
        assertEquals(Long.valueOf(5), session.declaredLengths.get("split_arm64.apk"));
        assertNotNull(session.statusSender);
    }

    @Test
    public void missingSplitPartFailsAndIsAbandoned() throws Exception {
        File missing = new File(folder.getRoot(), "split_de.apk");

        bridge.installFiles(context, Arrays.asList(file("base.apk", "base"), missing), callback);

        assertEquals(Collections.singletonList("false Missing APK part: " + missing.getAbsolutePath()), calls);
        assertTrue(packageInstaller.getAllSessions().isEmpty());
    }

    @Test
    public void reportedStatusIsStoredAndDeliveredOnce() throws Exception {
        RecordingSession session = installOneApk();
        int sessionId = onlySessionId();

        session.report(PackageInstaller.STATUS_SUCCESS, " \t", null);
        session.report(PackageInstaller.STATUS_FAILURE, "again", null);
        advance(90);

        assertEquals(Collections.singletonList("true PackageInstaller session " + sessionId + " succeeded"), calls);
        assertEquals(PackageInstaller.STATUS_FAILURE, bridge.getStatus(sessionId).getStatusCode());
    }

    @Test
    public void failureWithoutMessageNamesTheStatus() throws Exception {
        installOneApk().report(PackageInstaller.STATUS_FAILURE_CONFLICT, null, null);

        assertEquals(Collections.singletonList("false PackageInstaller failed (status=5)"), calls);
    }

    @Test
    public void pendingUserActionStartsTheConfirmationAndKeepsWaiting() throws Exception {
        RecordingSession session = installOneApk();

        session.report(PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("CONFIRM"));

        ShadowActivity.IntentForResult started = shadowOf(context).getNextStartedActivityForResult();
        assertEquals("CONFIRM", started.intent.getAction());
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                ActivityOptions.fromBundle(started.options).getPendingIntentBackgroundActivityStartMode());
        assertTrue(calls.isEmpty());

        session.report(PackageInstaller.STATUS_SUCCESS, "Installed", null);
        assertEquals(Collections.singletonList("true Installed"), calls);
    }

    @Test
    public void timesOutAfterNinetySecondsAndIgnoresLaterStatus() throws Exception {
        RecordingSession session = installOneApk();

        advance(89);
        assertTrue(calls.isEmpty());
        advance(1);
        session.report(PackageInstaller.STATUS_SUCCESS, "Installed", null);

        assertEquals(Collections.singletonList(
                "false Timed out waiting for PackageInstaller confirmation (session " + onlySessionId() + ")"), calls);
    }

    @Test
    public void timeoutGivesTheStoredMessage() throws Exception {
        installOneApk().report(PackageInstaller.STATUS_PENDING_USER_ACTION, "Waiting for the user", null);

        advance(90);

        assertEquals(Collections.singletonList("false Waiting for the user"), calls);
    }

    @Test
    public void emptyListAndMissingStagedFileFailHarmlessly() {
        File missing = new File(folder.getRoot(), "gone.apk");

        bridge.installFiles(context, Collections.emptyList(), callback);
        bridge.installFiles(context, Collections.singletonList(missing), callback);

        assertEquals(Arrays.asList("false no APK files provided",
                "false Staged package does not exist: " + missing.getAbsolutePath()), calls);
        assertTrue(packageInstaller.getAllSessions().isEmpty());
    }
}
