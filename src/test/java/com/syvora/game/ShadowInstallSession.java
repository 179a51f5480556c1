/*
 * Stand-in for the device's PackageInstaller session commit, for the tests and the example only.
 * Robolectric's own session reports success at commit with no status; this one keeps the status
 * IntentSender so that the caller can send the installer's real statuses, or fails the commit.
 */
package com.syvora.game;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    static IntentSender statusReceiver;
    static RuntimeException failure;

    @Implementation
    @Override
    protected void commit(IntentSender sender) {
        if (failure != null) throw failure;
        statusReceiver = sender;
    }
}
