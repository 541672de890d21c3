// Stand-in for the AppNexus / Xandr ad SDK (com.appnexus.opensdk), which no registry serves.
package com.appnexus.opensdk.utils;

public class Settings {
    private static final Settings settings = new Settings();

    public String ua;

    public static Settings getSettings() {
        return settings;
    }
}
