/*
 * Static helpers that force HTTPS on a URL and compare the device's Android major version.
 */
package com.bravalor.viewpay;

import android.os.Build;

public final class Utils {
    public static String urlToHTTPS(String url){
        if(url.startsWith("https"))
            return url;

        return url.replaceFirst("^http:", "https:");
    }

    public static boolean isVestionBiggerThan(int version){
        // Compare the major version: the leading digits of the release string
        String release = Build.VERSION.RELEASE;
        int end = 0;
        while (end < release.length() && Character.isDigit(release.charAt(end)))
            end++;
        // For example, release "4.4.2" stops at the first dot and gives 4, so
        // isVestionBiggerThan(4) is false.
        Integer bVersion = Integer.valueOf(release.substring(0, end));

        return bVersion > version;
    }
}
