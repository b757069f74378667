package com.valrenex.gps.messaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the messages of a conversation as chat bubbles: mine on the right, the others' on the left
 * with the sender's name. A bubble holds the text parts, a preview for each media part (a
 * thumbnail part is the preview of the part that follows it) and, for a poll, its options with
 * their vote counts and the poll actions.
 */
public class ChatMessagesAdapter extends BaseAdapter {

    public interface OnPreviewClickedListener {
        void onPreviewClicked(View v, PreviewInfo previewInfo);
    }

    public interface OnPollActionListener {
        void onVote(@NonNull Message message, @NonNull Poll poll);

        void onEnd(@NonNull Message message, @NonNull Poll poll);

        void onDelete(@NonNull Message message, @NonNull Poll poll);

        void onDisplayOptionImage(@NonNull String previewFileName, @NonNull String imageFileName);
    }

    /**
     * The media part a clicked preview stands for.
     */
    public static class PreviewInfo {
        public String mediaFileName;
        public String mediaType;

        PreviewInfo(String mediaFileName, String mediaType) {
            this.mediaFileName = mediaFileName;
            this.mediaType = mediaType;
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final DisplayImageOptions previewOptions;
    private List<Message> messages;
    private Map<String, String> userNames;
    private final Set<String> downloading = new HashSet<>();
    private OnPreviewClickedListener previewClickedListener;
    private OnPollActionListener pollActionListener;

    public ChatMessagesAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.previewOptions = ThumbnailUtils.getDefaultOptions().build();
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public void setUserNames(Map<String, String> userNames) {
        this.userNames = userNames;
        notifyDataSetChanged();
    }

    public void setDownloading(String attachmentName, boolean isDownloading) {
        if (isDownloading) {
            downloading.add(attachmentName);
        } else {
            downloading.remove(attachmentName);
        }
        notifyDataSetChanged();
    }

    /**
     * The times shown are relative to now, so they are redrawn as time passes.
     */
    public void notifyTimeChanged() {
        notifyDataSetChanged();
    }

    public void notifyMessageUpdated(int index) {
        notifyDataSetChanged();
    }

    public void notifyMessageDeleted(int index) {
        notifyDataSetChanged();
    }

    public void setOnPreviewClickedListener(OnPreviewClickedListener listener) {
        this.previewClickedListener = listener;
    }

    public void setOnPollActionListener(OnPollActionListener listener) {
        this.pollActionListener = listener;
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_chat_message, parent, false);
        final Message msg = getItem(position);
        Session session = Session.getCurrent();
        boolean mine = session != null && StringUtils.equals(session.getUserId(), msg.getSenderId());

        LinearLayout bubble = (LinearLayout) view.findViewById(R.id.bubble);
        ((LinearLayout) view).setGravity(mine ? android.view.Gravity.END : android.view.Gravity.START);
        bubble.setBackgroundResource(mine ? R.drawable.chat_bubble_mine : R.drawable.chat_bubble_other);

        TextView senderName = (TextView) view.findViewById(R.id.senderName);
        String name = userNames != null ? userNames.get(msg.getSenderId()) : null;
        senderName.setVisibility(mine ? View.GONE : View.VISIBLE);
        senderName.setText(name != null ? name : context.getString(R.string.chat_unknown_sender));

        ((TextView) view.findViewById(R.id.time)).setText(DateUtils.getRelativeTimeSpanString(
                msg.getCreationTime().getMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

        final Poll poll = msg.getPoll();
        LinearLayout parts = (LinearLayout) view.findViewById(R.id.partsPanel);
        parts.removeAllViews();
        View pollPanel = view.findViewById(R.id.pollPanel);
        if (poll == null) {
            pollPanel.setVisibility(View.GONE);
            bindParts(parts, msg.getAttachments());
        } else {
            pollPanel.setVisibility(View.VISIBLE);
            bindPoll(view, msg, poll, mine);
        }

        return view;
    }

    private void bindParts(LinearLayout parts, List<Attachment> attachments) {
        Attachment preview = null;
        for (Attachment att : attachments) {
            String type = att.getType();
            if (StringUtils.equalsIgnoreCase("text", type)) {
                TextView text = (TextView) inflater.inflate(R.layout.list_item_chat_text_part, parts, false);
                text.setText(att.getText());
                parts.addView(text);
            } else if (StringUtils.equalsIgnoreCase("thumbnail", type)) {
                preview = att;
            } else {
                String mediaName = att.getInfo() != null ? att.getInfo().getFileName() : null;
                final PreviewInfo info = new PreviewInfo(mediaName, type);
                View partView;
                if (preview != null || StringUtils.equalsIgnoreCase("image", type)) {
                    ImageView image = (ImageView) inflater.inflate(R.layout.list_item_chat_media_part, parts, false);
                    Attachment shown = preview != null ? preview : att;
                    String previewName = shown.getInfo() != null ? shown.getInfo().getFileName() : null;
                    // A message still being sent shows its local files (absolute paths)
                    if (StringUtils.startsWith(previewName, "/")) {
                        ThumbnailUtils.loadLocalImage(context, previewName, image, previewOptions, null);
                    } else if (StringUtils.isNotBlank(previewName)) {
                        ThumbnailUtils.loadPreview(context, previewName, image, previewOptions, null);
                    }
                    partView = image;
                } else {
                    TextView label = (TextView) inflater.inflate(R.layout.list_item_chat_text_part, parts, false);
                    label.setText(context.getString(R.string.chat_open_media_format, type));
                    partView = label;
                }
                partView.setContentDescription(type);
                partView.setAlpha(downloading.contains(mediaName) ? 0.5f : 1f);
                partView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (previewClickedListener != null) {
                            previewClickedListener.onPreviewClicked(v, info);
                        }
                    }
                });
                parts.addView(partView);
                preview = null;
            }
        }
    }

    private void bindPoll(View view, final Message msg, final Poll poll, boolean mine) {
        ((TextView) view.findViewById(R.id.pollQuestion)).setText(StringUtils.isNotBlank(poll.getQuestion())
                ? poll.getQuestion() : context.getString(R.string.untitled_poll));
        TextView status = (TextView) view.findViewById(R.id.pollStatus);
        status.setVisibility(poll.isEnded() ? View.VISIBLE : View.GONE);

        LinearLayout options = (LinearLayout) view.findViewById(R.id.pollOptions);
        options.removeAllViews();
        List<Attachment> parts = msg.getAttachments();
        for (PollOption option : poll.getOptions()) {
            View row = inflater.inflate(R.layout.list_item_poll_option, options, false);
            ((TextView) row.findViewById(R.id.optionText)).setText(context.getString(R.string.poll_option_votes_format,
                    option.getText(), option.getVotedUserIds().size()));
            ImageView image = (ImageView) row.findViewById(R.id.optionImage);
            final String previewName = partFileName(parts, option.getThumbnailAttachmentIndex());
            final String imageName = partFileName(parts, option.getImageAttachmentIndex());
            if (previewName != null || imageName != null) {
                image.setVisibility(View.VISIBLE);
                ThumbnailUtils.loadPreview(context, previewName != null ? previewName : imageName, image, previewOptions, null);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pollActionListener != null) {
                            pollActionListener.onDisplayOptionImage(previewName != null ? previewName : imageName,
                                    imageName != null ? imageName : previewName);
                        }
                    }
                });
            } else {
                image.setVisibility(View.GONE);
            }
            options.addView(row);
        }

        View voteBtn = view.findViewById(R.id.voteBtn);
        View endBtn = view.findViewById(R.id.endPollBtn);
        View deleteBtn = view.findViewById(R.id.deletePollBtn);
        voteBtn.setVisibility(poll.isEnded() ? View.GONE : View.VISIBLE);
        // Only the poll's creator may end or delete it
        endBtn.setVisibility(mine && !poll.isEnded() ? View.VISIBLE : View.GONE);
        deleteBtn.setVisibility(mine ? View.VISIBLE : View.GONE);
        voteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pollActionListener != null) {
                    pollActionListener.onVote(msg, poll);
                }
            }
        });
        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pollActionListener != null) {
                    pollActionListener.onEnd(msg, poll);
                }
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pollActionListener != null) {
                    pollActionListener.onDelete(msg, poll);
                }
            }
        });
    }

    private static String partFileName(List<Attachment> parts, int index) {
        if (index < 0 || index >= parts.size() || parts.get(index).getInfo() == null) {
            return null;
        }
        return StringUtils.trimToNull(parts.get(index).getInfo().getFileName());
    }
}
