/*
 * Opens web pages in an external app. Each profile helper adds the given id to a fixed site URL
 * and passes it to displayWebpage. That method parses the URL, checks that some activity can
 * handle ACTION_VIEW, and then either starts that activity or shows an error message.
 */
package com.valrenex.campustouch.pkp.profiles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.utils.ProgressUtils;

import org.apache.commons.lang3.StringUtils;

public class SocialUtils {

  public static void displayFacebookProfile(@NonNull Activity activity, @NonNull String facebookId) {
    displayWebpage(activity, "https://www.facebook.com/" + facebookId);
  }

  public static void displayTwitterProfile(@NonNull Activity activity, @NonNull String twitterId) {
    if (StringUtils.startsWith(twitterId, "@")) {
      displayWebpage(activity, "https://twitter.com/" + twitterId.substring(1));
    } else {
      displayWebpage(activity, "https://twitter.com/" + twitterId);
    }
  }

  public static void displayInstagramProfile(@NonNull Activity activity, @NonNull String instagramId) {
    displayWebpage(activity, "https://instagram.com/" + instagramId);
  }

  public static void displayLinkedInProfile(@NonNull Activity activity, @NonNull String linkedInId) {
    displayWebpage(activity, "https://www.linkedin.com/in/" + linkedInId);
  }

  public static void displayWebpage(@NonNull Activity activity, @NonNull String url) {
    Uri uri = null;
    // If parsing throws, uri stays null and the invalid-website error is shown.
    try {
      uri = Uri.parse(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (null != uri) {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // The intent is started only if at least one app resolves it, because startActivity would
      // throw ActivityNotFoundException otherwise.
      if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
        activity.startActivity(intent);
      } else {
        ProgressUtils.showError(activity, R.string.error_msg_browser_app_not_found);
      }
    } else {
      ProgressUtils.showError(activity, R.string.error_msg_invalid_website);
    }
  }

} // End of class
