// Stand-in for the IronSource mediation SDK (ad services are not rebuilt here): it serves no ads.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    public static void init(Activity activity, String appKey) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
