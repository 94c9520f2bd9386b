package it.renvemex.MyPayRoll;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An PDF manager that wraps and simplify all methods needed to load, decode and convert PDF documents
 */
public abstract class PdfManagement {
    /**
     * An enumeration of media type of encode PDF format
     */
    enum PdfEncodeFormat {
        /**
         * Only one encoding exists. Any other value makes encodePdf return "".
         */
        BASE64
    }

    /**
     * Encodes the PDF bytes with the specified format of encoding
     * @param arrayToEncode A array of PDF data to encode
     * @param encodeFormat Format of encoding
     * @return A String with the type of bytes specified by encodeFormat as base64
     */
    public static String encodePdf(byte[] arrayToEncode, PdfEncodeFormat encodeFormat) {
        try {
            if (encodeFormat == PdfEncodeFormat.BASE64) {
                // Base64.DEFAULT inserts a line break every 76 output characters.
                return Base64.encodeToString(arrayToEncode, Base64.DEFAULT);
            }
        } catch (Exception ex) {
            Log.e("PdfManagementClass", "encode: Fail to encode PDF.", ex);
        }
        return "";
    }

    /**
     * Reads all contents of PDF stream
     * @param pdfStream Input stream containing PDF stream document
     * @return Byte array of PDF documents, null otherwise
     */
    private static byte[] readStream(InputStream pdfStream) {
        //Output stream for buffering PDF byte array
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        //Buffer for 1 kb streams
        byte [] bufPdf = new byte[1024];
        // Copies 1 KB at a time until read returns -1, so the whole document is held in memory
        // before any size check.
        int numReadBytes;
        try {
            while ((numReadBytes = pdfStream.read(bufPdf)) != -1) {
                bo.write(bufPdf, 0, numReadBytes);
            }
        } catch (IOException ex) {
            Log.e("PdfManagementClass", "getBytesFromPdf: Error reading from PDF input stream ", ex);
            // null signals a read failure, which loadPdf passes on.
            return null;
        }
        //Gets buffered bytes
        return bo.toByteArray();
    }

    /**
     * Loads a PDF document from the specified uri
     * @param resolver A reference to the content resolver instance to load and read PDF bytes
     * @param fileUri A reference to the PDF file attachment, null if no attachment exists
     * @param maxPDFSizeKb Maximum allowed size in Kb; if not positive, 200 is used
     * @return An array of byte extracted from PDF document field from Uri, null on error or when the size limit is exceeded
     */
    public static byte[] loadPdf(ContentResolver resolver, Uri fileUri, double maxPDFSizeKb) {
        //Default maximum size is 200 Kb
        if (!(maxPDFSizeKb > 0)) maxPDFSizeKb = 200;
        // Stays null when fileUri is null, the stream cannot be opened, or an IOException occurs.
        byte[] pdfBytes = null;
        //Reads bytes from the PDF uri
        if (fileUri != null) {
            try {
                InputStream pdfStream = resolver.openInputStream(fileUri);
                if (pdfStream != null) {
                    pdfBytes = readStream(pdfStream);
                    //Check result
                    if (pdfBytes == null) {
                        return null;
                    } else {
                        // Integer division rounds down. 204,799 bytes gives 199 Kb and passes a
                        // 200 Kb limit, while 205,824 bytes gives 201 Kb and is rejected.
                        int pdfKbSize = pdfBytes.length / 1024;
                        if (pdfKbSize > maxPDFSizeKb) {
                            //If PDF is too big, return a null reference
                            Log.w("PdfManagementClass", "getPdf: PDF is too big " +
                                            pdfKbSize + "Kb/" +
                                            maxPDFSizeKb + "Kb. Returning empty PDF");
                            return null;
                        }
                    }
                }
            } catch (IOException ex) {
                Log.e("PdfManagementClass", "getPdf: Generic exception on IO when reading PDF", ex);
            }
        }
        return pdfBytes;
    }
}
