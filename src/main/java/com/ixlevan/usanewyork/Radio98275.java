/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService. Downloads go through a bound AudioCacheService, and a playlist manager
 * service loads, expands and saves the list as JSON. Commands go out as service start intents, and
 * results return as local broadcasts handled by the inner receivers. onStart binds both services
 * and registers the receivers, and onStop saves the list, unbinds and unregisters. The shared
 * playlist field is what the adapter shows and what is handed to the service. Autoplay runs from
 * whichever of refreshPlaylistView and onServiceConnected first has both a playlist and a service.
 * Track info uses managed dialogs and background lookup tasks, and setting a ringtone passes
 * through write-settings and storage permission steps.
 */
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

/**
 * Acts as the click listener for the control buttons and as both track callbacks of
 * PlaylistAdapter; refreshPlaylistView passes this activity as both listeners when it builds the
 * adapter.
 */
public class Radio98275 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * The group id of a context menu item selects the action in onContextItemSelected, and the
	 * item id carries the track position. onCreateTrackContextMenu adds entries only for the
	 * ringtone, notification, alarm, share and track info groups, although the cache, play and
	 * queue groups are also handled on selection.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_QUEUE = 15;
	private static final int CONTEXT_MENU_GROUP_CACHE_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_CACHE_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: one
	 * shows the track details, the other is the progress dialog that stays up while a lookup runs.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Used both as runtime permission request codes, matched again in onRequestPermissionsResult,
	 * and as the value kept in pendingRequestCode while the user moves through the permission
	 * steps.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

	/**
	 * Activity result code for the system write-settings screen; onActivityResult reacts only to
	 * this code and then resumes the stored ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Copy of the last text passed to setTrackTitle; it is saved and restored with instance state,
	 * and the receivers compare it with the no_track string before blanking the title.
	 */
	private String statusText;

	/**
	 * -1 means the station has not been resolved yet; onCreate fills it from AppInfo, and the
	 * share actions use it for the fallback station name.
	 */
	int stationId = -1;
	/**
	 * The ringtone request and track kept across the rationale dialog, the settings screen and the
	 * permission callback; -1 means nothing is pending, and onActivityResult resumes only when
	 * both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshPending records that the refresh spinner was requested before the menu item existed,
	 * so onCreateOptionsMenu can expand it later; needsRefresh decides whether the refresh item
	 * stays in the menu at all. Both are saved with instance state.
	 */
	private boolean refreshPending;
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
	 * only when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared with a live stream's URI in isDifferentFromLastHtml to decide whether a stream
	 * lookup runs; it is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Contents of the track info dialog, kept in fields so onPrepareDialog can redraw them and
	 * onSaveInstanceState can carry them over a recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Track whose details are being fetched; it is non-null while the progress dialog is up, and
	 * it is saved as a parcelable so onCreate treats a recreated activity as still restoring track
	 * info.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup that is currently running; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * serviceBound is set once the connection callback has run; serviceBinding marks a bindService
	 * call that is already in flight, so onStart does not bind a second time before the callback.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * List shown by the adapter and handed to the service. It is replaced when the manager
	 * broadcasts a loaded or expanded list, or by the service's own instance when both hold the
	 * same tracks.
	 */
	private Playlist playlist;
	/**
	 * True when the track list comes through the playlist manager (load, expand, save) rather than
	 * being built in place from the resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. autoPlayPending asks
	 * for track 0 instead. Both are cleared after the first autoplay decision, whether or not
	 * anything plays.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private int lastRotation = -1;
	private boolean retainingInstance;

	private Radio98275.CacheSyncTask syncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private CacheHandle cacheRequest;

	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;

	/**
	 * applyToolbarColors recomputes both colors. themeColor keeps this start value only when -1 is
	 * passed and the toolbar theme attribute does not resolve.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Read from PodcastPreferences on each onStart; the service itself is always given the literal
	 * player type 3 by the code below.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private boolean timeBlinkVisible = false;
	private final Handler mainHandler = new Handler();

	/**
	 * Static, so every instance of this activity shares one navigation helper.
	 */
	private static boolean defaultEnabled = true;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached for the "material"
		// style.
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses,
	 * then the URI for URL items, all wrapped in the listening_to format string. For title "Song",
	 * artist "A", no album and year "1999" the inner text is "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {

		String nowPlayingText = "";

		if (item != null) {

			String title = item.title;
			if (title != null && title.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of artist, album and year is
				// non-empty; a bare title is used as it stands.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}

				// URL items also get their location appended after a space, so a shared stream
				// carries its address.
				if (item.isUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				// With no title, the inner text falls back to the item URI; with neither, it stays
				// empty and only the format text remains.
				String location = item.uri;
				if (location != null && location.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stores the request and track first, because the dialog, permission and settings callbacks
	 * finish the job later from these fields. There are three outcomes: a rationale dialog, a
	 * direct permission request, or, when storage is already granted, an immediate start of the
	 * service.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog only explains; the permission request is sent only if the user
			// presses OK, and any other button or a cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored code, which equals requestCode at this
									// point, so onRequestPermissionsResult can tell ringtone,
									// notification and alarm apart.
									ActivityCompat.requestPermissions(Radio98275.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				// The answer arrives in onRequestPermissionsResult under the same code, which then
				// reads pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {

			// A code other than the three ringtone codes starts nothing, but the pending fields
			// are still cleared.
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION_SOUND:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM_SOUND:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis as the
	 * allowed age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes the receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98275.PlaylistManager.action.LOAD", null, this, Radio98275_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98275_playlist.json");
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the task fields at once, then posts the dialog swap to the handler created with the
	 * activity, so the dialog calls run on that thread whatever thread delivers the result.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		metadataTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

					// A null result, or the shared empty instance (compared by reference), gives a
					// dialog with just the playlist title and no server section.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lineBreak = System.getProperty("line.separator");
						// The song title is appended after a blank line only when it is non-empty.
						// For item "Radio X" and song "Tune" the text is "Radio X", two line
						// breaks, then "Tune".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
						// Builds the server section one line per value: online or offline status,
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
							getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Stream lookups give no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio98275_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The same listener receives both buttons, which is why the callers switch on the button id;
	 * the cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; when lastBadHtml is null, every
	 * non-null URI counts as different.
	 */
	private boolean isDifferentFromLastHtml(String lastHtml) {
		return lastHtml != null && !lastHtml.equals(lastBadHtml);
	}

	/**
	 * Sends the user to the system write-settings screen for this package. The result returns to
	 * onActivityResult under code 50, which checks canWriteSettings again and then continues with
	 * the storage permission step.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.ixlevan.usanewyork"));
							startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the text of the visible toast
	 * rather than queueing new ones; null or empty messages are ignored.
	 */
	private void showToast(String msg) {

		if (msg != null && msg.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Tints the player controls; -1 takes the primary color from the toolbar theme.
	 */
	private void applyToolbarColors(int primaryColor) {

		int resId;

		if (primaryColor == -1) {
			resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else {
			themeColor = primaryColor;
		}

		// The accent starts as the primary color and is replaced only when the toolbar theme
		// resolves. The controls below use themeColor, not the accent.
		accentColor = themeColor;

		resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
		}

		// SRC_IN keeps each icon's shape and paints it in the theme color; missing views are
		// skipped.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and, for the ringtone type, a phone radio on the device. Each failure shows a long
	 * toast and starts nothing. On success the item, folder and type go to SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephonyService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent;
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; every caller in this class
	 * passes one of those constants.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {

		int labelId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(labelId);
	}

	/**
	 * Looks up the time view the first time it is needed and caches it; onStop does not clear this
	 * cache.
	 */
	private void setTimeText(String timeString) {

		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}

		if (timeText != null) {
			timeText.setText(timeString);
		}
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasTelephonyService()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets the playlist index first so the adapter highlight follows, then hands the list to the
	 * service and sends a play intent with TRACK_INDEX. Nothing plays while audioService is still
	 * null. Clearing trackTitleText makes updatePlaybackUi look the view up again and rewrite the
	 * title.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleText = null;

				// Without a live binding, the play intent is also used to bind; onServiceConnected
				// then refreshes the controls.
				if (serviceBound) {
					updatePlaybackUi();
				}
				else {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Always returns "radio_event"; the analytics helpers are called from every play action.
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registers a new expander as the manager's current playlist, then asks the manager to expand
	 * it from the resource arrays and save the result. The refresh spinner stays on until a
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98275_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio98275/radio_playlist_5";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio98275_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98275_track_files);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98275_track_titles);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98275_track_descriptions);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98275_track_types);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98275_playlist.json");
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list, then restores the
	 * saved scroll position. Autoplay is decided here only once both playlist and service exist;
	 * onServiceConnected applies the same rule when the service arrives last.
	 */
	private void refreshPlaylistView() {

		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98275);
			recycler.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play only starts when the service reports isStopped(), or when it is paused on a
		// different list. Being paused on this same list leaves it paused.
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (!audioService.isStopped()) {
				if (audioService.isPaused() && !sameList) {
					// paused on a different list
					playTrackAt(autoPlayTrack);
				}
			}
			else {
				playTrackAt(autoPlayTrack);
			}
			// Both flags are cleared after the decision, even when nothing plays, so autoplay
			// happens at most once per launch.
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else {
			if (autoPlayPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isStopped()) {
					if (audioService.isPaused() && !sameList) {
						// paused on a different list
						playTrackAt(0);
					}
				}
				else {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * One preferences file holds the player settings, REPEAT_MODE and PLAYLIST_MODE; list scroll
	 * state goes to the activity's own preferences instead.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlevan.usanewyork.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins. Without one, the current playlist's mode is used, then the
	 * service's, then SEQUENTIAL. Enum valueOf throws if the stored name matches no mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode;

		String savedShuffleMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		shuffleMode = savedShuffleMode != null ? Playlist.ShuffleMode.valueOf(savedShuffleMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Only the write-settings result is handled: if permission is now granted and a request is
	 * pending, the ringtone flow continues with the storage permission; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the fully mounted state counts; read-only or absent storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Below Android M there is no write-settings permission, so writing always counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	private boolean hasTelephonyService() {

		// a device without a phone radio reports PHONE_TYPE_NONE
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only an explicit
		// PHONE_TYPE_NONE reports false.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in refreshPending, and
	 * onCreateOptionsMenu expands the item once it is created.
	 */
	private void showRefreshItem() {
		boolean needsDelay = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			needsDelay = false;
		}
		refreshPending = needsDelay;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Does nothing unless the service is playing this list. A position of -1 shows "0:00". While
	 * playing, it schedules progressUpdater after 1000 ms to keep the clock moving.
	 */
	private void updatePlaybackUi() {

		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasCurrentTrack()) {

					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (timeText != null) {
							timeText.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * The intent carries only the file name, so the list itself is handed over through the
	 * manager's static current playlist before the service starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.ixlevan.usanewyork.Radio98275.PlaylistManager.action.SAVE", null, this, Radio98275_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "Radio98275_playlist.json");
		Radio98275_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * play sends the playlist's current index, or 0 without a playlist. prev and next go to the
	 * service when it plays this list; otherwise they move the local index and redraw the rows
	 * without playing.
	 */
	@Override
	public void onClick(View view) {

		Intent intent;

		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
			// counts as OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id holds the track position set in onCreateTrackContextMenu; -1 is passed to
		// the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {

			// Stop, pause and reset act on the service only when it plays this list and the track
			// passes isCurrentIndex.
			case CONTEXT_MENU_GROUP_CACHE_STOP: {
				if (audioService != null && playlist != null) {
					boolean isMusicPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Stop, pause and reset act on the service only when it plays this list and
					// the track passes isCurrentIndex.
					if (isMusicPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_CACHE_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean isMusicPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isMusicPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Builds a play intent for this track, wrapped in a PendingIntent so the cache service
			// can fire it when the download is done. A second PendingIntent lets the service
			// reload the saved list. IdGenerator.next gives each one its own request code so the
			// system does not reuse an earlier PendingIntent.
			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					boolean isPlayable = item2 != null && item2.isDownloadable() && !item2.type.isLiveStream();
					if (isPlayable) {
						int requestId = IdGenerator.next();
						Playlist playlist2 = playlist;
						String title = item2.title;
						intent = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
						if (playlist2 != null) {
							intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", playlist2.id);
						}
						intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_MANAGER_PREFIX", Radio98275_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.ixlevan.usanewyork.extra.TITLE", title);
						}
						Intent loadIntent = Radio98275_PlaylistManager.createLoadIntent(this, "Radio98275_playlist.json");
						intent.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (pendingIntent != null) {
							// The bound cache service is called directly; without a binding, a
							// DOWNLOAD start intent carries the same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, pendingIntent);
							}
							else {
								intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD: {
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_CACHE_DELETE: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(item2.uri);
						}
						else {
							intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// For the current track, playback is stopped before the cached size is set to 0; any
			// other track only has its size reset. Rows are redrawn only if something changed.
			case CONTEXT_MENU_GROUP_CACHE_RESET: {

				if (audioService != null && playlist != null) {

					boolean isMusicPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean needsNotifyDataSetChanged = false;

					if (isMusicPlaylist && playlist.isCurrentIndex(trackIndex)) {

						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						}

						needsNotifyDataSetChanged = true;
					}

					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						needsNotifyDataSetChanged = true;
					}

					if (needsNotifyDataSetChanged) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

				}
				break;
			}
			// Plain download with AUTOPLAY false; live streams and items that are not downloadable
			// are skipped.
			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item2.uri);
						}
						else {
							intent = new Intent("com.ixlevan.usanewyork.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", item2.uri);
							intent.putExtra("com.ixlevan.usanewyork.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Each sound option takes the write-settings path first when that permission is
			// missing; the storage step follows inside setRingtoneWithPermission.
			case CONTEXT_MENU_GROUP_RINGTONE: {
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SHARE: {
				if (showShareOption) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						else {
							String nowPlayingText = buildNowPlayingText(item2);
							// buildNowPlayingText wraps its result in the listening_to format, so
							// the station name fallback is used only if that formatted text comes
							// out empty.
							String listeningText = nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the lookup.
			case CONTEXT_MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						pendingItem = item2;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Play and queue both start the track at once through playTrackAt.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_QUEUE: {
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The broadcast manager must exist before onStart registers the receivers.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio98275_activity_title);

		// setInflatedId(NO_ID) lets the inflated controls keep the id from their own layout. If
		// inflation returns nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up after the stub is inflated and is wired to onClick only when
		// found.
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

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; it is used without a null check here and in many
		// handlers.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppInfo.getStationId(this);
		}

		// True when the dialog was showing or a lookup was pending; loadPlaylist then gets a
		// maximum age of 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {

			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification; //if Activity is actually restoring the state, don't autoplay.

		// While the manager is busy, no new load starts; a fresh launch only recomputes
		// expandability, and the spinner shows if an expansion is running. When idle, an
		// expandable list is loaded through the manager, and any other list is built here from the
		// resource arrays and shown at once.
		if (!Radio98275_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio98275_track_types, R.array.Radio98275_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed while track info is showing or being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio98275/radio_playlist_5";
				Playlist.PlaylistExpander expander2 = expander.withResources(this, R.array.Radio98275_track_files, R.array.Radio98275_track_titles, R.array.Radio98275_track_descriptions, R.array.Radio98275_track_types);
				expander2.source = Playlist.PlaylistSource.AUTOMATIC;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = Playlist.RepeatMode.OFF;
				expander2.id = getClass().getName();
				playlist = expander2.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio98275_track_types, R.array.Radio98275_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Radio98275_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentContainer);

		// The current display rotation is recorded at creation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes the controls take their color from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarColors(-1);
	}

	private boolean isPlaylistPlaying() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar as an icon when sharing is enabled and removed
		// otherwise.
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only for expandable lists, and a spinner
		// requested earlier is replayed now; otherwise it is removed and the reference cleared so
		// showRefreshItem only records the request.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument superclass overload finishes menu setup with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentContainer);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its text and scroll views.
			case DIALOG_ID_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}
			case DIALOG_ID_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the running lookup and removes the managed dialog, so the next
				// showDialog rebuilds it and onPrepareDialog starts a new lookup. With no task,
				// the cancel leaves the fields unchanged.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		// Cancelling the lookup keeps a late result from showing a dialog on a destroyed activity;
		// the service reference is dropped too.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Always answers with the no_current_track toast and consumes the item.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			// The shuffle items change the mode, then break out so the superclass still sees the
			// selection.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat items are consumed only when a playlist exists; otherwise they fall through
			// to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			case R.id.repeat_mode_all: {
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			case R.id.repeat_mode_single: {
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshPlaylistView can scroll
				// back once the new list arrives.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.share: {
				// Prefers the service's now-playing text unless it is the no_track string, and
				// appends the URI for URL items. Without a service track it uses the playlist's
				// current item, and with neither it falls back to the station name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}

				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String listeningText = nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here means the row position and player state survive even if the activity is
		// killed while in the background.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Managed dialogs are reused, so this runs on every show; it is where fields are copied
		// into the views and where a lookup starts.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_ID_TRACK_INFO: {

				// Skips filling when the dialog is no longer meant to be shown or its view was
				// never inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					textView.setText(text);
				}

				// Each section (artist, album, year, server data, description) shows its heading,
				// divider and text only when the value is non-empty, and hides all three
				// otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling earlier would be limited by the old content height.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_ID_GETTING_TRACK_INFO: {
				// With no pending item, the progress dialog removes itself; the removal is posted
				// so it runs after this prepare call returns.
				final AudioItem item = pendingItem;
				if (item == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				// A live stream is looked up only when its URI differs from lastBadHtml; otherwise
				// the dialog opens with just the title.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
							@Override
							public void onError(String url, int code) {
								// The lookup still ends in onTrackInfo.
							}
						});
						metadataTask = task;
						task.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					break;
				}

				pendingItem = item;
				// fills the track info dialog from the tags read by the metadata task
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfoLoaded(TrackInfo info) {
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						// A missing or empty tag title falls back to the playlist title; missing
						// info gives empty artist, album and year.
						trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_ID_TRACK_INFO);
					}
				};

				// Assets are read from the playlist folder. For folder
				// "Radio98275/radio_playlist_5" and URI "a.mp3" the path is
				// "Radio98275/radio_playlist_5/a.mp3"; an empty folder uses the URI alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					try {
						String location = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio98275/radio_playlist_5";
						String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							// the asset could not be opened: show what the playlist knows
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_ID_TRACK_INFO);
								}
							});
						}
					}
					break;
				}

				// Every other item is looked up by its URI.
				UrlInfoTask task = new UrlInfoTask(listener);
				metadataTask = task;
				task.execute(new String[] {item.uri});
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			case REQUEST_CODE_SET_RINGTONE: {
				// Uses the stored track index, because the permission callback carries only the
				// request code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or denied, including codes
		// passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status expands again, SAVED
		// reloads with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio98275_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is about to be recreated with retained state; onPause sets it back
		// to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// A pending lookup is saved so onCreate can reopen the progress dialog and restart it.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {

		super.onStart();

		// Refreshed on every start so a preference change made elsewhere is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound only when no binding exists or is in flight; START with
		// player type 3 is the binding intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usanewyork.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it only once cacheBound has
		// been set by the connection callback.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered once per start and set back to null in onStop,
		// so a second start registers it again.
		if (audioReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.ixlevan.usanewyork.broadcast.STATE_CHANGED");
			filter2.addAction("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter2.addAction("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED");
			filter2.addAction("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED");
			filter2.addAction("com.ixlevan.usanewyork.broadcast.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter2);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter3 = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
			filter3.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter3);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter3 = new IntentFilter("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.ERROR");
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter3);
			}
		}

		// Refreshes the controls from a service left bound from earlier, before any new connection
		// callback arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Saves only when the manager is not already saving or expanding, so two writes to the
		// same JSON file do not overlap.
		if (playlistExpandable && !Radio98275_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleText = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

		// A real swatch color paints the controls bar; -1 leaves the background unchanged.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The swatch accent is passed as the primary argument, so the controls take the accent; -1
		// falls back to the toolbar theme.
		applyToolbarColors(accentColor);
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through a reference, so audioService can still be null
			// here; the code below checks before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				// A service with no list or an empty one receives this activity's list. If it
				// already holds the same tracks, its instance is adopted so the current index and
				// state match. A different non-empty list is left alone.
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					if (playlist.isSameAs(playlist2)) {
						playlist = playlist2;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as refreshPlaylistView: a stopped service may autoplay, and a paused
				// one only when it is paused on another list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Moves the cache to the shared audio_cache.dat file and merges in the older
			// per-activity file before the sync task reads any cache state.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio98275_cache.dat");
			// The task gets the activity explicitly because it reads and writes its playlist and
			// services from a background thread.
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio98275.this;
			syncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending cache request is dropped when the cache service goes away.
			cacheRequest = null;
		}
	};

	/**
	 * Each run flips the time text between visible and invisible; BlinkTimer repeats it while
	 * playback is paused, and the stop paths force it visible again.
	 */
	private Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (timeText != null) {
				timeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

	/**
	 * Records statusText even when the view is missing, so the title still survives
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(trackTitle);
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing and stops once it is not; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The pause button shows only while playing and while the service holds this list; the play
	 * button shows in every other case.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {

		boolean showStop = isPlaying && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showStop) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showStop) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the service and the local list, then commits REPEAT_MODE synchronously. A freshly
	 * loaded or expanded list is set back to OFF by the playlist receiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Changes both the local list and the service's list, then commits PLAYLIST_MODE, which
	 * getShuffleMode reads before anything else.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist playlist2;
		if (audioService != null) {
			playlist2 = audioService.getPlaylist();
		}
		else {
			playlist2 = null;
		}
		if (playlist2 != null) {
			playlist2.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences, separate from the shared player file; with no saved
		// index it scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible; the playback
			// state and current track are stored alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's
	 * current track and playback state when both lists hold the same tracks.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist playlist2 = audioService.getPlaylist();

			if (playlist2 != null) {
				// Initialization comes before the isEqualTo comparison below.
				Playlist.ensureInitialized();
				// When the service's list matches neither the field nor the new list, the method
				// returns without handing anything over.
				if (!playlist2.isEqualTo((Object) playlist)) {
					if (!playlist2.isSameAs(newPlaylist)) {
						return;
					}
					int playerCurrentIndex = playlist2.getCurrentIndex();
					// If the service's index is -1 or no longer points at its current item, the
					// item is searched for in the new list, first as an item and then by URI. For
					// example, a current item sitting at position 2 of the new list gives index 2.
					if (playerCurrentIndex == -1 ||
						!AudioItem.isSameTrack(playlist2.getItem(playerCurrentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playerCurrentIndex = newPlaylist.indexOf(item);
							if (playerCurrentIndex == -1) {
								playerCurrentIndex = newPlaylist.indexOf(item.uri);
							}
						}
						else {
							playerCurrentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playerCurrentIndex)) {
						newPlaylist.setCurrentIndex(playerCurrentIndex);
					}
				}
				// The playback state is copied whenever the service had a list, so the new list
				// reports the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcomes; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ixlevan.usanewyork.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results: LOADED and EXPANDED both adopt the manager's current list.
	 * NOT_LOADED triggers an expansion, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Evaluated before the field is replaced, so it compares the service's list with
				// the old one.
				boolean playerBound = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistToRestore = Radio98275_PlaylistManager.getCurrentPlaylist();
				if (playlistToRestore != null) {

					playlist = playlistToRestore;
					// A loaded list always starts with repeat OFF and with the shuffle mode from
					// getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					// The adopted list is written back to the file right away.
					savePlaylistToFile();

					if (playerBound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// A service paused on this list restarts the time blink so the paused clock
					// flashes.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}

				}
			}

			else if ("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playerBound = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistToRestore = Radio98275_PlaylistManager.getCurrentPlaylist();
				if (playlistToRestore != null) {

					playlist = playlistToRestore;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					if (playerBound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			}
			else if ("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlevan.usanewyork.Radio98275.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status string names no PlaylistStatus; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's list.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.ixlevan.usanewyork.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanewyork.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing already shows the pause button and a steady "0:00" clock before
					// playback starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (blinkTimer != null && timeText != null) {
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						if (blinkTimer != null && timeText != null) {
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseVisibility(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Stopped: {

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseVisibility(false);
						if (blinkTimer != null && timeText != null) {
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						// On stop, the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				// The rows are redrawn after every state change so their playing marks follow the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.usanewyork.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0 and shows "0:00".
					int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.ixlevan.usanewyork.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlevan.usanewyork.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, a new text is blanked
				// unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlevan.usanewyork.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ixlevan.usanewyork.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and the service on a background
	 * thread. It returns whether any record changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio98275 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] objects) {

			boolean needsRefresh = false;
			boolean onNetwork;
			boolean fileExists;
			boolean sameTrack;
			boolean playlistSame;

			if (activity.playlist != null && activity.audioCacheService != null) {
				onNetwork = ConnectivityUtils.isOnline();
				if (activity.audioService != null) {
					playlistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, each item is compared with the empty
					// item, so sameTrack stays false for this pass.
					AudioItem audioItem2 = playlistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackLocation = audioItem.uri;
							sameTrack = audioItem.isSameAs(audioItem2);
							if (activity.audioCacheService.isCached(trackLocation)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackLocation);
								// A flagged item keeps its flag only when its cached file exists.
								if (cacheItem.pinned) {
									fileExists = activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(trackLocation, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded, unflagged item whose file exists gets flagged.
									// Otherwise its status is reset to NONE.
									fileExists = activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setItemFlag(trackLocation, true);
									}
									else {
										activity.audioCacheService.setItemStatus(trackLocation, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when online and when the
								// item is downloadable and not a live stream.
								if (onNetwork && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record on any track the service is
									// not playing from this list is set to STOPPED.
									if (!playlistSame || !sameTrack) {
										activity.audioCacheService.setItemStatus(trackLocation, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (playlistSame) {
								if (sameTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemStatus(trackLocation, CacheItem.CacheState.STREAMING);
										}
										else {
											activity.audioCacheService.setItemStatus(trackLocation, CacheItem.CacheState.PLAYING);
										}
										needsRefresh = true;
									}
									else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(trackLocation, CacheItem.CacheState.PAUSED);
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a playback service, only the flag and downloaded status are
					// reconciled against the files on disk.
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackLocation = audioItem.uri;
							if (activity.audioCacheService.isCached(trackLocation)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackLocation);
								fileExists = activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								// A flagged item whose file exists is left unchanged; a missing
								// file clears its flag.
								if (cacheItem.pinned) {
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemFlag(trackLocation, false);
								}
								else {
									// Only DOWNLOADED items are checked here: flagged when the
									// file exists, reset to NONE when it does not.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(trackLocation, true);
									}
									else {
										activity.audioCacheService.setItemStatus(trackLocation, CacheItem.CacheState.NONE);
									}
								}
								needsRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return needsRefresh;
		}

		@Override
		protected void onPostExecute(Object o) {

			// The background result is a boxed Boolean; a cancelled task leaves the rows
			// unchanged.
			boolean needsRefresh = (Boolean) o;
			if (!isCancelled() && needsRefresh) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
