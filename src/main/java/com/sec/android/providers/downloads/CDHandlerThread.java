/*
 * Finishes one downloaded item on a background-priority thread. It installs OMA DRM content when
 * the MIME type calls for it, checks APK and image files by parsing them, and moves the file into
 * the save directory for its storage type. The steps run in that order and stop at the first
 * failure. They leave results in ErrorStatus, mActualMime and mSavePath, and run writes path,
 * title, MIME type, status and state to the item's row in one update. Rights waits first mark the
 * row with status 188 and state 5.
 */
package com.sec.android.providers.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.drm.mobile2.OMADRMException;
import android.drm.mobile2.OMADRMManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CDHandlerThread extends Thread {
	
	private SecDownloadInfo mInfo;
	private String mSavePath;
	private String mActualMime;
	private Context mContext;
        private String NewfileName;
        /**
         * ErrorStatus stays 0 until a step records a specific failure code. processDrmInstall only
         * fills in its own default when a deeper step has set none.
         */
        private int ErrorStatus;
        private static int MAX_DELAY = 5000;
	private String mTitle;
        
	public CDHandlerThread(SecDownloadInfo info, Context context) {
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

        
           boolean Result = false;
           // kept apart from mInfo.mStatus, which a service pass may refresh from the row meanwhile
           int status = 202;
           ContentValues values;
	    // Background priority keeps the long file checks and the rights polling below foreground
	    // threads.
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

	   // The && chain short-circuits. Validation therefore sees mInfo.mFileName after a DM install
	   // has replaced it with the converted file, and the move only runs on content that passed
	   // both earlier steps.
	   if(true == processDrmInstall() && 
	         true == validateDownloadedContent(mInfo.mFileName, mInfo.mMimeType) &&
	         true == MoveFileIntoSaveLocation() ){
	            Result = true;
	    }
           if(Result == false){
               // A step that failed without setting a code, such as a failed rename, falls back to
               // STATUS_NOT_ACCEPTABLE.
               if(ErrorStatus != 0)
                 status = ErrorStatus;
               else
                 status = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
               
               // On failure the file currently at mInfo.mFileName is deleted. After a DM install,
               // that is the converted file, because the original was already removed.
               if(mInfo.mFileName != null) {
                    File DownloadFile = new File(mInfo.mFileName);
                    if (DownloadFile.exists()) 
                        DownloadFile.delete();
               }
	   }
                
           values = new ContentValues();
	    // mSavePath is only set by a successful rename, so _DATA and the title change only once
	    // the file has moved; a path of /x/song.mp3 gives the title song.mp3.
	    if(mSavePath != null) {
              values.put(Downloads.Impl._DATA, mSavePath);      
		  /* Update Title with New FileName */
                mTitle = new File(mSavePath).getName();
		values.put(Downloads.Impl.COLUMN_TITLE, mTitle);
		
	    }
                   
           if(mActualMime != null){
              values.put(Downloads.Impl.COLUMN_MIME_TYPE, mActualMime);         
           }
           values.put(Downloads.Impl.COLUMN_STATUS, status);
           // State follows the status. Error and success rows with a notify URI both go to state
           // 6; otherwise errors get 9 and successes get 10. Any other status is logged and also
           // gets 10.
           if(Downloads.Impl.isStatusError(status) == true) {
               if (mInfo.mNotifyURI != null)
                   values.put("state", 6);   // Go For Notification                   
               else
                   values.put("state", 9);
           } else if(Downloads.Impl.isStatusSuccess(status) == true) {
               if (mInfo.mNotifyURI != null)
                   values.put("state", 6);   // Go For Notification
               else
                   values.put("state", 10);
           } else {
                   Log.e("SecDownloader", "CDHandlerThread : run : Download Status Incorrect");
                   values.put("state", 10);   
           }
           
            mContext.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, mInfo.mId), values, null, null);
                
            return;
        }
         
        /**
         * Returns true for non-DRM types and for DRM types other than the three handled here. A DM
         * message is converted, and its original file is deleted whether or not that worked; on
         * success mInfo.mFileName points at the converted file. Content or DCF is marked with
         * status 188 and state 5 on the row before the possibly long rights wait.
         */
        private boolean processDrmInstall() {

	     if(true == SecHelpers.isDrmMime(mInfo.mMimeType)) {
	        
                    if(mInfo.mMimeType.contentEquals("application/vnd.oma.drm.message") ) { 
                        String DmFile = mInfo.mFileName;
                        boolean FlagInstall = InstallDrmMessage(DmFile);
                        if(DmFile != null) {
                            File file = new File(DmFile);
                            file.delete();
                        }
                        
                        if(FlagInstall == false){
                            // 650 is only a default. A code already set by InstallDrmMessage, such
                            // as STATUS_NOT_ACCEPTABLE for an unsupported type, is kept.
                            if(ErrorStatus == 0)
                                ErrorStatus = 650;
                            
                            return false;
                        }
                       mInfo.mFileName = NewfileName;
                    }
                     else if( (mInfo.mMimeType.contentEquals("application/vnd.oma.drm.content")) ||
		                    (mInfo.mMimeType.contentEquals("application/vnd.oma.drm.dcf")) ){
                            ContentValues values = new ContentValues();
                            values.put(Downloads.Impl.COLUMN_STATUS, 188);           
                            values.put("state", 5);           
                            mContext.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, mInfo.mId), values, null, null);
                                              
                            if(!InstallDrmContentORDcf(mInfo.mFileName, mInfo.mOmaSdDeliveryTime)) {
                               if(ErrorStatus == 0)
                                 ErrorStatus = 620;
                              return false;
		           }
		     }
	     }
           
           return true;
	}
     
     /**
      * A null type passes. An APK passes only if its archive parses with a non-null versionName
      * and a non-zero versionCode, and an image only if it decodes to a bitmap. Audio and video
      * are prepared and given three seconds, but the result stays true whatever prepare does,
      * since exceptions are only logged. Any other type passes.
      */
     private boolean validateDownloadedContent(String contentLocation, String contentType) {
 		boolean result = true;
 		if (contentType == null) {
 			result = true;
 		} else if ("application/vnd.android.package".equals(contentType)) {
 			PackageManager pm = this.mContext.getPackageManager();
 			PackageInfo pi = pm.getPackageArchiveInfo(contentLocation,
 					PackageManager.GET_ACTIVITIES);
 			if (pi != null) {
 				if (pi.versionName == null || pi.versionCode == 0) {
 					result = false;
 				}
 			} else {
 				result = false;
 			}
 		} else if (SecContentType.isImageType(contentType)) {
 			Bitmap bitMap = BitmapFactory.decodeFile(contentLocation);
 			if (bitMap == null) {
 				result = false;
 			}
 		} else if (SecContentType.isAudioType(contentType)
 				|| SecContentType.isVideoType(contentType)) {
 			MediaPlayer mp = new MediaPlayer();
 			try {
 				mp.setDataSource(contentLocation);
 				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
 					@Override
 					public void onPrepared(MediaPlayer mp) {
 						Log	.v("SecDownloader","CDHandlerThread : validateDownloadedContent : OnPrepareed method");
                                                }
 				});
 				mp.prepare();
 				Thread.sleep(3000);
 			} catch (Exception e) {
 				Log	.v("SecDownloader","CDHandlerThread : validateDownloadedContent : Handle Exception"+e.getMessage());
 			}
 		}
 		return result;
 	}
        
         /**
          * Converts the DM file to DCF, stores the new path in NewfileName and its inner MIME type
          * in mActualMime, and rejects types that are unsupported or not allowed under DRM with
          * STATUS_NOT_ACCEPTABLE. When the second entry of getDrmFileInfo is 2 or 3, it marks the
          * row and returns the result of the rights wait; any other type returns true at once. DRM
          * exceptions return false without a code.
          */
         private synchronized boolean InstallDrmMessage(String FilePath) {
            
            OMADRMManager mDrmManager;
    
            {
            try{
                mDrmManager = OMADRMManager.getInstance();
              
                String filename = mDrmManager.convertDM2DCF(FilePath);
                
                if(filename == null )
                    return false;
                
                NewfileName = String.valueOf(filename);
                mActualMime = mDrmManager.getMimeType(NewfileName);
                
                if(!SecHelpers.isSupportMimeType(mContext, mActualMime)){
                  ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
                  return false;
                }
              
              if(!SecHelpers.IsDrmSupportedMime(mActualMime)){
                 ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
                 return false;
              }
            
              int[] DrmInfo = mDrmManager.getDrmFileInfo(NewfileName);
              if( DrmInfo[1] != -1 ){
                  // separate delivery: wait for the rights object
                  if( (DrmInfo[1] == 2) || (DrmInfo[1] == 3) ){
                     ContentValues values = new ContentValues();
                     values.put(Downloads.Impl.COLUMN_STATUS, 188);           
                     values.put("state", 5);           
                     mContext.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, mInfo.mId), values, null, null);
                     return DrmSDSSDInstallProcess(mDrmManager, NewfileName, mInfo.mOmaSdDeliveryTime);
                  }
              }
              
            } catch(OMADRMException exc) {
                Log.v("SecDownloader", "CDHandlerThread : InstallDrmMessage : OMADRMException catch ");
                return false;
            } catch(FileNotFoundException exc) {
                Log.v("SecDownloader", "CDHandlerThread : InstallDrmMessage : FileNotFoundException catch ");
                return false;
            } catch(IOException exc) {
                Log.v("SecDownloader", "CDHandlerThread : InstallDrmMessage : IOException catch ");
                return false;
            }
            return true;
          }
         }
         
         
          /**
           * Runs the same MIME checks as InstallDrmMessage, but on the downloaded file itself,
           * with no conversion. Unlike the DM path, a type other than 2 or 3 returns false, which
           * processDrmInstall then reports as 620. Any exception also returns false.
           */
          private synchronized boolean InstallDrmContentORDcf(String FilePath, int MaxLength) {
            
            OMADRMManager mDrmManager;
    
            {
              try{
                  mDrmManager = OMADRMManager.getInstance();
                
                  mActualMime = mDrmManager.getMimeType(FilePath);
                  Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf : ActualMimeType " + mActualMime);
                
                  if(!SecHelpers.isSupportMimeType(mContext, mActualMime)){
                    Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf : Not Sopprted Mime " + mActualMime);
                    ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
                    return false;
                  }

                  if(!SecHelpers.IsDrmSupportedMime(mActualMime)){
                    Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf : Drm Not Sopprted Mime " + mActualMime);
                    ErrorStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
                    return false;
                  }
              
                  int[] DrmInfo = mDrmManager.getDrmFileInfo(FilePath);
                  Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf Drm Version: " + DrmInfo[0]);
                  Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf Drm Type : " + DrmInfo[1]);
              
                  if( (DrmInfo[1] == 2) || (DrmInfo[1] == 3) ) {
                      Log.v("SecDownloader", "CDHandlerThread InstallDrmContentORDcf : SDl SSD RO waiting process");
                      return DrmSDSSDInstallProcess(mDrmManager, FilePath, MaxLength);
                  }
                  return false;
              } catch(OMADRMException exc) {
                Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf : OMADRMException catch ");
                return false;
              } catch(FileNotFoundException exc) {
                Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf : FileNotFoundException catch ");
                return false;
              } catch(IOException exc) {
                Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf : IOException catch ");
                return false;
              } catch(Exception exc) {
            	  Log.v("SecDownloader", "CDHandlerThread : InstallDrmContentORDcf : Handle Exception"+exc.getMessage());
            	  return false;
              }
          }
         }
          
          /**
           * Fails with 491 when the source file is gone; other failures return false with no code.
           * The extension runs from the last dot, which must not be the first character and must
           * have at least one character after it. For song.mp3, the index is 4 and 4 <= 6, so the
           * base is savePath/song and the extension is .mp3. Names such as a.b. or .hidden fail
           * the check, and nothing is moved.
           */
          private synchronized boolean MoveFileIntoSaveLocation() {
              File fsrc = new File(mInfo.mFileName);
              if (!fsrc.exists()) {
      			ErrorStatus = 491;
      			return false;
              }
      	
              String EXTENDED = null;
      	
              String savePath = SecHelpers.GetSavePath(mContext, mInfo.mStorageType);
              int index = fsrc.getName().lastIndexOf('.');
              if (index > 0 && index <= fsrc.getName().length() - 2) {
                      /* .xyz */
                  EXTENDED = fsrc.getName().substring(index).toLowerCase();
                  String NewFileName = savePath + File.separator
                                          + fsrc.getName().substring(0, index);
                  // chooseUniqueFilename gets the base and the lowercased extension separately and
                  // returns the final name. A null result fails the move.
                  String fullFilename = SecHelpers.chooseUniqueFilename(
                                          mInfo.mDestination, NewFileName, EXTENDED, false);
                  if (fullFilename != null) {
                      File newfile = new File(fullFilename);
                             // renameTo only succeeds within one file system. When it returns
                             // false, the source stays where it was and the method returns false.
                             if (fsrc.renameTo(newfile)) {
                            	 
                            	 // mSavePath is set before DRM registration. If registration
                            	 // throws, run still records the new path in _DATA alongside the
                            	 // error status.
                            	 this.mSavePath = fullFilename;
                            	 // 0644 gives the owner read and write access and everyone else
                            	 // read access; -1 leaves the owner and group unchanged.
                            	 FileUtils.setPermissions(this.mSavePath, 0644, -1, -1);
                            	 try {
                            		 if(true == SecHelpers.isDrmMime(this.mInfo.mMimeType)){
                            			 OMADRMManager mDrmManager = OMADRMManager.getInstance();
                                                 mDrmManager.addDrmFile(this.mSavePath);        
                            		 }
                            	 } catch (OMADRMException exc) {
                            		 Log	.v("SecDownloader","CDHandlerThread : MoveFileIntoSaveLocation : OMADRMException catch ");
                            		 return false;
                            	 } catch (FileNotFoundException exc) {
                            		 Log	.v("SecDownloader","CDHandlerThread : MoveFileIntoSaveLocation : FileNotFoundException catch ");
                            		 return false;
              				} catch (IOException exc) {
              					Log	.v("SecDownloader","CDHandlerThread : MoveFileIntoSaveLocation : IOException catch ");
              					return false;
              				}
              				return true;
                                
                                 }
                      }
              }
              return false;
          }
          
          /**
           * Reads the permission type once, then polls hasValidRights once a second while it
           * returns 8, for at most MaxLength - 1 seconds. MaxLength 5 gives up to four checks, and
           * a MaxLength of 1 or less skips polling. It returns true both when the result changes
           * and when time runs out, and false only on an exception, including an interrupted
           * sleep.
           */
          private synchronized boolean DrmSDSSDInstallProcess(OMADRMManager mDrmManager, String FilePath, int MaxLength){
        
             try {
                int PermissionType = mDrmManager.GetPermissionType(FilePath);
                int ValidRight;
                // poll once a second until the rights arrive or the delivery time runs out
                for(int timedelay =1; timedelay < MaxLength; timedelay++) {
                      Thread.sleep(1000);
                      ValidRight = mDrmManager.hasValidRights(FilePath, PermissionType);
                      if( 8 != ValidRight){
                        break;
                      }
                }
             } catch(OMADRMException exc) {
                  Log.v("SecDownloader", "CDHandlerThread : DrmSDSSDInstallProcess : OMADRMException catch ");
                  return false;
            } catch(FileNotFoundException exc) {
                  Log.v("SecDownloader", "CDHandlerThread : DrmSDSSDInstallProcess : FileNotFoundException catch ");
                  return false;
            } catch(IOException exc) {
                  Log.v("SecDownloader", "CDHandlerThread : DrmSDSSDInstallProcess : IOException catch ");
                  return false;
            } catch(Exception exc) {
          	  Log.v("SecDownloader", "CDHandlerThread : DrmSDSSDInstallProcess : Handle Exception"+exc.getMessage());
          	  return false;
            }
            return true;
          }
}
