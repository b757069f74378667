/*
 * The user either picks an image through the system content picker or resets to the default, and
 * the choice is stored as a URI string in the default shared preferences. Both paths end the
 * screen with RESULT_OK so the caller can reload the wallpaper.
 */
package com.valrenex.tokknox.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;

/**
 * Lets the user pick an image for the home screen's wallpaper, or go back to the default one. The
 * picked image's URI is saved in the default preferences under R.string.saved_preference_wallpaper.
 */
public class ChooseWallpapersActivity extends TokKnoxActivity {
    /**
     * Matched in onActivityResult to tell the image pick apart from results of other requests.
     */
    private static final int REQ_CODE_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_wallpapers);
        setUpAppBar(R.id.appBar);
    }

    public void onChooseImageButtonClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
    }

    public void onDefaultWallpaperButtonClicked(View view) {
        // Removing the key, rather than storing an empty value, means readers find no saved URI
        // and fall back to the default wallpaper.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(getString(R.string.saved_preference_wallpaper)).apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_PICK_IMAGE == requestCode) {
            // A cancelled pick, or one that returns no URI, sets no result and leaves the
            // preference and the open screen as they were.
            if (RESULT_OK == resultCode && data != null && data.getData() != null) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.saved_preference_wallpaper), data.getData().toString()).apply();
                setResult(RESULT_OK);
                finish();
            }
        } else {
            // Results for any other request code go to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
