/*
 * Sends app analytics to Google Analytics through one Tracker built from an XML config. Events
 * always carry a category and an action, and carry a label only when it is non-blank. Screen views
 * first set the tracker's screen name, adding the module name when one is given, then send an
 * app-view hit.
 */
package com.valrenex.tokknox.google.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.google.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Google Analytics service implementation. Part of the Google Play specific version of the app.
 */

public class GoogleAnalyticsService implements AnalyticsService {

    private static final String SCREEN_NAME_FORMAT = "%s (%s)";

	private Tracker tracker;

	public GoogleAnalyticsService(@NonNull Context context) {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        // newTracker takes its settings, such as the tracking ID, from this XML resource.
        tracker = analytics.newTracker(R.xml.global_tracker);
	}

	@Override
	public void recordEvent(@NonNull String category, @NonNull String action, String label) {

		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category).setAction(action);

		// Null, empty and blank labels are left off the hit.
		if (StringUtils.isNotBlank(label)) {
            builder.setLabel(label);
        }

        tracker.send(builder.build());
	}

	@Override
	public void recordScreenView(@NonNull String screenName, String moduleName) {

        if (StringUtils.isNotBlank(moduleName)) {

            // For example, screen "Inbox" with module "Chat" becomes "Inbox (Chat)".
            tracker.setScreenName(String.format(SCREEN_NAME_FORMAT, screenName, moduleName));

        } else {

            tracker.setScreenName(screenName);
        }

        // The hit uses the screen name set above, which also stays on the tracker for later hits.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
