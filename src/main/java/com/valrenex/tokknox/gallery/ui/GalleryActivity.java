package com.valrenex.tokknox.gallery.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.users.model.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the albums of the session's organization: photos and videos of its video group, the
 * documents of its documents group, and the user's own collection. The app decides how each opens.
 */
public abstract class GalleryActivity extends TokKnoxActivity {

    /**
     * Each row's album, in row order: media type filter, group id (null for my collection) and
     * whether folders are kept.
     */
    private final List<String[]> albums = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        setUpAppBar(R.id.appBar);

        ArrayAdapter<CharSequence> entries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        Session session = Session.getCurrent();
        String videoGroupId = session != null ? session.getVideoGroupId() : null;
        String docsGroupId = session != null ? session.getDocumentGroupId() : null;
        if (StringUtils.isNotBlank(videoGroupId)) {
            entries.add(getString(R.string.gallery_photos));
            albums.add(new String[]{"image", videoGroupId, null});
            entries.add(getString(R.string.gallery_videos));
            albums.add(new String[]{"video", videoGroupId, null});
        }
        if (StringUtils.isNotBlank(docsGroupId)) {
            entries.add(getString(R.string.gallery_documents));
            albums.add(new String[]{null, docsGroupId, "folders"});
        }
        entries.add(getString(R.string.gallery_my_collection));
        albums.add(new String[]{null, null, null});

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(entries);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] album = albums.get(position);
                if (null == album[1]) {
                    startMyCollectionActivity(album[0]);
                } else {
                    startSharedAlbumActivity(album[0], album[1], null != album[2]);
                }
            }
        });
    }

    /**
     * Opens the user's own items; mediaTypeFilter ("image", "video", ...) may be null for all.
     */
    protected abstract void startMyCollectionActivity(String mediaTypeFilter);

    /**
     * Opens the drive of the group; createFoldersLocally keeps the folders its items were put in.
     */
    protected abstract void startSharedAlbumActivity(String mediaTypeFilter, @NonNull String groupId, boolean createFoldersLocally);
}
