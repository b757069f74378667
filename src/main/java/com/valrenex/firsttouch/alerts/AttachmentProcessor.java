/*
 * Uploads image and video attachments through a RoboSpice SpiceManager, reports each result to one
 * ResultListener, and keeps request state across activity restarts. Each add call creates a keyed
 * Request, records an AttachmentRequestListener in reqListeners, and executes the upload under
 * that key. The listener removes itself and notifies the ResultListener on success or failure. The
 * owner must forward its lifecycle so saved requests are restored, pending ones are saved,
 * listeners reattach on start, and the manager stops. Audio is only packed into a local list.
 */
package com.valrenex.firsttouch.alerts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewImageAttachmentRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewVideoAttachmentRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages attachments in alerts, such as photos and videos.
 */
public class AttachmentProcessor {
    private static final String TAG = "AttachmentProcessor";
    /**
     * These keys hold parallel arrays with one index per pending request; onSaveInstanceState
     * writes them and onCreate reads them back.
     */
    private static final String STATE_KEY_REQUEST_KEYS = "StateKey.reqKeys";
    private static final String STATE_KEY_REQUEST_MEDIA_TYPES = "StateKey.mediaTypes";
    private static final String STATE_KEY_REQUEST_URIS = "StateKey.uris";

    private Context context;
    /**
     * Null until the first add or restore. It holds one entry per request whose result has not yet
     * arrived, and it feeds findRequest and saved state.
     */
    private LinkedList<AttachmentRequestListener> reqListeners;
    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    /**
     * Incremented by each generated key, so two requests in the same millisecond still get
     * different keys.
     */
    private int count;
    private ResultListener listener;

    /**
     * One instance exists per Request. It is registered under the request's key so it can be
     * reattached after the manager restarts.
     */
    private class AttachmentRequestListener implements PendingRequestListener<AttachmentsList> {
        private Request request;

        public AttachmentRequestListener(@NonNull Request req) {
            request = req;
        }

        public Request getRequest() {
            return request;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Removal comes first, so findRequest and onSaveInstanceState stop seeing this
            // request. The exception is null when this is called for an empty success result.
            reqListeners.remove(this);
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            if (listener != null) {
                listener.onRequestFailed(AttachmentProcessor.this, request, spiceException);
            }
        }

        @Override
        public void onRequestSuccess(AttachmentsList attachmentsList) {
            // A null list counts as a failure; either way, the cached result under this key is
            // then removed.
            if (attachmentsList != null) {
                reqListeners.remove(this);
                if (listener != null) {
                    listener.onRequestSucceeded(AttachmentProcessor.this, request, attachmentsList);
                }
            } else {
                onRequestFailure(null);
            }

            // clean up cache immediately
            clearCache();
        }

        @Override
        public void onRequestNotFound() {
            // When no request with this key is pending, the result may already be cached, and
            // ALWAYS_RETURNED delivers it whatever its age.
            spiceMgr.getFromCache(AttachmentsList.class, request.getKey(), DurationInMillis.ALWAYS_RETURNED, this);
        }

        private void clearCache() {
            // Blocks the calling thread for up to one second while the cache entry is removed; a
            // timeout or any other exception is printed and otherwise ignored.
            Future<?> future = spiceMgr.removeDataFromCache(AttachmentsList.class, request.getKey());
            try {
                future.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Represents a request to process an attachment.
     */
    public static class Request {
        private String key;
        private String mediaType;
        private Uri uri;

        /**
         * The constructor is private, so requests are created only by an add call or by restoring
         * state.
         */
        private Request(@NonNull String key, @NonNull String mediaType, @NonNull Uri uri) {
            this.key = key;
            this.mediaType = mediaType;
            this.uri = uri;
        }

        public String getKey() {
            return key;
        }

        public String getMediaType() {
            return mediaType;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Interface definition for listeners of result from a request sent to {@link AttachmentProcessor}.
     */
    public interface ResultListener {
        /**
         * Called when an attachment is successfully submitted to server side.
         *
         * @param caller     the object that invokes the method.
         * @param request    the request object returned when sending a request.
         * @param attachment the new server side record for the request.
         */
        void onRequestSucceeded(@NonNull AttachmentProcessor caller, @NonNull Request request,
                                @NonNull AttachmentsList attachment);

        /**
         * Called with a null exception when a request completes without an attachments list.
         */
        void onRequestFailed(@NonNull AttachmentProcessor caller, @NonNull Request request,
                             Exception exception);
    }

    /**
     * Constructs a new instance.
     *
     * @param context {@link android.content.Context} to retrieve application-wide services.
     */
    public AttachmentProcessor(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    private String generateKey() {
        // Combines the current time in milliseconds with the counter; for example, time 1234 and
        // count 0 give "1234-1".
        return String.format("%d-%d", System.currentTimeMillis(), ++count);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String[] keys = savedInstanceState.getStringArray(STATE_KEY_REQUEST_KEYS);
            String[] mediaTypes = savedInstanceState.getStringArray(STATE_KEY_REQUEST_MEDIA_TYPES);
            // A parceled bundle gives back a Parcelable[], not a Uri[], so each element is cast.
            Parcelable[] uris = savedInstanceState.getParcelableArray(STATE_KEY_REQUEST_URIS);
            // All three arrays must be present. They are read as equal in length, because the loop
            // runs over keys and indexes the others the same way.
            if (keys != null && mediaTypes != null && uris != null) {
                reqListeners = new LinkedList<>();
                // The loop runs from the last index down, so restored requests sit in reverse of
                // their saved order.
                for (int i = keys.length - 1; i >= 0; i--) {
                    Request req = new Request(keys[i], mediaTypes[i], (Uri) uris[i]);
                    AttachmentRequestListener l = new AttachmentRequestListener(req);
                    reqListeners.add(l);
                }
            }
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is saved when no request is pending, so onCreate later finds null arrays and
        // leaves reqListeners null.
        if (reqListeners != null && reqListeners.size() > 0) {
            int count = reqListeners.size();
            String[] keys = new String[count];
            String[] mediaTypes = new String[count];
            Uri[] uris = new Uri[count];
            int next = 0;
            for (AttachmentRequestListener l : reqListeners) {
                Request req = l.getRequest();
                keys[next] = req.getKey();
                mediaTypes[next] = req.getMediaType();
                uris[next] = req.getUri();
                next++;
            }
            outState.putStringArray(STATE_KEY_REQUEST_KEYS, keys);
            outState.putStringArray(STATE_KEY_REQUEST_MEDIA_TYPES, mediaTypes);
            outState.putParcelableArray(STATE_KEY_REQUEST_URIS, uris);
        }
    }

    public void onStart() {
        // The manager is started before listeners are reattached. addListenerIfPending joins only
        // requests still running, and onRequestNotFound covers those that finished meanwhile.
        spiceMgr.start(context);

        // join the pending requests
        if (reqListeners != null) {
            for (AttachmentRequestListener l : reqListeners) {
                spiceMgr.addListenerIfPending(AttachmentsList.class, l.getRequest().getKey(), l);
            }
        }
    }

    public void onStop() {
        // Stops the manager but keeps reqListeners, so the next onStart can rejoin the same keys.
        spiceMgr.shouldStop();
    }

    /**
     * Only one ResultListener is kept; a later call replaces it, and null drops results while
     * requests still finish.
     */
    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Searches linearly for an exact key match. It returns null once the request has succeeded or
     * failed, since its listener has been removed by then.
     */
    public Request findRequest(@NonNull String key) {
        Request result = null;
        if (reqListeners != null && reqListeners.size() > 0) {
            for (AttachmentRequestListener l : reqListeners) {
                Request req = l.getRequest();
                if (StringUtils.equals(key, req.getKey())) {
                    result = req;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * No upload happens: the file path, format and duration are packed into a one-element list.
     * durationMs must be above zero, so 0 throws IllegalArgumentException.
     */
    public AttachmentsList addAudioAttachment(@NonNull Uri uri, @NonNull String format, long durationMs) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("Must supply a positive duration");
        }

        Attachment.Info info = new Attachment.Info();
        info.setDurationMs(durationMs);
        info.setFormat(format);
        info.setFileName(uri.getPath());
        Attachment att = new Attachment();
        att.setType("audio");
        att.setInfo(info);
        AttachmentsList attList = new AttachmentsList(1);
        attList.add(att);
        return attList;
    }

    public Request addImageAttachment(@NonNull Uri uri) {
        Request req = new Request(generateKey(), "image", uri);
        AttachmentRequestListener listener = new AttachmentRequestListener(req);

        if (reqListeners == null) {
            reqListeners = new LinkedList<>();
        }
        // Tracking the listener lets findRequest, onSaveInstanceState and onStart see the request
        // while it runs.
        reqListeners.add(listener);
        // ALWAYS_EXPIRED uses the key only to rejoin this request after a restart; clearCache
        // removes the result afterwards.
        spiceMgr.execute(new NewImageAttachmentRequest(context, uri), req.getKey(),
                DurationInMillis.ALWAYS_EXPIRED, listener);

        return req;
    }

    public Request addVideoAttachment(@NonNull Uri uri) {
        Request req = new Request(generateKey(), "video", uri);
        AttachmentRequestListener listener = new AttachmentRequestListener(req);

        if (reqListeners == null) {
            reqListeners = new LinkedList<>();
        }
        reqListeners.add(listener);
        spiceMgr.execute(new NewVideoAttachmentRequest(context, uri), req.getKey(),
                DurationInMillis.ALWAYS_EXPIRED, listener);

        return req;
    }

    public Request addGalleryAttachment(@NonNull Uri uri) {
        String mimeType = null;
        // The MIME type comes from the content resolver for content URIs and from the file
        // extension for file URIs; other schemes leave it null.
        String scheme = uri.getScheme();
        if (StringUtils.equalsIgnoreCase("content", scheme)) {
            mimeType = context.getContentResolver().getType(uri);
        } else if (StringUtils.equalsIgnoreCase("file", scheme)) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (fileExtension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
        }

        Request req;
        // startsWithIgnoreCase is false for a null type, so unknown types reach the error branch.
        // A file URI ending in .mp4 maps to video/mp4 and is uploaded as video.
        if (StringUtils.startsWithIgnoreCase(mimeType, "image/")) {
            req = addImageAttachment(uri);
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "video/")) {
            req = addVideoAttachment(uri);
        } else {
            TokKnoxLog.e(TAG, "Unsupported MIME type %s of URI %s!", mimeType, uri);
            // Callers must check for null, which means no request was started.
            req = null; // not supported.
        }

        return req;
    }
}
