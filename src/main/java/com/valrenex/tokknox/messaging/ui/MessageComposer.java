package com.valrenex.tokknox.messaging.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;

import org.apache.commons.lang3.StringUtils;

/**
 * The bar where a new message is written: a row of attachment views above a text field and a send
 * button. Each attachment view has a key, returned when it is added, and shows the preview of the
 * attachments set on it; tapping it removes it.
 */
public class MessageComposer extends LinearLayout {

    public interface OnAttachmentRemovedListener {
        void onAttachmentRemoved(MessageComposer bar, AttachmentsList attList);
    }

    private static int nextKey;

    private EditText messageText;
    private View sendButton;
    private LinearLayout attachmentsPanel;
    private OnAttachmentRemovedListener attachmentRemovedListener;

    public MessageComposer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_message_composer, this, true);
        messageText = (EditText) findViewById(R.id.messageText);
        sendButton = findViewById(R.id.sendButton);
        attachmentsPanel = (LinearLayout) findViewById(R.id.attachmentsPanel);
    }

    public void setOnSendButtonClickListener(View.OnClickListener listener) {
        sendButton.setOnClickListener(listener);
    }

    public void setOnAttachmentRemovedListener(OnAttachmentRemovedListener listener) {
        this.attachmentRemovedListener = listener;
    }

    public String getMessageText() {
        return messageText.getText().toString();
    }

    /**
     * Empties the text field and drops every attachment view, without reporting them as removed.
     */
    public void clear() {
        messageText.setText(null);
        attachmentsPanel.removeAllViews();
        attachmentsPanel.setVisibility(GONE);
    }

    /**
     * Adds an empty attachment view for an attachment of the given type being prepared, and
     * returns its key.
     */
    public String addAttachmentView(String type) {
        String key = String.format("NewMessageAttachment_%d_%d", System.currentTimeMillis(), ++nextKey);
        addView(key, type);
        return key;
    }

    private View addView(final String key, String type) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_message_composer_attachment,
                attachmentsPanel, false);
        view.setTag(key);
        ((TextView) view.findViewById(R.id.attachmentType)).setText(type);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsPanel.removeView(view);
                if (attachmentsPanel.getChildCount() == 0) {
                    attachmentsPanel.setVisibility(GONE);
                }
                AttachmentsList attList = (AttachmentsList) view.getTag(R.id.attachmentType);
                if (attachmentRemovedListener != null && attList != null) {
                    attachmentRemovedListener.onAttachmentRemoved(MessageComposer.this, attList);
                }
            }
        });
        attachmentsPanel.addView(view);
        attachmentsPanel.setVisibility(VISIBLE);
        return view;
    }

    public void setAttachments(int index, AttachmentsList attList) {
        showAttachments(attachmentsPanel.getChildAt(index), attList);
    }

    /**
     * A key with no view, as after the composer was recreated while the attachment was prepared,
     * gets a new view.
     */
    public void setAttachments(String key, AttachmentsList attList) {
        View view = attachmentsPanel.findViewWithTag(key);
        if (view == null) {
            String type = null;
            for (Attachment att : attList) {
                if (!StringUtils.equalsIgnoreCase("thumbnail", att.getType())) {
                    type = att.getType();
                }
            }
            view = addView(key, type);
        }
        showAttachments(view, attList);
    }

    private void showAttachments(View view, AttachmentsList attList) {
        view.setTag(R.id.attachmentType, attList);
        // The first attachment with a local image is the preview: a thumbnail, or the image itself
        for (Attachment att : attList) {
            String type = att.getType();
            if ((StringUtils.equalsIgnoreCase("thumbnail", type) || StringUtils.equalsIgnoreCase("image", type))
                    && att.getInfo() != null && att.getInfo().getFileName() != null) {
                ((ImageView) view.findViewById(R.id.attachmentPreview))
                        .setImageBitmap(BitmapFactory.decodeFile(att.getInfo().getFileName()));
                break;
            }
        }
    }

    public void removeAttachmentView(String key) {
        View view = attachmentsPanel.findViewWithTag(key);
        if (view != null) {
            attachmentsPanel.removeView(view);
        }
        if (attachmentsPanel.getChildCount() == 0) {
            attachmentsPanel.setVisibility(GONE);
        }
    }
}
