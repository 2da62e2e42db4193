/*
 * Helpers shared by the download service, its threads and the save-as step: network state, the
 * storage folders, MIME type rules, file names and the OMA install-notify report text.
 */
package com.sec.android.providers.downloads;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecHelpers {
    /** Name of a download whose URL and headers name no file. */
    private static final String DEFAULT_FILENAME = "downloadfile";

    /** Temp folder of a storage, apart from its save folder. */
    private static final String TEMP_FOLDER = ".downloadtemp";

    private static final int STATUS_MEMORY_NOT_MOUNTED = 633;
    private static final int STATUS_INSUFFICIENT_MEMORY = 630;

    private static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("filename\\s*=\\s*\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);

    private SecHelpers() {
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkRoaming(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isRoaming();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    /** Storage type 0 is the SD card, 1 the phone memory. */
    private static File storageRoot(Context context, int storageType) {
        if (storageType == 1) {
            return context.getFilesDir();
        }
        return Environment.getExternalStorageDirectory();
    }

    /** The folder finished downloads of that storage are saved in; it is made when missing. */
    public static String GetSavePath(Context context, int storageType) {
        File folder = new File(storageRoot(context, storageType), Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        return folder.getPath();
    }

    /** The folder downloads of that storage are written to until the handler moves them. */
    public static String GetDownloadTempPath(Context context, int storageType) {
        return new File(storageRoot(context, storageType), TEMP_FOLDER).getPath();
    }

    /** Whether that storage is mounted; the phone memory always is. */
    public static boolean GetMemoryStatus(Context context, int storageType) {
        return storageType == 1
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAvailableMemorySpace(Context context, int storageType, long bytes) {
        return storageRoot(context, storageType).getUsableSpace() >= bytes;
    }

    /**
     * The device can open the type: it is a media, package or DRM type, or an installed app views
     * it.
     */
    public static boolean isSupportMimeType(Context context, String mimeType) {
        if (mimeType == null) {
            return false;
        }
        if (SecContentType.isImageType(mimeType) || SecContentType.isAudioType(mimeType)
                || SecContentType.isVideoType(mimeType) || isDrmMime(mimeType)
                || "application/vnd.android.package-archive".equalsIgnoreCase(mimeType)) {
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromParts("file", "", null), mimeType);
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** The OMA DRM v1 container types. */
    public static boolean isDrmMime(String mimeType) {
        return "application/vnd.oma.drm.message".equals(mimeType)
                || "application/vnd.oma.drm.content".equals(mimeType)
                || "application/vnd.oma.drm.dcf".equals(mimeType);
    }

    /**
     * The DRM type still allowed when CscFeature_Web_BlockSDCDDownload blocks separate and
     * combined delivery: the message, whose forward-locked content the handler checks further.
     */
    public static boolean isSupportedDrmMime(String mimeType) {
        return "application/vnd.oma.drm.message".equals(mimeType);
    }

    /** The media types a DRM file may wrap. */
    public static boolean IsDrmSupportedMime(String mimeType) {
        return SecContentType.isImageType(mimeType) || SecContentType.isAudioType(mimeType)
                || SecContentType.isVideoType(mimeType);
    }

    /**
     * A bare file name from the hint, the Content-Disposition, the Content-Location or the URL's
     * last segment, in that order, with characters a file name cannot hold replaced.
     */
    public static String chooseFilename(String url, String hint, String contentDisposition,
            String contentLocation, int destination) {
        String filename = lastSegment(hint);
        if (filename == null && contentDisposition != null) {
            filename = lastSegment(parseContentDisposition(contentDisposition));
        }
        if (filename == null && contentLocation != null) {
            filename = lastSegment(Uri.decode(Uri.parse(contentLocation).getPath()));
        }
        if (filename == null && url != null) {
            filename = lastSegment(Uri.decode(Uri.parse(url).getPath()));
        }
        if (filename == null) {
            filename = DEFAULT_FILENAME;
        }
        return filename.replaceAll("[\\\\:*?\"<>|\\p{Cntrl}]", "_");
    }

    private static String lastSegment(String path) {
        if (path == null) {
            return null;
        }
        String segment = path.substring(path.lastIndexOf('/') + 1).trim();
        return segment.isEmpty() ? null : segment;
    }

    /** The file name of a Content-Disposition header, or null when it names none. */
    public static String parseContentDisposition(String contentDisposition) {
        Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
        if (m.find() && !m.group(1).trim().isEmpty()) {
            return m.group(1).trim();
        }
        return null;
    }

    /** The MIME type the device knows for the extension of a file name or URL, or null. */
    public static String guessMimeTypeFromExtension(String name) {
        if (name == null) {
            return null;
        }
        String path = name.replaceAll("[?#].*$", "");
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot < 0 || dot == segment.length() - 1) {
            return null;
        }
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(segment.substring(dot + 1).toLowerCase(Locale.ENGLISH));
    }

    /**
     * The suffix, dot included, for a MIME type: the device's own for the type, else the given
     * extension, else with useDefaults a generic one.
     */
    public static String chooseExtensionFromMimeType(String mimeType, boolean useDefaults,
            String extension) {
        String known = (mimeType == null) ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (known != null) {
            return "." + known;
        }
        if (extension != null || !useDefaults) {
            return extension;
        }
        if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("text/")) {
            return "text/html".equalsIgnoreCase(mimeType) ? ".html" : ".txt";
        }
        return ".bin";
    }

    /**
     * base + extension, or while that name exists (or is reserved for recovery) a numbered
     * variant; null when none can be had.
     */
    public static String chooseUniqueFilename(int destination, String base, String extension,
            boolean recovery) {
        String fullFilename = base + extension;
        if (!recovery && !new File(fullFilename).exists()) {
            return fullFilename;
        }
        for (int sequence = 1; sequence < 1000; sequence++) {
            fullFilename = base + "-" + sequence + extension;
            if (!new File(fullFilename).exists()) {
                return fullFilename;
            }
        }
        return null;
    }

    /**
     * Opens a new file of a unique name in the temp folder of the storage type, once the storage
     * is found mounted and with room for contentLength bytes. On failure the name is null and the
     * status tells why. mimeGuessed says the type was taken from the name's own extension.
     */
    public static SecDownloadFileInfo generateSaveFile(Context context, String url, String hint,
            String contentDisposition, String contentLocation, String mimeType, int destination,
            long contentLength, int storageType, boolean mimeGuessed) {
        String filename = chooseFilename(url, hint, contentDisposition, contentLocation, destination);
        String extension = null;
        int dot = filename.lastIndexOf('.');
        if (dot > 0) {
            extension = filename.substring(dot);
            filename = filename.substring(0, dot);
        }
        if (extension == null) {
            extension = chooseExtensionFromMimeType(mimeType, true, null);
        } else if (!mimeGuessed) {
            String typeOfExtension = guessMimeTypeFromExtension(extension);
            if (typeOfExtension != null && !typeOfExtension.equalsIgnoreCase(mimeType)) {
                extension = chooseExtensionFromMimeType(mimeType, true, extension);
            }
        }

        if (!GetMemoryStatus(context, storageType)) {
            return new SecDownloadFileInfo(null, null, STATUS_MEMORY_NOT_MOUNTED);
        }
        if (contentLength > 0 && !isAvailableMemorySpace(context, storageType, contentLength)) {
            return new SecDownloadFileInfo(null, null, STATUS_INSUFFICIENT_MEMORY);
        }
        File folder = new File(GetDownloadTempPath(context, storageType));
        folder.mkdirs();
        synchronized (SecHelpers.class) {
            String fullFilename = chooseUniqueFilename(destination,
                    new File(folder, filename).getPath(), extension, false);
            if (fullFilename != null) {
                try {
                    return new SecDownloadFileInfo(fullFilename, new FileOutputStream(fullFilename), 0);
                } catch (FileNotFoundException e) {
                    // reported as a file error below
                }
            }
        }
        return new SecDownloadFileInfo(null, null, Downloads.Impl.STATUS_FILE_ERROR);
    }

    /**
     * Frees space by deleting finished purgeable downloads (destination 2), oldest first, and
     * their files. False when that cannot free the bytes asked for.
     */
    public static boolean discardPurgeableFiles(Context context, long bytes) {
        Cursor cursor = context.getContentResolver().query(Downloads.Impl.CONTENT_CDURI,
                new String[] { Downloads.Impl._ID, Downloads.Impl._DATA },
                "destination = ? AND status >= ?", new String[] { "2", "200" },
                Downloads.Impl.COLUMN_LAST_MODIFICATION);
        if (cursor == null) {
            return false;
        }
        long freed = 0;
        try {
            while (freed < bytes && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path != null) {
                    File file = new File(path);
                    freed += file.length();
                    file.delete();
                }
                context.getContentResolver().delete(
                        ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, cursor.getLong(0)),
                        null, null);
            }
        } finally {
            cursor.close();
        }
        return freed >= bytes;
    }

    /** The OMA install-notify report line for a download's status. */
    public static String getStatusText(int status) {
        if (Downloads.Impl.isStatusSuccess(status)) {
            return "900 Success";
        }
        switch (status) {
            case STATUS_INSUFFICIENT_MEMORY:
            case STATUS_MEMORY_NOT_MOUNTED:
                return "901 Insufficient memory";
            case Downloads.Impl.STATUS_CANCELED:
                return "902 User Cancelled";
            case 193:
            case 495:
                return "903 Loss of Service";
            case 610:
            case 621:
                return "905 Attribute mismatch";
            case 601:
                return "906 Invalid descriptor";
            case Downloads.Impl.STATUS_NOT_ACCEPTABLE:
                return "953 Non-Acceptable Content";
            case 491:
            case Downloads.Impl.STATUS_FILE_ERROR:
            case 620:
            case 650:
            case 656:
            case 657:
                return "952 Device Aborted";
            default:
                return "954 Loader Error";
        }
    }
}
