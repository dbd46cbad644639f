/* Stand-in for the mobile ads SDK (not served by any registry here): nothing to set up without a network. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
