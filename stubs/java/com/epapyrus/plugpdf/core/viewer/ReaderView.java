// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), which cannot be had here, used in development and
// tests only: just the members that ViewPdfPlugActivity uses.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an opened PDF: every page is drawn with android.graphics.pdf.PdfRenderer into an image,
 * and the images are stacked in a vertical scrolling list. PdfRenderer reads from a seekable file,
 * so the bytes are written to a temporary file in the cache folder, which is deleted as soon as
 * the renderer has it open.
 */
public class ReaderView extends ScrollView {

    private final LinearLayout pages;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.CONTINUOS;
    private ReaderListener listener;

    public ReaderView(Context context) {
        this(context, null);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Opens the first length bytes of data as a PDF and shows all its pages. The password is not
     * used. When the bytes cannot be opened the view stays empty and an IllegalStateException is
     * thrown.
     */
    public void openData(byte[] data, int length, String password) {
        clear();
        File file = null;
        try {
            file = File.createTempFile("reader", ".pdf", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data, 0, length);
            } finally {
                out.close();
            }
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            showPages();
        } catch (IOException | RuntimeException e) {
            clear();
            throw new IllegalStateException("The PDF cannot be opened", e);
        } catch (LinkageError e) {
            // PdfRenderer's native part is missing where the app runs on a plain JVM (Robolectric).
            clear();
            throw new IllegalStateException("PdfRenderer is not available here", e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private void showPages() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            try {
                int height = Math.max(1, (int) ((long) width * page.getHeight() / Math.max(1, page.getWidth())));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ImageView image = new ImageView(getContext());
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(bitmap);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = gap;
                pages.addView(image, params);
            } finally {
                page.close();
            }
        }
    }

    /** Only continuous display exists here: the pages are always one under another. */
    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
    }

    public void setReaderListener(ReaderListener readerListener) {
        listener = readerListener;
    }

    /** The open document, or null when none is open. */
    public PdfRenderer getDocument() {
        return renderer;
    }

    /** Closes the document and removes its pages. */
    public void clear() {
        pages.removeAllViews();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }
}
