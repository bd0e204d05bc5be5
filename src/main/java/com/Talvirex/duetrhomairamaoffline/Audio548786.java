/*
 * Lists one playlist's tracks, plays them through a bound player service and keeps a cache
 * service's per-track records in step. onStart binds both services and registers local broadcast
 * receivers, and onStop undoes them. The playlist is built from resource arrays or delivered by a
 * playlist manager service, whose broadcasts replace it and pass it to the player. Controls send
 * intents to the player, whose broadcasts drive the seek bar, times, title and buttons.
 * Context-menu actions fetch track info in background tasks, share, cache tracks, or set a sound
 * after permission prompts; repeat and shuffle modes persist in preferences.
 */
package com.Talvirex.duetrhomairamaoffline;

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

import com.Talvirex.duetrhomairamaoffline.AudioService.PlaybackState;
import com.Talvirex.duetrhomairamaoffline.Playlist.RepeatMode;
import com.Talvirex.duetrhomairamaoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, the list row clicks and the row
 * context menus, so button presses and row actions all arrive at onClick, onItemClick,
 * populateContextMenuFor and onContextItemSelected of this same instance.
 */
public class Audio548786 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnContextMenuListener {

  /**
   * Lower-cases the fixed type name and adds a suffix, so the result is "audio_event"; it matches
   * the "Audio" type string reported by getActivityTypeForAnalytics.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /** Returns the name of the activity for use by the analytics service. */
  @Override
  protected String getActivityTitleForAnalytics() {
    // The title comes from the same string resource that onCreate puts in the toolbar, so the
    // analytics name and the screen title agree.
    return getString(R.string.Audio548786_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /** Sets the layout that specifies the content view. */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  } // setContentView

  /**
   * Holds the last background color delivered by onToolbarSwatchReady; it stays at 0 until a value
   * other than -1 arrives.
   */
  private int toolbarColor; // remember the color.

  /**
   * A backgroundColor of -1 means no swatch color, so the controls strip keeps its current
   * background; the foreground pass still runs, and applyToolbarColors treats -1 in
   * customWindowColor as a request to use the theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int customWindowColor) {
    if (backgroundColor != -1) {
      // Save it. It might get applied later.
      toolbarColor = backgroundColor;

      // Now apply the toolbar color to the controls layout.
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      // The controls layout may be absent from this screen's layout, in which case only the
      // foreground colors change.
      if (null != controlsLayout) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    // Update foreground colors
    applyToolbarColors(customWindowColor);
  }

  /** Returns whether to set the custom window color. */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  } // getHandleCustomWindowColor

  @Override
  protected boolean isDetailActivity() {
    return false;
  } // isDetailActivity

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  } // isToolbarEnabled


  private static boolean firstLaunch = true;
  /**
   * Static, so one helper is shared by every instance of this screen and survives recreation on
   * rotation.
   */
  private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

  /** Returns the names of the parent classes. */
  @Override
  public String[] getParentClassNamesArray() {
    // The array resource lists the activity classes that count as parents for up navigation.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /** Determines if the parent activity is reachable. */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  } // isParentReachable


  /**
   * Builds a string describing a track, including its title, artist, album and year.
   */
  private String describeTrack(AudioItem item) {
    // Builds a text such as "Song (Artist, Album, 1999)" and passes it into the listening_to
    // format string. A missing title falls back to the bare uri, and a null item or one with
    // neither title nor uri yields an empty argument rather than a null.
    String listeningToText = "";
    if ((null != item) && (null != item.title) && item.title.length() > 0) {
      listeningToText = item.title;

      // get the ID3 tag values: Artist, Album, Year
      String artist = item.artist;
      String album = item.album;
      String year = item.year;

      boolean hasArtist = (null != artist) && artist.length() > 0;
      boolean hasAlbum = (null != album) && album.length() > 0;
      boolean hasYear = (null != year) && year.length() > 0;

      // The parenthesised block appears only when at least one tag is present, and commas go only
      // between present tags: artist "A" with year "1999" and no album gives "Song (A, 1999)", and
      // album "B" alone gives "Song (B)".
      if (hasArtist || hasAlbum || hasYear) {
        listeningToText += " (";
        if (hasArtist) {
          listeningToText += artist;
          if (hasAlbum) {
            listeningToText += ", " + album;
          }
          if (hasYear) {
            listeningToText += ", " + year;
          }
        } else if (hasAlbum) {
          listeningToText += album;
          if (hasYear) {
            listeningToText += ", " + year;
          }
        } else if (hasYear) {
          listeningToText += year;
        }
        listeningToText += ")";
      }

      // A shareable uri is appended after the tag block, separated by one space, so the text reads
      // title, tags, a space, then the uri.
      if (item.hasShareableUrl()) {
        if (listeningToText.length() > 0) {
          listeningToText += " ";
        }
        listeningToText += item.uri;
      }
    } else if ((null != item) && (null != item.uri)
        && item.uri.length() > 0) {
      // With no title but a uri, the uri alone becomes the argument of the format string.
      listeningToText = item.uri;
    }

    return getString(R.string.listening_to, listeningToText);
  } // describeTrack

  // STORAGE PERMISSION
  private int pendingPermissionType = -1;
  /**
   * pendingPermissionType and pendingItemPosition form one request record: the
   * MY_PERMISSIONS_REQUEST_* code and the row index of the track, or -1 and -1 when nothing is
   * pending. They are set together when a request chain begins and reset together when it ends by
   * grant, denial, cancel or immediate success.
   */
  private int pendingItemPosition = -1;

  /**
   * Stores the record first, because the rationale dialog and onRequestPermissionsResult read it
   * later instead of the arguments. If storage access is already granted it calls setTrackAsSound
   * at once with the RingtoneManager type matching the code (1 ringtone, 2 notification, 3 alarm)
   * and clears the record; any other code does nothing.
   */
  private void requestStoragePermission(int type, int itemPosition) {
    this.pendingPermissionType = type;
    this.pendingItemPosition = itemPosition;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; the permission is requested
        // once the user accepts it.
        DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and Cancel share this listener and are told apart by which; anything other than
            // the positive button, including the negative one, drops the pending record.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Prompt the user once explanation has been shown
                ActivityCompat.requestPermissions(Audio548786.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                // The request code sent above is pendingPermissionType, which equals type at this
                // point, so onRequestPermissionsResult routes the answer by the same code.
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // User chose Cancel
                pendingPermissionType = -1;
                pendingItemPosition = -1;
                break;
            }
          }
        };

        // called when user cancels by clicking outside the dialog
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingItemPosition = -1;
          }
        };

        // Tapping outside or pressing back goes to onCancel, which also drops the record, so no
        // stale record outlives the dialog.
        showChoiceDialog(getString(R.string.file_save_permission_request), onChoice, onCancel);
      } else {
        // No explanation needed, we can request the permission.
        // The request code is the permission type; the callback method
        // gets the result of the request.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Permission has already been granted.
      switch (type) {
        // Example: type 1 with itemPosition 4 sets track 4 as the ringtone without showing any
        // prompt.
        case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
          setTrackAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
          setTrackAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MY_PERMISSIONS_REQUEST_SET_ALARM:
          setTrackAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The action above has already run, so the record is cleared here rather than in
      // onRequestPermissionsResult.
      pendingPermissionType = -1;
      pendingItemPosition = -1;
    }
  } // requestStoragePermission

  /**
   * Sends a LOAD request to the playlist manager service for this screen's JSON file; the reply
   * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast handled by
   * PlaylistManagerReceiver. onCreate passes 0 when track info was showing or being fetched and
   * 86,400,000 ms (24 hours) otherwise, and onRestart passes 24 hours.
   */
  private void startPlaylistLoad(long intervalMilliseconds) {
    Intent loadIntent = new Intent("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.action.LOAD",
        null, this, Audio548786_PlaylistManager.class);

    // Extra keys use the shared prefix without the activity segment, unlike the action names;
    // changing either spelling changes what the manager receives.
    loadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME", JSON_FILENAME);

    loadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
        intervalMilliseconds);

    startService(loadIntent);
  } // startPlaylistLoad

  // WRITE_SETTINGS permission
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings request is handled here. resultCode is ignored and
    // canWriteSettings() is asked again, so the answer is read from the setting itself. On a grant
    // with a pending record the chain moves on to the storage permission step, so setting a sound
    // can need two prompts in a row.
    if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // User granted access.
        if (pendingPermissionType != -1 && pendingItemPosition != -1) {
          // Get external storage permission, too.
          requestStoragePermission(pendingPermissionType, pendingItemPosition);
        }
      } else {
        // User denied access: forget the pending request.
        pendingPermissionType = -1;
        // Denial ends the chain, so a later storage grant cannot act on an old row.
        pendingItemPosition = -1;
      } // user's choice
    }

    // The base class also sees every result, including the write-settings one handled above.
    super.onActivityResult(requestCode, resultCode, data);
  } // onActivityResult

  // progress dialog
  boolean trackInfoShowing;
  /**
   * trackInfoShowing, just above, is true from showTrackInfo until the dialog's OK or cancel. The
   * texts from trackInfoTitle to trackInfoDescription are copied into the views by
   * onPrepareDialog, saved by onSaveInstanceState and restored in onCreate, so an open dialog
   * survives recreation; showTrackInfo resets artist, album and year to empty, so those rows stay
   * hidden unless restored values fill them.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched: set by the context menu before
   * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to choose a task, and cleared
   * when the lookup ends, fails or is cancelled. It is saved as a Parcelable so a lookup cut off
   * by recreation is noticed in onCreate.
   */
  AudioItem gettingTrackItem;

  /**
   * The metadata task now running, kept so the progress dialog's cancel and onDestroy can cancel
   * it.
   */
  MetadataTask trackInfoTask;

  /**
   * Holds a uri that hasNewHtml compares against; it is saved and restored with instance state,
   * and volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Clears the lookup fields at once, then posts the dialog work to handler, which was created
   * with the activity on the main thread, so views are touched there whatever thread calls this.
   * The progress dialog is removed before the info dialog is shown.
   */
  private void showTrackInfo(AudioItem track, StationInfo info) {
    trackInfoTask = null;
    gettingTrackItem = null;

    if (null != handler) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Save info
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // StationInfo.empty() is compared by identity: that shared instance, or null, means no
          // station data, and the dialog then shows just the track title with the server section
          // hidden.
          if (null != info && info != StationInfo.empty()) {
            String trackTitle = info.getDescription();
            String separator = System.getProperty("line.separator");

            // Example: title "Live" and description "Now on air" give "Live", a blank line, then
            // "Now on air", using the platform line separator; an empty description leaves just
            // "Live".
            if (trackTitle.length() > 0) {
              trackTitle = track.title + separator + separator + trackTitle;
            } else {
              trackTitle = track.title;
            }
            trackInfoTitle = trackTitle;
            String shoutcastText = "";

            // A streamStatus of 0 reads as offline; any other value reads as online.
            String serverDetail = info.streamStatus != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
            shoutcastText += serverDetail + separator;

            // One format string takes both the current and the unique listener counts.
            serverDetail = getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners);
            shoutcastText += serverDetail + separator;

            serverDetail = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastText += serverDetail + separator;

            serverDetail = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastText += serverDetail + separator;

            serverDetail = getString(R.string.metadata_bitrate, info.bitrate);
            // The last line gets no trailing separator, so the text ends at the bitrate.
            shoutcastText += serverDetail;

            trackInfoShoutcast = shoutcastText;
          } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          // The description comes from the track itself, not from the station, and fills the
          // scrollable section.
          trackInfoDescription = track.description;

          trackInfoScrollY = 0;

          // Set flag and show.
          trackInfoShowing = true;
          // showDialog runs onPrepareDialog, which reads the fields assigned above, so they must
          // be set before this call.
          showDialog(DIALOG_TRACK_INFO);

          hasNewHtml(track.uri);
        }
      });
    }
  } // showTrackInfo

  // Track-info steps for the helper classes (StreamMetadataListener, TrackInfoReadyListener,
  // ShowTrackInfoTask), each done on the given activity.
  static void showTrackInfo(Audio548786 activity, AudioItem item, StationInfo stationInfo) {
    activity.showTrackInfo(item, stationInfo);
  }

  // The lookup is over: forget the task and the item, as showTrackInfo does.
  static void clearLoadingState(Audio548786 activity) {
    activity.trackInfoTask = null;
    activity.gettingTrackItem = null;
  }

  // Refills a showing info dialog from the fields; showDialog(DIALOG_TRACK_INFO) fills it otherwise.
  static void refreshTrackInfoViews(Audio548786 activity) {
    if (activity.trackInfoShowing && (null != activity.trackInfoView)) {
      activity.showDialog(DIALOG_TRACK_INFO);
    }
  }

  // A newly shown result starts scrolled to the top, as in showTrackInfo.
  static void prepareTrackInfoDialog(Audio548786 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * Saved vertical offset of the info dialog's scroll view; onSaveInstanceState reads it from the
   * view, onPrepareDialog reapplies it after layout, and new results reset it to 0.
   */
  int trackInfoScrollY;
  /**
   * Content view of the info dialog, inflated in onCreateDialog; it is null until the dialog is
   * first created, which is why every reader checks it.
   */
  private View trackInfoView;

  // progress dialog methods
  private boolean hasNewHtml(String uri) {
    // True for a non-null uri that differs from lastBadHtml: with lastBadHtml null any non-null
    // uri passes, and a uri equal to it fails, which makes onPrepareDialog skip the stream query.
    return (null != uri) && !uri.equals(lastBadHtml);
  } // hasNewHtml

  /**
   * Builds the two managed dialogs on first show. The info dialog's OK and cancel both clear
   * trackInfoShowing, which stops refreshTrackInfoViews from showing it again. Cancelling the
   * progress dialog cancels the running task, drops the lookup state and removes the dialog so its
   * cached instance is discarded.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the alert dialog supplies its own container; the field
        // keeps the view for onPrepareDialog and onSaveInstanceState.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    trackInfoShowing = false;
                  } // onClick
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                trackInfoShowing = false;
              } // onCancel
            });
        dialog = builder.create();
        break;
      } // track info
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // With no task running the cancel just closes the dialog and the managed instance is
            // kept.
            if (null != trackInfoTask) {
              // Cancel the task
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      } // getting the track info
      default:
        // Unknown ids fall through to the base class.
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  } // onCreateDialog

  /**
   * Runs before each show of a managed dialog. For the info dialog it copies the fields into the
   * views and hides the heading, rule and text of each empty section. For the progress dialog it
   * starts the lookup: a stream query for a live stream with a new uri, an asset read for bundled
   * assets, or a file read otherwise, each reporting through a listener built on this activity and
   * the track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // When trackInfoShowing is false the views keep whatever they showed before.
        if (trackInfoShowing && (null != trackInfoView)) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (null != titleText) {
            String title = trackInfoTitle;
            // A null or empty title shows the no-title placeholder instead of a blank line.
            if (null == title || title.length() <= 0) {
              title = getString(R.string.track_has_no_title);
            }
            titleText.setText(title);
          }

          View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
          View artistSpacer = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // The same pattern repeats for album, year, server and description: an empty value sets
          // heading, rule and text to GONE so the section takes no space, and a present value
          // makes all three visible and sets the text.
          if ((null == trackInfoArtist) || trackInfoArtist.length() <= 0) {
            if (null != artistLabel) {
              artistLabel.setVisibility(View.GONE);
            }
            if (null != artistSpacer) {
              artistSpacer.setVisibility(View.GONE);
            }
            if (null != artistText) {
              artistText.setVisibility(View.GONE);
            }
          } else {
            if (null != artistLabel) {
              artistLabel.setVisibility(View.VISIBLE);
            }
            if (null != artistSpacer) {
              artistSpacer.setVisibility(View.VISIBLE);
            }
            if (null != artistText) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }

          View albumLabel = trackInfoView.findViewById(R.id.album_heading);
          View albumSpacer = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((null == trackInfoAlbum) || trackInfoAlbum.length() <= 0) {
            if (null != albumLabel) {
              albumLabel.setVisibility(View.GONE);
            }
            if (null != albumSpacer) {
              albumSpacer.setVisibility(View.GONE);
            }
            if (null != albumText) {
              albumText.setVisibility(View.GONE);
            }
          } else {
            if (null != albumLabel) {
              albumLabel.setVisibility(View.VISIBLE);
            }
            if (null != albumSpacer) {
              albumSpacer.setVisibility(View.VISIBLE);
            }
            if (null != albumText) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }

          View yearLabel = trackInfoView.findViewById(R.id.year_heading);
          View yearSpacer = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((null == trackInfoYear) || trackInfoYear.length() <= 0) {
            if (null != yearLabel) {
              yearLabel.setVisibility(View.GONE);
            }
            if (null != yearSpacer) {
              yearSpacer.setVisibility(View.GONE);
            }
            if (null != yearText) {
              yearText.setVisibility(View.GONE);
            }
          } else {
            if (null != yearLabel) {
              yearLabel.setVisibility(View.VISIBLE);
            }
            if (null != yearSpacer) {
              yearSpacer.setVisibility(View.VISIBLE);
            }
            if (null != yearText) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }

          View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastSpacer = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((null == trackInfoShoutcast) || trackInfoShoutcast.length() <= 0) {
            if (null != shoutcastLabel) {
              shoutcastLabel.setVisibility(View.GONE);
            }
            if (null != shoutcastSpacer) {
              shoutcastSpacer.setVisibility(View.GONE);
            }
            if (null != shoutcastText) {
              shoutcastText.setVisibility(View.GONE);
            }
          } else {
            if (null != shoutcastLabel) {
              shoutcastLabel.setVisibility(View.VISIBLE);
            }
            if (null != shoutcastSpacer) {
              shoutcastSpacer.setVisibility(View.VISIBLE);
            }
            if (null != shoutcastText) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }

          View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
          View descriptionSpacer = trackInfoView.findViewById(R.id.description_line);

          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

          if ((null == trackInfoDescription) || trackInfoDescription.length() <= 0) {
            if (null != descriptionLabel) {
              descriptionLabel.setVisibility(View.GONE);
            }
            if (null != descriptionSpacer) {
              descriptionSpacer.setVisibility(View.GONE);
            }
            if (null != descriptionText) {
              descriptionText.setVisibility(View.GONE);
            }
          } else {
            if (null != descriptionLabel) {
              descriptionLabel.setVisibility(View.VISIBLE);
            }
            if (null != descriptionSpacer) {
              descriptionSpacer.setVisibility(View.VISIBLE);
            }
            if (null != descriptionText) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Restore the saved scroll position.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (null != scrollView) {
                // Posting waits until the view has laid out the new text, so the saved offset is
                // not held back by content that has not been measured yet.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      } // track info
      case DIALOG_GETTING_TRACK_INFO: {
        // Local copy of the item, since showTrackInfo and the failure paths clear the field while
        // this code still needs it.
        final AudioItem track = gettingTrackItem;
        if (null != track) {
          if (track.source.isLiveStream()) {
            // Only query the stream if it changed since last time
            boolean goodHtml = hasNewHtml(track.uri);
            if (goodHtml) {
              gettingTrackItem = track;
              // The task is stored in trackInfoTask before execute, so a cancel of the progress
              // dialog can reach it.
              StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataListener(this, track));
              trackInfoTask = streamTask;

              streamTask.execute(new String[]{track.uri});
            } else {
              // The uri matched lastBadHtml, so no query is made and the info dialog opens with
              // empty station info.
              showTrackInfo(track, StationInfo.empty());
            }
          } else {
            gettingTrackItem = track;

            // Bundled assets are read through a file descriptor from the AssetManager; other
            // tracks are read by path in FileMetadataTask.
            if (track.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoReadyListener(this, track));
              trackInfoTask = assetTask;

              try {
                String streamPath = track.uri;
                // A recreated screen may still be loading its playlist.
                String folderName = (null != playlist) ? playlist.audioFolder : null;
                if (null != folderName && !"".equals(folderName)) {
                  // Example: folder "audio" and uri "intro.mp3" open "audio/intro.mp3"; an empty
                  // or missing folder name opens the uri as it is.
                  streamPath = folderName + "/" + streamPath;
                }
                // openFd throws for a missing asset and for one stored compressed in the package.
                AssetFileDescriptor afd = getAssets().openFd(streamPath);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException ex) {
                ex.printStackTrace();

                // Clearing first keeps the failed item out of saved instance state;
                // ShowTrackInfoTask then runs on the handler with the track.
                trackInfoTask = null;
                gettingTrackItem = null;

                if (null != handler) {
                  handler.post(new ShowTrackInfoTask(this, track));
                }
              }
            } else {
              // Non-asset tracks pass their uri as the path to read.
              FileMetadataTask fileTask = new FileMetadataTask(new TrackInfoReadyListener(this, track));
              trackInfoTask = fileTask;

              fileTask.execute(new String[]{track.uri});
            }
          }
        } else {
          // With no item to fetch, the dialog removes itself and says so in a toast. The removal is
          // posted so that it happens after onPrepareDialog has returned.
          if (null != handler) {
            handler.post(new TrackInfoFailedTask(this));
          }
        }
        break;
      } // getting the track info
    }
  } // onPrepareDialog

  /**
   * After the base class's delayed ad step, the content ad is loaded into the same layout that
   * onCreate used.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Load them
    AdLoader.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  } // onDelayedAdLoad

  // rotation change
  private int displayRotation = -1;

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does nothing.
  } // onUserLeaveHint

  // **************************
  // Service Connection Section
  private AudioService audioService;
  /**
   * audioService, just above, is null until onServiceConnected and is cleared in onDestroy, not on
   * disconnect. bindRequested is set when bindService is called and serviceBound when the
   * connection arrives; onStart binds only when both are false and onStop unbinds when either is
   * true and clears both, so a pending bind is not followed by a second one.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Connection to the player service; its callback reconciles playlists so the activity and the
   * service agree on which list and track are current.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Order matters: the UI is refreshed, blinking restarts for a paused track, then playlists are
    // reconciled. If the service holds a non-empty list that isSame as this one, the activity
    // adopts the service's instance so both share one current index and state; if the service
    // holds no tracks it receives this list; a different non-empty list is left alone. Last, a
    // pending auto-play or refresh starts and the icons follow the saved modes.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();

      serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == PlaybackState.Paused) {
        if (null != blinker) {
          blinker.start();
        }
      }

      // Both must exist; with no playlist yet, PlaylistManagerReceiver does the hand-over when the
      // list arrives.
      if ((null != playlist) && (null != audioService)) {
        // Transfer the playlist, if it has tracks.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((null != servicePlaylist)
            && servicePlaylist.size() != 0) {
          // Adopting the service's object rather than copying it means later index changes on
          // either side are seen by both.
          if (playlist.isSame(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Sync activity playlist to the service
        else {
          // The service had no tracks (null or size 0), so this screen's list becomes the
          // service's, starting at position 0 without auto-resume.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // autoPlayIndex wins over refreshPending, and both are reset so the start happens once.
        if (autoPlayIndex >= 0) {
          playTrackAt(autoPlayIndex);

          autoPlayIndex = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      } // playlist

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its reference, so null checks on it still see a
    // value.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  }; // playerConnection

  /**
   * cacheBound takes the return value of bindService in onStart, so it is true as soon as a bind
   * was started, before the connection arrives; cacheService is set only in the callback.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private AudioCacheApi cacheSession;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // The current cache file name is set before the legacy file is given to mergeAndDelete, and
    // the sync task starts only after both, so it reads the records after the merge.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFileName(CACHE_FILENAME);

      cacheService.mergeAndDelete(LEGACY_CACHE_FILENAME);

      // Re-sync the cache records with the files and the player.
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity through this field, so it must be set before execute; each
      // connection replaces cacheSyncTask with a new task, and onStop cancels the one stored.
      cacheSyncTask.activity = Audio548786.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheService = null;
    }
  }; // cacheConnection

  // **************************
  // Broadcast Receiver Section
  private LocalBroadcastManager broadcastManager;
  /**
   * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
   * null checks in onStart keep them from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Listens for the results of SetRingtoneService; both actions are accepted and neither changes
   * the screen.
   */
  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to update here.
      } else if ("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to update here.
      }
    } // onReceive
  } // SetRingtoneReceiver

  /**
   * Walks the playlist off the UI thread and reconciles the cache records with the files on
   * storage and with the player's state; it returns true when it changed a record, and
   * onPostExecute then redraws the list. It reads activity fields directly from the worker thread
   * and stops at the next track once cancelled.
   */
  final class CacheSyncTask
      extends AsyncTask {
    /**
     * Must be set before execute, as cacheConnection does.
     */
    Audio548786 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean updatedCache = false;

      Playlist currentPlaylist = activity.playlist;
      // Without a playlist or a cache service nothing is checked and the result is false.
      if ((null != currentPlaylist) && (null != activity.cacheService)) {
        // NETWORK CONSTRAINTS
        boolean updateOnlyWhenCached = NetworkState.canUseCache();
        // Both network answers are read once, so a change during the walk is seen only on the next
        // run.
        boolean updateOnlyWhenAllowed = NetworkState.isOnline();

        if (null != activity.audioService) {
          // With a service present each row's playing state is reconciled too; without one, only
          // the downloaded flags are checked.
          boolean isSamePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() stands in as the current
          // track. isSameAs() is then expected to be false for every row, so no row here gets the
          // playing or paused status.
          AudioItem currentTrack = isSamePlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int trackCount = activity.playlist.size();
          // isCancelled() is checked before each track, so onStop's cancel ends the walk early.
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (null != track) {
              String path = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentTrack);

              // Only tracked paths are examined here; untracked tracks reach just the
              // current-track check below.
              boolean isCached = activity.cacheService.isTracked(path);
              if (isCached) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                // The downloaded flag survives only when canUseCache() is true and the file still
                // exists. Otherwise the flag is cleared, so when canUseCache() is false every
                // downloaded flag is dropped.
                if (cacheItem.saved) {
                  if (!(updateOnlyWhenCached && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemComplete(path, false);
                    updatedCache = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  // A DOWNLOADED record not yet marked saved is promoted to complete when the
                  // cache is usable and its file exists, and reset to NONE otherwise. Example: a
                  // deleted file leaves the row NONE; a present file with canUseCache() true marks
                  // it complete.
                  if (updateOnlyWhenCached && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemComplete(path, true);
                  } else {
                    activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.NONE);
                  }
                  updatedCache = true;
                }

                // The status is read from the cacheItem fetched above, after any setItemStatus call
                // made on this path.
                CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                // Queued downloads start only when isOnline() allows it, and never for live
                // streams or tracks that are not cacheable. PLAYING or STREAMING entries for any
                // track other than the service's current track in this playlist are marked
                // STOPPED, so only one row can show as playing.
                if (updateOnlyWhenAllowed && (cacheStatus == CacheItem.CacheItemStatus.QUEUED)) {
                  // Live streams and non-cacheable tracks stay QUEUED.
                  if (track.isCacheable() && !track.source.isLiveStream()) {
                    activity.cacheService.download(track.uri);
                  }
                } else if (((cacheStatus == CacheItem.CacheItemStatus.PLAYING)
                    || (cacheStatus == CacheItem.CacheItemStatus.STREAMING))
                    && (!isSamePlaylist || !isCurrentTrack)) {
                  // Stop items that are not now playing in the current playlist.
                  activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.STOPPED);
                  updatedCache = true;
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused; a stopped service leaves it as set above.
              if (isSamePlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.PLAYING);
                  }
                  updatedCache = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.PAUSED);
                  updatedCache = true;
                }
              }
            }
          }
        } else {
          // No service: only check the downloaded cache items.
          int trackCount = activity.playlist.size();
          // Same downloaded-flag rules as the service branch, without the playing-state checks.
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (null != track) {
              String path = track.uri;

              boolean isCached = activity.cacheService.isTracked(path);
              if (isCached) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                if (cacheItem.saved) {
                  if (!(updateOnlyWhenCached && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemComplete(path, false);
                    updatedCache = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (updateOnlyWhenCached && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemComplete(path, true);
                  } else {
                    activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.NONE);
                  }
                  updatedCache = true;
                }
              }
            }
          }
        }
      }

      // Autoboxed into a Boolean, which onPostExecute casts back.
      return updatedCache;
    } // doInBackground

    /**
     * Nothing to undo on cancel; AsyncTask does not call onPostExecute for a cancelled task, so no
     * redraw happens.
     */
    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object o) {
      Boolean result = (Boolean) o;
      // The cancelled check also covers a cancel that lands after the background work ended.
      if (!isCancelled() && result && (null != activity.recyclerView)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      }
    } // onPostExecute
  } // CacheSyncTask

  /**
   * The latest sync task, kept so onStop can cancel it.
   */
  private CacheSyncTask cacheSyncTask;

  // Whether the named cache file is present on storage.
  private boolean cachedFileExists(String fileName) {
    // False without a cache service or with a null or empty name; otherwise true when the path
    // getCachePath builds for the name exists.
    return (null != cacheService) && (null != fileName) && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  } // cachedFileExists

  /**
   * Receives player broadcasts. Each one is dropped unless the service is playing this screen's
   * playlist, so playback from another list does not move these controls.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        // IGNORE.
      } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.STATE");
        intent.getIntExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);

        // stateText must be the exact name of a PlaybackState constant; Enum.valueOf throws for
        // null or any other text.
        PlaybackState state = PlaybackState.valueOf(stateText);
        switch (state) {
          // Preparing shows the service's now-playing text, shows the pause button, stops blinking
          // and resets the bar and the time to zero.
          case Preparing: {
            if (null != audioService) {
              setTitleText(audioService.getNowPlayingText());
            }

            // true, so the pause button appears while the track loads.
            updatePlayPauseButtons(true);
            stopBlinking();

            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            // seekBar is nulled in onStop, so it is looked up again before use.
            if (null == seekBar) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            stopBlinking();

            // The no_track placeholder stays; any other title is cleared when playback stops.
            if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          }
          case Playing: {
            // A full refresh reads duration and position again and restarts the once-a-second
            // progress updates.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            // Paused shows the play button and blinks the current time until a later state calls
            // stopBlinking.
            updatePlayPauseButtons(false);
            if (null != blinker) {
              blinker.start();
            }
            break;
          }
          default:
            break;
        }

        // refresh service buttons
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rows are redrawn after every state change, so their per-track indicators follow the
        // player.
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (null != seekBar) {
          // The position is in the same units as the bar's maximum, which refreshPlaybackUi set
          // from getDuration, and TimeFormat turns it into the time label.
          int position = intent.getIntExtra("com.Talvirex.duetrhomairamaoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setCurrentTimeText(TimeFormat.format(position));
        }
      } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.NOW_PLAYING_TEXT");
        String titleText;
        // A null or empty text shows the no_track placeholder.
        if ((null == nowPlayingText) || (nowPlayingText.length() == 0)) {
          titleText = getString(R.string.no_track);
        } else {
          titleText = nowPlayingText;

          // Clear the status text if playing stopped.
          if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
              && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
            titleText = "";
          }
        }
        setTitleText(titleText);
      } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update here.
      } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.ERROR".equals(action)) {
        // A null message leaves the title as it was.
        String errorMessage = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.ERROR_MESSAGE");
        if (null != errorMessage) {
          setTitleText(errorMessage);
        }
      }
    } // onReceive
  } // AudioServiceReceiver

  /**
   * Receives the playlist manager's replies. LOADED and EXPANDED both replace this screen's
   * playlist with the manager's current one, reapply the saved modes, reconcile it with the
   * service and rebuild the list; LOADED also saves it and refreshes playback, EXPANDED stops the
   * spinner. NOT_LOADED starts an expansion, so a first run goes load, not loaded, expand,
   * expanded.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced, so it compares against the old list; it is
        // also true when the service has no playlist yet.
        boolean isCurrentPlaylist = (null != audioService)
            && ((null == audioService.getPlaylist())
            || audioService.getPlaylist().isSame(playlist));

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands over the list through its static current-playlist slot, not through
        // the intent.
        Playlist loadedPlaylist = Audio548786_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Update modes.
          playlist = loadedPlaylist;
          // Modes come from saved preferences first, so the user's choices override whatever the
          // loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the service - might be playing some other track.
          syncServicePlaylist(playlist);

          refreshTrackList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Resave the playlist in order to apply the current mode.
          savePlaylist();

          // Sync the playlist to the service
          if (isCurrentPlaylist) {
            // isCurrentPlaylist implies a bound service, so audioService is not null here.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // Blinking resumes when the service is paused on this list.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == PlaybackState.Paused) {
            if (null != blinker) {
              blinker.start();
            }
          }
        }
      } else if ("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Got no saved playlist - this is a fresh start.
        expandPlaylist();
      } else if ("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same hand-over as PLAYLIST_LOADED, except that nothing is saved and playback controls
        // are not refreshed here.
        boolean isCurrentPlaylist = (null != audioService)
            && ((null == audioService.getPlaylist())
            || audioService.getPlaylist().isSame(playlist));

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio548786_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Update modes.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the service - might be playing some other track.
          syncServicePlaylist(playlist);

          refreshTrackList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Sync the playlist to the service
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Stop the progress spinner
        stopRefreshSpinner();
      } else if ("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to update here.
      } else if ("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // This local statusText shadows the activity field of the same name; the field is left
        // untouched.
        String statusText = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.STATUS");
        if (null != statusText) {
          // The status text must be an ExpandStatus constant name; Enum.valueOf throws otherwise.
          ExpandStatus status = ExpandStatus.valueOf(statusText);
          switch (status) {
            // Only ERROR_EXPANDING acts, stopping the spinner that expandPlaylist started; other
            // statuses are ignored.
            case ERROR_EXPANDING: {
              // Stop the progress spinner
              stopRefreshSpinner();

              break;
            }
            default:
              break;
          }
        }
      }
    } // onReceive
  } // PlaylistManagerReceiver

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  } // AudioCacheServiceReceiver

  // Hands the new playlist to the service, keeping the service's current track if possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new list. If the service's list does not match this
    // screen's, it must at least be the same list (isSame) or the method returns without touching
    // the service. The current track is then carried over: the service's own index if it still
    // points at its current item, else that item's position in the new list by identity, then by
    // uri. The service's playback state is copied; with no service list the new one is handed over
    // unchanged.
    if ((null != audioService) && (null != newPlaylist)) {
      Playlist playlistService = audioService.getPlaylist();
      if (null != playlistService) {
        Playlist.checkConsistency();

        if (!playlistService.matches(playlist)) {
          if (!playlistService.isSame(newPlaylist)) {
            return;
          }

          int trackIndex = playlistService.getCurrentIndex();
          // Example: the service list's index is 3 but its current item has moved; it is found at
          // 5 in the new list, so the new list's current index becomes 5.
          if ((trackIndex == -1)
              || !AudioItem.areSame(playlistService.getItem(trackIndex),
              audioService.getCurrentItem())) {
            // Try to find the service's audio item in the new playlist
            AudioItem currentTrack = audioService.getCurrentItem();
            if (null != currentTrack) {
              trackIndex = newPlaylist.indexOf(currentTrack);
              if (trackIndex == -1) {
                // Try to find the audio item by path
                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              trackIndex = -1;
            }
          }

          // -1 or an out-of-range index leaves the new list's own current index in place.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // Get the service player state and save it in our queue.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // startPosition is reset to 0, as at the other hand-over points.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  } // syncServicePlaylist

  // *****************************************
  // User Interface Update Methods
  private void refreshPlaybackUi() {
    // Looks the seek bar up again, since onStop nulls it; without one in the layout nothing is
    // updated. When the service plays this list it enables the bar, sets its maximum to the
    // duration, shows position and times, and schedules progressUpdater while playing; otherwise
    // it disables the bar, shows 0:00 and no_track, and redraws the rows.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (null != seekBar) {
      // Set the initial state of the seek bar.
      if ((null != audioService) && isPlayingCurrentPlaylist()) {
        // Enable the seek bar.
        seekBar.setEnabled(true);

        // A loaded track has a duration to show; otherwise the bar just stays at zero.
        boolean isTrackLoaded = audioService.isLoaded();
        if (isTrackLoaded) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when nothing meaningful is shown yet, so an error message
          // set earlier stays.
          if ((null == titleView)
              || (statusText == null)
              || statusText.equals(getString(R.string.no_track))) {

            setTitleText(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          // -1 means the position is unknown and shows as zero.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          // A duration of -1 shows as "0:00".
          int duration = audioService.getDuration();
          String totalTimeLabel = (duration == -1) ? "0:00"
              : TimeFormat.format(duration);
          setTotalTimeText(totalTimeLabel);

          // The first tick is posted here; progressUpdater reposts itself while the service plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener replaces the old one on each refresh.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user act: a seek is sent only when the service plays this
                // list, but the time label follows the thumb either way.
                if ((fromUser) && (audioService != null)) {
                  if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                  }

                  setCurrentTimeText(TimeFormat.format(progress));
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            }
        );
        // The buttons follow the service; updatePlayPauseButtons also requires this list to be the
        // current one.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Disable the seek bar
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } // audioService
    } // seekBar
  } // refreshPlaybackUi

  // **************************
  // Playlist Activity Methods
  private void savePlaylist() {
    // The list is handed to the manager through its static slot before the SAVE request starts, so
    // the manager finds it there; the PLAYLIST_SAVED reply needs no action here.
    Intent saveIntent = new Intent("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.action.SAVE",
        null, Audio548786.this, Audio548786_PlaylistManager.class);

    saveIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME", JSON_FILENAME);

    Audio548786_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  } // savePlaylist

  /**
   * Builds an empty playlist with this screen's key, modes and id, places it in the manager's
   * static slot, and sends the resource array ids for files, titles, descriptions and track types.
   * The PLAYLIST_EXPANDED reply, and an ERROR reply with ERROR_EXPANDING status, stop the spinner
   * started here. The intent is built on the application context.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio548786_PlaylistManager.class);

    // Create a new playlist using this folder.
    Playlist.Builder builder = new Playlist.Builder(this);
    // Same key string as the list that onCreate builds directly from resources.
    builder.key = "Audio548786/playlist_3";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName(); /* The registered activity for this playlist. */

    Audio548786_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio548786_track_files);

    expandIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio548786_track_titles);

    expandIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio548786_track_descriptions);

    expandIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio548786_track_types);

    expandIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME", JSON_FILENAME);
    // With this flag the manager is asked to save the expanded list to the JSON file.
    expandIntent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    // Start the progress spinner. It is stopped when the playlist is
    // expanded.
    startRefreshSpinner();
  } // expandPlaylist

  /**
   * Gives the list to the RecyclerView, creating the adapter on first use and repointing it after,
   * then scrolls back to the saved row. With a service and a list present it may start playback: a
   * launch auto-play index first, else track 0 when refreshPending. Playback starts only when the
   * service is stopped, or paused on another list, so audio already playing or paused on this list
   * is not interrupted.
   */
  private void refreshTrackList() {
    if (null == recyclerView) {
      return;
    }
    // The adapter is created once, with this screen's own row layout; later calls only swap its
    // playlist.
    if (null == recyclerView.getAdapter()) {
      // Associate the playlist with the RecyclerView.
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548786));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (null != adapter) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if ((null != playlist) && (null != audioService)) {
      if (autoPlayIndex >= 0) {
        boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

        if (audioService.isStopped()
            || (audioService.isPaused()
            && !isCurrentPlaylist)) {
          playTrackAt(autoPlayIndex);
        } // else leave without starting music

        // The auto-play index is consumed even when nothing was started.
        autoPlayIndex = -1;
      } else {
        // Nothing pending: return and keep the flag unchanged.
        if (!refreshPending) {
          return;
        }
        boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused()
            && !isCurrentPlaylist)) {
          playTrackAt(0);
        } // else leave without starting music
      }
      refreshPending = false;
    }
  } // refreshTrackList

  /**
   * Named preferences file holding the repeat and shuffle modes; the list position uses the
   * activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.Talvirex.duetrhomairamaoffline.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * View references are cached lazily and nulled in onStop (titleView also in playTrackAt), so the
   * helpers below look them up again when null.
   */
  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets progressActive so
   * onCreateOptionsMenu starts the spinner once the menu is built. progressActive is saved in
   * instance state, so a pending spinner survives rotation.
   */
  private void startRefreshSpinner() {
    boolean startLater;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    } else {
      // Started once the action menu is ready.
      startLater = true;
    }
    progressActive = startLater;
  } // startRefreshSpinner

  /**
   * Also clears the pending flag, so a later menu creation does not restart the spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  } // stopRefreshSpinner

  private void setTitleText(String messageText) {
    // statusText mirrors the shown title even when the view is missing; other code compares it
    // with the no_track placeholder and onSaveInstanceState saves it.
    statusText = messageText;
    if (null == titleView) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != titleView) {
      titleView.setText(messageText);
    }
  } // setTitleText

  private void setCurrentTimeText(String messageText) {
    if (null == currentTimeView) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (null != currentTimeView) {
      currentTimeView.setText(messageText);
    }
  } // setCurrentTimeText

  private void setTotalTimeText(String messageText) {
    if (null == totalTimeView) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (null != totalTimeView) {
      totalTimeView.setText(messageText);
    }
  } // setTotalTimeText

  /**
   * Flipped on each blinker tick: the runnable alternates the current time label between visible
   * and invisible, and stopBlinking forces it visible.
   */
  private boolean blinkVisible = false;
  private TitleBlinker blinker = new TitleBlinker(
      new Runnable() {
        @Override
        public void run() {
          // Blink the current time display.
          TextView textView = currentTimeView;
          if (null != textView) {
            if (blinkVisible) {
              textView.setVisibility(View.VISIBLE);
            } else {
              textView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
          }
        }
      }
  );

  private void stopBlinking() {
    // Does nothing until the current time view has been looked up by setCurrentTimeText.
    if ((null != blinker) && (null != currentTimeView)) {
      // Stop blinking
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  } // stopBlinking

  /**
   * Shows one of play or pause: pause appears only when isPlaying is true and the service is
   * playing this screen's list, otherwise play.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = (isPlaying && isPlayingCurrentPlaylist());
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  } // updatePlayPauseButtons

  // Starts playing the track at the given index.
  private void playTrackAt(int trackIndex) {
    // Sets this list's current index even with no service. With an adapter item and a bound
    // service the list is handed over and a play intent with the index is started; without a bound
    // connection it binds with the same intent and the UI refreshes on connect, otherwise it
    // refreshes at once.
    if (null != playlist) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem track = (null == adapter) ? null : adapter.getItem(trackIndex);
    if (null != track && null != audioService) {
      // Transfer the current playlist to the service
      audioService.setPlaylist(playlist);
      // Start at the beginning for new tracks.
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, Audio548786.this, audioService.getClass());

      playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", trackIndex);

      startService(playIntent);

      // Forces setTitleText to look the title view up again.
      titleView = null;

      // Bind to the service, if needed, and refresh the play/pause/seek/track indicator.
      if (!serviceBound) {
        // Marks the bind as pending so onStart does not bind a second time and onStop unbinds it.
        bindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    } // audioService
  } // playTrackAt

  // Updates the seek bar and current time while a track plays.
  private Runnable progressUpdater = new Runnable() {

    // Updates the bar and time every PROGRESS_UPDATE_INTERVAL (1000 ms) and reposts itself only
    // while the service plays; after onStop nulls seekBar the chain ends at the next tick.
    @Override
    public void run() {
      if (null != audioService) {
        if (null != seekBar) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
          }
        }
      }
    } // run
  }; // progressUpdater

  // **************************
  // AudioListAdapter.OnItemClickListener
  @Override
  public void onItemClick(int trackIndex) {
    // A negative index, such as a click that fell outside the rows, is dropped.
    if (trackIndex < 0) {
      // Ignore clicks outside the list.
      return;
    }

    playTrackAt(trackIndex);

    getEventName();
    getActivityTitleForAnalytics();
  } // onItemClick

  /**
   * This screen's playlist. It is null until built from resources or delivered by the manager, and
   * it may be replaced by the service's own instance in onServiceConnected.
   */
  private Playlist playlist;
  /**
   * True when the track arrays need expanding by the playlist manager; it chooses between loading
   * and direct building in onCreate, saving in onStop and reloading in onRestart, and it is kept
   * in instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshTrackList or service connection starts track 0 if no auto-play
   * index is set.
   */
  private boolean refreshPending;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * progressActive means the spinner should start once the menu exists; refreshNeeded, below,
   * keeps the refresh item in the menu. Both are saved in instance state.
   */
  private boolean progressActive;
  private boolean refreshNeeded;

  private boolean retained;

  /**
   * Read from preferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is reset
   * after its one use.
   */
  private int autoPlayIndex = -1;

  /**
   * The controls stub is inflated before createMusicController wires the buttons, the list is set
   * up before refreshTrackList can use it, and saved state is restored before choosing how to get
   * the playlist. When the manager is already busy with this screen's file the list is left to
   * arrive by broadcast; otherwise an expandable list is loaded with a max age, and any other list
   * is built straight from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Custom toolbar for dynamic color support
    setToolbarTitle(R.string.Audio548786_activity_title);

    // Inflating the stub replaces it in the view hierarchy with the music controls layout.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (null != controlsStub) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated root's own id instead of giving it a new one.
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (null == controlsView) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    createMusicController();

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // Linear layout manager for vertical scrolling.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Cache the track label type.
    if (labelType == -1) {
      // labelType picks the track-type label used in share texts when nothing better is known.
      labelType = TrackLabels.getLabelResId(this);
    }

    boolean hadTrackInfo = false;

    // Restore state
    if (null != savedInstanceState) {
      trackInfoShowing = savedInstanceState.getBoolean(IS_TRACK_INFO_SHOWING);

      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

      // A saved in-flight item means a lookup was cut off by recreation; hadTrackInfo then makes
      // the load below check at once.
      gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);
      if (null != gettingTrackItem) {
        hadTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_INFO);
      trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM_INFO);
      trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST_INFO);
      trackInfoYear = savedInstanceState.getString(TRACK_YEAR_INFO);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_INFO);
      trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_INFO);

      // Defaults to 0 when the dialog was not showing at save time.
      trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_Y_INFO, 0);

      statusText = savedInstanceState.getString(ACTIVITY_STATUS_TEXT);
      if (statusText != null) {
        setTitleText(statusText);
      }

      progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (null != intent) {
      // -1 when the launching intent carries no auto-play track.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // Create and load the initial playlist.
    if (!Audio548786_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decided from the track type and file arrays.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio548786_track_types,
          R.array.Audio548786_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;

        // Example: with no info dialog the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms; with
        // one showing or pending it is 0.
        long refreshInterval = (trackInfoShowing || hadTrackInfo)
            ? 0L // check immediately
            : 24 * 60 * 60 * 1000L; // once per 24 hrs.

        startPlaylistLoad(refreshInterval);
      } else {
        // Non-volatile playlist: create it immediately.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio548786/playlist_3";
        // fromResources returns a builder with the tracks filled in; load mode, modes and id are
        // then set on that builder, not on the first one.
        Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Audio548786_track_files,
            R.array.Audio548786_track_titles, R.array.Audio548786_track_descriptions,
            R.array.Audio548786_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.playlistId = getClass().getName(); /* The registered activity for this playlist. */

        playlist = trackBuilder.build();

        // The adapter is created now, since no broadcast will deliver this list.
        refreshTrackList();
      }
    } else {
      // The playlist manager is working on this instance's JSON file and
      // delivers the playlist via the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts.

      if (null == savedInstanceState) {
        // A fresh screen works the flags out again; a recreated one keeps the values restored
        // above.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio548786_track_types,
            R.array.Audio548786_track_files);

        refreshNeeded = playlistExpandable;
      }

      // Show the progress spinner when the action menu is ready.
      if (Audio548786_PlaylistManager.isExpanding(this)) {
        // Shows the spinner, or queues it until the menu exists, only while an expansion is
        // running.
        startRefreshSpinner();
      }
    }

    // While this screen is in front, the volume keys change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Advertising
    AdLoader.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get the rotation:
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (null != display) {
      displayRotation = display.getRotation();
    }

    // Set initial neutral color like toolbar
    applyToolbarColors(-1);
  } // onCreate

  /**
   * With -1 the active color becomes the toolbar theme's text color when the theme attribute
   * resolves; otherwise the previous active color stays. The inactive color is the theme's
   * secondary text color derived from the active one, or equals the active color when the theme
   * does not resolve. Shuffle and repeat take the inactive color and the other controls the active
   * one; updateRepeatIcon and updateShuffleIcon later recolor by mode.
   */
  private void applyToolbarColors(int toolbarColor) {
    if (toolbarColor == -1) {
      int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeStyle != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeStyle));

        activeColor = toolbarColor;
      }
    } else {
      activeColor = toolbarColor;
    }
    inactiveColor = activeColor;

    int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeStyle != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeStyle), activeColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (null != playView) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (null != pauseView) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleTextView = (TextView) findViewById(R.id.track_title);
    if (null != titleTextView) {
      titleTextView.setTextColor(activeColor);
    }

    TextView currentTextView = (TextView) findViewById(R.id.time_current);
    if (null != currentTextView) {
      currentTextView.setTextColor(activeColor);
    }

    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (null != prevView) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (null != nextView) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (null != shuffleView) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != repeatView) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTextView = (TextView) findViewById(R.id.time_total);
    if (null != totalTextView) {
      totalTextView.setTextColor(activeColor);
    }
  } // applyToolbarColors

  /**
   * Starting values until applyToolbarColors runs, which onCreate triggers with -1.
   */
  private int activeColor = -0x20000001; /*default*/
  private int inactiveColor = -0x20000001;  /*default*/

  /**
   * Registers this activity as click listener on play, pause, previous, next, shuffle and repeat;
   * buttons missing from the layout are skipped. It needs the controls stub inflated first.
   */
  private void createMusicController() {
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setOnClickListener(this);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (null != button) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (null != button) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != button) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (null != button) {
      button.setOnClickListener(this);
    }
  } // createMusicController

  /**
   * Play hands this list to the service and starts its current index (0 without a list). Next and
   * previous go to the service when it plays this list; otherwise they only move this list's index
   * and redraw the rows, or toast when there is no list. Shuffle toggles, and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play: {
          // Without a bound service the play button does nothing.
          if (null != audioService) {
            // Update state of persisted playlists
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio548786.this, audioService.getClass());

            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX",
                (playlist == null) ? 0 : playlist.getCurrentIndex());
            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);

            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.next: {
          // isPlayingCurrentPlaylist() being true guarantees audioService is not null for the
          // intent below.
          if (isPlayingCurrentPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio548786.this, audioService.getClass());

            startService(nextIntent);
          } else {
            if (null != playlist) {
              playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(Audio548786.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.pause: {
          if (null != audioService) {
            Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio548786.this, audioService.getClass());

            startService(playIntent);
          }
          break;
        }
        case R.id.stop: {
          if (null != audioService) {
            Intent playIntent = new Intent(audioService.getStopAction(), null, Audio548786.this, audioService.getClass());

            startService(playIntent);
          }
          break;
        }
        case R.id.prev: {
          if (isPlayingCurrentPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio548786.this, audioService.getClass());
            startService(prevIntent);
          } else {
            if (null != playlist) {
              playlist.previous();

              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(Audio548786.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.indicator_shuffle: {
          ShuffleMode shuffleMode;
          String message;

          // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
          if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
            shuffleMode = ShuffleMode.SHUFFLE;
            message = getString(R.string.audio_shuffle_is_on);
          } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            message = getString(R.string.audio_shuffle_is_off);
          }
          setShuffleMode(shuffleMode, message);
          break;
        }
        case R.id.indicator_repeat: {
          RepeatMode repeatMode = getRepeatMode();

          switch (repeatMode) {
            case OFF:
              repeatMode = RepeatMode.ONE_TRACK;

              setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              repeatMode = RepeatMode.ALL_TRACKS;

              setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              repeatMode = RepeatMode.OFF;

              setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        }
        default:
          break;
      }
    }
  } // onClick


  /**
   * Instance-state keys shared by onSaveInstanceState and onCreate; changing one string drops that
   * saved value on the next restore.
   */
  final static String ACTIVITY_STATUS_TEXT = "StatusText";
  final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
  final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  } // onBackPressed

  /**
   * Returns true for handled items and otherwise defers to the base class. Shuffle items set the
   * mode and still reach the base handler; repeat items count as unhandled when there is no
   * playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isActionHandled = true;

    switch (item.getItemId()) {
      // No lookup of the current track is done; the item just shows a toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.refresh: {
        // The list position is saved before expanding so the rebuilt list scrolls back to it.
        saveListPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // The share text is chosen in order: the service's now-playing text plus any shareable uri
      // when a track is loaded, else this list's current track through describeTrack, else a
      // generic track-type label.
      case R.id.share: {
        String listeningToText = "";
        if ((null != audioService) && audioService.isLoaded()) {
          // Add Now Playing text if it is available.
          String nowPlayingText = audioService.getNowPlayingText();
          // The no_track placeholder is not shared.
          if ((null != nowPlayingText) && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            listeningToText = getString(R.string.listening_to, nowPlayingText);
          }

          AudioItem itemPlaying = audioService.getCurrentItem();
          if (itemPlaying != null && itemPlaying.hasShareableUrl()) {
            if (listeningToText.length() > 0) {
              listeningToText += " ";
            }
            listeningToText += itemPlaying.uri;
          }
        } else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
          AudioItem sharedTrack = playlist.getCurrentItem();
          listeningToText = describeTrack(sharedTrack);
        }

        if (listeningToText.length() == 0) {
          String trackTypeText = TrackLabels.getLabel(this, labelType);
          listeningToText = getString(R.string.listening_to, trackTypeText);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

        startActivity(shareIntent);
        break;
      }
      case R.id.stop: {
        if (null != audioService) {
          Intent playIntent = new Intent(audioService.getStopAction(), null, Audio548786.this, audioService.getClass());

          startService(playIntent);
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          isActionHandled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          isActionHandled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          isActionHandled = false;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        isActionHandled = false; // run default handler as well

        setShuffleMode(ShuffleMode.SHUFFLE, null);

        break;
      }
      case R.id.shuffle_mode_off: {
        isActionHandled = false; // run default handler as well

        setShuffleMode(ShuffleMode.SEQUENTIAL, null);

        break;
      }
      default:
        isActionHandled = false;
    }
    // super runs only for items left unhandled.
    return isActionHandled || super.onOptionsItemSelected(item);
  } // onOptionsItemSelected

  /**
   * Checks the submenu items that match the current modes; shuffle counts as on for any mode other
   * than SEQUENTIAL.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (null != item) {
      SubMenu submenu = item.getSubMenu();
      if (null != submenu) {
        ShuffleMode shuffleMode = getShuffleMode();
        boolean isShuffleOn = shuffleMode != ShuffleMode.SEQUENTIAL;

        item = submenu.findItem(isShuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        if (null != item) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (null != item) {
      SubMenu submenu = item.getSubMenu();
      if (null != submenu) {
        RepeatMode repeatMode = getRepeatMode();
        // Example: ONE_TRACK maps to 1 and checks repeat_mode_single; OFF or any other mode maps
        // to 0 and checks repeat_mode_off.
        int modeValue = repeatMode == RepeatMode.ALL_TRACKS
            ? 2
            : (repeatMode == RepeatMode.ONE_TRACK ? 1 : 0);

        int optionId = modeValue == 2
            ? R.id.repeat_mode_all
            : (modeValue == 1 ? R.id.repeat_mode_single : R.id.repeat_mode_off);

        MenuItem subitem = submenu.findItem(optionId);
        if (null != subitem) {
          subitem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  } // onPrepareOptionsMenu


  private static final String IS_TRACK_INFO_SHOWING = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
  private static final String TRACK_SCROLL_Y_INFO = "TrackInfoScrollY";
  private static final String TRACK_TITLE_INFO = "TrackInfoTitle";
  private static final String TRACK_ALBUM_INFO = "TrackInfoAlbum";
  private static final String TRACK_ARTIST_INFO = "TrackInfoArtist";
  private static final String TRACK_YEAR_INFO = "TrackInfoYear";
  private static final String TRACK_SHOUTCAST_INFO = "TrackInfoShoutcast";
  private static final String TRACK_DESCRIPTION_INFO = "TrackInfoDescription";
  /**
   * Package-visible name of this screen's playlist file, used by load, save, expand and the
   * manager's load intent.
   */
  final static String JSON_FILENAME = "Audio548786_playlist.json";
  /**
   * Current cache records file; the older per-screen file named below is handed to mergeAndDelete
   * when the cache service connects.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final String LEGACY_CACHE_FILENAME = "Audio548786_cache.dat";

  /**
   * Captures the info dialog's scroll offset from the live view only while it shows; otherwise the
   * offset is not written and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    // The in-flight item is stored only when a lookup is running.
    if (null != gettingTrackItem) {
      state.putParcelable(TRACK_INFO_ITEM, gettingTrackItem);
    }

    state.putString(LAST_BAD_HTML, lastBadHtml);

    state.putBoolean(IS_TRACK_INFO_SHOWING, trackInfoShowing);

    if (trackInfoShowing && (null != trackInfoView)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (null != scrollView) {
        trackInfoScrollY = scrollView.getScrollY();

        state.putInt(TRACK_SCROLL_Y_INFO, trackInfoScrollY);
      }
    }

    state.putString(TRACK_TITLE_INFO, trackInfoTitle);
    state.putString(TRACK_ALBUM_INFO, trackInfoAlbum);
    state.putString(TRACK_ARTIST_INFO, trackInfoArtist);
    state.putString(TRACK_YEAR_INFO, trackInfoYear);
    state.putString(TRACK_SHOUTCAST_INFO, trackInfoShoutcast);
    state.putString(TRACK_DESCRIPTION_INFO, trackInfoDescription);

    state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
    state.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);

    state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    state.putString(ACTIVITY_STATUS_TEXT, statusText);
  } // onSaveInstanceState

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  } // onRestoreInstanceState

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Will be destroyed, but instance state still alive.
    retained = true;

    return super.onRetainCustomNonConfigurationInstance();
  } // onRetainCustomNonConfigurationInstance

  /**
   * Only expandable playlists act: a list whose status is EXPANDED is expanded again, and a SAVED
   * one is reloaded with a 24 hour max age. Other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.resume();

      ExpandStatus status = Audio548786_PlaylistManager.getStatus(this);
      if (status == ExpandStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == ExpandStatus.SAVED) {
        // 24 * 60 * 60 * 1000 = 86,400,000 fits in an int before it is widened to long.
        long refreshInterval = 24 * 60 * 60 * 1000; // once per 24 hrs.
        startPlaylistLoad(refreshInterval);
      }
    }
  } // onRestart

  @Override
  public void onResume() {
    super.onResume();
  } // onResume

  /**
   * The list position is saved each time the screen leaves the foreground, so restoreListPosition
   * can return to it.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Save the list position.
    saveListPosition();

    retained = false;
  } // onPause


  // **************** //
  // LIFECYCLE METHOD //
  // **************** //
  @Override
  public void onStart() {
    // Counterpart of onStop: binds the player service unless bound or pending, binds the cache
    // service, registers the three receivers and refreshes the controls. Receivers are live only
    // between onStart and onStop, so broadcasts sent while stopped are missed and
    // refreshPlaybackUi catches up here.
    super.onStart();

    // The player type is read again on each start.
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Connect to service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      // The START intent is used for binding only; no startService call is made with it here.
      Intent startIntent = new Intent("com.Talvirex.duetrhomairamaoffline.audio.action.START", null,
          this, AudioService.class);

      startIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);

      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Connect to the cache service; onStop unbinds it.
    if (!cacheBound) {
      // Stays false when the bind could not start, so the next onStart tries again.
      cacheBound = bindService(new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.START", null,
          this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // BroadcastReceivers
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.broadcast.STATE_CHANGED");

      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (null != audioReceiver) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (null != ringtoneReceiver) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548786.PlaylistManager.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (null != playlistReceiver) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // ui
    refreshPlaybackUi();
  } // onStart

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
   * task, unbinds both services, unregisters the receivers, drops cached views and stops the
   * spinner. The player service reference itself is kept until onDestroy.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio548786_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (null != cacheSyncTask) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind that is still pending is unbound too, which cancels it.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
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

    titleView = null;
    seekBar = null;

    // Remove the progress spinner. It will be redrawn when the activity returns.
    stopRefreshSpinner();
  } // onStop

  /**
   * Cancels a running metadata task and drops the lookup item and the service reference before the
   * base teardown.
   */
  @Override
  public void onDestroy() {
    if (null != trackInfoTask) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackItem = null;
    audioService = null;

    super.onDestroy();
  } // onDestroy

  // **************************
  // Context Menu
  // **************************
  // Context Menu operations
  private static final int GROUP_RINGTONE_SET = 1;
  /**
   * Menu group ids; populateContextMenuFor adds items under them with the track index as item id,
   * and onContextItemSelected dispatches on the group.
   */
  private static final int GROUP_NOTIFICATION_SET = 2;
  private static final int GROUP_ALARM_SET = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_CACHE_DOWNLOAD = 11;
  private static final int GROUP_CACHE_STORE = 12;
  private static final int GROUP_CACHE_TOGGLE = 13;
  private static final int GROUP_PLAY_TRACK = 14;
  private static final int GROUP_PLAY_INTENT = 15;
  private static final int GROUP_PAUSE_INTENT = 16;
  private static final int GROUP_STOP_INTENT = 17;
  private static final int GROUP_RESET_TRACK = 18;
  private static final int GROUP_CACHE_FREE = 19;

  /**
   * Request codes; 1 to 3 double as pendingPermissionType values and route
   * onRequestPermissionsResult, while 50 tags the write-settings screen in onActivityResult.
   */
  private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
  private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;


  /**
   * Switches for the sound, share and share-menu actions; each starts true, so the matching
   * actions are offered.
   */
  private boolean showRingtoneAction = true;
  private boolean showNotificationAction = true;
  private boolean showAlarmAction = true;
  private boolean showShareAction = true;
  private boolean showShareMenuAction = true;


  /**
   * Adds nothing for a missing list or an invalid index. A real track titles the header and gets a
   * track info item; the sound and share items carry the same index as item id, and the ringtone
   * item also needs telephony.
   */
  @Override
  public void populateContextMenuFor(ContextMenu menu, int index) {
    if (null != playlist && playlist.isValidIndex(index)) {
      AudioItem track = playlist.getItem(index);

      if (null != track) {
        menu.setHeaderTitle(track.title);
        menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (showRingtoneAction && hasTelephony()) {
        menu.add(GROUP_RINGTONE_SET, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationAction) {
        menu.add(GROUP_NOTIFICATION_SET, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmAction) {
        menu.add(GROUP_ALARM_SET, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareAction) {
        menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  } // populateContextMenuFor

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index that populateContextMenuFor stored. -1, and any unknown group,
    // go to super.
    int index = item.getItemId();
    if (index != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // showDialog runs onPrepareDialog, which starts the metadata task for gettingTrackItem.
        case GROUP_TRACK_INFO: {
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              gettingTrackItem = track;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        } // track info
        case GROUP_RINGTONE_SET: {
          if (showRingtoneAction) {
            // Example chain without a write-settings grant: explanation dialog, system settings
            // screen, onActivityResult, then the storage request, then setTrackAsSound with the
            // stored index.
            if (canWriteSettings()) {
              requestStoragePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
            }
          }
          break;
        } // set ringtone
        case GROUP_NOTIFICATION_SET: {
          if (showNotificationAction) {
            if (canWriteSettings()) {
              requestStoragePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
            }
          }
          break;
        } // set notification
        case GROUP_ALARM_SET: {
          if (showAlarmAction) {
            if (canWriteSettings()) {
              requestStoragePermission(MY_PERMISSIONS_REQUEST_SET_ALARM, index);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, index);
            }
          }
          break;
        } // set alarm
        case GROUP_SHARE: {
          if (showShareAction) {
            Intent shareIntent = null;
            if (null != playlist) {
              AudioItem sharedTrack = playlist.getItem(index);
              if (null != sharedTrack) {
                String msgText = describeTrack(sharedTrack);
                // Checks the result of describeTrack for emptiness before falling back to the
                // track-type label.
                if (msgText.length() == 0) {
                  String trackTypeText = TrackLabels.getLabel(this, labelType);
                  msgText = getString(R.string.listening_to, trackTypeText);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (null != shareIntent) {
              startActivity(shareIntent);
            }
          }
          break;
        } // share
        // Queues a download and plays the track when it arrives: the play intent names the index,
        // playlist id, manager prefix and title, and carries a PendingIntent wrapping the
        // manager's load intent for the JSON file. The download goes straight to a bound cache
        // service or, without one, through a DOWNLOAD intent.
        case GROUP_CACHE_DOWNLOAD: {
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            // Live streams and non-cacheable tracks are skipped without a message.
            if ((null != track) && track.isCacheable() && !track.source.isLiveStream()) {
              // This item starts playing as soon as it arrives in the cache.
              int requestId = RequestIds.next();

              Playlist queue = playlist;
              String title = track.title;
              Intent playIntent = new Intent("com.Talvirex.duetrhomairamaoffline.audio.action.PLAY",
                  null, Audio548786.this,
                  AudioService.class);

              playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);

              if (null != queue) {
                // Save just the playlist id.
                playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_ID", queue.id);
              }

              playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio548786_PlaylistManager.getPrefix());

              if (null != title && !title.isEmpty()) {
                playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TITLE", title);
              }

              // Allow the service to load any multi-track playlist.
              Intent loadIntent = Audio548786_PlaylistManager.createLoadIntent(Audio548786.this, JSON_FILENAME);
              // With flags 0 an existing PendingIntent with the same code and a matching intent is
              // reused, so each PendingIntent here takes its own code from RequestIds.next() to
              // stay separate.
              playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestIds.next(),
                      loadIntent, 0));

              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId,
                  playIntent, 0);
              if (null != autoPlayIntent) {
                if (null != cacheService) {
                  cacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
                } else {
                  // Start the service with the download request.
                  Intent downloadIntent = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);

                  downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI",
                      track.uri);

                  downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY",
                      true);
                  downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY_INTENT",
                      autoPlayIntent);

                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        } // download and play
        // Downloads for offline use without playing; same skip rules and the same fallback intent
        // as above, with AUTOPLAY false.
        case GROUP_CACHE_STORE: {
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            if ((null != track) && track.isCacheable() && !track.source.isLiveStream()) {
              if (null != cacheService) {
                cacheService.download(track.uri);
              } else {
                // Start the service with the download request.
                Intent downloadIntent = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);

                downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI",
                    track.uri);

                downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY",
                    false);
                startService(downloadIntent);
              }
            }
          }
          break;
        } // download and cache
        // Cancels a download only when the cache service is bound; otherwise nothing happens.
        case GROUP_CACHE_TOGGLE: {
          if ((null != playlist) && (null != cacheService)) {
            AudioItem track = playlist.getItem(index);
            if (null != track) {
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
        } // cache toggle
        // Both groups play the chosen row through playTrackAt.
        case GROUP_PLAY_TRACK:
        case GROUP_PLAY_INTENT: {
          playTrackAt(index);

          getEventName();
          getActivityTitleForAnalytics();
          break;
        } // play track
        case GROUP_PAUSE_INTENT: {
          // Acts only when the service is playing this list and the row is its current track;
          // other rows are ignored.
          if ((null != audioService) && (null != playlist)
              && playlist.isSame(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        } // pause track
        case GROUP_STOP_INTENT: {
          if ((null != audioService) && (null != playlist)
              && playlist.isSame(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        } // stop track
        // For the current track of the service's list it rewinds playback to 0 and clears saved
        // progress; for another row it only clears saved progress, which needs the cache service.
        // Progress is keyed by getItemKey, not by uri as the download calls are.
        case GROUP_RESET_TRACK: {
          if ((null != audioService) && (null != playlist)) {
            boolean refreshList = false;
            if (playlist.isSame(audioService.getPlaylist())
                && playlist.isCurrentIndex(index)) {
              // Rewind the current track.
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (null != cacheService) {
                cacheService.setItemProgress(playlist.getItemKey(index), 0);
              }
              refreshList = true;
            } else if (null != cacheService) {
              cacheService.setItemProgress(playlist.getItemKey(index), 0);
              refreshList = true;
            }

            // Refresh the list.
            if (refreshList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        } // reset track
        // Deletes the cached copy directly or, without a bound cache service, through a DELETE
        // intent.
        case GROUP_CACHE_FREE: {
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            if (null != track) {
              if (null != cacheService) {
                cacheService.deleteItem(track.uri);
              } else {
                Intent deleteIntent = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DELETE",
                    null, getApplicationContext(),
                    AudioCacheService.class);

                deleteIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI",
                    track.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        } // free/delete cache
        // Unknown groups are left to the base class and its answer is returned.
        default: {
          return super.onContextItemSelected(item);
        }
      } // selected group ID
    } else {
      return super.onContextItemSelected(item);
    }

    // Every handled group reports true, even when its checks made it do nothing.
    return true;
  } // onContextItemSelected

  /**
   * Uses the pendingItemPosition stored when the request began; an empty grantResults array, as
   * for a cancelled request, does nothing. The record is cleared after every request code,
   * including those passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission has been granted.
          setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }
      case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission has been granted.
          setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }
      case MY_PERMISSIONS_REQUEST_SET_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission has been granted.
          setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
        }

        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    pendingPermissionType = -1;
    pendingItemPosition = -1;
  } // onRequestPermissionsResult

  /**
   * Before API 23 there is no runtime write-settings grant, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  } // canWriteSettings

  /**
   * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE means none.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      // Assume telephony unless the device reports no phone type.
      return true;
    } else {
      return false;
    }
  } // hasTelephony

  /**
   * Stores the record, explains the need, and on OK opens the system screen for this package; the
   * result returns to onActivityResult under code 50. Cancel or dismissal drops the record.
   */
  private void requestWriteSettingsPermission(int type, int itemPosition) {
    this.pendingPermissionType = type;
    this.pendingItemPosition = itemPosition;

    DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI scopes the settings screen to this app.
            intent.setData(Uri.parse("package:com.Talvirex.duetrhomairamaoffline"));

            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // User chose Cancel
            pendingPermissionType = -1;
            pendingItemPosition = -1;
            break;
        }
      }
    };

    // called when user cancels by clicking outside the dialog
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingItemPosition = -1;
      }
    };

    showChoiceDialog(getString(R.string.write_settings_permission_request), onChoice, onCancel);
  } // requestWriteSettingsPermission

  /**
   * Both buttons share one listener, so onChoice must check which.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener onChoice, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog choiceDialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onChoice)
        .setNegativeButton(android.R.string.cancel, onChoice)
        .setOnCancelListener(onCancelListener)
        .create();

    choiceDialog.show();
  } // showChoiceDialog

  /**
   * Maps the three RingtoneManager types to labels; any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int resId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(resId);
  } // getRingtoneTypeLabel

  /**
   * Checks run in order, each failure ending in a toast: storage mounted, a playlist, a valid
   * index, not a live stream, and for ringtones a phone. Otherwise SetRingtoneService receives the
   * track, the playlist's audio folder and the type.
   */
  private void setTrackAsSound(int trackIndex, int ringtoneType) {
    if (isStorageMounted()) {
      if (null != playlist) {
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex)) {
          track = playlist.getItem(trackIndex);
        }

        if (null != track) {
          if (track.source.isLiveStream()) {
            String typeString = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeString);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              String message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

              ringtoneIntent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.AUDIO_ITEM", track);
              // The folder travels with the track; onPrepareDialog prefixes asset paths with the
              // same value.
              ringtoneIntent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.AUDIO_FOLDER",
                  playlist.audioFolder);
              ringtoneIntent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);

              startService(ringtoneIntent);
            }
          }
        } else {
          String message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      } else {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeLabel(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  } // setTrackAsSound

  // **************** //
  // PROGRESS DIALOGS //
  // **************** //
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Managed dialog ids used with showDialog and removeDialog.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Created with the activity on the main thread, so runnables posted to it run there.
   */
  private final Handler handler = new Handler();

  /**
   * One toast is reused, so a new message replaces the text of one still showing.
   */
  private Toast toast = null;

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String messageText) {
    if ((null != messageText) && messageText.length() > 0) {
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (null != toast) {
        toast.setText(messageText);
        toast.show();
      }
    }
  } // showToast

  private String statusText;

  // Track label type
  int labelType = -1;

  /**
   * Scrolls to the "listIndex" row saved by saveListPosition, or to row 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (null != prefs) {
      int activeIndex = prefs.getInt("listIndex", 0);

      if (null != layoutManager) {
        layoutManager.scrollToPosition(activeIndex);
      }
    }
  } // restoreListPosition

  /**
   * Saves the first fully visible row, or 0 when none is, e.g. when one row taller than the screen
   * gives -1. It also stores the playlist's playback state name and current index; commit writes
   * synchronously.
   */
  private void saveListPosition() {
    if (null != layoutManager) {
      // Returns the adapter position of the first completely visible view
      int activeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (activeIndex == -1) {
        activeIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
          editor.putInt("listIndex", activeIndex);

          if (null != playlist) {
            editor.putString("playerState", playlist.playbackState.name());
            // Save the current track index.
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  } // saveListPosition

  /**
   * True when the service's list isSame as this screen's; false without a service or a list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (null != audioService)
        && (null != playlist)
        && playlist.isSame(audioService.getPlaylist());
  } // isPlayingCurrentPlaylist

  /**
   * An absent key reads as OFF, so the result is non-null whenever preferences exist; stored text
   * that is not a RepeatMode name makes valueOf throw.
   */
  private RepeatMode loadSavedRepeatMode() {
    RepeatMode result = null;

    SharedPreferences prefs = getPrefs();
    if (null != prefs) {
      String savedRepeatModeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      result = RepeatMode.valueOf(savedRepeatModeText);
    }

    return result;
  } // loadSavedRepeatMode

  /**
   * The saved preference comes first; the playlist, then the service, then OFF are fallbacks used
   * only when no preferences object is returned.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadSavedRepeatMode();
    if (null == repeatMode) {
      if (null != playlist) {
        repeatMode = playlist.repeatMode;
      } else if (null != audioService) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  } // getRepeatMode

  /**
   * An absent key reads as SEQUENTIAL; the same valueOf rule holds as for the repeat mode.
   */
  private ShuffleMode loadSavedShuffleMode() {
    ShuffleMode result = null;

    SharedPreferences prefs = getPrefs();
    if (null != prefs) {
      String savedShuffleModeText = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      result = ShuffleMode.valueOf(savedShuffleModeText);
    }

    return result;
  } // loadSavedShuffleMode

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (null == shuffleMode) {
      if (null != playlist) {
        shuffleMode = playlist.shuffleMode;
      } else if (null != audioService) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  } // getShuffleMode

  /**
   * ONE_TRACK uses its own drawable; ALL_TRACKS shares the OFF drawable and is told apart by the
   * active color.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != imageView) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  } // updateRepeatIcon

  /**
   * Applies the mode to the service and this list, updates the icon, saves it under "REPEAT_MODE"
   * and toasts a non-empty message; menu callers pass null and get no toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (null != audioService) {
      audioService.setRepeatMode(repeatMode);
    }

    if (null != playlist) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((null != message) && (message.length() > 0)) {
      showToast(message);
    }
  } // setRepeatMode

  /**
   * SHUFFLE keeps the current drawable and only changes its color.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != imageButton) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  } // updateShuffleIcon

  /**
   * Sets the mode on this list and reshuffles it when turning shuffle on. The service's list gets
   * the mode too and is reshuffled only when its order differs from this list's, or there is no
   * local list. The mode is saved under "PLAYLIST_MODE" and a non-empty message is toasted.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (null != playlist) {
      playlist.shuffleMode = shuffleMode;

      // Reinitialize the shuffled array inside the playlist
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Set the service playlist's mode.
    Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
    if (null != servicePlaylist) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        boolean reset = (null != playlist)
            ? !servicePlaylist.hasSameOrder(playlist)
            : true;
        if (reset) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());

        editor.commit();
      }
    }

    if ((null != message) && (message.length() > 0)) {
      showToast(message);
    }
  } // setShuffleMode

  /**
   * One second between seek bar updates.
   */
  private static final long PROGRESS_UPDATE_INTERVAL = 1000;

  /**
   * Pins share to the bar with its icon or removes it. The refresh item is kept only when
   * refreshNeeded, and a spinner queued by startRefreshSpinner starts here; otherwise the item is
   * removed and refreshMenuItem is null, so the spinner calls skip the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareMenuAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (null != shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (null != shareItem) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  } // onCreateOptionsMenu

  /**
   * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
   */
  private static boolean isStorageMounted() {
    String externalStorageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(externalStorageState);
  } // isStorageMounted

}
