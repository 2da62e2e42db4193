/*
 * Bundles a file name, its output stream and an int status, set only by the constructor.
 */
package com.sec.android.providers.downloads;

import java.io.FileOutputStream;

public class CDDownloadFileInfo {
	
	String mFileName;
	FileOutputStream mStream;
	int mStatus;

	public CDDownloadFileInfo(String FileName,FileOutputStream wr,int status){
		mFileName = FileName;
		mStream = wr;
		mStatus = status;
	}
	
	

}
