/*
 * Stores and reads files under a fixed app folder inside the app's private files directory,
 * optionally nested under a folder named by AppSettings.getUserCode() and, below that, one named
 * by AppSettings.getRapporto(). Public wrappers choose the depth with two flags: Root uses
 * neither, Subfolder uses the user code and Nested uses both. The private helpers each rebuild
 * that same base path and call fileExists, canAccess and createDir to check or prepare folders
 * before reading or writing. Strings are saved as serialized Java objects, so readString only
 * understands files written by writeString. appContext must be set before any call.
 */
package app.data.request;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public abstract class SecureFileStore {
    /**
     * getStorageRoot, getPathRecordFile and saveFileForSharing all dereference this field.
     */
    static public Context appContext;

    /**
     * Only delegates to fileExists, so accessible means the path exists under the chosen base,
     * whether it is a file or a folder.
     */
    private static boolean canAccess(String filepath, boolean useUserFolder, boolean useRapportoFolder) {
        if (fileExists(filepath, useUserFolder, useRapportoFolder)) {
            return true;
        }
        return false;
    }

    /**
     * Both paths are relative to the same base folder. Returns false when no user code is
     * available, the source is missing, the destination folder cannot be created or an IOException
     * occurs.
     */
    private static boolean copyFile(String srcDir, String srcFilename, String dstDir, String dstFilename, boolean useUserFolder, boolean useRapportoFolder) {
        String appFolder = getInternalRoot();
        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return false;
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                // The base becomes root/<user code>/<rapporto>, with the last level only when
                // useRapportoFolder is set.
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }

        if (!fileExists(srcDir + File.separator + srcFilename, useUserFolder, useRapportoFolder))
            return false;
        //Create the destination folder if it is missing
        if (!canAccess(dstDir, useUserFolder, useRapportoFolder)) {
            if (!createDir(dstDir, useUserFolder, useRapportoFolder))
                return false;
        }
        //if file already exists ... then remove it first
        if (fileExists(dstDir + File.separator + dstFilename, useUserFolder, useRapportoFolder)) {
            // Any existing destination file is removed first, so the copy always starts from an
            // empty target.
            deleteFile(dstDir + File.separator + dstFilename, useUserFolder, useRapportoFolder);
        }
        String fullSrcPath = appFolder + File.separator + srcDir + File.separator + srcFilename;
        String fullDstPath = appFolder + File.separator + dstDir + File.separator + dstFilename;

        try {
            File srcFile = new File(fullSrcPath);
            File dstFile = new File(fullDstPath);

            InputStream input = new FileInputStream(srcFile);
            OutputStream output = new FileOutputStream(dstFile);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the source.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            input.close();
            output.close();

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns true whenever the path existed beforehand, because the result of File.delete is
     * ignored. File.delete removes only files and empty folders.
     */
    private static boolean deleteFile(String filepath, boolean useUserFolder, boolean useRapportoFolder) {
        String appFolder = getInternalRoot();

        if (fileExists(filepath, useUserFolder, useRapportoFolder)) {
            if (useUserFolder) {
                if (AppSettings.getUserCode() == "")
                    return false;
                appFolder += File.separator + AppSettings.getUserCode();
                if (useRapportoFolder) {
                    appFolder += File.separator + AppSettings.getRapporto();
                }
            }
            String fullpath = appFolder + File.separator + filepath;

            File f = new File(fullpath);
            f.delete();

            return true;
        } else {
            return false;
        }
    }

    /*
     * Deletes files whose names start with "DEC" from the "Files" folder of the current user.
     */
    public static void deleteDecryptedFiles() {
        // Looks only at the user level, with no rapporto folder, and skips the listing entirely
        // when the Files folder is absent. Subfolders are never entered, and a name such as
        // "dec_report.pdf" matches because the check upper-cases it.
        if (canAccessSubfolder("Files"))
        {
            String fullpath = getInternalDir(true, false) + File.separator + "Files";

            File dir = new File(fullpath);
            File[] files = dir.listFiles();

            // listFiles returns null when the path is not a directory or an I/O error occurs.
            if (files == null) return;

            for (File file : files) {
                if (file.isFile()) {
                    if (file.getName().toUpperCase().startsWith("DEC")) {
                        deleteFile("Files" + File.separator + file.getName(), true, false);
                    }
                }
            }
        }
    }

    /**
     * When a user folder is requested but no user code is set, the method reports false, which
     * every caller treats as missing.
     */
    private static boolean fileExists(String filepath, boolean useUserFolder, boolean useRapportoFolder) {
        String appFolder = getInternalRoot();

        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return false;
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }
        String fullpath = appFolder + File.separator + filepath;

        return new File(fullpath).exists();
    }

    public static File getPathRecordFile() {
        // Lies directly under the private files directory, outside the app folder used by the
        // other methods.
        return new File(appContext.getFilesDir(), "file_path");
    }

    public static void saveStringInternal(String dirpath, String filename, String text) {
        // Stores under the app folder with no user or rapporto level.
        writeString(dirpath, filename, text, false, false);
    }

    public static void saveStringNested(String dirpath, String filename, String text) {
        writeString(dirpath, filename, text, true, true);
    }

    public static void saveStringSubfolder(String dirpath, String filename, String text) {
        writeString(dirpath, filename, text, true, false);
    }

    public static boolean useExternalStorage() {
        // Always false, so getStorageRoot always resolves to the private files directory.
        return false;
    }

    public static String getInternalRoot() {
        File root = getStorageRoot();
        // Joining parent and name rebuilds the root's own path before the fixed app folder name is
        // appended, e.g. .../files becomes .../files/<app folder>.
        return root.getParent() + File.separator + root.getName() + File.separator + "MyPayRoll";
    }

    public static String getExternalRoot() {
        File root = getExternalStorageRoot();
        // Same shape on shared external storage; only getExternalDir builds on it.
        return root.getParent() + File.separator + root.getName() + File.separator + "MyPayRoll";
    }

    public static void createDirectory(String path) {
        createDir(path, false, false);
    }

    public static Uri saveFileForSharing(String filename, byte[] fileBytes) {
        // The record file is used as a folder and created with mkdir when missing, and the shared
        // file is placed inside it.
        File file = getPathRecordFile();
        if (!file.exists()) {
            file.mkdir();
        }
        File myExternalFile = new File(file, filename);

        try {
            myExternalFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(myExternalFile);
            fileOutputStream.write(fileBytes);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // FileProvider builds the content URI with the authority packageName + ".provider", which
        // has to match a provider declared for the app that covers this folder.
        Uri resultUri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", myExternalFile);

        return resultUri;
    }

    public static void writeBytesNested(String dirPath, String fileName, byte[] bytes) {
        writeBytes(dirPath, fileName, bytes, true, true);
    }

    public static void writeBytesSubfolder(String dirPath, String fileName, byte[] bytes) {
        writeBytes(dirPath, fileName, bytes, true, false);
    }

    public static void deleteFileNested(String filepath) {
        deleteFile(filepath, true, true);
    }

    public static boolean canAccessRoot(String filepath) {
        // No user code parameter is required
        return canAccess(filepath, false, false);
    }

    public static boolean canAccessSubfolder(String filepath) {
        //uses the user code to get the internal folder
        return canAccess(filepath, true, false);
    }

    public static File getStorageRoot() {
        // getStorageRoot chooses the root according to useExternalStorage.
        if (!useExternalStorage())
            return appContext.getFilesDir();
        else
            return Environment.getExternalStorageDirectory();
    }

    public static File getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean copyFileNested(String srcDir, String srcFilename, String dstDir, String dstFilename) {
        return copyFile(srcDir, srcFilename, dstDir, dstFilename, true, true);
    }

    public static boolean fileExistsRoot(String filepath) {
        // No user code parameter is required
        return fileExists(filepath, false, false);
    }

    public static boolean fileExistsNested(String filepath) {
        return fileExists(filepath, true, true);
    }

    public static boolean fileExistsSubfolder(String filepath) {
        return fileExists(filepath, true, false);
    }

    public static byte[] readBytesNested(String dirPath, String fileName) {
        return readBytes(dirPath, fileName, true, true);
    }

    public static byte[] readBytesSubfolder(String dirPath, String fileName) {
        return readBytes(dirPath, fileName, true, false);
    }

    public static String readStringNested(String dirPath, String filename) {
        return readString(dirPath, filename, true, true);
    }

    public static String readStringSubfolder(String dirPath, String filename) {
        return readString(dirPath, filename, true, false);
    }

    public static double getAvailableSpaceMb() {
        StatFs stat = new StatFs(getStorageRoot().getPath());
        // The double casts stop the block product from overflowing, e.g. 100000 blocks of 4096
        // bytes are 409,600,000 bytes, about 390.6 MB.
        double bytesAvailable = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() / 1024 / 1024; //Mb free
        return bytesAvailable;
    }

    /**
     * Returns null when no user code is set, the folder or file is missing, or reading fails.
     * Otherwise the array is sized from file.length().
     */
    private static byte[] readBytes(String dirPath, String fileName, boolean useUserFolder, boolean useRapportoFolder) {
        byte[] bytestream = null;
        FileInputStream fileInputStream = null;
        String appFolder = getInternalRoot();
        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return null;
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }

        if (!canAccess(dirPath, useUserFolder, useRapportoFolder))
            return null;

        String path = appFolder + File.separator + dirPath;

        if (!fileExists(dirPath + File.separator + fileName, useUserFolder, useRapportoFolder))
            return null;

        try {
            File file = new File(path + File.separator + fileName);
            fileInputStream = new FileInputStream(file);
            // Read the file into a byte array
            bytestream = new byte[(int) file.length()];
            // A single read fills the array sized to the whole file.
            fileInputStream.read(bytestream);
        } catch (FileNotFoundException e) {
            bytestream = null;
        } catch (IOException e) {
            bytestream = null;
        }finally {
            if (fileInputStream != null){
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return bytestream;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    public static String getInternalNestedDir() {
        return getInternalDir(true, true);
    }

    public static String getExternalNestedDir() {
        return getExternalDir(true, true);
    }

    /**
     * Creates the base folder, including the user and rapporto levels, and then the relative path.
     * The result reports whether a directory stands at the path afterwards.
     */
    private static boolean createDir(String path, boolean useUserFolder, boolean useRapportoFolder) {
        String appFolder = getInternalRoot();

        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return false;
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }
        //Check for base folder first before creating the sub folder
        File baseFolder = new File(appFolder);
        if (!baseFolder.exists())
            baseFolder.mkdirs();

        String fullpath = appFolder + File.separator + path;

        File folder = new File(fullpath);

        if (fileExists(path, useUserFolder, useRapportoFolder))
        {
            // File.delete removes a file or an empty folder but leaves a non-empty folder alone.
            // In that case mkdirs finds the folder already there, and isDirectory still returns
            // true.
            folder.delete();
        }
        folder.mkdirs();
        return folder.isDirectory();
    }

    private static String getInternalDir(boolean useUserFolder, boolean useRapportoFolder) {
        //Internal root, optionally with user and rapporto subfolders; empty if no user code is set
        String appFolder = getInternalRoot();

        // getInternalNestedDir and deleteDecryptedFiles call this method with different depths.
        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return "";
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }

        return appFolder;
    }

    private static String getExternalDir(boolean useUserFolder, boolean useRapportoFolder) {
        //External root, optionally with user and rapporto subfolders; empty if no user code is set
        String appFolder = getExternalRoot();
        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return "";
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }
        return appFolder;
    }

    /**
     * Overwrites the target file with the raw bytes. It returns silently when no user code is set
     * or the folder cannot be created, and I/O errors are only logged.
     */
    private static void writeBytes(String dirPath, String fileName, byte[] bytes, boolean useUserFolder, boolean useRapportoFolder) {
        String appFolder = getInternalRoot();
        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return;
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }

        //create the folder if it does not exists
        if (!canAccess(dirPath, useUserFolder, useRapportoFolder)) {
            if (!createDir(dirPath, useUserFolder, useRapportoFolder))
                return;
        }
        String path = appFolder + File.separator + dirPath;

        try{
            File file = new File(path + File.separator + fileName);
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
            fileOutputStream.close();
        } catch (IOException ie) {
            Log.e("error", String.valueOf(ie.getMessage()));
        }
    }

    /**
     * Reads back a single serialized String. It returns null when any folder or file is missing or
     * deserialization fails, and every exception, including a failed cast, is logged at info
     * level.
     */
    private static String readString(String path, String filename, boolean useUserFolder, boolean useRapportoFolder) {
        String result = null;
        String appFolder = getInternalRoot();

        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return null;
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }

        if (!canAccess(path, useUserFolder, useRapportoFolder))
            return null;
        String fullPath = appFolder + File.separator + path;

        if (!fileExists(path + File.separator + filename, useUserFolder, useRapportoFolder))
            return null;

        try {
            String fullpath = fullPath + File.separator + filename;
            File file = new File(fullpath);

            if (file.exists() == true) {
                ObjectInputStream obj = new ObjectInputStream(new FileInputStream(file));
                // The cast requires that the first object in the stream is a String, as
                // writeString stores it.
                result = (String)obj.readObject();
                obj.close();
            }
        } catch (IOException e) {
            Log.i("error", String.valueOf(e.getMessage()));
        } catch (ClassNotFoundException e) {
            Log.i("error", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            Log.i("error", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * Writes the text through ObjectOutputStream, so the file holds a serialization header rather
     * than plain text. It returns silently when no user code is set or the folder cannot be
     * created.
     */
    private static void writeString(String path, String filename, String text, boolean useUserFolder, boolean useRapportoFolder) {
        String appFolder = getInternalRoot();

        if (useUserFolder) {
            if (AppSettings.getUserCode() == "")
                return;
            appFolder += File.separator + AppSettings.getUserCode();
            if (useRapportoFolder) {
                appFolder += File.separator + AppSettings.getRapporto();
            }
        }

        if (!canAccess(path, useUserFolder, useRapportoFolder)) {
            if (!createDir(path, useUserFolder, useRapportoFolder))
                return;
        }
        //An existing file is overwritten
        String fullPath = appFolder + File.separator + path;
        try {
            String fullpath = fullPath + File.separator + filename;
            File file = new File(fullpath);

            file.createNewFile();

            // The new FileOutputStream truncates any earlier content, so createNewFile only
            // matters when the file does not exist yet.
            ObjectOutputStream obj = new ObjectOutputStream(new FileOutputStream(file));
            obj.writeObject(text);
            obj.close();

        } catch (IOException ie) {
            Log.e("error", String.valueOf(ie.getMessage()));
        }
    }
}
