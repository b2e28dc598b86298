/*
 * Runs AdvertHttps against a local Python server script, started once per class on a free port and
 * stopped after all tests. The loader test shadows the decoder with KeyRecorder, which passes
 * replies through and records each key. The failure test points the ad URL at paths that fail in
 * different ways. For each one it checks that the activity finishes, that Launcher is started
 * next, and that the matching code and message are logged. The report test fires every report call
 * and polls the server's /received list. All waits go through waitFor, which keeps idling the main
 * looper so callbacks posted to it run.
 */
package com.bytedance.sdk.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belvotor.gamekeyboard2.Launcher;
import com.bytedance.sdk.openadsdk.component.splash.u;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

// AdvertHttps against the stand-in ad server (stubs/adserver.py) on a free local port.
@RunWith(RobolectricTestRunner.class)
public class AdvertHttpsTest {
    /**
     * This holds the script process started in startServer, so stopServer can end it.
     */
    private static Process server;
    private static String base;

    /** Passes the reply through as the stand-in decoder does, and records the key it is given. */
    @Implements(u.class)
    public static class KeyRecorder {
        /**
         * The list is never cleared, so the loader test expects exactly three keys, in call order.
         */
        static final List<String> keys = new ArrayList<>();

        @Implementation
        protected static String decrypt(String data, String key) {
            keys.add(key);
            return data;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port; the socket closes before the script
        // binds that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/adserver.py", String.valueOf(port)).inheritIO().start();
        base = "http://127.0.0.1:" + port;
        // This makes up to 100 connection tries 50 ms apart, about 5 s, and returns on the first
        // success. If none succeeds it returns silently and the tests fail later.
        for (int i = 0; i < 100; i++) {
            try (Socket so = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Waiting for exit makes sure the process is gone before the class finishes.
        server.waitFor();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // This runs at most 100 rounds of 50 ms. It returns after about 5 s without failing even
        // if done stays false, so each caller asserts afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Activity activity() {
        // A fresh activity per call keeps isFinishing and the next started activity tied to one
        // request.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @Config(shadows = KeyRecorder.class)
    public void loadersDeliverTheReplysData() throws Exception {
        // The test points each loader at the local server through these properties before it calls
        // them.
        System.setProperty("advert.url", base + "/ad");
        System.setProperty("advert.sw.url", base + "/sw");
        Activity a = activity();
        AtomicReference<String> ad = new AtomicReference<>(), splash = new AtomicReference<>(), sw = new AtomicReference<>();
        AdvertHttps.loadAdvert(a, "imei1", ad::set);
        // Each load is awaited before the next starts, so KeyRecorder sees the keys in call order.
        waitFor(() -> ad.get() != null);
        AdvertHttps.loadSplashAdvert(a, "imei2", splash::set);
        waitFor(() -> splash.get() != null);
        AdvertHttps.loadAdvertForSw(a, "imei3", sw::set);
        waitFor(() -> sw.get() != null);
        // the stand-in server echoes the posted form as the reply's data
        assertEquals("resource", new JSONObject(ad.get()).getString("type"));
        assertEquals("imei1", new JSONObject(ad.get()).getString("imei"));
        assertEquals("start", new JSONObject(splash.get()).getString("type"));
        assertEquals("sw", new JSONObject(sw.get()).getString("type"));
        assertEquals("imei3", new JSONObject(sw.get()).getString("imei"));
        // the sw reply is decoded with the sw key
        assertEquals(List.of(AdvertParams.getKey(), AdvertParams.getKey(), AdvertParams.getSwKey()), KeyRecorder.keys);
        // A delivered reply leaves the activity open, unlike the failure paths.
        assertFalse(a.isFinishing());
    }

    @Test
    public void eachFailureLogsAndLandsOnTheLauncher() throws Exception {
        failsTo(base + "/empty", MessageInfo.DATA_NULL);
        failsTo(base + "/code500", MessageInfo.NETWORK_RESULT_ERROR);
        failsTo(base + "/badjson", MessageInfo.DATA_JSON_ERROR);
        failsTo(base + "/http500", MessageInfo.NETWORK_FAIL);
        // This port is closed at once, so the connection is refused; the test expects the same
        // NETWORK_FAIL as an HTTP 500.
        try (ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            failsTo("http://127.0.0.1:" + closed.getLocalPort() + "/", MessageInfo.NETWORK_FAIL);
        }
    }

    private void failsTo(String url, MessageInfo expected) throws Exception {
        System.setProperty("advert.url", url);
        // Clearing the log first keeps entries from an earlier call from satisfying the check
        // below.
        ShadowLog.clear();
        Activity a = activity();
        // The callback fails the test if any data is delivered on a failing path.
        AdvertHttps.loadAdvert(a, "i", data -> fail(url + " delivered " + data));
        waitFor(a::isFinishing);
        assertTrue(url, a.isFinishing());
        assertEquals(Launcher.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            logged |= item.tag.equals(expected.getCode() + " ") && item.msg.equals(expected.getMessage());
        assertTrue(url, logged);
    }

    @Test
    public void eachReportPostsItsParameters() throws Exception {
        System.setProperty("advert.url", base + "/report");
        AdvertHttps.reportInstall("im", "t1");
        AdvertHttps.reportOpen("im", "p.k");
        AdvertHttps.reportExposure("im", "A n");
        AdvertHttps.reportShow("im", "p.k", "an");
        AdvertHttps.reportClick("im", "p.k", "an");
        AdvertHttps.reportSuccess("im", "p.k", "an", 3);
        AdvertHttps.reportVersion();
        // A one-element array lets the polling lambda store the body it read.
        String[] got = {""};
        waitFor(() -> {
            try (java.io.InputStream in = new URL(base + "/received").openStream()) {
                got[0] = new String(in.readAllBytes(), "UTF-8");
            } catch (IOException e) {
                return false;
            }
            // Polling continues until at least seven lines arrive, one per report call. The order
            // is not fixed, so the check below uses contains.
            return got[0].split("\n").length >= 7;
        });
        // The server shows the form as received, so "A n" appears encoded as "A+n", and
        // reportVersion posts version=1.
        for (String t : new String[] {"install&imei=im&tag=t1", "open&imei=im&packageName=p.k",
                "exposure&imei=im&appName=A+n", "show&imei=im&packageName=p.k&appName=an",
                "click&imei=im&packageName=p.k&appName=an", "success&imei=im&packageName=p.k&appName=an&paType=3",
                "version&version=1"})
            assertTrue(t, got[0].contains("/report type=" + t + "\n"));
    }
}
