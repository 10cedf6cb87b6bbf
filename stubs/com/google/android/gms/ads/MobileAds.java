// Stand-in for Google Mobile Ads' MobileAds: initialises nothing, lets the app run.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // No ads SDK to start.
    }
}
