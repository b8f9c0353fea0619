/*
 * Shows a fixed radio playlist, built once in onCreate from resource arrays, and drives playback
 * by sending start intents for play, pause, stop, previous and next to a bound AudioService. The
 * service reports back through local broadcasts that AudioServiceReceiver turns into title, seek
 * bar, elapsed time and play/pause updates, but only while the service holds a playlist equal to
 * this one. onStart binds and registers the receiver, onStop undoes both, and onServiceConnected
 * reconciles the two playlists and runs a one-time autoplay. Track info runs from the context menu
 * through progress dialog 3, which starts a background lookup, to dialog 2, whose fields survive
 * recreation through the saved state.
 */
package com.GarvaZa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio playlist screen. It binds to AudioService for playback and keeps its playlist in step with
 * the service. The playlist does not expand: it is built from the resource arrays, so the screen
 * has no PlaylistManager and offers no refresh. Track info comes through its own callbacks
 * Shoutcastradio_1603974585_b5a7c6afe7$15 to $18.
 */
public class Shoutcastradio_1603974585_b5a7c6afe7 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance. It is read only by isParentReachable.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	/**
	 * Set by showTrackInfo once the info fields are filled. onPrepareDialog fills dialog 2 only
	 * while it is true, and it is saved as "ShowingTrackInfo" so a recreated screen can refill the
	 * dialog.
	 */
	boolean infoReady;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Starts at -1, which onCreate replaces with the app color. The share action passes it to
	 * getAppName when it falls back to the app name.
	 */
	int defaultColor;
	/**
	 * Set by context menu group 6 and read when dialog 3 is prepared. It is cleared when the
	 * lookup finishes, fails or is cancelled, and it is saved as a parcelable so a recreated
	 * progress dialog can start the lookup again.
	 */
	AudioItem pendingTrack;
	/**
	 * The page of the last lookup that failed with code -3 or -1, set by
	 * Shoutcastradio_1603974585_b5a7c6afe7$15.
	 */
	volatile String lastStreamError;
	/**
	 * Consumed, whether or not playback starts, by the first autoplay check made with a known
	 * service, so it triggers at most once per fresh start.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily by setTimeText. It is the view the blink timer toggles, and it also carries
	 * the progress ticks when no seek bar is cached.
	 */
	private TextView timeCurrentView;
	/**
	 * Nulled in onStop. Outside the Stopped branch nothing looks it up again, so until then the
	 * progress ticks post on timeCurrentView instead.
	 */
	private SeekBar seekBar;
	private Toast toast;
	/**
	 * Applied by applyToolbarColor to the play, pause and stop icons and to the title and time
	 * text.
	 */
	private int textColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected. It decides whether
	 * playTrack binds again and whether onStop unbinds.
	 */
	private boolean serviceBound;
	/**
	 * Set when a bind is issued and cleared only in onStop after a successful unbind, so onStart
	 * does not issue a second bind while a connection is pending.
	 */
	private boolean bindRequested;
	/**
	 * Null until the first connection and again after onDestroy. Every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * The last title shown, kept apart from the view. It is compared with the "no track" string to
	 * decide when a stopped service blanks the title.
	 */
	private String statusText;
	private boolean blinkVisible;
	/**
	 * Null means the next updateProgress reloads the now-playing text from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Built in onCreate. onServiceConnected may replace it with the service's own equal instance,
	 * after which local changes such as shuffle mode apply to the service's list directly.
	 */
	private Playlist playlist;
	/**
	 * Inflated when dialog 2 is first created. onPrepareDialog, showInfoSection and
	 * onSaveInstanceState all read their views from it.
	 */
	private View trackInfoView;
	/**
	 * Offset of the info dialog's scroll view. It is captured on save and reapplied by a posted
	 * scroll after the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The track info dialog's fields: infoTitle is a file's own title tag, shown under the item's
	 * title; infoComment fills the Shoutcast figures and infoItemUrl the item's address.
	 */
	String infoItemTitle;
	String infoAlbum;
	String infoArtist;
	String infoTitle;
	String infoComment;
	String infoItemUrl;
	/**
	 * The running lookup, if any. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private BlinkTimer blinkController;
	/**
	 * Created with the activity, so posted work runs on the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the "AutoPlayTrack" extra. -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Only fields that need a value or an object before onCreate are set here, since no view or
	 * context is ready yet.
	 */
	public Shoutcastradio_1603974585_b5a7c6afe7() {
		// -1 marks the app color as not yet resolved, and onCreate replaces it.
		defaultColor = -1;
		// The starting text color, used until applyToolbarColor replaces it.
		textColor = -536870913;
		// Each tick applies the current visibility and then flips the flag, so the elapsed-time
		// view alternates between visible and invisible.
		blinkController = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// The timer does nothing until setTimeText has cached the time view.
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Builds the share text. For example, title "Song", album "A", no artist and year "1970" give
	 * "Song (A, 1970)". A stream's uri is appended after a space. Without a title, the uri is used
	 * alone.
	 */
	private String describeTrack(AudioItem track) {
		String desc = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With none of the three fields present, the description is the bare title with no
				// brackets.
				if (hasAlbum || hasArtist || hasYear) {
					desc = title + " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
							if (hasYear)
								desc += ", " + year;
						} else if (hasYear)
							desc += ", " + year;
					} else if (hasArtist) {
						desc += artist;
						if (hasYear)
							desc += ", " + year;
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				} else {
					desc = title;
				}
				// desc is never empty at this point because the title is not empty, so the space
				// is always added before the stream's uri.
				if (track.isStream())
					desc = (desc.length() <= 0 ? desc : desc + " ")
							+ track.dataSource;
			} else {
				// Without a title, a null or empty uri leaves desc empty, and listening_to is
				// formatted with an empty string.
				String url = track.dataSource;
				if (url != null && url.length() > 0)
					desc = track.dataSource;
			}
		}
		// listening_to is a format string that takes the description as its only argument.
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Mirrors the audio service's broadcasts into the controls. Every broadcast is ignored while
	 * the service is playing some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This check also drops every broadcast before the first connection, while
			// audioService is still null.
			if (!isPlayingThisPlaylist())
				return;
			else if ("com.GarvaZa.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.GarvaZa.extra.STATE");
				// The state extra must be the exact name of a PlayerState. Enum.valueOf throws for
				// null or unknown names.
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(stateName);
				switch (state) {
				// updateProgress also starts the once-a-second progress ticks for the new
				// playback.
				case Playing:
					updateProgress();
					updatePlayPauseButtons(true);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// Preparing resets the seek bar and time to zero and takes the title from the
				// service, since a new track is loading.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// While paused, the elapsed time blinks. Every other state stops the blinking
					// and leaves the time visible.
					if (blinkController != null)
						blinkController.start();
					break;

				// seekBar may have been dropped in onStop, so it is looked up again before being
				// reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// When stopped, the title is cleared unless it already shows the "no track"
					// text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// The rows are redrawn on every state change so the playing row's indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.GarvaZa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// A missing extra reads as 0. The value feeds both the seek bar and TimeFormatter,
				// so both use the same unit.
				int pos = intent.getIntExtra(
						"com.GarvaZa.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(pos);
				}
				setTimeText(TimeFormatter.format(pos));
			} else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String trackText = intent
						.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows "no track". Text arriving while the service is
				// stopped blanks the title, unless the title is already "no track".
				if (trackText == null || trackText.length() == 0) {
					trackText = getString(R.string.no_track);
				} else {
					if (audioService != null)
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null
									&& !statusText
											.equals(getString(R.string.no_track))) {
								trackText = "";
							}
						}
				}
				setTrackTitle(trackText);
			} else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Applies the order to both the local and the service playlist and persists it under
	 * PLAYLIST_MODE. commit writes synchronously.
	 */
	private void setPlayOrder(Playlist.ShuffleMode shuffle, String msg) {
		// After onServiceConnected has adopted the service's list, this and the service playlist
		// are one object, and both assignments hit it.
		if (playlist != null)
			playlist.shuffleMode = shuffle;
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffle;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		// The options menu passes null for a silent change, while the indicator buttons pass a
		// message to show.
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Same pattern as setPlayOrder, persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
		// Repeat mode goes through the service's setter, while shuffle mode is written directly on
		// the playlist field.
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Receives the service through the binder's weak reference. Once it is bound, it reconciles
	 * playlists and runs any autoplay that was deferred until binding.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder. Its weak reference can yield null, and then
			// audioService stays null and the checks below skip all work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// The controls are refreshed at once instead of waiting for the next broadcast.
			updateProgress();
			if (audioService != null && isPlayingThisPlaylist()) {
				// The receiver reacts only to later state changes, so a service that is already
				// paused on this list starts the blink here.
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkController != null)
						blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service gets this activity's list without starting playback.
				if (audioPlaylist == null || audioPlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					// playerType is set to 3 wherever this screen hands a list to the service:
					// here, in playTrack and in the play button.
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				} else {
					// When both sides hold the same list, the activity adopts the service's
					// instance, so the current index and state are shared rather than copied.
					if (playlist.isEqual(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				// An explicit track index from the start intent wins over the default autoplay of
				// the first track. Both flags are cleared here, so autoplay happens at most once
				// per start.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isEqual(audioPlaylist));
				if (autoPlayIndex >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * True only for a non-null url that differs from lastStreamError. A null url is never
	 * new.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = false;
		if ((html != null) && (!html.equals(lastStreamError)))
			isNew = true;
		return isNew;
	}

	/**
	 * The lookup is over: no task to cancel and no track waiting for one.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * A newly shown track info starts at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is made anew for the next showing.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Shows a stream's Shoutcast figures, handed over by Shoutcastradio_1603974585_b5a7c6afe7$15. The work is
	 * posted to the handler created with the activity, so fields and dialogs are touched on the
	 * activity's thread.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
		// Clearing the task first means a cancel arriving after this point finds nothing to abort.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is dismissed and discarded before the info dialog
					// replaces it.
					removeDialog(3);
					// The value is compared by reference with TrackInfo2.empty(), so only that
					// exact object or null takes the title-only branch with no figures.
					if (trackInfo == null
							|| trackInfo == TrackInfo2.empty()) {
						infoItemTitle = track.title;
						infoComment = "";
					} else {
						String eol = System.getProperty("line.separator");
						String listeners;
						// For example, title "Station" with song "Tune" becomes "Station", a blank
						// line, then "Tune".
						infoItemTitle = (trackInfo.getSongTitle().length() > 0) ? track.title
								+ eol + eol + trackInfo.getSongTitle()
								: track.title;
						// A nonzero streamStatus selects the online string, and 0 selects offline.
						// The listener counts and bitrate follow, one per line.
						listeners = getString(
								(trackInfo.streamStatus != 0) ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ eol
								+ getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(trackInfo.currentListeners),
										Integer.valueOf(trackInfo.uniqueListeners))
								+ eol
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(trackInfo.peakListeners))
								+ eol
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(trackInfo.maxListeners))
								+ eol
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(trackInfo.bitrate));
						infoComment = listeners;
					}
					// A stream lookup yields no artist, title or album, so those sections are
					// blanked and onPrepareDialog hides them.
					infoArtist = "";
					infoTitle = "";
					infoAlbum = "";
					infoItemUrl = track.dataSource;
					trackInfoScrollY = 0;
					// infoReady must be set before showDialog, because onPrepareDialog fills
					// dialog 2 only while it is true.
					infoReady = true;
					showDialog(2);
				}
			});
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 means the text color is taken from the theme's toolbar content color. If the theme has no
	 * toolbar style, the previous text color is kept.
	 */
	private void applyToolbarColor(int fallbackColor) {
		if (fallbackColor == -1) {
			// A result of 0 means the theme sets no toolbar style.
			int colorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (colorId != 0) {
				textColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, colorId));
			}
		} else {
			textColor = fallbackColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(textColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The view is looked up lazily. When the layout has no time view, the call does nothing.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * The index is set on the playlist first. The item is then read through the adapter, so the
	 * adapter must be showing this playlist.
	 */
	private void playTrack(int index) {
		// The index moves even when no track or service is found below, so the local cursor can
		// change without playback.
		if (playlist != null)
			playlist.setCurrentTrackIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStopAfterCurrent(false);

			// The intent names the service class explicitly. The TRACK_INDEX extra selects the
			// track to play.
			Intent playIntent = new Intent(audioService.getActionPlay(), null,
					this, audioService.getClass());
			playIntent.putExtra(
					"com.GarvaZa.extra.TRACK_INDEX", index);
			// A started service keeps running after this screen unbinds, so playback outlives the
			// activity.
			startService(playIntent);
			// Dropping the cached title view makes the next updateProgress fetch the now-playing
			// text again.
			trackTitleView = null;
			// The service was already started above. Binding here only attaches the controls when
			// no connection exists yet.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection,
						BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the title survives recreation through
	 * the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The adapter is created once and reused afterwards. Autoplay fires only when the service is
	 * stopped, or is paused on another list, so reopening the screen does not interrupt playback.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		// On the first call this activity becomes the adapter's owner, click listener and context
		// menu listener. Later calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_shoutcastradio_1603974585_b5a7c6afe7));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Scrolls to the row saved by saveListPosition.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			// An explicit index is consumed here whether or not playback starts.
			if (autoPlayIndex >= 0) {

				Playlist audioPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isEqual(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			} else {
				// Without a pending autoplay, nothing more happens and the flag stays as it is.
				if (!autoPlayPending)
					return;

				Playlist audioPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isEqual(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}

	}

	/**
	 * Play order and repeat mode live in a shared file. The list position uses this activity's own
	 * preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		// getPreferences uses a file private to this activity, separate from getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value the list starts at row 0.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null)
			return;
		int first = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, and it is stored as 0.
		if (first == RecyclerView.NO_POSITION)
			first = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", first);
				if (playlist != null) {
					// The player state and current track are stored next to the list position, but
					// restoreListPosition reads back only listIndex.
					editor.putString("playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Matching uses Playlist.isEqual, so the local list need not be the service's instance. It is
	 * false before the first connection.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isEqual(audioService.getPlaylist());
	}

	/**
	 * Refreshes the controls only for this activity's playlist. While the service is playing, it
	 * starts the once-a-second progress updates.
	 */
	private void updateProgress() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isPlayingMedia()) {
				String timeString = "0:00";
				// The title is fetched only while no title view is cached: on the first refresh
				// after a start, or after playTrack has dropped it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				// A position of -1 means it is unknown, and "0:00" is shown.
				if (position != -1)
					timeString = TimeFormatter.format(position);
				setTimeText(timeString);
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing pending ticks before posting keeps a single chain of progress
					// updates running.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service plays this list. In every other case play is
		// shown, so exactly one of the two buttons is visible.
		boolean isWhatsPlaying = false;
		if (isPlaying && isPlayingThisPlaylist())
			isWhatsPlaying = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (isWhatsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isWhatsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing. It stops on the first tick
	 * after playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			String timeString = "0:00";
			// The seek bar carries the tick chain when it is cached, and the time view carries it
			// otherwise.
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
				}
				setTimeText(timeString);
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			} else {
				int position = audioService.getPosition();
				if (position != -1)
					timeString = TimeFormatter.format(position);
				setTimeText(timeString);
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Play sends the current index, or 0 without a playlist. Previous and next drive the service
	 * when it plays this list, and otherwise only move the local cursor. The indicators step the
	 * playlist's own shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null)
				return;
			// Play always hands this list to the service, even when the service was playing
			// another list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getActionPlay(), null,
					this, audioService.getClass());
			intent.putExtra(
					"com.GarvaZa.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentTrackIndex() : 0);
			// The player type also travels as an extra with the play intent, in addition to the
			// field set above.
			intent.putExtra(
					"com.GarvaZa.extra.PLAYER_TYPE", 3);
			startService(intent);
		} else if (id == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getActionPause(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getActionStop(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// The service takes the step only when it plays this list. Otherwise the local cursor
			// moves and the rows are redrawn to show it.
			if (audioService != null && isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getActionPrevious(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (audioService != null && isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getActionNext(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// A missing playlist counts as sequential, so the first tap turns shuffle on.
			if (playlist == null || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Steps off, one track, all tracks and back to off.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
	}

	/**
	 * The menu item id carries the track position and the group id selects the action: 4 shares
	 * the track, 6 shows its track info (see onCreateItemContextMenu).
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items added by onCreateItemContextMenu carry a valid, non-negative position as their id,
		// so -1 marks an item that is not theirs.
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);
		int index = item.getItemId();
		switch (item.getGroupId()) {
		default:
			return super.onContextItemSelected(item);

		case 4: {
			AudioItem track = null;
			int messageId = 0;
			if (playlist == null) {
				messageId = R.string.error_no_playlist;
			} else {
				track = playlist.getItem(index);
				if (track == null)
					messageId = R.string.error_could_not_get_selected_item;
			}
			if (track != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, describeTrack(track));
				startActivity(intent);
			} else {
				// messageId is never 0 here, because the track is null only after one of the two
				// error messages has been chosen.
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Stores the track and opens the progress dialog. onPrepareDialog then starts the info
		// lookup for pendingTrack.
		case 6: {
			if (playlist == null)
				break;
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				pendingTrack = track;
				// showDialog creates dialog 3 only once, but onPrepareDialog runs on every showing
				// and starts the lookup each time.
				showDialog(3);
			}
			break;
		}
		}
		// Both groups report the item as handled, even when no playlist or track was found.
		return true;
	}

	/**
	 * The controls are inflated from the stub before the buttons are looked up, because the
	 * buttons live in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager is fetched before onStart registers the receiver with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1603974585_b5a7c6afe7_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of NO_ID lets the inflated root keep the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must contain the recycler, because it is used without a null check. Fixed
		// size lets row changes skip relayout of the list itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1)
			defaultColor = AppUtils.getAppColor(this);
		// The info fields come back from the saved state, so a dialog that was showing before
		// recreation can be refilled.
		if (savedInstanceState != null) {
			infoReady = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastStreamError = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			infoItemTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoTitle = savedInstanceState.getString("TrackInfoTrackTitle");
			infoComment = savedInstanceState
					.getString("TrackInfoShoutcast");
			infoItemUrl = savedInstanceState
					.getString("TrackInfoUrl");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
		}
		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// On recreation the start extra is not read again, so autoPlayIndex stays -1.
			if (savedInstanceState == null)
				autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification",
					false);
		}
		// Autoplay runs only on a fresh start that did not come from the notification. Recreation
		// and notification taps must not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// The list does not expand, so it is built synchronously from the resource arrays, and no
		// manager round trip is needed.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		// The folder later prefixes asset paths when a file's info is read from the assets.
		builder.folder = "Shoutcastradio_1603974585_b5a7c6afe7/radio_playlist";
		Playlist.PlaylistBuilder tracksBuilder = builder.setTracksFromArray(this, R.array.Shoutcastradio_1603974585_b5a7c6afe7_track_files,
				R.array.Shoutcastradio_1603974585_b5a7c6afe7_track_titles,
				R.array.Shoutcastradio_1603974585_b5a7c6afe7_track_descriptions,
				R.array.Shoutcastradio_1603974585_b5a7c6afe7_track_types);
		tracksBuilder.type = Playlist.Type.AUTOMATIC;
		tracksBuilder.shuffleMode = Playlist.getDefaultShuffleMode();
		tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name identifies this playlist.
		tracksBuilder.id = getClass().getName();
		playlist = tracksBuilder.build();
		refreshList();

		// The volume keys adjust playback while this screen is shown.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// -1 makes applyToolbarColor take the text color from the theme.
		applyToolbarColor(-1);
	}

	/**
	 * Both ways of closing the info dialog clear infoReady, so it is not reopened after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the lookup and forgets the track.
					if (trackInfoTask != null) {
						// cancel(true) may interrupt the running lookup. The cleanup runs only
						// when a task exists.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});

			break;

		case 2:
			// The view is inflated with no parent because the dialog becomes its container. It is
			// kept so onPrepareDialog can fill it.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							infoReady = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							infoReady = false;
						}
					})
					.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Menu group ids map to actions in onContextItemSelected, and item ids carry the position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position gives no menu items at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			// Track info is offered only for a non-null track. Share is always added, and
			// onContextItemSelected shows an error when it finds no track.
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			// The share action shows in the toolbar at all times.
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		// The playlist does not expand, so refresh is not offered.
		menu.removeItem(R.id.refresh);

		// The menu is built by the superclass's variant that takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// The running lookup is cancelled and all references are dropped, so the null checks in
		// later callbacks skip their work.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String shareText = "";
			// Share text prefers the service's now-playing text plus the track uri, then the local
			// current track, then the app name.
			if (audioService != null && audioService.isPlayingMedia()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem track = audioService.getCurrentMedia();
				if (track != null && track.isStream()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += track.dataSource;
				}
			} else {
				// -1 means the playlist has no current track, and the share text falls through to
				// the app name.
				if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					shareText = describeTrack(track);
				}
			}
			// Empty share text falls back to listening_to with the app name.
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppUtils
						.getAppName(this, defaultColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getActionStop(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so the superclass also sees them and decides
			// the return value.
			setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_single:
			// The repeat items apply and count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so it survives leaving the screen.
		saveListPosition();
	}

	/**
	 * Dialog 2 shows the collected track info. Dialog 3 is the "getting info" progress dialog, and
	 * preparing it starts the lookup through this screen's own callbacks: $15 for a stream's
	 * Shoutcast figures, $16 for a file's or an asset's details, $17 for an asset that cannot be
	 * opened and $18 when no track is waiting.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Without infoReady, the dialog is shown as it was last filled.
			if (infoReady && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty item title shows the track_has_no_title string instead.
					String title = (infoItemTitle != null && infoItemTitle
							.length() > 0) ? infoItemTitle
							: getString(R.string.track_has_no_title);
					// A file's own title tag follows the item's title after a blank line, as a
					// stream's song title does.
					if (infoTitle != null && infoTitle.length() > 0) {
						String eol = System.getProperty("line.separator");
						title += eol + eol + infoTitle;
					}
					titleText.setText(title);
				}
				// Each section's heading, divider line and text are shown or hidden together,
				// depending on whether that field is empty. This screen reads no year, and its
				// last section shows the item's address.
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
				// The description heading is relabeled as the address before showInfoSection
				// decides its visibility.
				TextView urlHeading = (TextView) trackInfoView.findViewById(R.id.description_heading);
				if (urlHeading != null)
					urlHeading.setText(R.string.Shoutcastradio_1603974585_b5a7c6afe7_address);
				// The saved scroll is reapplied only when the address section is shown.
				if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						infoItemUrl)) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted because the restored text has not been laid out
						// yet, and scrolling immediately would be clamped to zero.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrack != null) {
				AudioItem track = pendingTrack;
				if (track.trackType.isStream()) {
					// A live stream is queried only when its url differs from
					// lastStreamError. Otherwise the empty info is shown at once.
					if (isNewBadHtml(track.dataSource)) {
						Shoutcastradio_1603974585_b5a7c6afe7$15 callback = new Shoutcastradio_1603974585_b5a7c6afe7$15(
								this, track);
						StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
						trackInfoTask = streamTask;
						// The lookup runs in the background with the stream's url, and $15
						// receives the result.
						streamTask.execute(new String[] { track.dataSource });
					} else {
						showTrackInfo(track, TrackInfo2.empty());
					}
				} else {
					Shoutcastradio_1603974585_b5a7c6afe7$16 callback = new Shoutcastradio_1603974585_b5a7c6afe7$16(
							this, track);
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = track.dataSource;
							// playlist is the list whose context menu was used, so its folder is
							// the asset base for the item.
							String startPath = playlist.folder;
							String path;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
							// uses the uri as is.
							if (startPath != null && !"".equals(startPath))
								path = startPath + "/" + uri;
							else
								path = uri;
							// openFd throws IOException when the path cannot be opened. The catch
							// then clears the lookup state and posts $17 with the track.
							AssetFileDescriptor aofd = getAssets()
									.openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { aofd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new Shoutcastradio_1603974585_b5a7c6afe7$17(this, track));
						}

					} else {
						// A track that is neither a stream nor an asset is read by StreamInfoTask
						// from its data source.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { track
								.dataSource });
					}
				}
			} else {
				// With no pending track, for example after recreation saved none, $18 is posted
				// instead of starting a lookup.
				if (handler != null)
					handler.post(new Shoutcastradio_1603974585_b5a7c6afe7$18(this));
			}
		}
	}

	/**
	 * Shows the heading, line and text of one track info section when its value is not empty, and
	 * hides all three otherwise. Returns whether the section is shown.
	 */
	private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
		boolean show = value != null && value.length() > 0;
		int visibility = show ? View.VISIBLE : View.GONE;
		// Callers must ensure trackInfoView is set. onPrepareDialog calls this only after checking
		// it.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (heading != null)
			heading.setVisibility(visibility);
		if (line != null)
			line.setVisibility(visibility);
		if (text != null) {
			// The text is replaced only when shown, so a hidden section keeps its old text.
			if (show)
				text.setText(value);
			text.setVisibility(visibility);
		}
		return show && text != null;
	}

	/**
	 * The keys must match those read in onCreate, including the "LastBad7Html" spelling. The
	 * scroll offset is captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null pendingTrack is not stored, so onCreate reads it back as null.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastStreamError);
		outState.putBoolean("ShowingTrackInfo", infoReady);
		if (infoReady && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is read live from the dialog's scroll view, so it reflects the user's
				// last scroll.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoItemTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoTrackTitle", infoTitle);
		outState.putString("TrackInfoShoutcast", infoComment);
		outState.putString("TrackInfoUrl", infoItemUrl);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds at most once. bindRequested stays set until onStop, so a second onStart before the
	 * connection arrives does not bind again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START intent is used only for binding. BIND_AUTO_CREATE creates the service if
			// it is not running.
			Intent startIntent = new Intent(
					"com.GarvaZa.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra(
					"com.GarvaZa.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The receiver is registered on the local broadcast manager. The null check keeps a
		// repeated onStart from registering it twice, and onStop unregisters it and nulls it
		// again.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.GarvaZa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		// With a service from an earlier connection, the controls refresh at once. Before the
		// first connection this does nothing.
		updateProgress();
	}

	/**
	 * Unbinds and unregisters. The cached views are then dropped so the next start looks them up
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Unbinding happens only while bound. A bind that is still pending keeps bindRequested
		// set.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (timeCurrentView != null) {
			// Pending progress ticks on the time view are removed, so no updates run while the
			// screen is stopped.
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged, but the text colors are still
	 * reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
		if (swatchColor != -1) {
			// The controls are looked up by the stub's id. When the lookup finds nothing, only the
			// colors are reapplied.
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(swatchColor);
		}
		applyToolbarColor(swatchTitleTextColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
