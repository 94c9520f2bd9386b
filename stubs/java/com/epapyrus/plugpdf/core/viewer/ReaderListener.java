// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), which cannot be had here, used in development and
// tests only: just the members that ViewPdfPlugActivity uses.
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

/** Callbacks of a ReaderView. */
public interface ReaderListener {

    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int offset);

    void onChangeZoom(double zoom);

    void onDoubleTapUp(MotionEvent e);

    void onLoadFinish(DocumentState.OPEN state);

    void onScroll(int x, int y);

    void onSearchFinish(boolean found);

    void onGoToPage(int currentPage, int totalPage);

    void onSingleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);
}
