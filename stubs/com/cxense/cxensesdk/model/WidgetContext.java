// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
package com.cxense.cxensesdk.model;

public class WidgetContext {
    private WidgetContext() {
    }

    public static class Builder {
        public Builder(String url) {
        }

        public WidgetContext build() {
            return new WidgetContext();
        }
    }
}
