// Stand-in for the Radaee PDF library (com.radaee), a PDF renderer that no registry serves.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static String mKey;
    public static String mEmail;
    public static int g_readerview_bg_color;
    public static int g_view_mode;
    public static int g_render_quality;
    public static float g_view_zoom_level;

    public static void Init(Context context) {
    }

    public static void default_config() {
    }
}
