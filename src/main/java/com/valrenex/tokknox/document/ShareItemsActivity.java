/*
 * Sends shared URIs as messages through a SpiceManager, one at a time, each only after the
 * previous one succeeds. onCreate reads the recipient and the items from the intent. onStart
 * either loads the recipient's group messages to offer a folder dialog, or starts sharing.
 * nextItem (-1 before sharing) and folderPath (set by the dialog) keep onStart from repeating work
 * when the activity returns to the foreground. Any failure to import or send an item dismisses the
 * progress dialog, shows an error toast and finishes without setting a result.
 */
package com.valrenex.tokknox.document;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.document.content.AudioImporter;
import com.valrenex.tokknox.document.content.ContentImporter;
import com.valrenex.tokknox.document.content.ContentType;
import com.valrenex.tokknox.document.content.DocumentImporter;
import com.valrenex.tokknox.document.content.ImageImporter;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.model.MessagesSource;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.SpiceMessagesSource;
import com.valrenex.tokknox.messaging.robospice.request.NewMessageRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Posts the shared items (EXTRA_STREAM) to the recipient, one message per item, and finishes with
 * RESULT_OK once all are sent. Method 2 (documents) first asks for the drive folder, which each
 * message carries as its text.
 */
public class ShareItemsActivity extends TokKnoxActivity implements ChooseFolderDialog.OnFolderChosenListener {
    private static final String TAG = "ShareItemsActivity";
    private static final int METHOD_DOCUMENTS = 2;
    /**
     * The size passed to loadGroupMessagesList when the recipient's messages are loaded to build
     * the folder tree for the dialog.
     */
    private static final int DRIVE_HISTORY_SIZE = 500;
    private static final String DIALOG_TAG_CHOOSE_FOLDER = "ChooseFolderDlg";

    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    private SpiceMessagesSource messagesSource = new SpiceMessagesSource();
    private MessagesSource.MessagesSourceListener messagesSourceListener;

    private String recipientId;
    private boolean recipientIsGroup;
    private List<Uri> items;
    /**
     * -1 means sharing has not started. Otherwise it is the index of the next item to send, which
     * stops onStart from starting again.
     */
    private int nextItem = -1;
    /**
     * Null until the folder dialog returns. Once set, every message starts with a text attachment
     * holding it.
     */
    private String folderPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        recipientId = intent.getStringExtra("Extras.recipientId");
        // A missing flag defaults to true, so the ID is then treated as a group ID.
        recipientIsGroup = intent.getBooleanExtra("Extras.recipientIsGroup", true);
        // A missing extra becomes an empty list. Sharing then reaches the end check at once and
        // finishes with RESULT_OK.
        items = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (items == null) {
            items = new ArrayList<>();
        }

        messagesSourceListener = new MessagesSource.SimpleMessagesSourceListener() {
            @Override
            public void onGroupMessagesListLoaded(MessagesSource source, String groupId, MessagesList messages) {
                // The folders are those of the documents already in the drive
                if (getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_CHOOSE_FOLDER) == null) {
                    // The tag check stops a second dialog from being shown when the list loads
                    // again after a later onStart.
                    ChooseFolderDialog.newInstance(R.string.gallery_documents,
                            DriveUtils.buildContent(messages, true, null, null), "/")
                            .show(getSupportFragmentManager(), DIALOG_TAG_CHOOSE_FOLDER);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The manager is started before any path that can reach startSharing, which executes
        // requests on it.
        spiceMgr.start(this);
        messagesSource.addListener(messagesSourceListener);
        messagesSource.start(getApplicationContext());
        // Documents wait for a chosen folder. Once folderPath is set, or once nextItem is 0 or
        // more for other methods, a later onStart starts nothing new.
        if (METHOD_DOCUMENTS == getIntent().getIntExtra("Extras.method", 0) && null == folderPath) {
            messagesSource.loadGroupMessagesList(recipientId, 0, DRIVE_HISTORY_SIZE);
        } else if (nextItem < 0) {
            startSharing();
        }
    }

    @Override
    protected void onStop() {
        // Undoes the setup from onStart, so the listener is not called while the activity is
        // stopped.
        messagesSource.stop();
        messagesSource.removeListener(messagesSourceListener);
        spiceMgr.shouldStop();

        super.onStop();
    }

    @Override
    public void onFolderChosen(ChooseFolderDialog source, String folderFullPath) {
        // Stored before sharing starts so that importItem adds it to every message.
        folderPath = folderFullPath;
        startSharing();
    }

    private void startSharing() {
        // Marking sharing as started before the first send stops onStart from starting it again.
        nextItem = 0;
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_share_items);
        shareNextItem();
    }

    private void shareNextItem() {
        // Reached after the last successful send, or at once when there are no items. RESULT_OK is
        // set only here.
        if (nextItem >= items.size()) {
            ProgressUtils.dismissProgressDialog(this);
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        // Post-increment: item 0 is taken and nextItem becomes 1 before the request runs, so the
        // success callback moves straight on to the next item.
        Uri item = items.get(nextItem++);
        List<Attachment> attachments;
        try {
            attachments = importItem(item);
        } catch (IOException e) {
            TokKnoxLog.e(TAG, "Failed to read shared item %s: %s", item, e);
            attachments = null;
        }
        // An IOException or an unsupported URI stops the whole share. Items already sent stay
        // sent.
        if (attachments == null) {
            onSharingFailed(null);
            return;
        }

        // The same attachments go to either the group endpoint or the user endpoint, chosen by
        // recipientIsGroup.
        NewMessageRequest request = recipientIsGroup
                ? NewMessageRequest.newMessageToGroup(recipientId, attachments)
                : NewMessageRequest.newMessageToUser(recipientId, attachments);
        // Sends are strictly sequential: the next item starts only from onRequestSuccess.
        spiceMgr.execute(request, new RequestListener<Message>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                onSharingFailed(spiceException);
            }

            @Override
            public void onRequestSuccess(Message message) {
                shareNextItem();
            }
        });
    }

    /**
     * e is null when the item could not be imported, as opposed to a send that failed.
     */
    private void onSharingFailed(SpiceException e) {
        ProgressUtils.dismissProgressDialog(this);
        ProgressUtils.showErrorToast(this, e, R.string.error_msg_share_items);
        finish();
    }

    /**
     * The message parts of one item: the folder text (documents only), the preview of an image,
     * and the item itself, copied to a temporary file that is removed once uploaded. Null when its
     * importer does not support the URI.
     */
    private List<Attachment> importItem(Uri uri) throws IOException {
        // Compared without regard to case. Anything other than image or audio goes through
        // DocumentImporter, and video only gets its own type label.
        String contentType = ContentType.get(this, uri);
        ContentImporter importer;
        String type;
        if (StringUtils.equalsIgnoreCase("image", contentType)) {
            importer = new ImageImporter(this);
            type = "image";
        } else if (StringUtils.equalsIgnoreCase("audio", contentType)) {
            importer = new AudioImporter(this);
            type = "audio";
        } else {
            importer = new DocumentImporter(this);
            type = StringUtils.equalsIgnoreCase("video", contentType) ? "video" : "document";
        }

        // Null means the importer does not handle this URI.
        Attachment.Info[] infos = importer.importFrom(uri);
        if (infos == null) {
            return null;
        }

        // The item comes last; images put their preview (possibly null) first
        Attachment.Info info = infos[infos.length - 1];
        // The copy keeps the importer's file name, or the URI's last path segment when that name
        // is blank; a blank name with a URI ending in /photo.jpg gives photo.jpg.
        String copy = copyToTemporaryFile(uri, StringUtils.defaultIfBlank(info.getFileName(), uri.getLastPathSegment()));
        // From here on the item's info names the absolute path of the copy instead of its original
        // name.
        info.setFileName(copy);
        info.setCleanupRequired(true);

        AttachmentsList attachments = new AttachmentsList();
        // The folder text is added first, so it is the first attachment of the message.
        if (null != folderPath) {
            Attachment text = new Attachment();
            text.setType("text");
            text.setText(folderPath);
            attachments.add(text);
        }
        // Only a result with more than one entry can carry a preview, and a null first entry means
        // there is none. Example: an image giving [preview, image] produces text (if a folder is
        // set), thumbnail, image.
        if (infos.length > 1 && null != infos[0]) {
            // A preview without a file of its own is the image itself
            if (null == infos[0].getFileName()) {
                infos[0].setFileName(copy);
            }
            attachments.add(createAttachment("thumbnail", infos[0]));
        }
        attachments.add(createAttachment(type, info));
        return attachments;
    }

    /**
     * The info is attached as given, not copied, so later changes to it show in the attachment.
     */
    private static Attachment createAttachment(String type, Attachment.Info info) {
        Attachment att = new Attachment();
        att.setType(type);
        att.setInfo(info);
        return att;
    }

    private String copyToTemporaryFile(Uri uri, String fileName) throws IOException {
        // A null directory becomes an IOException, which shareNextItem reports as a failed item.
        File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(this);
        if (tempDir == null) {
            throw new IOException("Unable to access temporary files directory");
        }
        // An existing file of the same name is overwritten, because FileOutputStream truncates it.
        File copy = new File(tempDir, fileName);
        InputStream ins = null;
        OutputStream os = null;
        try {
            ins = getContentResolver().openInputStream(uri);
            os = new FileOutputStream(copy);
            IOUtils.copy(ins, os);
        } finally {
            // Both streams are closed on every path, including when the output fails to open after
            // the input has opened.
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(os);
        }
        return copy.getAbsolutePath();
    }
}
