// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
package com.cxense.cxensesdk.model;

public class PageViewEvent {
    private final String siteId;
    private final String location;

    private PageViewEvent(String siteId, String location) {
        this.siteId = siteId;
        this.location = location;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getLocation() {
        return location;
    }

    public static class Builder {
        private final String siteId;
        private String location;

        public Builder(String siteId) {
            this.siteId = siteId;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setEventId(String eventId) {
            return this;
        }

        public Builder addCustomParameter(String key, String value) {
            return this;
        }

        public Builder addExternalUserId(String type, String id) {
            return this;
        }

        public PageViewEvent build() {
            return new PageViewEvent(siteId, location);
        }
    }
}
