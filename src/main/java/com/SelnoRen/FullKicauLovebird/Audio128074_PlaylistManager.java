/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts whose actions start with getActionPrefix(). The static
 * current_playlist is shared with other components, and a successful load or expand replaces it.
 * The status lives in a volatile field and is mirrored into SharedPreferences, so static helpers
 * can read it from a plain Context. CANCEL is acted on in onStartCommand on the main thread, where
 * it flags the running loader or expander. SAVE writes whatever playlist is current at that
 * moment.
 */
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio128074_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a service instance. Expand and save act on it, and it is replaced
	 * only after a successful load or expand.
	 */
	private static Playlist current_playlist = null;
	
	/**
	 * Set only by a CANCEL command and never cleared, so it affects every later job on this
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Volatile because the main thread cancels these objects while the worker uses them. The
	 * loader field holds the most recent load or save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	static void setCurrentPlaylist(Playlist current) {
		current_playlist = current;
	}

	static Playlist getCurrentPlaylist() {
		return current_playlist;
	}

	public Audio128074_PlaylistManager() {
		super("Audio128074_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running loader is left alone while saving
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null && (loader.isLoading() || loader.isSaving()) ) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED; 
			}
		}
		
		// if we have a running expander, cancel it
		if( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * IntentService queues intents behind the running job, so CANCEL is handled here to take
	 * effect at once. The intent is still passed to super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			String action = intent.getAction();
	
	        if( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
	    		cancelled = true;
	    		if( loader != null )
	    			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	    		if( expander != null ) {
	    			expander.cancel();
	    		}
	    		// Stopping the service also runs onDestroy, which cancels any expander still
	    		// running or pending.
	    		stopSelf();
	    	}
    	}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null) {
			final String action = intent.getAction();
			
			if ( (getActionPrefix() + "action.LOAD").equals( action )) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
				
				// When the extra is absent, the maximum age is 24 hours. createLoadIntent passes
				// 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L); // default to 24 hours
				
				// A null filename produces an error broadcast with no filename extra.
				if( filename == null || "".equals(filename) ) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
				else {
					Playlist loaded_playlist = loadPlaylist(filename, maxAgeMillis);
				
		    		// Cancellation is checked after the load returns and wins even if a playlist
		    		// was produced. The expander here may be left over from an earlier EXPAND on
		    		// this instance.
		    		if( cancelled || (loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		    		}
		    		else {
		    			if( loaded_playlist != null ) {
		    				Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(Audio128074_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The current playlist is replaced before the broadcast is sent, so
		    				// receivers that call getCurrentPlaylist see the new one.
		    				current_playlist = loaded_playlist;
		        			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME",filename);
		        			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID",loaded_playlist.id);
		        			broadcaster.sendBroadcast(broadcastIntent);
		    			}
		    			else {
		    				Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(Audio128074_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// A null playlist without cancellation means NOT_FOUND, STALE or
		        			// ERROR_LOADING. The status is sent so that receivers can tell which.
		        			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS",status.name());
		        			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME",filename);
		        			broadcaster.sendBroadcast(broadcastIntent);
		    			}
		    		}
				}
	    	}
			else if( (getActionPrefix() + "action.EXPAND").equals( action )) {
				setStatus(PlaylistStatus.EXPANDING);
	        	
				final Playlist preexpanded_playlist = getCurrentPlaylist();
	        	if( preexpanded_playlist == null ) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        	else {
		        	String preexpanded_playlist_id = preexpanded_playlist.id;
		        	
		        	Playlist expanded_playlist = null;
		        	int files_resource_id = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID",0);
		        	int titles_resource_id = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID",0);
		        	int descriptions_resource_id = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
		        	int track_types_resource_id = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
		        	
		        	String output_filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
		        	// A null filename passes this test, but savePlaylist then rejects it with
		        	// ERROR_SAVING.
		        	boolean should_save = !"".equals(output_filename);
		        	should_save = should_save && intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
		        	
		        	// This covers a cancel that arrived before the work started. A cancel during
		        	// expansion is caught by the expander.isCancelled check below.
		        	if( cancelled ) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, preexpanded_playlist.id);
		        	}
		        	else {
		        		Resources resources = getResources();
			        	if( resources != null ) {
			        		// The new expander replaces any previous one. It copies the source
			        		// playlist's id, folder and modes, so the expanded playlist keeps the
			        		// same settings.
			        		expander = new Playlist.PlaylistExpander(preexpanded_playlist.id, preexpanded_playlist.folder);
			    			if( expander != null ) {
			    				String[] files = resources.getStringArray(files_resource_id);
			    				String[] titles = resources.getStringArray(titles_resource_id);
			    				String[] descriptions = resources.getStringArray(descriptions_resource_id);
			    				String[] track_types = resources.getStringArray(track_types_resource_id);
			    				
			    				expander.shuffleMode = preexpanded_playlist.shuffleMode;
			    				expander.repeatMode = preexpanded_playlist.repeatMode;
			    				expander.autoLoadMode = preexpanded_playlist.autoLoadMode;
			    				expander.ownerClassName = preexpanded_playlist.ownerClassName;

			    				expanded_playlist = expander.expand(
			    						files, titles, descriptions, track_types).build();
			    			}
			        	}
		        	}

		    		// If getResources returned null, no playlist was built, and the null result
		    		// leads to ERROR_EXPANDING.
		    		if( expander != null && expander.isCancelled() ) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, preexpanded_playlist_id);
		    		}
		    		else {
		    			if( expanded_playlist != null ) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				// AudioService gets the expanded playlist, before current_playlist
		    				// switches to it.
		    				AudioService.onPlaylistExpanded(expanded_playlist);
		    				
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(Audio128074_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				current_playlist = expanded_playlist;
		        			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID",expanded_playlist.id);
		        			broadcaster.sendBroadcast(broadcastIntent);
		        			
			    			// Saving runs after the expanded broadcast, so the final status
			    			// becomes SAVED or ERROR_SAVING rather than EXPANDED.
			    			if( should_save )
				        		savePlaylist(expanded_playlist, output_filename);
		    			}
		    			else {
		    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, preexpanded_playlist_id);
		    			}
		    		}
	        	}
	    	}
			else if( (getActionPrefix() + "action.SAVE").equals( action )) {
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		Playlist playlist_to_save = Audio128074_PlaylistManager.getCurrentPlaylist();
	        	
	        	String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
	        	
	        	// A null current playlist or a missing filename ends in ERROR_SAVING inside
	        	// savePlaylist.
	        	savePlaylist(playlist_to_save, filename);
	    	}
			else if( (getActionPrefix() + "action.CANCEL").equals( action )) {
				// handled in onStartCommand
	    	}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh. Otherwise it returns null with the
	 * status set to NOT_FOUND, STALE or ERROR_LOADING. On cancellation the status is left as
	 * LOADING so that the caller can set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if( loader != null ) {
			try {
	    		// The clock is read before loading, so the time spent loading does not count
	    		// toward the file's age.
	    		long current_time_millisecs = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		
	    		if( loader.isCancelled() || loader.hasFailed() ) {
					if( !loader.isCancelled() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
	    		}
	    		
        		long diff_millisecs = current_time_millisecs - loader.timestamp;
	    		// A maximum age of zero or less skips the check. A timestamp in the future counts
	    		// as stale. Example: with the 24-hour default, a file saved 25 hours ago gives
	    		// 90000000 ms, which exceeds 86400000 ms and yields STALE.
	    		if( max_age_millisecs > 0 && ( diff_millisecs < 0 || diff_millisecs > max_age_millisecs ) ) {
	    			setStatus(PlaylistStatus.STALE);
	    		}
	    		else {
	    			playlist = loader.toPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService receives the playlist before the caller makes it the current
	    			// one.
	    			AudioService.onPlaylistLoaded(playlist);
	    		}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Success returns early. Both invalid arguments and an IOException fall through to the single
	 * error path at the end. Replacing the loader lets onDestroy see that a save is running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist != null && filename != null && !"".equals(filename) ) {
    		setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistFile(playlist);
        	if( loader == null )
        		return;
        	
        	try {
        		loader.save(this, filename);

        		setStatus(PlaylistStatus.SAVED);
        		
        		Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(Audio128074_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME",filename);
    			broadcaster.sendBroadcast(broadcastIntent);
        		
        		return;
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        	}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so other components reading the preference
	 * see the new status before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager",MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
		}
	}
	
	// The status is stored in SharedPreferences so that it can be read from other components.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored. The value persists in preferences,
		// so it reflects the last status any instance wrote. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager",MODE_PRIVATE);
		if( prefs != null ) {
			if( prefs.contains("STATUS") ) {
		    	String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(value);
			}
		}

		return ret;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	/** Creates an intent for loading the playlist with the supplied name.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		Intent intent = new Intent((getActionPrefix() + "action.LOAD"), null, context, Audio128074_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the staleness check, so the file is loaded whatever its age.
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The broadcast carries the current status name, so setStatus must be called before it. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS",status.name());
		if( filename != null )
			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
		if( playlist_id != null )
			broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * This prefix is shared by the service's command actions, its broadcast actions and the name
	 * of its preference file.
	 */
	public static String getActionPrefix() {
		return "com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.";
	}
}
