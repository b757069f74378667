/*
 * Carries one alert through the fragment arguments, together with its position and the total
 * count. The alert is stored as Gson JSON using the Joda-Time converters and decoded again in
 * onCreate. Subclasses read these values through the getters and use the attachments source to
 * look up cached media files or to start downloads. Outcomes come back through a listener that
 * forwards them to the two abstract callbacks. The listener is registered and the source started
 * only between onStart and onStop.
 */
package com.valrenex.firsttouch.alerts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.GsonBuilder;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;

import java.io.File;

/**
 * Base of the fragments that show one alert, given in the arguments with its position among the
 * alerts shown. It fetches the alert's media files and reports them to the subclass.
 */
public abstract class BaseViewAlertFragment extends Fragment {

    private static final String ARGS_KEY_ALERT = "ArgsKey.alert";
    private static final String ARGS_KEY_POSITION = "ArgsKey.position";
    private static final String ARGS_KEY_TOTAL_COUNT = "ArgsKey.totalCount";

    /**
     * Builds the arguments of the fragment.
     */
    public static class FragmentArgumentsBuilder {
        /**
         * Every setter writes into this one bundle and build returns the same object, so two
         * fragments built from one builder would share a Bundle.
         */
        private Bundle args = new Bundle();

        public FragmentArgumentsBuilder setAlert(@NonNull Alert alert) {
            // Uses the same Gson setup with the Joda-Time converters as onCreate, so the DateTime
            // creation time survives the round trip.
            args.putString(ARGS_KEY_ALERT, Converters.registerAll(new GsonBuilder()).create().toJson(alert));
            return this;
        }

        public FragmentArgumentsBuilder setPosition(int position) {
            args.putInt(ARGS_KEY_POSITION, position);
            return this;
        }

        public FragmentArgumentsBuilder setTotalCount(int totalCount) {
            args.putInt(ARGS_KEY_TOTAL_COUNT, totalCount);
            return this;
        }

        public Bundle build() {
            return args;
        }
    }

    private Alert alert;
    private int position;
    private int totalCount;

    private SpiceAttachmentsSource attachmentsSource;
    private AttachmentsSource.AttachmentsSourceListener attachmentsSourceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with arguments from FragmentArgumentsBuilder, because
        // getArguments is used without a null check. A position or count that was never set reads
        // back as 0.
        alert = Converters.registerAll(new GsonBuilder()).create().fromJson(args.getString(ARGS_KEY_ALERT), Alert.class);
        position = args.getInt(ARGS_KEY_POSITION);
        totalCount = args.getInt(ARGS_KEY_TOTAL_COUNT);

        // The source is created once per fragment instance but is started only in onStart. Its
        // listener passes both outcomes to the subclass, keyed by attachment name.
        attachmentsSource = new SpiceAttachmentsSource(getActivity());
        attachmentsSourceListener = new AttachmentsSource.AttachmentsSourceListener() {
            @Override
            public void onAttachmentDownloaded(AttachmentsSource source, String attName, String pathToDownloadedFile) {
                // Qualified with the outer class because the anonymous listener has a method of
                // the same name that would otherwise be called.
                BaseViewAlertFragment.this.onAttachmentDownloaded(attName, pathToDownloadedFile);
            }

            @Override
            public void onAttachmentNotFound(AttachmentsSource source, String attName) {
                // A not-found answer reaches the subclass as a failed download.
                onAttachmentFailedToDownload(attName);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop undoes these two steps in reverse order: it stops the source, then removes the
        // listener.
        attachmentsSource.addListener(attachmentsSourceListener);
        attachmentsSource.start();
    }

    @Override
    public void onStop() {
        attachmentsSource.stop();
        attachmentsSource.removeListener(attachmentsSourceListener);
        super.onStop();
    }

    protected Alert getAlert() {
        return alert;
    }

    /**
     * Zero-based position of the alert among the alerts shown.
     */
    protected int getPosition() {
        return position;
    }

    protected int getTotalCount() {
        return totalCount;
    }

    /**
     * The local copy of the media file, or null when it was not downloaded yet.
     */
    protected File getCachedAttachment(String mediaType, String fileName) {
        // The source takes the file name first and the media type second, the reverse of this
        // method's parameters.
        return attachmentsSource.getCacheCopy(fileName, mediaType);
    }

    /**
     * Downloads the media file; the result arrives in onAttachmentDownloaded or
     * onAttachmentFailedToDownload.
     */
    protected void downloadAttachment(String mediaType, String fileName) {
        // Same argument swap as in getCachedAttachment.
        attachmentsSource.download(fileName, mediaType);
    }

    protected abstract void onAttachmentDownloaded(@NonNull String fileName, @NonNull String pathToDownloadedFile);

    protected abstract void onAttachmentFailedToDownload(@NonNull String fileName);
}
