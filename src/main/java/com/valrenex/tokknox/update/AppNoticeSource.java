package com.valrenex.tokknox.update;

import android.content.Context;

/**
 * Tells its listeners whether a newer version of the app is available, and whether the update is
 * mandatory.
 */
public interface AppNoticeSource {

    interface AppNoticeListener {
        void onOptionalUpdateAvailable(AppNoticeSource source);

        void onMandatoryUpdateAvailable(AppNoticeSource source);

        void onUpdateNotFound(AppNoticeSource source);

        void onError(Exception ex);
    }

    void addListener(AppNoticeListener listener);

    void removeListener(AppNoticeListener listener);

    void checkAppUpdate(Context context);
}
