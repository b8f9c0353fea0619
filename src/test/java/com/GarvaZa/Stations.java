/*
 * Helpers shared by the screen tests. standIns() clears services and every static Playlist that a
 * screen's manager holds, makes every media source prepare at once, and starts a fresh Shoutcast
 * server. open() then launches the app through its launcher intent and clicks the screen's label
 * in the navigation list, so screens start as they would for a user. The savedList helpers write
 * <Screen>_playlist.json through the app's own PlaylistLoader and then overwrite its timestamp,
 * which lets tests control the saved list's age. The trackInfo helpers open a row's context menu,
 * or plant an item in a screen field, and then wait for the resulting dialog.
 */
package com.GarvaZa;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * Test helper: the stand-ins up, the program started from its launcher and a screen reached through
 * the navigation; and what the screen tests share: a saved list of a chosen age, the rows a screen
 * shows and its track-info dialog.
 */
final class Stations {
    /**
     * No instances; every member is static.
     */
    private Stations() {
    }

    /** The Shoutcast stand-in with the playlist the expandable stations name, and a device that plays any URL. */
    static ShoutcastServer standIns() throws Exception {
        Services.reset();
        // activity_000_classes names each screen class, and a manager is looked up as that name
        // plus _PlaylistManager.
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            // Each manager keeps its playlist in a static of its own name. A screen whose stations
            // do not expand has no manager.
            Class<?> manager;
            try {
                manager = Class.forName(name + "_PlaylistManager");
            } catch (ClassNotFoundException e) {
                continue;
            }
            // Static fields outlive a single test, so every static Playlist field of a manager is
            // cleared; otherwise a list built by an earlier test would show up in this one.
            for (Field field : manager.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        // Every data source gets a MediaInfo with a duration of 3600000 ms and no preparation
        // delay, so any URL prepares and plays without a real stream.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Services.bindable(AudioService.class);
        ShoutcastServer.stop(); // a fresh server each test: its figures count from zero
        ShoutcastServer server = ShoutcastServer.start();
        // The server answers a playlist named "more" with the entries night and day;
        // StationJobsTest expects "night" second from last after an expansion.
        server.addPlaylist("more", "night", "day");
        return server;
    }

    /** Starts the program as the launcher icon does, and lets its services run. */
    static Activity launch() throws Exception {
        // The intent comes from the package manager, so the activity started is whichever one the
        // manifest marks as the launcher.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = start(intent);
        return launcher;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The intent must name a component explicitly; its class name is loaded and cast so
        // buildActivity can create it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, and the started
        // services then run so the returned screen reflects their work.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Services.runStarted();
        return activity;
    }

    /** Reaches the screen from the launcher: its entry in the navigation, as a user picks it. */
    static Activity open(Class<? extends Activity> screen) throws Exception {
        Activity launcher = launch();
        // When the launcher already is the requested screen, there is no navigation step.
        if (launcher.getClass() == screen) {
            return launcher;
        }
        ListView navigation = (ListView) launcher.findViewById(R.id.navigation_list);
        ListAdapter entries = navigation.getAdapter();
        // Entries are matched against the manifest label of the screen's activity; the loop
        // returns on the first match, so two screens with the same label both open the first one
        // listed.
        CharSequence label = launcher.getPackageManager().getActivityInfo(
                new android.content.ComponentName(launcher, screen), 0).loadLabel(launcher.getPackageManager());
        for (int i = 0; i < entries.getCount(); i++) {
            if (label.equals(entries.getItem(i))) {
                // The click goes through the ListView with a fresh row view. The intent it starts
                // is taken from the launcher's shadow and started the same way the launcher was.
                navigation.performItemClick(entries.getView(i, null, navigation), i, i);
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new AssertionError(screen + " is not in the navigation");
    }

    /**
     * The list an earlier run saved for the screen, in the file its manager keeps
     * ({@code <Screen>_playlist.json}): titled "Earlier", with one station of its own, "Saved station"
     * at stationUrl, written at savedAt.
     */
    static File savedList(Class<? extends Activity> screen, long savedAt, String stationUrl) throws Exception {
        return savedList(screen, savedAt, "Earlier", stationUrl, "Saved station");
    }

    /** A saved list as above, with its own list title and station title. */
    static File savedList(Class<? extends Activity> screen, long savedAt, String listTitle, String stationUrl,
                          String stationTitle) throws Exception {
        return save(screen, oneStation(screen, listTitle, stationUrl, stationTitle).build(), savedAt);
    }

    /** A saved list as savedList(screen, savedAt, stationUrl) makes it, saved shuffled and repeating all tracks. */
    static File savedShuffledRepeatingList(Class<? extends Activity> screen, long savedAt, String stationUrl)
            throws Exception {
        // Both modes are set on the builder before build(), so the saved file records them.
        Playlist.PlaylistBuilder builder = oneStation(screen, "Earlier", stationUrl, "Saved station");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return save(screen, builder.build(), savedAt);
    }

    private static Playlist.PlaylistBuilder oneStation(Class<? extends Activity> screen, String listTitle,
                                                       String stationUrl, String stationTitle) {
        // The list's id is the screen's full class name, and its single item has the type
        // "stream".
        return new Playlist.PlaylistBuilder(screen.getName(), listTitle)
                .addItems(new String[] {stationUrl}, new String[] {stationTitle}, null, new String[] {"stream"});
    }

    private static File save(Class<? extends Activity> screen, Playlist playlist, long savedAt) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = screen.getSimpleName() + "_playlist.json";
        // PlaylistLoader writes under the app's files directory, and getFileStreamPath resolves
        // the same name there.
        new Playlist.PlaylistLoader(playlist).save(context, name);
        File file = context.getFileStreamPath(name);
        // The timestamp is rewritten after saving, so the file reports savedAt whatever time the
        // loader recorded.
        writeSavedAt(file, savedAt);
        return file;
    }

    /** Rewrites the saved list's timestamp, as if it had been written at savedAt. */
    static void writeSavedAt(File saved, long savedAt) throws Exception {
        JSONObject json = readJson(saved);
        json.put("timestamp", savedAt);
        // The whole file is replaced with the updated JSON in UTF-8, keeping every other field as
        // it was read.
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** When the saved list says it was written. */
    static long savedAt(File saved) throws Exception {
        // getLong throws JSONException when the file has no timestamp.
        return readJson(saved).getLong("timestamp");
    }

    /** The file's contents as JSON, such as a saved list. */
    static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The adapter of the screen's list of stations. */
    static PlaylistAdapter playlistAdapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The titles of the items the screen's list shows, in order. */
    static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = playlistAdapter(screen);
        List<String> titles = new ArrayList<>();
        // Items come from the adapter rather than from views, so titles of rows that are not laid
        // out are included.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** Measures and lays out the screen's window at 720 x 1280 so that its list has rows; returns the decor view. */
    static View layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Both specs are EXACTLY, so the window is 720 by 1280 pixels whatever the default display
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** Opens the row's context menu and picks its "Track info" item. */
    static void selectTrackInfo(Activity screen, View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu the way a long press would, through the row's own context-menu creation.
        row.createContextMenu(menu);
        MenuItem info = null;
        // Items are matched by title text; when several match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                info = menu.getItem(i);
            }
        }
        // Fails the test when the row offers no Track info item.
        assertNotNull(info);
        // The selection goes straight to the activity's onContextItemSelected without showing a
        // menu window.
        screen.onContextItemSelected(info);
    }

    /** The track info of the row, picked from its context menu, once its dialog shows. */
    static Dialog trackInfo(Activity screen, View row) throws Exception {
        selectTrackInfo(screen, row);
        return awaitTrackInfoDialog();
    }

    /** The track info of the list's row at the adapter position, as trackInfo(screen, row) gets it. */
    static Dialog trackInfo(Activity screen, int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return trackInfo(screen, list.findViewHolderForAdapterPosition(position).itemView);
    }

    /**
     * The track info of the item as the screen shows it: the item put in the screen's field itemField
     * (where the screen keeps the item whose info it is asked for), then its dialog 3 shown.
     */
    static Dialog showTrackInfo(Activity screen, String itemField, AudioItem item) throws Exception {
        // The item is written into the named field by reflection, bypassing the context menu; a
        // wrong field name fails here.
        ReflectionHelpers.setField(screen, itemField, item);
        // showDialog goes through the activity's onCreateDialog and onPrepareDialog for this id.
        screen.showDialog(3);
        return awaitTrackInfoDialog();
    }

    /** Waits until the track-info dialog shows, its lookup done, and returns it. */
    static Dialog awaitTrackInfoDialog() throws Exception {
        // A dialog counts only once it is the latest one, is showing and has its title_text view;
        // an earlier or unfinished dialog is not returned.
        Services.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the dialog's TextView id. */
    static String text(Dialog dialog, int id) {
        // Throws ClassCastException when the view is not a TextView, and NullPointerException when
        // the dialog has no such view.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
