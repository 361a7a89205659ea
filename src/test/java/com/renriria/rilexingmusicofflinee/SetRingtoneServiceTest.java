/*
 * Drives the player activity under Robolectric to set a track as ringtone, notification or alarm
 * sound from its context menu. FromThePlayer mounts storage, grants write permission, allows the
 * write-settings app op, binds the player services and records SetRingtoneService's local
 * broadcasts by the last part of their action. EachType runs the success path once for each of the
 * three sound types. Refusals covers a missing write-settings grant, a live stream and a URL track
 * that was never cached. A test calls open or holdPlaylistWith before contextMenu, and each step
 * ends with host.run, so the started service has already finished when the assertions read the
 * result.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Sets a track as ringtone, notification or alarm sound from the player's context menu, through SetRingtoneService. */
@RunWith(Enclosed.class)
public class SetRingtoneServiceTest {
    abstract static class FromThePlayer {
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * A field initializer, so it runs before startServices; the ServiceHost constructor clears
         * LocalBroadcastManager's singleton, and the receiver registered later sits on the fresh
         * instance the service also gets.
         */
        final ServiceHost host = new ServiceHost();
        /**
         * Holds only the action's last segment, either RINGTONE_SET or ERROR.
         */
        final List<String> broadcasts = new ArrayList<>();
        Audioplayer_1578545889_6833c1f013_47ddc27d9b player;

        @Before
        public void startServices() {
            // Storage state, permission and app op are set before the services are bound, so the
            // service sees them from its first request.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            allowWriteSettings(true);
            host.bindPlayerServices();
            IntentFilter filter = new IntentFilter("com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renriria.rilexingmusicofflinee.SetRingtoneService.ERROR");
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Cuts at the last dot, so "...SetRingtoneService.RINGTONE_SET" is recorded as
                    // "RINGTONE_SET".
                    broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }, filter);
        }

        void open() {
            // setup takes the activity through create, start and resume, and host.run then
            // delivers the service starts made during that.
            player = Robolectric.buildActivity(Audioplayer_1578545889_6833c1f013_47ddc27d9b.class,
                    new Intent(app, Audioplayer_1578545889_6833c1f013_47ddc27d9b.class)).setup().get();
            host.run();
        }

        void allowWriteSettings(boolean allowed) {
            // MODE_ERRORED stands for a user who has not granted write settings; MODE_ALLOWED
            // grants it for this uid and package.
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        }

        /** Long-presses a track and picks an entry of its context menu. */
        void contextMenu(int position, int title) {
            RecyclerView recycler = (RecyclerView) player.findViewById(R.id.recycler);
            // The RecyclerView has no child views until it is measured and laid out, so a fixed
            // 480 by 800 frame is used; getChildAt counts laid-out rows only, so position must be
            // a visible row.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            recycler.getChildAt(position).performLongClick();
            // Idles the main looper so the context-menu dialog is showing before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                // Entries are matched on their shown text against the title resource, and every
                // entry that matches is clicked.
                if (items.getItem(i).toString().equals(player.getString(title))) {
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                }
            }
            // Delivers the service start the menu entry issued, so the outcome exists before the
            // caller asserts.
            host.run();
        }

        /** The default sound of the type is the track copied to the public folder and flagged in the media store. */
        void assertDefaultIs(int type, String asset, String folder, String flag) throws Exception {
            // Exactly one broadcast, RINGTONE_SET, and no ERROR.
            assertEquals(Collections.singletonList("RINGTONE_SET"), broadcasts);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(uri);
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                // The copy's RELATIVE_PATH must equal folder, for example "Alarms", and its flag
                // column, such as IS_ALARM, must be 1.
                assertEquals(folder, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(flag)));
                File copy = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // Equal lengths show the whole asset was copied into the file the media store
                // points at.
                assertEquals(app.getAssets().openFd(asset).getLength(), copy.length());
            }
        }

        /** The player's playlist as the service holds it after an update, with the given track. */
        void holdPlaylistWith(String uri, String type) {
            // Puts a one-track playlist in the service before open, so row 0 of the menu is the
            // given uri with the given type.
            host.get(AudioService.class).setPlaylist(new Playlist.PlaylistExpander(
                    "Audioplayer_1578545889_6833c1f013_47ddc27d9b/playlist_5", Audioplayer_1578545889_6833c1f013_47ddc27d9b.class.getName())
                    .expand(new String[]{uri}, new String[]{"Radio"}, new String[]{""}, new String[]{type})
                    .build());
            open();
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EachType extends FromThePlayer {
        /**
         * "{2}" names each run by its folder: Ringtones, Notifications, Alarms.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
        public static Collection<Object[]> types() {
            // Each row is type, menu title, folder and flag column, in the constructor's order.
            return Arrays.asList(new Object[][]{
                    {RingtoneManager.TYPE_RINGTONE, R.string.audio_context_menu_ringtone, "Ringtones", MediaStore.Audio.AudioColumns.IS_RINGTONE},
                    {RingtoneManager.TYPE_NOTIFICATION, R.string.audio_context_menu_notification_sound, "Notifications", MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                    {RingtoneManager.TYPE_ALARM, R.string.audio_context_menu_alarm_sound, "Alarms", MediaStore.Audio.AudioColumns.IS_ALARM}});
        }

        private final int type;
        private final int menuTitle;
        private final String folder;
        private final String flag;

        public EachType(int type, int menuTitle, String folder, String flag) {
            this.type = type;
            this.menuTitle = menuTitle;
            this.folder = folder;
            this.flag = flag;
        }

        @Test
        public void theCopiedTrackBecomesTheDefaultSound() throws Exception {
            open();
            // Row 1 is the ocean.wav asset, which assertDefaultIs compares against the copy.
            contextMenu(1, menuTitle);
            assertDefaultIs(type, "ocean.wav", folder, flag);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Refusals extends FromThePlayer {
        @Test
        public void withoutWriteSettingsTheRequestGoesThroughOnceGranted() throws Exception {
            // Write settings is refused before the activity opens, so picking the alarm entry must
            // ask for it instead of setting the sound.
            allowWriteSettings(false);
            open();
            contextMenu(2, R.string.audio_context_menu_alarm_sound);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(player.getString(R.string.write_settings_permission_request),
                    ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button has to open the system's manage-write-settings screen for a
            // result, and nothing has been broadcast yet.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertTrue(broadcasts.isEmpty());

            // The grant is given before the result comes back, and RESULT_OK then lets the pending
            // request for forest.wav, the row 2 track, go through.
            allowWriteSettings(true);
            shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
            host.run();
            assertDefaultIs(RingtoneManager.TYPE_ALARM, "forest.wav", "Alarms", MediaStore.Audio.AudioColumns.IS_ALARM);
        }

        @Test
        public void aLiveStreamIsRefused() {
            // A STREAM track is refused on the spot with a toast naming the sound type, and no
            // broadcast is sent.
            holdPlaylistWith("http://127.0.0.1:1/stream", "STREAM");
            contextMenu(0, R.string.audio_context_menu_notification_sound);
            assertEquals(player.getString(R.string.unable_to_set_live_stream, player.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(broadcasts.isEmpty());
        }

        @Test
        public void aTrackThatIsNotInTheCacheBroadcastsError() {
            // A URL track that was never downloaded has no cached copy, so the service broadcasts
            // ERROR and the default ringtone stays null.
            holdPlaylistWith("http://127.0.0.1:1/never-downloaded.mp3", "URL");
            contextMenu(0, R.string.audio_context_menu_ringtone);
            assertEquals(Collections.singletonList("ERROR"), broadcasts);
            assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
    }
}
