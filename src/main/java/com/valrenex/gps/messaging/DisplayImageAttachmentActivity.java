package com.valrenex.gps.messaging;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DisplayImageAttachmentActivity extends TokKnoxActivity implements ImageLoadingListener {

    public static final String EXTRA_PREVIEW_FILE_NAME = "Extras.preview";

    public static final String EXTRA_IMAGE_FILE_NAME = "Extras.image";

    public static final String EXTRA_ALLOW_DELETE = "Extras.allowDelete";

    /**
     * Result code sent back to the caller when the user picks delete; the activity deletes nothing
     * itself, it only reports the choice and finishes.
     */
    public static final int RESULT_DELETE = RESULT_FIRST_USER + 0;

    private String preview;

    private String image;

    /**
     * Set once the full image has been shown or has failed for good; onStart skips all loading
     * while it is true, so a stop and start does not load the image again.
     */
    private boolean originalLoaded;

    /**
     * Set once the preview step is over, whether the preview succeeded, failed, or was skipped
     * because a cached full image exists; onStart then goes straight to the download instead of
     * showing the preview again.
     */
    private boolean previewLoaded;

    private PhotoViewAttacher viewAttacher;

    private ImageView imageView;

    private ProgressBar progress;

    private DisplayImageOptions displayOptions;

    private SpiceAttachmentsSource attSource;

    private AttachmentsSource.AttachmentsSourceListener attSourceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_image_attachment);
        setUpAppBar(R.id.appBar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
        }

        Intent intent = getIntent();

        preview = intent.getStringExtra(EXTRA_PREVIEW_FILE_NAME);
        image = intent.getStringExtra(EXTRA_IMAGE_FILE_NAME);

        // At least one of the two names must be non-blank, otherwise there is nothing to display.
        if (StringUtils.isBlank(preview) && StringUtils.isBlank(image)) {
            throw new IllegalArgumentException("Must either supply a preview or image file name in intent");
        }

        imageView = (ImageView) findViewById(R.id.image);
        progress = (ProgressBar) findViewById(R.id.progress);
        viewAttacher = new PhotoViewAttacher(imageView);
        viewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // No placeholder is drawn while an image loads, so the preview stays on screen until the
        // full image replaces it.
        displayOptions = ThumbnailUtils.getDefaultOptions()
            .showImageOnLoading(null)
            .showImageOnLoading(0)
            .displayer(new SimpleBitmapDisplayer()) // don't want fake transition effects when changing images
            .build();

        attSource = new SpiceAttachmentsSource(this);

        attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {

            @Override
            public void onAttachmentDownloaded(AttachmentsSource source, String fileName, String pathToDownloadedFile) {

                ThumbnailUtils.loadLocalImage(
                    DisplayImageAttachmentActivity.this, pathToDownloadedFile, imageView, displayOptions, DisplayImageAttachmentActivity.this);

            }

            @Override
            public void onAttachmentNotFound(AttachmentsSource source, String fileName) {

                // Both flags are set so that a later onStart does not try to load or download
                // again.
                previewLoaded = true;
                originalLoaded = true;
                progress.setVisibility(View.INVISIBLE);
                ProgressUtils.showError(DisplayImageAttachmentActivity.this, R.string.error_msg_download_attachment);

            }

        };

        // Only the preview is requested here; the full image is handled in onStart, which runs
        // after onCreate.
        if (StringUtils.isNotBlank(preview)) {

            ThumbnailUtils.loadPreview(this, preview, imageView, displayOptions, this);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is added before the source starts and is removed again in onStop, so this
        // activity receives download results only while it is started.
        attSource.addListener(attSourceListener);
        attSource.start();

        if (!originalLoaded) {

            if (StringUtils.isNotBlank(image)) {

                // A name beginning with "/" is taken as a local file path and loaded directly,
                // without the preview or the source.
                if (StringUtils.startsWith(image, "/")) {

                    ThumbnailUtils.loadLocalImage(this, image, imageView, displayOptions, this);

                } else {

                    File cachedCopy = attSource.getCacheCopy(image, "image");

                    if (cachedCopy != null) {

                        // The full image is already cached, so the preview step is marked done and
                        // the preview is not drawn over it.
                        previewLoaded = true;

                        ThumbnailUtils.loadLocalImage(this, cachedCopy.getAbsolutePath(), imageView, displayOptions, this);

                    } else if (previewLoaded) {

                        // The preview was shown during an earlier start, so only the download
                        // remains.
                        attSource.download(image, "image");

                    } else {

                        // The preview has not been shown yet, for example because the load from
                        // onCreate has not finished; when this load completes, onLoadingComplete
                        // starts the download.
                        ThumbnailUtils.loadPreview(this, preview, imageView, displayOptions, this);

                    }
                }

            } else if (!previewLoaded) {

                // No full image was named, so the preview is the final picture; a name starting
                // with "/" is read as a local file.
                if (StringUtils.startsWith(preview, "/")) {

                    ThumbnailUtils.loadLocalImage(this, preview, imageView, displayOptions, this);

                } else {

                    ThumbnailUtils.loadPreview(this, preview, imageView, displayOptions, this);
                }

            }
        }

    }

    @Override
    protected void onStop() {

        attSource.stop();
        attSource.removeListener(attSourceListener);

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        viewAttacher.cleanup();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_activity_display_image_attachment, menu);

        // The delete action is shown only when the caller passed EXTRA_ALLOW_DELETE as true; by
        // default it is hidden.
        menu.findItem(R.id.action_delete).setVisible(getIntent().getBooleanExtra(EXTRA_ALLOW_DELETE, false));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        if (R.id.action_delete == item.getItemId()) {

            setResult(RESULT_DELETE);

            finish();

        } else {

            handled = super.onOptionsItemSelected(item);

        }

        return handled;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        if (StringUtils.startsWith(imageUri, "file://")) {

            previewLoaded = true;
            originalLoaded = true;
            progress.setVisibility(View.INVISIBLE);
            ProgressUtils.showError(this, R.string.error_msg_download_attachment);

        } else {

            // Any other URI is the preview; its failure does not stop the full image from being
            // fetched.
            previewLoaded = true;

            if (StringUtils.isNotBlank(image)) {

                File cachedCopy = attSource.getCacheCopy(image, "image");

                if (cachedCopy != null) {

                    ThumbnailUtils.loadLocalImage(this, cachedCopy.getAbsolutePath(), imageView, displayOptions, DisplayImageAttachmentActivity.this);

                } else {

                    attSource.download(image, "image");

                }

            } else {

                // Without a full image name, the failed preview was the only image, so an error is
                // shown.
                progress.setVisibility(View.INVISIBLE);
                ProgressUtils.showError(this, R.string.error_msg_download_attachment);

            }

        }

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        if (StringUtils.startsWith(imageUri, "file://")) {

            previewLoaded = true;
            originalLoaded = true;
            progress.setVisibility(View.INVISIBLE);

        } else {

            // The preview is on screen; the full image is now swapped in from the cache, or
            // downloaded, in which case onAttachmentDownloaded continues the chain.
            previewLoaded = true;

            if (StringUtils.isNotBlank(image)) {

                File cachedCopy = attSource.getCacheCopy(image, "image");

                if (cachedCopy != null) {

                    ThumbnailUtils.loadLocalImage(this, cachedCopy.getAbsolutePath(), imageView, displayOptions, DisplayImageAttachmentActivity.this);

                } else {

                    attSource.download(image, "image");

                }

            } else {

                // Only a preview was named, so it is the final image and the spinner is hidden.
                progress.setVisibility(View.INVISIBLE);

            }

        }

    }
}
