/*
 * A HomeFragment subclass that changes two things. Its factory stores the given dashboard in the
 * argument bundle as JSON, under the base class's default-dashboard key. Its browser fragment is a
 * GreekLifeBrowserFragment with the updateTitle flag switched on.
 */
package com.valrenex.campustouch.navigation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.valrenex.campustouch.browser.GreekLifeBrowserFragment;
import com.valrenex.tokknox.dashboard.HomeFragment;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.gson.GsonFactory;

public class GreekLifeHomeFragment extends HomeFragment {

    public static GreekLifeHomeFragment newInstance(@NonNull Organization.Dashboard dashboard) {
        Bundle args = new Bundle();
        // The dashboard is stored as a JSON string from the shared Gson instance, so the reader
        // must decode it with a compatible Gson setup.
        args.putString(ARGS_KEY_DEFAULT_DASHBOARD, GsonFactory.obtain().toJson(dashboard));

        GreekLifeHomeFragment frag = new GreekLifeHomeFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected Fragment createBrowserFragment() {
        GreekLifeBrowserFragment frag = new GreekLifeBrowserFragment();
        Bundle args = new Bundle();
        // Turns on updateTitle for the browser fragment.
        args.putBoolean("ArgsKey.updateTitle", true);
        frag.setArguments(args);
        return frag;
    }
}
