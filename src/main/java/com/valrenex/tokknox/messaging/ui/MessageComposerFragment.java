/*
 * Collects attachments for a new message and hands them to the hosting OutBox when Send is
 * pressed, turning the composer text into a "text" attachment. Image and video attachments are
 * prepared by RoboSpice requests, each keyed by the view key MessageComposer returns;
 * attReqListeners tracks requests still pending. Audio attachments are added directly.
 * onSaveInstanceState stores pending keys and attachments as JSON. onCreate restores them,
 * onCreateView rebuilds the attachment views, and onStart re-attaches listeners once the
 * SpiceManager has started.
 */
package com.valrenex.tokknox.messaging.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.OutBox;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewImageAttachmentRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewVideoAttachmentRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class MessageComposerFragment extends Fragment {

  private static final String TAG = "NewMessageFrag";

  private static final String STATE_KEY_NEW_ATTACHMENT_REQUEST_CACHE_KEYS = "StateKey.newAttReqCacheKeys";
  private static final String STATE_KEY_NEW_MSG_ATTACHMENTS = "StateKey.newMsgAtts";

  /**
   * Set from the host activity in onAttach; the cast throws ClassCastException if the host is not
   * an OutBox.
   */
  private OutBox outbox;

  /**
   * Started in onStart and stopped in onStop, so requests and listeners work only between those
   * calls.
   */
  private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
  private MessageComposer msgComposer;
  /**
   * Keys restored from saved state, held until onStart re-attaches their listeners, then cleared.
   */
  private String[] attKeys;
  /**
   * Null until the first attachment arrives, and reset to null after a successful send.
   */
  private AttachmentsList attachments;
  /**
   * Maps a view key to the listener of its pending request. An entry is removed when its request
   * succeeds or fails.
   */
  private Map<String, PendingRequestListener<AttachmentsList>> attReqListeners;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    outbox = (OutBox) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (null != savedInstanceState) {
      attKeys = savedInstanceState.getStringArray(STATE_KEY_NEW_ATTACHMENT_REQUEST_CACHE_KEYS);
      String json = savedInstanceState.getString(STATE_KEY_NEW_MSG_ATTACHMENTS);
      if (null != json) {
        attachments = (new Gson()).fromJson(json, AttachmentsList.class);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_message_composer, container, false);

    msgComposer = (MessageComposer) layout.findViewById(R.id.newMessageView);
    msgComposer.setOnSendButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String msgText = msgComposer.getMessageText();

        // Non-blank text updates the existing text attachment or appends a new one. Blank text
        // removes it, so a whitespace-only message carries media only.
        if (StringUtils.isNotBlank(msgText)) {
          Attachment text = null;
          if (null != attachments && attachments.size() > 0) {
            for (Attachment a : attachments) {
              if (StringUtils.equals("text", a.getType())) {
                text = a;
                break;
              }
            }
          }
          if (null == text) {
            text = new Attachment();
            text.setType("text");
            text.setText(msgText);
            if (null == attachments) {
              attachments = new AttachmentsList();
            }
            attachments.add(text);
          } else {
            text.setText(msgText);
          }
        } else {
          Attachment text = null;
          if (null != attachments && attachments.size() > 0) {
            for (Attachment a : attachments) {
              if (StringUtils.equals("text", a.getType())) {
                text = a;
                break;
              }
            }
          }
          if (null != text && null != attachments) {
            attachments.remove(text);
          }
        }

        // addNewMessage is called only when at least one attachment exists. The composer is
        // cleared only if the outbox accepts the message; otherwise the attachments are kept.
        boolean clear = null != attachments &&
            attachments.size() > 0 &&
            outbox.addNewMessage(attachments);
        if (clear) {
          attachments = null;
          msgComposer.clear();
        }
      }
    });
    msgComposer.setOnAttachmentRemovedListener(new MessageComposer.OnAttachmentRemovedListener() {
      @Override
      public void onAttachmentRemoved(MessageComposer bar, AttachmentsList attList) {
        // Removed attachments leave the list, and any backing file they name is deleted.
        attachments.removeAll(attList);
        for (Attachment att : attList) {
          Attachment.Info attInfo = att.getInfo();
          String fileName = null != attInfo ? attInfo.getFileName() : null;
          // Attachments without a file name, such as text, are skipped.
          if (StringUtils.isNotBlank(fileName)) {
            try {
              if (!(new File(fileName)).delete()) {
                TokKnoxLog.w(TAG, "Failed to delete file %s after removing the corresponding attachment!", fileName);
              }
            } catch (Exception err) {
              err.printStackTrace();
            }
          }
        }
      }
    });

    // Rebuilds views after recreation. A thumbnail is paired with the next non-thumbnail entry,
    // and every non-thumbnail entry gets its own view at position i. For [thumbnail, video,
    // image], view 0 gets [thumbnail, video] and view 1 gets [image].
    if (null != attachments && attachments.size() > 0) {
      int i = 0;
      Attachment preview = null;
      for (Attachment att : attachments) {
        String type = att.getType();
        if (StringUtils.equalsIgnoreCase(type, "thumbnail")) {
          preview = att;
          continue;
        }

        AttachmentsList attList = new AttachmentsList(2);
        if (null != preview) {
          attList.add(preview);
          preview = null;
        }
        attList.add(att);
        msgComposer.addAttachmentView(type);
        msgComposer.setAttachments(i++, attList);
      }
    }

    return layout;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only keys of still-pending requests are saved, since finished ones were already removed from
    // the map.
    if (null != attReqListeners && attReqListeners.size() > 0) {
      Set<String> keys = attReqListeners.keySet();
      String[] arr = new String[keys.size()];
      int i = 0;
      for (String key : keys) {
        arr[i++] = key;
      }
      outState.putStringArray(STATE_KEY_NEW_ATTACHMENT_REQUEST_CACHE_KEYS, arr);
    }

    if (null != attachments && attachments.size() > 0) {
      outState.putString(STATE_KEY_NEW_MSG_ATTACHMENTS, (new Gson()).toJson(attachments));
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    spiceMgr.start(getActivity());

    // Keys already in the map are skipped, so restarting the same instance does not register a
    // second listener.
    if (null != attKeys) {
      if (null == attReqListeners) {
        attReqListeners = new HashMap<>();
      }

      for (String key : attKeys) {
        if (!attReqListeners.containsKey(key)) {
          PendingRequestListener<AttachmentsList> listener = new AttachmentRequestListener(key);
          attReqListeners.put(key, listener);
          // If the request is no longer pending, RoboSpice calls onRequestNotFound, which falls
          // back to the cache.
          spiceMgr.addListenerIfPending(AttachmentsList.class, key, listener);
        }
      }
      // Cleared so a later onStart does not re-attach the same keys again.
      attKeys = null;
    }
  }

  @Override
  public void onStop() {
    spiceMgr.shouldStop();
    super.onStop();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.menu_fragment_message_composer, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    if (R.id.action_add_attachment == item.getItemId()) {
      AddAttachmentDialog attachDlg = new AddAttachmentDialog();
      // Shown through the child fragment manager so the dialog belongs to this fragment.
      attachDlg.show(getChildFragmentManager(), "addAttachDlg");

      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  public void addImageAttachment(Uri uri) {
    if (null == uri) {
      throw new IllegalArgumentException("Must upply the URI of the image");
    }

    // The view key also serves as the request cache key and the listener map key. ALWAYS_EXPIRED
    // means cached data is never reused for this call.
    String key = msgComposer.addAttachmentView("image");
    PendingRequestListener<AttachmentsList> listener = new AttachmentRequestListener(key);
    if (null == attReqListeners) {
      attReqListeners = new HashMap<>();
    }
    attReqListeners.put(key, listener);

    spiceMgr.execute(new NewImageAttachmentRequest(getActivity(), uri), key, DurationInMillis.ALWAYS_EXPIRED, listener);
  }

  public void addAudioAttachment(Uri uri, String format, long durationMs) {
    if (null == uri) {
      throw new IllegalArgumentException("Must upply the URI of the audio clip");
    }
    if (null == format) {
      throw new IllegalArgumentException("Must supply the format of the audio clip");
    }
    // A zero or negative duration is rejected.
    if (durationMs <= 0) {
      throw new IllegalArgumentException("Must supply a positive duration");
    }

    Attachment.Info info = new Attachment.Info();
    info.setDurationMs(durationMs);
    info.setFormat(format);
    // The URI path is stored as the file name, and removing the attachment later deletes that
    // file.
    info.setFileName(uri.getPath());

    Attachment att = new Attachment();
    att.setType("audio");
    att.setInfo(info);

    AttachmentsList attList = new AttachmentsList(1);
    attList.add(att);

    if (null == attachments) {
      attachments = new AttachmentsList();
    }
    attachments.addAll(attList);

    // Audio needs no background request, so it is shown at once and gets no listener entry.
    String key = msgComposer.addAttachmentView("audio");
    msgComposer.setAttachments(key, attList);
  }

  public void addVideoAttachment(Uri uri) {
    if (null == uri) {
      throw new IllegalArgumentException("Must upply the URI of the video");
    }

    String key = msgComposer.addAttachmentView("video");
    PendingRequestListener<AttachmentsList> listener = new AttachmentRequestListener(key);
    if (null == attReqListeners) {
      attReqListeners = new HashMap<>();
    }
    attReqListeners.put(key, listener);

    spiceMgr.execute(new NewVideoAttachmentRequest(getActivity(), uri), key, DurationInMillis.ALWAYS_EXPIRED, listener);
  }

  public void addGalleryAttachment(Uri uri) {
    if (null == uri) {
      throw new IllegalArgumentException("Must upply the URI of the photo");
    }

    String scheme = uri.getScheme();
    String mimeType = null;
    // A content URI asks the ContentResolver for the type, and a file URI guesses it from the
    // extension. Any other scheme leaves mimeType null, which matches neither prefix and shows the
    // error toast.
    if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, scheme)) {
      mimeType = getActivity().getContentResolver().getType(uri);
    } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, scheme)) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      if (null != extension) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        mimeType = mime.getMimeTypeFromExtension(extension);
      }
    }

    if (StringUtils.startsWithIgnoreCase(mimeType, "image/")) {
      addImageAttachment(uri);
    } else if (StringUtils.startsWithIgnoreCase(mimeType, "video/")) {
      addVideoAttachment(uri);
    } else {
      TokKnoxLog.e(TAG, "Unsupported MIME type %s of URI %s!", mimeType, uri);
      Toast.makeText(getActivity(),
          getString(R.string.error_msg_unsupported_message_attachment),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One listener per view key. It feeds the result into attachments and the matching view, then
   * drops the cached copy.
   */
  private class AttachmentRequestListener implements PendingRequestListener<AttachmentsList> {
    private String key;

    public AttachmentRequestListener(String key) {
      this.key = key;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
      // spiceException may be null when this is reached from onRequestSuccess. The attachment view
      // is removed either way.
      attReqListeners.remove(key);

      if (null != spiceException) {
        spiceException.printStackTrace();
      }
      msgComposer.removeAttachmentView(key);

      ProgressUtils.showErrorToast(getActivity(), spiceException,
          R.string.error_msg_new_message_attachment);
    }

    @Override
    public void onRequestSuccess(AttachmentsList attList) {
      // A null result, as when the cache held nothing for this key, is handled as a failure.
      if (null != attList) {
        attReqListeners.remove(key);

        if (null == attachments) {
          attachments = new AttachmentsList();
        }
        attachments.addAll(attList);
        msgComposer.setAttachments(key, attList);
      } else {
        TokKnoxLog.w(TAG, "Cache key %s found but result not found. Treat as error.", key);
        onRequestFailure(null);
      }
      // Runs in both branches, so a key restored later cannot pick up a stale cached result.
      clearCache();
    }

    @Override
    public void onRequestNotFound() {
      // When no pending request exists, for example it finished while the fragment was stopped,
      // the cached result is read regardless of age. That result is delivered back to this
      // listener's success or failure callbacks.
      spiceMgr.getFromCache(AttachmentsList.class, key, DurationInMillis.ALWAYS_RETURNED, this);
    }

    private void clearCache() {
      Future<?> future = spiceMgr.removeDataFromCache(AttachmentsList.class, key);
      try {
        // Waits at most one second for the removal; timeouts and errors are only printed.
        future.get(1, TimeUnit.SECONDS);
      } catch (Exception err) {
        err.printStackTrace();
      }
    }
  }
}
