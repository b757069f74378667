/*
 * Shows one alert: its subject, message, calendar event title and time range, creation time, and
 * playback of an audio attachment. Pressing play uses a cached file or asks the base class to
 * download it, and the base class answers through onAttachmentDownloaded or
 * onAttachmentFailedToDownload. A successful start only requests asynchronous preparation;
 * onPrepared then starts playback and a timer that refreshes the progress views on the UI thread.
 * Completion, a second press, a failed start in onPrepared or onStop all go through stopPlayback,
 * which releases the player and resets the controls. The mediaPlayer field is the shared
 * idle/active flag, and each callback compares its player against it so that callbacks from an
 * already released player are ignored.
 */
package com.valrenex.firsttouch.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.Attachment;
import com.valrenex.firsttouch.alerts.model.MediaDescriptor;
import com.valrenex.tokknox.calendar.utils.ICalendarHelper;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Summary;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.StringUtils;

public class ViewAlertFragment extends BaseViewAlertFragment implements MediaPlayer.OnPreparedListener,
                                                                        MediaPlayer.OnCompletionListener,
                                                                        MediaPlayer.OnErrorListener {

    private static final String TAG = "ViewAlertFragment";

    /**
     * Used as both the initial delay and the period of the progress timer, so the elapsed time
     * refreshes twice a second.
     */
    private static final int PLAYBACK_TIME_UPDATE_INTERVAL_MS = 500;

    private ImageButton playBtn;
    private ProgressBar progress;

    private TextView timeElapsedText;
    private ProgressBar playbackPosition;
    private TextView durationText;
    private TextView createTimeText;

    /**
     * Non-null from startPlayback until stopPlayback; the play button's click handler uses null to
     * mean "start" and non-null to mean "stop".
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created in onPrepared and cancelled in stopPlayback, so it only ticks while a prepared
     * player exists.
     */
    private Timer playbackProgressTimer;

    /**
     * Set in displayAlert from the audio attachment's media descriptor; stays null when there is
     * no audio attachment or no descriptor, in which case the playback panels are hidden and play
     * cannot be pressed.
     */
    private String audioFileName;

    /**
     * Built once in onCreate, registered in onStart and unregistered in onStop, so the creation
     * time is only refreshed while the fragment is visible.
     */
    private IntentFilter timeChangedFilter;
    private BroadcastReceiver timeChangedListener;

    /**
     * The position is zero-based; updateCreationTime shows it as position + 1 of totalCount.
     */
    public static ViewAlertFragment newInstance(@NonNull Alert alert, int position, int totalCount) {
        ViewAlertFragment frag = new ViewAlertFragment();
        frag.setArguments(new FragmentArgumentsBuilder()
                        .setAlert(alert)
                        .setPosition(position)
                        .setTotalCount(totalCount)
                        .build()
        );
        return frag;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so arguments must
     * travel via newInstance rather than constructor parameters.
     */
    public ViewAlertFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeChangedFilter = new IntentFilter();
        // ACTION_TIME_TICK fires every minute, which keeps a relative text such as "5 min. ago"
        // current; the other two actions cover manual clock and timezone changes.
        timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        timeChangedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCreationTime();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_view_alert, container, false);
    }

    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);

        playBtn = (ImageButton)layout.findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player, a cached file starts playback at once; otherwise the spinner
                // replaces the button until the download callback arrives. With a player present,
                // the press stops playback instead.
                if (mediaPlayer == null) {
                    final File attFile = getCachedAttachment("audio", audioFileName);
                    if (attFile != null) {
                        onAttachmentDownloaded(audioFileName, attFile.getAbsolutePath());
                    } else {
                        progress.setVisibility(View.VISIBLE);
                        playBtn.setVisibility(View.INVISIBLE);
                        downloadAttachment("audio", audioFileName);
                    }
                } else {
                    stopPlayback();
                }
            }
        });
        progress = (ProgressBar)layout.findViewById(R.id.progress);
        // The spinner is shown only while downloading or preparing.
        progress.setVisibility(View.INVISIBLE);

        timeElapsedText = (TextView)layout.findViewById(R.id.timeElapsed);
        playbackPosition = (ProgressBar)layout.findViewById(R.id.playbackPosition);
        durationText = (TextView)layout.findViewById(R.id.duration);
        createTimeText = (TextView)layout.findViewById(R.id.timeCreated);

        // Must come after the findViewById calls, because displayAudioAttachment and
        // updateCreationTime write to the fields assigned above.
        displayAlert(layout, getAlert());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register to handle any time/timezone changes.
        getActivity().registerReceiver(timeChangedListener, timeChangedFilter);
    }

    @Override
    public void onStop() {
        // Leaving the screen also stops any playback, so audio and the progress timer do not
        // outlive the visible fragment.
        getActivity().unregisterReceiver(timeChangedListener);
        if (mediaPlayer != null) {
            TokKnoxLog.i(TAG, "Stopping current media playback in Fragment.onStop()...");
            stopPlayback();
        }
        super.onStop();
    }

    @Override
    protected void onAttachmentDownloaded(@NonNull String filename, @NonNull String pathToDownloadedFile) {
        // A true result only means preparation was requested, so the spinner stays until
        // onPrepared swaps it for the stop button.
        if (startPlayback(new File(pathToDownloadedFile))) {
            playBtn.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        } else {
            // Restores the play button so the user can try again.
            progress.setVisibility(View.INVISIBLE);
            playBtn.setVisibility(View.VISIBLE);
            ProgressUtils.showError(getActivity(), R.string.error_msg_playback_alert_attachment);
        }
    }

    @Override
    protected void onAttachmentFailedToDownload(@NonNull String filename) {
        // Restores the play button so the download can be retried.
        progress.setVisibility(View.INVISIBLE);
        playBtn.setVisibility(View.VISIBLE);
        ProgressUtils.showError(getActivity(), R.string.error_msg_download_attachment);
    }

    private void displayAlert(View layout, Alert alert) {
        displaySubject(layout, alert.getSubject());
        displayMessage(layout, alert.getMessage());
        // Attachments are found by their type strings; a missing one arrives as null and its views
        // are hidden.
        displayCalendarAttachment(layout, alert.findAttachmentByType("calendar"));

        final Attachment audio = alert.findAttachmentByType("audio");
        if (audio != null) {
            final MediaDescriptor info = audio.getMediaDescriptor();
            if (info != null) {
                // audioFileName must be assigned before displayAudioAttachment, which hides the
                // playback panels when it is blank.
                audioFileName = info.getName();
            }
        }
        displayAudioAttachment(layout, audio);

        updateCreationTime();
    }

    /**
     * A null or blank subject is replaced by the placeholder string, so the subject view is never
     * empty.
     */
    protected void displaySubject(@NonNull View layout, String subject) {
        ((TextView) layout.findViewById(R.id.subject)).setText(StringUtils.isBlank(subject) ?
                                                    getString(R.string.fragment_alerts_list_empty_alert_subject) :  subject);
    }

    protected void displayMessage(@NonNull View layout, String message) {
        if (StringUtils.isBlank(message)) {
            // GONE rather than INVISIBLE, so an absent message takes no space in the layout.
            layout.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            ((TextView) layout.findViewById(R.id.message)).setText(message);
        }
    }

    protected void displayCalendarAttachment(@NonNull View layout, Attachment calendar) {
        // Both values stay null unless every step of the parse succeeds. The title and time views
        // are then hidden independently, so an event with a summary but no end date still shows
        // its title.
        String eventTitle = null;
        String eventTime = null;

        if (calendar != null) {
            final String iCal = calendar.getText();
            if (StringUtils.isNotBlank(iCal)) {
                final Calendar cal = ICalendarHelper.parse(iCal);
                if (cal != null) {
                    final Component vEvent = cal.getComponent(Component.VEVENT);
                    if ((vEvent != null) && (vEvent instanceof VEvent)) {
                        final VEvent event = (VEvent)vEvent;
                        final Summary summary = event.getSummary();
                        if (summary != null) {
                            eventTitle = summary.getValue();
                        }
                        Date startTime = null;
                        Date endTime = null;
                        final DtStart start = event.getStartDate();
                        if (start != null) {
                            startTime = start.getDate();
                        }
                        final DtEnd end = event.getEndDate();
                        if (end != null) {
                            endTime = end.getDate();
                        }

                        // A range is only formatted when both the start and the end exist; a start
                        // alone shows no time.
                        if ((startTime != null) && (endTime != null)) {
                            // Abbreviated range showing weekday, date, year and time.
                            int flags = DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_SHOW_YEAR |
                                        DateUtils.FORMAT_SHOW_WEEKDAY |
                                        DateUtils.FORMAT_SHOW_TIME;
                            // formatDateRange folds the two instants into one string, and the
                            // parts the range shares are shown only once.
                            eventTime = DateUtils.formatDateRange(getActivity(), startTime.getTime(), endTime.getTime(), flags);
                        }
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(eventTitle)) {
            ((TextView) layout.findViewById(R.id.eventTitle)).setText(eventTitle);
        } else {
            layout.findViewById(R.id.eventTitle).setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(eventTime)) {
            ((TextView) layout.findViewById(R.id.eventTime)).setText(eventTime);
        } else {
            layout.findViewById(R.id.eventTime).setVisibility(View.GONE);
        }
    }

    protected void displayAudioAttachment(@NonNull View layout, Attachment audio) {
        // Both panels are hidden together, so neither the play button nor the status bar appears
        // without a playable file name.
        if ((audio == null) || StringUtils.isBlank(audioFileName)) {
            layout.findViewById(R.id.playbackBtnPanel).setVisibility(View.GONE);
            layout.findViewById(R.id.playbackStatusPanel).setVisibility(View.GONE);
        } else {
            // Stays -1 when the descriptor is missing.
            long durationMs = -1;
            final MediaDescriptor info = audio.getMediaDescriptor();
            if (info != null) {
                durationMs = info.getDurationInMilliseconds();
            }
            playbackPosition.setMax((int)durationMs);
            // With only minute and second tokens, hours fold into the minutes and both fields are
            // zero-padded, e.g. 75000 ms gives "01:15" and 3725000 ms gives "62:05".
            durationText.setText(DurationFormatUtils.formatDuration(durationMs, "mm:ss", true));
        }
    }

    protected void updateCreationTime() {
        // Resolution is one second, and anything older than a week is shown as an absolute numeric
        // date instead of a relative one.
        CharSequence timeText = DateUtils.getRelativeDateTimeString(getActivity(), getAlert().getCreationTime().getMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NUMERIC_DATE);
        if (getTotalCount() > 1) {
            // Only when there are several alerts is the position added; for example, position 0 of
            // 3 is passed to the format as 1 and 3.
            timeText = String.format(getString(R.string.fragment_view_alert_position_format), getPosition() + 1, getTotalCount(), timeText);
        }
        createTimeText.setText(timeText);
    }

    /**
     * Returns true without doing anything if a player already exists. Otherwise a true result
     * means preparation was queued, not that audio is playing. Any exception from setDataSource or
     * prepareAsync releases the player and clears the field, so a later press can try again.
     */
    private boolean startPlayback(File audioFile) {
        boolean started = true;
        if (mediaPlayer != null) {
            TokKnoxLog.w(TAG, "Media player already started for playbacck.");
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Exception error = null;
            try {
                mediaPlayer.setDataSource(getActivity(), Uri.fromFile(audioFile));
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                error = e;
            }
            if (error != null) {
                TokKnoxLog.e(TAG, "Failed to prepare media player for playback, exception: %s", error);
                // Abort trying to play.
                mediaPlayer.release();
                mediaPlayer = null;
                started = false;
            }
        }
        return started;
    }

    /**
     * Precondition: mediaPlayer is non-null, and every caller checks this first. stop() throws
     * IllegalStateException when the player was never prepared (for example onStop during
     * preparation), and the finally block still releases and clears it. Cancelling the timer
     * prevents further ticks before the UI is reset to its idle state.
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
        if (playbackProgressTimer != null) {
            playbackProgressTimer.cancel();
            playbackProgressTimer.purge();
            playbackProgressTimer = null;
        }

        // Also hides the spinner when playback stops or fails while still preparing.
        progress.setVisibility(View.INVISIBLE);
        playBtn.setVisibility(View.VISIBLE);
        playBtn.setImageResource(R.drawable.button_record_alert_play);
        playbackPosition.setProgress(0);
        timeElapsedText.setText(formatTimeElapsed(0));
    }

    private String formatTimeElapsed(int milliseconds) {
        // Truncates to whole seconds, e.g. 9500 ms gives "00:09".
        return DurationFormatUtils.formatDuration(milliseconds, "mm:ss", true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false for the current player lets MediaPlayer call onCompletion, which stops
        // playback. Returning true for a released player suppresses that call.
        boolean handled = false;
        if (mediaPlayer == mp) {
            TokKnoxLog.e(TAG, "Error from media player, what: %d, extra: %d", what, extra);
        } else {
            TokKnoxLog.w(TAG, "onError() callback called with different instance of media player. Perhaps it arrives too late?");
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the live player may trigger stopPlayback; a late completion from a released one
        // would otherwise tear down a newer player.
        if (mediaPlayer == mp) {
            TokKnoxLog.i(TAG, "Playback completed.");
            stopPlayback();
        } else {
            TokKnoxLog.w(TAG, "onCompletion() callback called with different instance of media player. Perhaps it arrives too late?");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer == mp) {
            try {
                // If start throws, the catch below calls stopPlayback, which releases the player
                // and restores the idle controls.
                mediaPlayer.start();

                progress.setVisibility(View.INVISIBLE);
                playBtn.setVisibility(View.VISIBLE);
                playBtn.setImageResource(R.drawable.button_record_alert_stop);

                // Start timer to track playback progress.
                playbackProgressTimer = new Timer();
                // The first tick comes one interval after start.
                playbackProgressTimer.scheduleAtFixedRate(new UpdatePlaybackTimeTask(), PLAYBACK_TIME_UPDATE_INTERVAL_MS, PLAYBACK_TIME_UPDATE_INTERVAL_MS);
            } catch (IllegalStateException e) {
                TokKnoxLog.e(TAG, "onPrepared callback invoked at the wrong state, exception: %s", e);
                stopPlayback();
            }
        } else {
            TokKnoxLog.w(TAG, "onPrepared() callback called with different instance of media player. Perhaps it arrives too late?");
        }
    }

    /**
     * Runs on the Timer's background thread and posts each update to the UI thread, because views
     * may only be changed there.
     */
    private class UpdatePlaybackTimeTask extends TimerTask {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                private int lastPos;

                @Override
                public void run() {
                    // A tick can still arrive after stopPlayback has cleared the player, so the
                    // null check skips it.
                    if (mediaPlayer != null) {
                        int curPos = mediaPlayer.getCurrentPosition();
                        if (curPos > lastPos) { // Don't update if time hasn't progressed since the last update.
                            playbackPosition.setProgress(curPos);
                            final String newTimeElapsed = formatTimeElapsed(curPos);
                            // Both strings are zero-padded "mm:ss" of equal length, so the string
                            // comparison follows time order, e.g. "01:16" > "01:15". This keeps
                            // the elapsed text from passing the displayed duration.
                            if (newTimeElapsed.compareTo(durationText.getText().toString()) <= 0) {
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
