/*
 * Extends the gallery screen by loading admin lists for the session's video and documents groups,
 * then using them to set permissions on the activities it opens. onStart registers a listener and
 * requests each non-blank group whose list is still null. The callbacks store the lists, or show
 * an error and leave them null. startMyCollectionActivity allows sharing only for an admin of both
 * groups. startSharedAlbumActivity marks an album read-only for a non-admin of the matching group.
 */
package com.valrenex.campustouch.pkp.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.gallery.album.collection.MyCollectionActivity;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GalleryActivity extends com.valrenex.tokknox.gallery.ui.GalleryActivity {
	
	private String videoGroupId;
	/**
	 * Null until the group loads, and set back to null when it is not found. This differs from an
	 * empty list, which means a loaded group with no admins.
	 */
	private List<String> videoGroupAdminIds;
	private String docsGroupId;
	private List<String> docsGroupAdminIds;
	private SpiceUsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		videoGroupId = Session.getCurrent().getVideoGroupId();
		docsGroupId = Session.getCurrent().getDocumentGroupId();
		usersSource = new SpiceUsersSource(GalleryActivity.this);
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
			@Override
			public void onGroupLoaded( UsersSource usersSource, Group group ) {
				final String groupId = group.getId();
				if (StringUtils.equals(groupId, videoGroupId)) {
					videoGroupAdminIds = group.getAdminIds();
				} else if ( StringUtils.equals(groupId, docsGroupId)) {
					docsGroupAdminIds = group.getAdminIds();
				}
			}

			@Override
			public void onGroupNotFound( UsersSource usersSource, String groupId ) {
				if (StringUtils.equals(groupId, videoGroupId)) {
					// Leaving the list null makes the next onStart request this group again.
					videoGroupAdminIds = null;
					ProgressUtils.showError(GalleryActivity.this, R.string.activity_gallery_load_video_group_error);
				} else if (StringUtils.equals(groupId, docsGroupId)) {
					docsGroupAdminIds = null;
					ProgressUtils.showError(GalleryActivity.this, R.string.activity_gallery_load_doc_group_error);
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();

		usersSource.addListener(usersSourceListener);
		usersSource.start();

		// A list kept from an earlier start is reused rather than reloaded.
		if (StringUtils.isNotBlank(videoGroupId) && null == videoGroupAdminIds) {
			usersSource.loadGroup(videoGroupId, false);
		}

		if (StringUtils.isNotBlank(docsGroupId) && null == docsGroupAdminIds) {
			usersSource.loadGroup(docsGroupId, false);
		}
	}

	@Override
	protected void onStop() {
		usersSource.stop();
		usersSource.removeListener(usersSourceListener);

		super.onStop();
	}

	@Override
	protected void startMyCollectionActivity( String mediaTypeFilter ) {
		Intent intent = new Intent( GalleryActivity.this, MyCollectionActivity.class );
		if (null != mediaTypeFilter ) {
			intent.putExtra( "arg_media_type", mediaTypeFilter);
		}

		Session session = Session.getCurrent();
		// Both groups must be loaded, non-empty and include the user. Example: the user is an
		// admin in the video group, but the docs list is null or empty, so the result is false.
		boolean allowSharing = null != videoGroupAdminIds && !videoGroupAdminIds.isEmpty() && videoGroupAdminIds.contains(session.getUserId())
			&& null != docsGroupAdminIds && !docsGroupAdminIds.isEmpty() && docsGroupAdminIds.contains(session.getUserId());
		intent.putExtra("IntentKey.allowSharing", allowSharing);

		startActivity(intent);
	}

	@Override
	protected void startSharedAlbumActivity( String mediaTypeFilter, @NonNull String groupId, boolean createFoldersLocally ) {
		Intent i = new Intent( this, SharedAlbumActivity.class )
				.putExtra("IntentKey.videoGroupId", groupId)
				.putExtra( "IntentKey.createFoldersLocally", createFoldersLocally );
		if (null != mediaTypeFilter) {
			i.putExtra("arg_media_type", mediaTypeFilter);
		}

		// When groupId matches neither session group, or that group's list is unknown, the extra
		// is left unset. SharedAlbumActivity then falls back to its default of true, which is
		// read-only.
		if ( StringUtils.equals(groupId, videoGroupId) && null != videoGroupAdminIds ) {
			boolean readOnly = videoGroupAdminIds.isEmpty() || !videoGroupAdminIds.contains(Session.getCurrent().getUserId());
			i.putExtra(SharedAlbumActivity.INTENT_KEY_READ_ONLY, readOnly);
		} else if ( StringUtils.equals(groupId, docsGroupId) && null != docsGroupAdminIds ) {
			boolean readOnly = docsGroupAdminIds.isEmpty() || !docsGroupAdminIds.contains(Session.getCurrent().getUserId());
			i.putExtra(SharedAlbumActivity.INTENT_KEY_READ_ONLY, readOnly);
		}

		startActivity(i);
	}
}
