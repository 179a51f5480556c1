/*
 * The start: does the Godot engine's and the game script's part. Godot loads BmSensors from the
 * manifest (GodotHarness), then the script calls the plugin's methods and prints their JSON while
 * the device's sensors, battery, recogniser, installer and the download server are fed here.
 * Run: mvn -B test -Dtest=GodotHostExample
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.speech.RecognizerIntent;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Prints each JSON result instead of asserting on it, so one run shows what the game script would
 * receive from every call.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {

    @Test
    public void run() throws Exception {
        GodotHarness host = new GodotHarness();
        BmSensorsPlugin plugin = host.plugin;
        // Location is granted before startSensors, otherwise the plugin asks for permission
        // instead of listening.
        host.grantLocation();

        plugin.startSensors();
        // Timed now, so the fix isn't treated as stale.
        host.fix(LocationManager.GPS_PROVIDER, 52.3702, 4.8952, 4f, System.currentTimeMillis());
        // The shadow only delivers this to listeners, so it counts only because startSensors
        // registered the plugin.
        host.rotate(0f, 0f, -0.3827f, 0.9239f); // flat, its top to the north-east
        System.out.println("getStateJson: " + plugin.getStateJson());

        // Level 81 of 100, temperature 31.2 °C (312 tenths), discharging.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 81).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        host.activity.sendStickyBroadcast(battery);
        System.out.println("getBatteryStatsJson: " + plugin.getBatteryStatsJson(false));
        System.out.println("getSystemBarInsetsJson: " + plugin.getSystemBarInsetsJson());

        plugin.startSpeechInput("nl-NL");
        System.out.println("pollSpeechResultJson: " + plugin.pollSpeechResultJson());
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(" kapotte lantaarnpaal ")));
        // The recogniser's answer goes back with the request code the plugin used, through godot
        // as the engine passes it on.
        host.godot.onActivityResult(asked.requestCode, Activity.RESULT_OK, heard);
        System.out.println("pollSpeechResultJson: " + plugin.pollSpeechResultJson());

        host.allowInstalls(true);
        // The APK body is 200,000 zero bytes.
        HttpServer server = GodotHarness.serve(200, new byte[200_000]);
        try {
            plugin.downloadAndInstallApk(GodotHarness.url(server), "1.4.2");
            // Printed right after the call, before the download has progressed; the next line
            // waits for installing.
            System.out.println("getUpdateStatusJson: " + plugin.getUpdateStatusJson());
            System.out.println("getUpdateStatusJson: " + host.awaitUpdate("installing"));
            // Waits until the shadow session holds a status receiver, then sends success, so the
            // last print shows the installed state.
            host.sendInstallStatus(PackageInstaller.STATUS_SUCCESS, new Intent());
            System.out.println("getUpdateStatusJson: " + plugin.getUpdateStatusJson());
        } finally {
            // Stopped in finally, so the port is freed even when a step above throws.
            server.stop(0);
        }
    }
}
