// Stand-in for the AppNexus / Xandr ad SDK (com.appnexus.opensdk), which no registry serves.
// No ad is ever served: loadAd() reports UNABLE_TO_FILL to the listener on the main looper.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BannerAdView extends AdView {
    public enum AdAlignment { CENTER }

    private ANClickThroughAction clickThroughAction = ANClickThroughAction.OPEN_DEVICE_BROWSER;
    private boolean expandsToFitScreenWidth;
    private int autoRefreshInterval;
    private AdListener adListener;

    public BannerAdView(Context context) {
        super(context);
    }

    /**
     * This setter and those for keywords, size, resizing and alignment are empty in this stub,
     * while the AppNexus SDK's banner stores these values and applies them when loading and
     * showing an ad.
     */
    public void setInventoryCodeAndMemberID(int memberID, String inventoryCode) {
    }

    public void addCustomKeywords(String key, String value) {
    }

    public void setAdSize(int width, int height) {
    }

    public ANClickThroughAction getClickThroughAction() {
        return clickThroughAction;
    }

    public void setClickThroughAction(ANClickThroughAction clickThroughAction) {
        this.clickThroughAction = clickThroughAction;
    }

    public void setResizeAdToFitContainer(boolean resizeAdToFitContainer) {
    }

    public boolean getExpandsToFitScreenWidth() {
        return expandsToFitScreenWidth;
    }

    public void setExpandsToFitScreenWidth(boolean expandsToFitScreenWidth) {
        this.expandsToFitScreenWidth = expandsToFitScreenWidth;
    }

    public int getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    public void setAutoRefreshInterval(int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public void setAdAlignment(AdAlignment adAlignment) {
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdRequestFailed(this, new ResultCode(ResultCode.UNABLE_TO_FILL, "No ad to show"));
            }
        });
        return true;
    }

    public void destroy() {
        adListener = null;
    }
}
