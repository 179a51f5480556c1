/*
 * The Godot engine's part, for the tests and the example: it builds an activity under Robolectric,
 * creates Godot for it with this small GodotHost and lets godot.onCreate load BmSensors from the
 * manifest, then hands lifecycle and results on through godot as the engine does. The device
 * (sensors, GPS, installer) is Robolectric's shadows, fed from here; the game's download server is
 * a small HTTP server on 127.0.0.1.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

final class GodotHarness implements GodotHost {
    final Activity activity;
    final Godot godot;
    final BmSensorsPlugin plugin;

    GodotHarness() throws Exception {
        // Godot's registry and FileProvider's roots are static and would outlive a test.
        staticField(GodotPluginRegistry.class, "instance").set(null, null);
        ((Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        ShadowInstallSession.statusReceiver = null;
        ShadowInstallSession.failure = null;
        // Robolectric's system bars have no size until a behaviour is set.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Object ui = method(systemUi, "systemUiForDefaultDisplay").invoke(null);
        method(systemUi, "setBehavior").invoke(ui, staticField(systemUi, "STANDARD_STATUS_BAR").get(null),
                staticField(systemUi, "THREE_BUTTON_NAVIGATION").get(null));
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        godot = new Godot(activity);
        godot.onCreate(this);
        godot.onResume(this);
        plugin = (BmSensorsPlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("BmSensors");
        allowInstalls(false); // kept across tests
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Godot getGodot() {
        return godot;
    }

    void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The "install unknown apps" switch in the system settings. */
    void allowInstalls(boolean allowed) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    void pause() {
        godot.onPause(this);
    }

    void resume() {
        godot.onResume(this);
    }

    SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A rotation vector (x, y, z, w) as the device's sensor sends it to the registered listeners. */
    void rotate(float... rotationVector) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, rotationVector).build());
    }

    /**
     * A fix from the given provider, timed timeMs since the epoch, to the registered listeners. Fixes
     * arrive 5 s apart, so that the location manager doesn't drop them as too fast.
     */
    void fix(String provider, double lat, double lng, float accuracy, long timeMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(provider);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(timeMs);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** The installer's answer to the committed session, with the given status and extras. */
    void sendInstallStatus(int status, Intent extras) throws Exception {
        await(() -> ShadowInstallSession.statusReceiver != null);
        extras.putExtra(PackageInstaller.EXTRA_STATUS, status);
        ShadowInstallSession.statusReceiver.sendIntent(activity, 0, extras, null, null);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs the main looper until the update status holds the given text, and returns the status. */
    String awaitUpdate(String text) throws InterruptedException {
        await(() -> plugin.getUpdateStatusJson().contains(text));
        return plugin.getUpdateStatusJson();
    }

    /** The game's download server: answers every request with the given status and body. */
    static HttpServer serve(int status, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk";
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static java.lang.reflect.Method method(Class<?> type, String name) {
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
