package com.syvora.game;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class BmSensorsPlugin extends GodotPlugin implements SensorEventListener, LocationListener {
    private static final int REQ_LOC_PERM = 4421;
    private static final int REQ_SPEECH_INPUT = 4422;
    private static volatile BmSensorsPlugin activeInstance = null;

    private SensorManager sensorManager;
    private LocationManager locationManager;

    private volatile String speechState = "idle";   // idle | listening | done | error
    private volatile String speechText  = "";
    private volatile String speechError = "";

    private boolean started = false;
    private boolean gpsRegistered = false;

    // Battery / sensor activity tracking — reset via getBatteryStatsJson(true).
    // In background (appPaused = true) the plugin stops listening; bg_gps_fixes /
    // bg_sensor_events should stay near zero. Non-zero means something else is
    // keeping the radio/sensors awake.
    private volatile boolean appPaused = false;
    private volatile int gpsFixesCounter = 0;     // foreground GPS/fused fixes
    private volatile int netFixesCounter = 0;     // foreground NET fixes
    private volatile int sensorEventsCounter = 0; // foreground orientation events
    private volatile int bgGpsFixesCounter = 0;   // GPS fixes that arrived while paused (should stay 0)
    private volatile int bgSensorEventsCounter = 0;

    // Magnetic declination cache: True = magnetic + declination.
    // Recomputed when the user moves > 0.05° (~5 km).
    private double lastDeclLat = 0;
    private double lastDeclLng = 0;
    private boolean hasDeclination = false;

    private volatile boolean hasGps = false;
    private volatile double lat = 0;
    private volatile double lng = 0;
    private volatile float acc = 999f;
    private volatile float spd = 0f;
    private volatile float brg = -1f;
    private volatile long gpsTs = 0;   // last emitted GPS sensor-time (ms since epoch)
    // Rejection state: a recent, accurate GPS fix blocks less accurate NET
    // updates for a while.
    private volatile long lastGpsFixElapsedMs = 0;
    private volatile float lastGpsAcc = 999f;
    /** "gps" = raw GNSS chip, "fused" = Google Location Services, "network" = WiFi/cell triangulation. */
    private volatile String gpsProvider = "";

    private volatile boolean hasOrient = false;
    private volatile float azimuthDeg = 0f;
    private volatile float pitchDeg = 0f;
    private volatile int orientAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private volatile float magDeclinationDeg = 2.4f; // default, updated via GPS
    // Circular smoothing for world-azimuth. A rotation-vector heading still has
    // handheld jitter, so filter the unit vector (sin/cos) instead of blending
    // raw degrees.
    private boolean azFilterInit = false;
    private float azSinFilt = 0f;
    private float azCosFilt = 1f;
    private final float[] rotMat = new float[9];

    // ---- Background APK downloader state ----
    // Polled via getUpdateStatusJson(). states: idle | cleaning | downloading
    // | preparing | permission | installing | error. Downloads go to
    // externalFilesDir/Download to keep them out of the public Downloads folder.
    private volatile String updateState = "idle";
    private volatile int updatePct = 0;
    private volatile String updateMsg = "";
    // The downloaded APK waiting for the "install unknown apps" toggle.
    // Resolved on activity resume (after Settings round-trip) in
    // onMainResume(). Empty when no install is pending.
    private volatile String pendingApkPath = "";
    private volatile boolean updateBusy = false;

    /** Broadcast receiver callback - updates state during PackageInstaller session */
    public static void onPackageInstallerUpdate(String state, int pct, String msg) {
        BmSensorsPlugin inst = activeInstance;
        if (inst != null) {
            inst.updateState = state;
            inst.updatePct = pct;
            inst.updateMsg = msg != null ? msg : "";
        }
    }

    public BmSensorsPlugin(Godot godot) {
        super(godot);
        activeInstance = this; // Required for static BroadcastReceiver callback
    }

    @Override
    public String getPluginName() {
        return "BmSensors";
    }

    @UsedByGodot
    public void startSensors() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (!started) {
                started = true;
                sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                registerOrientationSensor();
            }
            ensureLocationPermissionAndStart(activity);
        });
    }

    private void registerOrientationSensor() {
        if (sensorManager == null) return;
        if (appPaused) return; // matters on a permission-prompt resume: the
                               // callback must not listen before onMainResume()
        Sensor rot = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rot == null) {
            rot = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        }
        if (rot != null) {
            // 33333 µs sampling period (~30 Hz).
            sensorManager.registerListener(this, rot, 33333);
        }
    }

    private void ensureLocationPermissionAndStart(Activity activity) {
        boolean fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fine || coarse) {
            startLocationUpdates();
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQ_LOC_PERM);
    }

    private void startLocationUpdates() {
        Activity activity = getActivity();
        if (activity == null || locationManager == null || gpsRegistered) return;
        if (appPaused) return; // race protection: pause was triggered while
                               // we waited for runOnUiThread
        boolean fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) onLocationChanged(last);
                // 1500ms / 1m: high-precision tracking.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1500L, 1f, this,
                        Looper.getMainLooper());
            }
            // NET fallback every 5 sec — onLocationChanged ignores it while
            // a recent GPS fix is more accurate.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null && !hasGps) onLocationChanged(last);
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000L, 5f, this,
                        Looper.getMainLooper());
            }
            gpsRegistered = true;
        } catch (SecurityException ignored) {
        }
    }

    private void stopLocationUpdates() {
        if (locationManager != null && gpsRegistered) {
            try {
                locationManager.removeUpdates(this);
            } catch (Throwable ignored) {
            }
        }
        gpsRegistered = false;
    }

    @UsedByGodot
    public void pauseSensors() {
        // Set appPaused FIRST — even before the runOnUiThread. Otherwise a
        // status poll could call startLocationUpdates() in the gap before
        // the UI thread runs and silently bring us back to life.
        appPaused = true;
        Activity activity = getActivity();
        Runnable stop = () -> {
            if (sensorManager != null) {
                try { sensorManager.unregisterListener(this); } catch (Throwable ignored) {}
            }
            stopLocationUpdates();
        };
        if (activity != null) {
            activity.runOnUiThread(stop);
        } else {
            stop.run();
        }
    }

    @UsedByGodot
    public void resumeSensors() {
        appPaused = false;
        Activity activity = getActivity();
        if (activity == null || !started) return;
        activity.runOnUiThread(() -> {
            // Guard against the race: pause was triggered while this
            // runnable waited in the UI queue.
            if (appPaused || !started) return;
            registerOrientationSensor();
            // ensureLocationPermissionAndStart would trigger a permission
            // dialog; we only want to restart (already-granted).
            startLocationUpdates();
        });
    }

    @Override
    public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQ_LOC_PERM) return;
        if (appPaused) return; // background + user in Settings → no start
        startLocationUpdates();
    }

    @Override
    public void onMainResume() {
        appPaused = false;
        if (started) {
            registerOrientationSensor();
            startLocationUpdates();
        }
        // Resume a pending APK install after the "install unknown apps"
        // Settings round-trip, once the permission has been granted.
        if (!pendingApkPath.isEmpty()) {
            final Activity activity = getActivity();
            if (activity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || activity.getPackageManager().canRequestPackageInstalls())) {
                File apkFile = new File(pendingApkPath);
                pendingApkPath = "";
                if (apkFile.exists()) {
                    launchApkInstaller(activity, apkFile);
                }
            }
        }
    }

    @Override
    public void onMainPause() {
        // Stop foreground listeners whenever the Activity disappears — even for
        // non-lifecycle pauses like permission dialogs, share sheets, browser
        // handoff or task switching. This prevents sensors/GPS from running
        // while the app is hidden. onMainResume() restarts them on resume.
        appPaused = true;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        stopLocationUpdates();
    }

    @Override
    public void onMainDestroy() {
        // Belt-and-suspenders during process termination
        appPaused = true;
        if (sensorManager != null) {
            try { sensorManager.unregisterListener(this); } catch (Throwable ignored) {}
        }
        stopLocationUpdates();
        super.onMainDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR
                && event.sensor.getType() != Sensor.TYPE_GAME_ROTATION_VECTOR) return;
        // Drop background events — guards against callbacks still in flight
        // when unregisterListener() doesn't take effect immediately.
        if (appPaused) {
            bgSensorEventsCounter++;
            return;
        }
        sensorEventsCounter++;
        SensorManager.getRotationMatrixFromVector(rotMat, event.values);

        // rotMat (device→world, Android: X=east, Y=north, Z=up). The device's
        // back direction in world space gives the tilt vector (ve, vn, vu).
        // When the screen is level its horizontal part is short and unstable,
        // so the heading then follows the screen's up-vector. As soon as the
        // phone is tilted we blend in the tilt vector's own horizontal compass
        // direction, so the heading does not jump around at a small tilt.
        float ve = -rotMat[2];
        float vn = -rotMat[5];
        float vu = -rotMat[8];
        float pitchHypot = (float) Math.hypot(ve, vn);
        int rotation = Surface.ROTATION_0;
        Activity activity = getActivity();
        if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null) {
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        float screenE = rotMat[1];
        float screenN = rotMat[4];
        if (rotation == Surface.ROTATION_90) {
            screenE = rotMat[0];
            screenN = rotMat[3];
        } else if (rotation == Surface.ROTATION_270) {
            screenE = -rotMat[0];
            screenN = -rotMat[3];
        } else if (rotation == Surface.ROTATION_180) {
            screenE = -screenE;
            screenN = -screenN;
        }
        // 0 = screen vector only (flat)  →  1 = tilt vector only (tilted)
        float w = Math.max(0f, Math.min(1f, (pitchHypot - 0.18f) / 0.24f));
        float screenHyp = (float) Math.hypot(screenE, screenN);
        float phE = ve / Math.max(1e-4f, pitchHypot);
        float phN = vn / Math.max(1e-4f, pitchHypot);
        float seE = screenHyp > 1e-4f ? screenE / screenHyp : 0f;
        float seN = screenHyp > 1e-4f ? screenN / screenHyp : 1f;
        float blendE = seE * (1f - w) + phE * w;
        float blendN = seN * (1f - w) + phN * w;
        float azimuth = (float) Math.toDegrees(Math.atan2(blendE, blendN))
                + magDeclinationDeg;
        if (azimuth < 0f) azimuth += 360f;
        if (azimuth >= 360f) azimuth -= 360f;
        // Circular smoothing in the azimuth's own sin/cos space (factor 0.22):
        // damps handheld oscillation without the wraparound problem of
        // averaging azimuths directly.
        double rad = Math.toRadians(azimuth);
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        if (!azFilterInit) {
            azSinFilt = s;
            azCosFilt = c;
            azFilterInit = true;
        } else {
            azSinFilt += (s - azSinFilt) * 0.22f;
            azCosFilt += (c - azCosFilt) * 0.22f;
        }
        float azSm = (float) Math.toDegrees(Math.atan2(azSinFilt, azCosFilt));
        if (azSm < 0f) azSm += 360f;
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, vu))));
        azimuthDeg = azSm;
        pitchDeg = pitch;
        hasOrient = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor != null && (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR
                || sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR)) {
            orientAccuracy = accuracy;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Defence in depth: ignore all NEW GPS fixes when paused.
        // If Android still dispatches a fix in the callback gap before
        // removeUpdates(), we won't wake up again.
        if (appPaused) {
            bgGpsFixesCounter++;
            return;
        }
        String provider = location.getProvider() != null ? location.getProvider() : "";
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 25f;

        // A recent, accurate GPS fix blocks NET for 12 s unless NET is
        // clearly more accurate. We store accuracy of the last GPS fix so
        // a rough NET value cannot overwrite a solid GPS fix.
        long nowElapsed = SystemClock.elapsedRealtime();
        long fixTime = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        boolean isGps = LocationManager.GPS_PROVIDER.equals(provider)
                || LocationManager.FUSED_PROVIDER.equals(provider);
        // Counter for the battery-stats dialog: GPS/fused fixes vs network fixes.
        if (isGps) gpsFixesCounter++; else netFixesCounter++;

        if (!isGps) {
            long sinceGps = nowElapsed - lastGpsFixElapsedMs;
            boolean gpsFresh = lastGpsFixElapsedMs > 0 && sinceGps < 12_000L;
            boolean betterThanGps = !gpsFresh && lastGpsAcc > 28f;
            if (!betterThanGps) {
                // NET must be significantly better than the last GPS fix.
                if (gpsFresh && lastGpsAcc <= 28f && accuracy > lastGpsAcc * 0.75f) {
                    return;
                }
            }
        } else {
            lastGpsFixElapsedMs = location.getElapsedRealtimeNanos() / 1_000_000L;
            lastGpsAcc = accuracy;
        }

        // Timestamp gates stale/cached callbacks: fixes more than 2 s older
        // than the last emitted one are dropped.
        if (gpsTs > 0 && fixTime + 2_000L < gpsTs) return;

        lat = location.getLatitude();
        lng = location.getLongitude();
        acc = accuracy;
        spd = location.hasSpeed() ? location.getSpeed() : 0f;
        brg = location.hasBearing() ? location.getBearing() : -1f;
        gpsTs = fixTime;
        gpsProvider = provider;
        hasGps = true;

        double dLat = Math.abs(lat - lastDeclLat);
        double dLng = Math.abs(lng - lastDeclLng);
        if (!hasDeclination || (dLat + dLng) > 0.05) {
            try {
                GeomagneticField gmf = new GeomagneticField(
                        (float) lat, (float) lng,
                        (float) location.getAltitude(),
                        System.currentTimeMillis());
                magDeclinationDeg = gmf.getDeclination();
                lastDeclLat = lat;
                lastDeclLng = lng;
                hasDeclination = true;
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Returns the current system-bar insets (status bar, nav bar, cutout) in
     * pixels as JSON, so the front-end can keep its UI clear of them.
     */
    @UsedByGodot
    public String getSystemBarInsetsJson() {
        int left = 0, top = 0, right = 0, bottom = 0;
        Activity activity = getActivity();
        if (activity != null && activity.getWindow() != null) {
            try {
                View decor = activity.getWindow().getDecorView();
                WindowInsets insets = decor != null ? decor.getRootWindowInsets() : null;
                if (insets != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets in = insets.getInsets(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                        left   = in.left;
                        top    = in.top;
                        right  = in.right;
                        bottom = in.bottom;
                    } else {
                        left   = insets.getSystemWindowInsetLeft();
                        top    = insets.getSystemWindowInsetTop();
                        right  = insets.getSystemWindowInsetRight();
                        bottom = insets.getSystemWindowInsetBottom();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return String.format(Locale.US,
            "{\"left\":%d,\"top\":%d,\"right\":%d,\"bottom\":%d}",
            left, top, right, bottom);
    }

    @UsedByGodot
    public String getStateJson() {
        Activity activity = getActivity();
        boolean perm = false;
        if (activity != null) {
            perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (perm && !gpsRegistered && started && !appPaused) {
                activity.runOnUiThread(this::startLocationUpdates);
            }
        }
        return String.format(Locale.US,
                "{\"has_gps\":%s,\"lat\":%.7f,\"lng\":%.7f,\"acc\":%.2f,\"spd\":%.2f,\"brg\":%.2f,\"gps_ts\":%d,\"provider\":\"%s\",\"has_orient\":%s,\"azimuth\":%.2f,\"pitch\":%.2f,\"orient_acc\":%d,\"perm\":%s}",
                hasGps ? "true" : "false",
                lat, lng, acc, spd, brg, gpsTs, gpsProvider,
                hasOrient ? "true" : "false",
                azimuthDeg, pitchDeg, orientAccuracy,
                perm ? "true" : "false"
        );
    }

    /**
     * Returns battery + sensor activity metrics as JSON. Intended for the
     * battery-info dialog so a user (or developer) can verify the app is fully
     * asleep in background.
     *
     * @param resetCounters If true, reset the event counters after the read.
     *                      Useful to start a fresh measurement window.
     *                      False = cumulative since process start.
     */
    @UsedByGodot
    public String getBatteryStatsJson(boolean resetCounters) {
        Activity activity = getActivity();
        int levelPct = -1;
        float currentMa = 0f;
        float avgCurrentMa = 0f;
        float tempC = -1f;
        boolean charging = false;
        String thermal = "unknown";

        if (activity != null) {
            try {
                Intent batt = activity.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batt != null) {
                    int lvl = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    if (lvl >= 0 && scale > 0) levelPct = Math.round(lvl * 100f / scale);
                    int t = batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10);
                    if (t > -10) tempC = t / 10f;
                    int status = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    charging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL);
                }
            } catch (Throwable ignored) {}

            try {
                BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
                if (bm != null) {
                    if (levelPct < 0) {
                        int cap = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        if (cap >= 0 && cap <= 100) levelPct = cap;
                    }
                    // Instantaneous current draw in µA, converted to mA (sign+/-).
                    // Only used if the value is available.
                    int currentUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                    if (currentUa != Integer.MIN_VALUE) currentMa = currentUa / 1000f;
                    // Average current draw, converted to mA.
                    int cavgUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                    if (cavgUa != Integer.MIN_VALUE) avgCurrentMa = cavgUa / 1000f;
                }
            } catch (Throwable ignored) {}

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        switch (pm.getCurrentThermalStatus()) {
                            case PowerManager.THERMAL_STATUS_NONE:        thermal = "none"; break;
                            case PowerManager.THERMAL_STATUS_LIGHT:       thermal = "light"; break;
                            case PowerManager.THERMAL_STATUS_MODERATE:    thermal = "moderate"; break;
                            case PowerManager.THERMAL_STATUS_SEVERE:      thermal = "severe"; break;
                            case PowerManager.THERMAL_STATUS_CRITICAL:    thermal = "critical"; break;
                            case PowerManager.THERMAL_STATUS_EMERGENCY:   thermal = "emergency"; break;
                            case PowerManager.THERMAL_STATUS_SHUTDOWN:    thermal = "shutdown"; break;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }

        int gpsF = gpsFixesCounter, netF = netFixesCounter, senF = sensorEventsCounter;
        int bgGpsF = bgGpsFixesCounter, bgSenF = bgSensorEventsCounter;
        if (resetCounters) {
            gpsFixesCounter = 0;
            netFixesCounter = 0;
            sensorEventsCounter = 0;
            bgGpsFixesCounter = 0;
            bgSensorEventsCounter = 0;
        }

        return String.format(Locale.US,
            "{\"battery_pct\":%d,\"current_ma\":%.1f,\"avg_current_ma\":%.1f" +
            ",\"temp_c\":%.1f,\"charging\":%s,\"thermal\":\"%s\"" +
            ",\"gps_fixes\":%d,\"net_fixes\":%d,\"sensor_events\":%d" +
            ",\"bg_gps_fixes\":%d,\"bg_sensor_events\":%d" +
            ",\"gps_registered\":%s}",
            levelPct, currentMa, avgCurrentMa, tempC,
            charging ? "true" : "false", thermal,
            gpsF, netF, senF, bgGpsF, bgSenF,
            gpsRegistered ? "true" : "false"
        );
    }

    // ====================================================================
    // Background APK downloader + system PackageInstaller install
    // ====================================================================
    // Flow:
    //   1. downloadAndInstallApk(url, version) starts a worker thread
    //   2. cleanupPreviousDownloads() removes previous BrokenMirror/*.apk
    //   3. APK is stored in context.getExternalFilesDir(Download)
    //   4. PackageInstaller.Session writes and commits the APK
    //   5. If the session fails, the APK is opened via FileProvider in the
    //      system installer instead
    //   6. getUpdateStatusJson() is polled by Godot for the UI
    // ====================================================================

    private void deleteOldApksInDir(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f == null || !f.isFile()) continue;
            String n = f.getName().toLowerCase(Locale.US);
            if (!n.endsWith(".apk")) continue;
            if (n.contains("broken") || n.contains("mirror") || n.contains("update")) {
                f.delete();
            }
        }
    }

    private void cleanupPreviousDownloads(Activity activity) {
        // Primary location used by the current downloader.
        deleteOldApksInDir(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        // Fallback location used when external storage is unavailable.
        deleteOldApksInDir(new File(activity.getCacheDir(), "apk_updates"));
        // Public Downloads is usually scoped-storage/read-only on Android 11+,
        // so try MediaStore below too. Direct delete is best-effort only.
        try {
            deleteOldApksInDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        } catch (Throwable ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentResolver cr = activity.getContentResolver();
                Uri q = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                cr.delete(q,
                    "_display_name LIKE ? OR _display_name LIKE ?",
                    new String[]{"BrokenMirror%.apk", "broken-mirror%.apk"});
            } catch (Throwable ignored) {}
        }
    }

    private void launchApkInstaller(Activity activity, File apkFile) {
        // Check/request REQUEST_INSTALL_PACKAGES permission (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.runOnUiThread(() -> {
                try {
                    pendingApkPath = apkFile.getAbsolutePath();
                    updateState = "permission";
                    updateMsg = "Sta eenmalig 'Onbekende apps installeren' toe voor Broken Mirror...";
                    Intent perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(perm);
                } catch (Throwable t) {
                    updateState = "error";
                    updateMsg = "Kon toestemmingsscherm niet openen: " + t.getMessage();
                }
            });
            return;
        }
        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                updateState = "preparing";
                updatePct = 95;
                updateMsg = "Installatie voorbereiden...";

                PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(apkFile.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.setInstallReason(PackageManager.INSTALL_REASON_USER);
                }
                // Ask Android to update without a user confirmation where
                // the platform allows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                // Mark the APK as coming from a local file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE);
                }

                int sessionId = pi.createSession(params);
                session = pi.openSession(sessionId);

                try (InputStream in = new BufferedInputStream(
                        new FileInputStream(apkFile));
                     OutputStream out = session.openWrite(
                        "broken_mirror_update.apk", 0, apkFile.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    session.fsync(out);
                }

                Intent commitIntent = new Intent(activity, BmInstallResultReceiver.class);

                // FLAG_MUTABLE required: PackageInstaller must be able to
                // fill in the result extras for the callback to fire
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent commitPI = PendingIntent.getBroadcast(
                        activity, 4429, commitIntent, flags);

                updateState = "installing";
                updatePct = 98;
                updateMsg = "Bevestig 'Updaten' in Android...";

                session.commit(commitPI.getIntentSender());
                session.close();

            } catch (Throwable t) {
                // Show normal Android install confirmation via FileProvider.
                try {
                    if (session != null) session.abandon();
                } catch (Throwable ignored) {}
                try {
                    if (session != null) session.close();
                } catch (Throwable ignored) {}

                activity.runOnUiThread(() -> {
                    try {
                        Uri apkUri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".bmfileprovider",
                                apkFile);

                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(apkUri,
                            "application/vnd.android.package-archive");
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        updateState = "installing";
                        updatePct = 100;
                        updateMsg = "Installer geopend!";
                        activity.startActivity(viewIntent);
                    } catch (Throwable fbErr) {
                        updateState = "error";
                        updateMsg = "Kon installer niet openen: " + fbErr.getMessage();
                    }
                });
            }
        }, "bm-apk-session").start();
    }

    @UsedByGodot
    public void downloadAndInstallApk(String url, String version) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (updateBusy) return;
        updateBusy = true;
        updateState = "cleaning";
        updatePct = 0;
        updateMsg = "Oude APK-downloads verwijderen...";

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                cleanupPreviousDownloads(activity);

                // Store the APK in the app-specific Downloads folder, falling
                // back to the cache dir, so it stays out of the public Downloads.
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = new File(activity.getCacheDir(), "apk_updates");
                if (!dir.exists()) dir.mkdirs();

                String safeVersion = (version == null || version.isEmpty())
                        ? "latest" : version.replaceAll("[^0-9A-Za-z._-]", "");
                File apkFile = new File(dir, "BrokenMirror-v" + safeVersion + ".apk");
                if (apkFile.exists()) apkFile.delete();

                updateState = "downloading";
                updateMsg = "Downloaden Broken Mirror v" + safeVersion + "...";

                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);

                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new RuntimeException("HTTP " + code);
                }

                long total = conn.getContentLengthLong();
                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream out = new FileOutputStream(apkFile)) {
                    byte[] buf = new byte[32768];
                    int n;
                    long downloaded = 0;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        downloaded += n;
                        if (total > 0) updatePct = (int) Math.min(99, downloaded * 100 / total);
                    }
                    out.flush();
                }

                updatePct = 100;
                launchApkInstaller(activity, apkFile);

            } catch (Throwable t) {
                updateState = "error";
                updateMsg = "Download fout: " + t.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
                updateBusy = false;
            }
        }, "bm-apk-updater").start();
    }

    /**
     * Poll endpoint for the front-end updater UI.
     * Returns JSON: {"state":"...","pct":N,"msg":"..."}
     */
    @UsedByGodot
    public String getUpdateStatusJson() {
        String safeMsg = updateMsg == null ? "" : updateMsg.replace("\\", "\\\\").replace("\"", "\\\"");
        return String.format(Locale.US,
            "{\"state\":\"%s\",\"pct\":%d,\"msg\":\"%s\"}",
            updateState, updatePct, safeMsg);
    }

    @UsedByGodot
    public void startSpeechInput(String languageCode) {
        Activity activity = getActivity();
        if (activity == null) {
            speechState = "error";
            speechError = "Activity niet beschikbaar";
            return;
        }
        String lang = (languageCode == null || languageCode.isEmpty()) ? "nl-NL" : languageCode;
        speechState = "listening";
        speechText = "";
        speechError = "";
        activity.runOnUiThread(() -> {
            try {
                // Voice dictation via the system RecognizerIntent and
                // startActivityForResult; the result arrives in onMainActivityResult().
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        lang.startsWith("en") ? "Speak your issue note..." : "Spreek je melding of opmerking in...");
                activity.startActivityForResult(intent, REQ_SPEECH_INPUT);
            } catch (Throwable t) {
                speechState = "error";
                speechError = "Spraakherkenning niet beschikbaar op dit apparaat";
            }
        });
    }

    @Override
    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_SPEECH_INPUT) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty() && results.get(0) != null) {
                speechText = results.get(0).trim();
                speechState = "done";
            } else {
                // No recognised text - not an error.
                // Go back to idle so the UI just re-enables the mic button quietly.
                speechState = "idle";
            }
        } else {
            // RESULT_CANCELED = user cancelled (or no speech). Back to idle.
            speechState = "idle";
        }
    }

    @UsedByGodot
    public String pollSpeechResultJson() {
        String st = speechState;
        String text = speechText == null ? "" : speechText;
        String err = speechError == null ? "" : speechError;
        text = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
        err = err.replace("\\", "\\\\").replace("\"", "\\\"");
        if ("done".equals(st) || "error".equals(st)) {
            // Text is delivered only once; resetting prevents duplicate GDScript processing.
            speechState = "idle";
            speechText = "";
            speechError = "";
        }
        return String.format(Locale.US,
                "{\"state\":\"%s\",\"text\":\"%s\",\"error\":\"%s\"}",
                st, text, err);
    }
}
