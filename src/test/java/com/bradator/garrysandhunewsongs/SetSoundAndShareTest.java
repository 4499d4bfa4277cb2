/*
 * Robolectric tests that pick entries from Audio315414's context and options menus and check how
 * SetRingtoneService copies a track, records it with the "media" provider and makes it the default
 * ringtone, notification or alarm sound, and how a track title is shared. setUp installs a
 * recording ContentProvider, mounts external storage, sets a GSM phone, builds the screen,
 * registers a local receiver for the service's result and error broadcasts and discards services
 * already started. Each test then calls choose or starts the service itself, runs the queued
 * requests with deliver, and asserts on the files, provider rows, default sound URIs, broadcasts,
 * dialogs and toasts.
 */
package com.bradator.garrysandhunewsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound, and sharing a track or what is playing (Audio315414). */
@RunWith(RobolectricTestRunner.class)
public class SetSoundAndShareTest {
    /**
     * Action and extra names are built by appending to this prefix, e.g. SERVICE + "RINGTONE_SET",
     * so it must match the names the service uses.
     */
    private static final String SERVICE = "com.bradator.garrysandhunewsongs.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The host's media provider: keeps the rows and answers their type as audio. */
    public static class MediaProvider extends ContentProvider {
        /**
         * rows and uris are parallel: index i in both belongs to the i-th insert.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert returns .../1 and the
            // second .../2; the tests compare these to the default sound URIs.
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(rows.size() - 1);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * JUnit makes a new instance for each test, so every test binds services through its own Host
     * before setUp runs.
     */
    private final Host host = new Host().bindServices();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private Audio315414 screen;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a phone type other than NONE the ringtone entry stays in the context menu; one test
        // later switches to NONE to remove it.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        screen = Robolectric.buildActivity(Audio315414.class).setup().get();
        // LocalBroadcastManager matches an intent only if every category it carries is in the
        // filter, so adding DEFAULT lets intents carrying that category through.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // getNextStartedService removes each intent as it returns it, so the loop empties the
        // queue of anything started while the screen was set up.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // only the requests made by the tests below are delivered
        }
    }

    /** The row's context-menu entry of the group, as the screen builds it (null when absent). */
    private MenuItem entry(int group, int position) {
        // A fresh menu is built on every call, so the result reflects the current phone type and
        // playlist. Groups 1 to 3 are ringtone, notification and alarm, matching the arrays in
        // setsAnAssetTrackAsEachSound, and group 4 shares.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int group, int position) {
        // The screen must report the chosen entry as handled.
        assertTrue(screen.onContextItemSelected(entry(group, position)));
    }

    /** Delivers the started services' intents and lets SetRingtoneService's worker finish. */
    private int deliver() throws Exception {
        // host.deliver reports how many queued start requests reached a service; when there were
        // none the service looper is not touched.
        int count = host.deliver();
        if (count > 0) {
            // The service's private looper is reached by reflection and idled so its worker
            // finishes the request; idling the main looper then runs what was posted back, such as
            // the broadcasts.
            Looper looper = ReflectionHelpers.getField(host.service(SetRingtoneService.class), "mServiceLooper");
            shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
        }
        return count;
    }

    /** The user's answer on the system's write-settings screen (Settings.System.canWrite). */
    private void allowWriteSettings(boolean allowed) {
        // Settings.System.canWrite consults this app op, as asserted in
        // asksForWriteSettingsThenStorage; ERRORED makes it return false.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent ringtoneIntent(String folder, AudioItem item) {
        // Starts the service directly, without the screen, always asking for the alarm sound.
        return new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder).putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void setsAnAssetTrackAsEachSound() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each pass adds exactly one file, row and broadcast, so group g is checked against index
        // g - 1; position 1 is the second row, whose asset file is track2.ogg.
        for (int group = 1; group <= 3; group++) {
            choose(group, 1);
            assertEquals(1, deliver());
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), "track2.ogg");
            assertTrue(file.length() > 0);
            ContentValues row = media.rows.get(group - 1);
            assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
            assertTrue(row.getAsBoolean(flags[group - 1]));
            // The default URI must be the one the provider returned for this insert, e.g. .../2 on
            // the second pass.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            assertEquals(media.uris.get(group - 1), uri);
            Intent done = broadcasts.get(group - 1);
            assertEquals(SERVICE + "RINGTONE_SET", done.getAction());
            assertEquals(uri.toString(), done.getStringExtra(SERVICE + "RINGTONE_URI"));
        }
    }

    /** A new user: the write-settings screen first, then the storage permission after its rationale. */
    @Test
    public void asksForWriteSettingsThenStorage() throws Exception {
        ShadowActivity activity = shadowOf(screen);
        allowWriteSettings(false);
        assertFalse(Settings.System.canWrite(screen));
        // Group 2 at row 0 asks for the notification sound while writing settings is still
        // refused.
        choose(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Writing settings is allowed before the result comes back, and the rationale flag makes
        // the screen explain storage in a dialog before requesting it.
        allowWriteSettings(true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // Storage is not granted yet, so the service must not have been started.
        assertEquals(0, deliver());

        // The grant comes before the callback so that the screen's own permission check passes
        // too.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // peek leaves the intent queued, so deliver still runs it afterwards.
        Intent start = shadowOf(host.app).peekNextStartedService();
        assertEquals("Audio315414/playlist_795942_679314_315414", start.getStringExtra(SERVICE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        assertEquals(1, deliver());
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0).getAction());
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception {
        // Alarm for row 0 with storage denied: after the denial nothing is started, no row is
        // inserted and there is still no default alarm sound.
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, deliver());
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesLiveStreamsAndRingtonesWithoutAPhone() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("live", "Live");
        // The screen's private playlist is replaced by reflection with a one-track stream, so the
        // notification entry on row 0 must be refused with a toast naming that sound.
        ReflectionHelpers.setField(screen, "playlist", builder.addTracks(new String[]{"http://localhost:8000/live"},
                new String[]{"Live"}, new String[]{""}, new String[]{"stream"}).build());
        choose(2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, deliver());
        // The ringtone entry exists while the phone is GSM and disappears once the type is NONE,
        // since entry rebuilds the menu each time.
        assertNotNull(entry(1, 0));
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(1, 0));
    }

    @Test
    public void refusesWithoutStorageAndServiceSendsErrors() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // With storage unmounted the screen refuses with a toast before starting the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, deliver());

        AudioItem track = new AudioItem("track1.ogg", "One", "", AudioItem.TrackType.ASSET);
        // The first direct request fails while storage is unmounted; the second, with storage
        // mounted but folder "Audio315414/none", also fails, so both broadcasts are errors in that
        // order and no row is inserted.
        host.app.startService(ringtoneIntent("Audio315414/playlist_795942_679314_315414", track));
        assertEquals(1, deliver());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.app.startService(ringtoneIntent("Audio315414/none", track));
        assertEquals(1, deliver());
        assertEquals(SERVICE + "ERROR", broadcasts.get(0).getAction());
        assertEquals(SERVICE + "ERROR", broadcasts.get(1).getAction());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void sharesATrackFromTheContextMenu() {
        // Group 4 on row 1 sends the listening_to text built from the second track title.
        choose(4, 1);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(screen.getString(R.string.listening_to, screen.getResources().getStringArray(R.array.Audio315414_track_titles)[1]),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesWhatIsPlayingFromTheOptionsMenu() throws Exception {
        // Clicking row 1 makes that track current, so sharing from the options menu uses its
        // title.
        screen.onItemClick(1);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(screen.getString(R.string.listening_to, screen.getResources().getStringArray(R.array.Audio315414_track_titles)[1]),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
