/*
 * Reads a descriptor file from disk, parses it with CDDescriptionInfo, validates it and writes the
 * outcome as an update to a content URI built from CONTENT_CDURI and the download id. ParseData
 * drives the flow: it reads the file, drops text before the first '<', parses, takes a status code
 * from HandleOmaData and copies descriptor fields into ContentValues through
 * UpdateOmaDescriptionData. Status 1 means the descriptor was accepted and is stored as status 182
 * with state 1. Other statuses are stored as they are, with state 6 when a notify URI exists and 9
 * otherwise. The file is deleted and the update sent in a finally block, so failing paths also
 * write a status.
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

public class CDDescriptionParser {
	private SecDownloadInfo mInfo;
	private String mFilePath;
    private Context mContext;
	private int mStorageType;


    public CDDescriptionParser(SecDownloadInfo info, String  Filepath,Context context){
    	mInfo = info;
		mFilePath = Filepath;
        mContext = context;
		// The storage type is copied once here and later used for the memory checks.
		mStorageType = info.mStorageType;
	
        }


    public void ParseData() {
    	Uri DescriptUri = Uri.parse(Downloads.Impl.CONTENT_CDURI + "/" + mInfo.mId);
		StringBuilder contents = new StringBuilder();
		BufferedReader input = null;
		CDDescriptionInfo mDDInfo = new CDDescriptionInfo();
		String ddData ;
		ContentValues values = new ContentValues();
	    File ddFile  = null;
	   	
      try
      {
    	 int RStauts=0;
    	 try
         {
		 ddFile  = new File(mFilePath);
		 String buffercheck = null;
		 input = new BufferedReader(new FileReader(ddFile));
		 
		 try {
		 // readLine drops line endings, so the system separator is appended to keep the text's
		 // line structure.
		 while((buffercheck = input.readLine())!= null){
    	 contents.append(buffercheck);
    	 contents.append(System.getProperty("line.separator"));
		 }
		 
		 ddData = contents.toString();
		 } finally {
		 input.close();
		 }
		 
    	 try
         {
			// Skip anything in front of the XML content
			int indexXML = ddData.indexOf('<');
			// Only a '<' after position 0 triggers the cut: "  <media" has index 2 and is cut to
			// "<media". An index of 0 or -1 passes the whole string.
			if(indexXML > 0){
        		mDDInfo.parseDD(ddData.substring(indexXML));
        	}else{
        		mDDInfo.parseDD(ddData);
        	}
			RStauts = HandleOmaData(mContext,mDDInfo);
			// The left operand always runs, so fields are copied on every status. A failed object
			// URL conversion turns an accepted descriptor into 601.
			if((false == UpdateOmaDescriptionData(mDDInfo, values))&&( RStauts == 1))
			{
				RStauts = 601;
			}
			if(RStauts == 1){
				String Title;
				// Status 1 is reached only after validation has seen a non-null MIME type, so this
				// call cannot be made on null.
				if(mDDInfo.getMimeType().equals("application/vnd.oma.drm.roap-trigger+xml")){
					
					Title = "Download_Drm";
					values.put("title",  Title);
					values.put("downloadmethod",  5);
				}
				values.put("status", 182); 
				values.put("state", 1);
			}else{
				values.put("status", RStauts);
			if(mDDInfo.getInstallNotifyURI() != null){
			values.put("state", 6);
			}
			else{
		    values.put("state", 9);
			}
			}
			
		  }
		  catch(Exception e)
		  {
		  Log.v("SecDownloader", "CDDescriptionParser : ParseData : Download Hanlder Parsing Failed:"+e);
		  
		  UpdateOmaDescriptionData(mDDInfo, values);
		  
		  values.put("status", 601);
		  
		  if(mDDInfo.getInstallNotifyURI() != null){
			  values.put("state", 6);
		  }
		  else{
			  values.put("state", 9);
		  }				
		  
		 }
        }  
		catch(IOException ioe )
        {
		    Log.v("SecDownloader", "CDDescriptionParser : ParseData : Download Hanlder Parsing Failed:"+ioe);
			values.put("status", Downloads.Impl.STATUS_FILE_ERROR);           
			values.put("state", 9);
        }
	    
      }
 catch(NullPointerException npe )
	       {
 	   		Log.v("SecDownloader", "CDDescriptionParser : ParseData : Download Hanlder Parsing Failed:"+npe);
		    values.put("status", Downloads.Impl.STATUS_FILE_ERROR);
			values.put("state", 9);
	       }
         finally{
        	 // The descriptor file is deleted whether or not parsing succeeded.
        	 if(ddFile!= null){
					ddFile.delete();
					}
        	 mContext.getContentResolver().update(DescriptUri ,values,null,null);
    }
      

}


	

	/**
	 * Checks run in this order, and the first failure wins: a missing root gives 601, field
	 * validation, MIME support (primary type, then each secondary type), storage status
	 * (STATUS_FILE_ERROR), then free space for the declared size (630). It returns 1 when all
	 * pass.
	 */
	public int HandleOmaData(Context context, CDDescriptionInfo DDInfo){

	int RStatus = 0;

	if( DDInfo.GetRootElement() ==null){
		
		RStatus = 601;
	}
	else {
    RStatus = OMADescriptionDataValidation(DDInfo);
	if(1 == RStatus)
	{
	if( false == SecHelpers.isSupportMimeType(context, DDInfo.getMimeType()))
	{
		int index = 0;
		for(;index < DDInfo.getSecMimeTypeSize();index++)
		{
			if( true == SecHelpers.isSupportMimeType(context, DDInfo.getSecMimeType(index)))
			{
				break;
			}
		}
		// The index reaches the size only when no secondary type matched: with two unsupported
		// types it ends at 2. With no secondary types it is 0 == 0, so the download is rejected.
		if(index == DDInfo.getSecMimeTypeSize())
		{
		RStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
			return RStatus;
		}
	}
		
		if(!SecHelpers.GetMemoryStatus(mContext, mStorageType)){
			RStatus = Downloads.Impl.STATUS_FILE_ERROR;
			return RStatus;
		}
		
		else
		{
			
			if(!SecHelpers.isAvailableMemorySpace(mContext, mStorageType, DDInfo.getSize()))
			{
				RStatus = 630;

			}
        }
	}
	}
	return RStatus;
}




	/**
	 * Writes only the fields that are present. It returns false only when the object URL cannot be
	 * turned into an absolute URI.
	 */
	public boolean UpdateOmaDescriptionData(CDDescriptionInfo DDdata,ContentValues values){
	String value = null;
	boolean status = true;
	
	// Both columns get the declared size, or 0 if none was parsed.
	values.put("dd_contentSize", DDdata.getSize());
	values.put("total_bytes", DDdata.getSize());
	value= DDdata.getMimeType();
	if(value != null){
	values.put("dd_primaryMimeType", value );
	}
	// Only the first two secondary types are stored; getSecMimeType returns null past the end.
	value= DDdata.getSecMimeType(0);
	if(value != null)
	{
	values.put("dd_SecondaryMimeType1", value );
	}

	value= DDdata.getSecMimeType(1);
	if(value != null)
	{
	values.put("dd_SecondaryMimeType2", value );
	}
	
	//  Encode Obj url
	value = DDdata.GetObjectURI();
	if(value != null){
		try{
			URI MainUrl = new URI( mInfo.mUri);
			String RequestUrl = null ;
			if(true == Uri.parse(value).isRelative())
			{           
				value = Uri.decode(value);
				value = Uri.encode(value, "/?=&");
        		Log.d("SecDownloader", "CDDescriptionParser : UpdateOmaDescriptionData : Obj Url After Encoding:"+value);
				URI AbsoluteUri = MainUrl.resolve(value);
				RequestUrl  = AbsoluteUri.toString();
				
			}else{
			 Uri temp = Uri.parse( value );
			 // Uri's getters give decoded parts, and this URI constructor quotes the characters
			 // that are illegal in each part.
			 URI finalUri = new URI( temp.getScheme(),temp.getUserInfo(),temp.getHost(),temp.getPort(), temp.getPath(), temp.getQuery(),temp.getFragment() );
			 RequestUrl = finalUri.toString();

			}      
        	
			// Replaces the download's URI, so the object URL is stored under "uri" as well as
			// "dd_objUrl".
			values.put( "uri", RequestUrl);
			values.put( "dd_objUrl", RequestUrl);

		}
		catch(URISyntaxException urisyntax){
			Log.d("SecDownloader", "CDDescriptionParser : UpdateOmaDescriptionData : URI Syntax Error:Main URL:"+mInfo.mUri 
					+ "Obj URL:"+ mInfo.mObjectURI +" : "+ urisyntax);
			status = false;
		}
		catch(Exception e){
			Log.d("SecDownloader", "CDDescriptionParser : UpdateOmaDescriptionData : Exception: "+ e);
			status = false;
		}

	} 
	value= DDdata.getContentName();
	if(value != null)
	{
	values.put( "hint", value);
	values.put( "dd_fileName", value);
	}
	value = DDdata.getVendor();
	if(value != null)
	{
	values.put( "dd_vendor", value);
	}
	value = DDdata.getDescription();
	if(value != null)
	{
	values.put( "dd_description", value);
	}
	value = DDdata.getInstallNotifyURI();
	if(value != null)
	{
	values.put( "dd_notifyurl", value);
	}        	
	return status;
	}




	
	
	/**
	 * Returns 601 if the size is not positive, the MIME type is missing, or the object URI is
	 * missing, checked in that order. Otherwise it returns 1.
	 */
	public int OMADescriptionDataValidation(CDDescriptionInfo DDInfo){
	int RStatus;
	RStatus = 1;
	
	if( DDInfo.getSize() <= 0){
	RStatus = 601;
	return RStatus;
	}
	
	String value = DDInfo.getMimeType();
	if(value == null){
	RStatus = 601;
	return RStatus;
	}
	value = DDInfo.GetObjectURI();
	if(value == null){
	RStatus = 601;
	return RStatus;
	}
	
	return RStatus;
	}



}
