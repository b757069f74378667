package com.valrenex.tokknox.users.model;

/**
 * An image bundled with the app, named by its drawable resource ID.
 */
public class ImageFile {
    private int resId;

    public ImageFile(int drawableResId) {
        this.resId = drawableResId;
    }

    public int getResId() {
        return resId;
    }
}
