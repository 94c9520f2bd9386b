package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.CryptoUtils;
import app.data.request.SecureFileStore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An Image manager that wraps and simplify all methods needed to load, decode, resize, encode and convert images
 */
public abstract class ImageManagement {

    /**
     * An enumeration of media type of encode image format
     */
    enum ImageEncodeFormat {
        /**
         * Only one encoding exists. Any other value makes encode return "".
         */
        BASE64
    }

    /**
     * The list of supported media types
     */
    public static final String[] supportedMimeTypes = {"image/jpeg",
            "image/png"};

    /**
     * Compress a bitmap using the specified format and quality (between 0 to 100)
     * @param bitmap A bitmap object to compress now in encoded format
     * @param format The compress format to use by the decoder
     * @param quality A percentage of quality (good image) from a range of 0 to 100
     * @return Returns an array of byte that contains the encoded bitmap, or an empty array if bitmap is null
     */
    private static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // A null bitmap yields an empty array rather than an exception, so callers can check
        // length == 0.
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(format, quality, stream);
            byte[] byteArray = stream.toByteArray();
            return byteArray;
        } else {
            return new byte[0];
        }
    }

    /**
     * Encodes an image from a byte array to a base64 string
     * @param arrayToEncode An array of byte to be encoded
     * @param encodeFormat Format of encoding
     * @return Returns an string having source image specified converted to base64
     */
    public static String encode(byte[] arrayToEncode, ImageEncodeFormat encodeFormat) {
        try {
            if (encodeFormat == ImageEncodeFormat.BASE64) {
                // Base64.DEFAULT inserts a line break every 76 output characters.
                return Base64.encodeToString(arrayToEncode, Base64.DEFAULT);
            }
        } catch (Exception ex) {
            Log.e("ImageManagement", "encode: Fail to encode", ex);
        }
        // Reached when the format is not BASE64 or encoding threw.
        return "";
    }

    /**
     * Gets an array of byte with the encoded image specified that has the specified maximum size and the specified format of encoding
     * @param resolver A reference to the Content Resolver Object
     * @param objectFile The uri object of File resource to read
     * @param compressFormat The Format of the compression (PNG, JPEG, ...)
     * @param maxWidth Maximum width after resize/decompression
     * @param maxHeight Maximum height after resize/decompression
     * @param quality Quality of resize/decompression
     * @return An array of byte with the compressed image, empty on error
     */
    public static byte[] getBytesFromImage(final ContentResolver resolver,
                                           Object objectFile,
                                           Bitmap.CompressFormat compressFormat,
                                           int maxWidth, int maxHeight, int quality) {
        // Stays empty if decoding, rotating or compressing fails.
        byte[] bytes = new byte[0];
        if (compressFormat == null) {
            // A null format falls back to JPEG, and a quality of 0 or less falls back to 60.
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        try {
            Bitmap bmp = decodeResizedBitmap(resolver,objectFile, maxWidth, maxHeight);
            bmp = rotateBitmap(resolver, objectFile, bmp);
            bytes = compressBitmap(bmp, compressFormat, quality <= 0 ? 60 : quality);
        } catch (OutOfMemoryError ex) {
            Log.e("ImageManagement", "getBytesFromCameraImage: Image is too big", ex);
        } catch (Exception ex) {
            Log.e("ImageManagement", "getBytesFromCameraImage: Generic exception on file: " + objectFile, ex);
        }
        return bytes;
    }

    /**
     * Resizes a bitmap specifying width and height of both and rotate to correct the orientation of the bitmap based on its EXIF tag
     * @param resolver A reference to the content resolver instance
     * @param objectFile A reference to image file to be resized; must be Uri (mapped to Gallery) ot File (mapped to internal storage or external storage)
     * @param maxWidth Max width of resized bitmap
     * @param maxHeight Max height of resized bitmap
     * @return A Bitmap object of the file loaded memory
     */
    public static Bitmap loadBitmap(ContentResolver resolver, Object objectFile, int maxWidth, int maxHeight) {
        // Subsampling happens before rotation, so maxWidth and maxHeight limit the unrotated
        // image.
        Bitmap bitmap = decodeResizedBitmap(resolver, objectFile, maxWidth, maxHeight);
        if (bitmap != null) {
            bitmap = rotateBitmap(resolver, objectFile, bitmap);
        }
        return bitmap;
    }

    /**
     * Utility method to get the drawable id from its name in the R file of android
     * @param context The current context instance
     * @param drawableName The name of the drawable resource
     * @return Return an int representing the id of the resources retrieved or -1 on error
     */
    public static int getDrawableId(Context context, String drawableName) {
        int resId;
        String resourceName = drawableName.
                replaceAll(".png", "").
                replaceAll("-", "_").toLowerCase();

        // Lookup order is: the normalized name ("Home-Page.png" becomes "home_page"), then
        // "cell_menu_" plus the lowercased raw name, then "cell_menu_icon_" plus the same. The
        // prefixed lookups do not use the normalized name. getIdentifier returns 0 when nothing
        // matches, which ends in -1.
        if (context.getResources().getIdentifier(resourceName, "drawable", "it.renvemex.MyPayRoll") > 0)
            resId = context.getResources().getIdentifier(resourceName, "drawable", "it.renvemex.MyPayRoll");
        else if (context.getResources().getIdentifier("cell_menu_" + drawableName.toLowerCase(), "drawable", "it.renvemex.MyPayRoll") > 0)
            resId = context.getResources().getIdentifier("cell_menu_" + drawableName.toLowerCase(), "drawable", "it.renvemex.MyPayRoll");
        else if (context.getResources().getIdentifier("cell_menu_icon_" + drawableName.toLowerCase(), "drawable", "it.renvemex.MyPayRoll") > 0)
            resId = context.getResources().getIdentifier("cell_menu_icon_" + drawableName.toLowerCase(), "drawable", "it.renvemex.MyPayRoll");
        else
            resId = -1;
        return resId;
    }

    /**
     * Reads image file information
     * @param resolver A reference to the content resolver instance
     * @param objectFile A reference to image file to be resized; must be Uri (mapped to Gallery) ot File (mapped to internal storage or external storage)
     * @return A BitmapFactory.Options object with image properties if successful
     * @throws IOException Thrown if the image stream cannot be opened or closed
     */
    private static BitmapFactory.Options readImageBounds(ContentResolver resolver, Object objectFile) throws IOException {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();

        // Reads only the width and height, without allocating pixels. decodeStream then returns
        // null, and the sizes are in outWidth and outHeight.
        boundsOptions.inJustDecodeBounds = true;
        //Extracts image parameters
        InputStream inputStream = objectFile instanceof File ?
                new FileInputStream((File) objectFile) :
                resolver.openInputStream((Uri)objectFile);
        BitmapFactory.decodeStream(inputStream, null, boundsOptions);
        if (inputStream != null) {
            inputStream.close();
        }
        return boundsOptions;
    }

    /**
     * Read the image specified and reads the orientation of image
     * based on image Gallery metadata, extracted by resolver instance
     * @param resolver A reference to the resolver content instance
     * @param bitmapFileObject A reference to image file to be rotated; must be Uri (mapped to Gallery) ot File (mapped to internal storage or external storage)
     * @return an angle with the amount to rotate the image source bitmap
     */
    private static int getImageRotation(ContentResolver resolver, Object bitmapFileObject) {
        // File sources read the EXIF tag. Uri sources read the MediaStore column.
        if (bitmapFileObject instanceof File) {
            try {
                ExifInterface exif = new ExifInterface(((File)bitmapFileObject).getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 0;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
                // Flipped or transposed EXIF orientations are treated as no rotation.
                return 0;
            } catch (IOException ex) {
                Log.e("ImageManagement", "getRotation: Cannot get rotation from Camera(File) image", ex);
                return 0;
            }
        } else {
            //For images taken from Gallery, the orientation is read from the MediaStore (API 29+)
            Uri imageUri = (Uri) bitmapFileObject;
            int orientation = 0;
            // Below API 29 no orientation is read for Uri images, so they are never rotated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String[] projection = {MediaStore.Images.Media.ORIENTATION};
                try (Cursor c = resolver.query(imageUri, projection, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        orientation = c.getInt(c.getColumnIndex(projection[0]));
                    }
                } catch (Exception ex) {
                    Log.e("ImageManagement", "getRotation: Cannot retrieve image orientation from Gallery(Uri) image", ex);
                }
            }
            return orientation;
        }
    }

    /**
     * Gets the amount of sub sampling between original image and reduced image
     * @param reqWidth Required width of reduced image
     * @param reqHeight Required height of reduced image
     * @param options Effective dimension of image bitmap
     * @return An integer that represents the amount of reduced image into original source
     */
    private static int calculateInSampleSize(
            int reqWidth, int reqHeight, BitmapFactory.Options options) {
        //If image has effective width or height (NOT 0), extracts best ratio of sub sampling
        if (options.outHeight > 0 && options.outWidth > 0 &&
                (options.outWidth > reqWidth ||
                        options.outHeight > reqHeight)) {
            // Calculates the smallest ratio between required size and image size
            double ratio = Math.min((double) reqWidth / options.outWidth, (double) reqHeight / options.outHeight);
            // Example: a 4000x3000 image with 1024x1024 requested gives ratios 0.256 and 0.341.
            // The minimum is 0.256, and 1/0.256 = 3.9 truncates to 3. The decoder may round this
            // down to a power of two.
            if (ratio > 0) {
                //Gets best scale of image to be reduced
                int scale = (int) (1.0 / ratio);
                if (scale >= 1) {
                    return scale;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            // Images already within the requested size, or whose bounds could not be read (0),
            // decode at full size.
            return 1;
        }
    }

    /**
     * Gets the temporary file for image needed for decoding
     * @return A reference to the temporary image
     */
    public static File getTempFile() {
        // The folder choice depends on AppUtils.isAlwaysEnabled(). The file name is fixed, so
        // every caller shares and overwrites the same temp file.
        File tmpFolder = AppUtils.isAlwaysEnabled() ?
                new File(SecureFileStore.getInternalNestedDir(), "Temp") :
                new File(SecureFileStore.getExternalNestedDir() + File.separator + "Temp");
        if (!tmpFolder.exists()) {
            boolean mkDir = tmpFolder.mkdirs();
            Log.d("ImageManagement", "getTempFile: Directory " + tmpFolder.toString() + "is created with exit code: " + mkDir);
        }
        return new File(tmpFolder, "image.tmp");
    }

    /**
     * Loads an image from the user directory using the file name specified, decrypts bytes of
     * image and decodes them
     * @param typeName When empty, the image is read from the Temp directory
     * @param resourceName The directory and base name of the image file
     * @param resourceFileName The extension of the image file
     * @return A reference to the bitmap decoded
     */
    public static Bitmap loadImageFromFile(String typeName, String resourceName, String resourceFileName) {
        // An empty typeName reads from "Temp". Empty names fall back to "tempImg" and "jpeg". For
        // example, ("", "", "") reads Temp/tempImg.jpeg, and ("x", "Receipts", "png") reads
        // Receipts/Receipts.png. This naming must stay identical to writeImageToFile.
        byte[] encryptedBytes = SecureFileStore.readBytesNested(typeName.isEmpty() ?
                        "Temp" : resourceName,
                (resourceName.isEmpty() ? "tempImg" : resourceName) + "."
                        + (resourceFileName.isEmpty() ? "jpeg" : resourceFileName));
        byte[] imageBytes = new byte[0];
        try {
            // Files are decrypted with the current user id. A file written under another id fails
            // here.
            imageBytes = CryptoUtils.decryptBytes(encryptedBytes, AppSettings.getCipher());
        } catch (Exception ex) {
            Log.e("ImageManagement", "loadImageFromFile: Cannot decode or decrypt image", ex);
        }
        // If decryption fails, imageBytes is empty and decodeByteArray returns null.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return bitmap;
    }

    /**
     * Rotates bitmap to applied image orientation
     * @param resolver A reference to the resolver content instance
     * @param bitmapFileObject The image file object
     * @param bitmap The bitmap to rotate
     * @return A reference to the rotated bitmap
     */
    private static Bitmap rotateBitmap(ContentResolver resolver, Object bitmapFileObject, Bitmap bitmap) {
        Matrix m = new Matrix();
        m.postRotate(bitmapFileObject != null ? getImageRotation(resolver, bitmapFileObject) : 0);
        // The filter flag smooths the rotated pixels. With a rotation of 0, the returned bitmap
        // may be the source object itself.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Decodes an image subsampled to the desired size
     * @param resolver A reference to the Content Resolver instance
     * @param bitmapFileObject The image file object
     * @param maxWidth Max width desired
     * @param maxHeight Max height desired
     * @return A reference to the Bitmap object of decoded resized bitmap
     */
    private static Bitmap decodeResizedBitmap(ContentResolver resolver, Object bitmapFileObject, int maxWidth, int maxHeight) {
        if (bitmapFileObject == null) {
            return null;
        } else {
            //If no max size is specified, 1024 is used
            maxWidth = maxWidth == 0 ? 1024 : maxWidth;
            maxHeight = maxHeight == 0 ? 1024 : maxHeight;
            try {
                //Extracts image parameters
                BitmapFactory.Options boundsOptions = readImageBounds(resolver, bitmapFileObject);
                //Opens the image stream again for decoding
                InputStream inputStream = bitmapFileObject instanceof File ?
                        new FileInputStream((File) bitmapFileObject) :
                        resolver.openInputStream((Uri)bitmapFileObject);
                BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
                //Resizes bitmap stream best value of subsampling
                resizeOptions.inSampleSize = calculateInSampleSize(maxWidth, maxHeight, boundsOptions);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, resizeOptions);
                if (bitmap != null)
                    Log.d("ImageManagement", "resizeBitmapFromUri: Bitmap for resized has total bytes = " + bitmap.getByteCount());
                if (inputStream != null) {
                    inputStream.close();
                }
                return bitmap;
            } catch (Exception ex) {
                Log.e("ImageManagement", "resizeBitmap: Generic error on subsample", ex);
            }
            // Returns null on any decoding failure, including an unreadable source.
            return null;
        }
    }

    /**
     * Writes a bitmap to an user file
     * @param imageToSaveBytes Byte stream of image to save
     * @param typeName When empty, the image is written to the Temp directory
     * @param directoryName The directory and base name of the image file
     * @param fileName The extension of the image file
     */
    public static void writeImageToFile(byte[] imageToSaveBytes,
                                        String typeName,
                                        String directoryName,
                                        String fileName) {
        // The directory and file name follow the same rules as loadImageFromFile, so a saved image
        // can be read back with the same three arguments.
        String imageDirectoryName = typeName.isEmpty() ? "Temp" : directoryName;
        String imageFileFormat = (directoryName.isEmpty() ? "tempImg" : directoryName) + "."
                + (fileName.isEmpty() ? "jpeg" : fileName);
        try {
            // Encryption uses the current user id as key, tying the file to that user.
            byte[] encryptedByteBuffer = CryptoUtils.encryptBytes(imageToSaveBytes, AppSettings.getCipher());
            SecureFileStore.writeBytesNested(imageDirectoryName, imageFileFormat, encryptedByteBuffer);
        } catch (Exception ex) {
            Log.e("ImageManagement", "writeBytesImageToFile: Cannot encrypt or save image to User directory", ex);
        }
    }
}
