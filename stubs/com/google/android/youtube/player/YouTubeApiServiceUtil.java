// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves.
// Answers as on a device without the YouTube app, so callers take their own player path.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
