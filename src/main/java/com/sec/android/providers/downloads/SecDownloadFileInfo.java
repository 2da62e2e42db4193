/*
 * Holder grouping a download's target file name, its open output stream and a status code.
 */
package com.sec.android.providers.downloads;

import java.io.FileOutputStream;

public class SecDownloadFileInfo {
    String mFileName;
    FileOutputStream mStream;
    int mStatus;

    public SecDownloadFileInfo(String _fileName, FileOutputStream _stream, int _status) {
        mFileName = _fileName;
        mStream = _stream;
        mStatus = _status;
    }
}
