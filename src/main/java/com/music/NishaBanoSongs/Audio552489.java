/*
 * Drives a screen that plays a list of audio tracks. It builds or loads the list, shows it in a
 * RecyclerView, and sends play, pause, seek and navigation requests to a bound AudioService. It
 * mirrors that service's state in the seek bar, time labels and play and pause buttons. Loading,
 * expanding and saving the list go through Audio552489_PlaylistManager service intents, whose
 * outcomes come back as local broadcasts to PlaylistManagerReceiver, while playback changes come
 * back to AudioServiceReceiver. A bound AudioCacheService handles downloads, and once it connects
 * PlaylistCacheSyncTask brings each item's cache record in line with the files on storage and with
 * the player. The per-track context menu also sets a track as ringtone, notification or alarm
 * sound after permission checks, shares a description, and opens a track info dialog filled by
 * background tasks; both service bindings and the three registered receivers are set up in onStart
 * and released in onStop.
 */
package com.music.NishaBanoSongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio552489 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemActionListener {

    /**
     * File name of the saved playlist, passed to the playlist manager for load, expand, save and
     * the download-and-play load intent. All of these must use the same name, or a saved list
     * would not be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio552489_playlist.json";

    /**
     * Shared cache map that the cache service is switched to as soon as it binds to this screen.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * This screen's own cache map. When the cache service binds, it is handed to AudioCacheLoader
     * with MERGE_AND_DELETE, unless it is already the open map.
     */
    private static final String REMOTE_CACHE_FILENAME = "Audio552489_cache.dat";

    /**
     * Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which keeps the list scroll row, the player state and the current track.
     */
    private static final String PREFS_FILE_NAME = "com.music.NishaBanoSongs.AudioActivity";

    private static boolean firstRun = true;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when the class is not listed, and it is passed to AndromoHelper when a share text falls back
     * to the activity name.
     */
    int activityIndex = -1;

    /**
     * Static, so the ad decision made in shouldShowAds is computed once and shared by every
     * instance of this screen in the process.
     */
    private static AndromoActivity.ActivityState sharedState = new AndromoActivity.ActivityState();

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * A sound request in progress: type 1, 2 or 3 and the track index. They are kept across the
     * confirm dialog, the permission prompt and the settings screen, and reset to -1 when the
     * request completes, is declined or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItemId = -1;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The list this screen shows. It may be a different object from the one the audio service
     * plays, so most playback decisions compare the two with isSameAs instead of by reference.
     */
    private Playlist playlist;
    /**
     * Last text written to the track title view. Receivers compare it with the no_track string to
     * tell whether the placeholder is showing, and it is saved across recreation.
     */
    private String statusText;

    private int layoutBackgroundColor;

    /**
     * playlistExpandable decides whether the list is loaded and expanded through the manager
     * service; autoPlayPending asks for track 0 once list and service are ready; needRefreshAction
     * keeps the refresh menu entry; startProgressWhenReady defers the refresh animation until the
     * menu exists.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Refresh entry whose expanded action view serves as the busy indicator. It is null until the
     * options menu is built, and stays null when refresh is not offered.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Views looked up lazily with findViewById. trackTitleView is cleared in playTrack and onStop,
     * and seekBar in onStop, so the next update finds them again in the current layout.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick shuffle or repeat changes replace the message
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Tints for enabled controls and for dimmed indicators. applyThemeColors replaces both from
     * the theme or from an overridden text color before any indicator is drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bind that may still be
     * pending, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries; they decide both which
     * context menu items are added and whether a selected one is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies to the current-time label on its next tick; it is flipped
     * every time.
     */
    private boolean titleVisible = false;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;
    /**
     * Main-thread handler used to post dialog changes from task callbacks and from inside
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Cache sync started when the cache service connects; cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Contents of the track info dialog. They are kept as fields so onSaveInstanceState can store
     * them and onPrepareDialog can fill dialog 2 again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated track info layout, created in onCreateDialog for dialog 2 and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. A null value tells
     * onPrepareDialog to close that dialog instead of starting a fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by isNewHtml on the main thread.
     */
    volatile String lastBadHtml;

    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    /**
     * Track index from the AutoPlayTrack intent extra. It is used once the list and the service
     * are both present and then reset to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;

    private AudioCacheControl serviceHelper;

    /**
     * Reconciles the screen with the audio service when it binds. If the service already plays a
     * list that matches ours, its instance is adopted; if it has no list, ours is handed over.
     * Pending auto-play then runs, and the indicators are refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Casting the binder to LocalBinder and reading its reference requires the service to
            // run in this process.
            audioService = (AudioService) ((LocalBinder) service).reference.get();
            serviceBound = true;

            // Update UI to reflect current state.
            updateControls();

            // Restart the blinker as needed.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // If we have a playlist, make sure the service has it.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // When both describe the same list, the service's instance replaces ours and
                    // goes to the adapter, so later index changes and isSameAs checks act on one
                    // shared object.
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        // startPosition and auto-resume are reset here in the same way as at every
                        // other place in this class where a list is handed to the service.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service list is empty, so we need to set it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent takes precedence over the generic
                // auto-play of track 0. Both markers are cleared afterwards so the play happens
                // only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the stored modes even when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's map file and starts merging this screen's own map
     * into it. It then starts a cache sync so the rows reflect what the service knows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheServiceBound = true;

            // Switch the cache service to our map file, saving the one it had open.

            AudioCacheService cacheService = audioCacheService;
            String mapFilename = CACHE_FILENAME;
            // Three cases. If no map is loaded, the service switches with false. If a map is open
            // under an empty or null name, it switches with true. If a different named map is
            // open, that map is registered and saved before switching with false. A map already
            // open under CACHE_FILENAME is left alone.
            if (mapFilename.length() > 0)
            {
                if (cacheService.audioCacheMap != null)
                {
                    if (!mapFilename.equals(cacheService.currentFile))
                    {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                        {
                            cacheService.switchCurrent(mapFilename, true);
                        }
                        else
                        {
                            AudioCacheService.registerMap(cacheService.currentFile, cacheService.audioCacheMap);
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.switchCurrent(mapFilename, false);
                        }
                    }
                }
                else
                {
                    cacheService.switchCurrent(mapFilename, false);
                }
            }

            // Merge the activity's own cache map into the shared one, then delete it.

            cacheService = audioCacheService;
            mapFilename = REMOTE_CACHE_FILENAME;
            // The merge loader starts only when isNotFound has not flagged this cache name and
            // that name is not the map already open.
            if (mapFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, mapFilename)
                    && !mapFilename.equals(cacheService.currentFile))
            {
                Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.music.NishaBanoSongs.extra.FILENAME", mapFilename);
                loaderIntent.putExtra("com.music.NishaBanoSongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loaderIntent);
            }

            // Bring the list's cache states in step with the service now that it is here.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio552489.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Clears the helper together with the bound flag when the cache service goes away.
            serviceHelper = null;
        }
    };

    /**
     * Blinks the current-time label while playback is paused, by toggling its visibility on each
     * tick. The delay comes from ProgressTicker's delayMillis, and start and stop are handled by
     * startTitleBlink and stopTitleBlink.
     */
    private ProgressTicker titleBlinker = new ProgressTicker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the player about once a second while it plays, moving the seek bar and the time label.
     * The chain stops by itself on the first tick that finds the player not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position. The bar is still given -1 and the label
                // shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);

                    String formattedTime = TimeFormatter.formatTime(position);

                    setCurrentTimeText(formattedTime);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then album, year and genre in parentheses joined by
     * commas, then the URI when showsSource is set. Example: title Song, album A, no year, genre
     * Pop gives Song (A, Pop), and year 1999 alone gives Song (1999). The result is always wrapped
     * in the listening_to string, and a null item passes an empty argument.
     */
    private String describeTrack(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = item.album;
                String itemYear = item.year;
                String itemGenre = item.genre;

                final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                final boolean hasYear = itemYear != null && itemYear.length() > 0;
                final boolean hasGenre = itemGenre != null && itemGenre.length() > 0;

                if (hasAlbum || hasYear || hasGenre)
                {
                    trackText = itemTitle + " (";
                    if (hasAlbum)
                    {
                        trackText += itemAlbum;
                        if (hasYear)
                        {
                            trackText += ", " + itemYear;
                        }
                        if (hasGenre)
                        {
                            trackText += ", " + itemGenre;
                        }
                    }
                    else if (hasYear)
                    {
                        trackText += itemYear;
                        if (hasGenre)
                        {
                            trackText += ", " + itemGenre;
                        }
                    }
                    else if (hasGenre)
                    {
                        trackText += itemGenre;
                    }
                    trackText += ")";

                }
                else
                {
                    trackText = itemTitle;
                }

                // Append the source if the item wants it shown.

                if (item.showsSource())
                {
                    // Within the titled branch the text is already non-empty here, so the source
                    // is always preceded by a space.
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            }
            else
            {
                // With no title the URI alone is used; a null or empty URI leaves the text empty.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Fills the track info fields from an item and an optional stream status result. With a real
     * result, the current song goes below the item title after a blank line, and the status text
     * lists online state, current and unique listeners, peak, maximum and bitrate, one per line.
     * Without one, only the item title and description are set. Artist, album and year are cleared
     * on both paths, so this route hides those sections.
     */
    private void populateTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastInfo;

        // The result is compared by identity with DownloadResult.empty(), so only that exact
        // instance counts as no result.
        if (result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            String trackTitle = result.getSongTitle();
            if (trackTitle.length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // status 0 selects the offline string, and any other value selects online.
            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Entry point for track info callbacks, which may finish off the main thread; posting to the
     * handler runs the dialog work on the main thread. Progress dialog 3 is removed before info
     * dialog 2 opens, and the scroll offset restarts at the top for each new item.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Clearing these first marks the fetch as done, so a later prepare of dialog 3 only closes
        // that dialog rather than starting another fetch.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio552489.this.removeDialog(3);
                    Audio552489.this.populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio552489.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when this screen's list is the one the bound service plays. Controls use it to
     * choose between sending requests to the service and changing only the local list.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF when the key is absent. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. The playlist, then the
     * service, then OFF are consulted only when that lookup yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default when
     * the key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String playlistModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * SHUFFLE only retints the current image with the active color. SEQUENTIAL and any other value
     * also reset the image to the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * PLAYLIST_MODE and shows a toast when a message is given. Turning shuffle on reshuffles the
     * local list first, so that its order can be copied to the service below.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Starting shuffle, so either copy the list order from the full playlist object or create one.

                boolean usePlaylistOrder = false;
                // The local order is copied only when it fits: the service list has no items, or
                // both have the same size. Example: a local order of 10 against 10 service items
                // is copied; 10 against 12 makes the service shuffle its own list.
                if (playlist != null)
                {
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        // A new ArrayList, so later changes to either order do not move the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        usePlaylistOrder = true;
                    }
                }

                if (!usePlaylistOrder)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the choice is stored before the toast appears
                // and before any later getShuffleMode call reads it.
                editor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0)
        {
            showToast(notificationMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
     * color; OFF and any other value show the repeat icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode call rather than
     * by editing its list. The local list, indicator, REPEAT_MODE preference and optional toast
     * then follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0)
        {
            showToast(notificationMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing and this screen's list
     * is active, so playback started from another screen leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean visible = isPlaying && isCurrentPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path from
     * getCachePath exists on disk. The sync task calls it from its background thread.
     */
    private boolean isCachedFile(String fileName)
    {
        boolean isCachedFile = false;
        if (audioCacheService != null && fileName != null && fileName.length() > 0)
        {
            String cachedMediaPath = audioCacheService.getCachePath(fileName);
            File cachedFile = new File(cachedMediaPath);
            isCachedFile = cachedFile.exists();
        }

        return isCachedFile;
    }

    /**
     * Callers pass an item URI. Returns false for null and for the URI last stored in lastBadHtml,
     * which makes onPrepareDialog skip the status fetch for that stream.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, hands the whole list to the service and starts it with TRACK_INDEX.
     * The item is looked up in the adapter's list, so nothing happens when the adapter, its list,
     * the item or the service is missing. If not yet bound, it binds with the same intent, and the
     * connection callback later refreshes the controls.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the audio service.
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.music.NishaBanoSongs.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Remove the old track title, so it's refreshed in the callback.

            trackTitleView = null;

            if (!serviceBound)
            {
                // Bind to the audio service.
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Also records the text in statusText, which updateControls and the receivers compare with the
     * no_track string.
     */
    private void setTrackTitleText(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Posts the first tick only if the blinker is not already running, so repeated Paused
     * broadcasts do not stack callbacks.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            if (!titleBlinker.running)
            {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.delayMillis);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Needs the current-time label to exist. It leaves the label visible, so stopping in the
     * middle of a blink does not hide the time.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.handler.removeCallbacks(titleBlinker.runnable);
            titleBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(id);
    }

    // Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void requestStoragePermissionAndSet(int requestType, int trackIndex)
    {
        // The request type doubles as the permission request code, so onRequestPermissionsResult
        // can map codes 1 to 3 back to a sound type and use pendingRequestItemId for the track.
        pendingRequestType = requestType;
        pendingRequestItemId = trackIndex;

        // When the platform asks for a rationale, a confirm dialog comes first and only OK makes
        // the request; Cancel and dismissal clear the pending values.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String question = getString(R.string.file_save_permission_request);

                showConfirmDialog(question,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRequestType still holds requestType here, because
                                        // only the cancel paths reset it.
                                        ActivityCompat.requestPermissions(Audio552489.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingRequestItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (requestType)
            {
                // Permission is already held, so the sound is set now and the pending request is
                // cleared, since no permission callback will follow.
                case 1:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestItemId = -1;
        }
    }

    /**
     * Validates in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and a phone radio for ringtones. Each failure shows a toast and stops. The work then goes to
     * SetRingtoneService with the item, the list folder and the type.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType)
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ringtoneItem = null;

        if (playlist.isValidIndex(itemIndex))
        {
            ringtoneItem = playlist.getItem(itemIndex);
        }

        if (ringtoneItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (ringtoneItem.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds pass this check on a device
        // without a phone radio.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service.

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.music.NishaBanoSongs.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
        intent.putExtra("com.music.NishaBanoSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.music.NishaBanoSongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the position of the
     * track that is currently playing when the service's playlist differs from ours.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service list the position search is skipped, and the loaded list is handed
            // over as it is.
            if (servicePlaylist != null)
            {
                Playlist.noPosition();

                Playlist currentPlaylist = playlist;
                // unchanged is true when our current list is the service's object, or equal to it
                // field by field through ObjectUtils.equal; only then is the position search
                // skipped.
                boolean unchanged = currentPlaylist == servicePlaylist
                        || (currentPlaylist != null
                        && ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
                        && ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
                        && ObjectUtils.equal(servicePlaylist.className, currentPlaylist.className)
                        && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                        && ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                        && ObjectUtils.equal(servicePlaylist.currentIndex, currentPlaylist.currentIndex)
                        && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                        && ObjectUtils.equal(servicePlaylist.loaded, currentPlaylist.loaded)
                        && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                        && ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder));

                if (!unchanged)
                {
                    // A service list for a different playlist ends the method without handing
                    // anything over, so the service keeps playing its own list.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // First compare the current track of the service list with the service's current item.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept if its item is the service's current
                    // track. Otherwise the loaded items are searched by equality and then by URI,
                    // ignoring case. Example: current URI Track.mp3 against loaded URIs a.mp3 and
                    // track.mp3 gives position 1.
                    if (newPosition == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
                    {
                        // Otherwise search the loaded list for the current item, first by item, then by URI.

                        AudioItem currentItem = audioService.getCurrentItem();
                        newPosition = -1;
                        if (currentItem != null)
                        {
                            if (loadedPlaylist.items != null)
                            {
                                int size = loadedPlaylist.items.size();
                                for (int index = 0; index < size; index++)
                                {
                                    if (currentItem.equals(loadedPlaylist.items.get(index)))
                                    {
                                        newPosition = index;
                                        break;
                                    }
                                }
                            }

                            if (newPosition == -1)
                            {
                                String currentUri = currentItem.uri;
                                if (loadedPlaylist.items != null && currentUri != null)
                                {
                                    int size = loadedPlaylist.items.size();
                                    for (int index = 0; index < size; index++)
                                    {
                                        if (currentUri.equalsIgnoreCase(loadedPlaylist.items.get(index).uri))
                                        {
                                            newPosition = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // -1 or an out-of-range index leaves the loaded list's current position
                    // untouched.
                    if (loadedPlaylist.isValidIndex(newPosition))
                    {
                        loadedPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // The player state is copied whenever the service had a list, whether or not the
                // lists differed.
                loadedPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset, but auto-resume is left as the service had it.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing. The shared Toast is created once and then only has its
     * text replaced.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no override. The active color then comes from the toolbar theme's text color, and
     * stays unchanged if that attribute is missing. The inactive color is derived from the active
     * one through getSecondaryColor, or equals it without a theme. Play, pause, prev, next and
     * both time labels get the active color, while shuffle and repeat start dimmed until their
     * update methods run.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResource));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeResource), activeColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
        {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrack = (TextView) findViewById(R.id.track_title);
        if (currentTrack != null)
        {
            currentTrack.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
        {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
        {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks first. On OK it opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS, and onActivityResult resumes the stored request if writing is then
     * allowed. Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingRequestItemId = trackIndex;

        String question = getString(R.string.write_settings_permission_request);

        showConfirmDialog(question,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.music.NishaBanoSongs"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis)
    {
        Intent loadIntent = new Intent("com.music.NishaBanoSongs.Audio552489.PlaylistManager.action.LOAD", null, this, Audio552489_PlaylistManager.class);
        loadIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(loadIntent);
    }

    /**
     * Returns audio_event.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list through the manager service from the four track resource arrays and asks
     * it to save the result. The expander's list uses the stored shuffle and repeat modes.
     * Completion comes back as PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.music.NishaBanoSongs.Audio552489.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552489_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio552489/playlist_994859_762574_552489";
        expander.trigger = Playlist.ExpandTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();

        // Pre-set the playlist so that it's available when the service is started.

        Audio552489_PlaylistManager.setLoadedPlaylist(expander.build());

        // The arrays go by resource id, and the manager reads them itself.
        expandIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552489_track_files);
        expandIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552489_track_titles);
        expandIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552489_track_descriptions);
        expandIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552489_track_types);

        expandIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = buildEventName();
        String activityName = getString(R.string.Audio552489_activity_title);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, then restores the scroll row
     * saved under listIndex. It then handles pending auto-play, but only once both the list and
     * the service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                // Precedence groups this as stopped, or paused on another list. A player that is
                // playing, or paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isActive)
                {
                    playTrack(autoPlayTrack);
                }

                // Reset even when nothing was played, so the intent's track is tried at most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive)
                {
                    playTrack(0);
                }
            }
            else
            {
                // No auto-play was pending, so the reset of autoPlayPending below is skipped.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view is what shows the list as busy.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet, so start once it is created.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's player state and current index, in the activity's own preferences.
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The list reaches the manager through the static setLoadedPlaylist rather than through the
     * intent, so it is set before startService.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.music.NishaBanoSongs.Audio552489.PlaylistManager.action.SAVE", null, this, Audio552489_PlaylistManager.class);

        saveIntent.putExtra("com.music.NishaBanoSongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio552489_PlaylistManager.setLoadedPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Re-finds the seek bar. When this list is not the service's, it disables the bar and resets
     * the times, title and buttons. Otherwise it reads duration, title, position and total time
     * from the service, starts the once-a-second updater while playing, and installs a seek
     * listener.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistActive())
            {
                // Disable and clear fields.

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is used only when no title view is cached or
                    // the placeholder shows, so text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String formattedTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        formattedTime = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.formatTime(totalTime) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // The updater keeps reposting itself only while the service reports that
                        // it is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user count. The player seeks only when this list is
                        // active, but the time label follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (Audio552489.this.isCurrentPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                String formattedTime = TimeFormatter.formatTime(progress);
                                setCurrentTimeText(formattedTime);
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected final void setMainLayout()
    {
        // Layout set by the base class before the controls are inflated in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio552489_activity_title);
    }

    @Override
    protected final String getActivityPrefix()
    {
        return "Audio";
    }

    @Override
    public final String[] getActivityClassNames()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void initAds()
    {
        super.initAds();
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, parentLayout);
    }

    /**
     * -1 in either argument means no override. The background color applies only to the
     * music_controls layout, and the text color goes to applyThemeColors.
     */
    @Override
    protected final void applyColors(int overriddenBackgroundColor, int overriddenTextColor)
    {
        if (overriddenBackgroundColor != -1)
        {
            layoutBackgroundColor = overriddenBackgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(overriddenTextColor);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        if (!sharedState.adStateInitialized)
        {
            // Decided once per process. With the literal comparison false, the result is whether
            // AdProvider.get returns a provider.
            sharedState.showAds = !"none".equals("none") || AdProvider.get(this) != null;
            sharedState.adStateInitialized = true;
        }

        return sharedState.showAds;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play hands the current list to the service and starts at the list's current
                // index, or 0 without a list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.music.NishaBanoSongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.music.NishaBanoSongs.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = buildEventName();
                    String activityName = getString(R.string.Audio552489_activity_title);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // With this list active, previous goes to the service. Otherwise only the local
                // cursor moves and the rows redraw, without starting playback.
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Same split as previous: the service advances when this list is active; otherwise
                // the local list moves with a MANUAL reason.
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Coming back to the screen refreshes an expandable list according to the manager's last
     * status. EXPANDED re-expands it, and SAVED reloads it with a maximum age of 86400000 ms, that
     * is 24 hours.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio552489_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list unless the manager is already saving or expanding, and cancels the cache
     * sync. It then releases both bindings and all three receivers that onStart set up. Cached
     * views are dropped so they are found again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio552489_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet; that bind must
        // still be unbound.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Item ids carry the track index and group ids the action, which onContextItemSelected
     * decodes: 6 info, 1 to 3 the sound types, 4 share, 14, 16, 17 and 18 playback, and 11, 12, 13
     * and 19 downloads. Nothing is added for an invalid index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int currentItemIndex)
    {
        if (playlist != null && playlist.isValidIndex(currentItemIndex))
        {
            AudioItem audioItem = playlist.getItem(currentItemIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, currentItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a phone radio.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, currentItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, currentItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, currentItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, currentItemIndex, 0, R.string.audio_context_menu_share);
            }
            menu.add(14, currentItemIndex, 0, R.string.audio_context_menu_play);
            menu.add(16, currentItemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, currentItemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, currentItemIndex, 0, R.string.audio_context_menu_restart);
            menu.add(11, currentItemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, currentItemIndex, 0, R.string.audio_context_menu_download);
            menu.add(13, currentItemIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, currentItemIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items whose id is -1 did not come from this list and go to the base class. Handled cases
        // return true; cases that break, for disabled or inapplicable actions, also reach the
        // final return true.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Track info.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.trackType.isLiveStream();
                    pendingTrackItem = audioItem;
                    // Shows progress dialog 3, whose onPrepareDialog starts the fetch for
                    // pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }

        Intent sendIntent = null;

        switch (groupId)
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Without write-settings access the settings screen comes first, and
                    // onActivityResult continues to the storage step.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Falls back to the activity name only when describeTrack produced
                            // empty text.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AndromoHelper.getActivityName(this, activityIndex));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            case 11:
            {
                // Download the track and play it when done.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // Two separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, so neither replaces the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.music.NishaBanoSongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.music.NishaBanoSongs.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.music.NishaBanoSongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.music.NishaBanoSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.music.NishaBanoSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio552489_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.music.NishaBanoSongs.extra.TITLE", title);
                        }
                        // The play intent carries the list id, the manager prefix and a
                        // PendingIntent that loads PLAYLIST_FILENAME.
                        Intent loadIntent = Audio552489_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.music.NishaBanoSongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY carries the same
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.music.NishaBanoSongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.music.NishaBanoSongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.music.NishaBanoSongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = buildEventName();
                            String activityName = getString(R.string.Audio552489_activity_title);
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12:
            {
                // Download the track.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // Bound cache service: the download is queued directly. Otherwise a
                        // DOWNLOAD intent without autoplay starts the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.music.NishaBanoSongs.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.music.NishaBanoSongs.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String itemUri = audioItem.uri;
                        if (cacheService.audioCacheMap != null && itemUri != null && itemUri.length() > 0)
                        {
                            CacheItem.State state = cacheService.audioCacheMap.getState(itemUri);
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.music.NishaBanoSongs.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", itemUri);
                                cancelIntent.putExtra("com.music.NishaBanoSongs.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.music.NishaBanoSongs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(trackIndex);

                String eventName = buildEventName();
                String activityName = getString(R.string.Audio552489_activity_title);
                return true;
            }
            case 16:
            {
                // Pause acts only on the track the service is currently playing from this list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17:
            {
                // Stop has the same condition as pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18:
            {
                // Restart the track from the beginning.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // For the playing track, the player seeks to 0 and the stored resume position
                    // is reset. For any other track only the resume position is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setResumePosition(playlist.getCacheKey(trackIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setResumePosition(playlist.getCacheKey(trackIndex), 0);
                        reset = true;
                    }

                    // Without an adapter the case breaks and still returns true below.
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Delete the downloaded file.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.music.NishaBanoSongs.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Marks the submenu entries that match the stored modes each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem selectedSubMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (selectedSubMenuItem != null)
                {
                    selectedSubMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int selectedSubMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        selectedSubMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedSubMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem selectedSubMenuItem = subMenu.findItem(selectedSubMenuItemId);
                if (selectedSubMenuItem != null)
                {
                    selectedSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the types 1 to 3 used in requestStoragePermissionAndSet, and a grant runs
     * setTrackAsSound for the stored track. The pending request is cleared in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestItemId = -1;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio and cache services once per start. bindService does not pass the START
        // action to onStartCommand, so this only creates and connects the service.
        if (!serviceBound && !bindRequested)
        {
            // Bind to the audio service.

            bindRequested = true;
            Intent startIntent = new Intent("com.music.NishaBanoSongs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.music.NishaBanoSongs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound only in this branch, together with the audio service.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent within
        // this app reach them. Each is created only if onStop has released the previous one.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.NishaBanoSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.NishaBanoSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.NishaBanoSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.NishaBanoSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.NishaBanoSongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.NishaBanoSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.NishaBanoSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the disabled state until the service connects and calls updateControls again.
        updateControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before onStart registers any receiver, since every registration uses this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setTitle(R.string.Audio552489_activity_title);
        }

        // The controls come from music_controls inflated into the stub; ViewStub.NO_ID keeps the
        // inflated layout's own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);

            View inflatedStub = viewStub.inflate();
            if (inflatedStub == null)
            {
                // Hide the view stub if we have nothing to inflate.
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A RecyclerView must have its layout manager set before it can lay out any rows.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the full class name with the package name plus each array entry. Example:
        // package p with entries X and Audio552489 gives index 1 for p.Audio552489.
        if (activityIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = this.getClass().getName();

            // Stays -1 if our own class isn't listed.

            activityIndex = -1;

            String packagePrefix = this.getPackageName() + ".";
            int count = classNames.length;
            for (int i = 0; i < count; i++)
            {
                String fullName = packagePrefix + classNames[i];
                if (myClassName.equals(fullName))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // Track info counts as restoring when its dialog was showing or a fetch was in
            // progress. Either one makes the load below use a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Build the playlist if needed.
        if (!Audio552489_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle, an expandable list is loaded from file with a maximum age
            // of 86400000 ms unless track info is being restored. A fixed list is instead built at
            // once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Load and expand the playlist in a service.

                needRefreshAction = true;

                long maxPlaylistAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // Build the playlist directly from the resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio552489/playlist_994859_762574_552489";
                expander.source = Playlist.PlaylistExpander.ExpandState.RESOURCES;

                Resources resources = this.getResources();

                String[] allPlaylistItems = resources.getStringArray(R.array.Audio552489_track_files);
                String[] allPlaylistTitles = resources.getStringArray(R.array.Audio552489_track_titles);
                String[] allPlaylistDescriptions = resources.getStringArray(R.array.Audio552489_track_descriptions);
                String[] allPlaylistTypes = resources.getStringArray(R.array.Audio552489_track_types);

                expander.setTracks(allPlaylistItems, allPlaylistTitles, allPlaylistDescriptions, allPlaylistTypes);

                expander.trigger = Playlist.ExpandTrigger.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, a fresh start recomputes expandability and a recreated
            // one keeps the saved flags. The refresh animation resumes if an expansion is under
            // way.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Until the load or expansion reports, the list is the one the manager holds.
            playlist = Audio552489_PlaylistManager.getLoadedPlaylist();
            refreshPlaylistAdapter();

            if (Audio552489_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, parentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Dialog 2 shows track info; dialog 3 is an indeterminate progress dialog shown while that
        // info is fetched.
        switch (dialogId)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Closing either way clears showingTrackInfo, so saved
                                        // state no longer marks the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and removes the dialog; with no task
                        // set, the cancel only closes it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is shown. For 2 it copies the info fields into the view
        // and hides the heading, line and text of each empty section; for 3 it starts the fetch
        // that matches the pending item.
        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        String trackTitle = getString(R.string.track_has_no_title);
                        // Empty or null titles show the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackTitle = trackInfoTitle;
                        }

                        textView.setText(trackTitle);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, once the description
                                // text has its height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    // Live streams fetch the status page unless the URI equals lastBadHtml; in
                    // that case the dialog opens at once with the empty result.
                    if (audioItem.trackType.isLiveStream())
                    {
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            // The status page's outcome goes to Audio552489_StatusPageCallback,
                            // which remembers a bad page; a failed page is then reported by
                            // Audio552489_TrackInfoFailedRunnable.
                            MetadataTask callback = new MetadataTask(new Audio552489_StatusPageCallback(this, audioItem), new Audio552489_TrackInfoFailedRunnable(this));
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfo(audioItem, DownloadResult.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;
                    // Audio552489_TrackTagsListener shows the file's tags, or the item alone when
                    // none could be read.
                    TrackInfoTask.Callback callback = TrackInfoTask.forListener(new Audio552489_TrackTagsListener(this, audioItem));

                    // Assets are opened from the list's folder plus the URI; folder music and URI
                    // a.mp3 give music/a.mp3.
                    if (audioItem.isAsset())
                    {
                        // Read the track from the assets.

                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String fullFilename = audioItem.uri;

                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                fullFilename = folder + "/" + fullFilename;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // An unreadable asset still shows the item's own info, through a
                            // posted runnable, after the fetch state is cleared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio552489_ItemInfoRunnable(this, audioItem));
                            }
                            return;
                        }
                    }

                    // Read the track from its URL.

                    UrlInfoTask task = new UrlInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }

                // If pending track item is null, we're trying to close the dialog.
                if (handler != null)
                {
                    // Posted rather than run here, so the removal happens after the current
                    // prepare call returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share stays pinned to the action bar with its icon when enabled and is removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable lists. An animation that startRefreshAnimation
        // deferred starts here, now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's buildOptionsMenu result rather than onCreateOptionsMenu's.
        return super.buildOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave processed false are also passed to the base class; the shuffle entries
        // do so after setting the mode.
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Scrolls to the current track only when this list is active and its index valid;
                // otherwise a toast says there is none.
                if (isCurrentPlaylistActive() && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh:
            {
                // Saves the scroll row before rebuilding, so refreshPlaylistAdapter can restore it
                // afterwards.
                saveListPosition();
                expandPlaylist();

                String eventName = buildEventName();
                String activityName = getString(R.string.Audio552489_activity_title);

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }

                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }

                break;
            }
            case R.id.share:
            {
                String shareText = "";

                // Share prefers the service's now-playing text plus the source; otherwise the
                // local current item; otherwise the activity name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsSource())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AndromoHelper.getActivityName(this, activityIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;

                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;

                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            default:
            {
                processed = false;
                break;
            }
        }

        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
            {
                processed = true;
            }
        }

        return processed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Back from the write-settings screen: continue with the storage step if access is now
        // granted, or drop the pending request if not.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestItemId != -1)
                {
                    requestStoragePermissionAndSet(pendingRequestType, pendingRequestItemId);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row, the player state and the current index each time the screen leaves
        // the foreground.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Key names must match those read in onCreate. The scroll offset is saved only while the
        // info dialog is showing.
        AudioItem item = pendingTrackItem;
        if (item != null)
        {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Stops a running info fetch and drops the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Receives state changes from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored while another list plays, so this screen never shows
            // another list's state.
            if (!isCurrentPlaylistActive())
            {
                return;
            }

            String error;

            if ("com.music.NishaBanoSongs.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.music.NishaBanoSongs.extra.STATE");
                intent.getIntExtra("com.music.NishaBanoSongs.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException when it is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing already shows pause, takes the now-playing title and resets the
                    // position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // After a stop the title is cleared, unless the placeholder already shows.
                        if (statusText != null && !statusText.equals(Audio552489.this.getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    }
                    // Paused keeps the position shown and starts blinking the time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Rows redraw after every state change, so per-item indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.music.NishaBanoSongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.music.NishaBanoSongs.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String formattedTime = TimeFormatter.formatTime(seekPosition);

                    setCurrentTimeText(formattedTime);
                }
            }
            else if ("com.music.NishaBanoSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String nowPlayingText = intent.getStringExtra("com.music.NishaBanoSongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped, new text replaces only the
                // placeholder; otherwise the title is cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    setTrackTitleText(Audio552489.this.getString(R.string.no_track));
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText == null || statusText.equals(Audio552489.this.getString(R.string.no_track)))
                    {
                        setTrackTitleText(nowPlayingText);
                    }
                    else
                    {
                        setTrackTitleText("");
                    }
                }
                else
                {
                    setTrackTitleText(nowPlayingText);
                }
            }
            else if (!"com.music.NishaBanoSongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.music.NishaBanoSongs.broadcast.ERROR".equals(action))
            {
                error = intent.getStringExtra("com.music.NishaBanoSongs.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives results from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: true when the service has no list or plays
                // the old one. It decides whether the new list is pushed to the service below.
                boolean isCurrentPlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override the modes saved in the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new list and copy the position from the old.

                Playlist newPlaylist = Audio552489_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Set the indicators.

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.

                    savePlaylistFile();

                    if (isCurrentPlaylistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI.

                    updateControls();

                    // Restart the blinker as needed.

                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that produced no list falls back to rebuilding it by expansion.
                expandPlaylist();
            }
            else if ("com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new list and copy the position from the old.

                Playlist newPlaylist = Audio552489_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Set the indicators.

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the refresh animation even when no list was produced.
                stopRefreshAnimation();
            }
            else if (!"com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR with status ERROR_EXPANDING changes the screen, by stopping the
                // animation. valueOf throws on a name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.music.NishaBanoSongs.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusName != null)
                {
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.music.NishaBanoSongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.music.NishaBanoSongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date with the files and the player.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads the activity's fields from its background thread.
         */
        Audio552489 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks every item and corrects its cache record. An item marked cached whose file is
            // missing becomes uncached; DOWNLOADED becomes cached if the file exists, else NONE.
            // With the service bound it also starts QUEUED downloads when auto-download is
            // allowed, marks PLAYING or STREAMING items that are no longer current as STOPPED, and
            // mirrors the player state on the current item. It returns whether anything changed.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only media still counts, since only the existence of the file is checked.
                boolean validState = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean canAutoDownload = NetworkUtils.canAutoDownload();

                AudioItem currentItem;

                if (activity.audioService != null)
                {
                    boolean serviceMatchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (serviceMatchesPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, AudioItem.empty() becomes the
                        // current item, and serviceMatchesPlaylist is false, so no row is treated
                        // as current.
                        currentItem = AudioItem.empty();
                    }

                    int length = activity.playlist.size();

                    // isCancelled is checked on every pass, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;

                            boolean isCurrentItem = false;
                            // Matches by the file names that AudioItem.getFileName extracts,
                            // ignoring case.
                            if (currentItem != null && item.uri != null && currentItem.uri != null)
                            {
                                String itemFilename = AudioItem.getFileName(item.uri);
                                String currentItemFilename = AudioItem.getFileName(currentItem.uri);
                                isCurrentItem = itemFilename.equalsIgnoreCase(currentItemFilename);
                            }

                            if (activity.audioCacheService.isStored(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = validState && activity.isCachedFile(cacheItem.fileName);
                                    if (!hasFile)
                                    {
                                        // Marked as cached, but the file is missing.
                                        activity.audioCacheService.setCached(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean hasFile = validState && activity.isCachedFile(cacheItem.fileName);
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setCached(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                // cacheState is read from cacheItem after the updates above.
                                CacheItem.State cacheState = cacheItem.state;

                                if (canAutoDownload && cacheState == CacheItem.State.QUEUED)
                                {
                                    // Start the queued download.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) &&
                                        (!serviceMatchesPlaylist || !isCurrentItem))
                                {
                                    // The item is no longer the one being played.
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player state on the current item.
                            if (serviceMatchesPlaylist && isCurrentItem)
                            {
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; other player states leave its record as it
                                // is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.State.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached files are checked.

                    int length = activity.playlist.size();

                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.isStored(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = validState && activity.isCachedFile(cacheItem.fileName);
                                    if (!hasFile)
                                    {
                                        // Marked as cached, but the file is missing.
                                        activity.audioCacheService.setCached(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean hasFile = validState && activity.isCachedFile(cacheItem.fileName);
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setCached(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed result handed to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object isChanged)
        {
            // Redraws the list only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) isChanged;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
