// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), which cannot be had here, used in development and
// tests only: just the members that ViewPdfPlugActivity uses.
package com.epapyrus.plugpdf.core;

import android.content.Context;

/**
 * SDK set-up. There is no licence for this stand-in (the key in the app is a placeholder), so
 * init always refuses it with PlugPDFException.InvalidLicense, as the SDK does for a bad key.
 */
public final class PlugPDF {

    private static boolean updateCheckEnabled = true;

    private PlugPDF() {
    }

    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
        throw new PlugPDFException.InvalidLicense("No PlugPDF licence is available for this build");
    }

    public static void setUpdateCheckEnabled(boolean enabled) {
        updateCheckEnabled = enabled;
    }
}
