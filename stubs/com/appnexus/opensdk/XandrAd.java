// Stand-in for the AppNexus / Xandr ad SDK (com.appnexus.opensdk), which no registry serves.
package com.appnexus.opensdk;

import android.content.Context;

public class XandrAd {
    private static boolean initialised;

    public static void init(int memberId, Context context, boolean preCacheContent, InitListener listener) {
        initialised = true;
        if (listener != null) listener.onInitFinished();
    }

    public static boolean isInitialised() {
        return initialised;
    }
}
