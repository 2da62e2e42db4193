/*
 * Runs a user-driven rename ("save as") step for a download before its data is written.
 * checkInfoForFileInfo is the entry point. It first asks skipSaveAsCheck whether the row under
 * DOWNLOAD_SAVEAS_URI for the download id already settles things. If not, it writes a fresh row
 * with status 191, launches a screen, and waits on a semaphore given to a content observer,
 * polling checkRenameStatus until the row reads 192 or 490. A confirmed name becomes a temp path
 * whose storage type is written to both the save-as row and the Downloads.Impl.CONTENT_CDURI row,
 * and a new output stream is opened there. GetNewFilePath later reads the chosen hint back from
 * the same row, and deleteInfo removes it.
 */
package com.sec.android.providers.downloads.saveas;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import com.sec.android.providers.downloads.Downloads;
import android.text.TextUtils;

import com.sec.android.providers.downloads.SecConstants;
import com.sec.android.providers.downloads.SecDownloadFileInfo;
import com.sec.android.providers.downloads.SecDownloadInfo;
import com.sec.android.providers.downloads.SecHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

public class SecDownloadSaveasManager {
    /**
     * Content URI of the save-as table; each method reaches the row for one download by appending
     * its id.
     */
    public static final Uri DOWNLOAD_SAVEAS_URI = Uri.parse("content://downloadsaveas/downloadsaveas");

    private static int RENAME_CHECK_INTERVAL = 3000;
    /**
     * Return codes of checkRenameStatus; the wait loop in checkInfoForFileInfo keeps going on
     * RENAME_PENDING and stops on the other two.
     */
    private static int RENAME_PENDING = 0;
    private static int RENAME_CANCELED = 1;
    private static int RENAME_CONFIRMED = 2;

    /**
     * Reads the current status of rename job
     */
    public static int checkRenameStatus(
        Context context, 
        Cursor _renameCursor, 
        StringBuilder renamedFilename) {
        
        // An empty cursor, or any status other than 490 or 192, leaves the result at
        // RENAME_PENDING, so the caller simply waits again.
        int retval = RENAME_PENDING;

        // requery re-runs the cursor's query so each call sees the row as it is now; the caller
        // reuses one cursor across every pass of its loop.
        _renameCursor.requery();

        if (_renameCursor.moveToFirst()) {
            int status;
            int id;
            String tempRenamedFilename;
            int columnId;
             
            columnId = _renameCursor.getColumnIndexOrThrow("status");
            status = _renameCursor.getInt(columnId);
            columnId = _renameCursor.getColumnIndexOrThrow("_id");
            id = _renameCursor.getInt(columnId);
            
            // The hint column holds the name chosen for the file; it is read on every pass but
            // handed back only on confirmation.
            columnId = _renameCursor.getColumnIndexOrThrow("hint");
            tempRenamedFilename = _renameCursor.getString(columnId);
            
            if (SecConstants.LOGV) {
                android.util.Log.v("SecDownloader", "SecDownloadSaveasManager [saveas]" +
                    " id : " + id +
                    " status " + status +
                    " filename " + tempRenamedFilename);
            }
            
            if (status == Downloads.Impl.STATUS_CANCELED) {
                if (SecConstants.LOGV) {
                    android.util.Log.v("SecDownloader", "SecDownloadSaveasManager [saveas] rename(download) is canceled."
                                    + " This is ERROR case. This could not be called");
                }
                retval = RENAME_CANCELED;
            } else if (status == 192) {
                if (SecConstants.LOGV) {
                    android.util.Log.v("SecDownloader", "SecDownloadSaveasManager [saveas] rename is confirmed");
                }
                // This appends rather than sets, so the caller must pass an empty builder. The
                // caller leaves its loop on this result, so the append happens once.
                renamedFilename.append(tempRenamedFilename);
                retval = RENAME_CONFIRMED;
            } else if (status == 191) {
                if (SecConstants.LOGV) {
                    android.util.Log.v("SecDownloader", "SecDownloadSaveasManager [saveas] rename is still pending");
                }
                retval = RENAME_PENDING;
            }
        }
        return retval;
    }

    /**
     * Walks the platform's volume list and returns the path of the first volume whose subsystem is
     * "sd", that is removable, and whose state is MEDIA_MOUNTED. Returns null when none matches,
     * including when the list is empty.
     */
    private static String GetSDCardPath(Context context) {
        StorageManager mStorageManager;
        String mStoragePath = null;
        StorageVolume[] storageVolumes;
        int i, len = 0;

        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        storageVolumes = mStorageManager.getVolumeList();
        len = storageVolumes.length;
        for (i = 0; i < len; i++) {
            // The host names an SD card's volume (MMC, block major 179) public:179,N; other volumes
            // get a null subsystem and are skipped before the string compare.
            String strSubsystem = storageVolumes[i].getId().startsWith("public:179,") ? "sd" : null;
            if (strSubsystem != null) {
                if (strSubsystem.equals("sd") && storageVolumes[i].isRemovable()) {
                    String strMountableState = mStorageManager.getVolumeState(storageVolumes[i].getPath());
                    if (Environment.MEDIA_MOUNTED.equals(strMountableState)) {
                        mStoragePath = storageVolumes[i].getPath();
                        return mStoragePath;
                    }
                }
            }
        }
        return mStoragePath;
    }

    /**
     * Returns true when the provider gives no cursor, when the row's status is 490 or 192, or when
     * reading it throws. Returns false when the row is missing or its status is 190, 191 or any
     * other value, which sends the caller into the prompt flow.
     */
    public static boolean skipSaveAsCheck(
        Context context,
        long id) {
        boolean skip_saveas_check = false;
        Uri uri = ContentUris.withAppendedId(DOWNLOAD_SAVEAS_URI, id);
        String[] projection = new String[] {
                "_id",
                "hint",
                "storagetype",
                "status"
        };
        // A null cursor here is treated as permission to continue with the download's own file
        // name.
        Cursor _renameCursor = context.getContentResolver().query(uri,
                projection, null, null, null);
        if (_renameCursor == null) {
            if (SecConstants.LOGV) {
                android.util.Log.v("SecDownloader", "SecDownloadSaveasManager : [saveas] rename info is null. continue download");
            }
            skip_saveas_check = true;
        } else {
            try {
                if (_renameCursor.moveToFirst()) {
                    int columnId;
                    int status;
                    columnId = _renameCursor.getColumnIndexOrThrow("status");
                    status = _renameCursor.getInt(columnId);
                    if (SecConstants.LOGV) {
                        android.util.Log.v("SecDownloader", "SecDownloadSaveasManager [saveas]" +
                                " status " + status);
                    }
                    if (status == Downloads.Impl.STATUS_CANCELED) {
                        if (SecConstants.LOGV) {
                            android.util.Log
                                    .v("SecDownloader",
                                            "SecDownloadSaveasManager [saveas] rename(download) is canceled. skip SaveAs check");
                        }
                        skip_saveas_check = true;
                    } else if (status == 192) {
                        if (SecConstants.LOGV) {
                            android.util.Log
                                    .v("SecDownloader",
                                            "SecDownloadSaveasManager [saveas] rename is confirmed. skip SaveAs check");
                        }
                        skip_saveas_check = true;
                    } else if (status == 190) {
                        if (SecConstants.LOGV) {
                            android.util.Log
                                    .v("SecDownloader",
                                            "SecDownloadSaveasOperations [saveas] rename is still pending (insert)");
                        }
                    } else if (status == 191) {
                        if (SecConstants.LOGV) {
                            android.util.Log
                                    .v("SecDownloader",
                                            "SecDownloadSaveasOperations [saveas] rename is still pending (update)");
                        }
                    }
                }
            } catch (Exception e) {
                if (SecConstants.LOGV) {
                    android.util.Log
                            .v("SecDownloader",
                                    "SecDownloadSaveasOperations [saveas] rename check in update download");
                }
                // A failed read, such as a missing status column from getColumnIndexOrThrow, is
                // treated like a settled rename so the download is not held up.
                skip_saveas_check = true;
            } finally {
                // The cursor is closed on every path, including after an exception; errors from
                // close itself are ignored.
                try {
                    _renameCursor.close();
                } catch (Exception e) {
                }
            }
        }
        return skip_saveas_check;
    }

    /**
     * When the prompt is skipped, returns the caller's filename and stream unchanged. Otherwise it
     * returns a new stream on the possibly renamed path. It returns a null name and stream with
     * Downloads.Impl.STATUS_FILE_ERROR when space is short or the stream cannot be opened. status
     * is an out parameter: status[0] is set to 490 only on cancel. The wait has no timeout, so
     * this can block the calling thread for as long as the row stays unresolved.
     */
    public static SecDownloadFileInfo checkInfoForFileInfo(Context context,
            SecDownloadInfo downloadInfo, String filename, FileOutputStream stream, String mime,
            int[] status) {

        SecDownloadFileInfo retInfo = null;

        String tempFilenameBeforeExtension = null;

        if (SecConstants.LOGV) {
            android.util.Log.v("SecDownloader", "SecDownloadSaveasManager : [saveas] checkInfoForFileInfo " +
                    downloadInfo.mId);
        }

        android.util.Log.v("SecDownloader", "SecDownloadSaveasManager : [saveas] skipSaveAsCheck");
        // When the row already records 490 or 192, or cannot be read, the incoming stream is kept
        // and the info carries status 0.
        boolean skip_saveas_check = skipSaveAsCheck(context, downloadInfo.mId);

        if (skip_saveas_check == true) {
            retInfo = new SecDownloadFileInfo(filename, stream, 0);
        } else {
            SecDownloadSaveAsContentObserver RenameContentObserver;

            Semaphore _mutexSemaphore = null;

            Uri uri = ContentUris.withAppendedId(DOWNLOAD_SAVEAS_URI, downloadInfo.mId);
            // Any earlier row for this id is removed first, so the insert below, which sets _id
            // explicitly, starts from a new record.
            context.getContentResolver().delete(uri, null, null);

            ContentValues values = new ContentValues();
            values.put("_id", downloadInfo.mId);
            values.put("hint", filename);
            values.put("mimetype", mime);
            values.put("storagetype", downloadInfo.mStorageType);
            // 191 is the value checkRenameStatus maps to RENAME_PENDING, so polling waits until
            // the row is changed to 192 or 490.
            values.put("status", 191);

            if (SecConstants.LOGV) {
                android.util.Log.v("SecDownloader",
                        "SecDownloadSaveasManager : [saveas] mimeType " + mime);
                android.util.Log.v("SecDownloader",
                        "SecDownloadSaveasManager : [saveas] Status 191");
            }

            // The CONTENT_CDURI row for the same id decides which screen opens. For a nonzero
            // downloadmethod, it also supplies the file name and MIME type stored in the row.
            Uri uriCD = ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, downloadInfo.mId);
            String[] projectionCD = new String[] {
                    "_id",
                    "downloadmethod",
                    "dd_primaryMimeType",
                    "dd_fileName"
            };

            boolean viewDownloads = false;
            Cursor cursorCD = context.getContentResolver().query(uriCD, projectionCD, null, null,
                    null);
            // Any failure reading this row is only logged, and the method goes on with whatever
            // viewDownloads and values hold at that point.
            try {
                cursorCD.moveToFirst();
                int DownloadMethod = 0;
                int columnIndexDownloadMethod = cursorCD
                        .getColumnIndexOrThrow("downloadmethod");
                DownloadMethod = cursorCD.getInt(columnIndexDownloadMethod);

                android.util.Log.v("SecDownloader",
                        "SecDownloadSaveasManager : [saveas] DownloadMethod " +
                        DownloadMethod);

                // Any nonzero downloadmethod selects both the row-based hint and the downloads
                // view below.
                viewDownloads = (DownloadMethod != 0);

                if (viewDownloads == true) {
                    {
                        int _columnIndexPrimaryMimeType;
                        int _columnIndexFileName;

                        _columnIndexPrimaryMimeType = cursorCD
                                .getColumnIndexOrThrow("dd_primaryMimeType");
                        _columnIndexFileName = cursorCD
                                .getColumnIndexOrThrow("dd_fileName");
                        android.util.Log.v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas] DD mimetype " +
                                cursorCD.getString(_columnIndexPrimaryMimeType));
                        android.util.Log.v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas] DD filename " +
                                cursorCD.getString(_columnIndexFileName));

                        // Splits filename at its last separator. For "/sdcard/Download/a.bin" the
                        // separator is at 16, so namePartIndex becomes 17, pathPart is
                        // "/sdcard/Download/" and namePart is "a.bin". A name with no separator,
                        // or one ending in a separator, leaves both null.
                        int namePartIndex = filename.lastIndexOf(File.separator);
                        namePartIndex++;
                        String pathPart = null;
                        String namePart = null;
                        if (namePartIndex > 0 && namePartIndex < filename.length()) {
                            pathPart = filename.substring(0, namePartIndex);
                            namePart = filename.substring(namePartIndex);
                        }

                        // getName keeps only the last path segment of dd_fileName, so the hint
                        // joins the original directory with just that base name.
                        String ddFileName = cursorCD.getString(_columnIndexFileName);
                        if (ddFileName != null) {
                            ddFileName = new File(ddFileName).getName();
                        }
                        // For the example above with a stored name "song.mp3", the row's hint
                        // becomes "/sdcard/Download/song.mp3".
                        values.put("hint", pathPart + 
                                ddFileName);
                        values.put("mimetype", cursorCD
                                .getString(_columnIndexPrimaryMimeType));
                    }
                }
            } catch (Exception e) {
                if (SecConstants.LOGV) {
                    android.util.Log.v("SecDownloader", "SecDownloadSaveasManager : [saveas] exception" +
                            e);
                }
            } finally {
                if (cursorCD != null)
                    try {
                        cursorCD.close();
                    } catch (Exception e) {
                    }
            }

            String fileExtension = "";
            // The extension, dot included, comes from the original filename, and the renamed
            // name's own extension is later dropped in favour of it. "/d/a.bin" gives ".bin"; a
            // dot at index 0, or no dot, leaves it empty.
            int extensionIndex = filename.lastIndexOf('.');
            if (extensionIndex > 0 && extensionIndex < filename.length()) {
                fileExtension = filename.substring(extensionIndex);
            }

            // The row is inserted before any screen starts, so it already exists when the direct
            // save-as screen receives this id.
            context.getContentResolver().insert(DOWNLOAD_SAVEAS_URI, values);

            // With a nonzero downloadmethod the downloads view is opened. Otherwise the direct
            // save-as screen starts with the id as a long extra, in a new task and excluded from
            // recents.
            if (viewDownloads == true) {
                Intent intent = new Intent("android.intent.action.VIEW_SEC_DOWNLOADS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent("android.intent.action.DIRECT_SAVEAS_SCREEN");
                intent.putExtra("direct_saveas_id", (long) downloadInfo.mId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            }
            if (SecConstants.LOGV) {
                android.util.Log.v("SecDownloader",
                        "SecDownloadSaveasManager : [saveas] downloads view started");
            }

            String[] projection2 = new String[] {
                    "_id",
                    "hint",
                    "storagetype",
                    "status"
            };
            // This cursor stays open for the whole wait and is re-queried on every pass. If the
            // provider returns null, the wait is skipped and filename keeps its original value.
            Cursor _renameCursor = context.getContentResolver().query(uri,
                    projection2, null, null, null);
            if (_renameCursor == null) {
                if (SecConstants.LOGV) {
                    android.util.Log.v("SecDownloader",
                            "SecDownloadSaveasManager : [saveas] rename info is null. continue download");
                }
            } else {
                // The semaphore starts with no permits, so every acquire after the first pass
                // blocks until a permit is released. The observer built with this semaphore is
                // registered on uri, descendants included.
                _mutexSemaphore = new Semaphore(0);
                RenameContentObserver = new SecDownloadSaveAsContentObserver(_mutexSemaphore);

                String tempFilename = filename;
                try {
                    StringBuilder renamedFilename = new StringBuilder();

                    // The observer is registered before the first read, so a change landing
                    // between that read and the first acquire is not missed by it. The untimed
                    // first pass covers a change made before registration.
                    context.getContentResolver().registerContentObserver(uri, true,
                            RenameContentObserver);
                    boolean renameDone = false;
                    // The first pass reads the status without waiting for a change notification
                    int avoid_long_wait = 1;

                    do {
                        android.util.Log.v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas][exp] sem wait id " +
                                downloadInfo.mId);

                        // Only the first pass reads at once. Later passes block in acquire with no
                        // timeout, so the loop ends only on a confirmed or canceled status or on
                        // an exception, such as an interrupt.
                        if (avoid_long_wait == 1) {
                            android.util.Log.v("SecDownloader",
                                    "SecDownloadSaveasManager : [saveas][exp] try once");
                            avoid_long_wait = 0;
                        } else {
                            _mutexSemaphore.acquire();
                        }

                        // The same builder is passed on every pass, but checkRenameStatus fills it
                        // only on the confirming pass.
                        int ret_status = checkRenameStatus(context, _renameCursor, renamedFilename);

                        android.util.Log.v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas][exp] sem aquire id " +
                                downloadInfo.mId
                                + " status " + ret_status);

                        if (ret_status == RENAME_PENDING) {
                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader", "[saveas] RENAME_PENDING ");
                            }
                        }
                        if (ret_status == RENAME_CONFIRMED) {
                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader", "[saveas] RENAME_CONFIRMED ");
                            }

                            // The same split as above, applied to the original filename for
                            // logging; namePart falls back to the whole name when there is no
                            // usable separator.
                            int namePartIndex = filename.lastIndexOf(File.separator);
                            namePartIndex++;
                            String pathPart = null;
                            String namePart = null;
                            if (namePartIndex > 0 && namePartIndex < filename.length()) {
                                pathPart = filename.substring(0, namePartIndex);
                                namePart = filename.substring(namePartIndex);
                            }
                            if (null == namePart)
                                namePart = filename;

                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] filename " +
                                        filename);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] namePartIndex "
                                        + namePartIndex);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] pathPart " +
                                        pathPart);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] namePart " +
                                        namePart);
                            }

                            String renamedFullFilename = renamedFilename.toString();

                            if (null == renamedFullFilename) {
                                retInfo = new SecDownloadFileInfo(filename, stream, 0);
                                return retInfo;
                            }

                            // The confirmed name is split the same way:
                            // "/storage/sd/Music/new.mp3" yields renamedNamePart "new.mp3", and
                            // without a separator the whole string is used.
                            namePartIndex = renamedFullFilename.lastIndexOf(File.separator);
                            namePartIndex++;
                            pathPart = null;
                            String renamedNamePart = null;

                            if (namePartIndex > 0 && namePartIndex < renamedFullFilename.length()) {
                                pathPart = renamedFullFilename.substring(0, namePartIndex);
                                renamedNamePart = renamedFullFilename.substring(namePartIndex);
                            }
                            if (null == renamedNamePart)
                                renamedNamePart = renamedFullFilename;

                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] renamedFullFilename "
                                        + renamedFullFilename);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] namePartIndex "
                                        + namePartIndex);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] renamedPathPart "
                                        + pathPart);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] renamedNamePart "
                                        + renamedNamePart);
                            }

                            // storageType starts at 0, and becomes 1 when
                            // SecConstants.bInternalSDFlag is set. It goes back to 0 only when the
                            // confirmed path starts with the root from GetSDCardPath and
                            // SecHelpers.GetMemoryStatus(context, 0) returns true.
                            int storageType = 0;
                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader", "set internal memory type (default)");
                            }

                            boolean bHaveMultiMemory = SecConstants.bInternalSDFlag;
                            String sdRoot = null;

                            if (true == bHaveMultiMemory) {
                                sdRoot = GetSDCardPath(context);
                                storageType = 1;
                                if (SecConstants.LOGV) {
                                    android.util.Log.v("SecDownloader", "sdRoot " + sdRoot);
                                }
                                if (null != renamedFullFilename && null != sdRoot && 
                                        renamedFullFilename.startsWith(sdRoot)) {
                                    if (SecHelpers.GetMemoryStatus(context, 0)) {
                                        if (SecConstants.LOGV) {
                                            android.util.Log.v("SecDownloader", "set external memory type");
                                        }
                                        storageType = 0;
                                    }
                                }
                            }

                            // Strips the extension from the chosen base name: "new.mp3" gives
                            // "new". With no dot, or a dot at index 0 such as ".mp3", the base
                            // is the whole name.
                            int extensionIndex1 = renamedNamePart.lastIndexOf('.');
                            String renamedNamePartBeforeExtension = renamedNamePart;
                            if (extensionIndex1 > 0 && extensionIndex1 < renamedNamePart.length()) {
                                renamedNamePartBeforeExtension = renamedNamePart.substring(
                                        0, extensionIndex1);
                            }

                            // The temp directory for the chosen storage type is created if missing
                            // before a file path is built inside it; the mkdirs result is not
                            // checked.
                            String downloadTempPath = SecHelpers.GetDownloadTempPath(context, storageType);
                            if (downloadTempPath != null) {
                                File folder = new File(downloadTempPath);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                            }
                            // The temp path joins the storage's temp directory, the chosen base
                            // name and the original extension: "new" with ".bin" gives
                            // <tempdir>/new.bin, or a numbered variant while another download
                            // holds that name.
                            tempFilename = SecHelpers.chooseUniqueFilename(downloadInfo.mDestination,
                                    SecHelpers.GetDownloadTempPath(context, storageType)
                                    + File.separator + renamedNamePartBeforeExtension,
                                    fileExtension, false);

                            if (SecConstants.LOGV) {
                                android.util.Log
                                        .v("SecDownloader",
                                                "SecDownloadSaveasManager : [saveas] renamedNamePartBeforeExtension "
                                                + renamedNamePartBeforeExtension);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] tempFilename "
                                                + tempFilename);
                            }

                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader", "info.mTotalBytes "
                                        + downloadInfo.mTotalBytes);
                            }
                            // The free-space check runs only when the total size is positive; an
                            // unknown size skips it. On failure the method returns
                            // STATUS_FILE_ERROR, and the finally block below still closes the
                            // cursor and unregisters the observer.
                            if (downloadInfo.mTotalBytes > 0) {
                                boolean bAvailable = SecHelpers
                                        .isAvailableMemorySpace(context, storageType, downloadInfo.mTotalBytes);
                                if (!bAvailable) {
                                    if (SecConstants.LOGV) {
                                        android.util.Log
                                        .v("SecDownloader",
                                                "space is not available.");
                                    }
                                        retInfo = new SecDownloadFileInfo(null, null, 
                                            Downloads.Impl.STATUS_FILE_ERROR);
                                    return retInfo;
                                }
                            }

                            // A new ContentValues sends only storagetype to the save-as row. The
                            // same object then gains _data and is applied to the CONTENT_CDURI
                            // row, so that row receives both storagetype and _data.
                            values = new ContentValues();
                            values.put("storagetype", storageType);
                            context.getContentResolver().update(
                                    ContentUris.withAppendedId(DOWNLOAD_SAVEAS_URI, downloadInfo.mId),
                                    values, null, null);

                            // _data is the confirmed full path minus its extension, plus the
                            // original extension. "/storage/sd/Music/new.mp3" with ".bin" gives
                            // "/storage/sd/Music/new.bin", which differs from tempFilename in the
                            // temp directory.
                            int extensionIndex2 = renamedFullFilename.lastIndexOf('.');
                            tempFilenameBeforeExtension = renamedFullFilename;
                            if (extensionIndex2 > renamedFullFilename.lastIndexOf(File.separatorChar) + 1
                                    && extensionIndex2 < renamedFullFilename.length()) {
                                tempFilenameBeforeExtension = renamedFullFilename.substring(
                                        0, extensionIndex2);
                            }

                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] tempFilenameBeforeExtension "
                                                + tempFilenameBeforeExtension);
                                android.util.Log.v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] set temp file path -> _DATA "
                                                + tempFilenameBeforeExtension + fileExtension);
                            }
                            values.put("_data", tempFilenameBeforeExtension
                                    + fileExtension);
                            context.getContentResolver().update(
                                    ContentUris.withAppendedId(
                                            Downloads.Impl.CONTENT_CDURI, downloadInfo.mId),
                                    values, null, null);

                            // Breaking here skips the cancel check; after the loop, filename
                            // becomes tempFilename.
                            renameDone = true;
                            break;
                        }
                        if (ret_status == RENAME_CANCELED) {
                            if (SecConstants.LOGV) {
                                android.util.Log.v("SecDownloader", "[saveas] RENAME_CANCELED ");
                            }
                            renameDone = true;
                            // Cancel marks both the download info and the caller's status slot
                            // with 490. filename stays the original because tempFilename was never
                            // changed on this path.
                            downloadInfo.mStatus = Downloads.Impl.STATUS_CANCELED;
                            status[0] = Downloads.Impl.STATUS_CANCELED;
                            break;
                        }
                    } while (renameDone == false);

                    if (SecConstants.LOGV) {
                        android.util.Log
                                .v("SecDownloader",
                                        "SecDownloadSaveasManager : [saveas] continue download with renamed filename "
                                                + tempFilename);
                    }
                    filename = tempFilename;
                } catch (Exception e) {
                    if (SecConstants.LOGV) {
                        android.util.Log.v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas] exception" + e);
                    }
                    // On any exception, including an interrupt while waiting, filename takes
                    // whatever tempFilename held. That is the original name unless the confirmed
                    // branch had already built a temp path.
                    filename = tempFilename;
                } finally {
                    // Cursor and observer are released on every exit from the wait, including the
                    // early return for lack of space.
                    try {
                        _renameCursor.close();
                    } catch (Exception e) {
                    }
                    try {
                        context.getContentResolver().unregisterContentObserver(
                                RenameContentObserver);
                    } catch (Exception e) {
                    }
                }
            }

            // The caller's stream is closed here, and a new stream is opened below on the possibly
            // renamed path.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    if (SecConstants.LOGV) {
                        android.util.Log.v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas] stream close exception" +
                                e);
                    }
                }
            }

            // fullFileName serves only the case-insensitive comparison with "recovery", whose
            // result is passed to chooseUniqueFilename as its last argument.
            String fullFileName = tempFilenameBeforeExtension + fileExtension;
            boolean isRecovery = "recovery".equalsIgnoreCase(fullFileName);

            // The SecHelpers class lock is held while the name is chosen and the stream opened, so
            // other code locking the same class cannot run in between.
            synchronized (SecHelpers.class) {
                String RenamefileName = SecHelpers.chooseUniqueFilename(downloadInfo.mDestination,
                        tempFilenameBeforeExtension, fileExtension, isRecovery);
                // The name returned by chooseUniqueFilename is only tested for null; the stream is
                // opened on filename, which a confirmed rename made unique in the temp folder. A
                // failure to open leaves retInfo null, which becomes STATUS_FILE_ERROR below.
                if (RenamefileName != null) {
                    FileOutputStream RenameStreamLocal = null;
                    try {
                        RenameStreamLocal = new java.io.FileOutputStream(filename);
                        retInfo = new SecDownloadFileInfo(filename, RenameStreamLocal, 0);
                    } catch (Exception e) {
                        if (SecConstants.LOGV) {
                            android.util.Log.v("SecDownloader",
                                    "SecDownloadSaveasManager : [saveas] open output stream" + e);
                        }
                    }
                }
                if (retInfo == null) {
                    retInfo = new SecDownloadFileInfo(null, null, 
                        Downloads.Impl.STATUS_FILE_ERROR);
                }
            }
        }
        return retInfo;
    }

    /**
     * Removes this download's row from the save-as table by id; the CONTENT_CDURI row is not
     * changed.
     */
    public static void deleteInfo(Context context, SecDownloadInfo info) {
        if (SecConstants.LOGV) {
            android.util.Log.v("SecDownloader",
                    "SecDownloadSaveasManager : [saveas] rename record is removeing");
        }
        Uri uri = ContentUris.withAppendedId(DOWNLOAD_SAVEAS_URI,
                info.mId);
        context.getContentResolver().delete(uri, null, null);

        if (SecConstants.LOGV) {
            android.util.Log
                    .v("SecDownloader",
                            "SecDownloadSaveasManager : [saveas] rename record removing done.");
        }
    }

    /**
     * Returns the hint stored for id when it is non-empty, otherwise newFileName. A hint that
     * differs from newFileName loses its extension, and the parent directory of the result is
     * created if missing. storageType is not read.
     */
    public static String GetNewFilePath(Context context, long id, int storageType,
            String newFileName) {
        String retNewFilePath = newFileName;

        boolean getPath = false;
        Uri uri = ContentUris.withAppendedId(DOWNLOAD_SAVEAS_URI, id);
        String[] projection = new String[] {
                "_id",
                "hint",
                "storagetype",
                "status"
        };
        Cursor _renameCursor = context.getContentResolver().query(uri,
                projection, null, null, null);
        if (_renameCursor == null) {
            if (SecConstants.LOGV) {
                android.util.Log.v("SecDownloader",
                        "SecDownloadSaveasManager : [saveas] rename info is null. continue download");
            }
        } else {
            try {
                if (_renameCursor.moveToFirst()) {
                    int columnId;
                    columnId = _renameCursor
                            .getColumnIndexOrThrow("hint");
                    // An empty or null hint is rejected below; getPath then stays false and the
                    // caller's name is used.
                    retNewFilePath = _renameCursor.getString(columnId);

                    if (!TextUtils.isEmpty(retNewFilePath)) {
                        if (SecConstants.LOGV) {
                            android.util.Log.v("SecDownloader",
                                    "SecDownloadSaveasManager [saveas] path found "
                                            + retNewFilePath);
                        }
                        getPath = true;
                    } else {
                        android.util.Log.v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas] path is empty");
                    }
                }
            } catch (Exception e) {
                if (SecConstants.LOGV) {
                    android.util.Log.v("SecDownloader",
                            "SecDownloadSaveasManager : [saveas] rename check in update download");
                }
            } finally {
                try {
                    _renameCursor.close();
                } catch (Exception e) {
                }
            }
        }

        // Restores the fallback, because retNewFilePath may hold the empty or null hint read
        // above.
        if (getPath == false) {
            if (SecConstants.LOGV) {
                android.util.Log
                        .v("SecDownloader",
                                "SecDownloadSaveasManager : [saveas] failed to get saveas path (getting default path)");
            }
            retNewFilePath = newFileName;
        }

        if (SecConstants.LOGV) {
            android.util.Log.v("SecDownloader",
                    "SecDownloadSaveasManager : [saveas] GetNewFilePath ret " + retNewFilePath);
        }
        
        // Only a path that differs from newFileName is stripped. The extension goes when the last
        // dot is in the file name, not at its start, and at least one character follows it:
        // "/x/y.mp3" becomes "/x/y", while "/x/y." and "/x.d/y" are kept.
        if (retNewFilePath!=null && !retNewFilePath.equals(newFileName)) {
            int extensionIndex1 = retNewFilePath.lastIndexOf('.');
            if (extensionIndex1 > retNewFilePath.lastIndexOf(File.separatorChar) + 1
                    && extensionIndex1 <= retNewFilePath.length() - 2) {
                retNewFilePath = retNewFilePath.substring(0, extensionIndex1);
            }
        } 

        if (SecConstants.LOGV) {
            android.util.Log.v(
                "SecDownloader",
                "SecDownloadSaveasManager : [saveas] GetNewFilePath without extension ret " + retNewFilePath);
        }
        
        // A bare name with no directory has a null parent, so no folder is created. Otherwise a
        // missing parent directory is created with mkdirs, whose result is not checked.
        File newFullPath = new File(retNewFilePath);
        if (null != newFullPath) {
            String parentPath = newFullPath.getParent();
            android.util.Log.v("SecDownloader", "SecDownloadSaveasManager : [saveas] Parent folder is " + parentPath);
            if (null != parentPath) {
                File folderPath = new File(parentPath);
                if (!folderPath.exists()) {
                    android.util.Log.v("SecDownloader", "SecDownloadSaveasManager : [saveas] make folder");
                    folderPath.mkdirs();
                }
            }    
        }    

        return retNewFilePath;
    }
}

/* vim: set tabstop=4 expandtab: */
