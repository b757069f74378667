package com.valrenex.tokknox.wallpaper;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.dashboard.HomeFragment;

/**
 * The home screen's background: the image the user chose (its URI is saved in the default
 * preferences under R.string.saved_preference_wallpaper), else the default wallpaper. Which one
 * was loaded is told to the activity and to the home fragment, so the buttons can match it.
 */
public class WallpaperFragment extends Fragment {

    public interface OnWallpaperLoadedListener {
        void onDefaultWallpaperLoaded(WallpaperFragment fragment);

        void onCustomWallpaperLoaded(WallpaperFragment fragment, String imageFilePath);
    }

    private ImageView wallpaperView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        wallpaperView = (ImageView) layout.findViewById(R.id.wallpaper);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        String uri = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.saved_preference_wallpaper), null);
        OnWallpaperLoadedListener listener = getActivity() instanceof OnWallpaperLoadedListener ? (OnWallpaperLoadedListener) getActivity() : null;
        HomeFragment home = getParentFragment() instanceof HomeFragment ? (HomeFragment) getParentFragment() : null;

        if (uri != null) {
            wallpaperView.setImageURI(Uri.parse(uri));
            if (listener != null) {
                listener.onCustomWallpaperLoaded(this, uri);
            }
            if (home != null) {
                home.onCustomWallpaperLoaded();
            }
        } else {
            wallpaperView.setImageResource(R.drawable.wallpaper_default);
            if (listener != null) {
                listener.onDefaultWallpaperLoaded(this);
            }
            if (home != null) {
                home.onDefaultWallpaperLoaded();
            }
        }
    }
}
