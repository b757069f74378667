/*
 * Decodes the photo from its URI, shrinks it so the longer side is exactly the limit while the
 * aspect ratio is kept, and writes it as PNG to a new file whose URI is the request's result.
 * After decoding, the bitmap is recycled on each path out of the method, so nothing but the URI
 * leaves it. A failure to decode, to get the directory or to compress ends the request with an
 * IOException.
 */
package com.valrenex.tokknox.media.robospice.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Shrinks a photo so neither side exceeds the given size, and writes the result to a new PNG file
 * in the temporary files directory. The source is left untouched. Runs locally, without the
 * network.
 */
public class ResizePhotoRequest extends SpiceRequest<Uri> {
    private static final String TAG = "ResizePhotoReq";

    private Context context;
    private Uri source;
    private int maxSizePx;

    public ResizePhotoRequest(@NonNull Context context, @NonNull Uri source, int maxSizePx) {
        super(Uri.class);
        // The application context is kept so that the request does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.source = source;
        this.maxSizePx = maxSizePx;
    }

    @Override
    public Uri loadDataFromNetwork() throws Exception {
        // Downsampled by a power of two while decoding; the exact size is reached below.
        Bitmap bm = ImageUtils.decodeFromUri(context.getContentResolver(), source, maxSizePx);
        if (bm == null) {
            throw new IOException("Failed to decode photo " + source);
        }

        int width = bm.getWidth();
        int height = bm.getHeight();
        if (width > maxSizePx || height > maxSizePx) {
            // Example: a 3000x2000 decode with a limit of 1024 gives ratio 1024/3000, about 0.341,
            // so the result is 1024x683 (682.67 rounded). A photo already within the limit skips
            // this block and is written at its decoded size.
            float ratio = (float) maxSizePx / Math.max(width, height);
            // Math.max(1, ...) keeps a very thin side from rounding to zero; 5000x2 with a limit
            // of 1024 gives a height of round(0.41) = 0, raised to 1.
            Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(width * ratio)),
                    Math.max(1, Math.round(height * ratio)), true);
            // The original is recycled only when a different bitmap came back, so the bitmap still
            // in use is never recycled.
            if (scaled != bm) {
                bm.recycle();
                bm = scaled;
            }
        }

        File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        // Nothing else holds the bitmap, so it is freed before the exception leaves.
        if (tempDir == null) {
            bm.recycle();
            throw new IOException("Temporary files directory unavailable");
        }
        // The millisecond timestamp gives each output file its own name.
        File out = new File(tempDir, "resized_" + System.currentTimeMillis() + ".png");
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            if (!bm.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("Failed to write resized photo to " + out.getAbsolutePath());
            }
        } finally {
            // Runs after both success and a failed compress, so the stream is closed and the
            // bitmap freed either way.
            IOUtils.closeQuietly(os);
            bm.recycle();
        }

        TokKnoxLog.i(TAG, "Photo %s resized into %s", source, out.getAbsolutePath());
        return Uri.fromFile(out);
    }
}
