package com.valrenex.tokknox.gallery.album.collection;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.gallery.album.shared.SharedAlbumActivity;
import com.valrenex.tokknox.gallery.album.shared.SharedDriveBrowser;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * The items the user has posted to the video and documents groups, optionally of one media type
 * (arg_media_type). The user may add items only when IntentKey.allowSharing is set.
 */
public class MyCollectionActivity extends SharedAlbumActivity {

    @Override
    protected void buildSharedDrive(@NonNull SharedDriveBrowser.Builder builder) {
        Session session = Session.getCurrent();
        for (String groupId : new String[]{session.getVideoGroupId(), session.getDocumentGroupId()}) {
            if (StringUtils.isNotBlank(groupId)) {
                builder.addGroup(groupId);
            }
        }
        builder.setCreatorId(session.getUserId())
                .setMediaType(getIntent().getStringExtra("arg_media_type"))
                .setReadOnly(!getIntent().getBooleanExtra("IntentKey.allowSharing", false));
    }
}
