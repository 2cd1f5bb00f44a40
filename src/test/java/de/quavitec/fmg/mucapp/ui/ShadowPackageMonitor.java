package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric lacks the package manager's registerPackageMonitorCallback, which the platform's ShareActionProvider
 * reaches (ActivityChooserModel registers a PackageMonitor) when a screen sets its share intent. This shadow leaves
 * the monitor unregistered: no packages come and go in a test.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    /**
     * Empty on purpose: the platform registration, which reaches the missing package manager
     * method, never runs.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
