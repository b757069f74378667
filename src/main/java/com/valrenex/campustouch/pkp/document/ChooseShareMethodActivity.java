/*
 * Lets the user choose where content from a send or send-multiple intent is shared: the session's
 * video (album) group or its documents group. onCreate reads the intent and both group ids, then
 * builds a listener. onStart registers that listener and requests each non-blank group whose admin
 * list is still unknown. Each callback stores an admin list, using an empty list when the group is
 * not found. Once both lists are non-null, displaySharingChoices lists only the groups whose
 * admins include the current user. Tapping a row forwards the streams to ShareItemsActivity, and a
 * RESULT_OK from it closes this screen.
 */
package com.valrenex.campustouch.pkp.document;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.campustouch.pkp.HomeActivity;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.document.ShareItemsActivity;
import com.valrenex.tokknox.document.content.ContentType;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChooseShareMethodActivity extends TokKnoxActivity {
    /**
     * Request code that onActivityResult matches to recognise the result from ShareItemsActivity.
     */
    private static final int REQ_CODE_SHARE_ITEMS = 1;

    private ViewSwitcher viewSwitcher;
    private ListView listView;
    private TextView emptyView;

    private SpiceUsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    private boolean audioToShare;
    private String videoGroupId;
    /**
     * Null means not known yet. An empty list means the group id is blank or the group was not
     * found, so no album row is offered.
     */
    private List<String> videoGroupAdminIds;
    private String docsGroupId;
    private List<String> docsGroupAdminIds;
    /**
     * Runs in step with the adapter rows: the entry at a row's position is that row's method code,
     * 1 for album or 2 for documents.
     */
    private final List<Integer> shareMethods = new ArrayList<>();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_share_method);
        setUpAppBar(R.id.appBar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setTitle(R.string.dialog_share_by_title);
        }

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(android.R.id.empty);

        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Each entry shares either to the album (video) group or to the documents group
                if ( position < 0 || position >= shareMethods.size() ) {
                    return;
                }
                int method = shareMethods.get(position);
                if ( 1 == method ) {
                    shareToRecipient(1, videoGroupId, true );
                } else if ( 2 == method ) {
                    shareToRecipient(2, docsGroupId, true);
                }
            }
        });

        // Reads the launching intent once per creation, before any group has loaded.
        checkWhatToShare();

        // With no session, both ids stay null and onStart sends the user to HomeActivity.
        Session session = Session.getCurrent();
        if ( null != session ) {
            videoGroupId = session.getVideoGroupId();
            docsGroupId = session.getDocumentGroupId();
        }

        usersSource = new SpiceUsersSource(ChooseShareMethodActivity.this);
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onGroupLoaded( UsersSource usersSource, Group group ) {
                final String groupId = group.getId();
                if (StringUtils.equals(groupId, videoGroupId)) {
                    videoGroupAdminIds = group.getAdminIds();
                } else if (StringUtils.equals(groupId, docsGroupId)) {
                    docsGroupAdminIds = group.getAdminIds();
                }

                // Both lists must be known before choices are shown. For example, if the video
                // group loads first while the docs list is still null, nothing is displayed until
                // the docs callback arrives.
                if (null != videoGroupAdminIds && null != docsGroupAdminIds) {
                    displaySharingChoices();
                }
            }

            @Override
            public void onGroupNotFound( UsersSource usersSource, String groupId ) {
                if (StringUtils.equals(groupId, videoGroupId)) {
                    // A missing group counts as having no admins, so its row is left out instead
                    // of holding the screen on its first view.
                    videoGroupAdminIds = Collections.emptyList();
                } else if (StringUtils.equals(groupId, docsGroupId)) {
                    docsGroupAdminIds = Collections.emptyList();
                }

                if (null != videoGroupAdminIds && null != docsGroupAdminIds) {
                    displaySharingChoices();
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is registered and the source started before the loadGroup calls below, and
        // onStop undoes both in reverse order.
        usersSource.addListener(usersSourceListener);
        usersSource.start();

        // With neither group configured there is nowhere to share, so the user goes home and this
        // screen finishes.
        if (StringUtils.isBlank(videoGroupId) && StringUtils.isBlank(docsGroupId)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            // A blank id is filled with an empty list so the readiness check can pass with only
            // one group loaded. Lists kept from an earlier start are not reloaded.
            if (StringUtils.isBlank(videoGroupId)) {
                videoGroupAdminIds = Collections.emptyList();
            } else if ( null == videoGroupAdminIds ) {
                usersSource.loadGroup(videoGroupId, false);
            }

            if (StringUtils.isBlank(docsGroupId)) {
                docsGroupAdminIds = Collections.emptyList();
            } else if ( null == docsGroupAdminIds ) {
                usersSource.loadGroup(docsGroupId, false);
            }
        }
    }

    @Override
    protected void onStop() {
        usersSource.stop();
        usersSource.removeListener(usersSourceListener);

        super.onStop();
    }

    private void checkWhatToShare() {
        Intent intent = getIntent();
        if ( StringUtils.equals(Intent.ACTION_SEND, intent.getAction())) {
            Uri content = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A single stream sets audioToShare only when ContentType reports "audio", ignoring
            // case.
            if ( null != content && StringUtils.equalsIgnoreCase("audio", ContentType.get(this, content)) ) {
                audioToShare = true;
            }
        } else if ( StringUtils.equals(Intent.ACTION_SEND_MULTIPLE, intent.getAction()) ) {
            ArrayList<Uri> content = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (null != content && !content.isEmpty()) {
                // Stops at the first audio item, since one is enough to set the flag.
                for (Uri uri : content) {
                    if (StringUtils.equalsIgnoreCase("audio", ContentType.get(this, uri))) {
                        audioToShare = true;
                        break;
                    }
                }
            }
        }
    }

    private void displaySharingChoices() {
        String userId = Session.getCurrent().getUserId();
        ArrayAdapter<CharSequence> entries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        // Cleared so that codes stay aligned with the fresh adapter rows when this runs again.
        shareMethods.clear();

        // Example: for user "u1" with video admins [u1] and docs admins [], one "album" row with
        // code 1 results.
        if ( null != videoGroupAdminIds && null != userId && videoGroupAdminIds.contains(userId) ) {
            entries.add(getString(R.string.dialog_share_by_album));
            shareMethods.add(1);
        }
        if ( null != docsGroupAdminIds && null != userId && docsGroupAdminIds.contains(userId) ) {
            entries.add(getString(R.string.dialog_share_by_documents));
            shareMethods.add(2);
        }

        // The list's empty view shows when there are no rows, so its text is replaced with the
        // no-permission message.
        if ( 0 == entries.getCount() ) {
            emptyView.setText(R.string.activity_choose_share_method_no_permission);
        }

        listView.setAdapter(entries);

        // Flips to the second child only from the first. Calling this again does not cycle the
        // switcher back.
        if ( 0 == viewSwitcher.getDisplayedChild() ) {
            viewSwitcher.showNext();
        }
    }

    private void shareToRecipient( int method, String recipientId, boolean recipientIsGroup ) {
        Intent i = new Intent(ChooseShareMethodActivity.this, ShareItemsActivity.class)
                .putExtra("Extras.method", method)
                .putExtra("Extras.recipientId", recipientId)
                .putExtra("Extras.recipientIsGroup", recipientIsGroup);

        String action = getIntent().getAction();
        if ( StringUtils.equals(Intent.ACTION_SEND, action) ) {
            // A single stream is wrapped in a one-item list, so ShareItemsActivity receives a list
            // under EXTRA_STREAM for both actions.
            ArrayList<Uri> items = new ArrayList<>(1);
            items.add((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            i.putExtra(Intent.EXTRA_STREAM, items);
        } else if ( StringUtils.equals(Intent.ACTION_SEND_MULTIPLE, action) ) {
            i.putExtra(Intent.EXTRA_STREAM, getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        } else {
            throw new UnsupportedOperationException("Unsupported intent action of " + action);
        }

        startActivityForResult(i, REQ_CODE_SHARE_ITEMS);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only RESULT_OK closes this screen. Any other result returns the user to the choice list.
        if ( REQ_CODE_SHARE_ITEMS == requestCode ) {
            if ( Activity.RESULT_OK == resultCode ) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
