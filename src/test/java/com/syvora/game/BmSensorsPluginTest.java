/*
 * Exercises BmSensorsPlugin's sensor, location, battery, inset and speech methods on the plugin
 * that Godot loads through GodotHarness. Rotation and GPS input go through the harness's rotate
 * and fix, which only reach listeners the plugin has registered with the shadow managers. Most
 * checks therefore need startSensors first, and location checks also need grantLocation. Results
 * are read back as JSON, while lifecycle calls and activity and permission results pass through
 * host.godot as the engine would send them.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.view.Surface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BmSensorsPluginTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NET = LocationManager.NETWORK_PROVIDER;
    /**
     * A fixed epoch time for fix timestamps; the location rules are written as offsets from it.
     */
    private static final long NOW = 1_800_000_000_000L;
    /**
     * The declination the heading carries when no fix has arrived; the tests without a location
     * expect it added to every azimuth.
     */
    private static final float DEFAULT_DECLINATION = 2.4f;

    private GodotHarness host;
    private BmSensorsPlugin plugin;

    @Before
    public void setUp() throws Exception {
        host = new GodotHarness();
        plugin = host.plugin;
    }

    private JSONObject state() throws Exception {
        return new JSONObject(plugin.getStateJson());
    }

    private JSONObject battery(boolean reset) throws Exception {
        return new JSONObject(plugin.getBatteryStatsJson(reset));
    }

    private ShadowLocationManager locations() {
        return shadowOf(host.locationManager());
    }

    /**
     * True only when the plugin listens to the sensor manager and to both the GPS and the network
     * provider.
     */
    private boolean listening() {
        return shadowOf(host.sensorManager()).hasListener(plugin)
                && locations().getLocationUpdateListeners(GPS).contains(plugin)
                && locations().getLocationUpdateListeners(NET).contains(plugin);
    }

    /**
     * Needs no sensor listener and no location listener for any provider, not just the two started
     * ones.
     */
    private boolean stopped() {
        return !shadowOf(host.sensorManager()).hasListener(plugin)
                && locations().getLocationUpdateListeners().isEmpty();
    }

    @Test
    public void engineLoadsPluginFromManifestAndStartSensorsListens() {
        assertNotNull("Godot's registry created BmSensors from the manifest", plugin);
        host.grantLocation();
        plugin.startSensors();
        assertTrue(listening());
    }

    @Test
    public void stateJsonGivesPositionHeadingAndPermission() throws Exception {
        host.grantLocation();
        plugin.startSensors();
        host.fix(GPS, 52.37, 4.89, 5f, NOW);
        host.rotate(0f, 0f, 0f, 1f); // flat, its top to the north
        JSONObject s = state();
        assertTrue(s.getBoolean("has_gps"));
        assertEquals(52.37, s.getDouble("lat"), 1e-6);
        assertEquals(4.89, s.getDouble("lng"), 1e-6);
        assertEquals(5.0, s.getDouble("acc"), 1e-6);
        assertEquals(NOW, s.getLong("gps_ts"));
        assertEquals("gps", s.getString("provider"));
        assertTrue(s.getBoolean("has_orient"));
        // The expected declination comes from the same field model at the fix's position, with
        // altitude 0 and the current time, so the heading uses the fix's declination instead of
        // the default.
        float declination = new GeomagneticField(52.37f, 4.89f, 0f, System.currentTimeMillis()).getDeclination();
        assertEquals("the fix's declination", declination, s.getDouble("azimuth"), 0.05);
        // Lying flat gives a pitch of -90; the upright rotation below gives 0.
        assertEquals(-90.0, s.getDouble("pitch"), 0.01);
        assertTrue(s.getBoolean("perm"));
    }

    @Test
    public void headingIsSmoothedAndFollowsDisplayRotation() throws Exception {
        plugin.startSensors();
        host.rotate(0f, 0f, 0f, 1f); // flat, its top to the north
        host.rotate(0f, 0f, -0.70710678f, 0.70710678f); // its top to the east: moves 0.22 of the way
        // The smoothing moves sine and cosine separately by 0.22 and takes atan2. From 2.4° toward
        // 92.4°: sin 0.0419 becomes 0.2525 and cos 0.9991 becomes 0.7701, so the azimuth is about
        // 18.15°. The expected value assumes that the first flat sample set the heading outright.
        double from = Math.toRadians(DEFAULT_DECLINATION);
        double to = Math.toRadians(90 + DEFAULT_DECLINATION);
        double sin = Math.sin(from) + (Math.sin(to) - Math.sin(from)) * 0.22;
        double cos = Math.cos(from) + (Math.cos(to) - Math.cos(from)) * 0.22;
        assertEquals(Math.toDegrees(Math.atan2(sin, cos)), state().getDouble("azimuth"), 0.01);
        host.rotate(0.70710678f, 0f, 0f, 0.70710678f); // upright
        assertEquals(0.0, state().getDouble("pitch"), 0.01);

        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        for (int i = 0; i < rotations.length; i++) {
            // A fresh harness for each rotation, so smoothing starts anew and the display rotation
            // is set before the new plugin starts its sensors.
            setUp();
            shadowOf(host.activity.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            plugin.startSensors();
            host.rotate(0f, 0f, 0f, 1f); // flat, its top to the north: the screen's up points 90 * i
            // Each quarter turn of the display adds 90° to the reported azimuth; for example
            // ROTATION_90 gives 92.4.
            assertEquals("rotation " + rotations[i], 90.0 * i + DEFAULT_DECLINATION, state().getDouble("azimuth"), 0.01);
        }
    }

    @Test
    public void locationRules() throws Exception {
        host.grantLocation();
        // An hours-old cached GPS fix is shown at start, but blocks no network fix.
        host.fix(GPS, 51.0, 4.0, 8f, NOW - 10_800_000L);
        // Advancing the looper clock three hours makes the cached fix three hours old by elapsed
        // realtime as well as by its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        // startSensors shows the cached fix right away, before any new fix arrives.
        plugin.startSensors();
        assertEquals(51.0, state().getDouble("lat"), 1e-6);
        // A 50 m network fix replaces the 8 m GPS fix because that fix is hours old.
        host.fix(NET, 51.5, 4.0, 50f, NOW - 5_000);
        assertEquals(51.5, state().getDouble("lat"), 1e-6);
        // A rough network fix is refused within 12 s of an accurate GPS fix (fixes come 5 s apart) ...
        host.fix(GPS, 52.0, 4.0, 8f, NOW);
        // 50 m network against 8 m GPS, 5 s later, so it is refused and the latitude stays 52.0.
        host.fix(NET, 52.1, 4.0, 50f, NOW + 5_000);
        assertEquals(52.0, state().getDouble("lat"), 1e-6);
        // ... and taken when clearly more accurate, or once the GPS fix is 12 s old.
        host.fix(NET, 52.2, 4.0, 5f, NOW + 10_000);
        assertEquals("network", state().getString("provider"));
        assertEquals(52.2, state().getDouble("lat"), 1e-6);
        host.fix(GPS, 52.3, 4.0, 8f, NOW + 15_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // fix idles 5 s before sending, so after the 8 s idle this fix comes 13 s after the GPS
        // fix, by both its time and the looper clock, which is past the 12 s limit.
        host.fix(NET, 52.4, 4.0, 50f, NOW + 28_000);
        assertEquals(52.4, state().getDouble("lat"), 1e-6);
        // A fix more than 2 s older than the last one taken is dropped; a newer one is taken.
        host.fix(GPS, 52.5, 4.0, 8f, NOW + 25_000);
        assertEquals(52.4, state().getDouble("lat"), 1e-6);
        // Only 1 s before the last fix taken, which is inside the 2 s margin, so it is taken.
        host.fix(GPS, 52.6, 4.0, 8f, NOW + 27_000);
        assertEquals(52.6, state().getDouble("lat"), 1e-6);
    }

    @Test
    public void withoutPermissionStartAsksAndTheGrantedResultStartsLocation() throws Exception {
        plugin.startSensors();
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        // One request for fine and coarse location under code 4421; until it is answered, no
        // location listener is registered.
        assertEquals(4421, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        assertFalse(state().getBoolean("perm"));

        host.grantLocation();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Location is granted first so the shadow reports it; a result under any other code must
        // not start location.
        host.godot.onRequestPermissionsResult(4422, asked.requestedPermissions, granted);
        assertTrue("another request's result starts nothing", locations().getLocationUpdateListeners().isEmpty());
        host.godot.onRequestPermissionsResult(4421, asked.requestedPermissions, granted);
        assertTrue(listening());
    }

    @Test
    public void pauseAndResumeStopAndStartListeners() {
        host.grantLocation();
        plugin.startSensors();
        // The plugin's own pause and resume calls and the engine's lifecycle through godot both
        // remove and restore every listener.
        plugin.pauseSensors();
        assertTrue(stopped());
        plugin.resumeSensors();
        assertTrue(listening());
        host.pause();
        assertTrue(stopped());
        host.resume();
        assertTrue(listening());
    }

    @Test
    public void whatArrivesWhilePausedCountsAsBackgroundAndChangesNothing() throws Exception {
        host.grantLocation();
        plugin.startSensors();
        host.fix(GPS, 52.0, 4.0, 5f, NOW);
        host.rotate(0f, 0f, 0f, 1f);
        String before = plugin.getStateJson();
        // After the pause no listener is registered, so the late fix and the 180° rotation are
        // handed to the plugin directly; the state JSON must not change.
        host.pause();
        Location late = new Location(GPS);
        late.setLatitude(10.0);
        late.setTime(NOW + 1_000);
        plugin.onLocationChanged(late);
        Sensor sensor = host.sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        plugin.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {0f, 0f, 1f, 0f}).build());
        assertEquals(before, plugin.getStateJson());

        // Passing true returns the counters and then zeroes them, as the next call with false
        // shows. gps_registered is false because the pause removed the GPS listener.
        JSONObject counters = battery(true);
        assertEquals(1, counters.getInt("gps_fixes"));
        assertEquals(1, counters.getInt("sensor_events"));
        assertEquals(1, counters.getInt("bg_gps_fixes"));
        assertEquals(1, counters.getInt("bg_sensor_events"));
        assertFalse(counters.getBoolean("gps_registered"));
        JSONObject reset = battery(false);
        for (String key : new String[] {"gps_fixes", "net_fixes", "sensor_events", "bg_gps_fixes", "bg_sensor_events"}) {
            assertEquals(key, 0, reset.getInt(key));
        }
    }

    @Test
    public void batteryStatsGiveLevelCurrentTemperatureChargingAndThermal() throws Exception {
        // Level 45 of scale 50 gives 90 percent, and temperature 287 in tenths of a degree gives
        // 28.7 °C.
        host.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        BatteryManager batteryManager = host.activity.getSystemService(BatteryManager.class);
        // Currents are set in microamps, so -350,000 becomes -350 mA in the JSON.
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350_000);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -200_000);
        shadowOf(host.activity.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        JSONObject b = battery(false);
        assertEquals(90, b.getInt("battery_pct"));
        assertEquals(-350.0, b.getDouble("current_ma"), 1e-6);
        assertEquals(-200.0, b.getDouble("avg_current_ma"), 1e-6);
        assertEquals(28.7, b.getDouble("temp_c"), 1e-6);
        assertTrue(b.getBoolean("charging"));
        assertEquals("severe", b.getString("thermal"));
    }

    @Test
    public void chargingIsChargingOrFull() throws Exception {
        int[] statuses = {BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING};
        boolean[] charging = {true, false, false};
        for (int i = 0; i < statuses.length; i++) {
            // Each sticky broadcast replaces the last one, so every loop reads only its own
            // status; FULL counts as charging, the other two don't.
            host.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_STATUS, statuses[i]));
            assertEquals("status " + statuses[i], charging[i], battery(false).getBoolean("charging"));
        }
    }

    @Test
    public void insetsJsonGivesTheSystemBars() throws Exception {
        // The sizes come from the standard status bar and three-button navigation that
        // GodotHarness sets up: 24 at the top, 48 at the bottom, none at the sides.
        JSONObject insets = new JSONObject(plugin.getSystemBarInsetsJson());
        assertEquals(24, insets.getInt("top"));
        assertEquals(48, insets.getInt("bottom"));
        assertEquals(0, insets.getInt("left"));
        assertEquals(0, insets.getInt("right"));
    }

    @Test
    public void speechResultIsTrimmedAndDeliveredOnce() throws Exception {
        plugin.startSpeechInput("en-US");
        // Right after the start, polling reports listening, before any result has come back.
        assertEquals("listening", new JSONObject(plugin.pollSpeechResultJson()).getString("state"));
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals("en-US", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Speak your issue note...", asked.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        // The result goes back through godot with the plugin's own request code. The text is
        // trimmed, and the inner quotes survive the JSON encoding.
        host.godot.onActivityResult(asked.requestCode, Activity.RESULT_OK, results("  lamp \"7\" kapot "));
        JSONObject done = new JSONObject(plugin.pollSpeechResultJson());
        assertEquals("done", done.getString("state"));
        assertEquals("lamp \"7\" kapot", done.getString("text"));
        // The first poll used up the result, so the second one gives idle with empty text.
        JSONObject after = new JSONObject(plugin.pollSpeechResultJson());
        assertEquals("idle", after.getString("state"));
        assertEquals("", after.getString("text"));
    }

    private static Intent results(String... texts) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(texts)));
    }

    @Test
    public void speechDefaultsToDutchAndCancelOrNothingHeardGoesIdle() throws Exception {
        // An empty language falls back to nl-NL, with a Dutch prompt.
        plugin.startSpeechInput("");
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("nl-NL", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Spreek je melding of opmerking in...", asked.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        host.godot.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("idle", new JSONObject(plugin.pollSpeechResultJson()).getString("state"));

        plugin.startSpeechInput("nl-NL");
        // An OK result with an empty list leaves the state idle, the same as a cancel with no
        // data.
        host.godot.onActivityResult(asked.requestCode, Activity.RESULT_OK, results());
        assertEquals("idle", new JSONObject(plugin.pollSpeechResultJson()).getString("state"));
    }

    @Test
    public void noRecogniserGivesError() throws Exception {
        // With activity checking on, starting an intent that no activity can handle fails, so
        // there is no recogniser here.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        plugin.startSpeechInput("nl-NL");
        JSONObject s = new JSONObject(plugin.pollSpeechResultJson());
        assertEquals("error", s.getString("state"));
        assertEquals("Spraakherkenning niet beschikbaar op dit apparaat", s.getString("error"));
        // The error is reported once; the next poll gives idle.
        assertEquals("idle", new JSONObject(plugin.pollSpeechResultJson()).getString("state"));
    }
}
