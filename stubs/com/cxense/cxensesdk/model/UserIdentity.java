// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
package com.cxense.cxensesdk.model;

public class UserIdentity {
    public UserIdentity(String id, String type) {
    }
}
