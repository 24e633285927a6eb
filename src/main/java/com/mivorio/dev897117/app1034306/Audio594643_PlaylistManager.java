/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by intent actions, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the isExpanding-style helpers without holding this instance.
 * A static playlist reference carries the result of LOAD or EXPAND forward to later EXPAND and
 * SAVE requests. CANCEL is handled on the main thread in onStartCommand, which sets a flag and
 * marks the current loader or expander cancelled before stopping the service.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594643_PlaylistManager extends IntentService {
	/**
	 * Static hand-off between requests: LOAD and EXPAND set it, and EXPAND and SAVE read it, so
	 * EXPAND or SAVE only works after an earlier LOAD or setCurrentPlaylist.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Mirrors the last value written by setStatus; sendError and the not-loaded broadcast read it
	 * so receivers learn why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the request in progress so onStartCommand and onDestroy, which run on
	 * the main thread, can mark it cancelled; volatile so those threads see the latest loader.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND in the worker;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so the file is accepted however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio594643_PlaylistManager.getPrefix() + "action.LOAD", null, context, Audio594643_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Load playlist from file, only if it's not old.
	 * Must be called from background thread
	 * @param String filename
	 * @param long maxAgeMilliSecs 
	 * @return Playlist loaded from file, or null if file older than maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Returns null on every failure path and leaves the reason in status: STALE, NOT_FOUND or
		// ERROR_LOADING, or the caller's LOADING unchanged when the loader reports cancellation.
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();

		if(fileStore != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request rather than after a slow read.
				long now = System.currentTimeMillis();

				fileStore.load(this, filename);

				if(!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// Example: with the default limit of 86400000 ms (one day) and a timestamp
					// 90000000 ms old, the age exceeds the limit and the result is STALE; a
					// timestamp in the future gives a negative age, which also fails unless the
					// limit is 0 or less.
					long ageMilliSecs = now - fileStore.timestamp;

					// if not cancelled, then either age checking must be disabled, or
					// we must be able to compare the age
					if(maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						playlist = fileStore.read(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read status from shared prefs
	 * @param ContextWrapper wrapper
	 * @return PlaylistStatus status read from prefs
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name is the prefix without its trailing dot, the same name putStatusPref
		// writes to, so both sides share one preferences file.
		SharedPreferences prefs = wrapper.getSharedPreferences(Audio594643_PlaylistManager.getPrefix().substring(0, Audio594643_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);

		// When no STATUS has been stored yet, UNKNOWN is returned.
		if(prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPrefix() {
		return "com.mivorio.dev897117.app1034306.Audio594643.PlaylistManager.";
	}

	/**
	 * Lets other components seed the static playlist so EXPAND or SAVE can run without a LOAD
	 * first.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public Audio594643_PlaylistManager() {
		super("Audio594643_PlaylistManager");
	}

	/**
	 * Save playlist to a file
	 * @param Playlist playlist
	 * @param String filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast; an IOException from save ends the same way, while success returns early
		// after the SAVED broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is recorded before writing so onDestroy leaves the loader alone while the
			// write is under way.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);

			if(fileStore == null)
				return;

			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Every status change goes to both the field and preferences, keeping in-process readers and
	 * readStatus callers in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}
	
	/**
	 * Send broadcast to indicate playlist has been saved
	 * @param String filename
	 */
	private void sendPlaylistSaved(final String filename) {
		final Intent outIntent = new Intent();

		outIntent.setAction(Audio594643_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Write status string to shared prefs
	 * @param String key
	 * @param PlaylistStatus status string
	 */
	private void putStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio594643_PlaylistManager.getPrefix().substring(0, Audio594643_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread; its boolean result is not
				// checked.
				editor.commit();
			}
		}
	}

	/**
	 * Send broadcast indicating error
	 * @param String filename if applicable
	 * @param String playlistId if applicable
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Audio594643_PlaylistManager.getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure occurred, for example CANCELLED_LOADING or
		// ERROR_EXPANDING.
		broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return Audio594643_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read preferences rather than the instance field, so any component with a
	 * ContextWrapper can ask without reaching the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = Audio594643_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = Audio594643_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any request is handled, since every broadcast method sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save can finish; an active
		// expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, so LOAD,
		// EXPAND and SAVE never overlap within one instance.
		if(intent != null) {
			final String action = intent.getAction();

			if((Audio594643_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; intents from createLoadIntent
				// carry 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// if playlist load/expand not cancelled
					if(!cancelled) {
						// Covers cancellation recorded on the loader or expander themselves, such
						// as the loader state set in onDestroy, even when the flag is still false.
						if((fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
							if(playlist != null) {
								if(playlist != null) {
									final Intent outIntent = new Intent();

									outIntent.setAction(Audio594643_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");

									// indicate file loaded and pass its name in the broadcast
									outIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// do this to make playlist accessible via getCurrentPlaylist, needed
									// for next call to savePlaylist when playlist is loaded from file
									sharedPlaylist = playlist;

									outIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
									// The id lets receivers match the broadcast to a playlist
									// without reading the static field.
									outIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

									broadcastManager.sendBroadcast(outIntent);
								}
							} else {
								final Intent outIntent = new Intent();

								outIntent.setAction(Audio594643_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

								// indicate file NOT loaded and pass its name in the broadcast
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Tells the receiver why nothing loaded: STALE, NOT_FOUND or
								// ERROR_LOADING.
								outIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
								outIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);

								broadcastManager.sendBroadcast(outIntent);
							}
						} else {
							// loading was cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							sendError(filename, null);
						}
					} else {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				}
			} else if((Audio594643_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist; EXPAND
				// has nothing to work on otherwise.
				final Playlist playlist = sharedPlaylist;

				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					final String playlistId = playlist.id;

					// check for cancellation before starting work, which could take a while
					int fileNamesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs both the flag and a filename other than the empty
					// string; a null filename still passes here and is rejected later by
					// savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;

					// Checked before reading resources and expanding, so a cancel received while
					// queued skips the work entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources res = getResources();

						if(res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	
							if(expander != null) {
								String[] fileNames = res.getStringArray(fileNamesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies the source playlist's metadata so the rebuilt playlist
								// keeps it.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;

								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// expandedPlaylist will be null if not cancelled and an error occurred
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						final Intent outIntent = new Intent();

						outIntent.setAction(Audio594643_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");

						// indicate playlist expanded and pass its id in the broadcast
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// do this to make playlist accessible via getCurrentPlaylist
						sharedPlaylist = expandedPlaylist;

						// The expanded playlist's id is sent, and it has just replaced
						// sharedPlaylist so receivers can fetch it through getCurrentPlaylist.
						outIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						broadcastManager.sendBroadcast(outIntent);

						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// status then moves on to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
			} else if((Audio594643_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME"));
			} else if((Audio594643_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			// CANCEL is acted on here on the main thread because a queued intent would only reach
			// onHandleIntent after the running request had finished.
			if((Audio594643_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if(fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to IntentService, which queues it; its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
