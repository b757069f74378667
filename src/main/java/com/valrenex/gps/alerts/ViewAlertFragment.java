/*
 * Displays one alert in a fragment. It loads the alert by group ID and alert ID, then fills in the
 * subject, the message, an optional calendar event and the creation time, and plays an optional
 * audio attachment. Loading goes through an alerts source listener; for an unread alert not sent
 * by the current user, it first sends a mark-read request through the Spice manager and fills the
 * views only once that request ends. The request's cache key and the loaded alert survive
 * recreation through saved state. Sources, the Spice manager and a time receiver run between
 * onStart and onStop, while audio is prepared asynchronously and tracked by a half-second timer.
 */
package com.valrenex.gps.alerts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.alerts.model.Alert;
import com.valrenex.tokknox.alerts.model.AlertsSource;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.model.SpiceAlertsSource;
import com.valrenex.tokknox.calendar.utils.ICalendarHelper;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.robospice.utils.CacheKeyUtils;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Summary;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The fragment is its own MediaPlayer listener. Each callback compares the player it receives with
 * the mediaPlayer field, so callbacks from players that have since been released are ignored.
 */
public class ViewAlertFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * The host activity implements this, and onAttach casts to it. It is told once the server's
     * result set for the mark-read request is non-empty.
     */
    public interface OnAlertMarkedReadListener {
        void onAlertMarkedRead(@NonNull ViewAlertFragment source, @NonNull String alertId);
    }

    /**
     * Log tag passed to every TokKnoxLog call in this class.
     */
    private static final String TAG = "ViewAlertFragment";

    /**
     * Saved-state key for the loaded alert, stored as a Gson JSON string so a recreated fragment
     * can fill its views without loading again.
     */
    private static final String STATE_KEY_ALERT = "StateKey.alert";
    private static final String STATE_KEY_DOWNLOADING_ATTACHMENT = "StateKey.downloadingAtt";
    /**
     * Saved-state key for the cache key of an outstanding mark-read request; onStart uses it to
     * reattach to that request.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
    /**
     * Both the first delay and the period, in milliseconds, of the timer that refreshes the
     * elapsed time and progress bar during playback.
     */
    private static final int PLAYBACK_TIME_UPDATE_INTERVAL_MS = 500;

    /**
     * onSaveInstanceState reuses these same four keys, so onCreate reads the arguments and the
     * saved state under one set of names.
     */
    private static final String ARGS_KEY_ALERT_GROUP_ID = "ArgsKey.alertGroupId";
    private static final String ARGS_KEY_ALERT_ID = "ArgsKey.alertId";
    private static final String ARGS_KEY_POSITION = "ArgsKey.position";
    private static final String ARGS_KEY_TOTAL_COUNT = "ArgsKey.totalCount";
    /**
     * Zero-based index of this alert among totalCount alerts, or -1 when not supplied.
     * updateCreationTime shows it only when totalCount is greater than 1.
     */
    private int position = -1;
    private int totalCount = -1;

    /**
     * Both IDs are required; onCreate throws IllegalArgumentException if either is still null
     * after reading the arguments or the saved state.
     */
    private String alertGroupId, alertId;
    /**
     * Null until the alerts source delivers the alert or it is restored from saved state; onStart
     * uses a non-null value to skip loading.
     */
    private Alert alert;
    /**
     * Set by onAlertLoaded from the audio attachment's info; a blank value hides the playback
     * panels.
     */
    private String audioFileName;

    private AlertsSource alertsSource;
    private AlertsSource.AlertsSourceListener alertsSourceListener;

    private AttachmentsSource attachmentsSource;
    private AttachmentsSource.AttachmentsSourceListener attachmentsSourceListener;

    /**
     * Created with the fragment, started with the activity in onStart and asked to stop in onStop;
     * it runs the mark-read request.
     */
    private SpiceManager spiceMgr = new SpiceManager(AlertsApiService.class);
    /**
     * Listener for the mark-read request. It is reattached by cache key in onStart, so a result
     * that arrives across a stop or recreation is still handled.
     */
    private PendingRequestListener<StringSet> spiceReqListener;

    /**
     * Created lazily, only when an alert has to be encoded or decoded for saved state.
     */
    private Gson gson;

    private ViewSwitcher viewSwitcher;
    private ImageButton playBtn;
    private ProgressBar progress;
    /**
     * True from the moment a download is requested until the attachments listener reports either
     * success or not found.
     */
    private boolean downloadingAttachment;

    /**
     * Non-null only between startPlayback creating a player and stopPlayback releasing it; the
     * play button uses this to choose between starting and stopping.
     */
    private MediaPlayer mediaPlayer;

    private TextView timeElapsedText, createTimeText, durationText;
    /**
     * Created in onPrepared once playback starts, and cancelled in stopPlayback.
     */
    private Timer playbackProgressTimer;
    private ProgressBar playbackPosition;

    /**
     * Non-null only while a mark-read request is outstanding; cleared once its result or failure
     * is handled.
     */
    private String spiceReqCacheKey;

    /**
     * Time tick, time set and time zone broadcasts all refresh the relative creation time, so the
     * text stays current as minutes pass or the clock changes.
     */
    private IntentFilter timeChangedFilter;
    private BroadcastReceiver timeChangedListener;

    private OnAlertMarkedReadListener onAlertMarkedReadListener;

    /**
     * Stores the IDs, position and count in the argument Bundle, which the framework keeps across
     * recreation; onCreate reads them back and rejects a null group or alert ID.
     */
    public static ViewAlertFragment newInstance(@NonNull String alertGroupId, @NonNull String alertId, int position, int totalCount) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGS_KEY_ALERT_GROUP_ID, alertGroupId);
        arguments.putString(ARGS_KEY_ALERT_ID, alertId);
        arguments.putInt(ARGS_KEY_POSITION, position);
        arguments.putInt(ARGS_KEY_TOTAL_COUNT, totalCount);

        ViewAlertFragment frag = new ViewAlertFragment();
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement
        // OnAlertMarkedReadListener, so every host must implement it.
        onAlertMarkedReadListener = (OnAlertMarkedReadListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parse arguments
        if (savedInstanceState == null) {
            // On first creation the values come from the arguments, with a missing position or
            // count defaulting to -1.
            Bundle arguments = getArguments();

            if (arguments != null) {
                alertGroupId = arguments.getString(ARGS_KEY_ALERT_GROUP_ID);
                alertId = arguments.getString(ARGS_KEY_ALERT_ID);
                position = arguments.getInt(ARGS_KEY_POSITION, -1);
                totalCount = arguments.getInt(ARGS_KEY_TOTAL_COUNT, -1);
            }
        } else {
            // On recreation the saved state replaces the arguments. It also brings back the
            // download flag, any outstanding request key and the alert itself.
            alertGroupId = savedInstanceState.getString(ARGS_KEY_ALERT_GROUP_ID);
            alertId = savedInstanceState.getString(ARGS_KEY_ALERT_ID);
            position = savedInstanceState.getInt(ARGS_KEY_POSITION, -1);
            totalCount = savedInstanceState.getInt(ARGS_KEY_TOTAL_COUNT, -1);
            downloadingAttachment = savedInstanceState.getBoolean(STATE_KEY_DOWNLOADING_ATTACHMENT);
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);

            String alertEncodedStr = savedInstanceState.getString(STATE_KEY_ALERT);
            // This is absent when the alert had not been loaded before the state was saved; alert
            // then stays null and onStart loads it.
            if (alertEncodedStr != null) {
                gson = new Gson();
                alert = gson.fromJson(alertEncodedStr, Alert.class);
            }
        }

        // Checked after both branches, so a missing ID in either the arguments or the saved state
        // fails here.
        if (alertGroupId == null) {
            throw new IllegalArgumentException("Missing alert group ID from fragment arguments or saved instance state");
        }
        if (alertId == null) {
            throw new IllegalArgumentException("Missing alert ID from fragment arguments or saved instance state");
        }

        // Instantiate alerts source
        alertsSource = new SpiceAlertsSource(getActivity());
        ((SpiceAlertsSource)alertsSource).setAlertsGroupId(alertGroupId);
        // Handle callbacks for alert source
        alertsSourceListener = new AlertsSource.SimpleAlertsSourceListener() {

            // Called with the alert from cache or network. An alert that is already read, or that
            // the current user sent, is shown at once. Any other alert is first marked read on the
            // server, and the request listener shows it when the request succeeds or fails.
            @Override
            public void onAlertLoaded(AlertsSource source, Alert alert) {
                ViewAlertFragment.this.alert = alert;

                if (alert.isRead() || StringUtils.equals(Session.getCurrent().getUserId(), alert.getSenderId())) {
                    ViewAlertFragment.this.onAlertLoaded();
                } else {
                    // Generate a new cache key, keep it for future reference
                    spiceReqCacheKey = CacheKeyUtils.generateFromCurrentTime("MarkAlertsRead");

                    // The request takes a set of IDs; here it holds only this alert's ID.
                    StringSet target = new StringSet();
                    target.add(alert.getId());

                    // ALWAYS_EXPIRED makes Spice run the request rather than hand back a result
                    // already cached under this key.
                    spiceMgr.execute(new UpdateReadStatusRequest(target, true),
                        spiceReqCacheKey,
                        DurationInMillis.ALWAYS_EXPIRED,
                        spiceReqListener);
                }
            }

            @Override
            public void onAlertNotFound(AlertsSource source, String alertId) {
                // Nothing is shown to the user here; onAlertLoaded never runs, so the view
                // switcher keeps its first child displayed.
                TokKnoxLog.e(TAG, "Alert with ID %s has been deleted from server!", alertId);
            }

            @Override
            public void onAlertNotFoundInCache(AlertsSource source, String alertId) {
                TokKnoxLog.i(TAG, "Alert with ID %s not found in cache. Let's load from network.", alertId);

                // onStart loads with true; after a cache miss this second load passes false, which
                // the log message above ties to loading from the network.
                source.load(alertId, false);
            }

            @Override
            public void onAlertsFailedToLoad(AlertsSource source, Exception ex) {
                // The alert could not be loaded for another reason than being deleted.
                Toast.makeText(getActivity(), R.string.error_msg_load_alerts, Toast.LENGTH_LONG).show();
            }
        };

        // Prepare broadcast listener for time changes
        timeChangedFilter = new IntentFilter();
        // The receiver is registered in onStart and unregistered in onStop.
        timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Calls updateCreationTime, which does nothing until an alert is available.
        timeChangedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCreationTime();
            }
        };

        // Instantiate attachment source and download listener
        attachmentsSource = new SpiceAttachmentsSource(getActivity());
        attachmentsSourceListener = new AttachmentsSource.AttachmentsSourceListener() {
            @Override
            public void onAttachmentDownloaded(AttachmentsSource source, String fileName, String pathToDownloadedFile) {
                // The play button also calls this directly when a cached copy exists, so both
                // paths share the same UI handling.
                downloadingAttachment = false;

                // A true result only means preparation began. The spinner stays until onPrepared
                // starts playback and restores the button.
                if (startPlayback(new File(pathToDownloadedFile))) {
                    playBtn.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                } else {
                    // Restores the play button so the user can try again.
                    progress.setVisibility(View.INVISIBLE);
                    playBtn.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), R.string.error_msg_playback_alert_attachment, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onAttachmentNotFound(AttachmentsSource source, String fileName) {
                // Clearing the flag and restoring the play button lets the user start the download
                // again.
                downloadingAttachment = false;

                progress.setVisibility(View.INVISIBLE);
                playBtn.setVisibility(View.VISIBLE);

                Toast.makeText(getActivity(), R.string.error_msg_download_attachment, Toast.LENGTH_LONG).show();
            }
        };

        // Instantiate request listener
        spiceReqListener = new PendingRequestListener<StringSet>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // Cleared so that onStart does not try to reattach to a request that has already
                // ended.
                spiceReqCacheKey = null;

                if (e != null) {
                    e.printStackTrace();
                }

                // The alert is still shown after a failed mark-read; only the read-status update
                // is lost.
                ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_mark_alerts_read);

                onAlertLoaded();
            }

            @Override
            public void onRequestSuccess(StringSet result) {
                // A null result comes from the cache lookup in onRequestNotFound when nothing was
                // cached under the key.
                if (result != null) {
                    spiceReqCacheKey = null;

                    // An empty result set means the server marked nothing. It shows the same error
                    // as a failure, but with no exception.
                    if (result.size() > 0) {
                        onAlertMarkedReadListener.onAlertMarkedRead(ViewAlertFragment.this, alertId);
                    } else {
                        ProgressUtils.showErrorToast(getActivity(), (SpiceException)null, R.string.error_msg_mark_alerts_read);
                    }

                    onAlertLoaded();
                } else {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);

                    // onRequestFailure clears the cache key and shows the alert, so this path ends
                    // the same way as a network failure.
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                // Spice calls this when addListenerIfPending finds no running request with the
                // key, for example one that finished while the fragment was stopped. The result is
                // then read from the cache with ALWAYS_RETURNED and passed back to this same
                // listener.
                spiceMgr.getFromCache(StringSet.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_view_alert, container, false);

        this.viewSwitcher = (ViewSwitcher)view.findViewById(R.id.viewSwitcher);

        this.playBtn = (ImageButton)view.findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: with no player it starts the fetch-and-play path, and with a
                // player it stops playback.
                if (mediaPlayer == null) {
                    // No media player. Use the cached file or download it first
                    File attFile = attachmentsSource.getCacheCopy(audioFileName, "audio");

                    if (attFile != null) {
                        attachmentsSourceListener.onAttachmentDownloaded(attachmentsSource,
                            audioFileName,
                            attFile.getAbsolutePath());
                    } else {
                        // The spinner replaces the play button until the attachments listener
                        // reports success or not found.
                        downloadingAttachment = true;
                        progress.setVisibility(View.VISIBLE);
                        playBtn.setVisibility(View.INVISIBLE);

                        attachmentsSource.download(audioFileName, "audio");
                    }
                } else {
                    stopPlayback();
                }
            }
        });

        this.progress = (ProgressBar)view.findViewById(R.id.progress);
        // Hidden at first; it is shown only while an attachment is downloading or the player is
        // preparing.
        progress.setVisibility(View.INVISIBLE);

        this.timeElapsedText = (TextView)view.findViewById(R.id.timeElapsed);
        this.playbackPosition = (ProgressBar)view.findViewById(R.id.playbackPosition);
        this.durationText = (TextView)view.findViewById(R.id.duration);

        this.createTimeText = (TextView)view.findViewById(R.id.timeCreated);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Add and start alerts source
        alertsSource.addListener(alertsSourceListener);
        ((SpiceAlertsSource)alertsSource).start();

        // Add and start attachments source
        attachmentsSource.addListener(attachmentsSourceListener);
        ((SpiceAttachmentsSource)attachmentsSource).start();

        // Start and register Spice listener
        spiceMgr.start(getActivity());

        // A stored key means a mark-read request was sent before a stop or recreation. Reattaching
        // to it, rather than loading again, keeps the request from being sent a second time.
        if (spiceReqCacheKey != null) {
            // Special case when waiting response from update read status
            spiceMgr.addListenerIfPending(StringSet.class, spiceReqCacheKey, spiceReqListener);
        } else {
            // With a restored alert, onAlertLoaded runs without a call to the alerts source.
            if (alert == null) {
                // Load alert
                alertsSource.load(alertId, true);
            } else {
                onAlertLoaded();
            }
        }

        // Register for time changes
        getActivity().registerReceiver(timeChangedListener, timeChangedFilter);
    }

    @Override
    public void onStop() {
        // Unregister listener for time changes
        getActivity().unregisterReceiver(timeChangedListener);

        // Paired with spiceMgr.start in onStart. A mark-read result that comes in meanwhile is
        // picked up again through its cache key on the next start.
        spiceMgr.shouldStop();

        ((SpiceAttachmentsSource)attachmentsSource).stop();
        attachmentsSource.removeListener(attachmentsSourceListener);

        ((SpiceAlertsSource)alertsSource).stop();
        alertsSource.removeListener(alertsSourceListener);

        // Playback does not continue while the fragment is stopped; stopPlayback releases the
        // player and restores the button.
        if (mediaPlayer != null) {
            TokKnoxLog.i(TAG, "Stopping current media playback in Fragment.onStop()...");

            stopPlayback();
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARGS_KEY_ALERT_GROUP_ID, alertGroupId);
        outState.putString(ARGS_KEY_ALERT_ID, alertId);
        outState.putInt(ARGS_KEY_POSITION, position);
        outState.putInt(ARGS_KEY_TOTAL_COUNT, totalCount);

        // Written even though onCreate is the only reader of it.
        outState.putBoolean(STATE_KEY_DOWNLOADING_ATTACHMENT, downloadingAttachment);

        // A null alert writes nothing here, so the restored fragment loads it again.
        if (alert != null) {
            if (gson == null) {
                gson = new Gson();
            }

            outState.putString(STATE_KEY_ALERT, gson.toJson(alert));
        }

        // Saved only while a request is outstanding, so the recreated fragment can reattach to it
        // in onStart.
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }

    /**
     * Fills every view from the alert field and then reveals the content. It runs after loading,
     * after the mark-read request ends, and from onStart with an alert already present. It does
     * nothing when the fragment has no view yet, and it requires alert to be non-null.
     */
    private void onAlertLoaded() {
        View layout = getView();

        if (layout != null) {
            ((TextView)layout.findViewById(R.id.subject)).setText(alert.getSubject());

            // A blank message hides the message view instead of leaving it empty.
            String msg = alert.getAlertMessage();

            if (StringUtils.isNotBlank(msg)) {
                ((TextView)layout.findViewById(R.id.message)).setText(msg);
            } else {
                layout.findViewById(R.id.message).setVisibility(View.GONE);
            }

            String iCal = alert.getICalMessage();

            String eventTitle = null;
            String eventTime = null;

            // The event title and time come from the first VEVENT in the alert's iCalendar text.
            // Any step that yields null leaves them null, and their views are then hidden.
            if (iCal != null) {
                Calendar cal = ICalendarHelper.parse(iCal);

                if (cal != null) {
                    Component vEvent = cal.getComponent(VEvent.VEVENT);

                    // getComponent returns a plain Component, so the instanceof check guards the
                    // cast to VEvent.
                    if (vEvent != null && vEvent instanceof VEvent) {
                        VEvent event = (VEvent)vEvent;

                        // Title
                        Summary summary = event.getSummary();

                        if (summary != null) {
                            // When the custom opposing-team property is present, the title has the
                            // form "<summary> <vs> <opponent>".
                            Property opponent = event.getProperty("X-PGN-OPPOSINGTEAM");

                            // The opponent is read from a custom property by its name; without it,
                            // the summary alone is the title.
                            if (opponent != null) {
                                eventTitle = String.format("%s %s %s",
                                    summary.getValue(),
                                    getString(R.string.vs),
                                    opponent.getValue());
                            } else {
                                eventTitle = summary.getValue();
                            }
                        }

                        // Time
                        Date startTime = null;
                        Date endTime = null;

                        DtStart start = event.getStartDate();

                        if (start != null) {
                            startTime = start.getDate();
                        }

                        DtEnd end = event.getEndDate();

                        if (end != null) {
                            endTime = end.getDate();
                        }

                        // The range is shown only when both start and end are present; with either
                        // one missing, the event time view is hidden.
                        if (startTime != null && endTime != null) {
                            // Shows the weekday, date, year and time, with names abbreviated.
                            int flags = DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_SHOW_WEEKDAY |
                                    DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_ABBREV_ALL |
                                    DateUtils.FORMAT_SHOW_TIME;

                            eventTime = DateUtils.formatDateRange(getActivity(), startTime.getTime(), endTime.getTime(), flags);
                        }
                    }
                }
            }

            if (eventTitle != null) {
                ((TextView)layout.findViewById(R.id.eventTitle)).setText(eventTitle);
            } else {
                layout.findViewById(R.id.eventTitle).setVisibility(View.GONE);
            }

            if (eventTime != null) {
                ((TextView)layout.findViewById(R.id.eventTime)).setText(eventTime);
            } else {
                layout.findViewById(R.id.eventTime).setVisibility(View.GONE);
            }

            // -1 stands for an unknown duration when the attachment or its info is missing.
            long durationMs = -1;
            Attachment audio = alert.getAudioAttachment();

            if (audio != null) {
                Attachment.Info info = audio.getInfo();

                if (info != null) {
                    audioFileName = info.getFileName();
                    durationMs = info.getDurationMs();
                }
            }

            // A blank name covers null, empty and whitespace-only names.
            if (StringUtils.isBlank(audioFileName)) {
                // No audio attached. Simply hide the playback panels.
                getView().findViewById(R.id.playbackBtnPanel).setVisibility(View.GONE);
                getView().findViewById(R.id.playbackStatusPanel).setVisibility(View.GONE);
            } else {
                // The progress bar's maximum is the duration in milliseconds, the same unit
                // getCurrentPosition returns. For example, a 75000 ms clip sets a max of 75000 and
                // a duration text of 01:15.
                playbackPosition.setMax((int) durationMs);
                durationText.setText(DurationFormatUtils.formatDuration(durationMs, "mm:ss", true));
            }

            // Set here as well so the time appears without waiting for the next time broadcast.
            updateCreationTime();

            // In the last, reveal the content (child 1) after all elements are set. It may already
            // be shown when this runs again on a restart.
            viewSwitcher.setDisplayedChild(1);
        }
    }

    /**
     * Builds a relative date-time string for the creation time, with one-second resolution,
     * switching to a date once a week has passed. It runs on load and on each time broadcast.
     */
    private void updateCreationTime() {
        if (alert != null) {
            CharSequence timeText = DateUtils.getRelativeDateTimeString(getActivity(),
                alert.getCreationTime().getMillis(),
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_RELATIVE);

            // With several alerts, the position is shown one-based: position 0 of totalCount 3 is
            // formatted with 1 and 3 plus the time text. A single alert, or an unknown count of
            // -1, shows only the time.
            if (totalCount > 1) {
                createTimeText.setText(String.format(getString(R.string.fragment_view_alert_position_format),
                    position + 1,
                    totalCount,
                    timeText));
            } else {
                createTimeText.setText(timeText);
            }
        }
    }

    /**
     * Creates a player for the file and starts asynchronous preparation; playback itself begins in
     * onPrepared. Returns true when preparation started or a player already exists. Returns false,
     * after releasing the new player, when setting the data source or preparing threw.
     */
    private boolean startPlayback(File audioFile) {
        if (mediaPlayer != null) {
            // Already started
            TokKnoxLog.w(TAG, "Media player already started for playbacck.");

            return true;
        }

        // The fragment's callbacks are set before preparation starts, so prepared, error and
        // completion events all reach it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        Exception error = null;

        try {
            mediaPlayer.setDataSource(getActivity(), Uri.fromFile(audioFile));
            // Asynchronous preparation
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            error = e;
        }

        if (error != null) {
            TokKnoxLog.e(TAG, "Failed to prepare media player for playback, exception: %s", error);

            // Released and cleared on failure so that mediaPlayer stays null when idle and the
            // next click can try again.
            mediaPlayer.release();
            mediaPlayer = null;

            return false;
        }

        return true;
    }

    /**
     * Requires mediaPlayer to be non-null, and each caller checks this first. If stop throws
     * IllegalStateException because the player is in a state that disallows it, the error is only
     * logged and finally still releases the player.
     */
    private void stopPlayback() {
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            TokKnoxLog.w(TAG, "Failed to stop playback. Exception: %s", e);
        } finally {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The timer exists only after onPrepared; cancelling it ends the elapsed-time updates.
        if (playbackProgressTimer != null) {
            playbackProgressTimer.cancel();
            playbackProgressTimer.purge();
            playbackProgressTimer = null;
        }

        // Also hides the spinner when playback stops or fails while still preparing.
        progress.setVisibility(View.INVISIBLE);
        playBtn.setVisibility(View.VISIBLE);
        // The button image switches back from stop to play, and the position and elapsed time
        // reset to zero.
        playBtn.setImageResource(R.drawable.button_record_alert_play);
        playbackPosition.setProgress(0);
        timeElapsedText.setText(formatTimeElapsed(0));
    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds: 75000 gives 01:15 and 0 gives
     * 00:00.
     */
    private String formatTimeElapsed(int milliseconds) {
        return DurationFormatUtils.formatDuration(milliseconds, "mm:ss", true);
    }

    /**
     * Returning false for the current player makes MediaPlayer call onCompletion next, which runs
     * stopPlayback. For a stale player, true is returned so no completion follows.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer == mp) {
            TokKnoxLog.e(TAG, "Error from media player, what: %d, extra: %d", what, extra);

            // Not handled, so the completion callback follows
            return false;
        } else {
            TokKnoxLog.w(TAG, "onError() callback called with different instance of media player. Perhaps it arrives too late?");
        }

        // Handled
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a completion from the current player resets the UI; a completion from an older,
        // released player is ignored.
        if (mediaPlayer == mp) {
            TokKnoxLog.i(TAG, "Playback completed.");

            stopPlayback();
        } else {
            TokKnoxLog.w(TAG, "onCompletion() callback called with different instance of media player. Perhaps it arrives too late?");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins only here. The spinner gives way to the button showing the stop image,
        // and the progress timer fires first after one interval.
        if (mediaPlayer == mp) {
            try {
                mediaPlayer.start();
                progress.setVisibility(View.INVISIBLE);
                playBtn.setVisibility(View.VISIBLE);
                playBtn.setImageResource(R.drawable.button_record_alert_stop);

                playbackProgressTimer = new Timer();
                playbackProgressTimer.scheduleAtFixedRate(new UpdatePlaybackTimeTask(), PLAYBACK_TIME_UPDATE_INTERVAL_MS, PLAYBACK_TIME_UPDATE_INTERVAL_MS);
            } catch (IllegalStateException e) {
                TokKnoxLog.e(TAG, "onPrepared callback invoked at the wrong state, exception: %s", e);

                // stopPlayback releases the player and restores the play button.
                stopPlayback();
            }
        } else {
            TokKnoxLog.w(TAG, "onPrepared() callback called with different instance of media player. Perhaps it arrives too late?");
        }
    }

    /**
     * Runs on the Timer's background thread, so each tick posts its view updates to the UI thread.
     */
    private class UpdatePlaybackTimeTask extends TimerTask {

        @Override
        public void run() {
            // Each tick creates a new Runnable, so lastPos starts at 0 in each one.
            getActivity().runOnUiThread(new Runnable() {
                private int lastPos;

                @Override
                public void run() {
                    // The player may have been released between the tick and this Runnable running
                    // on the UI thread.
                    if (mediaPlayer != null) {
                        int curPos = mediaPlayer.getCurrentPosition();

                        // Update the playback position if it's already greater due to the async nature of timer
                        if (curPos > lastPos) {
                            playbackPosition.setProgress(curPos);

                            String newTimeElapsed = formatTimeElapsed(curPos);

                            // To prevent sudden display of time elapsed to greater than duration. This is quite
                            // essential because we may receive this callback later than expected that the playback
                            // may already stopped.
                            if (newTimeElapsed.compareTo(durationText.getText().toString()) <= 0) {
                                // The comparison is between mm:ss strings, which order like the
                                // times they show while both have the same width. For example,
                                // with a 01:15 duration, 01:10 is shown and 01:20 is dropped.
                                timeElapsedText.setText(newTimeElapsed);
                            }

                            lastPos = curPos;
                        }
                    } else {
                        TokKnoxLog.i(TAG, "Playback already stopped. No need to update playback time.");
                    }
                }
            });
        }
    }
}
