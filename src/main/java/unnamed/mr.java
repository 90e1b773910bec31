/*
 * ActivityOptions settings that let the install confirmation start from the background: mr.a for
 * API 36+, mr.b for API 34-35.
 */
package unnamed;

import android.app.ActivityOptions;

/**
 * Background activity start modes for ActivityOptions.
 */
public final class mr {

    /**
     * ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, added in API 36; the SDK 35
     * classes lack the name.
     */
    private static final int MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS = 3;

    private mr() {}

    /**
     * Sets the background activity start mode to allow always (API 36+) and returns the options.
     */
    public static ActivityOptions a(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS);
    }

    /**
     * Sets the background activity start mode to allowed (API 34-35) and returns the options.
     */
    public static ActivityOptions b(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
}
