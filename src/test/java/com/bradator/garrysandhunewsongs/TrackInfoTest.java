/*
 * Tests the track-info context action on the three screens by checking what the resulting dialogs
 * show. Each test binds the host services and starts a screen. Some tests then swap in a one-track
 * playlist or register tags with Robolectric's metadata-retriever shadow. The test long-presses a
 * row and picks the group-6 menu item, then drives the main looper until a dialog with a title
 * view is showing, and reads its six sections. A local HTTP server answers SHOUTcast status-page
 * requests and counts them. tearDown stops that server and clears DataSource state, so tests do
 * not share it.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Track info (context group 6) on the three screens: the progress dialog (id 3), the lookup, then the
 * info dialog (id 2) whose sections are title, artist, album, year, server status and description,
 * a section being null here when it is hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected multi-line texts are joined with the platform separator, so the assertions pass
     * only if the dialog joins its lines the same way.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final Class<?>[] SCREENS = {Audio315414.class, Audio315596.class, Audio315653.class};
    /**
     * This is atomic because the server's handler increments it on the server's thread while the
     * test reads it on its own thread.
     */
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    /**
     * Only serveStream sets this, so it stays null in tests that need no server.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Undoes the descriptor transform that tagAsset installs, so asset keys from one test do
        // not leak into the next.
        DataSource.reset();
    }

    /**
     * Returns the controller rather than the activity, so rotation tests can recreate the screen
     * through it.
     */
    private static ActivityController<? extends Activity> start(Class<?> screen) {
        new Host().bindServices();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Long-presses row `position` (its adapter builds the screen's context menu) and picks "track info". */
    private static void pickTrackInfo(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480 by 800 measure and layout makes the RecyclerView create its row holders;
        // without it, findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Building the menu through the row view runs the row's own context-menu listener, which
        // fills it.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem info = null;
        // If several items are in group 6, the last one is kept; if none are, info stays null and
        // the next line fails with a NullPointerException.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        // The item id must equal the row position, because the screen works out which track to
        // look up from that id.
        assertEquals(position, info.getItemId());
        assertTrue(screen.onContextItemSelected(info));
        // The progress dialog must already be showing before the looper is idled again, that is,
        // as soon as the item is handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    private static String[] trackInfo(Activity screen, int position) throws InterruptedException {
        pickTrackInfo(screen, position);
        return sections(awaitInfoDialog());
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds. Each round idles the main
     * looper, so callbacks posted by the background lookup can run. The info dialog is told apart
     * from the progress dialog by its title_text view.
     */
    private static Dialog awaitInfoDialog() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * The order title, artist, album, year, server status, description is the order of every
     * expected array below; only the title is always read.
     */
    private static String[] sections(Dialog d) {
        return new String[]{((TextView) d.findViewById(R.id.title_text)).getText().toString(),
                section(d, R.id.artist_heading, R.id.artist_line, R.id.artist_text),
                section(d, R.id.album_heading, R.id.album_line, R.id.album_text),
                section(d, R.id.year_heading, R.id.year_line, R.id.year_text),
                section(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text),
                section(d, R.id.description_heading, R.id.description_line, R.id.description_text)};
    }

    /**
     * The heading, divider line and text of a section must all be visible or all hidden, otherwise
     * the test fails; a hidden section gives null.
     */
    private static String section(Dialog dialog, int heading, int line, int text) {
        View view = dialog.findViewById(text);
        boolean shown = view.getVisibility() == View.VISIBLE;
        assertEquals(shown, dialog.findViewById(heading).getVisibility() == View.VISIBLE);
        assertEquals(shown, dialog.findViewById(line).getVisibility() == View.VISIBLE);
        return shown ? ((TextView) view).getText().toString() : null;
    }

    /** Puts one track in the screen's list, as if the list had been built with it. */
    private static void useList(Activity screen, String uri, String type) throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder(screen.getClass().getName(), "Test")
                .addTracks(new String[]{uri}, new String[]{"Radio One"}, new String[]{"Live talk"},
                        new String[]{type}).build();
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(screen, playlist);
        ((AudioPlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).setPlaylist(playlist);
        ShadowLooper.idleMainLooper();
    }

    /** A SHOUTcast v1 server on localhost answering /7.html with `page`; gives its stream URL. */
    private String serveStream(final String page) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        // Every path gets the same page, but only /7.html is counted.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                    statusPageRequests.incrementAndGet();
                }
                byte[] body = page.getBytes("UTF-8");
                // The declared length must equal the byte count of the UTF-8 body; closing the
                // body stream below ends the exchange.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
    }

    /** The player's part: tags for the asset file, keyed by where its descriptor starts. */
    private static void tagAsset(String path) throws IOException {
        // Every descriptor is turned into a key of the form asset@offset, so the descriptor the
        // app opens for this asset maps to the same key registered here. Each asset starts at its
        // own offset, which lets two calls tag two files.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        DataSource file = DataSource.toDataSource("asset@" + fd.getStartOffset());
        // The offset is already part of the key, so the descriptor can be closed at once.
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The full date 20190101T000000 is expected to appear in the dialog as the year 2019.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DATE, "20190101T000000");
    }

    @Test
    public void assetTrackShowsTheFileTags() throws Exception {
        tagAsset("Audio315596/playlist_795942_679314_315596/track1.ogg");
        Activity screen = start(Audio315596.class).get();
        assertArrayEquals(new String[]{"Tone G", "Test Tones", "Tones", "2019", null, "A short 392 Hz test tone"},
                trackInfo(screen, 0));
    }

    /** The other two screens show a tagged asset's tags too, and an untagged one's title and description only. */
    @Test
    public void assetTrackOnTheOtherScreensShowsTheFileTags() throws Exception {
        // Only track1 of each screen is tagged, so row 1 must show no artist, album or year
        // sections.
        tagAsset("Audio315414/playlist_795942_679314_315414/track1.ogg");
        tagAsset("Audio315653/playlist_795942_679314_315653/track1.ogg");
        assertArrayEquals(new String[]{"Tone A", "Test Tones", "Tones", "2019", null, "A short 440 Hz test tone"},
                trackInfo(start(Audio315414.class).get(), 0));
        assertArrayEquals(new String[]{"Tone C", null, null, null, null, "A short 523 Hz test tone"},
                trackInfo(start(Audio315414.class).get(), 1));
        assertArrayEquals(new String[]{"Tone D", "Test Tones", "Tones", "2019", null, "A short 587 Hz test tone"},
                trackInfo(start(Audio315653.class).get(), 0));
        assertArrayEquals(new String[]{"Tone F", null, null, null, null, "A short 698 Hz test tone"},
                trackInfo(start(Audio315653.class).get(), 1));
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        String uri = "http://localhost/song.mp3";
        // Remote tags are keyed by the URI string itself. No album is registered, so that section
        // must be hidden, and the year tag 2018 is shown as given.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        for (Class<?> cls : SCREENS) {
            Activity screen = start(cls).get();
            useList(screen, uri, "remote");
            assertArrayEquals(cls.getSimpleName(), new String[]{"Radio One", "Test Tones", null, "2018", null, "Live talk"},
                    trackInfo(screen, 0));
        }
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        // The expected text maps the body fields 12,1,40,100,9,128,Song Title to: listeners 12,
        // status online, peak 40, max 100, unique 9, bitrate 128, and the song appended to the
        // title after a blank line.
        String uri = serveStream("<html><body>12,1,40,100,9,128,Song Title</body></html>");
        String[] expected = {"Radio One" + NL + NL + "Song Title", null, null, null,
                "Status: online" + NL + "Listeners: 12 (unique 9)" + NL + "Peak listeners: 40" + NL
                        + "Max listeners: 100" + NL + "Bitrate: 128 kbps", "Live talk"};
        for (Class<?> cls : SCREENS) {
            Activity screen = start(cls).get();
            useList(screen, uri, "stream");
            assertArrayEquals(cls.getSimpleName(), expected, trackInfo(screen, 0));
        }
        // Each of the three screens fetches the status page exactly once.
        assertEquals(3, statusPageRequests.get());
    }

    @Test
    public void badStatusPageShowsTheItemAloneAndIsNotFetchedAgain() throws Exception {
        String uri = serveStream("<html><body>Not a status page</body></html>");
        String[] expected = {"Radio One", null, null, null, null, "Live talk"};
        for (Class<?> cls : SCREENS) {
            // The count is reset for each screen, so it measures only that screen's two lookups.
            statusPageRequests.set(0);
            Activity screen = start(cls).get();
            useList(screen, uri, "stream");
            assertArrayEquals(cls.getSimpleName(), expected, trackInfo(screen, 0));
            ShadowDialog.getLatestDialog().dismiss();
            assertArrayEquals(cls.getSimpleName(), expected, trackInfo(screen, 0));
            // A count of 1 after two lookups shows the screen remembers a page it failed to parse
            // and does not ask for it again.
            assertEquals(cls.getSimpleName(), 1, statusPageRequests.get());
        }
    }

    @Test
    public void rotationKeepsTheOpenDialog() throws Exception {
        for (Class<?> cls : SCREENS) {
            ActivityController<? extends Activity> controller = start(cls);
            pickTrackInfo(controller.get(), 1);
            Dialog before = awaitInfoDialog();
            String[] shown = sections(before);
            new Host().rotate(controller, 2, 3);
            Dialog after = ShadowDialog.getLatestDialog();
            // Rotation recreates the screen, so the showing dialog must be a new object that
            // carries the same six sections.
            assertNotSame(before, after);
            assertTrue(after.isShowing());
            assertArrayEquals(cls.getSimpleName(), shown, sections(after));
        }
    }

    @Test
    public void rotationDuringTheLookupStillShowsTheInfo() throws Exception {
        tagAsset("Audio315596/playlist_795942_679314_315596/track1.ogg");
        ActivityController<? extends Activity> controller = start(Audio315596.class);
        pickTrackInfo(controller.get(), 0);
        // Rotates while the progress dialog is up, so the lookup started before rotation must
        // still end in the info dialog on the recreated screen.
        new Host().rotate(controller, 2, 3);
        assertArrayEquals(new String[]{"Tone G", "Test Tones", "Tones", "2019", null, "A short 392 Hz test tone"},
                sections(awaitInfoDialog()));
    }

    @Test
    public void statusPageParserRejectsOtherPages() throws Exception {
        // parse gives null for a body with only six fields, for a non-numeric peak, and for text
        // without an HTML body.
        assertNull(ShoutcastStatusTask.parse("<html><body>12,1,40,100,9,128</body></html>"));
        assertNull(ShoutcastStatusTask.parse("<html><body>12,1,forty,100,9,128,Song</body></html>"));
        assertNull(ShoutcastStatusTask.parse("12,1,40,100,9,128,Song"));
        assertEquals("http://radio.example/7.html",
                ShoutcastStatusTask.statusPageUrl("http://radio.example/;stream").toString());
    }
}
