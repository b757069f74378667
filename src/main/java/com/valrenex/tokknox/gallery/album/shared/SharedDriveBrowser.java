package com.valrenex.tokknox.gallery.album.shared;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.model.MessagesSource;
import com.valrenex.tokknox.messaging.robospice.SpiceMessagesSource;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.Tree.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Browses the items posted to one or more groups as a drive: lists the folders and files of the
 * current folder, rebuilt whenever a group's messages arrive. Made with {@link Builder}.
 */
public class SharedDriveBrowser extends BaseAdapter {
    private static final int HISTORY_SIZE = 500;

    private final Context context;
    private final Builder setup;
    private final SpiceMessagesSource messagesSource = new SpiceMessagesSource();
    private final Map<String, MessagesList> groupMessages = new LinkedHashMap<>();
    private Node<DriveItem> currentFolder = new DriveContent().getRoot();
    private List<Node<DriveItem>> entries = new ArrayList<>();

    private final MessagesSource.MessagesSourceListener listener = new MessagesSource.SimpleMessagesSourceListener() {
        @Override
        public void onGroupMessagesListLoaded(MessagesSource source, String groupId, MessagesList messages) {
            if (groupMessages.containsKey(groupId)) {
                groupMessages.put(groupId, messages);
                rebuild();
            }
        }
    };

    /**
     * Sets up a browser: the groups it shows, which of their items, and whether the user may add.
     */
    public static class Builder {
        private final Context context;
        private final List<String> groupIds = new ArrayList<>();
        private String mediaType;
        private String creatorId;
        private boolean createFoldersLocally;
        private boolean readOnly;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder addGroup(@NonNull String groupId) {
            groupIds.add(groupId);
            return this;
        }

        /**
         * Only items of this attachment type ("image", "video", ...); null for all.
         */
        public Builder setMediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Only items posted by this user; null for all.
         */
        public Builder setCreatorId(String creatorId) {
            this.creatorId = creatorId;
            return this;
        }

        /**
         * Keeps the folders named by the items' messages; without it all items are at the root.
         */
        public Builder setCreateFoldersLocally(boolean createFoldersLocally) {
            this.createFoldersLocally = createFoldersLocally;
            return this;
        }

        public Builder setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public SharedDriveBrowser build() {
            return new SharedDriveBrowser(this);
        }
    }

    private SharedDriveBrowser(Builder setup) {
        this.context = setup.context;
        this.setup = setup;
        for (String groupId : setup.groupIds) {
            groupMessages.put(groupId, new MessagesList());
        }
    }

    public boolean isReadOnly() {
        return setup.readOnly;
    }

    public String getMediaType() {
        return setup.mediaType;
    }

    public void start() {
        messagesSource.addListener(listener);
        messagesSource.start(context.getApplicationContext());
        for (String groupId : groupMessages.keySet()) {
            messagesSource.loadGroupMessagesList(groupId, 0, HISTORY_SIZE);
        }
    }

    public void stop() {
        messagesSource.stop();
        messagesSource.removeListener(listener);
    }

    private void rebuild() {
        List<Message> all = new ArrayList<>();
        for (MessagesList messages : groupMessages.values()) {
            all.addAll(messages);
        }
        Collections.sort(all, Message.CREATION_TIME_COMPARATOR_REVERSE);
        DriveContent content = DriveUtils.buildContent(all, setup.createFoldersLocally, setup.mediaType, setup.creatorId);
        // Stays in the folder being shown
        setCurrentFolder(content.buildFolder(DriveUtils.getFullPath(currentFolder), null));
    }

    public void setCurrentFolder(Node<DriveItem> folder) {
        currentFolder = folder;
        entries = new ArrayList<>(folder.getChildren());
        notifyDataSetChanged();
    }

    /**
     * Shows the parent folder; false at the root.
     */
    public boolean goUp() {
        if (currentFolder.getParent() == null) {
            return false;
        }
        setCurrentFolder(currentFolder.getParent());
        return true;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Node<DriveItem> getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_drive_item, parent, false);
        DriveItem item = getItem(position).getData();
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (item.getThumbnail() != null) {
            ThumbnailUtils.loadPreview(context, item.getThumbnail(), icon, null);
        } else {
            icon.setImageResource(item.isFolder() ? R.drawable.ic_drive_folder : R.drawable.ic_drive_file);
        }
        ((TextView) view.findViewById(R.id.name)).setText(item.getName());
        return view;
    }
}
