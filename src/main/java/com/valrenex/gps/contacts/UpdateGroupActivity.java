/*
 * Lets the user edit an existing group's subject, description, avatar and member set, then sends
 * the changes as one update request. On start it loads the group and then the users through a
 * UsersSource, checking the cache before the network; it keeps only the group's members and fills
 * the form in onDataArrived. A camera or gallery photo is resized by a local spice task, and the
 * result becomes newAvatarUri. Done works out added and removed member IDs as set differences,
 * sends an UpdateGroupRequest, and on success finishes with RESULT_OK. Cache keys saved in the
 * bundle let onStart reattach listeners to requests still pending after the activity is recreated.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.GpsUserFormatter;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.media.robospice.request.ResizePhotoRequest;
import com.valrenex.tokknox.robospice.LocalTaskService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.AvatarSourceDialog;
import com.valrenex.tokknox.ui.NonEmptyEditText;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.robospice.request.UpdateGroupRequest;
import com.valrenex.tokknox.users.utils.UsersComparator;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements SourceSelectionListener so AvatarSourceDialog can hand the user's camera-or-gallery
 * choice to onSourceSelected.
 */
public class UpdateGroupActivity extends TokKnoxActivity implements AvatarSourceDialog.SourceSelectionListener {

	private static final String TAG = "UpdateGroupActivity";

	/* Start activity request code - intent request codes */
	protected static final int ACTIVITY_REQ_TAKE_PHOTO = 0;
	/**
	 * Request codes let onActivityResult tell the camera, gallery and contact-picker results
	 * apart.
	 */
	protected static final int ACTIVITY_REQ_CHOOSE_PHOTO = 1;
	protected static final int ACTIVITY_REQ_EDIT_MEMBERS = 2;

	/**
	 * The group, members and me are stored as Gson JSON strings; the URIs are stored as
	 * parcelables.
	 */
	private static final String STATE_KEY_GROUP = "StateKey.group";
	private static final String STATE_KEY_MEMBERS = "StateKey.members";
	private static final String STATE_KEY_ME = "StateKey.me";
	private static final String STATE_KEY_NEW_AVATAR_URI = "StateKey.newAvatarUri";
	private static final String STATE_KEY_PROCESSING_PHOTO_URI = "StateKey.processingPhotoUri";
	private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
	private static final String STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY = "StateKey.resizePhotoReqCacheKey";
	/**
	 * Holds the deleteOnDone flag of a pending resize listener so the recreated listener keeps the
	 * same cleanup behaviour.
	 */
	private static final String STATE_KEY_DELETE_PROCESSED_PHOTO = "StateKey.delProcessedPhoto";

	/* attributes */
	private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
	/**
	 * spiceMgr runs API requests through UserApiService and localTaskMgr runs on-device photo
	 * resizing; both are started in onStart and stopped in onStop.
	 */
	private SpiceManager localTaskMgr = new SpiceManager(LocalTaskService.class);

	private UsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;
	private PendingRequestListener<ApiResponse> spiceReqListener;
	private ResizePhotoRequestListener resizePhotoListener;

	private String groupId;
	private Group group;
	/**
	 * The current user's entry, matched by session user ID while members load; it is added back
	 * after the contact picker, which is told to exclude the current user.
	 */
	private User me;
	private UsersList members;
	/**
	 * Resized avatar to upload: null shows the server avatar, Uri.EMPTY shows the default
	 * drawable, and any other value is loaded by the image loader.
	 */
	private Uri newAvatarUri;
	/**
	 * Camera output file; it is deleted after resizing when the listener's deleteOnDone is true.
	 */
	private Uri processingPhotoUri;

	/* API request state */
	private String spiceReqCacheKey;
	/**
	 * Each key is non-null only while its request is outstanding, so it serves both as an
	 * in-progress marker and as the handle for reattaching a listener.
	 */
	private String resizePhotoReqCacheKey;

	private Gson gson;

	/* UI properties */
	private ViewSwitcher viewSwitcher;
	private NonEmptyEditText subjectEditText;
	private EditText descriptionEditText;
	private LinearLayout membersContainer;
	private ImageView avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_group);
		setUpAppBar(R.id.appBar);

		Intent intent = getIntent();
		// groupId is needed later by loadGroup and by the server avatar lookup in onDataArrived.
		groupId = intent.getStringExtra("FragArgKeys.GroupId");

		if(null != savedInstanceState) {
			newAvatarUri = savedInstanceState.getParcelable(STATE_KEY_NEW_AVATAR_URI);
			processingPhotoUri = savedInstanceState.getParcelable(STATE_KEY_PROCESSING_PHOTO_URI);

			spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);

			resizePhotoReqCacheKey = savedInstanceState.getString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY);
			// The resize listener is rebuilt only when a resize was pending, so onStart can
			// reattach it with the same delete flag.
			if(resizePhotoReqCacheKey != null) {
				resizePhotoListener = new ResizePhotoRequestListener(
						savedInstanceState.getBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO));
			}

			String json = savedInstanceState.getString(STATE_KEY_GROUP);
			if(null != json) {
				// When group and members are both restored, onStart skips the reload and rebuilds
				// the UI directly.
				group = getGson().fromJson(json, Group.class);
			}
			json = savedInstanceState.getString(STATE_KEY_MEMBERS);
			if(null != json) {
				members = getGson().fromJson(json, UsersList.class);
			}
			json = savedInstanceState.getString(STATE_KEY_ME);
			if(null != json) {
				me = getGson().fromJson(json, User.class);
			}
		}

		viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
		subjectEditText = (NonEmptyEditText) findViewById(R.id.newSubject);
		descriptionEditText = (EditText)findViewById(R.id.newDescription);
		membersContainer = (LinearLayout)findViewById(R.id.memberList);
		avatar = (ImageView)findViewById(R.id.avatar);

		Toolbar avatarToolbar = (Toolbar)findViewById(R.id.avatarToolbar);
		avatarToolbar.inflateMenu(R.menu.menu_avatar_toolbar);
		// Only the edit item is handled; any other item returns false so it passes on.
		avatarToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean processed = false;
				int id = item.getItemId();
				if(R.id.action_edit == id) {
					onEditAvatar();
					processed = true;
				}
				return processed;
			}
		});

		View editMembersBtn = findViewById(R.id.editMembersBtn);
		editMembersBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker class name comes from a string resource; if it cannot be loaded,
				// GpsContactListActivity is used instead.
				String clsName = getString(R.string.appconfig_contacts_list_activity_class);
				Intent intent;
				try {
					intent = new Intent(UpdateGroupActivity.this,
							Class.forName(clsName));
				}
				catch (Exception e) {
					e.printStackTrace();
					intent = new Intent(UpdateGroupActivity.this, GpsContactListActivity.class);
				}
				// Configures the picker for individual contacts only, with selection on, and
				// preselects the current member IDs; the chosen list comes back as JSON in
				// onActivityResult.
				intent.putExtra("FragArgKeys.ContactListShowGroups", false);
				intent.putExtra("FragArgKeys.ContactListEnableSelection", true);
				intent.putExtra("FragArgKeys.ContactListExcludeMyself", true);
				if(null != members && members.size() > 0) {
					ArrayList<String> memberIds = new ArrayList<>(members.size());
					for (User user : members) {
						memberIds.add(user.getUserId());
					}
					intent.putExtra("FragArgKeys.ContactListSelectedContacts", memberIds);
				}
				startActivityForResult(intent, ACTIVITY_REQ_EDIT_MEMBERS);
			}
		});

		usersSource = new SpiceUsersSource(this);
		// 60 * 1000 ms gives one minute of cached user data.
		((SpiceUsersSource) usersSource).setCacheExpiryDuration(60 * 1000); // Cache for 1 minute
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {

			@Override
			public void onUsersLoaded(UsersSource source, UsersList usersList) {
				// Works on a copy so removing non-members leaves the source's list untouched.
				members = new UsersList(usersList);

				/* Only selected as members */
				List<String> memberIds = group.getMemberIds();
				if(null != memberIds && memberIds.size() > 0) {
					UsersList removedUsers = null;
					String myUserId = Session.getCurrent().getUserId();
					for (User user : members) {
						final String userId = user.getUserId();
						if(!memberIds.contains(userId)) {
							if(null == removedUsers) {
								removedUsers = new UsersList();
							}
							removedUsers.add(user);
						}
						// me is set only once, from the first user matching the session ID.
						if(null == me && StringUtils.equals(myUserId, userId)) {
							me = user;
						}
					}
					if(null != removedUsers) {
						members.removeAll(removedUsers);
					}
					// Sorting is skipped for zero or one entries.
					if(members.size() > 1) {
						// Sort the list by displayed name.
						Collections.sort(members, UsersComparator.get(UpdateGroupActivity.this));
					}
				}

				// onDataArrived dereferences both group and members, so it runs only after both
				// are set.
				onDataArrived();
			}

			// Cache misses for users and for the group both fall through to a network load.
			@Override
			public void onUsersNotFoundInCache(UsersSource source ) {
				// Not previously cached, let's load content from network.
				TokKnoxLog.i(TAG, "Users not found in cache. Let's load from network.");
				usersSource.load();
			}

			@Override
			public void onGroupLoaded(UsersSource source,  Group group) {
				// The group must be stored before the users load, because onUsersLoaded reads
				// group.getMemberIds().
				UpdateGroupActivity.this.group = group;
				usersSource.load(true);
			}

			@Override
			public void onGroupNotFound(UsersSource source, String id) {
				// This is only logged: group stays null, so the view switcher keeps its first
				// child and the done item stays hidden.
				TokKnoxLog.e(TAG, "Group with ID %s is not found on server", id);
			}

			@Override
			public void onGroupNotFoundInCache(UsersSource source, String groupId) {
				TokKnoxLog.i(TAG, "Group with ID %s not found in cache. Let's load from network.", groupId);
				usersSource.loadGroup(groupId);
			}
		};

		spiceReqListener = new PendingRequestListener<ApiResponse>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// Clearing the key first means a later onStart will not try to reattach to this
				// finished request.
				spiceReqCacheKey = null;
				ProgressUtils.dismissProgressDialog(UpdateGroupActivity.this);
				if(null != spiceException) {
					spiceException.printStackTrace();
				}
				ProgressUtils.showError(UpdateGroupActivity.this,
						R.string.error_msg_update_failure);
			}

			@Override
			public void onRequestSuccess(ApiResponse response) {
				// A null response is routed to onRequestFailure.
				if(response != null) {
					spiceReqCacheKey = null;
					ProgressUtils.dismissProgressDialog(UpdateGroupActivity.this);
					if(response.isSucceeded()) {
						// RESULT_OK tells the launching activity the group changed; finish closes
						// the editor.
						UpdateGroupActivity.this.setResult(Activity.RESULT_OK);
						finish();
					}
					else {
						ProgressUtils.showErrorToast(UpdateGroupActivity.this,
								response, R.string.error_msg_update_failure);
					}
				}
				else {
					TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.",
							spiceReqCacheKey);
					onRequestFailure(null);
				}
			}

			// Called when addListenerIfPending finds nothing running; the finished result may
			// still sit in the cache under the key, so it is read back through this same listener.
			@Override
			public void onRequestNotFound() {
				spiceMgr.getFromCache(ApiResponse.class,
						spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
			}
		};
	}

	/**
	 * Only non-null values are written, matching the null checks used when restoring them in
	 * onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(null != group) {
			outState.putString(STATE_KEY_GROUP, getGson().toJson(group));
		}
		if(null != members) {
			outState.putString(STATE_KEY_MEMBERS, getGson().toJson(members));
		}
		if(null != me) {
			outState.putString(STATE_KEY_ME, getGson().toJson(me));
		}
		if(null != newAvatarUri) {
			outState.putParcelable(STATE_KEY_NEW_AVATAR_URI, newAvatarUri);
		}
		if(null != processingPhotoUri) {
			outState.putParcelable(STATE_KEY_PROCESSING_PHOTO_URI, processingPhotoUri);
		}
		if(null != spiceReqCacheKey) {
			outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
		}
		if(null != resizePhotoReqCacheKey) {
			outState.putString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY, resizePhotoReqCacheKey);
		}
		// Saved so the rebuilt listener still knows whether to delete the camera file.
		if(null != resizePhotoListener) {
			outState.putBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO,
					resizePhotoListener.isDeleteOnDone());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is registered before the source starts and before any load is issued, so no
		// callback is missed.
		usersSource.addListener(usersSourceListener);
		((SpiceUsersSource)usersSource).start();
		spiceMgr.start(this);
		localTaskMgr.start(this);

		// Resume priority: reattach a pending update, else load the group, else load the members,
		// else rebuild the form from restored data.
		if(spiceReqCacheKey != null) {
			spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
		}
		else if(group == null) {
			usersSource.loadGroup(groupId, true);
		}
		else if(members == null) {
			usersSource.load(true);
		}
		else {
			// group and its members are valid, update UI view
			if(resizePhotoReqCacheKey != null) {
				localTaskMgr.addListenerIfPending(Uri.class, resizePhotoReqCacheKey,
						resizePhotoListener);
			}
			onDataArrived();
		}
	}

	@Override
	protected void onStop() {
		// Shuts down in reverse order of onStart, removing the listener last.
		localTaskMgr.shouldStop();
		spiceMgr.shouldStop();
		((SpiceUsersSource) usersSource).stop();
		usersSource.removeListener(usersSourceListener);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.simple_done, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.action_done);
		// Done stays hidden until the group is loaded; onDataArrived invalidates the menu to show
		// it.
		item.setVisible(group != null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean processed = false;
		int id = item.getItemId();
		if(R.id.action_done == id) {
			onEditDone();
			processed = true;
		}
		return processed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		switch(requestCode) {
			case ACTIVITY_REQ_TAKE_PHOTO:
				// The camera wrote to processingPhotoUri, a temporary file, so the listener is
				// told to delete it after resizing.
				if(Activity.RESULT_OK == resultCode) {  // processingPhotoUri is valid
					// Uses the same fixed key that onSourceSelected clears from the cache before
					// each new pick.
					resizePhotoReqCacheKey = "ResizePhoto";
					resizePhotoListener = new ResizePhotoRequestListener(true);
					localTaskMgr.execute(
							new ResizePhotoRequest(this, processingPhotoUri,
									getResources().getDimensionPixelSize(R.dimen.avatar_large_width)),
							resizePhotoReqCacheKey,
							DurationInMillis.ALWAYS_EXPIRED,
							resizePhotoListener);
				}
				else {
					// A cancelled capture drops the URI of the file the camera never wrote.
					processingPhotoUri = null;
				}
				break;

			case ACTIVITY_REQ_CHOOSE_PHOTO:
				if(Activity.RESULT_OK == resultCode) {
					// data is not null
					uri = data.getData();
					resizePhotoReqCacheKey = "ResizePhoto";
					// The gallery URI belongs to another app, so deleteOnDone is false.
					resizePhotoListener = new ResizePhotoRequestListener(false);
					localTaskMgr.execute(
							new ResizePhotoRequest(this, uri,
									getResources().getDimensionPixelSize(R.dimen.avatar_large_width)),
							resizePhotoReqCacheKey,
							DurationInMillis.ALWAYS_EXPIRED,
							resizePhotoListener);
				}
				break;

			case ACTIVITY_REQ_EDIT_MEMBERS:
				if(Activity.RESULT_OK == resultCode) {
					// The picker returns the selection as JSON; me is appended because the picker
					// excluded the current user.
					String json = data.getStringExtra("FragArgKeys.ContactListSelectedContacts");
					members = new Gson().fromJson(json, UsersList.class);
					members.add(me);
					if(members.size() > 1) {
						// Sort the list by displayed name.
						Collections.sort(members, UsersComparator.get(this));
					}
					// The result arrives after onStart, so the new members are shown here
					onDataArrived();
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onSourceSelected(DialogFragment dialog, AvatarSourceDialog.AvatarSource source) {
		File file;
		Intent intent;
		Future future;
		switch(source) {
			case CAMERA:
				file = null;
				// The temporary file is named after the current time in milliseconds.
				File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(this);
				if(null != tempDir) {
					file = new File(tempDir, String.valueOf(System.currentTimeMillis()));
				}
				if(null != file) {
					/* Clean the previous request result if any */
					future = localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
					try {
						future.get(1, TimeUnit.SECONDS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					processingPhotoUri = Uri.fromFile(file);
					// EXTRA_OUTPUT makes the camera write its image into the temporary file
					// instead of returning a thumbnail.
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
							.putExtra(MediaStore.EXTRA_OUTPUT, processingPhotoUri);
					startActivityForResult(intent, ACTIVITY_REQ_TAKE_PHOTO);
				} else {
					Toast.makeText(this, R.string.error_msg_access_temp_dir,
							Toast.LENGTH_LONG).show();
				}
				break;

			case GALLERY:
				/* Clean the previous request result if any */
				future = localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
				try {
					future.get(1, TimeUnit.SECONDS);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				intent = new Intent()
						.setType("image/*")
						.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, ACTIVITY_REQ_CHOOSE_PHOTO);
				break;

			default:
				break;
		}
	}

	/**
	 * Fills the form from group and members, reusing existing member cells instead of rebuilding
	 * the list.
	 */
	private void onDataArrived() {
		subjectEditText.setText(group.getDisplayName());
		String desc = group.getDescription();
		// A description of "{}" is treated the same as a blank one and shows an empty field.
		if(StringUtils.isBlank(desc) || StringUtils.equals("{}",  desc)) {
			descriptionEditText.setText(null);
		}
		else {
			descriptionEditText.setText(desc);
		}

		// Brings the cell count to the member count: 2 cells and 4 members inflates 2 more; 5
		// cells and 3 members removes 2 starting at index 3; equal counts remove nothing.
		final int numMemberCells = membersContainer.getChildCount();
		final int numMembers = members.size();
		if(numMemberCells < numMembers) {
			int numToAdd = numMembers - numMemberCells;
			for( int i = 0 ; i < numToAdd ; i ++ ) {
				membersContainer.addView(getLayoutInflater().inflate(R.layout.users_list_item,
						membersContainer, false));
			}
		}
		else {
			int numToDelete = numMemberCells - numMembers;
			membersContainer.removeViews(numMemberCells - numToDelete, numToDelete);
		}

		int i = 0;
		String notLoggedInString = getString(R.string.activity_contact_list_user_not_registered);
		for( User user: members ) {
			// Cells are matched to members by position, so each reused cell is rebound in list
			// order.
			View view = membersContainer.getChildAt(i ++);
			constructMemberView(view, user, notLoggedInString);
		}

		/* Display the group avatar */
		if(null != newAvatarUri) {
			if(!Uri.EMPTY.equals(newAvatarUri)) {
				ThumbnailUtils.getImageLoader(this).displayImage(newAvatarUri.toString(),
						avatar);
			}
			else {
				avatar.setImageResource(R.drawable.default_group_avatar_large);
			}
		}
		else {
			ThumbnailUtils.loadGroupAvatar(this, groupId, avatar);
		}

		// The switcher's first child is shown while loading; it moves to the form only once, so a
		// repeated call keeps the form.
		if(viewSwitcher.getDisplayedChild() == 0) {
			viewSwitcher.showNext();
		}
		supportInvalidateOptionsMenu();
	}

	private void onEditAvatar() {
		// A new photo cannot be picked while a resize is pending, since both use the single
		// "ResizePhoto" key.
		if(resizePhotoReqCacheKey != null) {
			TokKnoxLog.w(TAG, "Resizing photo in progress. Ignored avatar click.");
		}
		else {
			AvatarSourceDialog dlg = AvatarSourceDialog.newInstance(AvatarSourceDialog.Type.DEFAULT);
			dlg.show(getSupportFragmentManager(), "avatarDlg");
		}
	}

	/*! Done menu item click handler */
	protected void onEditDone() {
		// Nothing is sent unless validate() returns a subject.
		String subject = subjectEditText.validate();
		if(null != subject) {
			Set<String> originalIds = new HashSet<String>();
			List<String> ids = group.getMemberIds();
			if(null != ids) {
				for(String id : ids) {
					originalIds.add(id);
				}
			}
			final Set<String> latestIds = new HashSet<String>();
			for(User user: members) {
				latestIds.add(user.getUserId());
			}

			// Set differences: original {A, B, C} and latest {A, C, D} give removed {B} and added
			// {D}.
			Set<String> removedMemberIds = new HashSet<String>(originalIds);
			removedMemberIds.removeAll(latestIds);

			Set<String> addedMemberIds = new HashSet<String>(latestIds);
			addedMemberIds.removeAll(originalIds);

			String newDesc;
			// A blank description is sent as an empty string.
			if(StringUtils.isBlank(descriptionEditText.getText())) {
				newDesc = "";
			}
			else {
				newDesc = descriptionEditText.getText().toString();
			}
			ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_group);
			// The fixed key lets onStart reattach after recreation; clearing its cache first stops
			// an earlier result from being delivered as this one.
			spiceReqCacheKey = "UpdateGroup";
			/* Clean the previous request result if any */
			Future future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
			try {
				future.get(1, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// newAvatarUri is passed unchanged, null when no new photo was chosen.
			spiceMgr.execute(
					new UpdateGroupRequest(
							this,
							groupId,
							subject,
							newDesc,
							newAvatarUri,
							addedMemberIds,
							removedMemberIds),
					spiceReqCacheKey,
					DurationInMillis.ALWAYS_EXPIRED,
					spiceReqListener);
		}
	}

	/**
	 * Creates the Gson instance on first use and reuses it.
	 */
	private Gson getGson() {
		if(null == gson) {
			gson = new Gson();
		}
		return gson;
	}

	/**
	 * Binds one member cell; for an unregistered non-player with title "Coach", the description
	 * reads "Coach", then a newline, then the not-registered text.
	 */
	private void constructMemberView(View view, User user, String notLoggedInString) {
		TextView textView = (TextView)view.findViewById(R.id.name);
		textView.setText(UserFormatter.formatName(user));
		String userDesc;
		// Players get the formatted player description, and everyone else gets the "title" extra;
		// unregistered users always get the not-registered line.
		if (StringUtils.equalsIgnoreCase(user.getRole(), "player")) {
			String desc = GpsUserFormatter.formatPlayerDescription(user);
			if (StringUtils.isEmpty(desc)) {
				userDesc = user.isRegistered() ? "" : notLoggedInString;
			}
			else {
				userDesc = user.isRegistered() ? desc :
						String.format("%s\n%s", desc, notLoggedInString);
			}
		}
		else {
			String title = user.getStringExtras("title");
			if (user.isRegistered()) {
				userDesc = StringUtils.isNotBlank(title) ? title : "";
			}
			else {
				userDesc = StringUtils.isNotBlank(title) ?
						String.format("%s\n%s", title, notLoggedInString) : notLoggedInString;
			}
		}
		if(StringUtils.isNotBlank(userDesc)) {
			((TextView)view.findViewById(R.id.description)).setText(userDesc);
			// Member cells are reused, so a previously hidden description must be shown again.
			view.findViewById(R.id.description).setVisibility(View.VISIBLE);
		}
		else {
			// An empty description is hidden so the cell collapses to the name alone.
			view.findViewById(R.id.description).setVisibility(View.GONE);
		}

		ThumbnailUtils.loadUserAvatar(this, user.getUserId(),
				(ImageView) view.findViewById(R.id.avatar));
		// The selection and newcomer indicators from the shared list layout are not used here.
		view.findViewById(R.id.selectionIndicator).setVisibility(View.GONE);
		view.findViewById(R.id.newcomerStatus).setVisibility(View.GONE);
	}

	/**
	 * Delivers the resized avatar URI; deleteOnDone says whether the source photo is a temporary
	 * file to remove afterwards.
	 */
	private class ResizePhotoRequestListener implements PendingRequestListener<Uri> {
		private boolean deleteOnDone;

		public ResizePhotoRequestListener(boolean deleteOnDone) {
			this.deleteOnDone = deleteOnDone;
		}

		public boolean isDeleteOnDone() {
			return deleteOnDone;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// Clearing the key allows another avatar pick.
			resizePhotoReqCacheKey = null;
			if(deleteOnDone) {
				deleteProcessedPhoto();
			}
			if(null != spiceException) {
				spiceException.printStackTrace();
			}
			Toast.makeText(UpdateGroupActivity.this,
					R.string.error_msg_access_temp_dir,
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onRequestSuccess(Uri photoUri) {
			// A null URI is treated as a failure.
			if(photoUri != null) {
				resizePhotoReqCacheKey = null;
				if(deleteOnDone) {
					deleteProcessedPhoto();
				}
				// The URI is displayed at once and kept so onDataArrived and onEditDone use the
				// new avatar.
				newAvatarUri = photoUri;
				ThumbnailUtils.getImageLoader(UpdateGroupActivity.this).displayImage(
						newAvatarUri.toString(),
						avatar);
			}
			else {
				TokKnoxLog.w(TAG, "Cache key %s found for request but result not found. Treat as error.",
						resizePhotoReqCacheKey);
				onRequestFailure(null);
			}
		}

		@Override
		public void onRequestNotFound() {
			localTaskMgr.getFromCache(Uri.class, resizePhotoReqCacheKey,
					DurationInMillis.ALWAYS_RETURNED, this);
		}

		private void deleteProcessedPhoto() {
			// Only file-scheme URIs are deleted from disk; any other scheme is only logged.
			if(StringUtils.equalsIgnoreCase("file", processingPhotoUri.getScheme())) {
				String path = processingPhotoUri.getPath();
				File file = new File(path);
				boolean isDeleted = file.delete();
				if(isDeleted) {
					TokKnoxLog.i(TAG, "Processed photo at %s deleted.", path);
				}
				else {
					TokKnoxLog.w(TAG, "Failed to delete processed photo at %s", path);
				}
			}
			else {  // Currently only support deletion of local photo URI.
				TokKnoxLog.e(TAG, "Deletion of processed photo is only supported when it is a local file!");
			}
			// The URI is cleared whether or not deletion succeeded.
			processingPhotoUri = null;
		}
	}
}
