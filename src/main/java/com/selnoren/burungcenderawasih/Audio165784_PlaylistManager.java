/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome by broadcast. onHandleIntent
 * dispatches LOAD to loadPlaylist, builds an expanded playlist from four string-array resources
 * through PlaylistExpander for EXPAND, and chains or calls savePlaylist for saving. The playlist
 * produced by a load or expansion is kept in a static field, so EXPAND and SAVE act on whatever an
 * earlier intent left there. Every status change is written to private shared preferences by
 * setStatus, which lets readStatus and the static isX helpers query it from any context. CANCEL is
 * handled on the main thread in onStartCommand, which sets flags that the running worker checks.
 */
package com.selnoren.burungcenderawasih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selnoren.burungcenderawasih.Playlist.PlaylistExpander;
import com.selnoren.burungcenderawasih.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165784_PlaylistManager
extends IntentService
{	
	/**
	 * Static, so it outlives a single service instance; replaced by a successful LOAD or EXPAND,
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast read it as the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The file currently being loaded or saved; the main thread may mark it CANCELLED while the
	 * worker uses it.
	 */
	private volatile PlaylistFile playlistFile = null;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loaded, was not cancelled and is young enough; on cancellation
	 * or a FAILED state the status is left at LOADING, and the caller reads the outcome from
	 * status and the cancel flags.
	 */
	private Playlist loadPlaylist(final String inFilename, final long inmaxAgeInMsecs)
	{
		Playlist playlist = null;
		
		playlistFile = new PlaylistFile();
		
		if (null != playlistFile)
		{
			try
			{
				// Taken before the load so the time spent reading does not add to the file's age.
				final long timeNow = System.currentTimeMillis();
				
				playlistFile.load(this, inFilename);
				
				if (playlistFile.isCancelled() || (playlistFile.state == PlaylistFile.FileState.FAILED))
				{
				}
				else
				{
					// Example: with the one-day limit of 86400000 ms and a file modified two hours
					// earlier, age is 7200000 and the playlist is FRESH; a modification time in
					// the future gives a negative age, which is STALE unless the limit is zero or
					// negative and the check is skipped.
					final long ageInMsecs = timeNow - playlistFile.lastModified;
					
					// Check file isn't too old
					
					if ((inmaxAgeInMsecs <= 0) || ((ageInMsecs >= 0) && (ageInMsecs <= inmaxAgeInMsecs)))
					{
						playlist = new Playlist(playlistFile, this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Stale
						
						setStatus(PlaylistStatus.STALE);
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
		}
		
		return(playlist);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper inContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = inContext.getSharedPreferences("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((null != prefs) && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return(status);
	}
	
	static void setCurrentPlaylist(final Playlist inPlaylist)
	{
		currentPlaylist = inPlaylist;
	}
	
	/**
	 * Writes the playlist to an app-private file, replacing any earlier content, and tracks
	 * progress in the file state (SAVING, SAVED or FAILED); a null playlist or a null or empty
	 * name reports ERROR_SAVING without touching storage.
	 */
	private void savePlaylist(final Playlist inPlaylist, final String inFilename)
	{
		if ((null == inPlaylist) || (null == inFilename) || "".equals(inFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(inFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistFile(inPlaylist);
			
			if (null != playlistFile)
			{
				try
				{
					playlistFile.state = PlaylistFile.FileState.SAVING;
					
					DataOutputStream output = null;
					
					try
					{
						output = new DataOutputStream(new BufferedOutputStream(openFileOutput(inFilename, Context.MODE_PRIVATE)));
						
						playlistFile.write(output);
						
						playlistFile.state = PlaylistFile.FileState.SAVED;
					}
					catch (IOException e)
					{
						playlistFile.state = PlaylistFile.FileState.FAILED;
						
						// Rethrown so the outer handler sets ERROR_SAVING and broadcasts the
						// error, while the finally block still closes the stream.
						throw e;
					}
					finally
					{
						if (null != output)
						{
							try
							{
								// Close sits in a finally so it runs even when flush fails; an
								// exception from either reaches the outer handler.
								try
								{
									output.flush();
								}
								finally
								{
									output.close();
								}
							}
							catch (IOException e)
							{
								throw e;
							}
						}
					}
					
					// Reached only when writing, flushing and closing all succeeded.
					setStatus(PlaylistStatus.SAVED);
					
					Intent saved = new Intent();

					saved.setAction("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.broadcast.PLAYLIST_SAVED");

					saved.addCategory(Intent.CATEGORY_DEFAULT);
					
					saved.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILENAME", inFilename);
					
					sendBroadcast(saved);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(inFilename, null);
				}
			}
		}
	}
	
	/**
	 * commit is synchronous, so a readStatus right after this call sees the new value.
	 */
	private void setStatus(final PlaylistStatus inStatus)
	{
		status = inStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager", Context.MODE_PRIVATE);
		
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (null != prefsEditor)
			{
				prefsEditor.putString("STATUS", inStatus.name());
				
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so the caller must call setStatus first, as
	 * every caller here does.
	 */
	private void broadcastError(final String inFilename, final String inPlaylistId)
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.broadcast.ERROR");
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.STATUS", status.name());
		
		if (null != inFilename)
		{
			errorIntent.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILENAME", inFilename);
		}
		
		if (null != inPlaylistId)
		{
			errorIntent.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.PLAYLIST_ID", inPlaylistId);
		}
		
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These read the persisted status rather than a service instance, so callers can use them
	 * while the service is not running.
	 */
	static boolean isExpanding(final ContextWrapper inContext)
	{
		return(readStatus(inContext) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper inContext)
	{
		final PlaylistStatus status = readStatus(inContext);
		
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper inContext)
	{
		final PlaylistStatus status = readStatus(inContext);
		
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Volatile for the same cross-thread reason as status; onStartCommand and onDestroy call
	 * cancel on it.
	 */
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Only ever set to true, by a CANCEL intent; checked by LOAD and EXPAND on the worker thread.
	 */
	private volatile boolean cancelled = false;
		
	public Audio165784_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio165784_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A load or save in progress is marked cancelled unless the persisted status is SAVING, so
		// an active save is left to finish; an expander that has started or is expanding is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (null != playlistFile) && ((playlistFile.state == PlaylistFile.FileState.LOADING) || (playlistFile.state == PlaylistFile.FileState.SAVING)))
		{
			playlistFile.state = PlaylistFile.FileState.CANCELLED;
		}
		if ((null != expander) && ((expander.state == PlaylistExpander.ExpandState.EXPANDING) || (expander.state == PlaylistExpander.ExpandState.STARTED)))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent inIntent)
	{
		if (null != inIntent)
		{
			final String action = inIntent.getAction();
			
			if ("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast that carries no file.
				final String filename = inIntent.getStringExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeInMsecs = inIntent.getLongExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((null == filename) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMsecs);

					// && binds tighter than ||, so any of the three cancel signals applies, and
					// cancellation wins even when a playlist was loaded, leaving currentPlaylist
					// unchanged.
					if (cancelled || (null != playlistFile) && playlistFile.isCancelled() || (null != expander) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (null != playlist)
					{
						// Broadcast update
						
						Intent playlistLoaded = new Intent();

						playlistLoaded.setAction("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.broadcast.PLAYLIST_LOADED");
						
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Published before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						
						playlistLoaded.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(playlistLoaded);
					}
					else
					{
						// Broadcast update
						
						Intent playlistNotLoaded = new Intent();

						playlistNotLoaded.setAction("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries the reason set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the file reported FAILED.
						playlistNotLoaded.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.STATUS", status.name());
						
						playlistNotLoaded.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(playlistNotLoaded);
					}
				}
			}
			else if ("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				final Playlist inPlaylist = currentPlaylist;
				
				if (null == inPlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				else
				{
					final Resources res = getResources();
					
					boolean expandingFailed = false;
					
					Playlist playlist = null;
					
					final String playlistId = inPlaylist.playlistId;
					
					// All four extras must name string-array resources; each array is fetched with
					// getStringArray and handed to the expander together.
					final int inFilesResId = inIntent.getIntExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILES_RES_ID", 0);
					final int inTitlesResId = inIntent.getIntExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int inDescsResId = inIntent.getIntExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int inTrackTypesResId = inIntent.getIntExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = inIntent.getStringExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns saving off; an absent filename is null, passes this
					// check, and then makes savePlaylist report ERROR_SAVING if the save flag is
					// set.
					final boolean saveAfterExpanding = "".equals(filename) ? false : inIntent.getBooleanExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled)
					{
						// Cancelled
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, inPlaylist.playlistId);
						
						expandingFailed = true;
					}
					else
					{
						if ((null != res) && (null != inPlaylist))
						{
							expander = new PlaylistExpander(inPlaylist.playlistId, inPlaylist.playlistName);
							
							if (null != expander)
							{
								expander.version = inPlaylist.version;
								expander.description = inPlaylist.description;
								expander.title = inPlaylist.title;
								expander.baseUrl = inPlaylist.baseUrl;
								
								final String [] filesArray = res.getStringArray(inFilesResId);
								final String [] titlesArray = res.getStringArray(inTitlesResId);
								final String [] descsArray = res.getStringArray(inDescsResId);
								final String [] trackTypesArray = res.getStringArray(inTrackTypesResId);
								
								playlist = expander.expand(filesArray, titlesArray, descsArray, trackTypesArray).build();
							}
						}
					}
					
					// Cancellation takes priority even when expand returned a playlist, which is
					// then neither published nor saved.
					if ((null != expander) && expander.isCancelled())
					{
						// Expansion was cancelled
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						expandingFailed = true;
						
						broadcastError(null, playlistId);
					}
					else
					{
						if (null != playlist)
						{
							// Expanded
							
							setStatus(PlaylistStatus.EXPANDED);
							
							// Broadcast update
							
							Intent playlistExpanded = new Intent();

							playlistExpanded.setAction("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one before receivers are
							// told.
							currentPlaylist = playlist;
							
							playlistExpanded.putExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							
							sendBroadcast(playlistExpanded);
						}
						else
						{
							// Expansion failed
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							expandingFailed = true;
							
							broadcastError(null, playlistId);
						}
					}
					
					// Saves the newly expanded playlist, not the one it was expanded from.
					if (saveAfterExpanding && !expandingFailed)
					{
						// Save after expand
						
						savePlaylist(playlist, filename);
					}
				}
			}
			else if ("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds, so before any LOAD or EXPAND has set it
				// this ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, inIntent.getStringExtra("com.selnoren.burungcenderawasih.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent inIntent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier intent is still running on the worker; stopSelf leads to onDestroy, which
		// repeats the cancel marks.
		if ((null != inIntent) && "com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.action.CANCEL".equals(inIntent.getAction()))
		{
			cancelled = true;
			
			if (null != playlistFile)
			{
				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
	    // The CANCEL intent is still queued here, but onHandleIntent does nothing for it.
	    return(super.onStartCommand(inIntent, flags, startId));
	}

}
