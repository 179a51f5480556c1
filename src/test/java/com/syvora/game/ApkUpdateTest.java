/*
 * Drives the plugin's APK update flow from start to end. Each test serves bytes from a local HTTP
 * server, calls downloadAndInstallApk, then polls getUpdateStatusJson through awaitUpdate until
 * the JSON holds an expected text. The harness's install switch and the ShadowInstallSession
 * statics pick the install path: a package-installer session, the settings prompt, or a
 * file-provider view intent. The server field is shared by the download helper and the tests that
 * build their own server, and tearDown stops whichever one is set.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * 160,000 bytes, since "apk " is 4 bytes repeated 40,000 times; the session test compares the
     * saved file against it byte for byte.
     */
    private static final byte[] APK = "apk ".repeat(40_000).getBytes();

    private GodotHarness host;
    private BmSensorsPlugin plugin;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new GodotHarness();
        plugin = host.plugin;
    }

    @After
    public void tearDown() {
        // Stopped with no delay so its port and handler thread don't carry into the next test; it
        // stays null when a test never serves anything.
        if (server != null) server.stop(0);
    }

    private File downloads() {
        return host.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Keeps a server the test already made, such as the 404 one, and otherwise serves APK with
     * status 200. If the text never appears within awaitUpdate's ten seconds, the current status
     * is returned and the caller's asserts fail on it.
     */
    private JSONObject download(String version, String untilState) throws Exception {
        if (server == null) server = GodotHarness.serve(200, APK);
        plugin.downloadAndInstallApk(GodotHarness.url(server), version);
        return new JSONObject(host.awaitUpdate(untilState));
    }

    @Test
    public void downloadGoesToAPackageInstallerSession() throws Exception {
        host.allowInstalls(true);
        JSONObject status = download("2.0", "installing");
        // The session path reports 98 while installing, whereas the view-intent fallback reports
        // 100 in the same state.
        assertEquals(98, status.getInt("pct"));
        // The status text can change before the session is committed, so the test waits until the
        // shadow session holds a status receiver before it reads the sessions.
        host.await(() -> ShadowInstallSession.statusReceiver != null);
        assertNotNull("the session was committed", ShadowInstallSession.statusReceiver);
        PackageInstaller.SessionInfo session = host.activity.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.syvora.game", session.getAppPackageName());
        File[] apks = downloads().listFiles();
        assertEquals(1, apks.length);
        assertArrayEquals(APK, Files.readAllBytes(apks[0].toPath()));
    }

    @Test
    public void oldUpdatesAreDeletedAndTheVersionIsCleanedInTheFileName() throws Exception {
        host.allowInstalls(true);
        File cache = new File(host.activity.getCacheDir(), "apk_updates");
        cache.mkdirs();
        File[] old = {new File(downloads(), "game-update-1.0.apk"), new File(cache, "UPDATE.APK")};
        File[] kept = {new File(downloads(), "notes.txt"), new File(downloads(), "other.apk")};
        for (File f : old) assertTrue(f.createNewFile());
        for (File f : kept) assertTrue(f.createNewFile());
        // The version is cleaned into the name: the slash, space and exclamation mark are dropped
        // and the dots kept, so "1.2/../3 beta!" ends up as "-v1.2..3beta.apk".
        download("1.2/../3 beta!", "installing");
        // The test expects the game-update APK in downloads and anything in the apk_updates cache
        // folder to be gone, even with an upper-case name, while the other names in downloads
        // stay.
        for (File f : old) assertFalse(f.getName(), f.exists());
        for (File f : kept) assertTrue(f.getName(), f.exists());
        String[] names = downloads().list((dir, name) -> name.endsWith("-v1.2..3beta.apk"));
        assertEquals(1, names.length);
    }

    @Test
    public void httpErrorEndsInErrorWithItsCode() throws Exception {
        // An empty body makes serve send length -1, so the 404 carries no body.
        server = GodotHarness.serve(404, new byte[0]);
        JSONObject status = download("2.0", "error");
        assertEquals("error", status.getString("state"));
        assertEquals("Download fout: HTTP 404", status.getString("msg"));
    }

    @Test
    public void aSecondCallWhileOneRunsDoesNothing() throws Exception {
        // The latch holds the first request open, so the download stays in "downloading" while the
        // second call is made.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Once released, the single download gets a 500 with no body and ends in error.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        plugin.downloadAndInstallApk(GodotHarness.url(server), "2.0");
        host.awaitUpdate("downloading");
        plugin.downloadAndInstallApk(GodotHarness.url(server), "2.1");
        assertEquals("downloading", new JSONObject(plugin.getUpdateStatusJson()).getString("state"));
        release.countDown();
        host.awaitUpdate("error");
        // The server saw one request only, so the "2.1" call started no second download.
        assertEquals(1, requests.get());
    }

    @Test
    public void withoutInstallPermissionSettingsOpenAndResumeGoesOn() throws Exception {
        // The harness leaves installs disallowed, so this download stops at the permission state
        // and opens the unknown-sources settings for this package.
        JSONObject status = download("2.0", "permission");
        assertEquals("permission", status.getString("state"));
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.syvora.game"), settings.getData());

        host.pause();
        host.resume(); // back from the settings without the permission: still waiting
        assertEquals("permission", new JSONObject(plugin.getUpdateStatusJson()).getString("state"));
        // getNextStartedActivity consumes the earlier intent, so null here means the resume
        // without permission started nothing new.
        assertNull("the settings don't open again", shadowOf(host.activity).getNextStartedActivity());
        // With the switch on, the next resume carries on to the session install without a new
        // download call.
        host.allowInstalls(true);
        host.pause();
        host.resume();
        host.await(() -> ShadowInstallSession.statusReceiver != null);
        assertEquals("installing", new JSONObject(plugin.getUpdateStatusJson()).getString("state"));
    }

    @Test
    public void aFailingSessionFallsBackToTheFileProvider() throws Exception {
        host.allowInstalls(true);
        ShadowInstallSession.failure = new IllegalStateException("no session");
        // The state is "installing" on both install paths, so the test waits for the fallback's
        // message instead.
        JSONObject status = download("2.0", "Installer geopend!");
        assertEquals("installing", status.getString("state"));
        assertEquals(100, status.getInt("pct"));
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.syvora.game.bmfileprovider", view.getData().getAuthority());
        // The read grant lets the installer open the content URI that the file provider hands out.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(ShadowInstallSession.statusReceiver);
    }
}
