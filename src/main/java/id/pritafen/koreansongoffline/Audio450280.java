/*
 * Shows one audio playlist as a scrolling list with a player control bar, and drives playback
 * through a bound AudioService. The list is built either straight from resource arrays or by the
 * playlist manager service. PlaylistManagerReceiver turns that service's load, expand and error
 * broadcasts into a new Playlist, which is shown and handed to the audio service.
 * AudioServiceReceiver and progressUpdater copy the service's state and position into the seek
 * bar, times, title and play or pause buttons, but only while the service plays this same
 * playlist. onStart binds and registers receivers; onStop saves, unbinds and unregisters.
 */
package id.pritafen.koreansongoffline;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity listens for the control bar's button clicks, and for the row clicks and row context
 * menus of AudioListAdapter. refreshPlaylistView passes this object to the adapter for those
 * listener roles, so onClick, onItemClick and onCreateItemContextMenu below all receive their
 * events from views this class set up.
 */
public class Audio450280 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	//------------------------------------------------------------------------------------------
	// AudioServiceReceiver - handles playback state messages from the audio service.
	//------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless isPlayingCurrentPlaylist holds, so a different
		 * playlist playing in the service never moves this screen's seek bar or title. In the
		 * state-changed branch, PlaybackState.valueOf throws if the state extra is missing or
		 * names no constant.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure this broadcast is for the current playlist id.
			if (!isPlayingCurrentPlaylist())
				return;

			AudioService.PlaybackState state;
			String action = intent.getAction();

			if ("id.pritafen.koreansongoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra
						("id.pritafen.koreansongoffline.extra.STATE");
				state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing means a new track is loading. The title is taken from the service,
					// and position and time are zeroed because the new track's position is not
					// known yet.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Paused starts the blink timer so the current time flashes. The other states
					// call stopTimeBlink, which stops it and leaves the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// On Stopped the title is blanked unless it already shows the no-track text,
					// so that placeholder survives a stop.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// All rows are redrawn after any state change, because the adapter's rows reflect
				// which track is current and what state it is in.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("id.pritafen.koreansongoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra uses the same units as the seek bar maximum, which
					// refreshPlayerUi sets from getDuration. A missing extra counts as 0 and
					// resets the bar to the start.
					int seekPos = intent.getIntExtra
							("id.pritafen.koreansongoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("id.pritafen.koreansongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty title shows the no-track placeholder. A real title that
				// arrives while the service is Stopped is blanked, unless the placeholder is
				// showing, which matches what the Stopped case does to the title.
				String title = intent.getStringExtra("id.pritafen.koreansongoffline.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0))
					title = getString(R.string.no_track);
				else if (audioService != null)
				{
					state = audioService.getState();
					if ((state == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						title = "";
				}
				setTrackTitle(title);
			}
			else if ("id.pritafen.koreansongoffline.broadcast.TRACK_CHANGED".equals(action))
			{}
			else if ("id.pritafen.koreansongoffline.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without the message extra
				// leaves the title unchanged.
				String msg = intent.getStringExtra("id.pritafen.koreansongoffline.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}


	//------------------------------------------------------------------------------------------
	// AudioCacheServiceReceiver - receives broadcasts from the AudioCacheService
	//------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	//------------------------------------------------------------------------------------------
	// CacheSyncTask - syncs up the cache status based on files downloaded, etc.
	//------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task reads playlist, cacheService and audioService through this reference.
		 * doInBackground returns false without touching anything when playlist or cacheService is
		 * null.
		 */
		Audio450280 activity;

		/**
		 * Checks each cached record of the playlist against the files on disk. A pinned record
		 * whose file is missing is unpinned. An unpinned DOWNLOADED record is pinned if its file
		 * exists, otherwise reset to NONE. The loops test isCancelled on each track, so the cancel
		 * in onStop ends a long list early. The Boolean result tells onPostExecute whether any
		 * record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] unused)
		{
			boolean listChanged = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// With caching disabled every file counts as absent. Every pinned track is then
				// unpinned and every downloaded one reset to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				// Without a bound audio service only the file checks run. The else branch also
				// sets status from the playing track and requests queued downloads.
				if (activity.audioService == null)
				{
					int trackIndex, itemCount = activity.playlist.size();
					String fileName, itemKey;
					for (trackIndex = 0; (trackIndex < itemCount) && !isCancelled(); ++trackIndex)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							itemKey = item.uri;
							if (activity.cacheService.isInCache(itemKey))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemKey);
								if (cacheItem.pinned)
								{
									boolean cacheFileExists = false;
									if (cacheEnabled && (activity.cacheService != null))
									{
										fileName = cacheItem.fileName;
										if ((fileName != null) && (fileName.length() > 0))
										{
											String cacheFilePath =
													activity.cacheService.getFilePath(fileName);
											File cacheFile = new File(cacheFilePath);
											cacheFileExists = cacheFile.exists();
										}
									}
									if (!cacheFileExists)
									{
										activity.cacheService.setItemPinned(itemKey, false);
										listChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheFileExists = false;
									if (cacheEnabled && (activity.cacheService != null))
									{
										fileName = cacheItem.fileName;
										if ((fileName != null) && (fileName.length() > 0))
										{
											String cacheFilePath = activity.cacheService.getFilePath(fileName);
											File cacheFile = new File(cacheFilePath);
											cacheFileExists = cacheFile.exists();
										}
									}
									if (cacheFileExists)
										activity.cacheService.setItemPinned(itemKey, true);
									else
										activity.cacheService.setItemStatus
												(itemKey, CacheItem.CacheState.NONE);
									// listChanged is set on both outcomes, since either pinning or
									// resetting to NONE changes how the row is drawn.
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Only when the service plays this same playlist is its current item used.
					// Otherwise isCurrentItem is computed against an empty AudioItem rather than
					// against a track from another list.
					boolean isPlayingCurrent =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlayingCurrent)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int trackIndex, itemCount = activity.playlist.size();
					for (trackIndex = 0; (trackIndex < itemCount) && !isCancelled(); ++trackIndex)
					{
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track == null)
							continue;

						String fileName;
						String itemKey = track.uri;
						boolean isCurrentItem = track.isSameAs(currentItem);
						if (activity.cacheService.isInCache(itemKey))
						{
							CacheItem item = activity.cacheService.getItem(itemKey);
							if (item.pinned)
							{
								boolean cacheFileExists = false;
								if (cacheEnabled && (activity.cacheService != null))
								{
									fileName = item.fileName;
									if ((fileName != null) && (fileName.length() > 0))
									{
										String cacheFilePath = activity.cacheService.getFilePath(fileName);
										File cacheFile = new File(cacheFilePath);
										cacheFileExists = cacheFile.exists();
									}
								}
								if (!cacheFileExists)
								{
									activity.cacheService.setItemPinned(itemKey, false);
									listChanged = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheFileExists = false;
								if (cacheEnabled && (activity.cacheService != null))
								{
									fileName = item.fileName;
									if ((fileName != null) && (fileName.length() > 0))
									{
										String cacheFilePath = activity.cacheService.getFilePath(fileName);
										File cacheFile = new File(cacheFilePath);
										cacheFileExists = cacheFile.exists();
									}
								}
								if (cacheFileExists)
									activity.cacheService.setItemPinned(itemKey, true);
								else
									activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
								listChanged = true;
							}

							// A QUEUED track is only requested when auto-download is on, and only
							// if it is downloadable and not a live stream. A PLAYING or STREAMING
							// status left on a track the service is not on is reset to STOPPED.
							CacheItem.CacheState state = item.state;
							if (autoCacheEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
									activity.cacheService.requestDownload(track.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING))
							{
								if (!isPlayingCurrent || !isCurrentItem)
								{
									activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
						}

						// For the track the service is on, the status comes from the service:
						// STREAMING or PLAYING while playing, depending on isStreaming, and PAUSED
						// while paused. In any other service state, continue skips the listChanged
						// flag.
						if (isPlayingCurrent && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(
											itemKey, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(
											itemKey, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
								activity.cacheService.setItemStatus(
										itemKey, CacheItem.CacheState.PAUSED);
							else
								continue;
							listChanged = true;
						}
					}
				}
			}

			return listChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground. Rows are redrawn only when
			// something changed and the task was not cancelled.
			Boolean listChanged = (Boolean)result;
			if (!isCancelled() && listChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{}
	}


	//------------------------------------------------------------------------------------------
	// SetRingtoneReceiver - receives broadcasts from the SetRingtoneService
	//------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{}
			else if ("id.pritafen.koreansongoffline.SetRingtoneService.ERROR".equals(action))
			{}
		}
	}


	//------------------------------------------------------------------------------------------
	// PlaylistManagerReceiver - handles broadcast from playlist manager service.
	//------------------------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both swap in the manager's current playlist;
		 * LOADED also saves it and refreshes the player UI. NOT_LOADED falls back to expanding,
		 * and an ERROR with ERROR_EXPANDING status stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean restartPlayer = false;

			if ("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist newPlaylist;
				// restartPlayer is decided before this.playlist is replaced. It is true when the
				// service has no playlist, or holds one isSameAs the list about to be replaced, so
				// the new list takes over what the service plays.
				if (audioService == null)
					restartPlayer = false;
				else
				{
					Playlist current = audioService.getPlaylist();
					restartPlayer = (current == null) || (current.isSameAs(playlist));
				}
				// The modes are read before the swap, so that if getRepeatMode or getShuffleMode
				// fall back to playlist fields they read the outgoing list. The new list then
				// inherits them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio450280_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may carry the service's current track index onto the new
					// list. savePlaylist then writes the merged result back through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					// When restartPlayer holds, the new list is set on the service here even if
					// syncServicePlaylist returned early without doing so.
					if (restartPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi();
					// refreshPlayerUi does not start the blink, so a service paused on this list
					// restarts it here.
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if
				("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved playlist was not loaded, so the list is built from the track resource
				// arrays instead. expandPlaylist also starts the refresh spinner, which the
				// EXPANDED or ERROR branch stops.
				expandPlaylist();
			}
			else if
				("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same as the LOADED branch but without savePlaylist, because the expand
				// request asks the manager to save after expanding. The spinner is stopped even if
				// the manager has no current playlist.
				Playlist newPlaylist;
				if (audioService == null)
					restartPlayer = false;
				else
				{
					Playlist current = audioService.getPlaylist();
					restartPlayer = (current == null) || (current.isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio450280_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (restartPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if
				("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{}
			else if ("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with valueOf, which throws if it names no
				// PlaylistStatus. A missing extra is ignored.
				String statusName = intent.getStringExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	//------------------------------------------------------------------------------------------
	// syncServicePlaylist - hands a newly loaded playlist to the audio service, keeping the
	// current track selected if the service was already playing the same playlist.
	//------------------------------------------------------------------------------------------
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service. If the service holds a different object, the new list
		// is accepted only when isSameAs says it is the same playlist. Otherwise the method
		// returns and the service keeps what it is playing. If the service holds no playlist, the
		// new one is handed over with no index or state carried across.
		if ((audioService != null) && (newPlaylist != null))
		{
			// When the service list matches the activity's current list, no index is carried and
			// only the player state is copied. The carrying only happens when it differs from the
			// activity's list but isSameAs the new one.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkState();
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
						return;
					// When the service list's own index still points at the service's current
					// item, that index is reused as it is in the new list. Otherwise the item is
					// looked up in the new list, first as an item and then by uri. For example, if
					// the service plays the track that sits at index 4 of the new list,
					// indexOfItem returns 4.
					int trackIndex = serviceList.getCurrentIndex();
					if ((trackIndex == -1) ||
							!AudioItem.areSame(serviceList.getItem(trackIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							trackIndex = newPlaylist.indexOfItem(currentTrack);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfFile(currentTrack.uri);
						}
						else
							trackIndex = -1;
					}
					// An index of -1, or one out of range for the new list, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's playback state is copied onto the new list; saveListScroll later
				// stores it under playerState.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}


	//------------------------------------------------------------------------------------------
	// AudioServiceConnection - manages connection to the AudioService
	//------------------------------------------------------------------------------------------
	private ServiceConnection playerConnection =
	                new ServiceConnection()
	                {
		                @Override
		                public final void onServiceConnected(ComponentName className, IBinder service)
		                {
			                // The binder exposes the service through serviceRef. The bound flag is
			                // set before refreshPlayerUi, which needs audioService to show
			                // anything but the idle state.
			                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			                serviceBound = true;
			                refreshPlayerUi();
			                AudioService.PlaybackState state;
			                if ((audioService != null) && isPlayingCurrentPlaylist())
			                {
				                state = audioService.getState();
				                if (state == AudioService.PlaybackState.Paused)
				                {
					                if (blinkTimer != null)
						                blinkTimer.start();
				                }
			                }

			                // If the service already holds a non-empty list isSameAs ours, the
			                // activity adopts the service's instance, so index and state changes
			                // made by the service show in this screen. If the service list is null
			                // or empty, ours is handed over. A different non-empty list is left
			                // alone.
			                if (playlist != null)
			                {
				                if (audioService != null)
				                {
					                Playlist activePlaylist = audioService.getPlaylist();
					                if ((activePlaylist != null) && (activePlaylist.size() != 0))
					                {
						                if (playlist.isSameAs(activePlaylist))
						                {
							                playlist = activePlaylist;
							                audioService.playerType = 0;
							                audioService.setKeepPosition(false);
							                AudioListAdapter adapter =
									                (AudioListAdapter)recyclerView.getAdapter();
							                if (adapter != null)
								                adapter.setPlaylist(activePlaylist);
						                }
					                }
					                else
					                {
						                audioService.setPlaylist(playlist);
						                audioService.playerType = 0;
						                audioService.setKeepPosition(false);
					                }

					                // A track named in the launch intent takes precedence over
					                // generic auto-play. Both are cleared, so auto-play happens at
					                // most once. As in refreshPlaylistView, a service that plays,
					                // or is paused on this list, is left alone.
					                boolean mayPlay = audioService.isStopped() || (audioService.isPaused()
							                && !playlist.isSameAs(audioService.getPlaylist()));
					                if (autoPlayTrack >= 0)
					                {
						                if (mayPlay)
							                playTrack(autoPlayTrack);
						                autoPlayTrack = -1;
						                autoPlayPending = false;
					                }
					                else if (autoPlayPending)
					                {
						                if (mayPlay)
							                playTrack(0);
						                autoPlayPending = false;
					                }
				                }
			                }

		                	updateShuffleIcon(getShuffleMode());
		                	updateRepeatIcon(getRepeatMode());
		                }

		                @Override
		                public final void onServiceDisconnected(ComponentName className)
		                {
			                // Only the bound flag is cleared; audioService keeps its reference
			                // until onDestroy, and bindPending is not reset here.
			                serviceBound = false;
		                }
	                };


	//------------------------------------------------------------------------------------------
	// CacheConnection - manages connection to the AudioCacheService
	//------------------------------------------------------------------------------------------
	private ServiceConnection cacheConnection =
	                new ServiceConnection()
	                {
		                @Override
		                public final void onServiceConnected(ComponentName className, IBinder service)
		                {
			                // The service is pointed at the shared audio_cache.dat record file,
			                // then mergeAndDelete is called with this screen's own cache file
			                // name.
			                ServiceBinder binder = (ServiceBinder)service;
			                cacheService = (AudioCacheService)binder.serviceRef.get();
			                cacheBound = true;
			                cacheService.setCurrentFile("audio_cache.dat");
			                cacheService.mergeAndDelete("Audio450280_cache.dat");
		                }

		                @Override
		                public final void onServiceDisconnected(ComponentName className)
		                {
			                cacheBound = false;
			                // cacheManager is dropped together with the binding.
			                cacheManager = null;
		                }
	                };

	/**
	 * Called from the remote metadata callback and from the fallbacks in onPrepareDialog. The task
	 * is treated as finished, so both task and pending track are cleared first. The dialog work is
	 * posted to handler so it runs on the thread that created the activity.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post
					(
							new Runnable()
							{
								@Override
								public void run()
								{
									// The progress dialog (id 3) is removed, so the track info
									// dialog (id 2) is the only one showing.
									removeDialog(3);

									String info, cr = System.getProperty("line.separator");
									// Null metadata, or the very object ShoutcastMetadata.empty()
									// returns (compared by reference), shows only the item title
									// with no stream section.
									if ((metadata == null) || (metadata == ShoutcastMetadata.empty()))
									{
										trackInfoTitle = audioItem.title;
										info = "";
									}
									else
									{
										// A non-empty stream title is added to the item title
										// after two line separators, so both show in the dialog
										// heading.
										if (metadata.getTitle().length() > 0)
											trackInfoTitle = audioItem.title + cr + cr + metadata.getTitle();
										else
											trackInfoTitle = audioItem.title;
										// The stream section reads online or offline from a
										// non-zero status, then current and unique listeners,
										// peak, maximum and bitrate, one per line.
										info = getString(
														metadata.status != 0 ?
																R.string.metadata_status_online :
																R.string.metadata_status_offline) +
														cr + getString(
														R.string.metadata_current_listeners,
														metadata.currentListeners,
														metadata.uniqueListeners) + cr +
														getString(
																R.string.metadata_peak_listeners,
																metadata.peakListeners) + cr +
														getString(
																R.string.metadata_max_listeners,
																metadata.maxListeners) + cr +
														getString(
																R.string.metadata_bitrate,
																metadata.bitrate);
									}
									trackInfoShoutcast = info;
									// Artist, album and year are blanked, so onPrepareDialog hides
									// those rows for stream items.
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							}
					);
		}
	}


	// Describes the track with its details and, for streams, its URL.
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details += year;
					}
					else
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					title = details + ")";
				}
				if (item.hasWebUrl())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}


	// UI elements.
	protected RecyclerView recyclerView;
	/**
	 * Used by restoreListScroll and saveListScroll to move to and read the first visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// Toolbar color.
	private int toolbarColor, accentColor, secondaryColor;

	// Cached theme index.
	int themeId = -1;

	private static boolean firstRun = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * True only on a fresh launch not made from a notification. Cleared after the first auto-play
	 * attempt in refreshPlaylistView or onServiceConnected, so auto-play happens at most once per
	 * launch.
	 */
	private boolean autoPlayPending;

	/**
	 * Whether the track list must be expanded through the playlist manager rather than built from
	 * arrays. Saved across recreation; it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * progressWhenReady records a spinner requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it then. refreshNeeded decides whether that menu keeps the
	 * refresh item at all.
	 */
	private boolean progressWhenReady, refreshNeeded;
	/**
	 * Null when the refresh item was removed or the menu is not yet built; startRefreshSpinner and
	 * stopRefreshSpinner check it.
	 */
	private MenuItem refreshMenuItem;

	// Option flags
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and which group
	 * ids onContextItemSelected acts on; shareActionEnabled controls the action bar share item.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// Keep track of a request code and track number to use after requesting write settings
	// permission.
	private int pendingRequestCode = -1;
	/**
	 * -1 means no permission flow is in progress. Both fields are reset to -1 whenever the flow
	 * ends, whether granted, denied or cancelled.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The saved preference wins. The playlist, then the service, then OFF are used only when
	 * loadSavedRepeatMode returns null, which happens only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The same order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * A missing key yields OFF. valueOf throws if the stored text names no RepeatMode;
	 * setRepeatMode always stores a mode's name().
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName =
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * A missing key yields SEQUENTIAL, and setShuffleMode writes the key under the same name,
	 * PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName =
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * A named file holds the modes, while the scroll position uses getPreferences, whose file is
	 * named after the activity class, so the two sets of keys stay apart.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("id.pritafen.koreansongoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListScroll()
	{
		// A missing key restores index 0, the top of the list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// Returns NO_POSITION when no row is fully visible. That is saved as 0, so a restore
			// scrolls to the top. commit writes synchronously before onPause returns.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					// The playlist's player state and current index are stored with the scroll
					// position when a playlist exists.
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
	 * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000) or 0.
	 */
	private void loadSavedPlaylist(long maxAge)
	{
		// Try to load the playlist.
		Intent intent = new Intent("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.action.LOAD", null,
				this, Audio450280_PlaylistManager.class);
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME",
				"Audio450280_playlist.json");
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is published through the manager's static setter before the service starts, so
	 * the save writes this object.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.action.SAVE", null,
				this, Audio450280_PlaylistManager.class);
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME",
				"Audio450280_playlist.json");
		Audio450280_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager is given an empty playlist that carries the name, id and current modes, plus the
	 * ids of the four track resource arrays to fill it from. It saves after expanding and replies
	 * with PLAYLIST_EXPANDED or with ERROR and the ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("id.pritafen.koreansongoffline.Audio450280.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio450280_PlaylistManager.class);
		Playlist.Builder bldr = new Playlist.Builder(this);
		bldr.name = "Audio450280/playlist_0";
		bldr.source = Playlist.PlaylistSource.AUTOMATIC;
		bldr.shuffleMode = getShuffleMode();
		bldr.repeatMode = getRepeatMode();
		bldr.id = getClass().getName();
		Audio450280_PlaylistManager.setCurrentPlaylist(bldr.build());
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio450280_track_files);
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio450280_track_titles);
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio450280_track_descriptions);
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio450280_track_types);
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME",
				"Audio450280_playlist.json");
		intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The adapter is created once; later calls only swap its playlist. If audioService is still
	 * null the auto-play flags are kept, so onServiceConnected can try them when the binding
	 * arrives.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio450280));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			// A track named in the launch intent wins over auto-play of track 0. Playback starts
			// only if the service is stopped, or paused on a different list, so a service already
			// playing or paused on this list is left alone.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	//------------------------------------------------------------------------------------------
	// blinkTimer - used to blink the current time when paused
	//------------------------------------------------------------------------------------------
	private BlinkTimer blinkTimer = new BlinkTimer(
								                                   new Runnable()
								                                   {
									                                   @Override
									                                   public void run()
									                                   {
										                                   // Each tick toggles the current-time view between
										                                   // visible and invisible. stopTimeBlink leaves it
										                                   // visible.
										                                   if (currentTimeView != null)
										                                   {
											                                   int visibility =
													                                   (timeBlinkState ?
															                                   View.VISIBLE :
															                                   View.INVISIBLE);
											                                   currentTimeView.setVisibility(visibility);
											                                   timeBlinkState = !timeBlinkState;
										                                   }
									                                   }
								                                   }
	                                   );

	/**
	 * Starts false, so the first blink tick hides the current time and the next one shows it.
	 */
	private boolean timeBlinkState;


	//------------------------------------------------------------------------------------------
	// showingTrackInfo - whether the track info dialog is showing.
	//------------------------------------------------------------------------------------------
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog for id 2. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	// Cached track info
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
					trackInfoShoutcast, trackInfoDescription;
	/**
	 * Restored from the saved state and applied by a posted scrollTo once the description is
	 * shown.
	 */
	int trackInfoScrollY;

	// Network item info is being retrieved for.
	AudioItem pendingTrack;
	/**
	 * Cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;

	// Metadata is only requested for URLs other than this one.
	volatile String lastBadHtml;

	/**
	 * A null url counts as equal, so a stream with no uri never starts a remote fetch. For
	 * example, after a failed fetch of URL U, a second info request for U returns false and shows
	 * the item with empty metadata right away.
	 */
	private boolean differsFromLastBad(String url)
	{
		boolean differs = (url != null) && !url.equals(lastBadHtml);
		return differs;
	}


	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio450280_activity_title);
	}


	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames =
			getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	/**
	 * A swatch of opaque white leaves the control bar background unchanged. The text color becomes
	 * the accent. As an int, opaque white 0xFFFFFFFF equals -1, so white text makes
	 * applyThemeColor take the theme color instead.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != 0xFFFFFFFF)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean restoringTrackInfo = false;

		// Set the title
		setToolbarTitle(R.string.Audio450280_activity_title);

		// Initialize the player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		// setInflatedId(View.NO_ID) lets the inflated layout keep its own root id. If inflation
		// returns null the stub is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need their click listener.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// Initialize the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The row size does not depend on the adapter's contents, so item changes do not force the
		// RecyclerView to measure itself again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Cache the theme id.
		if (themeId == -1)
			themeId = AppDefaults.getThemeId(this);

		// Restore the saved instance state
		if (savedInstanceState != null)
		{
			// Either a showing info dialog or a pending info lookup counts as restoring track
			// info. That later sets the playlist load's maximum age to 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle both writes the view and sets statusText again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Handle intent extras.
		boolean handledFromNotification = false;

		// autoPlayTrack is read even before the playlist exists; refreshPlaylistView or
		// onServiceConnected uses it once a list and the service are both present.
		Intent intent = getIntent();
		if (intent != null)
		{
			// Set the position to load, in case the playlist hasn't loaded yet.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// Auto-start playback only if we aren't recreating from a saved state and we
			// weren't launched from a notification.
			if (intent.getBooleanExtra("fromNotification", false))
				handledFromNotification = true;
		}

		// Load the playlist
		autoPlayPending = ((savedInstanceState == null) && !handledFromNotification);
		// When the manager is already loading or expanding, for example after recreation in the
		// middle of a refresh, no new request is made and the pending broadcast delivers the list.
		// Only the spinner state is restored.
		if (!Audio450280_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable
					(
							this,
							R.array.Audio450280_track_types,
							R.array.Audio450280_track_files
					);
			// An expandable list is loaded asynchronously, and the refresh menu item is enabled
			// for it.
			if (playlistExpandable)
			{
				// Request refresh if needed.
				refreshNeeded = true;

				// Try to load the saved playlist.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0;
				loadSavedPlaylist(maxAge);
			}
			else
			{
				// Create a playlist from the static file list.
				Playlist.Builder bldr =
						new Playlist.Builder(this);
				bldr.name = "Audio450280/playlist_0";
				bldr = bldr.addTracks
						(
								this,
								R.array.Audio450280_track_files,
								R.array.Audio450280_track_titles,
								R.array.Audio450280_track_descriptions,
								R.array.Audio450280_track_types
						);
				bldr.source = Playlist.PlaylistSource.AUTOMATIC;
				bldr.shuffleMode = getShuffleMode();
				bldr.repeatMode = getRepeatMode();
				bldr.id = this.getClass().getName();
				playlist = bldr.build();

				// Refresh the playlist in the list view.
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
						(
								this,
								R.array.Audio450280_track_types,
								R.array.Audio450280_track_files
						);
				refreshNeeded = playlistExpandable;
			}
			if (Audio450280_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Lower the music volume instead of the notification volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Update the ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Determine the current display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
		                getDefaultDisplay();
		// The rotation is stored in displayRotation.
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyThemeColor to take the accent from the toolbar theme.
		applyThemeColor(-1);
	}


	public void onResume()
	{
		super.onResume();
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * The scroll position is saved on every pause. configChanging is cleared here;
	 * onRetainCustomNonConfigurationInstance sets it again when the activity is being recreated
	 * for a configuration change.
	 */
	public void onPause()
	{
		super.onPause();

		// Save the list scroll position
		saveListScroll();

		configChanging = false;
	}


	@Override
	public void onDestroy()
	{
		// The info task is cancelled with interruption and both lookup references are dropped
		// before the activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	protected void onRestart()
	{
		// Only expandable lists are refreshed on restart. EXPANDED status expands again, SAVED
		// reloads the saved file with a one-day maximum age, and any other status does nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio450280_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				// Try to load the default playlist.
				loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The info dialog's scroll offset is read only while it shows. Otherwise the key is not
		// written and the restore defaults to 0.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	private String statusText;

	@Override
	public void onStart()
	{
		// playerType is read from preferences, while the bind intent carries 0 as its player type
		// extra.
		super.onStart();

		// Get the player type that should be used from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound)
		{
			// bindPending stops a second bindService while one is outstanding. onStop clears it
			// only when the binding had completed.
			if (!bindPending)
			{
				bindPending = true;

				Intent intent = new Intent("id.pritafen.koreansongoffline.audio.action.START", null,
				                           this, AudioService.class);
				intent.putExtra("id.pritafen.koreansongoffline.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register for AudioService broadcast messages.
		if (audioServiceReceiver == null)
		{
			// Receivers are created once per start. onStop unregisters them and sets the fields to
			// null, so the next onStart registers them again.
			IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.broadcast.STATE_CHANGED");
			filter.addAction("id.pritafen.koreansongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("id.pritafen.koreansongoffline.broadcast.POSITION_CHANGED");
			filter.addAction("id.pritafen.koreansongoffline.broadcast.TRACK_CHANGED");
			filter.addAction("id.pritafen.koreansongoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register for SetRingtoneService broadcast messages.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
			                "id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("id.pritafen.koreansongoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Register for PlaylistManagerService broadcast messages.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter
			                (
			                                "id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_LOADED"
			                );
			filter.addAction
			                (
			                                "id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			                );
			filter.addAction
			                (
			                                "id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_SAVED"
			                );
			filter.addAction
			                (
			                                "id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			                );
			filter.addAction
			                (
			                                "id.pritafen.koreansongoffline.Audio450280.PlaylistManager.broadcast.ERROR"
			                );
			filter.addCategory
			                (
			                                Intent.CATEGORY_DEFAULT
			                );
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Until the service connects this shows the idle state: a disabled seek bar, zero times
		// and the no-track title.
		refreshPlayerUi();

	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding it. The cache sync
	 * task is cancelled, and the service binding and all three receivers are released. The cached
	 * title view and seek bar are dropped so later calls look them up again.
	 */
	public void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio450280_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Stop listening for AudioService broadcasts
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for SetRingtoneService broadcasts
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for PlaylistManagerService broadcasts
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references to UI elements
		trackTitleView = null;
		seekBar = null;

		// Stop the refresh spinner
		stopRefreshSpinner();
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops recording
			// the dialog as open.
			case 2:		// Audio track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog
						.Builder bldr =
								new android.support.v7.app.AlertDialog.Builder(this);
				dialog = bldr.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton
								(
										android.R.string.ok, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog,
											                    int which)
											{
												showingTrackInfo = false;
											}
										}
								)
						.setOnCancelListener
								(
										new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(
															DialogInterface dialogInterface)
											{
												showingTrackInfo = false;
											}
										}
								)
						.create();
				break;

			// The progress dialog is indeterminate. Cancelling it cancels the lookup task and
			// removes the dialog, so the next showDialog(3) builds a new one and runs
			// onPrepareDialog again.
			case 3:		// Getting track info
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialogInterface)
									{
										if (trackInfoTask != null)
										{
											trackInfoTask.cancel(true);
											trackInfoTask = null;
											pendingTrack = null;
											removeDialog(3);
										}
									}
								}
				);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each field row has a heading, a line and a text view. All three are hidden with
				// GONE when the field is null or empty, so no empty headings show.
				if (showingTrackInfo)
				{
					if (trackInfoView == null)
						break;

					// Hide the heading/lines/items for empty fields.
					View headingView, lineView;
					TextView textView;
					String metaText;

					// Title text
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title shows the track_has_no_title string rather than a blank
						// heading.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							metaText = trackInfoTitle;
						else
							metaText = getString(R.string.track_has_no_title);
						textView.setText(metaText);
					}

					// Artist info
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Album info
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Year info
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Shoutcast info
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling before layout would have no height to scroll through.
							final ScrollView scrollView =
											(ScrollView)trackInfoView.findViewById
											(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
			{
				// Live streams fetch remote metadata unless their uri failed last time. Files use
				// AssetInfoTask for assets and StreamTrackInfoTask for anything else. A null
				// pendingTrack shows an empty item.
				final AudioItem track = pendingTrack;
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						// Request additional web metadata if the data has changed.
						if (differsFromLastBad(track.uri))
						{
							// Keep a reference to the item we're trying to get info for.
							pendingTrack = track;
							RemoteTrackInfoTask task = new RemoteTrackInfoTask
															(
																			new RemoteTrackInfoTask.Callback()
																			{
																				@Override
																				public void onMetadata(ShoutcastMetadata metadata)
																				{
																					showTrackInfo(track, metadata);
																				}
																				@Override
																				public void onError(String streamUri, int code)
																				{
																					// Only unparseable or failed fetches record the URL.
																					// Other error codes leave lastBadHtml alone, so the
																					// next request retries.
																					if ((RemoteTrackInfoTask.UNPARSEABLE == code) || (RemoteTrackInfoTask.FETCH_FAILED == code))
																						Audio450280.this.lastBadHtml = streamUri;
																				}
																			}
															);
							trackInfoTask = task;
							task.execute(track.uri);
						}
						else
							showTrackInfo(track, ShoutcastMetadata.empty());
					}
					else
					{
						pendingTrack = track;
						TrackDetailsListener callback =
						                        new TrackDetailsListener()
						                        {
							                        @Override
							                        public void onTrackDetails(
							                                        final TrackDetails trackInfo)
							                        {
								                        trackInfoTask = null;
								                        pendingTrack = null;

								                        if (handler != null)
								                        {
									                        handler.post(
												new Runnable() {
													@Override
													public void run() {
														// Dismiss the progress dialog.
														removeDialog(3);

														// The detail title wins when non-empty; otherwise
														// the item title is used. A null result leaves
														// album, artist and year empty, which hides their
														// rows.
														if ((trackInfo != null) &&
																(trackInfo.title != null) &&
																(trackInfo.title.length() > 0))
															trackInfoTitle = trackInfo.title;
														else
															trackInfoTitle = track.title;
														trackInfoAlbum = (trackInfo != null ? trackInfo.album : "");
														trackInfoArtist = (trackInfo != null ? trackInfo.artist : "");
														trackInfoYear = (trackInfo != null ? trackInfo.year : "");
														trackInfoShoutcast = "";
														trackInfoDescription = track.description;
														trackInfoScrollY = 0;
														showingTrackInfo = true;
														showDialog(2);
													}
												}
									                        );
								                        }
							                        }
						                        };
						if (track.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								// Get the AFD
								String filePath = track.uri;
								// The asset path is prefixed with the playlist folder when one is
								// set. For folder "audio" and uri "x.mp3" the path opened is
								// "audio/x.mp3".
								String audioFolder = playlist.folder;
								if ((audioFolder != null) && !"".equals(audioFolder))
									filePath = audioFolder + "/" + filePath;
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								task.execute(afd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the lookup is abandoned and the
								// item is shown with empty metadata.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(
												new Runnable()
												{
													@Override
													public void run()
													{
														// Dismiss the progress dialog.
														removeDialog(3);
														showTrackInfo(track, ShoutcastMetadata.empty());
													}
												}
									);
								}
							}
						}
						else
						{
							StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(track.uri);
						}
					}
				}
				else
				{
					// With no pending track the progress dialog is replaced by an info dialog for
					// an empty item.
					if (handler != null)
					{
						handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											// Dismiss the progress dialog.
											removeDialog(3);
											showTrackInfo(AudioItem.empty(), ShoutcastMetadata.empty());
										}
									}
						);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When the share action is enabled the share item is pinned to the action bar with its
		// icon; otherwise it is removed from the menu.
		if (shareActionEnabled)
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
			menu.removeItem(R.id.share);

		// The refresh item is kept only when refreshNeeded is set. A spinner requested before the
		// menu existed is started now that the item is available.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode menu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "shuffle on" entry.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Repeat mode menu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// ALL_TRACKS and ONE_TRACK check their own entries; any other mode checks "off".
				switch (repeatMode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					default:
						id = R.id.repeat_mode_off;
				}
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				break;

			// Refresh
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt.
				saveListScroll();
				expandPlaylist();
				break;

			// Audio shuffle mode
			case R.id.shuffle_mode_on:
				// The shuffle cases report unhandled, so the superclass also receives the
				// selection after the mode is set.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Audio repeat mode
			case R.id.repeat_mode_all:
				// Without a playlist the repeat mode is left as it is and the selection goes to
				// the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
					handled = false;
				break;

			// Share
			case R.id.share:
			{
				String text = "";
				String itemUrl;

				// Describe the track playing in the service, or else the current playlist item.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.hasWebUrl())
						{
							if (text.length() > 0)
								text += " ";
							// Get the stream URL
							itemUrl = currentItem.uri;
							text += itemUrl;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					text = describeTrack(playlist.getCurrentItem());

				// Fall back to a default description.
				if (text.length() == 0)
					text = getString(R.string.listening_to,
							AppDefaults.getAppName(this, themeId));

				// The text is sent as a plain-text ACTION_SEND intent started directly, so the
				// system picks the receiving app.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}

			// Stop
			case R.id.stop:
				// Stop playback
				if (audioService != null)
				{
					// Stop goes through startService with the service's own stop action rather
					// than a direct call.
					Intent intent = new Intent(audioService.getStopAction(), null,
					                           this,
					                           audioService.getClass());
					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code that requestWriteSettingsPermission uses for the system
		// write-settings screen. If writing is now allowed, the stored request moves on to the
		// storage permission check; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The stored request is cleared after any result, including denial and codes handled by
		// the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			// Play hands this screen's playlist to the service, then starts the play action at the
			// list's current index, or 0 without a playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("id.pritafen.koreansongoffline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("id.pritafen.koreansongoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.prev)
		{
			// While the service plays this list, prev and next go to the service. Otherwise only
			// the list's own index moves and rows are redrawn; nothing starts playing.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
			// step.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

//==========================================================================================
// File operations
//==========================================================================================

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		boolean available = Environment.MEDIA_MOUNTED.equals(state);
		return available;
	}

	/**
	 * The request code and track are stored first, because the permission result and the rationale
	 * dialog continue from these fields. The request code is also the permission request code, so
	 * 1, 2 or 3 arrive back in onRequestPermissionsResult.
	 */
	private void checkStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// When a rationale is due, the user is asked through a dialog before the system request.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE)
									ActivityCompat.requestPermissions(Audio450280.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingRequestCode);
								else
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the only
		// types getRingtoneTypeName accepts.
		switch (requestCode)
		{
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user, then opens the system screen for this package's write-settings access with
	 * request code 50; onActivityResult continues from there. Declining or cancelling clears the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:id.pritafen.koreansongoffline"));
							startActivityForResult(intent, 50);
						}
						else
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same click listener serves OK and Cancel, and tells them apart by testing for
	 * BUTTON_POSITIVE.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The checks run in order: mounted external storage, a playlist, a valid index, not a live
	 * stream, and for the ringtone type a phone. Each failure shows a toast and returns. The item,
	 * folder and type are then passed to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("id.pritafen.koreansongoffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("id.pritafen.koreansongoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Accepts the ringtone, notification and alarm types. Anything else throws
		// IllegalArgumentException, including 3, which is a request code rather than a type.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}


//==========================================================================================
// Interface method definitions
//==========================================================================================

	//------------------------------------------------------------------------------------------
	// ItemClickListener method - track tapped, select it as the currently active track and
	// start playback.
	//------------------------------------------------------------------------------------------
	@Override
	public final void onItemClick(int trackNumber)
	{
		// Negative row numbers are ignored.
		if (trackNumber < 0) return;

		playTrack(trackNumber);
	}


	private void playTrack(int trackNumber)
	{
		// The index is set before the adapter check, so it moves even when no item is found or no
		// service is bound.
		if (playlist != null) playlist.setCurrentIndex(trackNumber);

		// Make sure the item is in the list
		AudioListAdapter adapter =
				(AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ?
						(AudioItem)adapter.getItem(trackNumber) : null;
		if (audioItem == null) return;

		// Start the service with the playlist and a track to start playing
		if (audioService != null)
		{
			// Set the playlist on the audio service and then have it play the current track.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setKeepPosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this,
					audioService.getClass());
			intent.putExtra("id.pritafen.koreansongoffline.extra.TRACK_INDEX", trackNumber);
			startService(intent);

			// Clear the title view reference and refresh the player UI.
			trackTitleView = null;
			// If the service is not yet bound, the play intent is also used to bind, and
			// onServiceConnected refreshes the UI once the binding arrives.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}


	//------------------------------------------------------------------------------------------
	// ContextMenuListener method - create the context menu.
	//------------------------------------------------------------------------------------------
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackNumber)
	{
		// Each menu entry's group id selects the action and its item id carries the track number,
		// which onContextItemSelected reads back. The info entry is added only for a non-null
		// item, and the ringtone entry only on a device with a phone.
		if ((playlist != null) && playlist.isValidIndex(trackNumber))
		{
			AudioItem audioItem = playlist.getItem(trackNumber);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackNumber, Menu.NONE,
								R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, trackNumber, Menu.NONE,
								R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, trackNumber, Menu.NONE,
								R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, trackNumber, Menu.NONE,
								R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, trackNumber, Menu.NONE,
								R.string.audio_context_menu_share);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		int itemId = item.getItemId();
		AudioItem audioItem;
		// An item id of -1 means no track number, so the selection goes to the superclass.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				// Groups 1 to 3 need write-settings access first, then the storage permission;
				// either path finishes in setRingtone with the matching type.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(1, itemId);
						}
						else
							requestWriteSettingsPermission(1, itemId);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(2, itemId);
						}
						else
							requestWriteSettingsPermission(2, itemId);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(3, itemId);
						}
						else
							requestWriteSettingsPermission(3, itemId);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String text = describeTrack(audioItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to,
											AppDefaults.getAppName(this, themeId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
											.show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				// The item is stored as pendingTrack before showDialog(3), because onPrepareDialog
				// reads it to start the lookup.
				case 6:		// View item info.
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;

				// Downloads a track and plays it when done. The play pending intent names the
				// track, playlist and a load intent for the saved playlist. Each PendingIntent
				// gets its own request code from RequestCodes.next(), so they stay distinct. A
				// bound cache service is called directly; otherwise a DOWNLOAD intent is started.
				case 11:	// Download item.
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isDownloadable() &&
										!audioItem.type.isLiveStream())
						{
							// Use this intent to point to the audio player service so playback
							// can start once the track is downloaded.
							int requestCode = RequestCodes.next();
							final String title = audioItem.title;
							Intent pendingPlayIntent = new Intent(
									                "id.pritafen.koreansongoffline.audio.action.PLAY",
									                null, this, AudioService.class
							);

							pendingPlayIntent.putExtra
							                (
							                                "id.pritafen.koreansongoffline.extra.TRACK_INDEX",
							                                itemId
							                );
							pendingPlayIntent.putExtra
							                (
							                                "id.pritafen.koreansongoffline.extra.PLAYER_TYPE",
							                                0
							                );
							if (playlist != null)
								pendingPlayIntent.putExtra
								                (
								                                "id.pritafen.koreansongoffline.extra.PLAYLIST_ID",
								                                playlist.id
								                );
							pendingPlayIntent.putExtra
							                (
							                                "id.pritafen.koreansongoffline.extra.PLAYLIST_MANAGER_PREFIX",
							                                Audio450280_PlaylistManager
									                                .getActionPrefix()
							                );
							if ((title != null) && !title.isEmpty())
								pendingPlayIntent.putExtra
								                (
								                                "id.pritafen.koreansongoffline.extra.TITLE",
								                                title
								                );
							Intent loadIntent =
							                Audio450280_PlaylistManager.createLoadIntent
							                                (
							                                                this,
							                                                "Audio450280_playlist.json"
							                                );
							pendingPlayIntent.putExtra
							                (
							                                "id.pritafen.koreansongoffline.extra.PLAYLIST_LOAD_INTENT",
							                                PendingIntent.getService
							                                                (
							                                                                this,
							                                                                RequestCodes.next(),
							                                                                loadIntent,
							                                                                0
							                                                )
							                );
							PendingIntent playPendingIntent = PendingIntent
							                                                .getService(
							                                                                this,
							                                                                requestCode,
							                                                                pendingPlayIntent,
							                                                                0
							                                                );

							if (playPendingIntent != null)
							{
								if (cacheService != null)
									cacheService.download(
													audioItem.uri, false, true, playPendingIntent);
								else
								{
									final Intent serviceIntent = new Intent(
													"id.pritafen.koreansongoffline.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("id.pritafen.koreansongoffline.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("id.pritafen.koreansongoffline.extra.AUTOPLAY", true);
									serviceIntent.putExtra("id.pritafen.koreansongoffline.extra.AUTOPLAY_INTENT",
													playPendingIntent
													);
									startService(serviceIntent);
								}
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								               Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				// Queues a download with no auto-play, directly on a bound cache service or
				// through a DOWNLOAD intent.
				case 12:	// Cache item.
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isDownloadable() &&
										!audioItem.type.isLiveStream())
						{
							if (cacheService == null)
							{
								Intent serviceIntent = new Intent("id.pritafen.koreansongoffline.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("id.pritafen.koreansongoffline.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("id.pritafen.koreansongoffline.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
							else
								cacheService.requestDownload(audioItem.uri);
						}
					}
					break;
				}

				case 13:	// Cancel caching.
				{
					if ((playlist != null) && (cacheService != null))
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}

				case 14:
				case 15:
					playTrack(itemId);
					break;

				case 16:
				{
					if ((audioService != null) && (playlist != null))
					{
						// Pause, stop and reset act only on the row that is the service's current
						// track on this same playlist.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 0;
							audioService.setKeepPosition(false);
							Intent serviceIntent = new Intent(
											audioService.getPauseAction(),
											null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case 17:
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 0;
							audioService.setKeepPosition(false);
							Intent serviceIntent = new Intent(
											audioService.getStopAction(),
											null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				// The service's current track is sought to 0 and its stored progress zeroed. Any
				// other row only has its stored progress zeroed, and only when the cache service
				// is bound. Rows are redrawn after either.
				case 18:
				{
					boolean refreshDisplay = false;
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId))
						{
							// Stop the item in the player and reset its progress.
							audioService.playerType = 0;
							audioService.setKeepPosition(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getFileName(itemId), 0);
							refreshDisplay = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getFileName(itemId), 0);
							refreshDisplay = true;
						}
					}
					if (refreshDisplay)
					{
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
					break;

				// Deletes the cached copy, directly on a bound cache service or through a DELETE
				// intent.
				case 19:	// Remove item.
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService == null)
							{
								Intent serviceIntent = new Intent
												(
																"id.pritafen.koreansongoffline.AudioCache.action.DELETE", null,
																getApplicationContext(), AudioCacheService.class
												);
								serviceIntent.putExtra
												(
																"id.pritafen.koreansongoffline.extra.FROM_URI", audioItem.uri
												);
								startService(serviceIntent);
							}
							else
								cacheService.deleteItem(audioItem.uri);
						}
					}
					break;
				}

				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	//------------------------------------------------------------------------------------------
	// ActionBar and menu methods
	//------------------------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Without the menu item the request is recorded in progressWhenReady, and onCreateOptionsMenu
	 * starts the spinner once the item exists.
	 */
	private void startRefreshSpinner()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		}
		else
			pending = true;
		progressWhenReady = pending;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressWhenReady = false;
	}


	/**
	 * The time and title views are looked up once and then cached; onStop clears trackTitleView so
	 * it is found again.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}


	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}


	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view is found, because it is saved with the
		// instance state and compared against the no-track string.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing and the service is on this list; exactly one of the two
		// buttons is visible at a time.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				// SHUFFLE keeps the current drawable and tints it with the accent color;
				// SEQUENTIAL resets the drawable and uses the secondary color.
				case SHUFFLE:
					color = accentColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// The activity's list is shuffled first. The service's list is shuffled only when
			// hasSameOrder says its order differs from the activity's, so a list that already
			// matches is not shuffled again.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getShuffleMode reads the new mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the playlist through its field. The
	 * preference is written last, and getRepeatMode reads it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	//------------------------------------------------------------------------------------------
	// refreshPlayerUi - updates the seek bar, times, title and buttons from the service state.
	//------------------------------------------------------------------------------------------
	private void refreshPlayerUi()
	{
		// The seek bar is looked up again on each call. If the layout has none, the method returns
		// without touching anything.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			// A prepared track sets the bar's maximum to the duration. A position of -1 shows 0
			// and "0:00".
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when nothing better is shown, so a
				// message set by an error broadcast stays.
				if ((trackTitleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int seekPos = audioService.getPosition();
				String timeText;
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					timeText = TimeFormatter.format(seekPos);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// While playing, progressUpdater is posted to run after one second.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
				seekBar.setProgress(0);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only drags by the user seek. The service seeks only while it plays this
					// list, but the time text follows the drag either way.
					if (fromUser && (audioService != null))
					{
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		// Idle state: no service, or a different list playing.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private SeekBar	seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton	playButton;
	private ImageButton	pauseButton;

	/**
	 * The timer is stopped only once currentTimeView has been looked up, so the view is made
	 * visible in the same step.
	 */
	private void stopTimeBlink()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Auto-play pending request flag
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	//------------------------------------------------------------------------------------------
	// progressUpdater - values are updated periodically by the runnable while the service
	// is playing.
	//------------------------------------------------------------------------------------------
	private Runnable progressUpdater = new Runnable()
	                {
		                // Repeats itself every 1000 ms while the service plays, and stops posting
		                // once it pauses or stops. A position of -1 is passed to setProgress,
		                // which clamps it to the bar's minimum.
		                @Override
		                public void run()
		                {
			                if (audioService != null)
			                {
				                if (seekBar != null)
				                {
					                int seekPos = audioService.getPosition();
					                if (seekPos != -1)
					                {
						                seekBar.setProgress(seekPos);
						                setCurrentTimeText(TimeFormatter.format(seekPos));
					                }
					                else
					                {
						                seekBar.setProgress(seekPos);
						                setCurrentTimeText("0:00");
					                }
					                if (audioService.isPlaying())
						                //  Continue updating
						                seekBar.postDelayed(progressUpdater, 1000);
				                }
			                }
		                }
	                };

	//------------------------------------------------------------------------------------------
	// handler - for posting a task back to the UI thread.
	//------------------------------------------------------------------------------------------
	private final Handler handler = new Handler();

	//------------------------------------------------------------------------------------------
	// serviceBound - determines if the activity is bound to the AudioService
	//------------------------------------------------------------------------------------------
	private boolean serviceBound = false;

	//------------------------------------------------------------------------------------------
	// bindPending - set true when waiting to bind to the service (helps prevent binding the
	// service more than once).
	//------------------------------------------------------------------------------------------
	private boolean bindPending = false;

	//------------------------------------------------------------------------------------------
	// audioService - a reference to the AudioService.  It is set from onServiceConnected.
	//------------------------------------------------------------------------------------------
	private AudioService audioService;

	//------------------------------------------------------------------------------------------
	// audioServiceReceiver - a reference to the broadcast receiver used to get messages from
	// the audio service.
	//------------------------------------------------------------------------------------------
	private AudioServiceReceiver audioServiceReceiver;

	//------------------------------------------------------------------------------------------
	// cacheBound - determines if the activity is bound to the cache service
	//------------------------------------------------------------------------------------------
	private boolean cacheBound = false;

	//------------------------------------------------------------------------------------------
	// cacheService - a reference to the AudioCacheService
	//------------------------------------------------------------------------------------------
	private AudioCacheService cacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheManager cacheManager;

	//------------------------------------------------------------------------------------------
	// ringtoneReceiver - a broadcast receiver used to get messages from the SetRingtoneService.
	//------------------------------------------------------------------------------------------
	private SetRingtoneReceiver ringtoneReceiver;

	//------------------------------------------------------------------------------------------
	// playlist - a reference to a Playlist instance used to hold playlist data obtained from
	// the playlist manager.
	//------------------------------------------------------------------------------------------
	private Playlist playlist;

	//------------------------------------------------------------------------------------------
	// playlistReceiver - a broadcast receiver used to get notifications from the
	// playlist manager.
	//------------------------------------------------------------------------------------------
	private PlaylistManagerReceiver playlistReceiver;

	//------------------------------------------------------------------------------------------
	// broadcastManager - used to register the local broadcast receivers.
	//------------------------------------------------------------------------------------------
	private LocalBroadcastManager broadcastManager;

	//------------------------------------------------------------------------------------------
	// playerType - the preferred player type read from preferences.
	//------------------------------------------------------------------------------------------
	private PlayerType playerType = PlayerType.STREAM;

	//------------------------------------------------------------------------------------------
	// cacheSyncTask - used to sync up the cache status based on files downloaded by the
	// cache service, etc.
	//------------------------------------------------------------------------------------------
	private CacheSyncTask cacheSyncTask;

	private boolean configChanging;


	//-------------------------------------------------------------------------------------------
	// showToast - shows a toast with the provided message.
	//-------------------------------------------------------------------------------------------
	private void showToast(String message)
	{
		// A single Toast is reused, so a quick series of mode changes replaces the text instead of
		// queuing several toasts.
		if ((message != null) && (message.length() > 0))
		{
			// Get the current toast or allocate a new one if necessary.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			// Update the existing toast.
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * -1 means take the accent from the toolbar theme's control color. If the theme attribute is
	 * missing, accentColor keeps its earlier value, 0 before any call. The secondary color is the
	 * theme's inactive variant of the accent, or the accent itself without a theme.
	 */
	private void applyThemeColor(int color)
	{
		// Primary color.
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getControlColor(ThemeUtils.applyTheme(this, themeId));
				accentColor = color;
			}
		}
		else
			accentColor = color;

		// Secondary color.
		secondaryColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(
					ThemeUtils.applyTheme(this, themeId), accentColor);
		}

		// Apply the color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	//------------------------------------------------------------------------------------------
	// isPlayingCurrentPlaylist - used for handling updates from the audio service.  Returns
	// true if the current playlist in the list view is the same as the one in audioService.
	//------------------------------------------------------------------------------------------
	private boolean isPlayingCurrentPlaylist()
	{
		// False without a service or playlist; otherwise isSameAs decides, including when the
		// service holds no list.
		boolean match = false;
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			match = playlist.isSameAs(servicePlaylist);
		}
		return match;
	}


	//------------------------------------------------------------------------------------------
	// canWriteSettings - checks whether the system settings can be written.
	//------------------------------------------------------------------------------------------
	private boolean canWriteSettings()
	{
		// Before API 23 no separate grant exists, so writing is assumed allowed.
		boolean canWriteOrLowerThanMarshmallow = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteOrLowerThanMarshmallow = Settings.System.canWrite(this);
		return canWriteOrLowerThanMarshmallow;
	}


	//------------------------------------------------------------------------------------------
	// hasTelephony - checks if the device has telephony capabilities.
	//------------------------------------------------------------------------------------------
	private boolean hasTelephony()
	{
		// Make sure we have a telephony manager and can check the phone type.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A device with no telephony manager counts as having a phone. PHONE_TYPE_NONE means no
		// phone, which hides and refuses the ringtone option.
		boolean result = true;

		if (manager != null)
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return result;
	}
}
