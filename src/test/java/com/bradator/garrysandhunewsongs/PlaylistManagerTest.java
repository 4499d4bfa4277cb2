/*
 * Exercises the three screens' playlist manager IntentServices, and Playlist's builders and
 * loader, against a local HttpServer. setUp registers one receiver for every manager broadcast of
 * each screen, collecting them in received. It serves two feeds: /feed.xml mixes audio, video and
 * text items, or returns an HTML page when feedDown is set; /slow.xml signals requested and then
 * blocks on release so a test can cancel mid-request. run starts a manager intent, delivers it and
 * polls received for the named broadcast. Results are read back through the managers' static
 * getCurrentPlaylist, the saved file and the preferences. The Fed subclasses swap the last entry
 * of a screen's arrays for the feed URL.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Expandable playlists: the three managers' LOAD / EXPAND / SAVE / CANCEL jobs through their own intents,
 * feed expansion by PlaylistBuilder on a feed served on localhost, the loader's file, and a screen's refresh spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.bradator.garrysandhunewsongs.";
    private static final String[] SCREENS = {"Audio315414", "Audio315596", "Audio315653"};
    /**
     * Milliseconds in a day, used as the LOAD max age; a file whose lastModified is two days back
     * is then stale.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and kept across the per-screen loops unless a test
     * clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads these latches while the cancel test
     * replaces them between screens.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);
    private volatile CountDownLatch release = new CountDownLatch(1);
    private final Host host = new Host();
    /**
     * Set on the test thread and read on the server's handler thread.
     */
    private volatile boolean feedDown;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String s : SCREENS) {
            // Five broadcast kinds for each of the three screens, fifteen actions in all.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + s + ".PlaylistManager.broadcast." + b);
            }
        }
        // A broadcast carrying the DEFAULT category would not match a filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the two audio items, One and Two, are expected to become tracks; the video
                // item and the item with no enclosure must be dropped.
                send(exchange, feedDown ? "<html><body>Down for maintenance</body></html>"
                        : "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                        + item("One", "First", "<enclosure url=\"" + base + "/1.mp3\" length=\"1\" type=\"audio/mpeg\"/>")
                        + item("Video", "Not audio", "<enclosure url=\"" + base + "/v.mp4\" length=\"1\" type=\"video/mp4\"/>")
                        + item("Text", "No enclosure", "")
                        + item("Two", "Second", "<enclosure url=\"" + base + "/2.ogg\" length=\"1\" type=\"audio/ogg\"/>")
                        + "</channel></rss>");
            }
        });
        server.createContext("/slow.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // release is read before requested is counted down, so a test that replaces both
                // latches before starting holds this request on its own latch.
                CountDownLatch wait = release;
                requested.countDown();
                try {
                    // Waits at most 10 s; whether the latch opened is not checked, so after a
                    // timeout the feed is still answered.
                    wait.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The Late item's enclosure has no length attribute.
                send(exchange, "<rss version=\"2.0\"><channel>"
                        + item("Late", "", "<enclosure url=\"" + base + "/l.mp3\" type=\"audio/mpeg\"/>") + "</channel></rss>");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opens the latch so any handler still waiting on /slow.xml returns before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private static String item(String title, String description, String enclosure) {
        return "<item><title>" + title + "</title><description>" + description + "</description>" + enclosure + "</item>";
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
        // The content length is fixed from the byte count, and try-with-resources closes the body,
        // which ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // --- the managers' jobs, through their own intents

    private Intent intent(String screen, String action, String fileName) {
        // The action is per screen, but the FILENAME extra uses the shared prefix P +
        // "PlaylistManager.extra.", and the component is that screen's manager class.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager(screen));
        return intent.putExtra(P + "PlaylistManager.extra.FILENAME", fileName);
    }

    private Intent load(String screen, long maxAge) {
        // The max age is put as a long, in milliseconds.
        return intent(screen, "LOAD", screen + "_playlist.json").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String screen) {
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED follow the PLAYLIST_EXPANDED broadcast.
        Intent intent = intent(screen, "EXPAND", screen + "_playlist.json")
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        String[] names = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < names.length; i++) {
            // Each extra carries a resource id looked up by name, e.g. "Audio315414_track_files";
            // getIdentifier returns 0 when no such array exists.
            intent.putExtra(P + "PlaylistManager.extra." + names[i] + "_RES_ID", array(screen, arrays[i]));
        }
        return intent;
    }

    private int array(String screen, String name) {
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private static Class<? extends IntentService> manager(String screen) {
        try {
            // The manager class is P + screen + "_PlaylistManager"; a missing class fails the test
            // as an AssertionError.
            return Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Playlist current(String screen) throws Exception {
        // getCurrentPlaylist is static, so it is invoked with a null receiver.
        return (Playlist) manager(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * A seed with only folder and playlistId set becomes the manager's current list; expansion is
     * expected to keep those two.
     */
    private static Playlist seed(String screen) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.folder = screen + "/folder";
        builder.playlistId = P + screen;
        Playlist seed = builder.build();
        manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, seed);
        return seed;
    }

    private String storedStatus(String screen) {
        return app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private File file(String screen) {
        return new File(app.getFilesDir(), screen + "_playlist.json");
    }

    /** Hands the managers the intents started so far (the other services' are not part of these jobs). */
    private void deliver() {
        // Unlike Host.deliver, this records nothing, passes start id 1 with every intent and drops
        // intents for other services.
        Intent intent;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                // The screen is the text between P and the first '_':
                // "…Audio315414_PlaylistManager" gives "Audio315414", whose entry in Host's map
                // receives the intent.
                host.service(manager(name.substring(P.length(), name.indexOf('_')))).onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Starts the intent, hands it to its service and waits until a broadcast `name` of that screen arrives. */
    private Intent run(Intent intent, String name) throws Exception {
        app.startService(intent);
        deliver();
        // The awaited action is derived from the started one: "…PlaylistManager.action.LOAD"
        // becomes "…PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" when name is
        // PLAYLIST_NOT_LOADED.
        return await(intent.getAction().replaceFirst("action\\..*", "broadcast." + name));
    }

    /**
     * Polls for up to 10 s, idling the looper each round so broadcasts sent from the worker thread
     * are dispatched. It returns the first match in received, which may be one from earlier in the
     * same test.
     */
    private Intent await(String action) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Intent i : received) {
                if (action.equals(i.getAction())) {
                    return i;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    /**
     * Counts every received broadcast with exactly this action, across the whole test.
     */
    private int count(String action) {
        int n = 0;
        for (Intent i : received) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
    }

    @Test
    public void loadOfMissingFileIsNotLoadedNotFound() throws Exception {
        for (String s : SCREENS) {
            // Deleted first, so LOAD finds no file.
            file(s).delete();
            Intent notLoaded = run(load(s, DAY), "PLAYLIST_NOT_LOADED");
            assertEquals(s, "NOT_FOUND", status(notLoaded));
            assertEquals(s, "NOT_FOUND", storedStatus(s));
            // A missing file is reported only as PLAYLIST_NOT_LOADED, never as ERROR.
            assertEquals(0, count(P + s + ".PlaylistManager.broadcast.ERROR"));
        }
    }

    @Test
    public void expandBuildsTheListFromTheArraysKeepsSeedAndSavesIt() throws Exception {
        for (String s : SCREENS) {
            file(s).delete();
            Playlist seed = seed(s);
            AudioService player = host.service(AudioService.class);
            // The player holds the seed, so the test can check afterwards that it was handed the
            // expanded list.
            player.setPlaylist(seed);
            Intent saved = run(expand(s), "PLAYLIST_SAVED");
            Intent expanded = await(P + s + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            // EXPANDED must be broadcast before SAVED.
            assertTrue(s, received.indexOf(expanded) < received.indexOf(saved));
            assertEquals(s, seed.playlistId, expanded.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
            Playlist list = current(s);
            assertNotSame(seed, list);
            // The list reaches the player through the main looper, so it is idled before
            // comparing.
            ShadowLooper.idleMainLooper();
            assertSame(s, list, player.getPlaylist());
            assertEquals(seed.playlistId, list.playlistId);
            assertEquals(seed.folder, list.folder);
            String[] files = app.getResources().getStringArray(array(s, "files"));
            String[] titles = app.getResources().getStringArray(array(s, "titles"));
            // One track per entry of the screen's files array, in order, each an asset with the
            // matching title.
            assertEquals(files.length, list.size());
            for (int i = 0; i < files.length; i++) {
                assertEquals(files[i], list.getUri(i));
                assertEquals(titles[i], list.getItem(i).title);
                assertTrue(list.getItem(i).isAsset());
            }
            assertTrue(s, file(s).isFile());
            assertEquals(s, "SAVED", storedStatus(s));
        }
    }

    @Test
    public void savedListLoadsBackFreshWithTheSameTracks() throws Exception {
        for (String s : SCREENS) {
            // A list built from the screen's arrays, with index 1 current, becomes the manager's
            // list, and SAVE writes it.
            Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, array(s, "files"), array(s, "titles"),
                    array(s, "descriptions"), array(s, "types"));
            builder.playlistId = P + s;
            Playlist list = builder.build();
            list.setCurrentIndex(1);
            manager(s).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, list);
            run(intent(s, "SAVE", s + "_playlist.json"), "PLAYLIST_SAVED");
            assertEquals(s, "SAVED", storedStatus(s));

            // A file saved moments ago is within a day's max age, so LOAD succeeds.
            Intent loaded = run(load(s, DAY), "PLAYLIST_LOADED");
            assertEquals(list.playlistId, loaded.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
            Playlist back = current(s);
            assertNotSame(list, back);
            // The loaded list is a new object with matching tracks, the same current index and
            // status FRESH.
            assertTrue(s, back.matches(list));
            assertEquals(1, back.getCurrentIndex());
            assertEquals(s, "FRESH", storedStatus(s));
        }
    }

    @Test
    public void staleOrCorruptFileIsNotLoaded() throws Exception {
        for (String s : SCREENS) {
            Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, array(s, "files"), array(s, "titles"),
                    array(s, "descriptions"), array(s, "types"));
            // Saved normally, then rewritten with lastModified two days back, so a one-day max age
            // finds it STALE.
            new Playlist.PlaylistLoader(builder.build()).save(app, s + "_playlist.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file(s).toPath()), StandardCharsets.UTF_8));
            json.put("lastModified", System.currentTimeMillis() - 2 * DAY);
            write(file(s), json.toString());
            assertEquals(s, "STALE", status(run(load(s, DAY), "PLAYLIST_NOT_LOADED")));
            assertEquals(s, "STALE", storedStatus(s));

            // Cleared so the next await cannot pick up the STALE broadcast.
            received.clear();
            // Truncated JSON must give ERROR_LOADING through PLAYLIST_NOT_LOADED, still with no
            // ERROR broadcast.
            write(file(s), "{\"tracks\": [");
            assertEquals(s, "ERROR_LOADING", status(run(load(s, 0), "PLAYLIST_NOT_LOADED")));
            assertEquals(s, "ERROR_LOADING", storedStatus(s));
            assertEquals(0, count(P + s + ".PlaylistManager.broadcast.ERROR"));
        }
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Managers whose arrays hold one asset and the slow feed, as a screen with a feed would pass them. */
    static Resources withFeed(Resources res, final int typesId, final int filesId, final String feed) {
        // Returns a clone of each array and swaps only its last entry: "podcast" in the types
        // array and the feed URL in the files array. For example, files [a, b, c] becomes [a, b,
        // feed].
        Resources fed = new Resources(res.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                String[] a = super.getStringArray(id).clone();
                a[a.length - 1] = id == typesId ? "podcast" : id == filesId ? feed : a[a.length - 1];
                return a;
            }
        };
        // Shares the original's implementation, so every other lookup behaves as before.
        fed.setImpl(res.getImpl());
        return fed;
    }

    /**
     * Each Fed class reads the static feed at call time, so setting feed before its arrays are
     * read chooses the URL.
     */
    public static class Fed414 extends Audio315414_PlaylistManager {
        @Override
        public Resources getResources() {
            return withFeed(super.getResources(), R.array.Audio315414_track_types, R.array.Audio315414_track_files, feed);
        }
    }

    public static class Fed596 extends Audio315596_PlaylistManager {
        @Override
        public Resources getResources() {
            return withFeed(super.getResources(), R.array.Audio315596_track_types, R.array.Audio315596_track_files, feed);
        }
    }

    public static class Fed653 extends Audio315653_PlaylistManager {
        @Override
        public Resources getResources() {
            return withFeed(super.getResources(), R.array.Audio315653_track_types, R.array.Audio315653_track_files, feed);
        }
    }

    /**
     * Static because the Fed classes are static nested classes that Robolectric builds without an
     * outer test instance.
     */
    static String feed;

    @Test
    public void cancelDuringAndBeforeExpansionSendsOneCancelledError() throws Exception {
        feed = base + "/slow.xml";
        Class<?>[] fed = {Fed414.class, Fed596.class, Fed653.class};
        for (int i = 0; i < SCREENS.length; i++) {
            String s = SCREENS[i];
            String error = P + s + ".PlaylistManager.broadcast.ERROR";
            // Built directly rather than through Host, and intents are handed to it by calling
            // onStartCommand.
            IntentService service = (IntentService) Robolectric.buildService(fed[i].asSubclass(IntentService.class)).create().get();
            file(s).delete();
            seed(s);
            // Fresh latches for each screen; the previous screen's release is already open.
            release = new CountDownLatch(1);
            requested = new CountDownLatch(1);
            // Waits until the slow feed has been requested, so the EXPAND is blocked inside the
            // request.
            service.onStartCommand(expand(s), 0, 1);
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // CANCEL is handed over while the EXPAND is blocked; opening release then lets the
            // request finish.
            service.onStartCommand(intent(s, "CANCEL", null), 0, 2);
            release.countDown();
            assertEquals(s, "CANCELLED_EXPANDING", status(await(error)));
            // Sleeps and idles so a second error would have time to appear before exactly one is
            // asserted.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertEquals(s, 1, count(error));
            assertEquals(s, "CANCELLED_EXPANDING", storedStatus(s));

            // A later EXPAND to the cancelled manager is cancelled before it starts, with one error again
            service.onStartCommand(expand(s), 0, 3);
            long end = System.currentTimeMillis() + 10000;
            // Polls until the second error arrives or 10 s pass.
            while (count(error) < 2 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertEquals(s, 2, count(error));
            // Neither EXPAND may ever expand, save or write a file.
            assertEquals(0, count(P + s + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            assertEquals(0, count(P + s + ".PlaylistManager.broadcast.PLAYLIST_SAVED"));
            assertFalse(s, file(s).exists());
        }
    }

    // --- PlaylistBuilder and PlaylistLoader

    @Test
    public void builderExpandsEachFeedItemWithAudioAndFailsOnAnUnreachableFeed() throws Exception {
        // Binds a free port and then closes it, so connecting to that port is expected to fail.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/feed.xml";
        closed.close();
        // One unreachable feed makes build return null, even though the other feed is fine.
        assertNull(new Playlist.PlaylistBuilder("id", "Title").addTracks(new String[]{base + "/feed.xml", unreachable},
                null, null, new String[]{"podcast", "podcast"}).build());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        builder.folder = "folder";
        // A builder is pending before addTracks is called.
        assertTrue(builder.isPending());
        Playlist list = builder.addTracks(new String[]{"a.ogg", base + "/feed.xml", "http://host/s"},
                new String[]{"A", "Feed", "Stream"}, new String[]{"a", "f", "s"},
                new String[]{"asset", "podcast", "stream"}).build();
        assertEquals("id", list.playlistId);
        assertEquals("folder", list.folder);
        // Four tracks: the asset, the feed's two audio items, and the stream; the video and text
        // items add none.
        assertEquals(4, list.size());
        assertEquals("a.ogg", list.getUri(0));
        assertTrue(list.getItem(0).isAsset());
        assertEquals(base + "/1.mp3", list.getUri(1));
        assertEquals("One", list.getItem(1).title);
        assertEquals("First", list.getItem(1).description);
        assertEquals(AudioItem.TrackType.REMOTE, list.getItem(1).type);
        assertEquals(base + "/2.ogg", list.getUri(2));
        assertEquals("Two", list.getItem(2).title);
        assertEquals("http://host/s", list.getUri(3));
        assertTrue(list.getItem(3).type.isLiveStream());
        // After a finished build, the builder is neither running nor cancelled.
        assertFalse(builder.isRunning() || builder.isCancelled());
    }

    @Test
    public void builderCancelledFromAnotherThreadAddsNoMoreTracks() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        final Playlist[] result = new Playlist[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread because the slow feed blocks addTracks until release
                // opens.
                result[0] = builder.addTracks(new String[]{"a.ogg", base + "/slow.xml", "b.ogg"}, null, null,
                        new String[]{"asset", "podcast", "asset"}).build();
            }
        });
        worker.start();
        // Cancels only after the feed request has arrived, so the builder is in the middle of the
        // feed.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());
        builder.cancel();
        release.countDown();
        worker.join(10000);
        assertTrue(builder.isCancelled());
        // Only a.ogg survives: the feed's Late item and b.ogg, which come after the cancel, are
        // not added.
        assertEquals(1, result[0].size());
        assertEquals("a.ogg", result[0].getUri(0));
    }

    @Test
    public void loaderRoundTripAndErrors() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, array("Audio315414", "files"),
                array("Audio315414", "titles"), array("Audio315414", "descriptions"), array("Audio315414", "types"));
        builder.playlistId = "id";
        builder.folder = "folder";
        // Both modes, index 2 and a shuffled order are set, so the round trip covers all of them.
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist list = builder.build();
        list.setCurrentIndex(2);
        list.shuffle();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list);
        saver.save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist back = loader.createPlaylist(app);
        assertTrue(back.matches(list));
        assertTrue(back.hasSameOrder(list));
        assertEquals("folder", back.folder);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(list.getItem(0).description, back.getItem(0).description);
        // lastModified must round-trip unchanged.
        assertEquals(saver.lastModified, loader.lastModified);
        // a stored play order naming no track is dropped, not fatal
        File file = new File(app.getFilesDir(), "list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Index 7 names no track in a three-track list.
        write(file, json.put("order", new JSONArray("[0, 7, 1]")).toString());
        loader.load(app, "list.json");
        // The stray entry is dropped and all three tracks still load.
        assertEquals(3, loader.createPlaylist(app).size());

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // A missing file throws FileNotFoundException without marking the loader failed; a
            // parse error throws another IOException and marks it failed.
            assertFalse(missing.isFailed());
        }
        write(new File(app.getFilesDir(), "bad.json"), "not json");
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(bad.isFailed());
        }
    }

    // --- a screen's refresh spinner

    /** Audio315414 with a feed in its arrays, as a screen with an expandable list. */
    public static class FedScreen extends Audio315414 {
        /**
         * Cached, so every getResources call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = withFeed(super.getResources(), R.array.Audio315414_track_types, R.array.Audio315414_track_files, feed);
            }
            return resources;
        }
    }

    /**
     * A depth-first search for the first Toolbar whose menu holds the refresh item; returns null
     * if none is found.
     */
    private static MenuItem refreshItem(View view) {
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(R.id.refresh) != null) {
            return ((Toolbar) view).getMenu().findItem(R.id.refresh);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuItem item = refreshItem(((ViewGroup) view).getChildAt(i));
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void refreshSpinnerRunsWhileTheScreenExpandsItsList() throws Exception {
        feed = base + "/feed.xml";
        file("Audio315414").delete();
        // A Fed414 is stored under Audio315414_PlaylistManager's name, so deliver hands this
        // screen's manager intents to the fed subclass.
        host.services.put(Audio315414_PlaylistManager.class.getName(), Robolectric.buildService(Fed414.class).create().get());
        host.bindServices();
        FedScreen screen = Robolectric.buildActivity(FedScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        MenuItem refresh = refreshItem(screen.getWindow().getDecorView());
        assertFalse(refresh.isActionViewExpanded());
        // The screen's LOAD finds no file; the screen asks for EXPAND and the spinner runs until PLAYLIST_EXPANDED
        deliver();
        await(P + "Audio315414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // The spinner counts as running while the refresh item's action view is expanded.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        deliver();
        await(P + "Audio315414.PlaylistManager.broadcast.PLAYLIST_SAVED");
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, rows.getItemCount());
        // The saved bytes are kept to check that the failed refresh leaves the file untouched.
        byte[] saved = Files.readAllBytes(file("Audio315414").toPath());

        // the refresh item starts it again; a feed that is not RSS ends it in ERROR_EXPANDING, which stops it
        feedDown = true;
        // The menu item is passed straight to onOptionsItemSelected.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertEquals("ERROR_EXPANDING", status(await(P + "Audio315414.PlaylistManager.broadcast.ERROR")));
        assertFalse(refresh.isActionViewExpanded());
        // Still one EXPANDED in all, from the first run; the failed refresh added none and left
        // the four rows.
        assertEquals(1, count(P + "Audio315414.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertEquals(4, rows.getItemCount());
        assertArrayEquals(saved, Files.readAllBytes(file("Audio315414").toPath()));
    }
}
