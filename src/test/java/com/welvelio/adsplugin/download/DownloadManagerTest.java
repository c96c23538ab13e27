/*
 * Runs DownloadManager against a local HttpServer that serves one fixed 20000-byte body and
 * records the path and Range header of each request. The server picks its behavior from the path:
 * /slow delays, /whole ignores Range, /empty sends no body, and any other path honors the Range
 * start. One test goes through a first download, a repeat, a resume from a saved partial record, a
 * server that ignores Range, an empty reply and an unreachable port, checking the callback order,
 * the file bytes, the stored record and the ranges requested.
 */
package com.welvelio.adsplugin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welvelio.adsplugin.download.listener.DownloadListener;
import com.welvelio.adsplugin.download.model.DownloadInfo;
import com.welvelio.adsplugin.download.storage.DownloadStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with seeded random bytes in serve(); every path serves this array or its tail.
     */
    private final byte[] body = new byte[20000];
    /**
     * Filled from the server thread with one entry per request, the path plus the Range header,
     * e.g. "/part bytes=5000-".
     */
    private final List<String> ranges = new ArrayList<>();

    /** Records the callbacks in order. */
    private static class Recorder implements DownloadListener {
        final List<String> calls = new ArrayList<>();
        public void onStart(DownloadInfo info) { calls.add("start"); }
        public void onFinished(DownloadInfo info) { calls.add("finished"); }
        public void onProgress(DownloadInfo info) { calls.add("progress"); }
        public void onPaused(DownloadInfo info) { calls.add("paused"); }
        public void onFailed(DownloadInfo info) { calls.add("failed"); }
    }

    private HttpServer serve() throws Exception {
        // Seed 7 gives the same bytes on every run.
        new java.util.Random(7).nextBytes(body);
        // Port 0 binds any free local port, which the test reads back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(exchange.getRequestURI().getPath() + " " + range);
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // The 300 ms delay keeps the first /slow download running while the duplicate
                    // start arrives.
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
            // The start offset is the digits left in the Range header, so "bytes=5000-" gives
            // 5000; with no header, or on the /whole path, the body is served from 0.
            int from = range == null || exchange.getRequestURI().getPath().equals("/whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            boolean empty = exchange.getRequestURI().getPath().equals("/empty");
            // A non-zero offset answers 206 with the remaining length, 20000 - 5000 = 15000 in the
            // example; /empty passes -1, which HttpServer takes as no response body.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, empty ? -1 : body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!empty) {
                    out.write(body, from, body.length - from);
                }
            }
        });
        server.start();
        return server;
    }

    private static Recorder awaitEnd(Recorder recorder) throws Exception {
        // Polls up to 500 times at 20 ms, about 10 s, and idles the main looper each time so
        // callbacks posted there are delivered.
        for (int i = 0; i < 500 && !(recorder.calls.contains("finished") || recorder.calls.contains("failed")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder;
    }

    private static String id(String url) throws Exception {
        // MD5 of the URL as 32 upper-case hex digits, zero-padded; the tests use it as the key the
        // store saves each download under.
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())));
    }

    @Test
    public void downloadsResumesAndReportsFailures() throws Exception {
        HttpServer server = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        DownloadManager manager = DownloadManager.getInstance(app);
        DownloadStore store = new DownloadStore(app);
        File dir = Files.createTempDirectory("downloads").toFile();
        try {
            File whole = new File(dir, "whole.bin");
            Recorder first = new Recorder();
            Recorder second = new Recorder();
            manager.startDownload(base + "/slow", whole, first);
            // A second start for the same URL while the first is running gets no callbacks at all.
            manager.startDownload(base + "/slow", whole, second);
            assertEquals(Arrays.asList("start", "finished"), awaitEnd(first).calls);
            assertEquals(0, second.calls.size());
            assertArrayEquals(body, Files.readAllBytes(whole.toPath()));
            // The saved record for the finished download carries status 10003.
            assertEquals(10003, store.load(id(base + "/slow")).getStatus());

            ranges.clear();
            assertEquals(Arrays.asList("start", "finished"), awaitEnd(restart(manager, base + "/slow", whole)).calls);
            // Restarting a finished download reports it finished without contacting the server.
            assertEquals(0, ranges.size());

            File part = new File(dir, "part.bin");
            Files.write(part.toPath(), Arrays.copyOf(body, 5000));
            // A saved record claiming 5000 of 20000 bytes matches the 5000-byte file on disk, so
            // the download resumes with a Range request from 5000.
            DownloadInfo saved = new DownloadInfo();
            saved.setId(id(base + "/part"));
            saved.setUrl(base + "/part");
            saved.setFilePath(part.getAbsolutePath());
            saved.setTotalSize(body.length);
            saved.setDownloadedSize(5000);
            store.save(saved);
            assertEquals(Arrays.asList("start", "finished"), awaitEnd(restart(manager, base + "/part", part)).calls);
            assertEquals(Arrays.asList("/part bytes=5000-"), ranges.subList(ranges.size() - 1, ranges.size()));
            assertArrayEquals(body, Files.readAllBytes(part.toPath()));
            ranges.clear();
            // Once the download is complete, a further restart sends no request.
            awaitEnd(restart(manager, base + "/part", part));
            assertEquals(0, ranges.size());

            // /whole ignores the Range header and returns the whole body with 200, yet the file
            // still ends up equal to the body.
            File rangeless = new File(dir, "whole-only.bin");
            Files.write(rangeless.toPath(), Arrays.copyOf(body, 5000));
            saved.setId(id(base + "/whole"));
            saved.setUrl(base + "/whole");
            saved.setFilePath(rangeless.getAbsolutePath());
            store.save(saved);
            assertEquals(Arrays.asList("start", "finished"), awaitEnd(restart(manager, base + "/whole", rangeless)).calls);
            assertArrayEquals(body, Files.readAllBytes(rangeless.toPath()));

            File empty = new File(dir, "empty.bin");
            // An empty reply fails, and both the stored record and the file are removed.
            assertEquals(Arrays.asList("start", "failed"), awaitEnd(restart(manager, base + "/empty", empty)).calls);
            assertNull(store.load(id(base + "/empty")));
            assertFalse(empty.exists());

            int closedPort;
            // Binding a socket and closing it again leaves a port with nothing listening on it.
            try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                closedPort = socket.getLocalPort();
            }
            String unreachable = "http://127.0.0.1:" + closedPort + "/file";
            assertEquals(Arrays.asList("start", "failed"), awaitEnd(restart(manager, unreachable, new File(dir, "x.bin"))).calls);
            // The failed download's record stays saved, with status 10004.
            assertEquals(10004, store.load(id(unreachable)).getStatus());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Starts a download with a fresh Recorder and returns that Recorder for awaitEnd.
     */
    private static Recorder restart(DownloadManager manager, String url, File file) {
        Recorder recorder = new Recorder();
        manager.startDownload(url, file, recorder);
        return recorder;
    }
}
