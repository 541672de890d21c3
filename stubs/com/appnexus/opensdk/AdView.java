// Stand-in for the AppNexus / Xandr ad SDK (com.appnexus.opensdk), which no registry serves.
package com.appnexus.opensdk;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AdView extends FrameLayout {
    private String placementID;

    AdView(Context context) {
        super(context);
    }

    public String getPlacementID() {
        return placementID;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }
}
