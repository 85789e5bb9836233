/*
 * Asks the package manager for the Google Play services package by name: if the lookup finds it,
 * it is installed, and a NameNotFoundException means it is absent.
 */
package chat.colombia.net;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the Google Play services package is installed on the device.
 */
public class PlayServicesChecker {

    public static boolean isPlayServicesInstalled(Context context) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
