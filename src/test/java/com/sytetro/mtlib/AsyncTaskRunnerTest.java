package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(HostRunner.class)
public class AsyncTaskRunnerTest {

    private HttpServer server;
    private String base;
    /**
     * Holds /slow's reply until a test counts it down or ten seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Echoing the method and the decoded body shows which request arrived and whether its
            // form encoding survived.
            reply(ex, 200, (ex.getRequestMethod() + " " + URLDecoder.decode(body, "UTF-8")).getBytes(StandardCharsets.UTF_8), false);
        });
        server.createContext("/gzip", ex -> reply(ex, 200, "packed".getBytes(StandardCharsets.UTF_8), true));
        server.createContext("/missing", ex -> reply(ex, 404, new byte[0], false));
        server.createContext("/broken", ex -> reply(ex, 500, new byte[0], false));
        server.createContext("/slow", ex -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            reply(ex, 200, "slow".getBytes(StandardCharsets.UTF_8), false);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        MainActivity activity = Launch.start().get();
        Launch.bringUpSurface(activity);
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network must be active, or HttpUtil refuses every request.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a handler blocked in /slow return, so stop does not wait
        // on it.
        release.countDown();
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, byte[] body, boolean gzip) throws java.io.IOException {
        if (gzip) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                out.write(body);
            }
            body = packed.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        // A length of -1 sends no body at all; 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs frames until the engine has been handed the line, or five seconds pass. */
    private static boolean engineGets(int mark, String line) throws Exception {
        // Each poll runs one frame, since results are handed to native only during frames.
        return Launch.until(() -> {
            Launch.frames(1);
            return Launch.engineSince(mark).contains(line);
        });
    }

    @Test
    public void postsRunOneAtATimeAndEachResultReachesNative() throws Exception {
        int mark = Launch.engineLines().size();
        // /slow holds the first post, so the second waits its turn: the runner is connecting, a
        // request is queued, and sender 12 is next.
        AsyncTaskRunner.connectPost(base + "/slow", "a=1", 11);
        AsyncTaskRunner.connectPost(base + "/echo", "b=2", 12);
        assertTrue(AsyncTaskRunner.isConnecting());
        assertTrue(AsyncTaskRunner.existsRequestConnectTask());
        assertEquals(12, AsyncTaskRunner.getNextConnectPostSender());

        release.countDown();
        // "slow" is 4 bytes with status 0 for sender 11, then "POST b=2" is 8 bytes for sender 12,
        // after which no request is left queued.
        assertTrue(engineGets(mark, "[mtlib] nativeSendTaskData(4 bytes, 0, 11)"));
        assertTrue(engineGets(mark, "[mtlib] nativeSendTaskData(8 bytes, 0, 12)"));
        assertFalse(AsyncTaskRunner.existsRequestConnectTask());
    }

    @Test
    public void aFailedGetReachesNativeWithItsErrorAndSender() throws Exception {
        int mark = Launch.engineLines().size();
        AsyncTaskRunner.connectGet(base + "/missing", 21);
        // A 404 still reaches native, as 1 byte with error flag 1 and the request's sender 21.
        assertTrue(engineGets(mark, "[mtlib] nativeSendTaskData(1 bytes, 1, 21)"));
    }

    @Test
    public void httpUtilSendsFormParamsUnpacksGzipAndRefusesBadStatusOrNoNetwork() {
        // The space in "x y" and the empty value of c arrive intact in the echoed body.
        assertEquals("POST a=1&b=x y&c=", new String(HttpUtil.connectPost(base + "/echo", "a=1&b=x y&c="), StandardCharsets.UTF_8));
        assertEquals("packed", new String(HttpUtil.connectGet(base + "/gzip"), StandardCharsets.UTF_8));
        // A 404 and a 500 both give null, not an empty array.
        assertNull(HttpUtil.connectGet(base + "/missing"));
        assertNull(HttpUtil.connectPost(base + "/broken", "a=1"));

        // With no active network even a good URL gives null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(HttpUtil.connectGet(base + "/gzip"));
    }

    @Test
    public void apiRequestsCarryItsBasicCredentialsWhateverWentFirst() throws Exception {
        // /api challenges requests lacking Authorization with a Basic 401, and otherwise echoes
        // the decoded "user:pass" pair.
        server.createContext("/api", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
                reply(ex, 401, new byte[0], false);
            } else {
                reply(ex, 200, Base64.getDecoder().decode(auth.substring("Basic ".length())), false);
            }
        });
        // Clearing the shared client makes the next request build a fresh one, here for a non-API
        // host.
        ReflectionHelpers.setStaticField(HttpUtil.class, "_client", null);
        assertEquals("packed", new String(HttpUtil.connectGet(base + "/gzip"), StandardCharsets.UTF_8)); // the first request
        // The network's part: the API host is reached on this machine.
        DefaultHttpClient client = ReflectionHelpers.getStaticField(HttpUtil.class, "_client");
        // The proxy sends requests for the API host to the local server, which matches the /api
        // context by path.
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", server.getAddress().getPort()));
        byte[] seen = HttpUtil.connectGet("http://api.game.example/api");
        // Clearing the client again keeps the proxy out of later tests.
        ReflectionHelpers.setStaticField(HttpUtil.class, "_client", null);
        assertEquals(HttpUtil.getBasicUser() + ":" + HttpUtil.getBasicPass(), new String(seen, StandardCharsets.UTF_8));
    }

    @Test
    public void downloadWritesTheFileAndTellsNative() throws Exception {
        int mark = Launch.engineLines().size();
        // The good download reports 1 for sender 31, the 404 reports 0 for sender 32, and the
        // written file is not empty.
        AsyncTaskRunner.download(base + "/gzip", "#S#/dl.bin", 31);
        AsyncTaskRunner.download(base + "/missing", "#S#/none.bin", 32);
        assertTrue(engineGets(mark, "[mtlib] nativeSendDownload(1, 31)"));
        assertTrue(engineGets(mark, "[mtlib] nativeSendDownload(0, 32)"));
        assertTrue(Files.size(ResourceRouter.getFile("#S#/dl.bin").toPath()) > 0);
    }

    @Test
    public void aBitmapIsDecodedOffTheMainThreadAndUploadedByTheLoop() throws Exception {
        // A 30x20 PNG in storage gives a known source size to scale.
        Bitmap bmp = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(ResourceRouter.getPath("#S#/card.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int mark = Launch.engineLines().size();
        // Scale 0.5 turns 30x20 into 15x10, and the true flag shows as 1 in the upload.
        AsyncTaskRunner.putLoadBitmapAsync(7, "#S#/card.png", 0.5f, true, 41);
        AsyncTaskRunner.putLoadBitmapAsync(8, "#S#/none.png", 1f, false, 42); // cannot be decoded: skipped
        AsyncTaskRunner.putLoadBitmapAsync(9, "#S#/card.png", 1f, false, 43);
        assertTrue(engineGets(mark, "[mtlib] nativeSendTextureData(7, 0, 15, 10, 15, 10, 0.50, 1, 41)"));
        assertTrue(engineGets(mark, "[mtlib] nativeSendTextureData(9, 0, 30, 20, 30, 20, 1.00, 0, 43)"));
        // Both good tasks were uploaded, so none remain pending.
        assertTrue(AsyncTaskRunner.getBitmapTaskList().isEmpty());

        // 30x20 at 0.01 is less than one pixel each way.
        AsyncTaskRunner.putLoadBitmapAsync(10, "#S#/card.png", 0.01f, false, 44); // scaled to nothing: its upload throws
        Launch.frames(1);
        // One frame starts the decode; waiting for the done list and running another frame reaches
        // the upload that throws.
        assertTrue(Launch.until(() -> !AsyncTaskRunner.getDoneBitmapTaskList().isEmpty()));
        Launch.frames(1);
        AsyncTaskRunner.getBitmapTaskList().clear();
        // After the failing task is cleared, frames still reach nativeMain, so the exception did
        // not stop the loop.
        assertTrue(Launch.framesReachEngine()); // the main loop goes on
    }
}
