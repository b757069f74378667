package com.valrenex.tokknox.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Provides image processing utilities needed to decode bitmap images and to convert
 * between image formats.
 */
@SuppressWarnings({"StringConcatenation", "MagicCharacter"})
public class ImageUtils
{
    //region private constant
    private static final String TAG = "ImageUtils";
    // Upper bound in pixels on an avatar's longer side before decoding, applied through
    // power-of-two sampling, so the result can still be larger.
    private static final int DESIRED_AVATAR_SIZE = 256;
    //endregion

    //region public method
    /**
     * Converts a user selected avatar image to a Base64 encoded PNG string.
     * @param context The application context.
     * @param image The URI of the avatar image.
     * @return The Base64 encoded string, or null if the image could not be decoded.
     * @throws FileNotFoundException If the image URI cannot be opened.
     */
    public static String getBase64Avatar(Context context, Uri image) throws FileNotFoundException
    {
        String result = null;
        Bitmap bm = decodeFromUri(context.getContentResolver(), image, DESIRED_AVATAR_SIZE);

        if (bm == null)
        {
            TokKnoxLog.e(TAG, "Failed to decode new avatar into bitmap!");
        }
        else
        {
            ByteArrayOutputStream os = null;

            try
            {
                // Sized to the raw pixel buffer as an upper estimate, so the stream seldom has to
                // grow during compression.
                os = new ByteArrayOutputStream(bm.getRowBytes() * bm.getHeight());
                // PNG is lossless, and the quality value of 100 is ignored for it.
                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
                result = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
            }
            finally
            {
                // The bitmap is recycled even when compression or encoding throws, so callers must
                // not reuse it.
                bm.recycle();
                IOUtils.closeQuietly(os);
            }
        }

        return result;
    }

    /**
     * Decode an image URI into a bitmap, downsampling it when it is larger than scaleToSize.
     * If the content resolver or URI is null, or scaleToSize is less than or equal to 0,
     * then this function throws an exception. If the image cannot be decoded, null is returned.
     *
     * @param cr The content resolver to use to get an input stream.
     * @param imageStream The URI of the image to decode.
     * @param scaleToSize The maximum scale size to allow, which is the maximum number of pixels
     * in either the width or the height of the bitmap.
     * @return Decoded bitmap that should be recycled where no longer needed.
     * @throws FileNotFoundException If the image URI cannot be opened.
     */
    public static Bitmap decodeFromUri(ContentResolver cr, Uri imageStream, int scaleToSize)
        throws FileNotFoundException
    {
        if (cr == null)
        {
            throw new IllegalArgumentException("Must supply the content resovler instance");
        }

        if (imageStream == null)
        {
            throw new IllegalArgumentException("Must supply the URI of the image");
        }

        if (scaleToSize <= 0)
        {
            throw new IllegalArgumentException("Must supply a positive size");
        }

        // Read the image size from the file.
        InputStream ins = cr.openInputStream(imageStream);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, so the
        // stream has to be opened again for the real decode.
        options.inJustDecodeBounds = true;

        try
        {
            BitmapFactory.decodeStream(ins, null, options);
        }
        finally
        {
            IOUtils.closeQuietly(ins);
        }

        // Now determine how we will compute the sample size.
        int width = options.outWidth;
        // Both are -1 when the bounds pass cannot read the image, which takes the unscaled branch
        // and usually yields a null bitmap.
        int height = options.outHeight;
        int scale = 1;
        Bitmap bm = null;

        ins = cr.openInputStream(imageStream);
        try
        {
            if (width <= scaleToSize && height <= scaleToSize)
            {
                bm = BitmapFactory.decodeStream(ins);
            }
            else
            {
                // Integer division, for example 1000x600 at 256 gives 3; the decoder rounds sample
                // sizes down to a power of two, so the effective factor is 2, giving 500x300.
                scale = (width >= height) ? width / scaleToSize : height / scaleToSize;
                options.inSampleSize = scale;
                // Must be reset, or the reused options would decode bounds only and return null.
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeStream(ins, null, options);
            }
        }
        finally
        {
            IOUtils.closeQuietly(ins);
        }

        if (bm == null)
        {
            TokKnoxLog.e(TAG, "Failed to decode URI %s into bitmap!", imageStream);
        }
        else
        {
            int scaledWidth = bm.getWidth();
            int scaledHeight = bm.getHeight();
            TokKnoxLog.i(TAG, "Size of bitmap from URI %s down from %dx%d to %dx%d.",
                    imageStream, width, height, scaledWidth, scaledHeight);
        }

        return bm;
    }
    //endregion
}
