/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * instance and in private SharedPreferences, so the static helpers can read progress from any
 * context without a service instance. A successful load of a fresh file hands the playlist to
 * AudioService and makes it the static current playlist. An expand rebuilds that current playlist
 * from string-array resources and may then save it. A cancel request is handled in onStartCommand
 * on the main thread, by flagging the worker and its active loader or builder.
 */
package id.pritafen.koreansongoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
	This class is responsible for:
	- loading a playlist to be played, including expanding an unexpanded playlist w/resources
	- saving a playlist by writing it to a file
 */
public class Audio450290_PlaylistManager extends IntentService
{	
	// actions and extra tags used by Intents launched to this service 
	private final static String ACTION_PREFIX = "id.pritafen.koreansongoffline.Audio450290.PlaylistManager";
	/**
	 * These request actions are private, so outside callers reach the service through helpers such
	 * as createLoadIntent.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	// Intent extra tags
    public final static String EXTRA_PLAYLIST_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILENAME = "id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.koreansongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.koreansongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS = "id.pritafen.koreansongoffline.PlaylistManager.extra.STATUS";
    
	// Broadcast Actions
	public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry EXTRA_STATUS and, when known, the filename or playlist id.
     */
    public final static String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR"; 
	
	// Preferences tags
	private final static String STATUS = "STATUS";
	
	// Timing constants
    public final static long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    // current Playlist
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Hold the job in progress so the main thread can cancel it from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by a cancel request and read by the worker after a load and before an expand.
	 */
	private volatile boolean cancelled;

	/* static methods for creating Intents to accomplish tasks */
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Construct an Intent to load a playlist from the filename.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio450290_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a saved playlist is
		// accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file's age is
	 * within the limit. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING.
	 * After a cancelled or failed load without an exception, the caller's LOADING status stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Load a previously-saved playlist. 
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try 
		{
			if (loader != null)
			{
				long startTimeMillis = System.currentTimeMillis();
				loader.loadFromFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a file saved two hours before the start gives age 7,200,000, within
					// ONE_DAY_MILLISECS of 86,400,000, so it is FRESH.
					long age = startTimeMillis - loader.savedTimeMillis;
					// A saved time later than the start gives a negative age, which counts as
					// STALE unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) 
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		}
		catch (FileNotFoundException e) 
		{ 
			setStatus(PlaylistStatus.NOT_FOUND); 
		}
		catch (IOException e) 
		{ 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preference file and key that persistStatus writes.
		SharedPreferences prefs = context.getSharedPreferences(Audio450290_PlaylistManager.ACTION_PREFIX, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	/**
	 * The trailing dot lets callers append a suffix such as "broadcast.ERROR".
	 */
	public static String getActionPrefix() { return Audio450290_PlaylistManager.ACTION_PREFIX + "."; }
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.saveToFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error reporting at the end; an IOException falls
				// through to it.
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisted so that getStatus, called from other components, sees the same value.
		persistStatus(STATUS, status);
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows on this worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		}
		broadcastManager.sendBroadcast(intent);	
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}  
   
	/**
	 * These reflect the last persisted status, which stays at LOADING, SAVING or EXPANDING until
	 * the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);  
	}
   
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);           
	}
	   
	/* start overriding methods */
	
	public Audio450290_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio450290_PlaylistManager");
	}
	
	@Override
    public void onCreate() 
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
		// every reply.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() 
	{
		// if
		// 		we're not in the middle of saving, and
		//		the loader is loading or scanning, then
		// 			cancel it
		//
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isScanning()))
		{
			// Cancelling means assigning the loader's state directly. A save in progress is left
			// alone so its file write finishes.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isExpanding() || expander.isScanning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// this runs on a background worker thread, so we don't block the UI thread
		// when processing a request for an intent
		//
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is recorded before the filename is checked, so even a request with no
				// filename passes through it before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent always puts 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// Cancellation is checked only after loadPlaylist returns, and any of the
					// three signals turns the result into CANCELLED_LOADING.
					if (cancelled || ( (loader != null) && loader.isCancelled()) || ( (expander != null) && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); 
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast that we loaded a playlist
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before sending, so receivers that
							// call getCurrentPlaylist see the new one.
							currentPlaylist = playlist; 
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						  
						}
					}
					else
					{
				        // Broadcast that we did not load a playlist
				      Intent broadcast = new Intent();
				      broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				      // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				      // when the loader failed without throwing.
				      broadcast.putExtra(EXTRA_STATUS, status.name());
				      broadcast.putExtra(EXTRA_FILENAME, filename);
				      broadcastManager.sendBroadcast(broadcast); 	
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
		      		 broadcastError(filename, null); 
				}

			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				// Expanding needs a current playlist, set by a load or by setCurrentPlaylist;
				// without one the request ends as ERROR_EXPANDING with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				int fileResourceID = 0;
				int titleResourceID = 0;
				int descriptionResourceID = 0;
				int trackTypeResourceID = 0;
				boolean saveAfter = false;
				String filename = "";
				Playlist playlist = null;
				String playlistID = null;
				
				if (currentPlaylist != null)
				{
					playlistID = currentPlaylist.id;
					
					// Each id must name a string-array resource. getStringArray throws
					// Resources.NotFoundException for an unknown id, including the default 0.
					fileResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist later rejects it as
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id); 
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the current id and title and copies the four
							// metadata fields below. Its tracks come from the four parallel
							// resource arrays.
							expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(fileResourceID);
								String[] titles = resources.getStringArray(titleResourceID);
								String[] descriptions = resources.getStringArray(descriptionResourceID);
								String[] trackTypes = resources.getStringArray(trackTypeResourceID);
								
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageName = currentPlaylist.imageName;
								expander.category = currentPlaylist.category;
								
								Playlist.Builder builderReturned = 
										expander.addTracks(files, titles, descriptions, trackTypes); 
								playlist = builderReturned.build();
							}
						}
					}
				
					// A builder cancelled from the main thread during addTracks wins over any
					// result built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// let the audio service know that the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							//Broadcast that we expanded a playlist  
							Intent broadcast = new Intent(); 
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before sending, as in the load
							// branch.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (saveAfter)
						{
							// The save runs on the same worker thread after the expanded
							// broadcast, so the status moves from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again; a null current playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename); 
			}
			else if (ACTION_CANCEL.equals(action)) 
			{ 
				// cancelling is handled in onStartCommand
			}
		}
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {	
    	if (intent != null)
    	{
       		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) 
    		{ 
    			// onStartCommand runs on the main thread before the intent is queued, so the flag
    			// reaches a worker that is busy with an earlier job.
    			cancelled = true;
    			
    			if (loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			
    			// Stopping leads to onDestroy, which also cancels any loader or builder still
    			// running.
    			stopSelf();
    		}
    	}
    	
    	// The superclass queues every intent, cancel included, whose onHandleIntent branch does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	
}
