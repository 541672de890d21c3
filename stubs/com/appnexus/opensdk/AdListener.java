// Stand-in for the AppNexus / Xandr ad SDK (com.appnexus.opensdk), which no registry serves.
package com.appnexus.opensdk;

public interface AdListener {
    void onAdLoaded(AdView adView);

    void onAdLoaded(NativeAdResponse nativeAdResponse);

    void onAdRequestFailed(AdView adView, ResultCode resultCode);

    void onAdClicked(AdView adView);

    void onAdClicked(AdView adView, String clickUrl);

    void onLazyAdLoaded(AdView adView);

    void onAdImpression(AdView adView);

    void onAdCollapsed(AdView adView);

    void onAdExpanded(AdView adView);
}
