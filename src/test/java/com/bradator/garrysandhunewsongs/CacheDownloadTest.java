/*
 * Tests downloads into the audio cache against an HttpServer on loopback. The server offers a
 * complete track, an HTML page, a 404 and a slow endless-looking stream. open binds the host's
 * services, starts a screen and points one playlist row at a server URL. select then picks a
 * context-menu group on that row, and the test polls await on item state, or waits for broadcasts,
 * to see the outcome. started (inherited) records the intents the app started, and the local
 * helper of the same name filters them by action or service class.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradator.garrysandhunewsongs.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: downloading tracks served on localhost into the cache, through the screens' context
 * groups (11 download and play, 12 queue, 13 cancel, 18 reset, 19 delete) and the service's
 * DOWNLOAD intent.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest extends CacheHarness {
    /**
     * Filled with i cast to byte, so the pattern repeats every 256 bytes and a truncated or
     * shifted copy fails assertArrayEquals; being static, it is refilled before each test.
     */
    static final byte[] SONG = new byte[40000];

    /**
     * A cached pool lets a slow response run alongside other requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    /**
     * Written by the test thread in stopServer and read by server threads to end the slow response
     * early.
     */
    private volatile boolean stopping;
    private ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 takes any free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg", SONG));
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html", "<html></html>".getBytes()));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "gone".getBytes()));
        // 1 MB in 1 KB pieces, 20 ms apart
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 1 << 20 bytes, 1048576, sent as 1024 writes of 1024 bytes; at 20 ms apiece
            // that lasts over 20 seconds, leaving time to cancel mid-download.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024 && !stopping; i++) {
                    out.write(SONG, 0, 1024);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    @After
    public void stopServer() {
        if (controller != null) {
            // The screen is torn down first, and then the server and its threads are stopped.
            controller.pause().stop().destroy();
        }
        stopping = true;
        server.stop(0);
        // shutdownNow interrupts slow handlers that are sleeping, which ends their loops through
        // the catch.
        pool.shutdownNow();
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A non-zero length sends a fixed Content-Length; every body here is non-empty.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String url(String path) {
        // The numeric loopback address avoids any name lookup.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** Opens the screen with the host's services bound and makes its row a remote track at url. */
    Activity open(Class<? extends Activity> screen, int row, String url) throws Exception {
        host.bindServices();
        controller = Robolectric.buildActivity(screen).setup();
        await(() -> true);
        // The screen handed its list to the audio service at connect.
        AudioItem item = host.service(AudioService.class).getPlaylist().getItem(row);
        item.uri = url;
        item.type = AudioItem.TrackType.REMOTE;
        return controller.get();
    }

    void select(Activity screen, int group, int row) {
        // The menu item's id is the row and its group id the action; the screen must return true
        // to show it handled the item.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** The intents started with this action, or for this service class when they have none. */
    List<Intent> started(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : started) {
            // Intents with no action, such as FileDownloader starts, are matched by their
            // component's class name.
            if (name.equals(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysItsFile() throws Exception {
        final String url = url("/song.mp3");
        Activity screen = open(Audio315414.class, 1, url);
        final AudioService audio = host.service(AudioService.class);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source now reports 60 seconds, so the track is still playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        select(screen, 11, 1);
        await(() -> audio.isPlaying());

        CacheItem item = service.getItem(url);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.keep);
        // The cached file sits directly in the cache map's storage directory.
        assertEquals(new File(service.cacheMap.getStorageDir()), new File(item.filePath).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(item.filePath, broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The PLAY intent carries the row that was chosen.
        assertEquals(1, started(P + "audio.action.PLAY").get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(url, audio.getCurrentItem().uri);
        // The last player's source is the cached file, not the URL.
        assertEquals(DataSource.toDataSource(item.filePath), players.get(players.size() - 1).getDataSource());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Once cached, download and play plays it again without a download.
        select(screen, 11, 1);
        await(() -> started(P + "audio.action.PLAY").size() == 2);
        // Still only one FileDownloader start: the second request used the cached file.
        assertEquals(1, started(FileDownloader.class.getName()).size());

        // A track that is not cached streams from its uri.
        final String other = url("/other.mp3");
        audio.getPlaylist().getItem(0).uri = other;
        audio.getPlaylist().getItem(0).type = AudioItem.TrackType.REMOTE;
        // Moving back from row 1 to row 0 plays a URL that is not cached; the server has no such
        // path, but only the player's data source is checked.
        screen.findViewById(R.id.prev).performClick();
        await(() -> other.equals(audio.getCurrentItem().uri) && audio.isPlaying());
        assertEquals(DataSource.toDataSource(other), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void overwriteReplacesTheFileAtItsPath() throws Exception {
        final String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        await(() -> service.getItem(url).state == CacheItemState.DOWNLOADED);
        File file = new File(service.getFilePath(url));
        // One byte replaces the content, so a later full-length copy shows the overwrite happened.
        Files.write(file.toPath(), new byte[]{1});

        // OVERWRITE forces a second fetch of a URL that is already downloaded.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", true));
        await(() -> started(FileDownloader.class.getName()).size() == 2 && service.getItem(url).state == CacheItemState.DOWNLOADED);
        assertEquals(file.getPath(), service.getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The directory holds a single file, so the overwrite reused the path instead of adding a
        // file.
        assertEquals(1, file.getParentFile().list().length);
    }

    /** A screen's first open: the sync runs again once the cache file has loaded, without leaving the screen. */
    @Test
    public void firstOpenSyncsTheRowsOnceTheCacheFileHasLoaded() throws Exception {
        File present = new File(host.app.getFilesDir(), "present.ogg");
        Files.write(present.toPath(), SONG);
        for (Class<? extends Activity> screen : Arrays.asList(Audio315414.class, Audio315596.class, Audio315653.class)) {
            // A new process: only the file is left, written after the last one saved its own.
            service.onDestroy();
            awaitHandled(AudioCacheSaver.class);
            host.services.remove(AudioCacheService.class.getName());
            AudioCacheService.putCacheMap(FILE, null);
            service = host.service(AudioCacheService.class);
            AudioCacheMap stored = new AudioCacheMap(null);
            // track1 is kept, but its file is missing, while track2's file exists; the sync must
            // clear the first keep and set the second.
            stored.setFilePath("track1.ogg", new File(host.app.getFilesDir(), "gone.ogg").getPath());
            stored.setKeep("track1.ogg", true);
            stored.setFilePath("track2.ogg", present.getPath());
            stored.setState("track2.ogg", CacheItemState.DOWNLOADED);
            stored.write(host.app, FILE);
            host.bindServices();
            controller = Robolectric.buildActivity(screen).setup();
            await(() -> service.getItem("track2.ogg").keep && !service.getItem("track1.ogg").keep);
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void queueDownloadsWithoutPlayingAndOnlyOnce() throws Exception {
        final String url = url("/song.mp3");
        Activity screen = open(Audio315596.class, 0, url);
        // Group 12 queues the row for download without playing it.
        select(screen, 12, 0);
        await(() -> service.getItem(url).state == CacheItemState.DOWNLOADED);
        assertTrue(service.getItem(url).keep);
        assertTrue(new File(service.getFilePath(url)).exists());

        // A cached track is not fetched again.
        select(screen, 12, 0);
        await(() -> true);
        // Queuing a cached track answers with ALREADY_IN_CACHE instead of a second download.
        assertNotNull(broadcast("ALREADY_IN_CACHE"));
        assertEquals(1, started(FileDownloader.class.getName()).size());
        assertTrue(started(P + "audio.action.PLAY").isEmpty());
        assertFalse(host.service(AudioService.class).isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        final String url = url("/slow.mp3");
        Activity screen = open(Audio315653.class, 0, url);
        select(screen, 12, 0);
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is actually running.
        awaitBroadcast("DOWNLOADING");
        select(screen, 13, 0);
        await(() -> service.getItem(url).state == CacheItemState.CANCELLED);
        // The partial file is removed when the download is cancelled.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void resetAndDeleteActOnTheCachedItem() throws Exception {
        final String url = url("/song.mp3");
        Activity screen = open(Audio315653.class, 1, url);
        select(screen, 12, 1);
        await(() -> service.getItem(url).state == CacheItemState.DOWNLOADED);
        File file = new File(service.getFilePath(url));
        // A non-zero progress makes the reset visible.
        service.setProgress(url, 5);

        // Reset needs no wait: progress is already 0 when the select returns.
        select(screen, 18, 1);
        assertEquals(0, service.getItem(url).progress);

        select(screen, 19, 1);
        assertEquals(url, awaitBroadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).keep);
        assertEquals(CacheItemState.READY, service.getItem(url).state);
    }

    @Test
    public void aQueuedTrackIsFetchedAtConnectOnlyOnAnUnmeteredNetwork() throws Exception {
        final String url = url("/song.mp3");
        open(Audio315414.class, 0, url);
        // track3.ogg has no file, so the sync clears this keep, and its clearing marks the end of
        // the sync.
        service.setState(url, CacheItemState.QUEUED); // left queued by an earlier run
        service.setKeep("track3.ogg", true); // the sync task's last row: seen when it is done

        // Back on the screen over a metered network (Robolectric's default): the track stays queued.
        controller.pause().stop().start().resume();
        await(() -> !service.getItem("track3.ogg").keep);
        await(() -> true); // hands on what the task started
        assertEquals(CacheItemState.QUEUED, service.getItem(url).state);
        assertTrue(started(FileDownloader.class.getName()).isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a connected Wi-Fi network as the active one before the next reconnect.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.pause().stop().start().resume();
        await(() -> service.getItem(url).state == CacheItemState.DOWNLOADED);
    }

    @Test
    public void htmlHttpErrorsAndUnreachableHostsEndInError() throws Exception {
        // Binding a free port and closing it leaves a port where connections are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        final String[] urls = {url("/page.mp3"), url("/missing.mp3"),
                "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/song.mp3"};
        for (String url : urls) {
            send("DOWNLOAD", "FROM_URI", url);
        }
        await(() -> {
            for (String url : urls) {
                if (service.getItem(url).state != CacheItemState.ERROR) {
                    return false;
                }
            }
            return true;
        });
        Map<String, String> errors = new HashMap<>();
        // Maps each failing URL to its ERROR message; a later ERROR for the same URL replaces an
        // earlier one.
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("ERROR")) {
                errors.put(intent.getStringExtra(P + "extra.FILE"), intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        // Each failure names its cause: the HTML content type, the 404 status and the refused
        // connection.
        assertTrue(errors.get(urls[0]), errors.get(urls[0]).contains("text/html"));
        assertTrue(errors.get(urls[1]), errors.get(urls[1]).contains("404"));
        assertTrue(errors.get(urls[2]), errors.get(urls[2]).contains("Connect"));
        for (String url : urls) {
            // No file is left behind for any failed download.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
