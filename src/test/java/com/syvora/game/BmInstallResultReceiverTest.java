/*
 * Checks how BmInstallResultReceiver turns PackageInstaller status broadcasts into the plugin's
 * update status. Each case sends an explicit broadcast to the receiver class with EXTRA_STATUS
 * added to the given extras, runs the main looper so that it is delivered, then reads state, pct
 * and msg back from getUpdateStatusJson.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmInstallResultReceiverTest {
    private GodotHarness host;

    @Before
    public void setUp() throws Exception {
        host = new GodotHarness();
    }

    /** The installer's status broadcast to the receiver that the manifest declares. */
    private JSONObject receive(int status, Intent extras) throws Exception {
        // setClass makes the broadcast explicit, and it changes the caller's intent in place
        // before the status extra is added.
        host.activity.sendBroadcast(extras.setClass(host.activity, BmInstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status));
        // Delivery happens on the main looper, so the status would still be the old one without
        // this idle.
        host.idle();
        return new JSONObject(host.plugin.getUpdateStatusJson());
    }

    private static void assertStatus(String state, int pct, String msg, JSONObject status) throws Exception {
        assertEquals(state, status.getString("state"));
        assertEquals(pct, status.getInt("pct"));
        assertEquals(msg, status.getString("msg"));
    }

    @Test
    public void successBecomesInstalled() throws Exception {
        assertStatus("installed", 100, "Update succesvol geinstalleerd!", receive(PackageInstaller.STATUS_SUCCESS, new Intent()));
    }

    @Test
    public void pendingUserActionOpensTheConfirmationOrFails() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The confirmation intent in EXTRA_INTENT is started from the application, which Android
        // only allows with FLAG_ACTIVITY_NEW_TASK, as the flag check below confirms.
        JSONObject status = receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertStatus("installing", 98, "Tik 1x op Updaten om af te ronden...", status);
        Intent started = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Pending user action without EXTRA_INTENT becomes an error at 100, and nothing is
        // started.
        status = receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        assertStatus("error", 100, "Bevestigings-intent ontbreekt.", status);
        assertNull(shadowOf(host.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void abortedAndOtherStatusesBecomeErrors() throws Exception {
        assertStatus("error", 100, "Update geannuleerd.", receive(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent()));
        Intent withMessage = new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        // The message shows the numeric status (STATUS_FAILURE_CONFLICT is 5,
        // STATUS_FAILURE_STORAGE is 6), then EXTRA_STATUS_MESSAGE, or a fixed word when that extra
        // is missing.
        assertStatus("error", 100, "Installatiefout (5): INSTALL_FAILED_UPDATE_INCOMPATIBLE",
                receive(PackageInstaller.STATUS_FAILURE_CONFLICT, withMessage));
        assertStatus("error", 100, "Installatiefout (6): onbekend", receive(PackageInstaller.STATUS_FAILURE_STORAGE, new Intent()));
    }
}
