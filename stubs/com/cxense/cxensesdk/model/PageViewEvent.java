// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
package com.cxense.cxensesdk.model;

public class PageViewEvent {
    private PageViewEvent() {
    }

    public static class Builder {
        public Builder(String siteId) {
        }

        public Builder setLocation(String location) {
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
            return new PageViewEvent();
        }
    }
}
