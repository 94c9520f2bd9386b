// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), which cannot be had here, used in development and
// tests only: just the members that ViewPdfPlugActivity uses.
package com.epapyrus.plugpdf.core.viewer;

public final class DocumentState {

    private DocumentState() {
    }

    /** Outcome of opening a document, as handed to ReaderListener.onLoadFinish. */
    public enum OPEN {
        NONE
    }
}
