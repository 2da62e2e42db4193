/*
 * Stand-in for the downloads contract of the vendor's Android 4 build (android.provider.Downloads),
 * which the Android 15 host carries only in part. It holds the vendor members this app uses
 * (CONTENT_CDURI, the state checks, COLUMN_DATA) and forwards the standard ones to the host's
 * android.provider.Downloads.Impl where the meaning is the same. isStatusError also counts the
 * 6xx OMA/DRM failures that this app ends rows with, which the host's method stops short of.
 */
package com.sec.android.providers.downloads;

import android.app.DownloadManager;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Downloads {
    private Downloads() {
    }

    public static final class Impl implements BaseColumns {
        private Impl() {
        }

        /** The collection of download rows served by SecDownloadProvider. */
        public static final Uri CONTENT_CDURI = Uri.parse("content://cddownloads/cddownloads");

        public static final String ACTION_DOWNLOAD_NOTIFICATION_CLICKED =
                DownloadManager.ACTION_NOTIFICATION_CLICKED;

        public static final String _DATA = android.provider.Downloads.Impl._DATA;
        public static final String COLUMN_DATA = _DATA;
        public static final String COLUMN_URI = android.provider.Downloads.Impl.COLUMN_URI;
        public static final String COLUMN_MIME_TYPE = android.provider.Downloads.Impl.COLUMN_MIME_TYPE;
        public static final String COLUMN_DESTINATION = android.provider.Downloads.Impl.COLUMN_DESTINATION;
        public static final String COLUMN_VISIBILITY = android.provider.Downloads.Impl.COLUMN_VISIBILITY;
        public static final String COLUMN_STATUS = android.provider.Downloads.Impl.COLUMN_STATUS;
        public static final String COLUMN_LAST_MODIFICATION =
                android.provider.Downloads.Impl.COLUMN_LAST_MODIFICATION;
        public static final String COLUMN_NOTIFICATION_PACKAGE =
                android.provider.Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE;
        public static final String COLUMN_NOTIFICATION_CLASS =
                android.provider.Downloads.Impl.COLUMN_NOTIFICATION_CLASS;
        public static final String COLUMN_TOTAL_BYTES = android.provider.Downloads.Impl.COLUMN_TOTAL_BYTES;
        public static final String COLUMN_CURRENT_BYTES = android.provider.Downloads.Impl.COLUMN_CURRENT_BYTES;
        public static final String COLUMN_TITLE = android.provider.Downloads.Impl.COLUMN_TITLE;
        public static final String COLUMN_DESCRIPTION = android.provider.Downloads.Impl.COLUMN_DESCRIPTION;

        public static final int STATUS_NOT_ACCEPTABLE = android.provider.Downloads.Impl.STATUS_NOT_ACCEPTABLE;
        public static final int STATUS_CANCELED = android.provider.Downloads.Impl.STATUS_CANCELED;
        public static final int STATUS_FILE_ERROR = android.provider.Downloads.Impl.STATUS_FILE_ERROR;

        public static final int VISIBILITY_VISIBLE = android.provider.Downloads.Impl.VISIBILITY_VISIBLE;
        public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED =
                android.provider.Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;

        public static boolean isStatusSuccess(int status) {
            return android.provider.Downloads.Impl.isStatusSuccess(status);
        }

        /** 4xx and 5xx HTTP failures, and this app's 6xx OMA/DRM failures. */
        public static boolean isStatusError(int status) {
            return status >= 400 && status < 700;
        }

        /** The row's state has ended: 9 in failure, 10 well. */
        public static boolean isDownloadCompleted(int state) {
            return state == 9 || state == 10;
        }

        public static boolean isDownloadSuccessCompleted(int status, int state) {
            return isStatusSuccess(status) && state == 10;
        }
    }
}
