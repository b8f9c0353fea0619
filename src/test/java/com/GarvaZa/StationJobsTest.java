/*
 * Runs the same playback, track-info, sharing, refresh and mode tests against every station screen
 * in screens(), one parameterised run per class. Each run resets services and starts the Shoutcast
 * server through Stations.standIns(), reaches the screen through the launcher's navigation, and
 * lays out its window so that RecyclerView rows exist. Taps go through real views and menus, and
 * then Services.runStarted() lets the started AudioService handle them. Only after that does the
 * test read the service state, the MediaPlayer's data source (through reflection) or the shared
 * preferences. Station URLs are checked against each screen's <Screen>_track_files string array.
 */
package com.GarvaZa;

import static com.GarvaZa.Stations.text;
import static com.GarvaZa.Stations.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import shoutcast.ShoutcastServer;

/** The jobs every station screen offers, each reached from the launcher through the navigation. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {
    /**
     * The name pattern {0} labels each run with its screen class, so a failure names the screen it
     * happened on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Radio113620.class},
                {Radio113621.class},
                {Radio113628.class},
                {Radio113627.class},
                {Radio113623.class},
                {Radio113626.class},
                {Radio113619.class},
                {Radio113625.class},
                {Radio113624.class},
                {Radio113630.class},
                {Radio113634.class},
                {Radio113629.class},
                {Radio113639.class},
                {Radio113637.class},
                {Radio113631.class},
                {ShoutcastradioActivity.class},
                {Radio113635.class},
                {Radio113641.class},
                {Radio113643.class},
                {Radio113649.class},
                {Radio128580.class},
                {Radio113642.class},
                {Radio113652.class},
                {Radio113640.class},
                {Radio162623.class},
                {Radio128583.class},
                {Radio128584.class},
                {ShoutcastradioSecondActivity.class},
                {Radio162624.class},
                {Shoutcastradio_1603973546_6f2e3ac630.class},
                {Shoutcastradio_1603974110_4ae3d73e22.class},
                {Shoutcastradio_1603974206_c7690586e2.class},
                {Shoutcastradio_1603974585_b5a7c6afe7.class},
        });
    }

    /**
     * The runner sets this once per parameter; the fields below are rebuilt in openScreen before
     * every test.
     */
    private final Class<? extends Activity> screenClass;
    private ShoutcastServer server;
    private Activity screen;
    private RecyclerView list;

    public StationJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() throws Exception {
        server = Stations.standIns();
        screen = Stations.open(screenClass);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measured and laid-out window the RecyclerView binds no view holders, and row()
        // would get null from findViewHolderForAdapterPosition.
        Stations.layOut(screen);
    }

    private AudioService audio() {
        return Services.get(AudioService.class);
    }

    private String[] stations() {
        // Looks up the array named <SimpleName>_track_files, for example Radio113620_track_files.
        // A screen with no such array yields identifier 0, and getStringArray then throws
        // Resources.NotFoundException.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(screenClass.getSimpleName() + "_track_files", "array", screen.getPackageName()));
    }

    private String row(int position) {
        // Works only for positions that are laid out; a row outside the 1280-pixel window has no
        // view holder, and this throws NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // The click only sends a request to AudioService; running the started services processes
        // it, so the assertions that follow see the new state.
        Services.runStarted();
    }

    private void playRow(int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Services.runStarted();
    }

    private DataSource playing() {
        // Reads AudioService's private field named player by reflection, because the data source
        // it was given is visible only on the Robolectric shadow of that MediaPlayer.
        MediaPlayer player = ReflectionHelpers.getField(audio(), "player");
        return shadowOf(player).getDataSource();
    }

    private DataSource station(int position) {
        // Converts the station URL the same way the shadow records it, so comparing it with
        // playing() compares like with like.
        return DataSource.toDataSource(stations()[position]);
    }

    @Test
    public void listsItsStations() throws Exception {
        // At least two rows are needed, because the other tests tap rows 0 and 1 and step between
        // them.
        assertTrue(list.getAdapter().getItemCount() >= 2);
        // The first row's text must match the adapter's first item, and that item's data source
        // must be the first entry of the track-files array, which ties array order to list order.
        assertEquals(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).title, row(0));
        assertEquals(stations()[0], ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).dataSource);
    }

    @Test
    public void playsATappedRowAndThePlayButton() throws Exception {
        playRow(1);
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());
        assertEquals(station(1), playing());
        assertEquals(row(1), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // While playing, the pause button is the visible one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Stop followed by play must restart the same station, row 1, rather than going back to
        // the first row.
        click(R.id.stop);
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());
        assertEquals(station(1), playing());
    }

    @Test
    public void pausesResumesStopsAndSteps() throws Exception {
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());

        // Next and prev step one row from the row last played: row 0 to row 1, then back to row 0.
        click(R.id.next);
        assertEquals(station(1), playing());
        click(R.id.prev);
        assertEquals(station(0), playing());

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void openingTheScreenAgainKeepsWhatIsPlaying() throws Exception {
        playRow(1);
        // Opening the screen again builds fresh activities through the launcher, but the running
        // AudioService must keep its state and data source.
        Stations.open(screenClass);
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());
        assertEquals(station(1), playing());
    }

    @Test
    public void showsTrackInfoFromTheServersFigures() throws Exception {
        // The song title is set before playback, so the figures the dialog fetches carry it.
        server.setSongTitle("The Band - A Song, Live");
        playRow(0);
        // A listener connection is opened and one byte is read so the server counts one current
        // listener. It is disconnected only after the dialog has loaded, which keeps the count at
        // 1 during the lookup.
        HttpURLConnection listener = (HttpURLConnection) new URL(stations()[0]).openConnection();
        listener.getInputStream().read();

        Dialog dialog = trackInfo(screen, 0);
        listener.disconnect();

        // Only the end of the title row is fixed, which leaves room for text the screen puts
        // before the server's song title.
        assertTrue(text(dialog, R.id.title_text).endsWith("The Band - A Song, Live"));
        String figures = text(dialog, R.id.shoutcast_text);
        // The whole figures text is the assertion message, so a failure shows what the dialog
        // held. The expected strings are formatted with the screen's own resources, here with the
        // values 1 and 1.
        assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(figures, figures.contains(screen.getString(R.string.metadata_bitrate, ShoutcastServer.BITRATE)));
    }

    @Test
    public void showsTheStationAloneWhenTheServerIsDown() throws Exception {
        if (screenClass == Radio113624.class) {
            return; // its own rule, a failed lookup shows nothing more: Radio113624Test
        }
        ShoutcastServer.stop();
        // The server is restarted in finally, so later tests in the same JVM still find it even
        // when an assertion here fails.
        try {
            Dialog dialog = trackInfo(screen, 0);
            // With no server figures, the title row must hold exactly the row's title.
            assertEquals(row(0), text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            ShoutcastServer.start();
        }
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        playRow(0);
        // Clicks the menu item through the activity's shadow, then takes the ACTION_SEND intent
        // the screen started.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the formatted listening_to string for the playing row, a space, then
        // that station's URL.
        assertEquals(screen.getString(R.string.listening_to, row(0)) + " " + stations()[0],
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsSavesAndTheNextStartLoadsTheSavedList() throws Exception {
        try {
            // Whether a class named <Screen>_PlaylistManager exists decides which branch runs. The
            // lookup goes by this naming rule, so renaming a manager moves its screen into the
            // no-refresh branch.
            Class.forName(screenClass.getName() + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            // A screen whose playlist does not expand has no manager, and its menu offers no refresh.
            shadowOf(Looper.getMainLooper()).idle();
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            assertNotNull(menu.findItem(R.id.share));
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        // The count is taken before the refresh; the reopened screen, which loads the saved list,
        // must show the same number of items.
        int count = list.getAdapter().getItemCount();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // runStarted returns the actions of the service intents it ran, and the first must be the
        // expand request.
        List<String> actions = Services.runStarted();
        assertTrue(actions.toString(), actions.get(0).endsWith("action.EXPAND"));
        // The refresh must write <SimpleName>_playlist.json in the app's files directory, the same
        // name Stations.save uses.
        assertTrue(new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").exists());

        // Opening the screen again must load the saved list. It must show "night" second from the
        // end, matching the "more" playlist of night and day that standIns adds to the server.
        Activity again = Stations.open(screenClass);
        RecyclerView againList = (RecyclerView) again.findViewById(R.id.recycler);
        assertEquals(count, againList.getAdapter().getItemCount());
        assertEquals("night", ((AudioItem) ((PlaylistAdapter) againList.getAdapter()).getItem(count - 2)).title);
    }

    @Test
    public void keepsShuffleAndRepeatInPreferences() throws Exception {
        playRow(0);
        // Menu clicks change the playlist modes and store them as enum names in the
        // com.GarvaZa.AudioActivity preferences, under PLAYLIST_MODE and REPEAT_MODE.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // The service's live playlist must carry the same modes that the preferences hold.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void theIndicatorsTurnShuffleOffAndCycleRepeat() throws Exception {
        playRow(0);
        // Two presses of the shuffle indicator must end in SEQUENTIAL.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);

        // Two presses of the repeat indicator must reach ALL_TRACKS and a third must reach OFF;
        // changing the order of the repeat cycle breaks these expectations.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }
}
