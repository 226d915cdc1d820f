/*
 * Runs playlist work on a background worker: loading a saved playlist from a file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each request arrives
 * as an intent whose action picks the branch in onHandleIntent, and each branch reports its
 * outcome as a local broadcast. Every status change is written synchronously to private shared
 * preferences, so other components can poll it through the static is* helpers. The loaded or
 * expanded playlist is kept in a static field that the save action later writes out. A cancel
 * intent is handled in onStartCommand, so it takes effect while earlier work is still running.
 */
package com.mivorio.dev893577.app1071762;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and handles them one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio624507_PlaylistManager extends IntentService {
	public static final String action_LOAD_PLAYLIST =
		getPackagePrefix() + "action.LOAD";
	public static final String action_EXPAND_PLAYLIST =
		getPackagePrefix() + "action.EXPAND";
	public static final String action_SAVE_PLAYLIST =
		getPackagePrefix() + "action.SAVE";
	public static final String action_CANCEL = 
		getPackagePrefix() + "action.CANCEL";
	/**
	 * Extra keys use a fixed prefix of their own, separate from the one returned by
	 * getPackagePrefix.
	 */
	public static final String extra_FILENAME = 
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.FILENAME";
	public static final String extra_MAX_AGE_MILLISECS =
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extra_PLAYLIST_ID =
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extra_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String extra_FILES_RES_ID =
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.FILES_RES_ID";
	public static final String extra_TITLES_RES_ID =
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extra_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Result broadcasts; receivers can tell outcomes apart by action and read the extra_STATUS
	 * value on the not-loaded and error broadcasts.
	 */
	public static final String broadcast_PLAYLIST_LOADED =
		getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String broadcast_PLAYLIST_SAVED =
		getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String broadcast_PLAYLIST_NOT_LOADED =
		getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcast_ERROR =
		getPackagePrefix() + "broadcast.ERROR";
	private static final String prefs_NAME = 
		"com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager";
	private static final String prefs_STATUS = "STATUS";
	private static final String extra_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String broadcast_PLAYLIST_EXPANDED =
		getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String extra_STATUS = 
		"com.mivorio.dev893577.app1071762.PlaylistManager.extra.STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
		1000L * 60L * 60L * 24L;
	/**
	 * Volatile because the main thread reads these in onStartCommand and onDestroy while the
	 * worker thread writes them.
	 */
	private volatile PlaylistManagerStatus status;
	private volatile boolean    cancelled;
	private volatile Playlist.PlaylistStore  store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;

	public Audio624507_PlaylistManager()
	{
		super("Audio624507_PlaylistManager");
		
		status = PlaylistManagerStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
			new Intent(Audio624507_PlaylistManager.action_LOAD_PLAYLIST,
					null, context, Audio624507_PlaylistManager.class);
		
		intent.putExtra(extra_FILENAME, filename);
		intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, failed or cancelled; in each case except
	 * failed and cancelled the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		
		if (store != null)
		{
			try 
			{
				// Taken before the load so that time spent reading does not count toward the
				// file's age.
				long currentTimeMillisecs =
					System.currentTimeMillis();
				
				store.load(this, filename);
				
				if (!store.isCancelled() &&
					store.state != Playlist.PlaylistStore.StoreState.FAILED)
				{
					long ageMillisecs = currentTimeMillisecs - store.savedTimeMillis;
					
					// A non-positive limit disables the check; a negative age means the save time
					// lies in the future and is rejected. Example: limit 86,400,000 and age
					// 90,000,000 ms (25 hours) gives STALE.
					if ((maxAgeMillisecs <= 0L) || 
						((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs)))
					{
						// AudioService is told about the playlist here, before the loaded
						// broadcast is sent by onHandleIntent.
						playlist = new Playlist(store, this, (byte) 0);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Checked before IOException because FileNotFoundException is its subclass and
				// needs its own status.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; valueOf throws if the stored name matches no
	 * enum constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
        SharedPreferences prefs = context.getSharedPreferences(prefs_NAME,
        		Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains(prefs_STATUS))
        {
        	String statusAsString =
        		prefs.getString(prefs_STATUS, 
        			PlaylistManagerStatus.UNKNOWN.name());
        	status = PlaylistManagerStatus.valueOf(statusAsString);
        }
        
        return status;
	}
	
	public static String getPackagePrefix() 
	{
		return "com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audio624507_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast
	 * carrying that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if ((playlist != null) && 
			(filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			
			// Kept in the field so onDestroy can see the store while the save is running.
			store = new Playlist.PlaylistStore(playlist);
			
			if (store != null)
			{
				try 
				{
					// SAVED and the saved broadcast follow only if save returns without an
					// IOException.
					store.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, since every broadcast helper uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a load store still not started or in progress is
		// marked cancelled.
		if (status != PlaylistManagerStatus.SAVING)
		{
			// unless a save is in progress, cancel any unfinished load
			if (store != null)
			{
				if (store.state == Playlist.PlaylistStore.StoreState.NOT_STARTED ||
					store.state == Playlist.PlaylistStore.StoreState.IN_PROGRESS)
				{
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		
		// The expander is stopped whatever the status, including during a save that follows an
		// expansion.
		if (expander != null)
		{
			if (expander.state == Playlist.PlaylistExpander.ExpandState.NOT_STARTED ||
				expander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS)
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (action_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistManagerStatus.LOADING);

				String filename = 
					intent.getStringExtra(extra_FILENAME);

				// Falls back to one day only when the extra is absent; createLoadIntent always
				// sets 0.
				long maxAgeMillisecs = 
					intent.getLongExtra(extra_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) &&
					!"".equals(filename))
				{
					Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);

					// Any cancel seen after loading, from the flag or from the store or expander,
					// wins over a successful result and is reported as CANCELLED_LOADING.
					if (!cancelled && (store == null || !store.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();

								loadedIntent.setAction(broadcast_PLAYLIST_LOADED);
								loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers that call
								// getCurrentPlaylist see the new playlist.
								Audio624507_PlaylistManager.setCurrentPlaylist(playlist);
								loadedIntent.putExtra(extra_FILENAME, filename);
								loadedIntent.putExtra(extra_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// status here holds the reason set by loadPlaylist, such as STALE or
							// NOT_FOUND.
							Intent notLoadedIntent = new Intent();

							notLoadedIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(extra_STATUS, status.name());
							notLoadedIntent.putExtra(extra_FILENAME, filename);							

							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);							
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (action_EXPAND_PLAYLIST.equals(action))
			{
				// Written first so isExpanding reports true while the resources are read and
				// expanded.
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				if (currentPlaylist != null)
				{
					// Read up front so the error broadcasts below still carry the id of the
					// playlist being expanded.
					String playlistId = currentPlaylist.id;
					
					Playlist expandedPlaylist = null;
					int filesResId =
						intent.getIntExtra(extra_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(extra_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(extra_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filename) && 
								intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING,
										false));
							
					if (cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						Resources resources = this.getResources();

						if (resources != null)
						{
							// The expander starts from the current playlist's id and title; the
							// other playlist settings are copied onto it before expansion.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);

							if (expander != null)
							{
								// The four arrays are passed to expand in this order: files,
								// titles, descriptions, track types.
								String[] files = 
										resources.getStringArray(filesResId);

								String[] titles =
										resources.getStringArray(titlesResId);

								String[] descriptions = 
										resources.getStringArray(descriptionsResId);

								String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								expander.name = currentPlaylist.name;
								expander.updateMode = currentPlaylist.updateMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.artist = currentPlaylist.artist;
								expander.album  = currentPlaylist.album;
								expander.artwork = currentPlaylist.artwork;
								expander.genre = currentPlaylist.genre;
								expandedPlaylist = 
									expander.expand(files, titles, descriptions,trackTypes).build();
							}
						}
					}
					
					// A cancel that arrived during expansion discards the result, even if expand
					// returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						expandedPlaylist = null;
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// AudioService is told before the broadcast and before any save, so
						// playback uses the expanded list even if the save then fails.
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();

							expandedIntent.setAction(broadcast_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							Audio624507_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						// Skipped when the cancel flag is set, because that case was already
						// reported as CANCELLED_EXPANDING.
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (action_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(extra_FILENAME));
			}
			
			else if (action_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Each change is persisted immediately so readStatus in another component sees it.
	 */
	private void setStatus(PlaylistManagerStatus status) 
	{	
		this.status = status;
		saveStatusToPrefs(prefs_STATUS, this.status);
	}

	private void saveStatusToPrefs(String key, PlaylistManagerStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences(prefs_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor =
					prefs.edit();
	
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) 
	{
		Intent intent = new Intent();

		intent.setAction(broadcast_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		intent.putExtra(extra_FILENAME, filename);

		broadcaster.sendBroadcast(intent);	
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();

		intent.setAction(broadcast_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the failing status before calling this.
		intent.putExtra(extra_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(extra_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(extra_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() 
	{
		return Audio624507_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status, which stays as last written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = 
			readStatus(context);		
		
		return ((status == PlaylistManagerStatus.LOADING) ||
				(status == PlaylistManagerStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = 
			readStatus(context);		
		
		return ((status == PlaylistManagerStatus.SAVING) ||
				(status == PlaylistManagerStatus.EXPANDING));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action =
				intent.getAction();

			if (action != null &&
				action_CANCEL.equals(action))
			{
				// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent,
				// which would only see it after queued work finishes.
				cancelled = true;
				if (store != null) 
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any unfinished store or
				// expander.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
