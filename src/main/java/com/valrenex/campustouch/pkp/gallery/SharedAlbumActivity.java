package com.valrenex.campustouch.pkp.gallery;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.gallery.album.shared.SharedDriveBrowser;

public class SharedAlbumActivity extends com.valrenex.tokknox.gallery.album.shared.SharedAlbumActivity {
    public static final String INTENT_KEY_READ_ONLY = "Intent.readOnly";

    @Override
    protected void buildSharedDrive( @NonNull SharedDriveBrowser.Builder builder ) {
        super.buildSharedDrive(builder);

        // Default to read only in case there's an issue getting our group id
        builder.setReadOnly(getIntent().getBooleanExtra(INTENT_KEY_READ_ONLY, true));
    }
}
