/*
 * Exercises AudioCacheService's handling of cache map files through the inherited harness: host,
 * service, FILE, P, send, awaitBroadcast and broadcast come from CacheHarness. Each test prepares
 * files with writeMap or the service's setters, then drives the service with send(action, extra,
 * value). It then waits for the local broadcast the service answers with and checks item state
 * through getItem. Steps that finish on background work are followed by an await on their visible
 * effect, such as a broadcast, a handled class or a deleted file.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.content.Intent;

import com.bradator.garrysandhunewsongs.CacheItem.CacheItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: AudioCacheService's map files, through its intents and binder calls, as the host runs
 * the loader, saver and delete task.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends CacheHarness {
    /**
     * The name of an older cache file that loadAndMerge folds into the current one.
     */
    static final String OLD = "Audio315414_cache.dat";
    /**
     * The .invalid domain never resolves; these URLs serve only as map keys and are never fetched.
     */
    static final String U1 = "http://example.invalid/one.mp3";
    static final String U2 = "http://example.invalid/two.mp3";

    /** A cache file as the saver writes it, with U1 kept and downloaded to path1 and U2 to path2. */
    void writeMap(String name, String path1, String path2) throws Exception {
        // Builds the map in memory and writes it under name in the app's files, so the service
        // loads exactly what the saver would have written.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(U1, path1);
        map.setKeep(U1, true);
        map.setState(U1, CacheItemState.DOWNLOADED);
        map.setFilePath(U2, path2);
        map.setKeep(U2, true);
        map.setState(U2, CacheItemState.DOWNLOADED);
        map.write(host.app, name);
    }

    @Test
    public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
        // With no file written yet, setting the current file ends in an ERROR broadcast; waiting
        // for it keeps that load from overwriting the items set next.
        service.setCurrentFile(FILE);
        awaitBroadcast("ERROR"); // first run: no file yet
        service.setKeep(U1, true);
        service.setState(U1, CacheItemState.DOWNLOADED);
        service.setProgress(U1, 42);
        service.setState(U2, CacheItemState.QUEUED);
        send("SAVE_CACHE", "FILENAME", FILE);
        assertEquals(FILE, awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath(FILE).length() > 0);

        // A new process: only the file is left. LOAD_CACHE reads it before a screen picks the file.
        service.onDestroy();
        host.services.remove(AudioCacheService.class.getName());
        AudioCacheService.putCacheMap(FILE, null);
        service = host.service(AudioCacheService.class);
        send("LOAD_CACHE", "FILENAME", FILE);
        // Waiting for the loader before setCurrentFile makes the new instance pick up the map read
        // from disk.
        awaitHandled(AudioCacheLoader.class);
        service.setCurrentFile(FILE);
        CacheItem item = service.getItem(U1);
        assertTrue(item.keep);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
        assertEquals(CacheItemState.QUEUED, service.getItem(U2).state);

        // Loading the current file again is announced.
        send("LOAD_CACHE", "FILENAME", FILE);
        assertEquals(FILE, awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(42, service.getItem(U1).progress);
    }

    @Test
    public void loadAndMergeFoldsAnOldFileInOnceAndDeletesIt() throws Exception {
        writeMap(OLD, "", "");
        service.setCurrentFile(FILE);
        // U1 is set in the current map before the merge; it stays QUEUED afterwards, while U2,
        // absent from the current map, comes from the old file.
        service.setState(U1, CacheItemState.QUEUED);
        service.loadAndMerge(OLD);
        assertEquals(OLD, awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The current file's items win over the old file's.
        assertEquals(CacheItemState.QUEUED, service.getItem(U1).state);
        assertTrue(service.getItem(U2).keep);
        assertEquals(CacheItemState.DOWNLOADED, service.getItem(U2).state);
        // The merged result is the map registered under the current file's name.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap(FILE));
        // The old file is deleted in the background, so the test polls for it.
        await(() -> !host.app.getFileStreamPath(OLD).exists());

        // Never again, even when the file is back.
        writeMap(OLD, "", "");
        service.loadAndMerge(OLD);
        // No service is started for the second merge, so nothing is queued to load the file again.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFileAndSetsTheItemReady() throws Exception {
        File audio = new File(host.app.getFilesDir(), "one.mp3");
        // An empty file is enough to stand for cached audio; only its path and deletion matter.
        new FileOutputStream(audio).close();
        writeMap(FILE, audio.getPath(), "");
        service.setCurrentFile(FILE);
        awaitBroadcast("LOADED");
        send("DELETE", "FROM_URI", U1);
        Intent deleted = awaitBroadcast("DELETED");
        assertEquals(U1, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(audio.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(audio.exists());
        assertFalse(service.getItem(U1).keep);
        assertEquals(CacheItemState.READY, service.getItem(U1).state);
    }

    @Test
    public void deleteOfAFileThatIsGoneOrCannotGo() throws Exception {
        File gone = new File(host.app.getFilesDir(), "gone.mp3");
        File stuck = new File(host.app.getFilesDir(), "stuck.mp3");
        // Making a child inside stuck leaves a non-empty directory, which File.delete refuses.
        assertTrue(new File(stuck, "inside").mkdirs()); // a full directory cannot be deleted
        writeMap(FILE, gone.getPath(), stuck.getPath());
        service.setCurrentFile(FILE);
        awaitBroadcast("LOADED");

        send("DELETE", "FROM_URI", U1);
        send("DELETE", "FROM_URI", U2);
        // Only U2 produces an ERROR; U1's path does not exist, so its delete fails without one.
        Intent error = awaitBroadcast("ERROR");
        assertEquals(U2, error.getStringExtra(P + "extra.FILE"));
        assertEquals("Unable to delete " + stuck.getPath(), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.getItem(U2).keep);
        // The gone file's item is reset without a DELETED broadcast.
        assertEquals(CacheItemState.READY, service.getItem(U1).state);
        assertFalse(service.getItem(U1).keep);
        assertNull(broadcast("DELETED"));
    }

    @Test
    public void missingAndUnreadableFilesAreErrors() throws Exception {
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        // The ERROR for a missing file carries an empty FILE extra.
        assertEquals("", awaitBroadcast("ERROR").getStringExtra(P + "extra.FILE"));
        broadcasts.clear();
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache file".getBytes());
        }
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        awaitBroadcast("ERROR");
        // A file that cannot be parsed is not registered as a map.
        assertNull(AudioCacheService.getCacheMap("bad.dat"));

        // A missing old file is remembered and not asked for again.
        service.loadAndMerge("gone_cache.dat");
        // Missing old files are recorded in the AudioCacheService preferences under "notfound_"
        // plus the name, written in the background.
        await(() -> host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone_cache.dat", false));
        service.loadAndMerge("gone_cache.dat");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
