/*
 * Lets the user pick members through a contact-list activity named in config and enter a subject,
 * then sends an AddGroupRequest through a RoboSpice SpiceManager under a fixed cache key. The key
 * is kept in instance state, so after recreation onStart can reattach the same listener to a
 * still-pending request. If no request is pending, onRequestNotFound reads the result from cache
 * instead. Members travel as Gson JSON, both in saved state and in the contact list's result. On
 * success the created Group is returned with RESULT_OK and the activity finishes.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.ui.NonEmptyEditText;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.AddGroupRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Activity for creating a group
 * 
 */
public class NewGroupActivity extends TokKnoxActivity {
	
	private static final String TAG = "NewGroupActivity";
	
	/**
	 * Request code for the contact-list activity; onActivityResult only reads a member selection
	 * for this code.
	 */
	protected static final int ACTIVITY_REQ_ADD_MEMBER = 100;

	/**
	 * Bundle key for the members list as Gson JSON; it is written only when the list is non-empty.
	 */
	protected static final String STATE_KEY_MEMBERS = "com.valrenex.tokknox.contacts.NewGroupActivity.members";
	private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

	private NonEmptyEditText subjectEditText;
	private UsersList members;
	private TextView toLabel;
	private TextView toText;
	
	private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);

	private PendingRequestListener<Group> spiceReqListener;

	/**
	 * Non-null only while an add request is outstanding or its result is still unread; success and
	 * failure both clear it.
	 */
	private String spiceReqCacheKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_group);

		setUpAppBar(R.id.appBar);
		
		toLabel = (TextView) findViewById(R.id.toLabel);
		toText = (TextView) findViewById(R.id.toText);
		subjectEditText = (NonEmptyEditText) findViewById(R.id.subjectText);
		
		findViewById(R.id.addMemberBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startContactListActivity();
			}
		});
		
		findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDoneButtonClicked();
			}
		});

		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelButtonClicked();
			}
		});

		// Handle spice request return 
		spiceReqListener = new PendingRequestListener<Group>() {
			
			@Override
			public void onRequestFailure(SpiceException e) {
				// Clearing the key first means onSaveInstanceState will not save it and onStart
				// will not reattach to a finished request.
				spiceReqCacheKey = null;
				
				ProgressUtils.dismissProgressDialog(NewGroupActivity.this);
				if (e != null) {
					e.printStackTrace();
				}
				
				ProgressUtils.showError(NewGroupActivity.this, R.string.error_msg_add_group);
			}
			
			@Override
			public void onRequestSuccess(Group result) {
				if (result != null) {
					spiceReqCacheKey = null;
					
					ProgressUtils.dismissProgressDialog(NewGroupActivity.this);
					setResult(Activity.RESULT_OK, new Intent().putExtra("FragArgKeys.theGroup", result));
					finish();
				} else {
					// A null result comes from getFromCache finding nothing under the key;
					// onRequestFailure(null) then skips the stack trace and shows the error.
					TokKnoxLog.w(TAG,
							"Cache key %s found for api request but result not found. Treat as error.",
							spiceReqCacheKey);
					onRequestFailure(null);
				}
			}
			
			@Override
			public void onRequestNotFound() {
				// Reached when addListenerIfPending finds no running request, for example one that
				// finished while the activity was stopped. ALWAYS_RETURNED reads the cached Group
				// whatever its age, and the result comes back to this same listener.
				spiceMgr.getFromCache(Group.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
			}
			
		};// end spiceReqListener

		// Restore activity state if any
		if (savedInstanceState != null) {
			String jsonData = savedInstanceState.getString(STATE_KEY_MEMBERS);
			if (jsonData != null) {
				// When the list was empty nothing was saved, so members stays null and
				// updateToField is not called below.
				members = new Gson().fromJson(jsonData, UsersList.class);
			}
			spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
		}

		// Show members in UI
		if (members != null) {
			updateToField();
		}
	}// end onCreate()
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (members != null && members.size() > 0) {
			outState.putString(STATE_KEY_MEMBERS, new Gson().toJson(members));
		}
		if (spiceReqCacheKey != null) {
			outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		spiceMgr.start(this);
		// Add spice listener on cached requests if pending
		if (spiceReqCacheKey != null) {
			// This must come after spiceMgr.start, since the manager has to be running before a
			// listener can be attached.
			spiceMgr.addListenerIfPending(Group.class, spiceReqCacheKey, spiceReqListener);
		}
	}

	@Override
	protected void onStop() {
		spiceMgr.shouldStop();
		super.onStop();
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_REQ_ADD_MEMBER:
				if (Activity.RESULT_OK == resultCode) {
					String serializedMembers = data.getStringExtra("FragArgKeys.ContactListSelectedContacts");
					// The selection replaces the current members rather than merging with them;
					// the contact list was given the current IDs as its preselection.
					members = new Gson().fromJson(serializedMembers, UsersList.class);
					updateToField();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void updateToField() {
		String toContent = null;
		// Requires a non-null members list. For two users formatted as X and Y, the loop builds
		// "X, Y, " and the delete trims it to "X, Y".
		if (members.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (User u : members) {
				sb.append(UserFormatter.formatName(u)).append(", ");
			}
			sb.delete(sb.length()-2, sb.length());
			toContent = sb.toString();
		}
		// Render subject field
		toText.setText(toContent);
		// Always remove compound drawables
		toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// Update label based on whether members added to group
		toLabel.setText((members.size() > 0) ?
				R.string.fragment_new_group_to_label :
				R.string.fragment_new_group_to_label_without_members);
	}

	protected void onDoneButtonClicked() {
		// The request is only sent when validate returns a subject; a null return ends the click
		// here.
		String subject = subjectEditText.validate();
		
		if (subject != null) {
			if (members == null || members.size() == 0) {
				// With no members, a warning icon is shown on the To field; updateToField removes
				// it again once members are chosen.
				toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangular_warning, 0);
			} else {
				ProgressUtils.showProgressDialog(this, R.string.progress_msg_add_group);
				
				// Collecting the IDs into a Set means a user listed twice is sent only once.
				Set<String> memberIds = new StringSet();
				for (User u : members) {
					memberIds.add(u.getUserId());
				}
				// The key is fixed, so any Group cached from an earlier add is removed first. This
				// stops onRequestNotFound from reading back a stale group. The wait is capped at
				// one second, and a timeout or error is ignored.
				spiceReqCacheKey = "AddGroup";
				Future<?> future = spiceMgr.removeDataFromCache(Group.class, spiceReqCacheKey);
				try { future.get(1, TimeUnit.SECONDS); } catch (Exception e) { e.printStackTrace(); /* We don't care */ }
				// ALWAYS_EXPIRED is passed with the key so that a result for it can be read
				// back in onRequestNotFound.
				spiceMgr.execute(new AddGroupRequest(subject, "private", memberIds),
						spiceReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, spiceReqListener);
			}
		}
	}// end onDoneButtonClicked()
	
	protected void onCancelButtonClicked() {
		finish();
	}
	
	protected void startContactListActivity() {
		String clazzName = getString(R.string.appconfig_contacts_list_activity_class);
		Class<?> clazz;
		try {
			clazz = Class.forName(clazzName);
		} catch (ClassNotFoundException e) {
			TokKnoxLog.e(TAG, "Class %s specified in config \"appconfig_contacts_list_activity_class\" not found!", clazzName);
			return;
		}
		Intent intent = new Intent(this, clazz);
		// These extras set up the contact list for picking registered users only, without groups
		// and without the current user; the current member IDs are passed in as the preselection.
		intent.putExtra("FragArgKeys.ContactListShowGroups", false);
		intent.putExtra("FragArgKeys.ContactListEnableSelection", true);
		intent.putExtra("FragArgKeys.ContactListExcludeMyself", true);
		intent.putExtra("FragArgKeys.ContactListOnlyRegisteredUsers", true);
		if (members != null && members.size() > 0) {
			ArrayList<String> memberIds = new ArrayList<String>(members.size());
			for (User u : members) {
				memberIds.add(u.getUserId());
			}
			intent.putExtra("FragArgKeys.ContactListSelectedContacts", memberIds);
		}
		startActivityForResult(intent, ACTIVITY_REQ_ADD_MEMBER);
	}

}// end NewGroupActivity
