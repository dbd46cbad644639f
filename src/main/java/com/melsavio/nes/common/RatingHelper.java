/*
 * Builds both store links from the running package name, so they point at whichever package this
 * code is built into.
 */
package com.melsavio.nes.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class RatingHelper {

    /**
     * Opens the app's store page, else its web page. A failure does nothing.
     */
    public static void rate(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Throwable e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Throwable ignored) {
            }
        }
    }
}
