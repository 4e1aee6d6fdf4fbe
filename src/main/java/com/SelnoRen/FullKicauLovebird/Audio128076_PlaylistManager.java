package com.SelnoRen.FullKicauLovebird;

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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand instead, so it takes effect while another intent is still running. Every
 * status change is persisted so other components can read it through getStatus.
 */
public class Audio128076_PlaylistManager extends IntentService
{
	// ============ Actions and extras ======================================================================================================================

	// Base name for intent actions and extras
	private static final String ACTION_BASE = "com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.";

	// Incoming (requests)
	public  static final String ACTION_LOAD            = ACTION_BASE + "action.LOAD";   
	private static final String EXTRA_FILENAME         = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public  static final String ACTION_EXPAND            = ACTION_BASE + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID        = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public  static final String ACTION_SAVE            = ACTION_BASE + "action.SAVE";

	public  static final String ACTION_CANCEL          = ACTION_BASE + "action.CANCEL";

	// Outgoing (broadcasts)
	public  static final String BROADCAST_BASE         = ACTION_BASE + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = BROADCAST_BASE + "ERROR";
	private static final String EXTRA_STATUS                  = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID             = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID";

	// Persistent status
	private static final String SHARED_PREFS_FILENAME   = "com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * BROADCAST_BASE starts with this prefix, so matching on it covers both actions and
	 * broadcasts.
	 */
	public static String getActionPrefix()  { return ACTION_BASE; }

	// ============ Instance data ===========================================================================================================================

	private static Playlist         currentPlaylist;
	
	private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;  // Volatile because updated by background threads as well.
	private volatile Playlist.PlaylistFile   playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean        cancelled;

	/**
	 * Provides access to {@link LocalBroadcastManager} for sending and receiving local broadcasts through {@link Intent}
	 * broadcast messaging.
	 */
	private LocalBroadcastManager bCastManager;

	// ============ Statics =================================================================================================================================

	static void setCurrentPlaylist(Playlist aCurrentPlaylist)   { currentPlaylist = aCurrentPlaylist; }
	/**
	 * Static so the playlist outlives each service instance; EXPAND and SAVE read it as their
	 * source.
	 */
	static Playlist getCurrentPlaylist()                        { return currentPlaylist; }

	// ============ Methods =================================================================================================================================

	public Audio128076_PlaylistManager() 
	{
		super("Audio128076_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtain references to managers
		this.bCastManager       = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is being stopped. Clean up, including cancelling any running tasks.
	 */
	@Override
	public void onDestroy()
	{
		// If a loader exists, cancel it
		if (this.status == PlaylistStatus.SAVING)
		{
			// Leave a save in progress alone
		}
		else if ((this.playlistLoader != null) && 
				 (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
		{
			// Only reached when the status is not SAVING. savePlaylist stores its saving
			// PlaylistFile in this same field, so without that check a destroy during a save would
			// mark the save cancelled.
			this.playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		// If an expander exists, cancel it
		if ((this.playlistExpander != null) && 
		    (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so this cancel reaches the loader or expander of
		// the intent being handled now instead of waiting in the queue behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// No shown path clears this flag, so it applies to every later LOAD and EXPAND this
			// service instance handles.
			this.cancelled = true;

			// If a loader exists, cancel it
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			
			// If an expander exists, cancel it
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}

			this.stopSelf();
		}

		// CANCEL is still queued here; onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called from {@link IntentService} from a worker thread to handle incoming intents.
	 * @param intent The {@link Intent} with action to handle.
	 * <p>
	 * For actions loading and expanding a new playlist, {@link #currentPlaylist} is set on a successful
	 * result and the signal is broadcast so other components can receive the information.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				// Get input parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is 24 × 60 × 60 × 1000 ms. This default applies only when the extra is
				// absent. createLoadIntent always sends 0, which disables the age check.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
				
				// Check that required parameters are available and valid
				if ((filename == null) || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				final Playlist playlist = this.loadPlaylist(filename, maxAgeInMillisecs);
				
				// Checked after loading finishes, so a cancel that arrives mid-load discards any
				// playlist that was read.
				if (this.cancelled ||  
				   ((this.playlistLoader    != null) && this.playlistLoader.isCancelled()) ||
				   ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Update and broadcast current playlist
					if (playlist != null)
					{
						final Intent aIntent = new Intent();
						aIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						aIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						aIntent.putExtra(EXTRA_FILENAME, filename);
						aIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.bCastManager.sendBroadcast(aIntent);
					}
				}
				else    
				{
					// Broadcast error
					final Intent aIntent = new Intent();
					aIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					aIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					aIntent.putExtra(EXTRA_STATUS, this.status.name());
					aIntent.putExtra(EXTRA_FILENAME, filename);
					this.bCastManager.sendBroadcast(aIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Check that required parameters are available and valid
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// Get resource IDs
				final String sourcePlaylistId = sourcePlaylist.id;
				// With the default 0, getStringArray below throws Resources.NotFoundException, so
				// all four resource IDs must be supplied.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String destinationPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = 
					((!"".equals(destinationPlaylistFilename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist playlist = null;
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylistId);
				}
				else if (sourcePlaylist != null)
				{
					// Get resources
					final Resources resources = this.getResources();
					if (resources != null)
					{
						// Replaces any previous expander, so a later CANCEL reaches only this one.
						this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if (this.playlistExpander != null)
						{
							// Get the track data arrays
							final String files[] = resources.getStringArray(filesResID);
							final String titles[] = resources.getStringArray(titlesResID);
							final String descriptions[] = resources.getStringArray(descriptionsResID);
							final String trackTypes[] = resources.getStringArray(trackTypesResID);
	
							// Get the other data
							this.playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
							this.playlistExpander.repeatMode = sourcePlaylist.repeatMode;
							this.playlistExpander.autoLoadMode = sourcePlaylist.autoLoadMode;
							this.playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
	
							// Expand and get the expanded version
							playlist = this.playlistExpander.expand(
								files, 
								titles, 
								descriptions, trackTypes).build();
						}
					}
				}
				
				if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylistId);
				}
				else if (playlist != null)
				{
					// Update and broadcast current playlist 
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Called with the expanded playlist, before currentPlaylist is replaced by it.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						final Intent aIntent = new Intent();
						aIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						aIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						aIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.bCastManager.sendBroadcast(aIntent);
					}
	
					// Save the playlist, if required
					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						this.savePlaylist(playlist, destinationPlaylistFilename);
					}
				}
				else
				{
					// Broadcast error
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, sourcePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, not what it
				// held when the intent was sent.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Not handled here. Implemented in onStartCommand().
			}
		}
	}

	/**
	 * Called from {@link #onHandleIntent(Intent)} to load the playlist from the specified file.
	 * @param filename The file to load
	 * @param maxAgeMillisecs The maximum accepted age of the stored playlist; 0 accepts any age.
	 * @return the {@link Playlist} if loaded, OR null if not loaded or if there is an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() &&
					!this.playlistLoader.hasFailed())
				{
					// Validate that the playlist is fresh enough.
					// A timestamp in the future is treated like one that is too old.
					final long ageMillisecs = now - this.playlistLoader.timestamp;
					// Example with a one-day limit: a timestamp 25 hours old gives an age of
					// 90,000,000 ms, over 86,400,000, so STALE. A timestamp one second ahead gives
					// -1,000, which is also STALE.
					if ((maxAgeMillisecs > 0) &&  // max age=0 means don't check age (okay to use any age)
							(
							        (ageMillisecs < 0) ||
									(ageMillisecs > maxAgeMillisecs)
							)
						)
					{
						// Playlist is too old, so it is not used.
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.playlistLoader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, and before the LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!this.playlistLoader.isCancelled())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is not printed: it's normal in many cases
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Called from {@link #onHandleIntent(Intent)} to save the current playlist to the specified file.
	 * @param playlist The {@link Playlist} to save
	 * @param filename The filename to which to save
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			// Playlist is null or filename was not provided
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
	
			// Shares the loader field, so a CANCEL during a save marks this PlaylistFile CANCELLED
			// just as it would a loader.
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if (this.playlistLoader == null)
			{
				return;
			}
			else
			{
				try
				{
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
	
					final Intent aIntent = new Intent();
					aIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					aIntent.addCategory(Intent.CATEGORY_DEFAULT);
					aIntent.putExtra(EXTRA_FILENAME, filename);
					this.bCastManager.sendBroadcast(aIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Sets the status for the component, storing it persistently so it can be re-retrieved by other components.
	 * This method does NOT broadcast the status; the calling method is responsible for broadcasting if needed.
	 * @param status The new {@link PlaylistStatus} value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// getStatus must open the same file name.
		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{ 
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());  // store as enum name
				// commit() writes synchronously on the worker thread, so the value is stored
				// before the next step runs.
				editor.commit();  
			}
		}
	}

	/**
	 * Get the current {@link PlaylistStatus} from persistent data. This method takes a ContextWrapper
	 * because it must be callable by other components.
	 * @return the {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs == null) || (! prefs.contains(SHARED_PREFS_KEY_STATUS)))
		{
			// Do nothing
		}
		else
		{
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// current PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));  // from enum name
		}
		
		return status;
	}

	/**
	 * Get whether the component is currently expanding a playlist.
	 * @param contextWrapper
	 * @return true if the component is currently expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted value, which stays EXPANDING if the service stops before another
		// status is set.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get whether the component is currently loading or expanding.
	 * @param contextWrapper
	 * @return true if the component is currently loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return 
			(status == PlaylistStatus.LOADING) ||
		    (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get whether the component is currently saving or expanding.
	 * @param contextWrapper
	 * @return true if the component is currently saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return 
			(status == PlaylistStatus.SAVING) ||
		    (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context packageContext, String filename)
	{
		final Intent intent = new Intent(Audio128076_PlaylistManager.ACTION_LOAD, null, packageContext, Audio128076_PlaylistManager.class);
		intent.putExtra(Audio128076_PlaylistManager.EXTRA_FILENAME, filename);

		// A max age of 0 loads the playlist regardless of its age.
		intent.putExtra(Audio128076_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}

	/**
	 * Filename and playlist ID are added only when non-null, so receivers must allow for either
	 * extra being missing.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		final Intent aIntent = new Intent();
		aIntent.setAction(BROADCAST_ERROR);
		aIntent.addCategory(Intent.CATEGORY_DEFAULT);
		aIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename   != null) { aIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistID != null) { aIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
		this.bCastManager.sendBroadcast(aIntent);
	}
}
