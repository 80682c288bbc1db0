package it.welbevex.andlib.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.List;

/**
 * GenericUtility.java
 * Utilities for genera situations
 */
public class GenericUtility {

    /**
     * Throws so that even reflective instantiation fails; the class only holds static methods.
     */
    private GenericUtility() {
        throw new AssertionError("Never instantiate me!!!");
    }

    /**
     * Based on package name checks if a package is installed or not on the
     * current device
     * 
     * @return True if the package exists False otherwise
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        // Every installed application is scanned on each call. Flags 0 asks for no extra metadata,
        // because only package names are compared.
        List<ApplicationInfo> list = ctx.getPackageManager().getInstalledApplications(0);
        boolean contained = false;
        for (ApplicationInfo info : list) {
            // packageName must not be null, since equals is called on it.
            contained = packageName.equals(info.packageName);
            if (contained) {
                break;
            }
        }
        return contained;
    }

}
