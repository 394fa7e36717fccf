package com.ixlevan.usanewyork;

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

public class Radio98276 extends AndromoActivity
	implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
	PlaylistAdapter.OnTrackContextMenuListener
{
	// Parameters
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

	// Private data
	int stationIndex = -1;
	/**
	 * Set true only in audioConnection.onServiceConnected, and cleared on disconnect and in
	 * onStop; it decides whether onStop must unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection callback arrives; onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private Playlist playlist;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is used once, by whichever of onServiceConnected or refreshPlaylistAdapter first sees
	 * both a playlist and a service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from a notification; it asks for track 0 to be
	 * played once the playlist and service are both ready, and is cleared the first time that
	 * check runs.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Mirrors the text last passed to setTrackTitle. It is saved in the instance state so the
	 * title bar can be refilled after recreation, and it is compared with the no_track string to
	 * decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle pendingLoad;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Ringtone request held across permission prompts: type 1, 2 or 3 from the context-menu group
	 * and the selected track index. -1 in either means nothing is pending, and every path that
	 * ends or abandons the request resets both.
	 */
	private int pendingRequestType = -1, pendingRequestTrack = -1;
	
	// Current action
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once refreshItem is found, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
	 * is false. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	// Core 
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Fields
	private Toast toast = null;
	/**
	 * These three flags, together with shareEnabled, gate both the entries
	 * onCreateTrackContextMenu adds and the matching cases in onContextItemSelected. With the
	 * values set here only the share and track-info entries appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Obtained in onCreate; every receiver registration and unregistration goes through it, so
	 * these broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	/**
	 * Toggled on each blinkTimer tick to flash the elapsed-time text while paused.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from the lookup
	 * callbacks run where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	View trackInfoView;
	/**
	 * True while the track-info dialog is showing or being filled. Posted results check it so a
	 * second result does not reopen the dialog. It is saved so a recreated activity reopens the
	 * dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info text; read from the dialog in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the last lookup result that onPrepareDialog copies into the track-info
	 * rows. They are saved so the dialog can be rebuilt after recreation without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup is requested or running for this item. It is saved as a Parcelable
	 * so a recreated activity knows a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream address compared by isNewHtml; a live stream whose address equals it skips the
	 * network lookup and shows empty info. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist must be loaded or expanded through the playlist manager rather than
	 * built from resources; it also controls saving in onStop and refreshing in onRestart.
	 */
	private boolean playlistExpandable;
	private int swatchColor;
	/**
	 * Starting value that applyToolbarTheme keeps when no toolbar theme attribute resolves.
	 */
	private int textColor = -536870913;
	private int highlightColor = -536870913;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	// Broadcast receivers.
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Layout tools.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Used as the context-menu group for the track-info entry; onContextItemSelected matches it as
	 * case 6.
	 */
	private static final int MENU_ITEM_TRACK_INFO = 6;
	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the system write-settings screen opened by showWriteSettingsDialog. If the
		// permission is now granted and a request is still pending, the request resumes at the
		// storage-permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingRequestTrack != -1)
					handleRingtoneRequest(pendingRequestType, pendingRequestTrack);
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// The play branch gives the service this playlist and the current index, or index 0 when
		// there is no playlist, so play always acts on the list shown here.
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int itemIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", itemIndex);
				intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);				
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);				
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is already playing this playlist, previous and next go to the
			// service. Otherwise only the local cursor moves, and the list is redrawn to show the
			// new current row.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);				
			}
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
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);				
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes; setPlaylistMode stores the choice in
			// preferences and pushes it to both playlists.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// A null playlist or repeat mode counts as OFF. Each tap steps OFF to ONE_TRACK,
			// ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (repeatMode)
			{
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int id = item.getItemId();
		// Entries from onCreateTrackContextMenu carry the track index as item id and the action as
		// group id. An item id of -1 marks an item this class did not add, so it goes straight to
		// the superclass.
		if (id != -1)
		{
			id = item.getGroupId();
			switch (id)
			{
			// Groups 1 to 3 share one path. With write-settings access the request goes straight
			// to the storage-permission step; without it showWriteSettingsDialog stores the
			// request and asks first. The group number becomes the request type that later maps to
			// a ringtone type.
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					int index = item.getItemId();
					if (canWriteSettings())
						handleRingtoneRequest(1, index);
					else
						showWriteSettingsDialog(1, index);
				}
				break;
			case 2: // Notification sound
				if (notificationEnabled)
				{
					int index = item.getItemId();
					if (canWriteSettings())
						handleRingtoneRequest(2, index);
					else
						showWriteSettingsDialog(2, index);
				}
				break;
			case 3: // Alarm sound
				if (alarmEnabled)
				{
					int index = item.getItemId();
					if (canWriteSettings())
						handleRingtoneRequest(3, index);
					else
						showWriteSettingsDialog(3, index);
				}
				break;
			// Shares a text built by getNowPlayingText from the chosen item, falling back to the
			// station name when that text is empty. A missing playlist or item only shows a toast,
			// since intent then stays null.
			case 4: // Share
				if (shareEnabled)
				{
					int index = item.getItemId();
					Intent intent = null;
					String text = "";
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							text = getNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								String stationName = AppInfo.getStationName(this, stationIndex);
								text = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Stores the item and opens the progress dialog; the lookup itself starts in
			// onPrepareDialog, which reads trackInfoItem.
			case 6: // Track info
				if (playlist != null)
				{
					int selectIndex = item.getItemId();
					AudioItem audioItem = playlist.getItem(selectIndex);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download and play builds a play intent for the service and wraps it in a
			// PendingIntent that the cache service receives with the download. The play intent
			// carries a PendingIntent that reloads the playlist file, so the service can rebuild
			// the list when it runs later.
			case 11: // Download and play
				if (playlist != null)
				{
					int selectIndex = item.getItemId();
					AudioItem audioItem = playlist.getItem(selectIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise match and
						// overwrite one another.
						int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", selectIndex);
						intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98276_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
						Intent loadIntent = Radio98276_PlaylistManager.createLoadIntent(this, "Radio98276_playlist.json");
						intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playIntent != null)
						{
							// The bound cache service is called directly; before it connects, the
							// same request goes by intent with the AUTOPLAY extras instead.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							else
							{
								intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Plain download: the same two routes, with AUTOPLAY false and no play intent.
			case 12: // Download
				if (playlist != null)
				{
					int selectIndex = item.getItemId();
					AudioItem audioItem = playlist.getItem(selectIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.startDownload(audioItem.uri);
					}
				}
				break;
			// Cancelling needs the bound cache service; without it this choice does nothing.
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null)
				{
					int selectedIndex = item.getItemId();
					AudioItem selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.uri);
				}
				break;
			case 14:
			case 15: // Play
				{
					int index = item.getItemId();
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Pause and stop apply only when the service holds this playlist and the chosen row is
			// its current track; for any other row the choice is ignored.
			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Forget stops playback when the row is the service's current track and resets its
			// cached size to 0. For other rows it needs the cache service; without it forgotten
			// becomes false and the list is not redrawn.
			case 18: // Forget
				if (audioService != null && playlist != null)
				{
					int forgetIndex = item.getItemId();
					boolean forgotten = true;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(forgetIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getItemUri(forgetIndex), 0);
					}
					else
					{
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getItemUri(forgetIndex), 0);
						else
							forgotten = false;
					}
					if (forgotten)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete removes the file through the bound cache service, or sends a DELETE intent
			// when the service is not bound.
			case 19: // Delete
				if (playlist != null)
				{
					int deleteIndex = item.getItemId();
					AudioItem deleteItem = playlist.getItem(deleteIndex);
					if (deleteItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteFromCache(deleteItem.uri);
						else
						{
							Intent intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else
			result = super.onContextItemSelected(item);
		return result;
	}

	/*
	 * Event handlers
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio98276_activity_title);
		// The control bar is a ViewStub that is inflated here, so any controls it adds exist
		// before the button lookups below. If inflation yields nothing the stub is hidden.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}

		// Wire up player buttons.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Buttons are looked up only when not already held; updatePlayPauseButtons repeats the
		// same lazy lookup.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Get a list setup.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler: this reference is used without a null check here
		// and in later handlers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept when already set; otherwise the station id comes from AppInfo and is later used for
		// the share fallback text.
		if (stationIndex == -1)
			stationIndex = AppInfo.getStationId(this);
		
		// Restore saved instance state.
		boolean showingActivity = false;
		// A dialog that was showing, or a lookup that was under way, marks showingActivity. That
		// value chooses the playlist load age below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingActivity = showingTrackInfo;
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingActivity = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view right away, before any service
			// broadcast arrives.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Handle any parameters.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation and notification launches do not auto-play track 0; only a fresh launch does.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// Expand the playlist or load what we had previously.
		if (!Radio98276_PlaylistManager.isLoadingOrExpanding(this))
		{			
			// Expandable playlists are loaded through the manager. The reply arrives as
			// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers expansion.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio98276_track_types, R.array.Radio98276_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age passed to the manager: 86,400,000 ms (24 hours) normally, or 0 when a
				// dialog or lookup was being restored.
				long age = (!showingTrackInfo && !showingActivity ? 86400000L : 0L);
				loadPlaylist(age);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored shuffle mode, repeat OFF and the class name as id, then shown at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio98276/radio_playlist_6";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio98276_track_files,
					R.array.Radio98276_track_titles, R.array.Radio98276_track_descriptions,
					R.array.Radio98276_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Only get expandable state if we've created this instance, not if we're returning.
			if (savedInstanceState == null)
			{
				// The manager is already busy. On a fresh instance the expandable state is
				// recomputed; after recreation the saved value is kept. The spinner shows only
				// while the manager is expanding, not merely loading.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio98276_track_types, R.array.Radio98276_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio98276_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		
		// Enable the correct volume control for this activity type.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Handle ads.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Query display rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Display rotation is stored in lastRotation.
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 tells applyToolbarTheme to take its colour from the toolbar theme rather than from a
		// swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog builds it afresh and onPrepareDialog starts a new lookup.
			progress.setOnCancelListener(new Dialog.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			result = progress;
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			// OK and cancel both clear showingTrackInfo, so later lookups may open the dialog
			// again.
			builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}
			);
			builder.setOnCancelListener(new Dialog.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			result = builder.create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When shown, share is pinned to the toolbar with the share icon; otherwise it is removed
		// from the menu.
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// refreshItem is kept only while the refresh action is wanted, and startRefreshSpinner
		// expands it. A spinner requested before the menu existed starts here.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running lookup so its callback does not post dialog work after the activity
		// is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;					
		case R.id.refresh:
			// Refresh saves the scroll position first, then re-expands the playlist, which also
			// starts the spinner.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			{
				// Share text prefers the service's now-playing text when the service has a track,
				// skipping it when it equals the no_track string, and appends the stream URI for
				// URL items. Without a service track it uses the playlist's current item, and with
				// no text at all it falls back to the station name.
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						text = getNowPlayingText(audioItem);
					}
				}
				if (text.length() == 0)
				{
					String stationName = AppInfo.getStationName(this, stationIndex);
					text = getString(R.string.listening_to, stationName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// Stop sends the service stop action and counts as handled even when the service is not
		// bound.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);				
			}
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving the scroll position and track state here means they persist whenever the activity
		// leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// The lookup starts here, each time the progress dialog is shown, from trackInfoItem. Live
		// streams use StreamInfoTask and files use UrlInfoTask or AssetInfoTask. Results are
		// posted through the handler, which removes the progress dialog and opens the track-info
		// dialog.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Skip the lookup for the last address that failed.
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoListener streamListener = 
							new StreamInfoListener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 info)
								{
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code)
								{
									// The lookup still ends in onTrackInfo.
								}
							};
						StreamInfoTask task = new StreamInfoTask(streamListener);
						trackInfoTask = task;
						String[] tasks = new String[] { item.uri };
						task.execute(tasks);
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
				}
				else // File
				{
					trackInfoItem = item;
					TrackInfoCallback listener = 
						new TrackInfoCallback()
						{
							@Override
							public void onTrackInfoLoaded(final TrackInfo fileInfo)
							{
								// Cleared before posting, so the next request starts clean even if
								// the post is delayed.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											public void run()
											{
												// Skips the result when the track-info dialog is
												// already up, so a late second result cannot open it
												// twice.
												if (!showingTrackInfo)
												{
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													TrackInfo info = fileInfo;
													String title = "";
													String artist = "";
													String album = "";
													String year = "";
													if (info != null)
													{
														title = info.title;
														artist = info.artist;
														album = info.album;
														year = info.year;
													}
													else if (item != null)
													{
														title = item.title;
														if (item.uri != null && item.uri.length() > 0)
														{
															artist = item.uri;
															album = item.getMimeString();
															if (item.hasDescription())
																year = item.description;
														}
													}
													trackInfoTitle = title;
													trackInfoAlbum = album;
													trackInfoArtist = artist;
													trackInfoYear = year;
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											}
										}
									);
								}
							}
						};
					// Non-asset items are looked up by URI. Asset items are opened as a file
					// descriptor under the playlist folder, or under the default folder when there
					// is no playlist. For example, uri "a.mp3" in folder "F" opens "F/a.mp3".
					if (!item.isAsset())
					{
						UrlInfoTask task = new UrlInfoTask(listener);
						trackInfoTask = task;
						String[] params = new String[] { item.uri };
						task.execute(params);
					}
					else
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String filePath = item.uri; 
							String folder = playlist != null ? playlist.folder : "Radio98276/radio_playlist_6";
							if (folder != null && !"".equals(folder))
								filePath = folder + "/" + filePath;
							AssetFileDescriptor[] params = new AssetFileDescriptor[] { getAssets().openFd(filePath) };
							task.execute(params);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
						    {
						        handler.post(
						        	new Runnable()
						            {
						                public void run()
						                {
						                	if (!showingTrackInfo)
						                	{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												AudioItem trackInfoItem = item;
												String title = "";
												String artist = "";
												String album = "";
												String year = "";
												if (trackInfoItem != null)
												{
													title = trackInfoItem.title;
													if (trackInfoItem.uri != null && trackInfoItem.uri.length() > 0)
													{
														artist = trackInfoItem.uri;
														album = trackInfoItem.getMimeString();
														if (trackInfoItem.hasDescription())
															year = trackInfoItem.description;
													}
												}
												trackInfoTitle = title;
												trackInfoAlbum = album;
												trackInfoArtist = artist;
												trackInfoYear = year;
												trackInfoShoutcast = "";
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
						                	}
						                }
						            }
						        );
						    }
						}
					}
				}
			}
			else if (handler != null)
		    {
		        handler.post(
		        	new Runnable()
		            {
		                public void run()
		                {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							showToast(getString(R.string.error_could_not_get_downloaded_file));
		                }
		            }
		        );
		    }
			break;
		case DIALOG_TRACK_INFO:
			// Each of the five rows shows its heading, divider and text only when its string is
			// non-empty, and hides all three otherwise. The title row falls back to a placeholder
			// instead of hiding.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;
				View heading;
				View line;
				
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String name = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					text.setText(name);
				}
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							// The scroll offset is posted so it is applied after the dialog lays
							// out its text; scrolling before layout would have no effect.
							scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes are the request types that handleRingtoneRequest passed to
		// requestPermissions. Type 3 maps to ringtone type 4, which getRingtoneTypeName names the
		// alarm sound.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRequestTrack, 1);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRequestTrack, 2);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRequestTrack, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handed to the superclass.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable playlist, the list is re-expanded if the manager reports
		// EXPANDED, or reloaded with the 24-hour age if it reports SAVED.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio98276_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that the instance is being retained.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save the track info state.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written from the field by onCreate's default of 0 on restore.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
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
	public void onStart()
	{
		super.onStart();

		// Get latest player preference.
		playerType = PodcastPreferences.getPlayerType(this);

		// Get service setup and started.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent bindIntent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it only when cacheBound is
		// true.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Register broadcast receivers.
		if (audioReceiver == null)
		{
			// Registered once per start and removed in onStop, so each broadcast reaches one
			// receiver instance.
			IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Fills the playback bar from the service if it is already connected; otherwise
		// onServiceConnected does it later.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save playlist.
		if (playlistExpandable && !Radio98276_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
	
		// Clean up sync task.
		if (cacheSyncTask != null)
		{
			// Cancelling the sync task stops its loop at the next isCancelled check and makes
			// onPostExecute skip the list refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Drop service and audio broadcast receivers.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
	
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	
		// View references are dropped so setTrackTitle and progressUpdater look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the spinner and clears any pending spinner request.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int color)
	{
		// A swatch of -1 leaves the control bar background alone. The colour is still passed on,
		// and applyToolbarTheme treats -1 as use the theme.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
			if (bar != null)
				bar.setBackgroundColor(swatchColor);
		}
		applyToolbarTheme(color);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * Receivers
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the playback bar from AudioService broadcasts. Broadcasts are ignored unless the
	 * service is playing the playlist shown here, so another screen's playback does not change
	 * this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action))
			{
				String audioState = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);
				// Maps each playback state to bar updates. Preparing resets progress to 0:00 and
				// shows the now-playing text. Playing refreshes the bar. Paused flashes the time.
				// Stopped resets progress and blanks the title unless it shows the no_track
				// string.
				switch (AudioService.PlaybackState.valueOf(audioState))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}				
				// The list is redrawn after every state change so the rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position is in milliseconds, as formatTime expects; the seek bar is updated
					// only when it has been found.
					int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else
				{
					int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			}
			else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Text arriving while the service is
				// stopped blanks the title, unless the title already shows no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null)
				{
					AudioService.PlaybackState audioState = audioService.getPlaybackState();
					if (audioState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action))
			{
				// Ignore.
			}
			else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playerHadPlaylist is false when there is no service or the service holds a
				// different playlist; a service with no playlist at all counts as having had this
				// one. The loaded playlist gets repeat OFF and the stored shuffle mode, is synced
				// to the service, redrawn and saved.
				boolean playerHadPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					playerHadPlaylist = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio98276_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (playerHadPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
				
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			}
			else if ("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED, but without calling savePlaylist, since
				// expandPlaylist's request carries SAVE_AFTER_EXPANDING true; this path also ends
				// the spinner.
				boolean playerHadPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					playerHadPlaylist = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio98276_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (playerHadPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
			
				stopRefreshSpinner();
			}
			else if ("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlevan.usanewyork.Radio98276.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local statusText shadows the field. Only ERROR_EXPANDING acts, by ending
				// the spinner; other statuses are ignored.
				String statusText = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus)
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

	/*
	 * Private services.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service reference comes from the binder's serviceRef. The UI refreshes at once,
			// and the time starts blinking when this playlist is paused.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get(); 
			serviceBound = true;
			updatePlaybackUi();
		
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// Hand our playlist to the service unless it already holds a non-empty one.
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives ours. If it already holds
				// the same playlist, its copy is adopted and the adapter switched to it, so both
				// share one object. A different non-empty playlist stays in the service.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioPlaylist))
				{
					// Adopt the service's copy of the same playlist.
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}
				
				boolean different = !playlist.isSameAs(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on a different
				// playlist, so an existing session is not interrupted. Both requests are cleared
				// whether or not playback starts.
				if (autoPlayTrack >= 0)
				{
					// Start playing the requested track.
					if (audioService.isStopped() || (audioService.isPaused() && different))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Start playing the first track.
					if (audioService.isStopped() || (audioService.isPaused() && different))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// On connect the cache switches to audio_cache.dat and merges in this screen's
			// Radio98276_cache.dat. The sync task then reconciles cache states with the playlist.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio98276_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio98276.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Clearing cacheBound here keeps onStop from unbinding a service that is already gone.
			pendingLoad = null;
		}
	};

	/*
	 * Event methods
	 */

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Create the context menu.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_ITEM_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/*
	 * Methods required by AndromoActivity.
	 */

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio98276_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker whether the parent screen can be reached.
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/*
	 * Helpers
	 */

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no telephony.
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Radio98276.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = false;
		return hasTelephony;
	}

	private boolean canWriteSettings()
	{
		boolean can = true;
		// Before Android M no runtime write-settings permission exists, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			can = Settings.System.canWrite(this);
		return can;
	}

	private void handleRingtoneRequest(int requestType, int selectedIndex)
	{
		// The request is stored first, so every later step, including the permission result, can
		// resume it.
		pendingRequestType = requestType;
		pendingRequestTrack = selectedIndex;
		
		// Verify that we can write to external storage.
		String writeExternal = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		boolean needsWritePermission = (ContextCompat.checkSelfPermission(this, writeExternal) != PackageManager.PERMISSION_GRANTED);
		if (needsWritePermission)
		{
			// When the system advises showing a rationale, our dialog explains first. OK then
			// requests the permission with the request type as request code; cancel or back clears
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternal))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio98276.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
						}
					};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
		}
		else
		{
			// With storage permission already granted the ringtone is set right away, mapping
			// request type 3 to ringtone type 4, and the pending request is cleared.
			switch (requestType)
			{
			case 1:
				startSetRingtone(selectedIndex, 1);
				break;
			case 2:
				startSetRingtone(selectedIndex, 2);
				break;
			case 3:
				startSetRingtone(selectedIndex, 4);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	private void showWriteSettingsDialog(int requestType, int selectedIndex)
	{
		pendingRequestType = requestType;
		pendingRequestTrack = selectedIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings page for this package; onActivityResult
						// picks up request 50 when the user returns.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			};
		showPermissionDialog(message, listener, cancelListener);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved playlist file if it is not older than maxAgeMillis;
		// the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98276.PlaylistManager.action.LOAD", null, this, Radio98276_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98276_playlist.json");
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98276_PlaylistManager.class);
		// The manager's current playlist is replaced first with a new one built with folder, modes
		// and id but no resource arrays. The arrays go in the intent for the manager to expand,
		// and PLAYLIST_EXPANDED then delivers the result.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio98276/radio_playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio98276_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98276_track_files);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98276_track_titles);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98276_track_descriptions);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98276_track_types);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98276_playlist.json");
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98276.PlaylistManager.action.SAVE", null, this, Radio98276_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98276_playlist.json");
		// The manager saves the playlist set as its current one, so that must be set before the
		// service starts.
		Radio98276_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service on the track it is playing.
		// If the service holds a playlist with a different id, the service is left unchanged.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!oldPlaylist.isEqualTo(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;
					// Keep the track the service is on.
					int oldTrackIndex = oldPlaylist.getCurrentIndex();
					if (oldTrackIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							oldTrackIndex = newPlaylist.indexOf(item);
							if (oldTrackIndex == -1)
								oldTrackIndex = newPlaylist.indexOf(item.uri);
						}
						else
							oldTrackIndex = -1;
					}
					if (newPlaylist.isValidIndex(oldTrackIndex))
						newPlaylist.setCurrentIndex(oldTrackIndex);
				}
				// The service's playback state is copied whenever it had a playlist, even when the
				// two lists were equal.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		// The adapter is created on first use with this activity as click and context-menu
		// listener; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98276));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		// Auto-play the requested track if necessary.
		if (playlist != null && audioService != null)
		{
			// Same auto-play rule as onServiceConnected: play only when the service is stopped, or
			// paused on a different playlist, then clear the request.
			if (autoPlayTrack >= 0)
			{
				boolean different = true;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSameAs(servicePlaylist))
					different = false;
				if (audioService.isStopped() || (audioService.isPaused() && different))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean different = true;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSameAs(servicePlaylist))
					different = false;
				if (audioService.isStopped() || (audioService.isPaused() && different))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	private void restoreScrollPosition()
	{
		// Reads the first visible row saved by saveListState, 0 by default, and scrolls there.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 (no row fully visible) is stored as 0. The playlist's playback state and current
			// index are stored with it in the activity's private preferences.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyToolbarTheme(int color)
	{
		// -1 means no colour was given. textColor then becomes the toolbar theme's primary colour
		// when the theme attribute resolves, and keeps its previous value when it does not.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = color;
			}
		}
		else
			textColor = color;
		// Highlight falls back to the text colour and is replaced by the theme accent when the
		// theme resolves. Play, pause and stop are tinted with SRC_IN so only their shapes take
		// the colour.
		highlightColor = textColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(textColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(textColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	private void updatePlaybackUi()
	{
		// Acts only when the service plays this playlist. With a track it shows the position, or
		// 0:00 when the position is -1, and schedules progressUpdater after 1000 ms if playing.
		if (audioService != null && isPlayingThisPlaylist())
		{
			boolean hasTrack = audioService.hasCurrentTrack();
			if (hasTrack)
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String text = (position != -1 ? TimeFormatter.format(position) : "0:00");
				setTimeText(text);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing flag counts only for this playlist. Play and pause are shown one at a time:
		// pause while playing, play otherwise.
		playing = (playing && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Stopping the blink also forces the time visible, since a tick may have left it hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTrackTitle(String title)
	{
		// Stored even when the view is missing, so the text survives into onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing with back goes to cancelListener.
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			// The stored preference wins. Without one the playlist's mode is used, then the
			// service's, then SEQUENTIAL. A stored name that no longer matches an enum constant
			// makes valueOf throw.
			String storedMode = prefs.getString("PLAYLIST_MODE", null);
			if (storedMode != null)
				shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString)
	{
		// The mode is written to our playlist, to the service's playlist and to preferences, so
		// the next build and the service agree.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		// Update all modes.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}
	
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so rapid toggles replace its text instead of queueing several
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// Identity is decided by Playlist.isSameAs, not by object reference.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void playTrack(int index)
	{
		// The local cursor moves even when there is no service. The item comes from the adapter,
		// so without an adapter nothing is sent. The service receives this playlist and the play
		// action with the index.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(index);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", index);
			startService(intent);			
			// Dropped so the next setTrackTitle looks the title view up again.
			trackTitleView = null;
		
			// Start service and bind if necessary.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		int nameResId;
		// Ringtone types are 1 for ringtone, 2 for notification sound and 4 for alarm sound; any
		// other type throws.
		switch (type)
		{
		case 2:
			nameResId = R.string.notification_sound;
			break;
		case 4:
			nameResId = R.string.alarm_sound;
			break;
		case 1:
			nameResId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String result = getString(nameResId);
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startSetRingtone(int selectedIndex, int ringtoneType)
	{
		// Needs mounted external storage and a valid item that is not a live stream. The ringtone
		// type also needs telephony. The work goes to SetRingtoneService with the item, folder and
		// type; every failure shows a toast naming the cause.
		if (isExternalStorageMounted())
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(selectedIndex))
					audioItem = playlist.getItem(selectedIndex);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == 1)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else // Error.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else // Error.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();		
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Builds "title (artist, album, year)" from whichever parts are present. For
				// example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". URL
				// items then get a space and the URI. Without a title only the URI is used.
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying = title + " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
						{
							nowPlaying += ", ";
							nowPlaying += album;
						}
						if (hasYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (hasYear)
						nowPlaying += year;
					nowPlaying += ")";
				}
				else
					nowPlaying = title;
				if (audioItem.isUrl())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
				nowPlaying = audioItem.uri;
		}
		// The result is always wrapped in the listening_to format string, even when it is empty.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	private static String formatTime(int milliseconds)
	{
		String text = TimeFormatter.format(milliseconds);
		return text;
	}

	private boolean cachedFileExists(String filePath)
	{
		// False when the cache service is unbound or the name is empty; otherwise the service maps
		// the name to a path and the file is checked on disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
			new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private boolean isNewHtml(String html)
	{
		// True for any non-null address that differs from lastBadHtml.
		return (html != null && !html.equals(lastBadHtml));
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
    	// Cleared at once so a new request can start; the dialog work runs later on the handler's
    	// thread.
    	trackInfoTask = null;
    	trackInfoItem = null;
		if (handler != null)
	    {
	        handler.post(
	        	new Runnable()
	            {
	                public void run()
	                {
	                	removeDialog(DIALOG_GETTING_TRACK_INFO);
						String title;
						String shoutcast = "";
						// Any info other than the shared empty object adds the song title after
						// two line separators, plus a block of status, listener, peak, max and
						// bitrate lines. Empty info shows only the item title with no stream
						// block.
						if (info != null && info != TrackInfo2.empty())
						{
							String blank = System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0)
								title = item.title + blank + blank + info.getSongTitle();
							else
								title = item.title;
							shoutcast = getString(
									info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + blank +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + blank +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + blank +
								getString(R.string.metadata_max_listeners, info.maxListeners) + blank +
								getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
							title = item.title;
						trackInfoTitle = title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = shoutcast;
						trackInfoDescription = item.description;
						// The scroll offset is reset to 0 so the dialog opens at the top for a new
						// result.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
	                	isNewHtml(item.uri);
					}
	            }
	        );
	    }
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick shows the time if titleVisible was true and hides it otherwise, then flips
			// the flag, so the time flashes on successive ticks.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the service position every 1000 ms and reschedules itself only while playing,
			// so the loop ends on pause or stop. A position of -1 shows 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int newPosition = audioService.getPosition();
					if (newPosition != -1)
					{
						seekBar.setProgress(newPosition);
						setTimeText(formatTime(newPosition));
					}
					else
					{
						seekBar.setProgress(newPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int newPosition = audioService.getPosition();
					if (newPosition != -1)
						setTimeText(formatTime(newPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/*
	 * Private tasks, classes, and receivers.
	 */

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute. doInBackground reads the activity's fields from
		 * the background thread, and onPostExecute redraws its list.
		 */
		Radio98276 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean cacheInfoChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Connectivity is checked once per run; only queued items are affected by it.
				boolean online = ConnectivityUtils.isOnline();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands for the
					// current item, so no row matches it.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean matchPlayerItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(url))
							{
								// Remove cache status unless we're supposed to keep the file.
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Files kept for offline use lose the flag unless the file still
								// exists; downloaded files gain it under the same condition and
								// otherwise fall back to NONE.
								if (cacheItem.pinned)
								{
									if (!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, false);
										cacheInfoChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									cacheInfoChanged = true;
								}
								
								// Online queued items that are downloadable and not live start
								// downloading. Items still marked playing or streaming are set to
								// STOPPED unless they are the service's current item in this
								// playlist.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (online && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.startDownload(audioItem.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// If it's the wrong item, update.
									if (!playingThisPlaylist || !matchPlayerItem)
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										cacheInfoChanged = true;
									}
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED
							// from the live service state, whether or not it was cached.
							if (playingThisPlaylist && matchPlayerItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									cacheInfoChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									cacheInfoChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the keep-flag and downloaded-file
					// reconciliation runs; playback states are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.audioCacheService.isCached(url))
							{
								// Remove cache status unless we're supposed to keep the file.
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									if (!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, false);
										cacheInfoChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									cacheInfoChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService; 
			}
			// The Boolean tells onPostExecute whether any cache entry changed and the list needs
			// redrawing.
			return cacheInfoChanged;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean cacheInfoChanged = (Boolean)result;
			// Skipped when cancelled or when nothing changed; recyclerView may be null by then, so
			// it is checked.
			if (!isCancelled() && cacheInfoChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void startRefreshSpinner()
	{
		// Expands the refresh item's action view. Without a menu item yet, it records the request
		// for onCreateOptionsMenu to replay.
		if (refreshItem != null)
		{
			MenuItem item = refreshItem;
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItem item = refreshItem;
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		// The pending request is cleared even when there is no item to collapse.
		startProgressWhenReady = false;
	}
}
