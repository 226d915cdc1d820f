package com.mivorio.dev893577.app1071762;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as its own click listener for the transport buttons and as both PlaylistAdapter callbacks;
 * refreshPlaylistView passes this same instance to the adapter for all three roles.
 */
public class Audio624507 extends MivorioActivity
                            implements View.OnClickListener,
                                       PlaylistAdapter.OnTrackSelectedListener,
                                       PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; in this class it is only used by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * A value of -1 means not yet resolved; onCreate fills it from ThemeResolver, and the share
     * code uses it to look up the app name when there is no track text.
     */
    int themeIndex = -1;

    /**
     * Request codes for permission requests.
     */
    private static final int REQUEST_SET_RINGTONE     = 1;
    /**
     * Besides naming permission requests, these three values are the soundType that saveAsSound
     * and requestWriteSettings carry, and each one maps to one RingtoneManager type in the
     * switches of saveAsSound and onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM        = 3;

    /**
     * These two fields hold a sound-setting request while it waits on a confirm dialog, the system
     * permission prompt or the write-settings screen; -1 means nothing is pending, and every
     * outcome path resets both, so onActivityResult resumes only when both are still set.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex      = -1;
    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view was not found; it is
     * saved across recreation and compared with the no_track string to decide whether a new title
     * may replace it.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already showing instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Placeholder tints until applyColors runs in onCreate; primary tints active controls and
     * text, secondary tints the shuffle and repeat indicators when they are off.
     */
    private int primaryColor   = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * onStart binds the player only when both flags are false, and onStop unbinds when either is
     * true and then clears both; playTrackAt also sets bindingInProgress when it has to bind.
     */
    private boolean serviceBound      = false;
    private boolean bindingInProgress = false;
    private boolean cacheBound;

    /**
     * Assigned in onCreate from R.id.recycler; many methods call recyclerView.getAdapter() without
     * a null check, so they rely on onCreate having found it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gates for the context menu entries and the toolbar share action; the shown code never
     * changes them after these initial values, and ringtone entries additionally need
     * isPhoneCapable.
     */
    private boolean ringtoneEnabled     = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareEnabled        = false;
    private boolean shareInMenu         = false;

    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers it when null, and onStop unregisters it and sets it back to
     * null.
     */
    private LocalBroadcastManager   broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver    audioServiceReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;

    /**
     * Flipped by the blink runnable so successive ticks alternate between showing and hiding the
     * current time.
     */
    private boolean showTimeNext   = false;
    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that constructs the
     * activity; the track-info listeners post dialog work through it.
     */
    private final Handler mainHandler = new Handler();  // For enqueueing work

    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog reads them into
     * the dialog view, and onSaveInstanceState and onCreate carry them across recreation under
     * fixed bundle keys.
     */
    int      trackInfoScrollY;
    String   trackInfoTitle;
    String   trackInfoAlbum;
    String   trackInfoArtist;
    String   trackInfoYear;
    String   trackInfoShoutcast;
    String   trackInfoDescription;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onCreate also treats it as a reason
     * to load the playlist with a zero max age.
     */
    boolean  showingTrackInfo;
    /**
     * URI of the last live stream whose info lookup failed; isDifferentFromLastBad uses it to skip
     * querying that stream again, and it is volatile because a loader's onError writes it directly
     * instead of through mainHandler.
     */
    volatile String lastBadUri;

    /**
     * One-shot autoplay requests from onCreate: autoPlayTrackIndex comes from the AutoPlayTrack
     * intent extra, and the first of onServiceConnected or refreshPlaylistView that sees both a
     * playlist and the service consumes them.
     */
    private boolean autoPlayOnStart;
    private int     autoPlayTrackIndex  = -1;
    /**
     * Recorded from the default display in onCreate.
     */
    private int     lastRotation        = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh item in the options menu; progressWhenReady records a
     * showRefreshOption call made before that item existed; playlistExpandable marks a playlist
     * managed by the PlaylistManager service.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private boolean playlistExpandable;

    /**
     * Views looked up lazily by the setters below; onStop clears trackTitleView and seekBar so
     * they are found again after the activity restarts.
     */
    private ImageButton      playButton;
    private ImageButton      pauseButton;
    private SeekBar          seekBar;
    private TextView         currentTimeView;
    private TextView         totalTimeView;
    private TextView         trackTitleView;

    /**
     * Set from the LocalBinder in the two ServiceConnection callbacks; onDestroy clears
     * audioService, and most code checks both for null before use.
     */
    private AudioService      audioService;
    private AudioCacheService cacheService;

    /**
     * The activity's current playlist; onServiceConnected may replace it with the service's own
     * instance when the two are the same playlist, after which changes made here reach that shared
     * object directly.
     */
    private Playlist playlist;
    /* package */ AudioItem pendingTrackItem;
    /* package */ TrackInfoLoader trackInfoLoader;
    private AudioCacheMonitor cacheMonitor;

    /**
     * A new task starts each time the cache service connects; onStop cancels the latest one and
     * clears the field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    // Blinks the current time while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick flips currentTimeView between visible and invisible; nothing happens until
            // setCurrentTimeText has looked the view up.
            if (currentTimeView == null) {
                return;
            }

            if (showTimeNext) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            showTimeNext = !showTimeNext;
        }
    });

    /**
     * Mirrors the playback position into the seek bar and time label once a second, and
     * reschedules itself only while the service reports playing, so a pause or stop ends the loop
     * until refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPos = audioService.getCurrentPosition();
            // The service reports -1 when it has no position; that case shows 0:00.
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTimeText(TimeFormatter.format(currentPos));
            } else {
                seekBar.setProgress(currentPos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Posted on the seek bar so the next update runs on the UI thread through the
                // view's handler.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Captured in onCreateOptionsMenu when refresh stays in the menu, otherwise null;
     * showRefreshOption and hideRefreshOption expand and collapse its action view.
     */
    private MenuItem refreshItem;


    /**
     * Builds share text for one track, then wraps it in the listening_to format. With title
     * "Song", no artist, album "B" and year "2001" the inner text is "Song (B, 2001)"; with only a
     * title it is "Song"; a shareable URI is appended after a space. With no title the URI alone
     * is used, and a null item gives an empty inner text, which is still wrapped.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum  = album != null && album.length() > 0;
                boolean haveYear   = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // the first present part follows "(" directly and each later one follows ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    //
                    // Append extra info in parentheses, joined with commas.
                    //
                    result = title + " (";

                    if (haveArtist) {
                        result = result + artist;
                        if (haveAlbum) {
                            result = result + ", " + album;
                        }
                        if (haveYear) {
                            result = result + ", " + year;
                        }
                    } else if (haveAlbum) {
                        result = result + album;
                        if (haveYear) {
                            result = result + ", " + year;
                        }
                    } else if (haveYear) {
                        result = result + year;
                    }

                    result = result + ")";
                } else {
                    result = title;
                }

                // Only reached when the title is non-empty, so the URI always follows a space
                // here.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                // Without a title the URI is used as is, without the shareable check used in the
                // titled branch.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Records the request, then checks the storage write permission. When it is missing, either a
     * confirm dialog explains it first or the system prompt is shown at once, and the answer
     * reaches onRequestPermissionsResult with soundType as the request code. When it is already
     * granted, the type is mapped to a RingtoneManager type, the work starts at once and the
     * pending fields are cleared.
     */
    private void saveAsSound(int soundType, int itemIndex) {
        permissionRequestCode = soundType;
        pendingItemIndex      = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has refused once without choosing not to be asked again; the
            // request then goes through showConfirmDialog first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Have user confirm the permission request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // Confirmed.
                                              ActivityCompat.requestPermissions(Audio624507.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      permissionRequestCode);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              // Denied or other.
                                              permissionRequestCode = -1;
                                              pendingItemIndex      = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          permissionRequestCode = -1;
                                          pendingItemIndex      = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            // The pending fields stay set so onRequestPermissionsResult knows which track and
            // sound type to apply.
            return;
        }

        // Permission has already been granted
        switch (soundType) {
        case REQUEST_SET_RINGTONE:
            setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_SET_NOTIFICATION:
            setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_SET_ALARM:
            setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        permissionRequestCode = -1;
        pendingItemIndex      = -1;
    }

    /**
     * Each known request code re-checks the first grant result; an empty grantResults array, as
     * when the request is interrupted, counts as a refusal. The track index comes from
     * pendingItemIndex stored earlier, and the pending state is cleared on every path, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        pendingItemIndex      = -1;
    }

    /**
     * Asks Audio624507_PlaylistManager to load the playlist JSON file, passing the maximum
     * acceptable age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.action.LOAD",
                                       null, this, Audio624507_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.FILENAME",
                            "Audio624507_playlist.json");
        loadIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from the track-info listeners. It clears the loader fields at once so the progress
     * dialog's cancel listener finds nothing to cancel, and posts the dialog work to mainHandler
     * so it runs on that handler's thread whichever thread the listener calls from.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);

                    String shoutcastText;
                    // ShoutcastStatus.none() is compared by reference as the no-data marker, so
                    // only a real status object adds stream details.
                    if (status != null && status != ShoutcastStatus.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With stream data the title gains the current song after a blank line,
                        // for example "Radio" then two line breaks then "Artist - Song".
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline first, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        shoutcastText = getString(status.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                          status.currentListeners, status.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                          status.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                          status.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                          status.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // three sections for every newly loaded track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // onPrepareDialog copies the fields set above into the dialog view each time
                    // it is shown.
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them
     * and hand other ids to the superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_LOAD_PROGRESS_DIALOG = 3;


    /**
     * SHUFFLE keeps whatever drawable is set and tints it primary; every other mode resets the
     * shuffle drawable and tints it secondary. It returns quietly when the indicator is not in the
     * layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleController = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleController == null) return;

        switch (mode) {
        case SEQUENTIAL:
            shuffleController.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleController.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleController.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleController.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleController.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist first and shuffles it, so its order exists
     * before the service copy is updated. For SHUFFLE the service's playlist takes a copy of that
     * order when the service has no items or the sizes agree (5 and 5 copy, 5 and 7 do not), so
     * both show the same sequence; otherwise it shuffles on its own. Then the icon, stored
     * preference and optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Playlist is updated first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist =  audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Following playlist order if possible.
                boolean matchesOrder = false;
                if (playlist != null &&
                    playlist.order != null) {
                    if (servicePlaylist.items == null ||
                        servicePlaylist.items.size() == 0 ||
                        playlist.order.size() == servicePlaylist.items.size()) {
                        // Copy order to service.
                        servicePlaylist.order = new ArrayList<>(playlist.order);
                        matchesOrder = true;
                    }
                }
                if (!matchesOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; loadShuffleMode reads it back with valueOf, which
                // throws for a name that no longer matches a constant.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted primary, while
     * OFF and any other value use the plain repeat drawable tinted secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatController = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatController == null) return;

        switch (mode) {
        case OFF:
            repeatController.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatController.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatController.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

            repeatController.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatController.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatController.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatController.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatController.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatController.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the activity's playlist field, then
     * updates the icon, stores the enum name and shows the message; the options menu passes null,
     * so it changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, so each caller switches on the button id, while back
     * or a tap outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesNoHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoHandler)
                .setNegativeButton(android.R.string.cancel, yesNoHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * The argument counts only when the service is playing this activity's playlist. true shows
     * pause and hides play, false does the opposite, so when both buttons exist exactly one of
     * them is visible.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        enabled = enabled && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connects the controller to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the LocalBinder, refreshes the player UI and resumes the pause
        // blink. It then reconciles playlists: an empty service receives this playlist; when the
        // service already holds the same playlist the activity adopts the service's instance and
        // points the adapter at it; a different non-empty service playlist is left alone. Finally
        // one pending autoplay request is consumed, the explicit track index taking precedence
        // over autoPlayOnStart.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-advance is switched off and its counter reset whenever a playlist is handed
                // over, the same steps playTrackAt takes before playing.
                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    // Service does not have a playlist, give it ours.
                    audioService.setPlaylist(sharedPlaylist);
                    audioService.autoAdvanceCount = 0;
                    audioService.setAutoAdvance(false);
                } else {
                    if (sharedPlaylist.isSameAs(servicePlaylist)) {
                        // Playlist unchanged, so dispense with extra copy.
                        playlist = servicePlaylist;
                        audioService.autoAdvanceCount = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter =
                                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay runs only inside the playlist check above, so a connection that arrives
                // before a playlist exists leaves the requests for refreshPlaylistView.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // Icons are refreshed even without a playlist, from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connects the controller to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file: when another file is open it is saved
        // before the switch, and when no map is loaded yet the file is loaded directly. It then
        // asks AudioCacheLoader to merge and delete the older per-activity cache file unless the
        // service has marked it not found or it is already the current file, and finally starts a
        // PlaylistCacheSyncTask.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            AudioCacheService service = cacheService;
            // Switches the service to the shared cache file. Another open cache file is saved
            // before the shared one is loaded in its place.
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                if (service.cacheMap != null) {
                    if (!cacheName.equals(service.currentFile)) {
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.switchCache(cacheName, true);
                        } else {
                            service.saveCache(service.currentFile);
                            service.switchCache(cacheName, false);
                        }
                    }
                } else {
                    service.switchCache(cacheName, false);
                }
            }

            AudioCacheService mergeService = cacheService;
            String legacyCacheName = "Audio624507_cache.dat";
            if (legacyCacheName.length() > 0
                    && !AudioCacheService.isMarkedNotFound(mergeService, legacyCacheName)
                    && !legacyCacheName.equals(mergeService.currentFile)) {
                Intent mergeIntent = new Intent(mergeService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.mivorio.dev893577.app1071762.extra.FILENAME", legacyCacheName);
                mergeIntent.putExtra("com.mivorio.dev893577.app1071762.extra.MERGE_AND_DELETE", true);
                mergeService.startService(mergeIntent);
            }

            // The task reads activity fields directly, so it is given this activity before
            // execute.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio624507.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };


    /**
     * On a background thread, checks each playlist track's cache entry against the files on
     * external storage and against what the service is doing, and returns Boolean true when any
     * entry was changed so onPostExecute can redraw the list. The raw AsyncTask type is why the
     * result travels as Object.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio624507 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only card counts as mounted because only file existence is checked.
                boolean cardMounted = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean networkAvailable = ConnectivityCheck.isAvailable();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the empty item keeps itemPlaying
                    // false for every track.
                    boolean playingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Queued, playing, etc. cache items may need their state
                    // updated, and a file may have been deleted by the user.
                    int size = activity.playlist.size();
                    // isCancelled is checked on each pass so the cancel from onStop stops the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        boolean itemPlaying = false;
                        // Tracks are matched to the playing item by normalized URI, ignoring case.
                        if (playingItem != null && audioItem.uri != null &&
                                playingItem.uri != null) {
                            itemPlaying = AudioItem.normalizeUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                        }

                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded entry whose file or card is gone is unpinned; an entry
                            // still marked DOWNLOADED is pinned when its file exists and otherwise
                            // reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(cardMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cardMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    // Revert to "not cached" state
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                result = true;
                            }

                            CacheItem.Status status = cacheItem.status;

                            // With the network up, a QUEUED entry is requested again, but only for
                            // cacheable tracks that are not live streams.
                            if (networkAvailable &&
                                    status == CacheItem.Status.QUEUED) {
                                // Just enqueue it again
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                       status == CacheItem.Status.STREAMING) &&
                                        (!playingThisPlaylist ||
                                        !itemPlaying)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // Update status for currently playing track
                        if (playingThisPlaylist && itemPlaying) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.Status.STREAMING
                                                : CacheItem.Status.PLAYING);
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // No AudioService available: only the downloaded state
                    // of each track is checked.
                    int size = activity.playlist.size();
                    // Without a service only the downloaded state is reconciled; every cached
                    // entry that reaches the bottom of the loop counts as a change.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.uri;

                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cardMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Card mounted and file exists - leave it alone.
                                    continue;
                                }
                                activity.cacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cardMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    // Revert to "not cached" state
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled sync leaves
         * the list as it is.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground.
            boolean doUpdate = (Boolean)result;

            if (!isCancelled() && doUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // AudioServiceReceiver - Receives notifications from the AudioService.
    // ------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * events for another playlist never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev893577.app1071762.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.STATE");
                intent.getIntExtra("com.mivorio.dev893577.app1071762.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown state name, so the service must always
                // send one of the State names.
                switch (AudioService.State.valueOf(stateName)) {
                // Preparing shows the pause button and resets progress to 0:00 before the track
                // has a position.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    // Reset progress
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    break;
                // Paused keeps the position on screen and starts the current-time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                // Stopped resets progress and clears any title other than the no_track
                // placeholder, an error message included.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Runs after every state change so each row can redraw its playback indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update all items
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev893577.app1071762.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev893577.app1071762.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev893577.app1071762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a non-empty text that arrives while the service is
                // stopped shows nothing when the title already holds other text.
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev893577.app1071762.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                           statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev893577.app1071762.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.mivorio.dev893577.app1071762.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorStatus = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.ERROR_MESSAGE");

                if (errorStatus != null) {
                    setTrackTitle(errorStatus);
                }
            }
        }
    }/* AudioServiceReceiver */


    // ------------------------------------------------------------------------
    // AudioCacheServiceReceiver - Receives notifications from the AudioCacheService.
    // ------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }/* AudioCacheServiceReceiver */


    // ------------------------------------------------------------------------
    // SetRingtoneReceiver - Receives notifications from the SetRingtoneService.
    // ------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if ("com.mivorio.dev893577.app1071762.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev893577.app1071762.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }/* SetRingtoneReceiver */


    // ------------------------------------------------------------------------
    // PlaylistManagerReceiver - Receives broadcast notifications from the PlaylistManager service.
    // ------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles PlaylistManager results. Load and expand replace the activity's playlist with
         * the manager's current one, put back the stored repeat and shuffle modes, reconcile with
         * the service and rebuild the list; load also writes the playlist back, and expand ends
         * the refresh progress. A failed load falls back to expanding, and an expansion error only
         * ends the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                Playlist listLoaded = null;
                boolean doAutoplay = false;
                // Decided before the playlist is replaced: the new list goes to the service only
                // when the service has none or held the list being replaced. It also needs
                // audioService non-null, which is why the later setPlaylist call is reached only
                // with a bound service.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        doAutoplay = true;
                    }
                }
                // Read before replacing the playlist so the stored modes override whatever the
                // loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list comes from static state in Audio624507_PlaylistManager, not from the
                // intent.
                listLoaded = Audio624507_PlaylistManager.getCurrentPlaylist();
                if (listLoaded != null) {
                    playlist = listLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Copy of playlist without service state will be
                    // written to the playlist file.
                    savePlaylist();
                    if (doAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.autoAdvanceCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Load failed.
                expandPlaylist();
            } else if ("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except nothing is saved here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean doAutoplay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        doAutoplay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedList = Audio624507_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (doAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.autoAdvanceCount = 0;
                    }
                }

                // Runs whether or not a list came back, so the refresh progress always ends once
                // expansion reports back.
                hideRefreshOption();
            } else if ("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once saved.
            } else if ("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Enum.valueOf throws for a status name that is not a PlaylistManagerStatus
                // constant.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev893577.app1071762.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshOption();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    } /* PlaylistManagerReceiver */


    // ------------------------------------------------------------------------
    // Configuration.
    // ------------------------------------------------------------------------

    // Preferences
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both are stored in the file returned by getPrefs as enum names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Always yields "audio_event": "Audio" lower-cased, then "_event" appended.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio624507_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Read from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the "material" argument.
        boolean parentReachable =
                helper.isParentReachable(this,
                        "material");
        return parentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. The result code is not
     * used; canWriteSettings is queried again, and a still-pending request goes back through
     * saveAsSound, which next checks the storage permission. Every result is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:    // MANAGE_WRITE_SETTINGS permission request
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    saveAsSound(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex      = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play, pause and stop need a bound service, and play first hands
     * this playlist to the service. Previous and next go through the service only while it plays
     * this playlist; otherwise they just move the activity's playlist cursor and redraw. Shuffle
     * toggles and repeat cycles, both with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.autoAdvanceCount = 0;

                // The action string and class come from the bound service itself, and the command
                // goes through startService.
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                // The track index is the playlist cursor, or 0 without a playlist.
                playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // When the service is not playing this playlist, only the highlighted row moves and
        // nothing starts playing.
        case R.id.prev:
            // Go to previous track in playlist
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:
            // Go to next track in playlist
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                                               null,
                                               this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    // The manual advance mode is passed for a button press.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        // Any mode other than SEQUENTIAL counts as on, so pressing the button turns shuffle off.
        case R.id.indicator_shuffle:
            // Toggle shuffle mode
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            break;
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        case R.id.indicator_repeat:
            // Cycle repeat mode
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
            case OFF:
                rm = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(rm,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                rm = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(rm,
                              getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                rm = Playlist.RepeatMode.OFF;
                setRepeatMode(rm,
                              getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // A negative position, which the adapter can report for a row that is no longer bound, is
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position;
        // onContextItemSelected switches on the group and uses the item id as the track index. An
        // invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs telephony as well as the flag; notification and alarm do not.
            boolean useRingtone = ringtoneEnabled && isPhoneCapable();
            if (useRingtone) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addCacheAndPlaybackEntries(menu, position, audioItem);
            }
        }
    }

    /**
     * The entries of groups 11 to 19, each only where its case in onContextItemSelected would act
     * on the row: downloads for a cacheable track not yet stored or under way, cancel while queued
     * or downloading, delete once stored, and the playback entries by the service's state when the
     * row is its current track (rewind also for a cached track).
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, int position, AudioItem audioItem) {
        // An uncached track keeps status NONE and stored false, so it can only get download, play
        // and rewind-free entries.
        CacheItem.Status status = CacheItem.Status.NONE;
        boolean cached = cacheService != null && cacheService.isCached(audioItem.uri);
        boolean stored = false;
        if (cached) {
            status = cacheService.getItem(audioItem.uri).status;
            stored = cacheService.isStored(audioItem.uri);
        }
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        // Example: a cacheable, non-live track that is QUEUED gets cancel (13) but not the
        // download entries (11 and 12).
        if (audioItem.isCacheable() && !audioItem.type.isLiveStream() && !stored && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }

        // playlist is non-null here because onTrackContextMenu checked it before calling.
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        // Resume for the paused current row, play for any row that is not current or not playing,
        // so a row that is currently playing gets neither.
        if (current && audioService.isPaused()) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!current || !audioService.isPlaying()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind seeks the current track; for a cached one it also resets its stored position.
        if ((current && !audioService.isStopped()) || cached) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (stored) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Returns true for every recognised group, even when a disabled flag makes it do nothing;
     * unknown groups and items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;

        int itemId = item.getItemId();

        // An item id of -1 means the item is not from a track context menu.
        if (itemId != -1) {
            switch (item.getGroupId()) {
            case 1:
                result = true;
                // On Android 6 and later the write-settings grant comes first; saveAsSound then
                // handles the storage permission, while requestWriteSettings routes through the
                // settings screen and onActivityResult code 50.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                result = true;
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(REQUEST_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                result = true;
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(REQUEST_SET_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, itemId);
                    }
                }
                break;
            case 4:
                result = true;
                if (!shareEnabled) {
                    break;
                }

                // When the text is empty, the fallback is the listening_to format around the app
                // name.
                String textToShare = "";
                AudioItem trackInfo = null;
                if (playlist != null) {
                    trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        textToShare = getNowPlayingText(trackInfo);
                        if (textToShare.length() == 0) {
                            String appName = ThemeResolver.getAppName(this, themeIndex);
                            textToShare = getString(R.string.listening_to, appName);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // The share chooser opens only for a found track; the error toasts above cover the
                // other cases.
                if (trackInfo != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    startActivity(shareIntent);
                }
                break;
            // Only the track is stored here; onPrepareDialog for the progress dialog starts the
            // lookup that fills the info dialog.
            case 6: // TrackInfo
                result = true;
                if (playlist != null) {
                    trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        pendingTrackItem = trackInfo;
                        showDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                    }
                }
                break;
            // Builds a play command for AudioService carrying the track index, playlist id,
            // manager prefix, optional title and a PendingIntent that can reload the playlist
            // file, then wraps it in a PendingIntent that the cache service fires after the
            // download. Each PendingIntent gets a fresh request code because PendingIntents that
            // differ only in extras would otherwise match an existing one.
            case 11:    // Download and play
                result = true;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int playIntentRequest = IdGenerator.nextId();

                        Playlist listForDownload = playlist;
                        Intent playIntent =
                                new Intent("com.mivorio.dev893577.app1071762.audio.action.PLAY", null,
                                           this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.TRACK_INDEX",
                                            itemId);
                        playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.PLAYER_TYPE",
                                            0);
                        if (listForDownload != null) {
                            playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.PLAYLIST_ID",
                                                listForDownload.id);
                        }
                        playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio624507_PlaylistManager.getPackagePrefix());
                        String title = trackItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.TITLE", title);
                        }
                        // Parameters used to reload playlist, if necessary.
                        Intent playlistLoadIntent =
                                Audio624507_PlaylistManager.createLoadIntent(this, "Audio624507_playlist.json");
                        PendingIntent playlistLoadPendingIntent =
                                PendingIntent.getService(this,
                                                         IdGenerator.nextId(),
                                                         playlistLoadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev893577.app1071762.extra.PLAYLIST_LOAD_INTENT",
                                            playlistLoadPendingIntent);

                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this,
                                                         playIntentRequest,
                                                         playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise AudioCacheService is started with the DOWNLOAD action,
                        // autoplay on and the pending play intent.
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri,
                                             false, true, pendingPlayIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev893577.app1071762.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   this.getApplicationContext(),
                                                   AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI",
                                                       trackItem.uri);
                                // Autoplay track after downloading.
                                serviceIntent.putExtra("com.mivorio.dev893577.app1071762.extra.AUTOPLAY", true);
                                // Pending intent to play track after downloading.
                                serviceIntent.putExtra("com.mivorio.dev893577.app1071762.extra.AUTOPLAY_INTENT",
                                                       pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:    // Download
                result = true;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Same checks as download-and-play, but autoplay is off and no play intent is
                    // built.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent =
                                    new Intent("com.mivorio.dev893577.app1071762.AudioCache.action.DOWNLOAD",
                                               null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI",
                                                   trackItem.uri);
                            // Do not autoplay track after downloading.
                            serviceIntent.putExtra("com.mivorio.dev893577.app1071762.extra.AUTOPLAY",
                                                   false);
                            startService(serviceIntent);
                        } else {
                            cacheService.requestDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:    // Cancel download
                result = true;
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        // The status is read again from the cache map because the menu may be
                        // older than the download, and the cancel is sent only while the entry is
                        // still QUEUED or DOWNLOADING.
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent =
                                        new Intent("com.mivorio.dev893577.app1071762.FileDownloader.action.CANCEL",
                                                   null,
                                                   service.getApplicationContext(),
                                                   FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI", uri);
                                // The cancel intent carries the URI, the current time and the
                                // service's current cache file name.
                                cancelIntent.putExtra("com.mivorio.dev893577.app1071762.extra.TIMESTAMP",
                                                      System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev893577.app1071762.extra.AUDIO_CACHE_FILENAME",
                                                      service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Play and resume both restart through playTrackAt for the chosen row.
            case 14:    // PLAY etc. menu items
            case 15:
                result = true;
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // PAUSE menu item
                result = true;
                // Acts only when the row is the service's current track of this playlist; any
                // other row is ignored.
                if (audioService != null && playlist != null) {
                    boolean serviceContainsItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        serviceContainsItem = true;
                    }
                    if (serviceContainsItem) {
                        // Prevent immediate auto-replay.
                        audioService.autoAdvanceCount = 0;
                        audioService.setAutoAdvance(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:    // STOP menu item
                result = true;
                if (audioService != null && playlist != null) {
                    boolean serviceContainsItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        serviceContainsItem = true;
                    }
                    if (serviceContainsItem) {
                        // Prevent immediate auto-replay.
                        audioService.autoAdvanceCount = 0;
                        audioService.setAutoAdvance(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the service's current track it seeks to 0 and sets the cache item order to 0;
            // for any other row with a bound cache service only the order is reset. Either way the
            // rows redraw.
            case 18:    // Rewind to start menu item
                result = true;
                if (audioService != null && playlist != null) {
                    boolean serviceContainsItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        serviceContainsItem = true;
                    }
                    if (serviceContainsItem) {
                        audioService.autoAdvanceCount = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemOrder(playlist.getItemUri(itemId), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemOrder(playlist.getItemUri(itemId), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    // Delete download
                result = true;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Without a bound cache service the delete goes to AudioCacheService as a
                        // DELETE intent carrying the URI.
                        if (cacheService == null) {
                            Intent serviceIntent =
                                    new Intent("com.mivorio.dev893577.app1071762.AudioCache.action.DELETE",
                                               null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI",
                                                   trackItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCached(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        return result || super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved state, decides on autoplay and obtains the playlist,
        // either by asking the manager service or by building it here from resources, then sets
        // the volume stream, loads the ad and applies colours.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624507_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        //
        // Set up recycler view
        //

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must provide R.id.recycler; later code uses this field without null checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeResolver.getThemeIndex(this);
        }

        boolean trackInfoPending = false;

        // A saved pending track means a lookup was under way, so it is treated like an open info
        // dialog, and the playlist loads with a zero max age.
        if (savedInstanceState != null) {
            trackInfoPending      = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo      = trackInfoPending;
            lastBadUri            = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem      = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY      = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText            = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady     = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction     = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent contentIntent = getIntent();

        boolean fromNotification = false;
        if (contentIntent != null) {
            // AutoPlayTrack defaults to -1 (none); a launch from the notification suppresses
            // autoplay, as does any restored state.
            autoPlayTrackIndex = contentIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = contentIntent.getBooleanExtra("fromNotification", false);
        }

        // If not restoring from saved state, start playback automatically.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded through the service with a
        // one-day age limit, or 0 when track info is being restored; otherwise the playlist is
        // built right here.
        if (!Audio624507_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload when track info is being restored, otherwise use a 24-hour cache.
                loadPlaylist(
                    !showingTrackInfo && !trackInfoPending
                    ? DateUtils.DAY_IN_MILLIS
                    : 0L
                );
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio624507/playlist_1071762_893577_624507";
                expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio624507_track_files);
                String[] titles = resources.getStringArray(R.array.Audio624507_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio624507_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio624507_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;
                expandTracks:
                {
                    // The four arrays are parallel; if any length differs, items stays null.
                    // Example: three files, three titles, two descriptions, three types gives no
                    // items. TrackType.valueOf throws for an unknown type string.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                // Leaving the labelled block skips the timestamp and the FINISHED
                                // state.
                                break expandTracks;
                            }
                            String file = files[i];
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = trackType;
                            AudioItem audioItem = builder.build();
                            expander.items.add(audioItem);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.FINISHED;
                }
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy the playlist arrives later by broadcast; a fresh start
            // only recomputes whether it is expandable, and an expansion in progress shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio624507_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Ads
        //
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad, AdSettings.AdPlacement.DEFAULT);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display       display       = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors resolve the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds each dialog once until removeDialog discards it. The info dialog keeps its inflated
     * view in trackInfoView for onPrepareDialog, and OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running loader and removes the dialog so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_LOAD_PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible toolbar action only when shareInMenu is set; otherwise
        // the item is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction; a showRefreshOption call made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshOption();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.DEFAULT);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled so its listener does not post dialog work for a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options actions: refresh stores the scroll position and re-expands the playlist, stop goes
     * to the service, shuffle and repeat entries set the mode without a toast, and share builds
     * text from the playing track or the selected one. Shuffle entries leave handled false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            boolean showToast = true;
            if (showToast) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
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
        case R.id.share:
            String textToShare = "";
            // A prepared service gives the playing track's title and URI; otherwise the playlist's
            // current item is used, and the app name is the last fallback.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    textToShare = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (textToShare.length() > 0) {
                        textToShare = textToShare + " ";
                    }
                    textToShare = textToShare + audioItem.uri;
                }
            } else if (playlist != null) {
                int itemId = playlist.getCurrentIndex();
                if (itemId != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    textToShare = getNowPlayingText(currentItem);
                }
            }
            if (textToShare.length() == 0) {
                String appName = ThemeResolver.getAppName(this, themeIndex);
                textToShare = getString(R.string.listening_to, appName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position every time the activity leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills title, artist, album, year, stream
     * data and description, showing each section's heading, divider and text only when its field
     * is non-empty. For the progress dialog it starts the lookup suited to the track.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title shows the track_has_no_title text instead.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHdg = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHdg != null) {
                            artistHdg.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHdg != null) {
                            artistHdg.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHdg = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHdg != null) {
                            albumHdg.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHdg != null) {
                            albumHdg.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHdg = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHdg != null) {
                            yearHdg.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHdg != null) {
                            yearHdg.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View scHdg = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHdg != null) {
                            scHdg.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHdg != null) {
                            scHdg.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }
                    View descHdg = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHdg != null) {
                            descHdg.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out; scrolling before layout would use the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHdg != null) {
                            descHdg.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_LOAD_PROGRESS_DIALOG:
                // With no pending track, as after restoring a finished lookup, the dialog is
                // removed through a post rather than from inside this callback.
                final AudioItem item = pendingTrackItem;

                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                                             }
                                         }
                        );
                    }
                } else {
                    // A live stream whose URI failed last time skips the network query and shows
                    // its info without stream data.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoLoader.TrackInfoListener listener =
                                    new TrackInfoLoader.TrackInfoListener() {
                                        @Override
                                        public void setTrackInfo(AudioItem trackItem,
                                                                 ShoutcastStatus status) {
                                            showTrackInfo(item, status);
                                        }

                                        @Override
                                        public void onError(AudioItem trackItem,
                                                            Throwable error) {
                                            // A failure clears the loader fields, removes the
                                            // progress dialog and remembers the stream so it is
                                            // not queried again.
                                            if (error != null) {
                                                error.printStackTrace();
                                            }

                                            trackInfoLoader = null;
                                            pendingTrackItem = null;
                                            if (mainHandler != null) {
                                                mainHandler.post(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                                                                     }
                                                                 }
                                                );
                                            }
                                            // Remember the failing stream so it is not queried again.
                                            lastBadUri = trackItem.uri;
                                        }
                                    };
                            ShoutcastTrackInfoTask shoutcastInfoTask = new ShoutcastTrackInfoTask(listener);
                            trackInfoLoader = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastStatus.none());
                        }
                    } else {

                        pendingTrackItem = item;
                        TrackInfoLoader.TrackInfoListener listener =
                                new TrackInfoLoader.TrackInfoListener() {
                                    @Override
                                    public void setTrackInfo(AudioItem trackItem,
                                                             ShoutcastStatus status) {
                                        showTrackInfo(item, status);
                                    }

                                    @Override
                                    public void onError(AudioItem trackItem,
                                                        Throwable error) {
                                        if (error != null) {
                                            error.printStackTrace();
                                        }

                                        trackInfoLoader = null;
                                        pendingTrackItem = null;

                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                                                                 }
                                                             }
                                            );
                                        }
                                    }
                                };

                        // Asset tracks are read through an asset file descriptor; a missing asset
                        // ends the lookup the same way as a loader error.
                        if (item.isAsset()) {
                            LocalTrackInfoTask localInfoLoader = new LocalTrackInfoTask(listener);
                            trackInfoLoader = localInfoLoader;
                            try {
                                String pathToFile = item.uri;

                                String folderPath = playlist.folder;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an
                                // empty folder opens "a.mp3".
                                if (folderPath != null && !"".equals(folderPath)) {
                                    pathToFile = folderPath + "/" + pathToFile;
                                }

                                localInfoLoader.execute(getAssets().openFd(pathToFile));
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             removeDialog(TRACK_INFO_LOAD_PROGRESS_DIALOG);
                                                         }
                                                     }
                                    );
                                }
                            }
                        } else {
                            // Any other track is queried by URI through the remote loader.
                            RemoteTrackInfoTask remoteInfoLoader = new RemoteTrackInfoTask(listener);
                            trackInfoLoader = remoteInfoLoader;
                            remoteInfoLoader.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode; any non-SEQUENTIAL mode
        // checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItemChecked;

                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemChecked = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItemChecked = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItemChecked != null) {
                    menuItemChecked.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                // OFF and any unlisted repeat mode check the off entry.
                int menuResId = R.id.repeat_mode_off;
                switch (rm) {
                case ONE_TRACK:
                    menuResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuResId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem menuItemChecked = repeatMenu.findItem(menuResId);
                if (menuItemChecked != null) {
                    menuItemChecked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for an expandable playlist: an EXPANDED manager status re-runs the expansion, a
        // SAVED status reloads the file with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistManagerStatus status = Audio624507_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys must match the reads in onCreate. The scroll offset is captured only while the
     * info dialog is showing, so other saves keep the last captured value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the player with a START intent when neither bound nor binding, binds the cache
        // service on every start, registers the three receivers and resets or refreshes the player
        // UI, which stays in its reset state until the service connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent playerStartIntent =
                    new Intent("com.mivorio.dev893577.app1071762.audio.action.START", null,
                               this, AudioService.class);
            playerStartIntent.putExtra("com.mivorio.dev893577.app1071762.extra.PLAYER_TYPE", 0);
            bindService(playerStartIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; onStop releases it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // AudioService
            IntentFilter broadcastIntentFilter =
                    new IntentFilter("com.mivorio.dev893577.app1071762.broadcast.STATE_CHANGED");
            broadcastIntentFilter.addAction("com.mivorio.dev893577.app1071762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction("com.mivorio.dev893577.app1071762.broadcast.POSITION_CHANGED");
            broadcastIntentFilter.addAction("com.mivorio.dev893577.app1071762.broadcast.TRACK_CHANGED");
            broadcastIntentFilter.addAction("com.mivorio.dev893577.app1071762.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // SetRingtoneService
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.mivorio.dev893577.app1071762.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev893577.app1071762.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // PlaylistManager
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerIntentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Re-finds the seek bar. With the service playing this playlist and prepared, it sets the
     * range to the track duration, the position and both time labels, restarts the progress loop
     * while playing and installs a seek listener. Otherwise it disables the bar, zeroes the times,
     * shows no_track, stops the blink and redraws the rows. Nothing happens when the layout has no
     * seek bar.
     */
    private void refreshPlayerUi() {
        // If player is starting up or completing play, just reset UI.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is rewritten only when no real text is shown yet, so a message set
                    // by a receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    {
                        // A duration of -1 shows 0:00.
                        int totalTime = audioService.getDuration();
                        String totalTimeText;
                        if (totalTime != -1) {
                            totalTimeText = TimeFormatter.format(totalTime);
                        } else {
                            totalTimeText = "0:00";
                        }
                        setTotalTimeText(totalTimeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls made by the code arrive with fromUser false and are
                        // ignored; only drags seek, and only when the service plays this playlist.
                        if (!fromUser || audioService == null) {
                            return;
                        }

                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update all items
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters the receivers and drops cached views
        // that onStart will look up again.
        super.onStop();

        if (playlistExpandable && !Audio624507_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshOption();
    }

    /**
     * -1 means resolve the primary colour from the toolbar theme; since -1 is also 0xFFFFFFFF, an
     * opaque white override takes the theme path too. The secondary colour is derived from the
     * primary through the same theme, or equals it when no toolbar theme is set. Then every
     * control is tinted.
     */
    private void applyColors(int primaryColorOverride) {
        if (primaryColorOverride == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColorOverride = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = primaryColorOverride;
            }
        } else {
            primaryColor = primaryColorOverride;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor) {
        // -1 means no swatch colour, so the bar keeps its background; the secondaryColor argument
        // becomes the primary override for applyColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6 apps are not required to hold this grant at runtime, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the request, asks for confirmation, and on OK opens the system write-settings screen
     * for this app's package with request code 50, which onActivityResult handles; refusal or
     * cancel clears the pending state.
     */
    private void requestWriteSettings(final int soundType, int itemIndex) {
        permissionRequestCode = soundType;
        pendingItemIndex      = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Confirmed.
                            {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev893577.app1071762"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Denied or other.
                                permissionRequestCode = -1;
                                pendingItemIndex      = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex      = -1;
                    }
                });
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for a ringtone, with a toast and early return for the first that fails. Then it
     * starts SetRingtoneService with the track, the playlist folder and the sound type.
     */
    private void setTrackAsRingtone(final int itemId, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtone = new Intent(this, SetRingtoneService.class);
        setRingtone.putExtra("com.mivorio.dev893577.app1071762.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtone.putExtra("com.mivorio.dev893577.app1071762.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtone.putExtra("com.mivorio.dev893577.app1071762.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtone);
    }

    private void resetTimeBlink() {
        if (blinker != null) {
            // Only when the time view has been found: the blink stops and the view is forced
            // visible, so a stop during a hidden tick does not leave it blank.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            // The running flag keeps a second call from posting another blink chain; the first
            // tick comes after one interval.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text survives even if the view is missing and can
        // be saved and reapplied.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, then needs both a row item from the adapter and a service. It
     * hands the playlist to the service with auto-advance off, sends the play command and forgets
     * the title view. When not bound it binds with the same intent and returns, leaving the UI
     * refresh to onServiceConnected.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.autoAdvanceCount = 0;
            audioService.setAutoAdvance(false);

            Intent playTrack = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            playTrack.putExtra("com.mivorio.dev893577.app1071762.extra.TRACK_INDEX", pos);
            startService(playTrack);

            trackTitleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playTrack, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Creates the adapter or gives the existing one the new playlist, restores the scroll
     * position, then consumes a pending autoplay request. The requested index plays only when the
     * service is stopped, or paused on another playlist: && binds tighter than ||, so a service
     * paused on this same playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is cleared even when nothing played, so it is used at most once.
                autoPlayTrackIndex = -1;
            } else {
                // With no pending request the method returns before clearing autoPlayOnStart.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds the shuffle and repeat keys.
        SharedPreferences prefs =
                            getSharedPreferences("com.mivorio.dev893577.app1071762.AudioActivity",
                                                 Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The default is SEQUENTIAL when nothing is stored, so the result is null only when no
     * preferences object is returned; a stored name that no longer matches a constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE,
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Stored preferences win; the playlist, the service and finally SEQUENTIAL are used only when
     * loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same rules as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE,
                                    Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Stored preferences win; the playlist, the service and finally OFF are used only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    // ------------------------------------------------------------------------
    // Toast helper function
    // ------------------------------------------------------------------------

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True only with both a service and a playlist, and when the service's playlist isSameAs this
     * one; most UI updates use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's own preferences, the first row
     * when none is stored.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 for an empty or partly visible list stored as 0,
     * together with the playlist state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A read-only card does not count as mounted here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with an empty name; otherwise the file must exist in the
     * service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as phone capable; only PHONE_TYPE_NONE does
        // not.
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null URI is never treated as different, so it is never queried.
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it leaves a request in
     * progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshOption() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshOption() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu item, so a deferred request cannot come back later.
        progressWhenReady = false;
    }

    /**
     * Seeds the manager's current playlist with an empty one carrying the name, modes and id, then
     * asks the manager service to fill it from the four track arrays and save the result to the
     * JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress is
     * shown meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio624507_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio624507/playlist_1071762_893577_624507";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio624507_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.FILES_RES_ID",
                                                          R.array.Audio624507_track_files);
        expandIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.TITLES_RES_ID",
                                                          R.array.Audio624507_track_titles);
        expandIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                          R.array.Audio624507_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                          R.array.Audio624507_track_types);

        expandIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.FILENAME",
                                                          "Audio624507_playlist.json");
        expandIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshOption();
    }

    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.action.SAVE", null,
                           this,
                           Audio624507_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev893577.app1071762.PlaylistManager.extra.FILENAME",
                            "Audio624507_playlist.json");
        // The manager saves its static current playlist, so it must be set before the SAVE request
        // starts.
        Audio624507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the given playlist to the AudioService. When it differs from the
     * service's playlist, the service's current track is located in it so
     * playback position and player state carry over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to playlist first, so current below is usually
        // newPlaylist itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                Playlist current = playlist;
                boolean unchanged = true;
                // The comparison uses the activity's playlist: the same object, or equal name, id,
                // update mode, folder, modes, timestamp, source, items and order, counts as
                // unchanged and skips the index search.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.order, current.order)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // A changed playlist that is not the same playlist as the service's ends the
                    // method without handing it to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when that position holds the item being played;
                    // otherwise the item is searched by equality and then by URI ignoring case.
                    // Example: after a reload the item at index 2 moved to 4, so equality finds 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the same item first, then for the same URI.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the right playing or paused marker.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.autoAdvanceCount = 0;
        }
    }

}/* Audio624507 */
