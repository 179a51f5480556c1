/*
 * Turns the status broadcasts of a PackageInstaller session into progress updates for
 * BmSensorsPlugin.onPackageInstallerUpdate, each a state string, a percentage and a user message.
 * The confirmation step shows the system prompt, and its outcome comes in a later broadcast to
 * this receiver.
 */
package com.syvora.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class BmInstallResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing status defaults to STATUS_FAILURE, so it reaches the generic error branch at
        // the end.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmationIntent;
            // API 33 and up use the typed getParcelableExtra, and older releases use the untyped
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirmationIntent != null) {
                // A receiver's context is not an activity, so starting an activity needs NEW_TASK.
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This reports 98 rather than 100 because the install finishes only after the user
                // confirms.
                BmSensorsPlugin.onPackageInstallerUpdate("installing", 98, "Tik 1x op Updaten om af te ronden...");
                try {
                    context.startActivity(confirmationIntent);
                    return;
                } catch (Throwable throwable) {
                    BmSensorsPlugin.onPackageInstallerUpdate("error", 100,
                            "Kon bevestigingsvenster niet openen: " + throwable.getMessage());
                    return;
                }
            }
            BmSensorsPlugin.onPackageInstallerUpdate("error", 100, "Bevestigings-intent ontbreekt.");
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            BmSensorsPlugin.onPackageInstallerUpdate("installed", 100, "Update succesvol geinstalleerd!");
            return;
        }

        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            BmSensorsPlugin.onPackageInstallerUpdate("error", 100, "Update geannuleerd.");
            return;
        }

        // Any other status is shown with its number, using "onbekend" when the system sends no
        // message.
        BmSensorsPlugin.onPackageInstallerUpdate("error", 100,
                "Installatiefout (" + status + "): " + (statusMessage == null ? "onbekend" : statusMessage));
    }
}
