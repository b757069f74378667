/*
 * Shows the signed-in organization's page in a WebView and offers its bookmarks from the options
 * menu. An org info source is started and listened to while the fragment is started. The loaded
 * organization's bookmarks are kept in a field that drives the menu, the home page and bookmark
 * navigation. showRequested covers both orders of arrival: if showWebView runs before the
 * organization loads, the listener loads the home page when the organization arrives.
 */
package com.valrenex.tokknox.browser;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.ui.BookmarksDialog;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the current organization's web page and its bookmarks (Organization.Extras.bookmarks).
 * The page is loaded only once showWebView is called, when the page becomes visible.
 */
public class OrgBrowserFragment extends Fragment {
    private static final String TAG = "OrgBrowserFragment";

    private WebView webView;
    private OrgInfoSource orgInfoSource;
    private Organization.Bookmarks bookmarks;
    private boolean showRequested;
    private boolean updateTitle;

    private final OrgInfoSource.OrgInfoSourceListener orgListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
        @Override
        public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
            // An organization without extras leaves bookmarks null, which hides the bookmarks item
            // and keeps showWebView from loading anything.
            bookmarks = org.getExtras() != null ? org.getExtras().bookmarks : null;
            if (showRequested) {
                showWebView();
            }
            // Invalidating makes onPrepareOptionsMenu run again with the new bookmarks; the
            // activity is null while the fragment is detached.
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgId) {
            TokKnoxLog.w(TAG, "Organization %s not found", orgId);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // updateTitle defaults to false when there are no arguments or no such key.
        updateTitle = getArguments() != null && getArguments().getBoolean("ArgsKey.updateTitle");
        orgInfoSource = new SpiceOrgInfoSource(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_org_browser, container, false);
        webView = (WebView) layout.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page title becomes the activity's title only when the argument asks for it
                // and the title is not blank.
                if (updateTitle && getActivity() != null && StringUtils.isNotBlank(view.getTitle())) {
                    getActivity().setTitle(view.getTitle());
                }
            }
        });
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((SpiceOrgInfoSource) orgInfoSource).start();
        // The source is started before the listener is added and the load is issued; onStop undoes
        // both in reverse order.
        orgInfoSource.addListener(orgListener);
        Session current = Session.getCurrent();
        // Once bookmarks are known, later starts skip the load; without a session or an org ID
        // nothing is loaded.
        if (bookmarks == null && current != null && current.getOrgId() != null) {
            orgInfoSource.load(current.getOrgId(), false);
        }
    }

    @Override
    public void onStop() {
        orgInfoSource.removeListener(orgListener);
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.org_browser, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_bookmarks);
        if (item != null) {
            // The item shows only for a non-empty bookmark list.
            item.setVisible(bookmarks != null && bookmarks.bookmarks != null && !bookmarks.bookmarks.isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_bookmarks == item.getItemId() && bookmarks != null && bookmarks.bookmarks != null) {
            // Titles keep the bookmarks' order, so a position in this array is the index
            // goToBookmark takes.
            String[] titles = new String[bookmarks.bookmarks.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = bookmarks.bookmarks.get(i).title;
            }
            // Shown by the activity, which is the dialog's listener.
            BookmarksDialog.newInstance(titles).show(getActivity().getSupportFragmentManager(), "BookmarksDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the organization's home page, once it is known, unless a page is already shown.
     */
    public void showWebView() {
        showRequested = true;
        // A WebView with no URL yet has shown no page, so repeated calls never reload; a call
        // before onCreateView only sets showRequested.
        if (webView != null && webView.getUrl() == null && bookmarks != null && StringUtils.isNotBlank(bookmarks.homeURLString)) {
            webView.loadUrl(bookmarks.homeURLString);
        }
    }

    /**
     * The title of the page shown, or the bookmarks' title; may be blank.
     */
    public String getTitle() {
        String title = webView != null ? webView.getTitle() : null;
        if (StringUtils.isBlank(title) && bookmarks != null) {
            title = bookmarks.title;
        }
        return title;
    }

    public void goToBookmark(int index) {
        // An index outside the list, or a call before the view or the bookmarks exist, is ignored.
        if (webView != null && bookmarks != null && bookmarks.bookmarks != null && index >= 0 && index < bookmarks.bookmarks.size()) {
            webView.loadUrl(bookmarks.bookmarks.get(index).urlString);
        }
    }
}
