package com.GarvaZa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import shoutcast.ShoutcastServer;

/** Test helper: the stand-ins up, the program started from its launcher and a screen reached through the navigation. */
final class Stations {
    private Stations() {
    }

    /** The Shoutcast stand-in with the playlist the expandable stations name, and a device that plays any URL. */
    static ShoutcastServer standIns() throws Exception {
        Services.reset();
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            // Each manager keeps its playlist in a static of its own name. A screen whose stations
            // do not expand has no manager.
            Class<?> manager;
            try {
                manager = Class.forName(name + "_PlaylistManager");
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field field : manager.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Services.bindable(AudioService.class);
        ShoutcastServer.stop(); // a fresh server each test: its figures count from zero
        ShoutcastServer server = ShoutcastServer.start();
        server.addPlaylist("more", "night", "day");
        return server;
    }

    /** Starts the program as the launcher icon does, and lets its services run. */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = start(intent);
        return launcher;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Services.runStarted();
        return activity;
    }

    /** Reaches the screen from the launcher: its entry in the navigation, as a user picks it. */
    static Activity open(Class<? extends Activity> screen) throws Exception {
        Activity launcher = launch();
        if (launcher.getClass() == screen) {
            return launcher;
        }
        ListView navigation = (ListView) launcher.findViewById(R.id.navigation_list);
        ListAdapter entries = navigation.getAdapter();
        CharSequence label = launcher.getPackageManager().getActivityInfo(
                new android.content.ComponentName(launcher, screen), 0).loadLabel(launcher.getPackageManager());
        for (int i = 0; i < entries.getCount(); i++) {
            if (label.equals(entries.getItem(i))) {
                navigation.performItemClick(entries.getView(i, null, navigation), i, i);
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new AssertionError(screen + " is not in the navigation");
    }
}
