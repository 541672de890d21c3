// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
package com.cxense.cxensesdk;

public class CxenseConfiguration {
    private CredentialsProvider credentialsProvider;

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }
}
