/*
 * Turns a downloaded OMA download descriptor file into column values for one download row and
 * writes them to the provider. ParseData reads the file into a string and parses it with
 * SecDescriptionInfo. It asks HandleOmaData for a status, where 1 means success, based on
 * validation, MIME support and storage checks. UpdateOmaDescriptionData copies the descriptor
 * fields into the same ContentValues and resolves the object URL. Every outcome, including read
 * and parse failures, sets a status and a state, and the finally block deletes the file and
 * updates the row.
 */
package com.sec.android.providers.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class SecDescriptionParser 
{
    /**
     * Supplies the row id, and the descriptor's own URL, which serves as the base for relative
     * object URLs.
     */
    private SecDownloadInfo mInfo;
    private String mFilePath;
    private Context mContext;
    private int mStorageType;
 
    public SecDescriptionParser(SecDownloadInfo info, String Filepath, Context context) 
    {
        mInfo = info;
        mFilePath= Filepath;
        mContext =context;
        // The storage type is copied once here; later changes to info are not seen by the memory
        // checks.
        mStorageType = info.mStorageType;
    }
    public void ParseData() 
    {
        // Targets this download's row under CONTENT_CDURI; for example, id 42 gives CONTENT_CDURI
        // followed by "/42".
        Uri contentUri = Uri.parse(Downloads.Impl.CONTENT_CDURI + "/" + mInfo.mId);
        File ddFile = null;
        String ddBuffer;
        StringBuilder ddXmlBuffer = new StringBuilder();
        BufferedReader ddReader ;
        int mstatus;
        SecDescriptionInfo mDDInfo = new SecDescriptionInfo();

        if (SecConstants.LOGV)Log.v("SecDownloader", "SecDescriptionParser : ParseData : Parsing OMA DD Data");
        ContentValues values = new ContentValues();
        try 
        {
            ddFile = new File(mFilePath);   
            ddReader = null;
            try
            {
                ddReader = new BufferedReader(new FileReader(ddFile));

                String line = null;
                while ((line = ddReader.readLine()) != null) 
                {
                    // readLine strips line endings, so the platform separator is added back to
                    // keep the text's line structure for the parser.
                    ddXmlBuffer.append(line).append(System.getProperty("line.separator"));
                }
                ddBuffer = ddXmlBuffer.toString();
                if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionParser : ParseData : Download Hanlder XML DD Buffer" + ddBuffer);
            } 
            finally 
            {
                if(ddReader != null)
                {
                    ddReader.close();
                }
            }
            try 
            {
                        // Skip anything before the first tag
                        int index = ddBuffer.indexOf('<');
                        // An index of 0, or -1 when there is no '<', passes the buffer unchanged.
                        // For example, " \n<media" has index 2, so its first two characters are
                        // dropped.
                        if(index > 0)
                        {
                            mDDInfo.parseDD(ddBuffer.substring(index));
                        }
                        else
                        {
                            mDDInfo.parseDD(ddBuffer);
                        }
                        // The status is computed before the URL is resolved; a bad object URL can
                        // only turn a success into a failure and never replaces another failure
                        // code.
                        mstatus = HandleOmaData (mContext, mDDInfo);
                        boolean urivalidation ;
                        urivalidation = UpdateOmaDescriptionData(mDDInfo, values);
                        if(urivalidation == false && mstatus == 1)
                        {
                            // A descriptor that passes every check but whose object URL cannot
                            // become a request URL fails with the same code as an invalid
                            // descriptor.
                            mstatus = 601;
                        }
                        if (1 == mstatus)
                        {
                            if (SecConstants.LOGV)Log.v("SecDownloader", "SecDescriptionParser : ParseData : Download Hanlder Oma Checking Success");
                            // getMimeType is non-null here, because status 1 requires validation,
                            // which rejects a missing type.
                            if(mDDInfo.getMimeType().equals("application/vnd.oma.drm.roap-trigger+xml"))
                            {
                                String Title = "Download_Drm";
                                values.put("title", Title);
                                values.put("downloadmethod", 5);
                            }
                            // The URL and descriptor columns were already added by
                            // UpdateOmaDescriptionData, so only the status, the state and the
                            // optional title and method remain.
                            values.put(Downloads.Impl.COLUMN_STATUS,
                            182);
                            values.put("state",
                            1);
                        }
                        else
                        {
                            if (SecConstants.LOGV)Log.v("SecDownloader", "SecDescriptionParser : ParseData : Download Hanlder Oma Checking Failure mstatus : "+mstatus);
                            values.put(Downloads.Impl.COLUMN_STATUS,
                            mstatus);
                            // On failure, the state depends only on whether the descriptor named
                            // an install-notify URL.
                            if(mDDInfo.getInstallNotifyURI() != null)
                            {
                                values.put("state",
                                6);
                            }
                            else
                            {
                                values.put("state",
                                9);

                            }
                        }
            } 
            catch (Exception ex) 
            {
                // Any exception from parsing or checking lands here, such as malformed XML or a
                // non-numeric size, so the outer IOException handler only sees read and close
                // failures. Fields parsed before the error are still copied to the row.
                Log.v("SecDownloader","SecDescriptionParser : ParseData : Download Hanlder Parsing Failed:" + ex);
                UpdateOmaDescriptionData(mDDInfo, values);
                values.put(Downloads.Impl.COLUMN_STATUS,
                        601);
                if(mDDInfo.getInstallNotifyURI() != null)
                {
                    values.put("state",
                           6);
                }
                else
                {
                    values.put("state",
                        9);
                }   
            }
        } 
        catch (IOException ex) 
        {
            // Reached when opening, reading or closing the file fails; no descriptor fields are
            // added.
            Log.v("SecDownloader","SecDescriptionParser : ParseData : Download Hanlder Parsing Failed:" + ex);

            values.put(Downloads.Impl.COLUMN_STATUS,
                    Downloads.Impl.STATUS_FILE_ERROR);
            values.put("state",
                      9);
        }
        catch (NullPointerException ex)
        {
            // Catches a null pointer outside the inner try, for example a null file path passed to
            // File.
            Log.v("SecDownloader","SecDescriptionParser : ParseData : Download Hanlder Parsing Failed:" + ex);

            values.put(Downloads.Impl.COLUMN_STATUS,
                    Downloads.Impl.STATUS_FILE_ERROR);
            values.put("state",
                      9);
        }
        finally {
            if(ddFile != null)
            {
                // The descriptor file is removed whatever the outcome, and then the row receives
                // whatever values were collected.
                ddFile.delete();
            }
            mContext.getContentResolver().update(contentUri, values, null, null);
        }
    }
    /**
     * Returns 1 only when the root check, descriptor validation, support for at least one MIME
     * type, a mounted storage and free space for the declared size all pass. Otherwise it returns
     * the code of the first check that fails, or the initial 406 when no type is supported.
     */
    public int HandleOmaData (Context context, SecDescriptionInfo mDDInfo)
    {
        int RStatus = 1; 
        int mStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
        if(mDDInfo.GetRootElement() == null)
        {
            mStatus = 601;
        }
        else
        {
            RStatus = OMADescriptionDataValidation(mDDInfo);
            if(1 != RStatus) 
            {
                mStatus = RStatus;
            }
            else if(SecHelpers.isSupportMimeType(context, mDDInfo.getMimeType()) || (mDDInfo.getSecMimeType1() != null && (SecHelpers.isSupportMimeType(context, mDDInfo.getSecMimeType1())
            || (mDDInfo.getSecMimeType2() != null && SecHelpers.isSupportMimeType(context, mDDInfo.getSecMimeType2())))))
            {
                // Reached when the primary type or a secondary type is supported. The second
                // secondary type is only tried when the first exists, which always holds when it
                // was parsed, because the slots fill in order.
                if (!SecHelpers.GetMemoryStatus (context, mStorageType))
                {
                    if(SecConstants.LOGV)Log.v("SecDownloader","SecHelpers : GetMemoryStatus: Memory is not Mounted");
                    mStatus = 633;
                }
                else
                {
                    // The size declared in the descriptor decides whether there is enough space;
                    // the real content length is not used.
                    if (!SecHelpers.isAvailableMemorySpace(context, mStorageType, mDDInfo.getSize()))
                    {
                        if(SecConstants.LOGV)Log.v("SecDownloader","SecHelpers : isAvailableMemorySpace: Not enough memory to download");
                        mStatus = 630;
                    }
                    else
                    {
                        mStatus = RStatus;
                    }
                }
            }
        }
        return mStatus;
    }
    /**
     * Copies the descriptor fields into values, skipping any that are null, and returns false only
     * when the object URL cannot be built. The size is written even when it is 0.
     */
    public boolean UpdateOmaDescriptionData(SecDescriptionInfo mDDInfo, ContentValues values)
    {
        boolean urivalidation = true;
        values.put("dd_contentSize",mDDInfo.getSize());
        values.put ("total_bytes", mDDInfo.getSize());
        String value = mDDInfo.getMimeType();
        if(value != null)
        {
            values.put("dd_primaryMimeType", value);
        }
        value = mDDInfo.getSecMimeType1();
        if(value != null)
        {
            values.put("dd_SecondaryMimeType1", value); 
        }
        value = mDDInfo.getSecMimeType2();
        if(value != null)
        {
            values.put("dd_SecondaryMimeType2", value);
        }
        value = mDDInfo.GetObjectURI();
        if(value != null)
        { 
            try
            {
                String RequestUrl = null;
                if(SecConstants.LOGV) Log.d("SecDownloader","SecDescriptionParser : UpdateOmaDescriptionData : Obj Url:"+value);
                if(SecConstants.LOGV) Log.d("SecDownloader","SecDescriptionParser : UpdateOmaDescriptionData : Main Url:"+mInfo.mUri);
                // The descriptor's own URL is parsed first, so an unparseable one also fails an
                // absolute object URL.
                URI MainUrl = new URI(mInfo.mUri);
                // Relative object URLs are resolved against the descriptor's URL; encoding keeps
                // the path and query delimiters, so a query string still reaches the server.
                if(true == Uri.parse(value).isRelative())                
                {
                    URI AbsoluteUri;
                    value = Uri.decode(value);
                    value = Uri.encode(value,"/?=&");
                    Log.d("SecDownloader","SecDescriptionParser : UpdateOmaDescriptionData : Obj Url After Encoding:"+value);
                    AbsoluteUri = MainUrl.resolve(value);
                    RequestUrl = AbsoluteUri.toString();
                }
                else
                {
                    Uri temp =  Uri.parse(value);
                    // The multi-argument URI constructor quotes characters that are illegal in
                    // each component, so an absolute URL containing spaces still gives a valid
                    // request URL.
                    URI finaluri = new URI(temp.getScheme(),temp.getUserInfo(),temp.getHost() ,temp.getPort(),temp.getPath(), temp.getQuery(),temp.getFragment());
                    RequestUrl = finaluri.toString();
                }
                // Both URL columns are set only when resolving succeeds; on failure neither one is
                // written.
                values.put("uri", RequestUrl);
                values.put("dd_objUrl", RequestUrl);        
                if(SecConstants.LOGV)Log.d("SecDownloader","SecDescriptionParser : UpdateOmaDescriptionData : Absolute and Request Url:"+RequestUrl);
            }
            catch(URISyntaxException ex)
            {
                urivalidation = false;
                Log.d("SecDownloader","SecDescriptionParser : UpdateOmaDescriptionData : URI Syntax Error:Main URL:"+mInfo.mUri+"Obj URL:"+mInfo.mObjectURI+" : "+ex);
            }
            catch(Exception ex)
            {
                urivalidation = false;
                Log.d("SecDownloader","SecDescriptionParser : UpdateOmaDescriptionData : Exception: "+ex);
            } 


        } 
        value = mDDInfo.getContentName();
        if(value != null)
        {
            // The content name becomes the file-name hint as well as the descriptor's file-name
            // column.
            values.put("hint", value);
            values.put("dd_fileName", value);
        }  
        value = mDDInfo.getVendor();
        if(value != null)
        {
            values.put("dd_vendor", value);
        }
        value = mDDInfo.getDescription();
        if(value != null)
        {
            values.put("dd_description", value);
        }

        value = mDDInfo.getInstallNotifyURI();
        if(value != null)
        {

            values.put("dd_notifyurl", value);
        }   
        return urivalidation;
    }
    /**
     * Checks size, then MIME type, then object URL, returning 601 at the first failure and 1 when
     * all pass. A missing size element leaves the size at 0, so it fails the first check.
     */
    public int OMADescriptionDataValidation(SecDescriptionInfo mDDInfo)
    {
        int RStatus = 1;
        if(mDDInfo.getSize() <= 0 )
        {
            if (SecConstants.LOGV)Log.v("SecDownloader","SecHelpers : OMADescriptionDataValidation: Invalid DD Oma Content size invalid : ");
            RStatus = 601;
        }
        else
        {      
            String value = mDDInfo.getMimeType();
            if(value == null)
            {                
                if (SecConstants.LOGV)Log.v("SecDownloader","SecHelpers : OMADescriptionDataValidation: Invalid DD: Mime Type NULL : ");
                RStatus = 601;
            }
            else if(mDDInfo.GetObjectURI() == null) 
            {     
                if (SecConstants.LOGV)Log.v("SecDownloader","SecHelpers : OMADescriptionDataValidation: Invalid DD Object Url NULL : ");
                RStatus = 601;
            }    
        }
        return RStatus; 
    }  
}
