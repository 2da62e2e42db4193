/*
 * Runs on a background thread after a download finishes. It installs OMA DRM content when the MIME
 * type calls for it, checks the file, moves it into the save directory under a unique name, and
 * writes the final status back to the downloads provider. run chains processDrmInstall,
 * validateDownloadedContent and MoveFileIntoSaveLocation with short-circuit order, so each step
 * sees the file path left by the one before. The DRM helpers share state through fields:
 * mInfo.mFileName may be repointed to a converted file, mActualMime records the real media type,
 * and ErrorStatus carries a failure status back to run. Some DRM types make the thread poll once a
 * second for a rights object before it goes on.
 */
package com.sec.android.providers.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.FileUtils;
import android.util.Log;

import com.sec.android.app.CscFeature;
import com.sec.android.providers.downloads.saveas.SecDownloadSaveasManager;

import java.io.File;

/**
 * One instance handles one finished download; the constructor only stores its inputs, and all work
 * happens in run.
 */
public class SecHandlerThread extends Thread {

	/**
	 * Shared with the caller: the DRM helpers may replace mFileName on this object, while service
	 * passes refresh mStatus from the row.
	 */
	private SecDownloadInfo mInfo;
	private Context mContext;
	/**
	 * Set only after a successful rename in MoveFileIntoSaveLocation; while it stays null, run
	 * writes no path or title to the provider.
	 */
	private String mSavePath;
	/**
	 * Failure status chosen by a helper for run to report; 0 means no helper picked one, and run
	 * then falls back to 406.
	 */
	private int ErrorStatus;
	private String NewfileName;
	private String mTitle;
	/**
	 * Media type reported by the DRM manager for the protected file; run stores it as the entry's
	 * mimetype when it is not null.
	 */
	private String mActualMime;
	/**
	 * Base delay for rights polling; DrmSDSSDInstallProcess sleeps MAX_DELAY / 5 = 1000 ms per
	 * attempt.
	 */
	private static int MAX_DELAY = 5000;

	public SecHandlerThread(SecDownloadInfo info, Context context) {
		mInfo = info;
		mContext = context;
		mActualMime = null;
		mSavePath = null;
		ErrorStatus = 0;
		NewfileName = null;
		mTitle = null;
	}

	@Override
	public void run() {
		/**
		 * Set this thread's priority to be background so as not to disturb UI thread
		 */
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		if (SecConstants.LOGV)
			Log.v("SecDownloader", "SecHandlerThread : run : Handler Thread Started");

		// Stays false unless every stage succeeds, so any early exit falls into the failure branch
		// below.
		boolean Result = false;
		// The status stored at the end, kept apart from mInfo.mStatus, which a service pass may
		// refresh from the row while this thread runs.
		int status = 202;

		// The order matters: DRM install may replace mInfo.mFileName with a converted file, and
		// validation and the move must work on that new path. Because && short-circuits, a failed
		// stage skips every stage after it.
		if (true == processDrmInstall() && true == validateDownloadedContent(mInfo.mFileName, mInfo.mMimeType)
				&& true == MoveFileIntoSaveLocation()) {

			if (SecConstants.LOGV)
				Log.v("SecDownloader", "SecHandlerThread : run : File Saving Done -->");

			Result = true;
		}

		// On any failure the status stored is the one a helper chose in ErrorStatus, or 406 when it
		// is 0.
		if (Result == false) {
			if (ErrorStatus != 0)
				status = ErrorStatus;
			else
				status = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

			if (SecConstants.LOGV)
				Log.v("SecDownloader", "SecHandlerThread : Download Fail : Status " + status);

			// Removes the leftover file at its current path, which after a DRM message conversion
			// is the converted file and not the original download.
			if (mInfo.mFileName != null) {
				File DownloadFile = new File(mInfo.mFileName);

				if (DownloadFile.exists()) {
					if (SecConstants.LOGV)
						Log.v("SecDownloader", "SecHandlerThread : Delete existing File: " + mInfo.mFileName);

					DownloadFile.delete();
				}
			}
		}

		/* Update the download entry with the final result */
		ContentValues values = new ContentValues();

		// The title comes from the saved file name, so a unique-name suffix picked by
		// chooseUniqueFilename shows up in the title too.
		if (mSavePath != null) {
			values.put("_data", mSavePath);
			mTitle = new File(mSavePath).getName();
			values.put("title", mTitle);
		}

		if (mActualMime != null) {
			values.put("mimetype", mActualMime);
		}

		values.put(Downloads.Impl.COLUMN_STATUS, status);

		// isStatusError and isStatusSuccess test the provider's standard status ranges; with a
		// notify URI both outcomes store state 6, otherwise error gets 9 and success gets 10.
		if (Downloads.Impl.isStatusError(status)) {
			if (mInfo.mNotifyURI != null)
				values.put("state", 6);
			else
				values.put("state", 9);

		} else if (Downloads.Impl.isStatusSuccess(status)) {
			if (mInfo.mNotifyURI != null)
				values.put("state", 6);
			else
				values.put("state", 10);
		} else {
			// Reached only when the status falls in neither range; the entry still gets state 10.
			Log.e("SecDownloader", "SecHandlerThread : run : Download Status Incorrect");
			values.put("state", 10);
		}

		// The final row update goes to the entry with this download's id, whether the download
		// succeeded or failed.
		mContext.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, mInfo.mId), values,
				null, null);
	}

	/**
	 * Returns true right away for non-DRM types. For DRM types it returns false whenever the block
	 * feature rejects the type or an install helper fails.
	 */
	private boolean processDrmInstall() {
		boolean result = false;

		if (true == SecHelpers.isDrmMime(mInfo.mMimeType)) {

			// With the block feature on, a DRM type outside the supported list fails before any
			// DRM manager call.
			if (CscFeature.getInstance().getEnableStatus("CscFeature_Web_BlockSDCDDownload")
					&& !SecHelpers.isSupportedDrmMime(mInfo.mMimeType)) {
				if (ErrorStatus == 0)
					ErrorStatus = 650;
				return result;
			}
			// DRM messages go through conversion first; content and dcf files skip straight to the
			// rights checks.
			if (mInfo.mMimeType.contentEquals("application/vnd.oma.drm.message")) {

				String DmFile = mInfo.mFileName;

				// handle Drm Message
				boolean FlagInstall = InstallDrmMessage(DmFile);

				if (!FlagInstall) {
					if (SecConstants.LOGV)
						Log.v("SecDownloader", "SecHandlerThread : processDrmInstall : InstallDrmMessage Fail");
					if (ErrorStatus == 0)
						ErrorStatus = 650;
					return result;
				}

			} else if (mInfo.mMimeType.contentEquals("application/vnd.oma.drm.content")
					|| mInfo.mMimeType.contentEquals("application/vnd.oma.drm.dcf")) {

				/* Mark the download entry as waiting for DRM processing */
				ContentValues values = new ContentValues();
				// Writes the waiting status and state before the install, because the install may
				// block for seconds while it polls for rights.
				values.put(Downloads.Impl.COLUMN_STATUS, 188);
				values.put("state", 5);
				mContext.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, mInfo.mId),
						values, null, null);

				// handle Drm Content
				boolean FlagInstall = InstallDrmContentORDcf(mInfo.mFileName, mInfo.mOmaSdDeliveryTime);
				if (!FlagInstall) {
					if (SecConstants.LOGV)
						Log.v("SecDownloader", "SecHandlerThread : processDrmInstall : InstallDrmContentORDcf Fail");
					if (ErrorStatus == 0)
						ErrorStatus = 620;
					return result;
				}

			}
		}
		// Reached for non-DRM types, for DRM types other than the three handled above, and after a
		// successful install.
		return true;
	}

	/* Make Sure The Downloaded Content is Valid */
	private boolean validateDownloadedContent(String contentLocation, String contentType) {
		// Starts true, so a case that is not inspected counts as valid.
		boolean valid = true;

		// A null type is not inspected; a package, image, audio or video type is checked against
		// the file.
		if (contentType != null) {
			if ("application/vnd.android.package".equals(contentType)) {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pi = pm.getPackageArchiveInfo(contentLocation, PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					// An archive that parses but lacks a versionName or has versionCode 0 counts
					// as invalid.
					if (pi.versionName == null || pi.versionCode == 0) {
						valid = false;
					}
				} else {
					valid = false;
				}

			} else if (SecContentType.isImageType(contentType)) {
				// decodeFile returns null when the data cannot be decoded as an image.
				Bitmap bitMap = BitmapFactory.decodeFile(contentLocation);
				if (bitMap == null)
					valid = false;

			} else if (SecContentType.isAudioType(contentType) || SecContentType.isVideoType(contentType)) {
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(contentLocation);
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							Log.v("SecDownloader", "SecHandlerThread : validateDownloadedContent : OnPrepareed method");

						}
					});
					// prepare() runs synchronously and throws on data it cannot play; the
					// three-second sleep then follows. Any exception is only logged, so valid
					// stays true.
					mp.prepare();
					Thread.sleep(3000);

					if (SecConstants.LOGV)
						Log.v("SecDownloader",
								"SecHandlerThread : validateDownloadedContent : MediaPlayer after on Prepare");
				} catch (Exception e) {
					Log.v("SecDownloader", "SecHandlerThread : validateDownloadedContent : Handle Exception"
							+ e.getMessage());
				}
			}
		}
		return valid;
	}

	private synchronized boolean InstallDrmMessage(String FilePath) {

		// Every early return and the catch block give false; only the permission-check path sets
		// it to true.
		boolean result = false;
		DrmManagerClient mDrmManager = null;
		try {
			mDrmManager = new DrmManagerClient(mContext);

			/*
			 * Convert the DRM message and take over the path of the converted file
			 */
			DrmInfoRequest drmInfoRequest_convert = new DrmInfoRequest(7,
					"application/vnd.oma.drm.content");
			drmInfoRequest_convert.put("drm_path", FilePath);
			drmInfoRequest_convert.put("status", "fail");
			Log.i("SecDownloader",
					"SecHandlerThread : InstallDrmMessage: Drm Info Request created with mimetype "
							+ drmInfoRequest_convert.getMimeType());
			DrmInfo drmInfo = mDrmManager.acquireDrmInfo(drmInfoRequest_convert);

			// A missing "status" entry makes toString() throw a NullPointerException, which the
			// catch below turns into false.
			String status_req1 = drmInfo.get("status").toString();
			Log.i("SecDownloader", "SecHandlerThread : InstallDrmMessage: processRequest status is " + status_req1);
			if (status_req1.equals("success")) {
				Log.i("SecDownloader", "SecHandlerThread : InstallDrmMessage: acquireDrmInfo Success");
				Object pathname_dest = drmInfo.get("drm_path");
				if (pathname_dest != null) {
					if (SecConstants.LOGV)
						Log.i("SecDownloader",
								"SecHandlerThread : InstallDrmMessage: acquireDrmInfo output filepath is"
										+ pathname_dest.toString());
					// The original message file is deleted, and from here on both the local path
					// and mInfo.mFileName point at the converted output. If no output path comes
					// back, the original path is kept.
					new File(FilePath).delete();
					FilePath = pathname_dest.toString();
					mInfo.mFileName = FilePath;
					Log.i("SecDownloader", "SecHandlerThread : InstallDrmMessage: acquireDrmInfo_register Success");
				} else
					Log.e("SecDownloader", "SecHandlerThread : InstallDrmMessage: acquireDrmInfo_convert no file path");

				// The media type inside the protected file decides support, not the download's
				// declared DRM MIME type.
				mActualMime = mDrmManager.getOriginalMimeType(FilePath);
				Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage : ActualMimeType " + mActualMime);

				if (false == SecHelpers.isSupportMimeType(mContext, mActualMime)) {
					Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage : Not Supported Mime "
							+ mActualMime);
					ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
					return result;
				}
				if (!SecHelpers.IsDrmSupportedMime(mActualMime)) {
					Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage : Drm Not Supported Mime "
							+ mActualMime);

					ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
					return result;
				}
				// call DRM Manager

				DrmInfoRequest drmInfoRequest_drmFileInfo = new DrmInfoRequest(14, "application/vnd.oma.drm.content");
				drmInfoRequest_drmFileInfo.put("drm_path", FilePath);
				Log.i("SecDownloader",
						"SecHandlerThread : InstallDrmMessage TYPE_GET_DRMFILE_INFO  Drm Info Request created with mimetype "
								+ drmInfoRequest_drmFileInfo.getMimeType());
				DrmInfo drmFileInfoResponse = mDrmManager.acquireDrmInfo(drmInfoRequest_drmFileInfo);

				String statusFileInfo = drmFileInfoResponse.get("status").toString();
				Log.i("SecDownloader",
						"SecHandlerThread : InstallDrmMessage  processRequest status is " + statusFileInfo);

				if (statusFileInfo.equals("success")) {
					Log.i("SecDownloader",
							"SecHandlerThread : InstallDrmMessage : TYPE_GET_DRMFILE_INFO acquireDrmInfo Success");
					int[] DrmFileInfo = new int[2];

					DrmFileInfo[0] = Integer.parseInt(drmFileInfoResponse.get("version").toString());
					DrmFileInfo[1] = Integer.parseInt(drmFileInfoResponse.get("type").toString());
					Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage Drm Version: " + DrmFileInfo[0]);
					Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage Drm Type : " + DrmFileInfo[1]);

					// With the block feature on, any DRM type other than 0 is rejected; the
					// entry's title is set to the generic unknown-title string before the file is
					// removed.
					if (CscFeature.getInstance().getEnableStatus("CscFeature_Web_BlockSDCDDownload")) {
						if (DrmFileInfo[1] != 0) {
							Log.v("SecDownloader", "SecHandlerThread : Not Supported Drm Type: ");
							ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

							ContentValues values = new ContentValues();
							values.put("title",
									mContext.getResources().getString(R.string.download_unknown_title));
							mContext.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI,
									mInfo.mId), values, null, null);

							Log.v("SecDownloader", "SecHandlerThread : Deleting Not Supported Drm Type file: ");
							new File(FilePath).delete();

							return result;
						}
					}

					// Type -1 is only logged; processing goes on to the permission check like the
					// other types.
					if (DrmFileInfo[1] == -1) {

						Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage : InvalidDrmType DRM2_TYPE_UNDEFINE");
					} else if (DrmFileInfo[1] == 2 || DrmFileInfo[1] == 3) {
						// Types 2 and 3 wait for a rights object. The entry is first marked as
						// waiting with the converted path, then the result of polling becomes this
						// method's result.
						Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage : spl SSD RO waiting process");

						/* Mark the download entry as waiting for the rights object */
						ContentValues values = new ContentValues();
						values.put(Downloads.Impl.COLUMN_STATUS, 188);
						values.put("state", 5);
						values.put("_data", mInfo.mFileName);
						mContext.getContentResolver().update(
								ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, mInfo.mId), values, null, null);

						return DrmSDSSDInstallProcess(mDrmManager, FilePath, mInfo.mOmaSdDeliveryTime);
					}

					// Request type 15 (TYPE_GET_PERMISSION_TYPE) returns a numeric "permission"
					// entry.
					DrmInfoRequest drmInfoRequest_drmPermissionType = new DrmInfoRequest(
							15, "application/vnd.oma.drm.content");
					drmInfoRequest_drmPermissionType.put("drm_path", FilePath);
					Log.i("SecDownloader",
							"SecHandlerThread : InstallDrmMessage  Drm Info Request created with mimetype "
									+ drmInfoRequest_drmPermissionType.getMimeType());
					DrmInfo drmPermissionResponse = mDrmManager.acquireDrmInfo(drmInfoRequest_drmPermissionType);

					String statusPermission = drmPermissionResponse.get("status").toString();
					Log.i("SecDownloader", "SecHandlerThread : InstallDrmMessage  processRequest status is "
							+ statusPermission);

					if (statusPermission.equals("success")) {
						Log.i("SecDownloader",
								"SecHandlerThread : InstallDrmMessage :TYPE_GET_PERMISSION_TYPE  acquireDrmInfo Success");
						int permissionType = Integer.parseInt(drmPermissionResponse.get("permission")
								.toString());
						Log.v("SecDownloader",
								"SecHandlerThread : InstallDrmMessage : Validate Rights - Permission Type == "
										+ permissionType);

						// Validate the rights: 0 means the rights are valid
						int ValidRight = mDrmManager.checkRightsStatus(FilePath);

						Log.v("SecDownloader", "SecHandlerThread : checkRightsStatus : Return Value: " + ValidRight);

						// A nonzero rights status fails the install only when the block feature is
						// on; otherwise the download is still accepted.
						if (ValidRight != 0) {
							Log.v("SecDownloader",
									"SecHandlerThread : InstallDrmMessage : Rights Validation Failed but still enable the download");
							if (CscFeature.getInstance().getEnableStatus("CscFeature_Web_BlockSDCDDownload")) {
								Log.v("SecDownloader",
										"SecHandlerThread : InstallDrmMessage :CscFeatureTag_Web_Bool_BlockSDCDDownload ");
								return false;
							}
						}

						result = true;
					} else {
						Log.e("SecDownloader",
								"SecHandlerThread : InstallDrmMessage :TYPE_GET_PERMISSION_TYPE  acquireDrmInfo Fail");
						return result;
					}

				} else {
					Log.e("SecDownloader",
							"SecHandlerThread : InstallDrmMessage : TYPE_GET_DRMFILE_INFO acquireDrmInfo Fail");
					return result;
				}

			} else {
				Log.e("SecDownloader", "SecHandlerThread : InstallDrmMessage: acquireDrmInfo Fail");
				return result;
			}

		} catch (Exception e) {
			Log.v("SecDownloader", "SecHandlerThread : InstallDrmMessage : Handle Exception" + e.getMessage());
			result = false;
		} finally {
			if (mDrmManager != null)
				mDrmManager.release();
		}
		return result;
	}

	/**
	 * Same checks as the message path minus conversion: supported media type, file info, then
	 * polling for rights for types 2 and 3. Every other type succeeds at once.
	 */
	private synchronized boolean InstallDrmContentORDcf(String FilePath, int MaxLength) {

		boolean result = false;
		// Created outside the try block, so only failures after construction are caught here.
		DrmManagerClient mDrmManager = new DrmManagerClient(mContext);

		try {
			mActualMime = mDrmManager.getOriginalMimeType(FilePath);
			Log.v("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf : ActualMimeType " + mActualMime);

			if (false == SecHelpers.isSupportMimeType(mContext, mActualMime)) {
				Log.v("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf : Not Sopprted Mime "
						+ mActualMime);
				ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
				return result;
			}
			if (!SecHelpers.IsDrmSupportedMime(mActualMime)) {
				Log.v("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf : Drm Not Sopprted Mime "
						+ mActualMime);

				ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
				return result;
			}

			DrmInfoRequest drmInfoRequest_drmFileInfo = new DrmInfoRequest(14, "application/vnd.oma.drm.content");
			drmInfoRequest_drmFileInfo.put("drm_path", FilePath);
			Log.i("SecDownloader",
					"SecHandlerThread : InstallDrmContentORDcf  Drm Info Request created with mimetype "
							+ drmInfoRequest_drmFileInfo.getMimeType());
			DrmInfo drmInfo = mDrmManager.acquireDrmInfo(drmInfoRequest_drmFileInfo);

			String status = drmInfo.get("status").toString();
			Log.i("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf  processRequest status is " + status);

			if (status.equals("success")) {
				Log.i("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf : acquireDrmInfo Success");
				int[] DrmFileInfo = new int[2];

				DrmFileInfo[0] = Integer.parseInt(drmInfo.get("version").toString());
				DrmFileInfo[1] = Integer.parseInt(drmInfo.get("type").toString());
				Log.v("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf Drm Version: " + DrmFileInfo[0]);
				Log.v("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf Drm Type : " + DrmFileInfo[1]);

				// MaxLength is the delivery time and bounds how many one-second polls
				// DrmSDSSDInstallProcess makes.
				if (DrmFileInfo[1] == 2 || DrmFileInfo[1] == 3) {
					Log.v("SecDownloader", "SecHandlerThread InstallDrmContentORDcf : SDl SSD RO waiting process");
					result = DrmSDSSDInstallProcess(mDrmManager, FilePath, MaxLength);
				} else
					result = true;

			} else {
				Log.e("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf : acquireDrmInfo Fail");
			}

		} catch (Exception e) {
			Log.v("SecDownloader", "SecHandlerThread : InstallDrmContentORDcf : Handle Exception" + e.getMessage());

		} finally {
			mDrmManager.release();
		}
		return result;
	}

	/* Move the File From Other Location to Save Location */
	private synchronized boolean MoveFileIntoSaveLocation() {

		if (SecConstants.LOGV)
			Log.v("SecDownloader", "SecHandlerThread : MoveFileIntoSaveLocation : File to be MOVED " + mInfo.mFileName);
		File fsrc = new File(mInfo.mFileName);

		// A missing file sets 491 here, which run keeps.
		if (fsrc.exists() == false) {
			if (SecConstants.LOGV)
				Log.v("SecDownloader", "SecHandlerThread : MoveFileIntoSaveLocation : Failure file_not_found "
						+ mInfo.mFileName);
			ErrorStatus = 491;
			return false;
		}

		// The target directory depends on mInfo.mStorageType.
		String savePath = SecHelpers.GetSavePath(mContext, mInfo.mStorageType);

		// Requires a dot that is neither first nor last in the name. For "song.mp3" (length 8) the
		// index is 4, which is not above 6, so ".mp3" is kept and "song" is the base; "file." and
		// ".mp3" are rejected.
		int index = fsrc.getName().lastIndexOf('.');
		if (index <= 0 || index > (fsrc.getName().length() - 2)) {
			if (SecConstants.LOGV)
				Log.v("SecDownloader",
						"SecHandlerThread : MoveFileIntoSaveLocation : Fail to Save the file ");
			return false;
		}
		String extension = fsrc.getName().substring(index).toLowerCase();

		String NewFileName = savePath + File.separator + fsrc.getName().substring(0, index);

		// With the save-as feature on, the save-as manager may replace the base path chosen for
		// this download id.
		if (CscFeature.getInstance().getEnableStatus("CscFeature_Web_SupportDownloadSaveAs")) {
			NewFileName = SecDownloadSaveasManager.GetNewFilePath(mContext, mInfo.mId, mInfo.mStorageType,
					NewFileName);
		}

		// chooseUniqueFilename builds the final name from the base and extension; a null result
		// fails the move.
		String fullFilename = SecHelpers.chooseUniqueFilename(mInfo.mDestination, NewFileName, extension,
				false);

		if (fullFilename != null) {
			File newfile = new File(fullFilename);

			// File.renameTo moves without copying and returns false if the move cannot be done,
			// for example across file systems.
			if (fsrc.renameTo(newfile)) {
				mSavePath = fullFilename;
				if (SecConstants.LOGV)
					Log.v("SecDownloader", "SecHandlerThread : MoveFileIntoSaveLocation : Successfully file Saved ");
				// 0644 gives the owner read and write and everyone else read; -1 leaves owner and
				// group unchanged.
				FileUtils.setPermissions(mSavePath, 0644, -1, -1);

				if (true == SecHelpers.isDrmMime(mInfo.mMimeType)) {
					if (SecConstants.LOGV)
						Log.i("SecDownloader", "SecHandlerThread : MoveFileIntoSaveLocation : Registering the file ");
					// call DRM Manager
					DrmInfoRequest drmInfoRequest = new DrmInfoRequest(8, "application/vnd.oma.drm.content");
					drmInfoRequest.put("drm_path", mSavePath);
					DrmManagerClient mDrmManager = new DrmManagerClient(mContext);

					DrmInfo drmInfo = mDrmManager.acquireDrmInfo(drmInfoRequest);
					mDrmManager.release();
					String status = drmInfo.get("status").toString();
					if (status.equals("success")) {
						if (SecConstants.LOGV)
							Log.i("SecDownloader",
									"SecHandlerThread : MoveFileIntoSaveLocation :TYPE_REGISTER_DRM_FILE  acquireDrmInfo Success");
					} else
						Log.e("SecDownloader",
								"SecHandlerThread : MoveFileIntoSaveLocation :TYPE_REGISTER_DRM_FILE  acquireDrmInfo Fail");
				}
				return true;
			} else {
				if (SecConstants.LOGV)
					Log.v("SecDownloader", "SecHandlerThread : MoveFileIntoSaveLocation : Fail to Save the file ");
				return false;
			}
		} else {
			if (SecConstants.LOGV)
				Log.v("SecDownloader", "SecHandlerThread : MoveFileIntoSaveLocation : Fail to Save the file ");
			return false;
		}
	}

	/**
	 * Gets the permission type, then checks rights once per second until the status is no longer
	 * 1. A failed permission query or an exception returns false; otherwise the result is true.
	 */
	private synchronized boolean DrmSDSSDInstallProcess(DrmManagerClient mDrmManager, String FilePath, int MaxLength) {

		boolean result = true;
		try {

			DrmInfoRequest drmInfoRequest_drmPermissionType = new DrmInfoRequest(
					15, "application/vnd.oma.drm.content");
			drmInfoRequest_drmPermissionType.put("drm_path", FilePath);
			Log.i("SecDownloader",
					"SecHandlerThread : DrmSDSSDInstallProcess  Drm Info Request created with mimetype "
							+ drmInfoRequest_drmPermissionType.getMimeType());
			DrmInfo drmInfo = mDrmManager.acquireDrmInfo(drmInfoRequest_drmPermissionType);

			String status = drmInfo.get("status").toString();
			Log.i("SecDownloader", "SecHandlerThread : DrmSDSSDInstallProcess  processRequest status is " + status);

			if (status.equals("success")) {
				Log.i("SecDownloader",
						"SecHandlerThread : DrmSDSSDInstallProcess :TYPE_GET_PERMISSION_TYPE  acquireDrmInfo Success");
				int permissionType = Integer.parseInt(drmInfo.get("permission").toString());

				if (SecConstants.LOGV)
					Log.v("SecDownloader",
							"SecHandlerThread : DrmSDSSDInstallProcess : Validate Rights - Permission Type == "
									+ permissionType);

				// Poll once a second until the rights object arrives or the delivery time runs out
				for (int timedelay = 1; timedelay < MaxLength; timedelay++) {

					Thread.sleep(MAX_DELAY / 5);

					int ValidRight = mDrmManager.checkRightsStatus(FilePath, permissionType);

					if (SecConstants.LOGV)
						Log.v("SecDownloader",
								"SecHandlerThread :DrmSDSSDInstallProcess : hasValidRights : Return Value: "
										+ ValidRight);
					// Any value other than 1 ends the wait with true; the loop treats 1 as rights
					// not yet present.
					if (1 != ValidRight) {
						if (SecConstants.LOGV)
							Log.v("SecDownloader",
									"SecHandlerThread : DrmSDSSDInstallProcess : Received Right object through push");
						return result;
					}

				}
			} else {
				Log.e("SecDownloader",
						"SecHandlerThread : DrmSDSSDInstallProcess :TYPE_GET_PERMISSION_TYPE  acquireDrmInfo Fail");
				return false;
			}

		} catch (Exception e) {
			Log.v("SecDownloader", "SecHandlerThread : DrmSDSSDInstallProcess : Handle Exception" + e.getMessage());
			return false;
		}
		// The wait ran out without a rights object, yet result is still true, so the download goes
		// on.
		if (SecConstants.LOGV)
			Log.v("SecDownloader", "SecHandlerThread : DrmSDSSDInstallProcess : Received Right object Not Received");
		return result;
	}
}
