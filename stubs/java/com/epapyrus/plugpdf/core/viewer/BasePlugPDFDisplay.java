// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), which cannot be had here, used in development and
// tests only: just the members that ViewPdfPlugActivity uses.
package com.epapyrus.plugpdf.core.viewer;

public abstract class BasePlugPDFDisplay {

    /** How pages are laid out; CONTINUOS (the SDK's spelling) is all pages one under another. */
    public enum PageDisplayMode {
        CONTINUOS
    }
}
