/*
 * An Android activity that lists one playlist in a RecyclerView and drives a bound AudioService
 * through intents, with play, pause, previous, next, shuffle and repeat controls. The playlist is
 * built directly from resource arrays, or, when those arrays mark it as expandable, comes from
 * Audio594660_PlaylistManager through LOAD, EXPAND and SAVE intents whose results return as local
 * broadcasts. AudioServiceReceiver turns service broadcasts into title, seek bar and button
 * updates, while mServiceConnection keeps the activity's playlist and the service's playlist in
 * step. Row context menus set a ringtone, notification or alarm sound after a settings and storage
 * permission chain, share a track, show a track info dialog fed by background tasks, and run cache
 * actions. onStart binds the service and registers receivers, and onStop saves, unbinds,
 * unregisters and drops cached views, so they must stay paired.
 */
package com.mivorio.dev897117.app1034306;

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

public class Audio594660 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean sEnabled = true;
	/**
	 * Ad policy object shared by every instance of this activity; shouldShowAds asks it about this
	 * activity with the key "none".
	 */
	private static MivorioActivity.AdPolicy sSharedHelper = new MivorioActivity.AdPolicy();

	/**
	 * Filled from the binder's serviceRef in onServiceConnected and cleared in onDestroy.
	 * serviceRef.get() can yield null, so most uses check it first; a few, such as those guarded
	 * by isPlayingPlaylist, rely on that check having passed.
	 */
	private AudioService mAudioService;
	/**
	 * Set only when mCacheConnection connects. While it is null, the download and delete menu
	 * actions fall back to starting AudioCacheService with an intent, and actions with no fallback
	 * do nothing.
	 */
	private AudioCacheService mCacheService;
	private boolean mCacheBound;
	private AudioServiceReceiver mAudioReceiver;
	private PlaylistManagerReceiver mPlaylistReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask mCacheTask;
	/**
	 * Passed to TrackNames.getName to build fallback share text when the computed share text comes
	 * out empty.
	 */
	int mCurrentIndex = -1;
	private int mControlsColor;
	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill its fields
	 * and onSaveInstanceState can read its scroll offset.
	 */
	private View mTrackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved while the dialog is showing, restored in
	 * onCreate with a default of 0, and reset to 0 each time new info is shown.
	 */
	int mTrackInfoScrollY;
	/**
	 * The six track info strings are filled by applyTrackInfo, displayed by onPrepareDialog, and
	 * written to and read from the saved instance state so the dialog survives recreation.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo"; when it comes back
	 * non-null, onCreate loads the playlist with a max age of 0 instead of a day.
	 */
	AudioItem mPendingItem;
	/**
	 * Task fetching track info; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask mInfoTask;
	/**
	 * Compared by hasNewErrorHtml with a stream URI; when they match, dialog 3 skips the network
	 * fetch and shows empty stream info. It is saved and restored under "LastBad7Html".
	 */
	volatile String mLastBadHtml;
	/**
	 * Pending sound request: type 1 is ringtone, 2 notification, 3 alarm, and the type doubles as
	 * the permission request code; the argument is the list position. Both are -1 when nothing is
	 * pending.
	 */
	private int mPendingPermissionType = -1;
	private int mPendingPermissionArg = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast mToast = null;
	/**
	 * Default tints, kept until applyThemeColor assigns colors derived from the theme or passed
	 * in.
	 */
	private int mAccentColor = -536870913;
	private int mIconColor = -536870913;
	/**
	 * onStart binds only when both mBound and mBinding are false, and onStop clears both after
	 * unbinding, so one start never binds twice.
	 */
	private boolean mBound = false;
	private boolean mBinding = false;
	/**
	 * True when the playlist comes from the playlist manager; it makes onStop save the list and
	 * onRestart reload or re-expand it.
	 */
	private boolean mExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed by
	 * onServiceConnected or refreshAdapter, whichever first has both a playlist and a service.
	 */
	private int mAutoPlayTrack = -1;
	/**
	 * When true and no explicit auto-play track is set, track 0 is played once the service and
	 * playlist are ready. onCreate sets it to false.
	 */
	private boolean mAutoPlayPending;

    /**
     * Switches that decide which context menu and action bar entries appear; onContextItemSelected
     * checks them again before acting.
     */
    private boolean mShowRingtoneMenu = true;
    private boolean mShowNotificationMenu = true;
    private boolean mShowAlarmMenu = true;
    private boolean mShowShareContext = true;
    private boolean mShowShareAction = true;

	/**
	 * Runs the base refresh and then loads a banner into contentAdLayout.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Negative positions are ignored; any other position starts that track and logs a "Play"
	 * analytics event.
	 */
	@Override
	public final void onItemClick(int position_) {
		if (position_ < 0) return;

		playTrack(position_);

		eventName();
		getString(R.string.Audio594660_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio594660");
	}

	/**
	 * Receives the service's state, position, now-playing text and error broadcasts through
	 * LocalBroadcastManager while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service holds this activity's playlist, so another
			// list playing in the service never changes these controls.
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing, so the STATE extra must be a
				// valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the now-playing text and the pause button, stops blinking,
					// and zeroes the seek bar and the elapsed time.
					case Preparing:
						if (mAudioService != null) {
							setTitleText(mAudioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped zeroes the progress and shows the play button; the title is cleared
					// unless it already shows the no_track placeholder, which is left in place.
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (mTrackTitle != null && !mTrackTitle.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					// Playing calls refreshPlaybackUi, which sets the bar's maximum and total time
					// and starts the one second progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					// Paused shows the play button and starts blinking the elapsed time view.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the list shows the new playback
				// state.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					// A missing extra counts as position 0, which moves the bar to the start and
					// shows "0:00".
					int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
				// Null or empty text shows the no_track placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (mAudioService != null) {
						String currentTitle = mTrackTitle;
						String noTitle = getString(R.string.no_track);
						// The condition holds only when the service is Stopped and a real title is
						// showing. Example: stopped, title "Song A", new text "Song B" gives "",
						// so the title is blanked rather than showing a track that is not playing.
						if (!(mAudioService.getState() != AudioService.PlaybackState.Stopped || currentTitle == null || currentTitle.equals(noTitle))) {
							// Show no title
							text = "";
						}
					}
				}
				setTitleText(text);
			}
			else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
	 * ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * True while the track info dialog is meant to be visible; OK and cancel clear it. It is saved
	 * across recreation, and when restored as true onCreate loads the playlist with a max age of
	 * 0.
	 */
	boolean mShowingTrackInfo;
	/**
	 * Both buttons go to confirmListener, which must tell them apart by the which argument;
	 * cancelListener covers back and outside touches, which press no button.
	 */
	private void showConfirmDialog(final String message_,
										 final DialogInterface.OnClickListener confirmListener,
										 DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(Audio594660.this);
		builder.setMessage(message_);
		builder.setPositiveButton(android.R.string.ok, confirmListener);
		builder.setNegativeButton(android.R.string.cancel, confirmListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
			{
				// Inflated with no parent because the AlertDialog owns the view; the reference is
				// kept for onPrepareDialog.
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio594660.this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog_, int which_) {
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog_) {
								mShowingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3: {
				// Indeterminate progress dialog. onPrepareDialog for id 3 starts the actual fetch,
				// and showTrackInfo removes this dialog when the result arrives.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog_) {
						// Cancelling stops the task and forgets the pending item. removeDialog
						// drops the cached dialog so the next showDialog(3) builds a fresh one and
						// prepares it again. Nothing happens when no task is running.
						if (mInfoTask != null) {
							mInfoTask.cancel(true);
							mInfoTask = null;
							mPendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk, the cache
	 * preferences and the service's playback state, off the main thread. mActivity must be
	 * assigned before execute because doInBackground dereferences it without a check. The Boolean
	 * result says whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio594660 mActivity;

		@Override
		protected final Object doInBackground(Object[] params_) {
			// No playlist or no bound cache service means nothing to reconcile, so the result is
			// false.
			if (mActivity.mPlaylist == null) return false;
			if (mActivity.mCacheService != null) {
				boolean modified = false;
				boolean useCache = CachePreferences.isCacheEnabled();
				boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

				if (mActivity.mAudioService != null) {
					// The current item is compared only when the service plays this list;
					// otherwise AudioItem.empty() is the comparison item.
					boolean isPlayingPlaylist = mActivity.mPlaylist.isSamePlaylist(mActivity.mAudioService.getPlaylist());
					AudioItem currentItem = isPlayingPlaylist ? mActivity.mAudioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = mActivity.mPlaylist.size();
					// The loop checks isCancelled on each item so that cancel(true) from onStop
					// stops it between items.
					for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
						AudioItem item = mActivity.mPlaylist.getItem(i);
						// Null items are skipped, so a partly filled playlist does not stop the
						// scan.
						if (item == null) continue;
						String fromUri = item.uri;
						boolean isCurrentItem = item.isSameItem(currentItem);
						if (mActivity.mCacheService.isInCache(fromUri)) {
							CacheItem cacheItem = mActivity.mCacheService.getItem(fromUri);
							// A pinned entry loses its flag when caching is off or its cached file
							// no longer exists.
							if (cacheItem.pinned) {
								if (!useCache || !mActivity.isCachedFile(cacheItem.fileName)) {
									mActivity.mCacheService.setItemFlag(fromUri, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (useCache && mActivity.isCachedFile(cacheItem.fileName)) {
									mActivity.mCacheService.setItemFlag(fromUri, true);
								}
								else {
									mActivity.mCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							// The state is read from the entry fetched before the updates above.
							CacheItem.CacheState cacheState = cacheItem.state;
							// A QUEUED entry is re-submitted only when auto download is on and the
							// item is still downloadable and not a live stream.
							if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
								// Item is queued, make sure it still should be
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									mActivity.mCacheService.downloadFile(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlayingPlaylist || !isCurrentItem) {
									mActivity.mCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// The current item of the playing list takes STREAMING or PLAYING from the
						// service, or PAUSED; in any other service state its entry is left
						// unchanged.
						if (isPlayingPlaylist && isCurrentItem) {
							if (mActivity.mAudioService.isPlaying()) {
								if (mActivity.mAudioService.isStreaming()) {
									mActivity.mCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
								}
								else {
									mActivity.mCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							}
							else if (mActivity.mAudioService.isPaused()) {
								mActivity.mCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the pinned and downloaded checks run, and
					// no entry is changed to a playback state.
					int playlistCount = mActivity.mPlaylist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
						AudioItem item = mActivity.mPlaylist.getItem(i);
						if (item == null) continue;
						String fromUri = item.uri;
						if (mActivity.mCacheService.isInCache(fromUri)) {
							CacheItem cacheItem = mActivity.mCacheService.getItem(fromUri);
							if (cacheItem.pinned) {
								if (!useCache || !mActivity.isCachedFile(cacheItem.fileName)) {
									mActivity.mCacheService.setItemFlag(fromUri, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Item was downloaded
								if (useCache && mActivity.isCachedFile(cacheItem.fileName)) {
									mActivity.mCacheService.setItemFlag(fromUri, true);
								}
								else {
									mActivity.mCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}

				return modified;
			}
			return false;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result_) {
			// The cast expects the Boolean from doInBackground. Rows are redrawn only when the
			// task was not cancelled and something changed.
			Boolean modified = (Boolean) result_;
			if (!isCancelled() && modified && mActivity.mRecyclerView != null) {
				RecyclerView.Adapter adapter = mActivity.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run copies the service position into the seek bar and elapsed time text. While the
	 * service reports playing, it posts itself on the seek bar again a second later; otherwise the
	 * cycle ends.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mAudioService == null) return;
			if (mSeekBar != null) {
				int position = mAudioService.getPosition();
				// A position of -1 means the service has none; the text then reads "0:00".
				if (position != -1) {
					mSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					mSeekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				boolean isPlaying = mAudioService.isPlaying();
				if (isPlaying) {
					mSeekBar.postDelayed(mProgressUpdater, 1000);
				}
			}
		}
	};

	protected LinearLayoutManager mLayoutManager;

	private boolean mNeedRefresh;
	private MenuItem mRefreshItem;
	private boolean mRefreshing;
	private boolean mRetainingInstance;

	/**
	 * Before the options menu exists, mRefreshing is set so onCreateOptionsMenu starts the
	 * animation later; once the refresh item exists, its action view is expanded and the flag is
	 * cleared.
	 */
	private void startRefreshAnimation() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
			mRefreshing = false;
		}
		else {
			mRefreshing = true;
		}
	}

	/**
	 * Collapses the refresh item's action view if the menu exists and clears the deferred flag in
	 * every case.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
		}
		mRefreshing = false;
	}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service. The bar is looked up again
	 * each time because onStop sets mSeekBar to null.
	 */
	private void refreshPlaybackUi() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			// With no service, or with the service playing another list, every control returns to
			// the idle state: bar disabled at 0, play button, "0:00" times, no_track title, no
			// blinking.
			if (mAudioService == null || !isPlayingPlaylist()) {
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				mSeekBar.setEnabled(true);
				if (mAudioService.hasTrack()) {
					int duration = mAudioService.getDuration();
					int currentPosition = 0;
					// The bar's maximum is the track duration, so positions from the service map
					// directly onto progress values.
					mSeekBar.setMax(duration);

					// The title is replaced only when no title view is cached, no title is set, or
					// the placeholder is showing, so a title already on screen, such as an error
					// message, stays.
					if (mTrackTitleView == null || mTrackTitle == null || mTrackTitle.equals(getString(R.string.no_track))) {
						setTitleText(mAudioService.getNowPlayingText());
					}

					currentPosition = mAudioService.getPosition();
					if (currentPosition != -1) {
						mSeekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The duration is read again for the total time text; -1 shows "0:00".
					duration = mAudioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the one second progress cycle only while the service is playing.
					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
				} else {
					mSeekBar.setProgress(0);
				}

				// A new listener is attached on every refresh. Only user drags seek, and only when
				// the service plays this list; the elapsed text follows the thumb either way.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (!fromUser) return;
						if (mAudioService == null) return;
						if (isPlayingPlaylist()) {
							mAudioService.seekTo(progress);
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

				updatePlayPauseButtons(mAudioService.isPlaying());
			}
		}
	}

	protected RecyclerView mRecyclerView;
	private Playlist mPlaylist;
	private CacheHolder mInfoLoader;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; its serviceRef may give null, which the later
			// steps check.
			mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			mBound = true;

			refreshPlaybackUi();

			if (mAudioService != null) {
				// Restarts the elapsed time blink when the bound service is paused on this list.
				if (isPlayingPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
					startTitleBlink();
				}
			}

			// Keeps both sides on one playlist.
			if (mPlaylist != null && mAudioService != null) {
				Playlist servicePlaylist = mAudioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance and gives it to the adapter, so the service's current
					// index and order are shown.
					boolean listChanged = mPlaylist.isSamePlaylist(servicePlaylist);
					if (listChanged) {
						mPlaylist = servicePlaylist;
						mAudioService.resumePosition = 0;
						mAudioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.resumePosition = 0;
					mAudioService.setAutoResume(false);
				}

				// A pending auto-play runs once the service is connected; an explicit track index
				// takes priority over the pending flag, and both are cleared after use.
				if (mAutoPlayTrack >= 0) {
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mAutoPlayPending = false;
				}
				else if (mAutoPlayPending) {
					playTrack(0);
					mAutoPlayPending = false;
				}
			}

			// Icons are refreshed from the saved modes, which getShuffleMode and getRepeatMode
			// read first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only mBound is cleared; mBinding stays set, so onStart does not bind again until
			// onStop has reset both.
			mBound = false;
		}
	};

	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file is selected first and the per-activity file is merged into it second,
			// so the merge lands in the shared cache file.
			mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			mCacheBound = true;
			mCacheService.selectFile("audio_cache.dat");
			mCacheService.loadAndMerge("Audio594660_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			mCacheBound = false;
			// The info loader is dropped together with the service connection.
			mInfoLoader = null;
		}
	};

	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private String mTrackTitle;
	private TextView mTrackTitleView;
	private SeekBar mSeekBar;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;

	/**
	 * Moves the playlist's index to the track and asks the service to play it. The index moves
	 * even when the adapter returns no item, after which nothing else happens; with no service,
	 * only the index changes.
	 */
	private void playTrack(int trackNumber_) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(trackNumber_);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber_) : null;
		if (item == null) return;

		if (mAudioService != null) {
			// The service gets this list with the resume position cleared and auto resume off, so
			// playback starts at the beginning of the chosen track.
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.resumePosition = 0;
			mAudioService.setAutoResume(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackNumber_);
			startService(intent);
			// Clearing the cached title view makes the next setTitleText look it up again.
			mTrackTitleView = null;
			// The service reference can outlive its binding after onServiceDisconnected; in that
			// case the play intent is also used to bind again, and the connection callback then
			// refreshes the UI.
			if (!mBound) {
				mBinding = true;
				bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Sets the accent color for play, pause, previous and next and the title and time texts, and
	 * the icon color for the shuffle and repeat indicators. -1 means derive the accent from the
	 * toolbar theme's primary text color; if there is no toolbar theme the current accent is kept.
	 */
	private void applyThemeColor(int themeColor_) {
		if (themeColor_ == -1) {
			int toolbarTheme_ = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme_ != 0) {
				mAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme_));
			}
		}
		else {
			mAccentColor = themeColor_;
		}
		// The icon color starts as the accent and becomes the toolbar theme's secondary text
		// color, computed with the accent, when such a theme exists.
		mIconColor = mAccentColor;
		int toolbarTheme_ = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme_ != 0) {
			mIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme_), mAccentColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}
	}

	@Override
	protected final void applyColors(int controlsBackground_, int themeColor_) {
		if (controlsBackground_ != -1) {
			mControlsColor = controlsBackground_;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(mControlsColor);
			}
		}
		applyThemeColor(themeColor_);
	}

	/**
	 * Each Blinker tick toggles the elapsed time view between visible and invisible; mTitleVisible
	 * holds the visibility for the next tick.
	 */
	private boolean mTitleVisible = false;
	private Blinker mBlinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (mCurrentTimeView != null) {
				mCurrentTimeView.setVisibility(mTitleVisible ? View.VISIBLE : View.INVISIBLE);
				mTitleVisible = !mTitleVisible;
			}
		}
	});

	private void startTitleBlink() {
		if (mBlinkHelper != null) {
			mBlinkHelper.start();
		}
	}

	/**
	 * Stops blinking and forces the elapsed time view visible, so a stop during an invisible phase
	 * does not leave it hidden. Nothing is done before that view has been looked up.
	 */
	private void resetTitleBlink() {
		if (mBlinkHelper != null && mCurrentTimeView != null) {
			mBlinkHelper.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar, looking it up if onStop cleared it, and resets the elapsed time text.
	 */
	private void resetProgressDisplay() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Hands a freshly loaded playlist to the service, keeping the track it is currently on.
	private void applyPlaylist(Playlist playlist_) {
		// Without a service or a playlist nothing is handed over.
		if (mAudioService == null || playlist_ == null) return;

		Playlist servicePlaylist_ = mAudioService.getPlaylist();
		if (servicePlaylist_ != null) {
			Playlist.reset();
			// Both callers assign the new list to mPlaylist before calling, so this test compares
			// the service's list with playlist_ itself. When they do not match, the index is
			// remapped below.
			if (!servicePlaylist_.matches(mPlaylist)) {
				// A different playlist held by the service is left alone and the new list is not
				// handed over.
				if (!servicePlaylist_.isSamePlaylist(playlist_)) return;
				int index_ = servicePlaylist_.getCurrentIndex();
				// The service's index is kept when it still points at the service's current item;
				// otherwise the current item is searched for in the new list, first as an item and
				// then by URI, and -1 results when it is not found.
				if (index_ == -1 || !AudioItem.areSame(servicePlaylist_.getItem(index_), mAudioService.getCurrentItem())) {
					AudioItem currentItem_ = mAudioService.getCurrentItem();
					if (currentItem_ != null) {
						index_ = playlist_.indexOf(currentItem_);
						if (index_ == -1) {
							index_ = playlist_.indexOfUri(currentItem_.uri);
						}
					}
					else {
						index_ = -1;
					}
				}
				// An invalid index, such as -1, leaves the new list's own current index unchanged.
				if (playlist_.isValidIndex(index_)) {
					playlist_.setCurrentIndex(index_);
				}
			}
			// The service's playback state is copied so rows show the correct state for the
			// current track.
			playlist_.playbackState = mAudioService.getState();
		}
		mAudioService.setPlaylist(playlist_);
		mAudioService.resumePosition = 0;
	}

	/**
	 * Builds the share sentence from the R.string.listening_to template. Without a title it uses
	 * only the URI. With a title it appends whatever of artist, album and year exist. Example:
	 * title "Song", artist "A", year "Y" gives "Song (A, Y)". A web link adds " " plus the URI. A
	 * null item formats the template with "".
	 */
	private String buildShareText(AudioItem item_) {
		String url = "";
		if (item_ != null) {
			String rawTitle = item_.title;
			if (rawTitle == null || rawTitle.length() <= 0) {
				String fromUri = item_.uri;
				if (fromUri != null && fromUri.length() > 0) {
					url = item_.uri;
				}
			}
			else {
				String title = rawTitle;

				String artist = item_.artist;
				String album = item_.album;
				// This local holds the item's year despite its name; it fills the last slot in the
				// parentheses.
				String genre = item_.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				if (hasArtist || hasAlbum || hasGenre) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasGenre) {
							title += ", " + genre;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasGenre) {
							title += ", " + genre;
						}
					}
					else if (hasGenre) {
						title += genre;
					}
					title += ")";
				}
				// A remote item also gets its URI after a space, for example "Song (A) " followed
				// by the URI.
				if (item_.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item_.uri;
				}
				url = title;
			}
		}
		return getString(R.string.listening_to, url);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu_, int position_) {
		if (mPlaylist != null && mPlaylist.isValidIndex(position_)) {
			AudioItem item_ = mPlaylist.getItem(position_);
			if (item_ != null) {
				menu_.setHeaderTitle(item_.title);
				menu_.add(6, position_, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu_.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report telephony.
			if (mShowRingtoneMenu && hasTelephony()) {
				menu_.add(1, position_, 0, R.string.audio_context_menu_ringtone);
			}
			if (mShowNotificationMenu) {
				menu_.add(2, position_, 0, R.string.audio_context_menu_notification_sound);
			}
			if (mShowAlarmMenu) {
				menu_.add(3, position_, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mShowShareContext) {
				menu_.add(4, position_, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Callers pass a cache entry's fileName, which getFilePath resolves to the cached file's path;
	 * null, an empty name or no cache service gives false.
	 */
	private boolean isCachedFile(String fromUri_) {
		if (mCacheService == null) return false;
		if (fromUri_ != null && fromUri_.length() > 0) {
			File cacheFile = new File(mCacheService.getFilePath(fromUri_));
			return cacheFile.exists();
		}
		return false;
	}

	/**
	 * True when the string is non-null and differs from mLastBadHtml.
	 */
	private boolean hasNewErrorHtml(String html_) {
		return html_ != null && !html_.equals(mLastBadHtml);
	}

	/**
	 * Records the pending type and position and then either acts at once or waits for a permission
	 * result. Without the storage permission it shows a rationale dialog when the system asks for
	 * one, or requests the permission directly, using the type as the request code that
	 * onRequestPermissionsResult maps back. With the permission it sets the sound now and clears
	 * the pending pair.
	 */
	private void requestStoragePermission(int fromType_, int fromPosition_) {
		mPendingPermissionType = fromType_;
		mPendingPermissionArg = fromPosition_;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog_, int which_) {
								switch (which_) {
									case DialogInterface.BUTTON_NEGATIVE: {
										mPendingPermissionType = -1;
										mPendingPermissionArg = -1;
										break;
									}
									// The request code is the recorded pending type, 1, 2 or 3,
									// matching the cases in onRequestPermissionsResult.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio594660.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingPermissionType);
										break;
									}
									default: {
										mPendingPermissionType = -1;
										mPendingPermissionArg = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog_) {
								mPendingPermissionType = -1;
								mPendingPermissionArg = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					fromType_);
			return;
		}
		// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does nothing
		// and only clears the pending pair.
		switch (fromType_) {
			case 1:
				setAsRingtone(fromPosition_, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(fromPosition_, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(fromPosition_, RingtoneManager.TYPE_ALARM);
				break;
		}
		mPendingPermissionType = -1;
		mPendingPermissionArg = -1;
	}

	/**
	 * Asks the user to open the system write settings screen for this package. The screen is
	 * started with request code 50, and onActivityResult continues the chain with the storage
	 * permission step.
	 */
	private void requestSettingsPermission(int fromType_, int fromPosition_) {
		mPendingPermissionType = fromType_;
		mPendingPermissionArg = fromPosition_;
		final String title_ = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title_,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog_, int which_) {
						switch (which_) {
							case DialogInterface.BUTTON_NEGATIVE: {
								mPendingPermissionType = -1;
								mPendingPermissionArg = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent_ = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent_.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
								Audio594660.this.startActivityForResult(intent_, 50);
								break;
							}
							default: {
								mPendingPermissionType = -1;
								mPendingPermissionArg = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog_) {
						mPendingPermissionType = -1;
						mPendingPermissionArg = -1;
					}
				});
	}
	@Override
	public void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
		switch (requestCode_) {
			case 50: {
				if (canWriteSettings()) {
					if (mPendingPermissionType != -1 && mPendingPermissionArg != -1) {
						requestStoragePermission(mPendingPermissionType, mPendingPermissionArg);
					}
				}
				else {
					mPendingPermissionType = -1;
					mPendingPermissionArg = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode_, resultCode_, data_);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid item, not a
	 * live stream, and for the ringtone type only, a telephony device. Each failure shows a toast
	 * and stops. On success SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int position_, int ringtoneType_) {
		if (!isStorageMounted()) {
			String typeName = getSoundTypeLabel(ringtoneType_);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (mPlaylist == null) {
			Toast.makeText(
					this, R.string.error_no_playlist,
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item_ = null;
		if (mPlaylist.isValidIndex(position_)) {
			item_ = mPlaylist.getItem(position_);
		}

		if (item_ == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (item_.type.isLiveStream()) {
			String typeName_ = getSoundTypeLabel(ringtoneType_);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, typeName_),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony()) {
			if (ringtoneType_ == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent_ = new Intent(Audio594660.this, SetRingtoneService.class);
		intent_.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item_);
		intent_.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
		intent_.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", ringtoneType_);
		startService(intent_);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent to mark it active;
	 * SEQUENTIAL and any other mode reset the shuffle drawable and use the icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode_) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode_) {
				case SEQUENTIAL:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * One Toast is reused so repeated toggles replace its text instead of queuing several toasts.
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text_) {
		if (text_ != null && text_.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text_);
				mToast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local list, shuffling it when the mode is SHUFFLE, then to the
	 * service's list. The service's list is shuffled only when there is no local list or
	 * hasSameOrder reports an order different from the local one. The mode name is stored under
	 * "PLAYLIST_MODE", where getSavedShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode_, String toast_) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = shuffleMode_;
			if (shuffleMode_ == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}

		Playlist playlist_ = mAudioService != null ? mAudioService.getPlaylist() : null;
		if (playlist_ != null) {
			playlist_.shuffleMode = shuffleMode_;
			if (shuffleMode_ == Playlist.ShuffleMode.SHUFFLE) {
				if (mPlaylist == null || !playlist_.hasSameOrder(mPlaylist)) {
					playlist_.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode_);

		SharedPreferences prefs_ = getPrefs();
		if (prefs_ != null) {
			SharedPreferences.Editor editor_ = prefs_.edit();
			if (editor_ != null) {
				editor_.putString("PLAYLIST_MODE", shuffleMode_.name());
				// commit writes synchronously, so the saved mode is on disk before the method
				// returns.
				editor_.commit();
			}
		}

		if (toast_ != null && toast_.length() > 0) {
			showToast(toast_);
		}
	}

	/**
	 * True only when a service and a playlist exist and the service's playlist is the same
	 * playlist as this activity's.
	 */
	private boolean isPlayingPlaylist() {
		if (mAudioService != null && mPlaylist != null) {
			return mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
		}
		return false;
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so the answer is true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
		// makes the result false.
		TelephonyManager telephony_ = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony_ == null || telephony_.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * OFF uses the plain repeat drawable with the icon color, ONE_TRACK the repeat-one drawable
	 * with the accent, and ALL_TRACKS the plain drawable, ending with the accent tint after the
	 * second setColorFilter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode_) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode_) {
				case OFF:
					iv.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor_ = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					iv.setColorFilter(primaryColor_);
					iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon and stores the mode name
	 * under "REPEAT_MODE", which getSavedRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode_, String toast_) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(repeatMode_);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode_;
		}
		updateRepeatIcon(repeatMode_);

		SharedPreferences prefs_ = getPrefs();
		if (prefs_ != null) {
			SharedPreferences.Editor editor_ = prefs_.edit();
			if (editor_ != null) {
				editor_.putString("REPEAT_MODE", repeatMode_.name());
				editor_.commit();
			}
		}

		if (toast_ != null && toast_.length() > 0) {
			showToast(toast_);
		}
	}

	/**
	 * Looks up the view on first use and caches it; if the layout lacks the view, the text is
	 * dropped.
	 */
	private void setTotalTimeText(String totalTime_) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(totalTime_);
		}
	}

	private void setCurrentTimeText(String text_) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(text_);
		}
	}

	/**
	 * The text is stored even without a view, because it is saved as "StatusText" and compared
	 * with the placeholder elsewhere. The view is looked up again after playTrack or onStop clear
	 * it.
	 */
	private void setTitleText(String text_) {
		mTrackTitle = text_;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(text_);
		}
	}

	private void updatePlayPauseButtons(boolean state_) {
		// The pause button shows only when the caller says playing and the service plays this
		// list; in every other case the play button shows, and the two are never visible together.
		boolean isPlaying_ = state_ && isPlayingPlaylist();

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (isPlaying_) {
				mPlayButton.setVisibility(View.GONE);
			}
			else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (isPlaying_) {
				mPauseButton.setVisibility(View.VISIBLE);
			}
			else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to label strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType_) {
		int resId_;
		switch (soundType_) {
			case RingtoneManager.TYPE_ALARM:
				resId_ = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId_ = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId_ = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType_));
		}
		return getString(resId_);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
			// Play restarts the playlist's current index in the service, which is 0 only when
			// there is no playlist and is passed unchanged otherwise, with player type 0.
			case R.id.play:
				if (mAudioService == null) return;
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.resumePosition = 0;

				int trackIndex = 0;
				if (mPlaylist != null) {
					trackIndex = mPlaylist.getCurrentIndex();
				}

				Intent intent_ = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent_.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
				intent_.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				startService(intent_);
				eventName();
				getString(R.string.Audio594660_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594660");
				break;

			case R.id.pause:
				if (mAudioService == null) return;
				intent_ = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
				startService(intent_);
				break;

			case R.id.stop:
				if (mAudioService == null) return;
				intent_ = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
				startService(intent_);
				break;

			// When the service plays this list it handles previous itself; otherwise only the
			// local index moves and the rows are redrawn, and with no playlist a toast is shown.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					intent_ = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
					startService(intent_);
				}
				else if (mPlaylist != null) {
					mPlaylist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Works like previous: forwarded to the service when it plays this list, otherwise a
			// manual local advance with a redraw.
			case R.id.next:
				if (isPlayingPlaylist()) {
					intent_ = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
					startService(intent_);
				}
				else if (mPlaylist != null) {
					mPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode playMode = getRepeatMode();

				switch (playMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio594660_activity_title);

		final ViewStub stub
				= (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}

		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		boolean resultFromTrackInfo = false;
		// Restores the dialog and title state saved by onSaveInstanceState; a restored pending
		// item means a track info fetch was interrupted.
		if (savedInstanceState != null) {
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mPendingItem != null) {
				resultFromTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mTrackTitle = savedInstanceState.getString("StatusText");
			if (mTrackTitle != null) {
				setTitleText(mTrackTitle);
			}
			mRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			mExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent_ = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay the
		// track.
		if (intent_ != null && savedInstanceState == null) {
			mAutoPlayTrack = intent_.getIntExtra("AutoPlayTrack", -1);
			intent_.getBooleanExtra("fromNotification", false);
		}

		mAutoPlayPending = false;
		// When the manager is idle, the resource arrays decide whether the playlist is expandable.
		if (!Audio594660_PlaylistManager.isLoadingOrExpanding(this)) {
			mExpandable = Playlist.isExpandable(this,
					com.mivorio.dev897117.app1034306.R.array.Audio594660_track_types,
					com.mivorio.dev897117.app1034306.R.array.Audio594660_track_files);
			if (mExpandable) {
				mNeedRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day: a saved playlist older than that is
				// not accepted by the load. The age drops to 0 when a track info dialog was
				// showing or loading.
				long maxAge_ = 86400000;
				if (mShowingTrackInfo || resultFromTrackInfo) {
					maxAge_ = 0;
				}
				loadPlaylist(maxAge_);
			}
			else {
				// A list that is not expandable is built directly from the file, title,
				// description and type arrays with the saved modes and shown at once.
				Playlist.PlaylistExpander expander_ = new Playlist.PlaylistExpander(this);
				expander_.id = "Audio594660/playlist_48";
				Playlist.PlaylistExpander tracks_ = expander_.addTracks(this,
						com.mivorio.dev897117.app1034306.R.array.Audio594660_track_files,
						com.mivorio.dev897117.app1034306.R.array.Audio594660_track_titles,
						com.mivorio.dev897117.app1034306.R.array.Audio594660_track_descriptions,
						com.mivorio.dev897117.app1034306.R.array.Audio594660_track_types);
				tracks_.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks_.shuffleMode = getShuffleMode();
				tracks_.repeatMode = getRepeatMode();
				tracks_.ownerClassName = getClass().getName();
				mPlaylist = tracks_.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, expandability is recomputed only on a fresh start; after
			// recreation the saved flags are kept. The refresh animation restarts if an expansion
			// is running.
			if (savedInstanceState == null) {
				mExpandable = Playlist.isExpandable(this,
						com.mivorio.dev897117.app1034306.R.array.Audio594660_track_types,
						com.mivorio.dev897117.app1034306.R.array.Audio594660_track_files);
				mNeedRefresh = mExpandable;
			}
			if (Audio594660_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			mDisplayRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the accent from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mShowShareAction) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (mNeedRefresh) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mRefreshing) {
				startRefreshAnimation();
			}
		}
		else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (mInfoTask != null) {
			mInfoTask.cancel(true);
			mInfoTask = null;
		}
		mPendingItem = null;
		mAudioService = null;
		super.onDestroy();
	}

	/**
	 * Gives the manager a freshly built playlist with this list's id and modes through the static
	 * setCurrentPlaylist, then sends the resource array ids and the JSON file name with save after
	 * expanding set. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Context appContext_ = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.EXPAND", null, appContext_, Audio594660_PlaylistManager.class);
		Playlist.PlaylistExpander expander_ = new Playlist.PlaylistExpander(this);
		expander_.id = "Audio594660/playlist_48";
		expander_.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander_.shuffleMode = getShuffleMode();
		expander_.repeatMode = getRepeatMode();
		expander_.ownerClassName = getClass().getName();
		Audio594660_PlaylistManager.setCurrentPlaylist(expander_.build());
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio594660_track_files);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio594660_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio594660_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio594660_track_types);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594660_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON no older than maxAge_ milliseconds; the result is a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge_) {
		Intent intent_ = new Intent("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.LOAD", null, this, Audio594660_PlaylistManager.class);
		intent_.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594660_playlist.json");
		intent_.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_);
		startService(intent_);
	}

	/**
	 * Returns "audio_event", the lower-cased type name with "_event" appended.
	 */
	private static String eventName() {
		String baseName_ = "Audio".toLowerCase();
		return baseName_ + "_event";
	}

	/**
	 * Creates the adapter the first time and afterwards swaps in the current playlist, then
	 * restores the saved scroll position and runs any pending auto-play.
	 */
	private void refreshAdapter() {
		if (mRecyclerView == null) return;
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							mPlaylist,
							com.mivorio.dev897117.app1034306.R.layout.audio_list_row_audio594660));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		restoreListPosition();
		if (mPlaylist != null && mAudioService != null) {
			if (mAutoPlayTrack >= 0) {
				boolean isPlaylistLoaded_ = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				// && binds tighter than ||, so the track plays when the service is stopped, or
				// when it is paused on a different playlist; a paused service on this list is left
				// alone. The requested track index is consumed either way.
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isPlaylistLoaded_) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			}
			else if (mAutoPlayPending) {
				boolean isPlaylistLoaded_ = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isPlaylistLoaded_) {
					playTrack(0);
				}
			}
			else return;
			mAutoPlayPending = false;
		}
	}

	private void restoreListPosition() {
		// getPreferences is this activity's private file, separate from the named file used for
		// modes; with no saved value the list scrolls to 0.
		SharedPreferences prefs_ = getPreferences(Context.MODE_PRIVATE);
		if (prefs_ != null) {
			int listIndex_ = prefs_.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listIndex_);
			}
		}
	}

	/**
	 * Stores the first completely visible row, using 0 when none is completely visible, together
	 * with the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (mLayoutManager != null) {
			int firstVisible_ = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible_ == -1) {
				firstVisible_ = 0;
			}
			SharedPreferences prefs_ = getPreferences(Context.MODE_PRIVATE);
			if (prefs_ != null) {
				SharedPreferences.Editor editor_ = prefs_.edit();
				if (editor_ != null) {
					editor_.putInt("listIndex", firstVisible_);
					if (mPlaylist != null) {
						editor_.putString("playerState", mPlaylist.playbackState.name());
						editor_.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor_.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev897117.app1034306.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode supplies OFF when the key is absent, so the playlist, service and OFF
		// fallbacks here run only when getPrefs returns null. A stored name that is not a
		// RepeatMode makes valueOf throw.
		Playlist.RepeatMode mode_ = getSavedRepeatMode();
		if (mode_ == null) {
			if (mPlaylist != null) {
				mode_ = mPlaylist.repeatMode;
			}
			else if (mAudioService != null) {
				mode_ = mAudioService.getRepeatMode();
			}
			else {
				mode_ = Playlist.RepeatMode.OFF;
			}
		}
		return mode_;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same rule as getRepeatMode: the saved value, with SEQUENTIAL as its default, wins, and
		// the other fallbacks run only when getPrefs returns null.
		Playlist.ShuffleMode mode_ = getSavedShuffleMode();
		if (mode_ == null) {
			if (mPlaylist != null) {
				mode_ = mPlaylist.shuffleMode;
			}
			else if (mAudioService != null) {
				mode_ = mAudioService.getShuffleMode();
			}
			else {
				mode_ = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode_;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode_ = null;
		SharedPreferences prefs_ = getPrefs();
		if (prefs_ != null) {
			String name_ = prefs_.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode_ = Playlist.RepeatMode.valueOf(name_);
		}
		return mode_;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode_ = null;
		SharedPreferences prefs_ = getPrefs();
		if (prefs_ != null) {
			String name_ = prefs_.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode_ = Playlist.ShuffleMode.valueOf(name_);
		}
		return mode_;
	}

	/**
	 * With stream metadata the title becomes the item title, a blank line, then the stream title.
	 * Example: "Song" and "Live Now" give "Song\n\nLive Now". Status 0 shows offline; any other
	 * value shows online. Artist, album and year come from the file's tags, and are blank for a stream.
	 */
	private void applyTrackInfo(AudioItem item_, TrackInfo2 info_, TrackInfo tags_) {
		// The reference test against TrackInfo2.empty() chooses between the stream branch and the
		// plain title.
		if (info_ != null && info_ != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");

			// An empty stream title leaves just the item title.
			mTrackInfoTitle = info_.getSongTitle().length() <= 0 ? item_.title : item_.title + newline + newline + info_.getSongTitle();

			int code_ = info_.status;
			mTrackInfoShoutcast = getString(code_ == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
					getString(R.string.metadata_current_listeners, info_.currentListeners, info_.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, info_.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, info_.maxListeners) + newline +
					getString(R.string.metadata_bitrate, info_.bitrate);
		}
		else {
			mTrackInfoTitle = item_.title;
			mTrackInfoShoutcast = "";
		}
		mTrackInfoArtist = tags_ != null ? tags_.artist : "";
		mTrackInfoAlbum = tags_ != null ? tags_.album : "";
		mTrackInfoYear = tags_ != null ? tags_.year : "";
		// The description always comes from the playlist item, not from tags or stream data.
		mTrackInfoDescription = item_.description;
	}

	/**
	 * Called from the info task callbacks. It forgets the task and pending item at once, then on
	 * the main handler removes the progress dialog, fills the fields, resets the scroll offset and
	 * shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item_, final TrackInfo2 info_, final TrackInfo tags_) {
		mInfoTask = null;
		mPendingItem = null;
		if (mHandler == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				applyTrackInfo(item_, info_, tags_);
				mTrackInfoScrollY = 0;
				mShowingTrackInfo = true;
				showDialog(2);
				hasNewErrorHtml(item_.uri);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item_) {
		int menuItem = item_.getItemId();
		if (menuItem == -1) {
			return super.onContextItemSelected(item_);
		}

		boolean modified_ = false;
		Intent intent_ = null;

		switch (item_.getGroupId()) {

			// Sound types 1, 2 and 3 first need write settings access; without it the settings
			// screen is requested, and the storage step follows from onActivityResult.
			case 1:
				if (mShowRingtoneMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(1, menuItem);
					}
					else {
						requestSettingsPermission(1, menuItem);
					}
				}
				break;
			case 2:
				if (mShowNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(2, menuItem);
					}
					else {
						requestSettingsPermission(2, menuItem);
					}
				}
				break;
			case 3:
				if (mShowAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(3, menuItem);
					}
					else {
						requestSettingsPermission(3, menuItem);
					}
				}
				break;
			case 4:
			{
				// Share
				if (mShowShareContext) {
					Intent shareIntent_ = null;
					if (mPlaylist != null) {
						AudioItem songItem_ = mPlaylist.getItem(menuItem);
						if (songItem_ != null) {
							// The share text comes from the item's tags; the fallback uses
							// TrackNames when that text is empty.
							String text = buildShareText(songItem_);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, TrackNames.getName(this, mCurrentIndex));
							}
							shareIntent_ = new Intent(Intent.ACTION_SEND);
							shareIntent_.setType("text/plain");
							shareIntent_.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else {
						Toast.makeText(
								this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent_ != null) {
						this.startActivity(shareIntent_);
					}
				}
				break;
			}
			case 6:
			{
				if (mPlaylist != null) {
					AudioItem trackItem = mPlaylist.getItem(menuItem);
					if (trackItem != null) {
						// onPrepareDialog for id 3 reads mPendingItem and starts the matching
						// fetch task.
						mPendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				// Download and play
				if (mPlaylist != null) {
					AudioItem trackItem_ = mPlaylist.getItem(menuItem);
					if (trackItem_ != null && trackItem_.isDownloadable() && !trackItem_.type.isLiveStream()) {
						// Two separate IdGenerator request codes keep the load PendingIntent and
						// the play PendingIntent distinct, since PendingIntents with equal intents
						// and equal request codes are the same object. The play intent carries the
						// row index, playlist id, manager prefix, title and a PendingIntent that
						// reloads the saved playlist.
						int requestCode = IdGenerator.next();
						Playlist playlist_ = mPlaylist;
						String title = trackItem_.title;
						Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", menuItem);
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
						if (playlist_ != null) {
							playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", playlist_.id);
						}
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
								Audio594660_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
						}

						Intent load = Audio594660_PlaylistManager.createLoadIntent(this, "Audio594660_playlist.json");
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), load, 0));
						PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);

						// The cache service receives the play PendingIntent with the download;
						// without a bound service a DOWNLOAD intent with AUTOPLAY true carries it
						// instead.
						if (playPending != null) {
							if (mCacheService != null) {
								mCacheService.download(trackItem_.uri, false, true, playPending);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", trackItem_.uri);
								downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", playPending);
								startService(downloadIntent);
							}
							eventName();
							getString(R.string.Audio594660_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio594660");
						}
						else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download
				if (mPlaylist != null) {
					AudioItem trackItem_ = mPlaylist.getItem(menuItem);
					if (trackItem_ != null && trackItem_.isDownloadable() && !trackItem_.type.isLiveStream()) {
						// Without a bound cache service a DOWNLOAD intent with AUTOPLAY false is
						// prepared and started after the switch.
						if (mCacheService == null) {
							intent_ = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent_.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", trackItem_.uri);
							intent_.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
						}
						else {
							mCacheService.downloadFile(trackItem_.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (mPlaylist != null && mCacheService != null) {
					AudioItem trackItem_ = mPlaylist.getItem(menuItem);
					if (trackItem_ != null) {
						mCacheService.cancelDownload(trackItem_.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Play
				playTrack(menuItem);
				eventName();
				getString(R.string.Audio594660_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594660");
				break;
			}
			case 16:
			{
				// Pause
				if (mAudioService != null) {
					if (mPlaylist != null) {
						// Pause applies only when the row is the current track of the list the
						// service plays; the pause intent is started after the switch.
						boolean showPauseButton = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(menuItem);
						if (showPauseButton) {
							mAudioService.resumePosition = 0;
							mAudioService.setAutoResume(false);
							intent_ = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
						}
					}
				}
				break;
			}
			case 17:
			{
				// Stop
				if (mAudioService != null) {
					if (mPlaylist != null) {
						// Stop follows the same rule as pause.
						boolean showStopButton = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(menuItem);
						if (showStopButton) {
							mAudioService.resumePosition = 0;
							mAudioService.setAutoResume(false);
							intent_ = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
						}
					}
				}
				break;
			}
			case 18:
			{
				// Clear
				if (mAudioService != null && mPlaylist != null) {
					// For the track now playing, the service seeks to 0 and the stored progress is
					// zeroed; for any other row only the stored progress is zeroed, and only with
					// a bound cache service. Rows are redrawn when something changed.
					boolean isPlayingTrack = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(menuItem);
					if (isPlayingTrack) {
						mAudioService.resumePosition = 0;
						mAudioService.setAutoResume(false);
						mAudioService.seekTo(0);
						if (mCacheService != null) {
							mCacheService.setItemProgress(mPlaylist.getUri(menuItem), 0);
						}
						modified_ = true;
					}
					else if (mCacheService != null) {
						mCacheService.setItemProgress(mPlaylist.getUri(menuItem), 0);
						modified_ = true;
					}
					if (modified_) {
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete
				if (mPlaylist != null) {
					AudioItem trackItem_ = mPlaylist.getItem(menuItem);
					if (trackItem_ != null) {
						// Without a bound cache service a DELETE intent for the URI is prepared
						// and started after the switch.
						if (mCacheService == null) {
							intent_ = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent_.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", trackItem_.uri);
						}
						else {
							mCacheService.deleteItem(trackItem_.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item_);
		}
		if (intent_ != null) {
			startService(intent_);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled_ decides whether the base class also sees the item; the shuffle cases leave it
		// false.
		boolean handled_ = false;

		Playlist.RepeatMode repeatMode_;
		Playlist.ShuffleMode shuffleMode_;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled_ = true;
				break;
			}

			case R.id.refresh:
				// The scroll position is saved first so refreshAdapter can restore it after the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				eventName();
				getString(R.string.Audio594660_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio594660");
				handled_ = true;
				break;

			case R.id.share:
			{
				String url = "";
				// With a track in the service, the text is the template around the now-playing
				// text, plus the URI for a remote item; for example now-playing "X" on a remote
				// item gives the template with "X", then a space and the URI.
				if (mAudioService != null && mAudioService.hasTrack()) {
					url = mAudioService.getNowPlayingText();
					if (url == null || url.length() <= 0 || url.equals(getString(R.string.no_track))) {
						url = "";
					}
					else {
						url = getString(R.string.listening_to, url);
					}

					AudioItem item_ = mAudioService.getCurrentItem();
					if (item_ != null && item_.isRemote()) {
						if (url.length() > 0) {
							url += " ";
						}
						url += item_.uri;
					}
				}
				else {
					// Without a service track, the playlist's current item is used; an index of -1
					// leaves the text empty, so the TrackNames fallback is used.
					if (mPlaylist != null) {
						if (mPlaylist.getCurrentIndex() == -1) {
							url = "";
						}
						else {
							AudioItem item_ = mPlaylist.getCurrentItem();
							url = buildShareText(item_);
						}
					}
				}
				if (url.length() == 0) {
					url = getString(R.string.listening_to, TrackNames.getName(this, mCurrentIndex));
				}
				Intent intent_ = new Intent(Intent.ACTION_SEND);
				intent_.setType("text/plain");
				intent_.putExtra(Intent.EXTRA_TEXT, url);
				this.startActivity(intent_);

				handled_ = true;
				break;
			}

			case R.id.stop:
				if (mAudioService != null) {
					Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(stopIntent);
				}
				handled_ = true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode_ = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode_, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode_ = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode_, null);
				break;

			// The repeat items need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					repeatMode_ = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode_, null);
					handled_ = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					repeatMode_ = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode_, null);
					handled_ = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					repeatMode_ = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode_, null);
					handled_ = true;
				}
				break;
		}
		return handled_ || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		mRetainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			{
				// Each section, artist, album, year, stream info and description, hides its
				// heading, divider and text together when its value is null or empty.
				if (!mShowingTrackInfo || mTrackInfoView == null) return;

				TextView tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
							mTrackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View headerView = mTrackInfoView.findViewById(R.id.artist_heading);
				View lineView = mTrackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist == null || mTrackInfoArtist.length() <= 0) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				headerView = mTrackInfoView.findViewById(R.id.album_heading);
				lineView = mTrackInfoView.findViewById(R.id.album_line);
				tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() <= 0) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				headerView = mTrackInfoView.findViewById(R.id.year_heading);
				lineView = mTrackInfoView.findViewById(R.id.year_line);
				tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear == null || mTrackInfoYear.length() <= 0) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				headerView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() <= 0) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				headerView = mTrackInfoView.findViewById(R.id.description_heading);
				lineView = mTrackInfoView.findViewById(R.id.description_line);
				tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription == null || mTrackInfoDescription.length() <= 0) {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// layout, and only in the description branch.
						final ScrollView scroll_ = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scroll_ != null) {
							scroll_.post(new Runnable() {
								@Override
								public void run() {
									scroll_.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem item = mPendingItem;
				// With no pending item the progress dialog is removed in a posted runnable rather
				// than during this prepare call.
				if (item == null) {
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}
				// For live streams, stream info is fetched unless the URI equals mLastBadHtml; a
				// null result becomes empty info. Streams get no file tags.
				if (item.type.isLiveStream()) {
					if (hasNewErrorHtml(item.uri)) {
						mPendingItem = item;
						StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
							@Override
							public void onLoaded(TrackInfo2 result) {
								TrackInfo2 info = result;
								if (info == null) {
									info = TrackInfo2.empty();
								}
								showTrackInfo(item, info, null);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						mInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty(), null);
					}
					return;
				}
				mPendingItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						showTrackInfo(item, TrackInfo2.empty(), result);
					}
				};
				// Assets are opened as file descriptors from the playlist folder; without a
				// playlist the folder is "Audio594660", and an empty folder means the bare URI.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					mInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = mPlaylist != null ? mPlaylist.folder : "Audio594660";
						if (!(folder == null || "".equals(folder))) {
							fileName = folder + "/" + fileName;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(fileName);
						assetTask.execute(new AssetFileDescriptor[]{descriptor});
					} catch (IOException e) {
						e.printStackTrace();
						mInfoTask = null;
						mPendingItem = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									String message = "Unable to extract metadata from file \"" + item.uri +
											"\"\nfrom folder \"" + mPlaylist.folder + "\".";
									Toast.makeText(Audio594660.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					// Other items have their tags read from the URI by MetadataLoader.
					MetadataLoader loader = new MetadataLoader(listener);
					mInfoTask = loader;
					loader.execute(new String[]{item.uri});
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu = shuffle == null ? null : shuffle.getSubMenu();
		MenuItem selection;
		if (shuffleMenu != null) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			selection = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (selection != null) {
				selection.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu = repeat == null ? null : repeat.getSubMenu();
		if (repeatMenu != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			int menuId_ = R.id.repeat_mode_off;
			switch (repeatMode) {
				case ONE_TRACK:
					menuId_ = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId_ = R.id.repeat_mode_all;
					break;
			}
			selection = repeatMenu.findItem(menuId_);
			if (selection != null) {
				selection.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(mPendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(mPendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(mPendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		mPendingPermissionType = -1;
		mPendingPermissionArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, ads refresh and the manager's stored status decides:
		// EXPANDED expands again, SAVED reloads with a one day max age, and any other status does
		// nothing.
		if (mExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio594660_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMsecs = 86400000;
				loadPlaylist(maxAgeMsecs);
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
		// Set when the system retains state across a configuration change; onPause sets it back to
		// false.
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match those read in onCreate. The scroll offset is written only while the info
		// dialog shows; otherwise the key is absent and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (mPendingItem != null) {
			outState.putParcelable("GettingTrackInfo", mPendingItem);
		}
		outState.putString("LastBad7Html", mLastBadHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scroll_ = mTrackInfoView.findViewById(R.id.scrollview);
			if (scroll_ != null) {
				mTrackInfoScrollY = scroll_.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mRefreshing);
		outState.putBoolean("NeedRefreshAction", mNeedRefresh);
		outState.putBoolean("PlaylistIsExpandable", mExpandable);
		outState.putString("StatusText", mTrackTitle);
	}

	/**
	 * Hands the current list to the manager through the static slot before sending SAVE, so the
	 * service saves this list to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent_ = new Intent("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.SAVE", null, this, Audio594660_PlaylistManager.class);
		intent_.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594660_playlist.json");
		Audio594660_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent_);
	}

	@Override
	public void onStart() {
		super.onStart();
		mPlayerType = PodcastPreferences.getPlayerType(this);

		if (!mBound && !mBinding) {
			mBinding = true;
			Intent intent_ = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
			intent_.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
			bindService(intent_, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, so repeated starts
		// do not register it twice; onStop unregisters it and sets the field to null.
		if (mAudioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new AudioServiceReceiver();
			if (mAudioReceiver != null) mBroadcastManager.registerReceiver(mAudioReceiver, audioFilter);
		}
		if (mRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) mBroadcastManager.registerReceiver(mRingtoneReceiver, ringtoneFilter);
		}
		if (mPlaylistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null) mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mExpandable) {
			boolean isSaving_ = Audio594660_PlaylistManager.isSavingOrExpanding(this);
			if (!isSaving_) {
				savePlaylist();
			}
		}
		if (mCacheTask != null) {
			mCacheTask.cancel(true);
			mCacheTask = null;
		}

		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
			mBinding = false;
		}

		if (mAudioReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}
		mTrackTitleView = null;
		mSeekBar = null;
		stopRefreshAnimation();
		resetTitleBlink();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Created with the activity on the main thread, so posted runnables can touch dialogs and
	 * views.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int mDisplayRotation = -1;
	/**
	 * Applies playlist manager results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService_ = false;
				if (mAudioService != null) {
					// Computed before mPlaylist is replaced: the service is updated only if it has
					// no list or holds the old one.
					updateService_ = mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist);
				}
				Playlist.RepeatMode mode_ = getRepeatMode();
				Playlist.ShuffleMode shuffleMode_ = getShuffleMode();
				Playlist playlist = Audio594660_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The loaded list takes the saved modes, goes through applyPlaylist, is shown
					// and saved, and is pushed to the service when updateService_ allows;
					// updateService_ is true only when a service exists.
					mPlaylist = playlist;
					mPlaylist.repeatMode = mode_;
					mPlaylist.shuffleMode = shuffleMode_;
					applyPlaylist(mPlaylist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (updateService_) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (mAudioService != null) {
						if (isPlayingPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
							startTitleBlink();
						}
					}
				}
			}
			else if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list was found, so the list is built again by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving, since the manager was asked to save after
				// expanding; the refresh animation stops whether or not a list arrived.
				boolean updateService_ = false;
				if (mAudioService != null) {
					updateService_ = mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist);
				}
				Playlist.RepeatMode mode_ = getRepeatMode();
				Playlist.ShuffleMode shuffleMode_ = getShuffleMode();
				Playlist playlist = Audio594660_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = mode_;
					mPlaylist.shuffleMode = shuffleMode_;
					applyPlaylist(mPlaylist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService_) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString_ = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				if (statusString_ != null) {
					// valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING changes anything, by stopping the refresh animation.
					PlaylistStatus error_ = PlaylistStatus.valueOf(statusString_);
					switch (error_) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio594660_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared policy allows them for this activity.
		return sSharedHelper.isAllowed(this, "none");
	}
}
