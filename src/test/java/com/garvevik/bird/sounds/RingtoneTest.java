/*
 * Checks how the activity sets a track as the default ringtone, notification or alarm sound
 * through SetRingtoneService. setUp installs a media provider that records inserted rows, grants
 * storage permission, mounts external storage and starts the activity offline. select() fires a
 * context item whose group picks the kind, 1 ringtone, 2 notification, 3 alarm, as assertDefault
 * shows. runService() then executes the started service. Tests cover each kind, the write-settings
 * and storage-permission prompts, refusals that toast and start nothing, and a copy failure that
 * broadcasts ERROR.
 */
package com.garvevik.bird.sounds;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static android.app.AppOpsManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.*;
import android.os.Process;
import android.provider.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the RINGTONE_SET and ERROR broadcasts, in the order received.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * The network info present at setup, kept so start(true) can restore it after an offline
     * start.
     */
    private NetworkInfo online;
    private Audio73851 activity;
    private Media media;

    /** Keeps MediaStore rows: Robolectric's media provider refuses _data. */
    public static class Media extends ContentProvider {
        /**
         * Row n sits at index n-1, because insert returns the list size as the id.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        TestHost.reset();
        // Registered under MediaStore's authority, so the app's inserts land in rows.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        TestHost.serveBindings();
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                sent.add(i.getAction());
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET) {{ addAction(SetRingtoneService.ERROR); }});
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        activity = start(false);
    }

    /** Offline it builds its list from the arrays; online it waits for the manager. */
    private Audio73851 start(boolean online) {
        // A null active network makes the activity start offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? this.online : null);
        Audio73851 a = Robolectric.buildActivity(Audio73851.class).setup().get();
        // Clears services started during setup, so tests see only those their own action started.
        shadowOf(app).clearStartedServices();
        return a;
    }

    private void select(int group, int position) {
        // The row becomes the item id and the kind its group, as the activity reads context items.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the write-settings op, and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    private Intent okToSettings() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The next started service must be SetRingtoneService before it is run.
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        TestHost.run(intent);
        TestHost.idle();
    }

    /** The default is the row, of that kind, of the copy of robin.wav in folder. */
    private void assertDefault(int type, String folder, String kind) {
        Uri uri = getActualDefaultRingtoneUri(app, type);
        // Subtracting 1 from the URI's id gives the recorded row.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        File copy = new File(getExternalStoragePublicDirectory(folder), "robin.wav");
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The row flags the kind asked for, for example IS_ALARM for group 3.
        assertTrue(row.getAsBoolean(kind));
        assertTrue(copy.length() > 0);
        // The last broadcast received must be RINGTONE_SET.
        assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(sent.size() - 1));
    }

    @Test
    public void eachGroupSetsItsDefault() {
        select(1, 0);
        runService();
        assertDefault(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE);
        select(2, 0);
        runService();
        assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
        select(3, 0);
        runService();
        assertDefault(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM);
    }

    @Test
    public void writeSettingsAskedFirst() {
        allowWriteSettings(false);
        select(2, 0);
        Intent asked = okToSettings();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), asked.getData());
        // Returning with the op still denied starts no service.
        shadowOf(activity).receiveResult(asked, 0, null);
        assertNull(shadowOf(app).getNextStartedService());

        select(2, 0);
        asked = okToSettings();
        // Granted before the result arrives, so the return from settings starts the service.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(asked, 0, null);
        runService();
        assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
    }

    @Test
    public void storagePermissionRequestedWithGroupAsCode() {
        shadowOf(app).denyPermissions(STORAGE);
        select(3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is the group, here 3 for the alarm.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // A grant result of 0 (PERMISSION_GRANTED) starts the service for the alarm.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{0});
        runService();
        assertDefault(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM);

        // The choice is cleared either way: a later write-settings result finds nothing to set.
        activity.onActivityResult(50, 0, null);
        select(1, 0);
        // -1 is PERMISSION_DENIED, which starts nothing and also clears the choice.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{-1});
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String s(int id, Object... args) {
        return app.getString(id, args);
    }

    private void assertRefused(int group, int position, String toast) {
        select(group, position);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusalsToastAndStartNothing() {
        // Row 99 does not exist, so the item cannot be found.
        assertRefused(3, 99, s(R.string.error_could_not_get_selected_item));

        // With no phone radio, a ringtone is refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertRefused(1, 0, s(R.string.unable_to_set_ringtone_on_wifi));

        // Unmounted storage refuses the notification sound; storage is then mounted again.
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        assertRefused(2, 0, s(R.string.unable_to_set_no_external_storage, s(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);

        String[] live = {"stream"};
        // A one-item list of a live stream; after the EXPANDED broadcast it is row 0 for the
        // alarm.
        Audio73851_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).setTracks(live, live, live, live).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.garvevik.bird.sounds.Audio73851.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        TestHost.idle();
        assertRefused(3, 0, s(R.string.unable_to_set_live_stream, s(R.string.alarm_sound)));

        // Started online, the activity waits for the manager and has no list yet.
        activity = start(true);
        assertRefused(2, 0, s(R.string.error_no_playlist));
    }

    @Test
    public void trackThatCannotBeCopiedSendsError() {
        // The item names a file the test never provides, so the copy fails, only ERROR is sent and
        // no alarm default is set.
        TestHost.run(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.RINGTONE_TYPE, TYPE_ALARM)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("none.wav", "", "", AudioItem.Type.FILE)));
        TestHost.idle();
        assertEquals(List.of(SetRingtoneService.ERROR), sent);
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
