/*
 * Session settings that exist from API 31 on, applied by the installer bridge to every session.
 */
package unnamed;

import android.content.pm.PackageInstaller;

/**
 * API 31+ PackageInstaller session settings.
 */
public final class sc {

    private sc() {}

    /**
     * Asks that the session need no user action, so the agent's installs skip the prompt where
     * the system allows it. Call only on API 31 and later.
     */
    public static void h(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
