/*
 * Collects an alert from the two text fields, one recorded audio clip held in audioAttachments,
 * and one picked photo or video that AttachmentProcessor prepares into mediaAttachments. The
 * processor is driven through the activity's lifecycle calls and reports prepared media through
 * its result listener. Both prepared lists are kept as JSON in the saved state, so a recreated
 * screen still holds them. Sending stops any running recording and joins audio then media into one
 * list. It then sends everything as a NewAlertRequest with the related event id from the intent
 * and finishes only on success.
 */
package com.valrenex.gps.alerts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.firsttouch.alerts.AttachmentProcessor;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.request.NewAlertRequest;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Composes an alert (subject, text, an optional recorded audio and an optional photo or video) and
 * sends it to the alert group of the session. Started from the alert list, or from an edited event
 * with the subject, the text and the related event ID in its extras. Returns RESULT_OK once the
 * alert is sent.
 */
public class NewAlertActivity extends TokKnoxActivity {
    private static final String TAG = "NewAlertActivity";

    public static final String EXTRA_RELATED_EVENT_ID = "Extras.relatedEventId";
    public static final String EXTRA_SUBJECT = "Extras.newAlertSubject";
    public static final String EXTRA_MESSAGE = "Extras.newAlertMessage";

    private static final String STATE_KEY_AUDIO = "StateKey.audio";
    private static final String STATE_KEY_MEDIA = "StateKey.media";
    private static final String AUDIO_FORMAT = "mp4";
    /**
     * A fixed name in the cache directory, so each recording overwrites the file of the one
     * before.
     */
    private static final String AUDIO_FILE_NAME = "alert-audio." + AUDIO_FORMAT;
    /**
     * Tells the permission result for recording apart from other permission requests.
     */
    private static final int REQ_CODE_RECORD_AUDIO = 1;
    /**
     * Tells the picker result apart in onActivityResult; other codes go to super.
     */
    private static final int REQ_CODE_PICK_MEDIA = 2;

    private SpiceManager spiceMgr = new SpiceManager(AlertsApiService.class);
    private AttachmentProcessor attachmentProcessor;

    private EditText subjectText, messageText;
    private ImageButton recordBtn;
    private TextView audioStatusText;
    private TextView attachmentStatusText;

    private MediaRecorder recorder;
    private File audioFile;
    private long recordingStartTime;
    /**
     * Set only after a recording stops successfully. It is cleared when a new recording starts and
     * stays null when one fails.
     */
    private AttachmentsList audioAttachments;
    // The prepared photo or video (with its preview)
    private AttachmentsList mediaAttachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_alert);
        setUpAppBar(R.id.appBar);

        subjectText = (EditText) findViewById(R.id.subject);
        messageText = (EditText) findViewById(R.id.message);
        recordBtn = (ImageButton) findViewById(R.id.recordBtn);
        audioStatusText = (TextView) findViewById(R.id.audioStatus);
        attachmentStatusText = (TextView) findViewById(R.id.attachmentStatus);

        attachmentProcessor = new AttachmentProcessor(this);
        // The processor gets the same lifecycle calls as the activity: onCreate here, and onStart,
        // onStop and onSaveInstanceState below.
        attachmentProcessor.onCreate(savedInstanceState);
        attachmentProcessor.setResultListener(new AttachmentProcessor.ResultListener() {
            @Override
            public void onRequestSucceeded(@NonNull AttachmentProcessor caller, @NonNull AttachmentProcessor.Request request,
                                           @NonNull AttachmentsList attachments) {
                // A prepared attachment replaces any earlier photo or video, because the whole
                // list is overwritten.
                mediaAttachments = attachments;
                updateAttachmentStatus();
            }

            @Override
            public void onRequestFailed(@NonNull AttachmentProcessor caller, @NonNull AttachmentProcessor.Request request,
                                        Exception exception) {
                TokKnoxLog.e(TAG, "Failed to prepare attachment %s, exception: %s", request.getUri(), exception);
                ProgressUtils.showError(NewAlertActivity.this, R.string.error_msg_new_message_attachment);
                // Refreshing the status replaces the preparing text with the earlier attachment,
                // if one exists, or clears it.
                updateAttachmentStatus();
            }
        });

        // Extras are applied only on first creation. After recreation, the fields keep the text
        // the user typed.
        if (savedInstanceState == null) {
            // Filled in when started for an edited event.
            subjectText.setText(getIntent().getStringExtra(EXTRA_SUBJECT));
            messageText.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        } else {
            String json = savedInstanceState.getString(STATE_KEY_AUDIO);
            if (json != null) {
                // Read with a plain Gson, the same way onSaveInstanceState wrote it.
                audioAttachments = new Gson().fromJson(json, AttachmentsList.class);
            }
            json = savedInstanceState.getString(STATE_KEY_MEDIA);
            if (json != null) {
                mediaAttachments = new Gson().fromJson(json, AttachmentsList.class);
            }
        }
        updateAudioStatus();
        updateAttachmentStatus();

        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder field doubles as the recording flag: non-null means a recording is
                // running, so one button both starts and stops.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });

        findViewById(R.id.attachBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"}), REQ_CODE_PICK_MEDIA);
            }
        });

        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceMgr.start(this);
        attachmentProcessor.onStart();
    }

    @Override
    protected void onStop() {
        // A running recording is stopped and its recorder released whenever the screen stops, so
        // no recorder outlives onStop.
        if (recorder != null) {
            stopRecording();
        }
        attachmentProcessor.onStop();
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        attachmentProcessor.onSaveInstanceState(outState);
        // Only finished lists are saved; a recording that is still running is stopped in onStop
        // before the state is lost.
        if (audioAttachments != null) {
            outState.putString(STATE_KEY_AUDIO, new Gson().toJson(audioAttachments));
        }
        if (mediaAttachments != null) {
            outState.putString(STATE_KEY_MEDIA, new Gson().toJson(mediaAttachments));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_PICK_MEDIA == requestCode) {
            if (RESULT_OK == resultCode && data != null && data.getData() != null) {
                // The picked photo or video replaces an earlier one once it is prepared
                if (attachmentProcessor.addGalleryAttachment(data.getData()) != null) {
                    // This text stays until the processor's listener calls updateAttachmentStatus.
                    attachmentStatusText.setText(R.string.new_alert_preparing_attachment);
                } else {
                    ProgressUtils.showError(this, R.string.error_msg_unsupported_message_attachment);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Once permission is granted, recording starts right away. A denial, or any other request
        // code, falls through to super.
        if (REQ_CODE_RECORD_AUDIO == requestCode && grantResults.length > 0
                && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
            startRecording();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Records into the audio file; a new recording replaces the earlier one.
     */
    private void startRecording() {
        // Without permission, it requests it and returns; onRequestPermissionsResult calls back
        // into this method once permission is granted.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, REQ_CODE_RECORD_AUDIO);
            return;
        }
        audioFile = new File(getCacheDir(), AUDIO_FILE_NAME);
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: source, output format, encoder, output file, then
        // prepare and start.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            TokKnoxLog.e(TAG, "Failed to start recording, exception: %s", e);
            // Releasing the recorder and clearing the field keep the button in its start state for
            // the next tap.
            recorder.release();
            recorder = null;
            ProgressUtils.showError(this, R.string.error_msg_record_alert_audio);
            return;
        }
        // Uses elapsedRealtime, so the duration is not affected by changes to the wall clock.
        recordingStartTime = SystemClock.elapsedRealtime();
        // The earlier recording is dropped once the new one starts, because its file is being
        // overwritten.
        audioAttachments = null;
        recordBtn.setImageResource(R.drawable.button_record_alert_stop);
        audioStatusText.setText(R.string.new_alert_recording);
    }

    private void stopRecording() {
        long durationMs = SystemClock.elapsedRealtime() - recordingStartTime;
        boolean recorded = true;
        try {
            // stop is called before release in every case, and finally clears the field even when
            // stop throws.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after starting leaves no valid recording.
            TokKnoxLog.w(TAG, "Failed to stop recording. Exception: %s", e);
            recorded = false;
        } finally {
            recorder.release();
            recorder = null;
        }
        recordBtn.setImageResource(R.drawable.button_record_alert_record);
        // Attaches only a recording that stopped cleanly and has a positive length; otherwise the
        // user sees an error and audioAttachments stays null.
        if (recorded && durationMs > 0) {
            // The processor turns the file into attachments immediately, and the first entry
            // carries the duration shown in updateAudioStatus.
            audioAttachments = attachmentProcessor.addAudioAttachment(Uri.fromFile(audioFile), AUDIO_FORMAT, durationMs);
        } else {
            ProgressUtils.showError(this, R.string.error_msg_record_alert_audio);
        }
        updateAudioStatus();
    }

    private void updateAudioStatus() {
        if (audioAttachments != null && !audioAttachments.isEmpty()) {
            // Formats the duration with zero padding. For example, 65000 ms gives 01:05, and 5000
            // ms gives 00:05.
            audioStatusText.setText(getString(R.string.new_alert_audio_recorded,
                    DurationFormatUtils.formatDuration(audioAttachments.get(0).getInfo().getDurationMs(), "mm:ss", true)));
        } else {
            audioStatusText.setText(R.string.new_alert_no_audio);
        }
    }

    private void updateAttachmentStatus() {
        if (mediaAttachments != null && !mediaAttachments.isEmpty()) {
            // The photo or video is the last of the list, after its preview
            boolean video = StringUtils.equals("video", mediaAttachments.get(mediaAttachments.size() - 1).getType());
            // For example, a list of preview then video yields the video label; any other last
            // type yields the image label.
            attachmentStatusText.setText(getString(R.string.new_alert_attached,
                    getString(video ? R.string.attachment_choice_video : R.string.attachment_choice_image)));
        } else {
            attachmentStatusText.setText(null);
        }
    }

    private void send() {
        String subject = subjectText.getText().toString().trim();
        // An alert is listed and notified by its subject, so one without subject is refused.
        if (StringUtils.isBlank(subject)) {
            subjectText.setError(getString(R.string.error_msg_empty_alert_subject));
            return;
        }
        // The running recording is stopped first, so it is included in this alert.
        if (recorder != null) {
            stopRecording();
        }

        // Audio parts come first, then the media with its preview. Either may be missing, and an
        // empty list sends only the text.
        AttachmentsList attachments = new AttachmentsList();
        if (audioAttachments != null) {
            attachments.addAll(audioAttachments);
        }
        if (mediaAttachments != null) {
            attachments.addAll(mediaAttachments);
        }

        ProgressUtils.showProgressDialog(this, R.string.progress_msg_send_alert);
        // The related event id is null when the screen was started from the alert list without
        // that extra.
        NewAlertRequest req = new NewAlertRequest(Session.getCurrent().getAlertGroupId(), subject,
                messageText.getText().toString(), getIntent().getStringExtra(EXTRA_RELATED_EVENT_ID),
                attachments);
        spiceMgr.execute(req, new RequestListener<Message>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                ProgressUtils.dismissProgressDialog(NewAlertActivity.this);
                ProgressUtils.showErrorToast(NewAlertActivity.this, e, R.string.error_msg_send_alert);
            }

            @Override
            public void onRequestSuccess(Message message) {
                ProgressUtils.dismissProgressDialog(NewAlertActivity.this);
                TokKnoxLog.i(TAG, "Alert %s sent.", message.getId());
                // The caller sees RESULT_OK only after the server has answered with the sent
                // message.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
