/*
 * Shows the image of one drive item. On a fresh start it decodes the item from a JSON intent extra
 * and puts a SharedImageViewerFragment in as the whole activity content.
 */
package com.valrenex.tokknox.document;

import android.net.Uri;
import android.os.Bundle;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.album.shared.SharedImageViewerFragment;
import com.valrenex.tokknox.utils.gson.UriConverter;

public class ImageViewerActivity extends TokKnoxActivity {
    /**
     * Key of the intent extra. Its value must be a DriveItem written as JSON; a missing value
     * makes onCreate throw IllegalArgumentException.
     */
    public static final String EXTRA_DRIVE_ITEM = "IntentKey.driveItem";
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs only on a first creation. After recreation the fragment manager restores the
        // fragment itself, so the extra is not decoded again and no second fragment is built.
        if(savedInstanceState == null) {
            // Decode the drive item
            String jsonDriveItem = getIntent().getStringExtra(EXTRA_DRIVE_ITEM);
            if (jsonDriveItem == null) {
                throw new IllegalArgumentException("Missing drive item from intent");
            }

            // The Joda date-time converters and the Uri adapter are registered so that DriveItem
            // fields of those types can be read back from the JSON.
            Gson gson = Converters.registerDateTime(new GsonBuilder()).
                    registerTypeAdapter(Uri.class, new UriConverter()).
                    create();
            DriveItem driveItem = gson.fromJson(jsonDriveItem, DriveItem.class);

            // Create the content fragment and show it as the activity content
            SharedImageViewerFragment contentFragment = SharedImageViewerFragment.newInstance(
                    driveItem.getId(), driveItem.getName(), driveItem.getCreatorId(), null, driveItem.getCreationTime().toString(), 0);
            // android.R.id.content is the activity's root view, so the fragment fills the screen
            // without a layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, contentFragment, FRAGMENT_TAG_CONTENT)
                    .commit();
        }
    }
}
