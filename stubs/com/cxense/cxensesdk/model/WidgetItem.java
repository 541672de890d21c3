// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
package com.cxense.cxensesdk.model;

import java.util.Map;

public class WidgetItem {
    private String title;
    private String url;
    private String clickUrl;
    private Map<String, Object> properties;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
