/*
 * Shows one shared album image with its creation time as relative text and an optional caption.
 * The static factory packs the item's fields into fragment arguments, and onCreate unpacks and
 * checks them. onStart registers the fragment as listener of an attachments source, then shows a
 * cached copy at once or starts a download whose result comes back through onAttachmentDownloaded
 * or onAttachmentNotFound. Both paths switch the ViewSwitcher to its image child, and onStop
 * undoes the onStart setup in reverse order.
 */
package com.valrenex.tokknox.gallery.album.shared;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Shared image viewer fragment.
 */

public class SharedImageViewerFragment extends Fragment implements AttachmentsSource.AttachmentsSourceListener {

    /**
     * The position key is the literal "arg_position", written in newInstance and read in onCreate,
     * so both places must change together.
     */
    private static final String ARGS_KEY_ITEM_ID = "SharedImageViewerFrag.itemId";
    private static final String ARGS_KEY_FILE_NAME = "SharedImageViewerFrag.fileName";
    private static final String ARGS_KEY_SENDER_ID = "SharedImageViewerFrag.senderId";
    private static final String ARGS_KEY_CAPTION = "SharedImageViewerFrag.caption";
    private static final String ARGS_KEY_CREATION_TIME = "SharedImageViewFrag.creationTime";

    private String itemId;

    private String fileName;

    private String senderId;

    private String caption;

    private DateTime creationTime;

    private ViewSwitcher viewSwitcher;

    private ImageView image;

    /**
     * -1 marks a missing index; newInstance rejects negative positions, so a real index is never
     * -1.
     */
    private int imageIndex = -1;

    /**
     * Created in onCreate, started in onStart and stopped in onStop; this fragment listens to it
     * only between those two calls.
     */
    private AttachmentsSource attSource;

    /**
     * creationTime must be a string Joda-Time's DateTime.parse accepts; it is stored as epoch
     * milliseconds, and an unparsable value throws before any fragment is built.
     */
    public static SharedImageViewerFragment newInstance(@NonNull String itemId, @NonNull String fileName,
                                                        @NonNull String senderId, String caption,
                                                        @NonNull String creationTime, int position) {

        if (position < 0) throw new IllegalArgumentException("Image index out of range");

        Bundle args = new Bundle();
        args.putString(ARGS_KEY_ITEM_ID, itemId);
        args.putString(ARGS_KEY_FILE_NAME, fileName);
        args.putString(ARGS_KEY_SENDER_ID, senderId);
        args.putLong(ARGS_KEY_CREATION_TIME, DateTime.parse(creationTime).getMillis());
        args.putInt("arg_position", position);
        // An empty or whitespace-only caption is not stored, so onCreate reads it back as null.
        if (!StringUtils.isWhitespace(caption)) args.putString(ARGS_KEY_CAPTION, caption);

        SharedImageViewerFragment frag = new SharedImageViewerFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (null != args) {

            itemId = args.getString(ARGS_KEY_ITEM_ID);
            fileName = args.getString(ARGS_KEY_FILE_NAME);
            senderId = args.getString(ARGS_KEY_SENDER_ID);
            caption = args.getString(ARGS_KEY_CAPTION);
            // getLong returns 0 for a missing key, so creationTime is non-null whenever arguments
            // exist and a missing time becomes the epoch.
            creationTime = new DateTime(args.getLong(ARGS_KEY_CREATION_TIME));
            imageIndex = args.getInt("arg_position", -1);
        }

        // Without arguments every field stays unset and this first check throws; only the first
        // failing check is reported.
        if (null == itemId) throw new IllegalArgumentException("Missing image ID from fragment arguments or saved instance state");
        if (null == fileName) throw new IllegalArgumentException("Missing image name from fragment arguments or saved instance state");
        if (null == senderId) throw new IllegalArgumentException("Missing sender ID from fragment arguments or saved instance state");
        if (null == creationTime) throw new IllegalArgumentException("Missing creation time from fragment arguments or saved instance state");
        if (-1 == imageIndex) throw new IllegalArgumentException("Missing image index from fragment arguments or saved instance state");

        // Built here rather than in onStart so one source instance lasts across stop and start
        // cycles.
        attSource = new SpiceAttachmentsSource(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate view
        View layout = inflater.inflate(R.layout.fragment_shared_image_viewer, container, false);

        viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);

        image = (ImageView) layout.findViewById(R.id.image);

        // Set title
        TextView title = (TextView) layout.findViewById(R.id.title);
        // SECOND_IN_MILLIS lets recent times read down to seconds; with WEEK_IN_MILLIS as the
        // transition, times older than a week show as a date instead of relative text.
        title.setText(DateUtils.getRelativeDateTimeString(getActivity(), creationTime.getMillis(),
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0));

        // Set description
        TextView descr = (TextView) layout.findViewById(R.id.description);

        // Remove description if not available
        if (StringUtils.isBlank(caption)) descr.setVisibility(View.GONE);
        else descr.setText(caption);

        return layout;
    }

    /**
     * Only the caption is written here; the other fields are restored from the fragment arguments,
     * which the framework keeps.
     */
    @Override
    public void onSaveInstanceState(Bundle args) {

        super.onSaveInstanceState(args);

        if (!StringUtils.isWhitespace(caption)) args.putString(ARGS_KEY_CAPTION, caption);
    }

    @Override
    public void onStart() {

        super.onStart();

        // The listener is added before start and before any download request so no callback
        // arrives unheard.
        attSource.addListener(this);
        ((SpiceAttachmentsSource)attSource).start();

        // A non-null cache copy is shown immediately; null leads to a download whose outcome
        // arrives through the listener methods below.
        File attFile = attSource.getCacheCopy(fileName, "image");

        if (null != attFile) {

            displayImage(attFile);

        } else {

            // Download attachment
            attSource.download(fileName, "image");
        }
    }

    @Override
    public void onStop() {

        ((SpiceAttachmentsSource)attSource).stop();
        // The source is stopped before the listener is removed, the reverse of the onStart order.
        attSource.removeListener(this);

        super.onStop();
    }

    @Override
    public void onAttachmentDownloaded(AttachmentsSource source, String filename, String pathToDownloadedFile) {

        // Ensure gallery widget sees the new file
        MediaScannerConnection.scanFile(getActivity(), new String[]{pathToDownloadedFile}, null, null);

        // The path is first handed to the media scanner so other apps can index the new file, then
        // the image is shown.
        displayImage(new File(pathToDownloadedFile));
    }

    @Override
    public void onAttachmentNotFound(AttachmentsSource source, String filename) {

        // The switcher moves to the image child, so the missing picture shows.
        if (viewSwitcher.getDisplayedChild() == 0) viewSwitcher.showNext();
        // With the switcher on its image child, the missing-image drawable is what becomes
        // visible.
        image.setImageResource(R.drawable.album_item_thumbnail_missing);
    }

    private void displayImage(File file) {

        // A ViewSwitcher cycles between its two children, so showNext runs only from child 0;
        // calling it from child 1 would switch back.
        if (viewSwitcher.getDisplayedChild() == 0) {

            viewSwitcher.showNext();
        }

        // Decodes with an integer subsampling factor to save memory, applies EXIF orientation,
        // fades in over 1000 ms, and on failure shows the same drawable as onAttachmentNotFound.
        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(1000))
                .cacheOnDisk(true).considerExifParams(true)
                .build();

        ThumbnailUtils.getImageLoader(getActivity()).displayImage("file://" + file.getAbsolutePath(), image, displayOptions);
    }

    /**
     * Returns the ID read in onCreate; it is null before onCreate runs.
     */
    public String getItemId() {
        return itemId;
    }
}
