/*
 * Builds a basic ActivityOptions bundle, passed through mr.a on API 36+ or mr.b on API 34–35; on
 * older releases it returns null.
 */
package com.zallara.remote.agent;

import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;

import unnamed.mr;

public final class KukuPackageInstallerBridgeKt {
    static final Bundle balAllowedBundle() {
        if (Build.VERSION.SDK_INT >= 36) {
            return mr.a(ActivityOptions.makeBasic()).toBundle();
        }
        if (Build.VERSION.SDK_INT >= 34) {
            return mr.b(ActivityOptions.makeBasic()).toBundle();
        }
        return null;
    }
}
