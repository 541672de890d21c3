package com.tallevel.grdroid.ads;

import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What an ad listener may read of an {@link Advertisement}. Declared in Java so Kotlin callers can
 * use both forms, advert.getHtmlHeight() and advert.htmlHeight.
 */
public interface BaseAdvertisement {
    /** Width of the ad's HTML, in dp. */
    int getHtmlWidth();

    /** Height of the ad's HTML, in dp. */
    int getHtmlHeight();

    /** The ad's own instance number, not the Android view id. */
    int getId();

    /** The view that shows the ad. */
    @NonNull
    View getView();

    /** The container the ad is attached to, null while it is not attached. */
    @Nullable
    ViewParent getViewParent();

    /** True once the ad has been loaded and handed to the listener. */
    boolean isReady();

    /** Fits the ad into newWidth x newHeight pixels, keeping the HTML aspect ratio. */
    void setDimens(int newWidth, int newHeight);
}
