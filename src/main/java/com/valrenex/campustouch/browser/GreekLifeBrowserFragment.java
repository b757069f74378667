package com.valrenex.campustouch.browser;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.valrenex.campustouch.R;
import com.valrenex.tokknox.browser.OrgBrowserFragment;
import com.valrenex.tokknox.utils.ProgressUtils;

/**
 * A specialized version of the organization browser fragment.
 * It adds an option at the top to launch Venmo if it's installed.
 */
public class GreekLifeBrowserFragment extends OrgBrowserFragment {
    private static final String VENMO_PACKAGE_NAME = "com.venmo";

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The item may be absent from the inflated menu, so a null lookup just leaves the menu as
        // is.
        MenuItem item = menu.findItem(R.id.action_venmo);
        if (item != null) {
            // Shown only when the package manager can resolve a launch intent for the package,
            // checked each time the menu is prepared.
            item.setVisible(getContext().getPackageManager()
                    .getLaunchIntentForPackage(VENMO_PACKAGE_NAME) != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than action_venmo is passed to the superclass, whose answer is
        // returned.
        boolean handled = true;

        if (R.id.action_venmo == item.getItemId()) {
            launchVenmoApp();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void launchVenmoApp() {
        // Looked up again because the package could be removed between the menu being shown and
        // the tap.
        Intent i = getContext().getPackageManager().getLaunchIntentForPackage(VENMO_PACKAGE_NAME);
        if (i != null) {
            startActivity(i);
        } else {
            // It should never come to this because the button won't be visible if Venmo is not
            // installed.
            ProgressUtils.showError(getActivity(), R.string.error_msg_venmo_absent);
        }
    }
}
