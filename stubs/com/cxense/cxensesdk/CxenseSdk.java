// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
// Nothing goes to the network: events are kept in memory (getPushedEvents), and calls that would
// fetch data report an error through their callback.
package com.cxense.cxensesdk;

import com.cxense.cxensesdk.model.PageViewEvent;
import com.cxense.cxensesdk.model.UserIdentity;
import com.cxense.cxensesdk.model.WidgetContext;
import com.cxense.cxensesdk.model.WidgetItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CxenseSdk {
    private static CxenseSdk instance;

    private final CxenseConfiguration configuration = new CxenseConfiguration();
    private final String userId = UUID.randomUUID().toString();
    private final List<PageViewEvent> pushed = new ArrayList<>();

    public static synchronized CxenseSdk getInstance() {
        if (instance == null) instance = new CxenseSdk();
        return instance;
    }

    public CxenseConfiguration getConfiguration() {
        return configuration;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized void pushEvents(PageViewEvent... events) {
        for (PageViewEvent e : events) pushed.add(e);
    }

    /** The page views pushed so far. */
    public synchronized List<PageViewEvent> getPushedEvents() {
        return new ArrayList<>(pushed);
    }

    public void loadWidgetRecommendations(String widgetId, WidgetContext widgetContext, LoadCallback<List<WidgetItem>> callback) {
        callback.onError(new IllegalStateException("Cxense service not available"));
    }

    public void trackClick(String url, LoadCallback<Object> callback) {
        callback.onError(new IllegalStateException("Cxense service not available"));
    }

    public void getUserSegmentIds(List<UserIdentity> identities, List<String> siteGroupIds, LoadCallback<List<String>> callback) {
        callback.onError(new IllegalStateException("Cxense service not available"));
    }
}
