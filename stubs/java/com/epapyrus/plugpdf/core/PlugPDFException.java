// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), which cannot be had here, used in development and
// tests only: just the members that ViewPdfPlugActivity uses.
package com.epapyrus.plugpdf.core;

/**
 * Errors of the SDK. InvalidLicense is what PlugPDF.init throws when it refuses the licence.
 */
public class PlugPDFException extends Exception {

    public PlugPDFException(String message) {
        super(message);
    }

    public static class InvalidLicense extends PlugPDFException {
        public InvalidLicense(String message) {
            super(message);
        }
    }
}
