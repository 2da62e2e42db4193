/*
 * Parses an XML download descriptor held in a string and keeps the values it recognises in fields
 * that callers read through getters. parseDD builds a namespace-aware pull parser and runs
 * processDocument, which walks the events. Each start tag records its local name as the current
 * key. The first text event after a start tag stores that text under that key through
 * UpdateDDinfo. The first element seen becomes the root, and on the first such text event the root
 * is kept only if it is named "media" with a non-null namespace; otherwise it is cleared and
 * parsing stops, which callers detect through GetRootElement.
 */
package com.sec.android.providers.downloads;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CDDescriptionInfo {
    /*
     * DD parameters read by the parser:
     * 1) objectURI.
     * 2) type.
     * 3) installNotifyURI.
     * 4) name
     * 5) size.
     * 6) description
     * 7) vendor
     * 8) installParam
     * 9   DDVersion
     * 10  nextUrl
     * 11  infoUrl
     * 12  iconUrl
     */

    private  String mObjectURI = null;
    
    private String mType = null;
    /**
     * The first "type" value goes to mType and every later one is appended here, so the order of
     * the list follows the document.
     */
    private ArrayList <String> mSecType = new ArrayList<>();
    private String mInstallNotifyURI = null;
    
    private String mName = null;
    private String mDDVersion = null;
    private String mVendor = null;
    private String mDescription = null;
    private String mNextURL = null;
    private String mInfoURL = null;
    private String mIconURI = null;
    private String mInstallParam = null;

    /**
     * Stays 0 unless a "size" element is parsed.
     */
    private int mSize;
    
    /**
     * Set only by the first start tag. It is cleared again when root validation fails.
     */
    private String mRootElement = null;
    private String mNameSpace = null;
    
    XmlPullParser mXpp = null;
	
	/**
	 * The local name of the most recent start tag and the most recent text chunk; UpdateDDinfo
	 * pairs them.
	 */
	public String mKeyname = null;
	public String mKeyvalue = null;
	
	/**
	 * Reused on every text event to receive the start offset and length from getTextCharacters.
	 */
	int[] holderForStartAndLength = new int[2];
	
	 public void parseDD(String xmlData)throws XmlPullParserException,IOException {
		 
		 XmlPullParserFactory factory = XmlPullParserFactory.newInstance(
		          System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
		      // With namespaces processed, getName returns local names, so prefixed tags still
		      // match the plain key strings in UpdateDDinfo.
		      factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		      mXpp = factory.newPullParser();

		      mXpp.setInput( new StringReader (xmlData));
		      processDocument();
		 
	 }
	
	public void processDocument()throws XmlPullParserException,IOException {
		
	    int eventType = mXpp.getEventType();
	    // Set true by a start tag and false by the next end tag or stored text, so only the first
	    // text chunk after a start tag is stored. For example, whitespace after </type> is not
	    // applied to "type".
	    boolean valid = true;
	    boolean rootvalidation = false;
	    do {
	      if (eventType == XmlPullParser.START_TAG) {
	        processStartElement(mXpp);
	        valid = true;
	      } else if (eventType == XmlPullParser.END_TAG) {
	    	  if(valid)
	    	  {
	    			valid = false;
	    	  }
	      } else if (eventType == XmlPullParser.TEXT) {
	        processText(mXpp);
	        if(valid)
	        {
	        	UpdateDDinfo();
	        	valid = false;
	        	// The first text event checks that the root is a namespaced "media" element
	        	if(!rootvalidation)
	        	{
	        		rootvalidation = true;
	        		if(mRootElement.equals("media") && mNameSpace != null){
	        		}else{
	        			mRootElement = null;
	        			// Leaves the rest of the document unparsed; the null root is the failure
	        			// signal.
	        			break;
	        		}	
	        	}
	        }
	      }
	      eventType = mXpp.next();
	    } while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	public void processStartElement(XmlPullParser mXpp) {
		String name = mXpp.getName();
		String uri = mXpp.getNamespace();
		
		// Only the first start tag of the document sets the root and its namespace.
		if(  mRootElement == null ){
			mRootElement = name;
			mNameSpace = uri;
		}
		mKeyname = name;
	}
	
	
	 public void processText(XmlPullParser mXpp)throws XmlPullParserException {
		    // The returned array can hold more than this event's text, so only the slice is
		    // copied: start 3 and length 5 copies ch[3] through ch[7].
		    char[] ch = mXpp.getTextCharacters(holderForStartAndLength);
		    if(ch != null)
		    {
		    int start = holderForStartAndLength[0];
		    int length = holderForStartAndLength[1];
		    StringBuffer buf = new StringBuffer(); // Used to store the Text
		                                            // in string format
		    for (int i = start; i < start + length; i++) {
		        buf.append(ch[i]);
		    } 
		    
		    mKeyvalue = buf.toString();
		    
		  }
		  }
	
	 /**
	  * Keys match case-sensitively and unknown keys are ignored. A repeated key overwrites the
	  * earlier value, except "type", which fills the secondary list.
	  */
	 public void UpdateDDinfo(){
		 
		 if("objectURI".equals(mKeyname)){
			 
			 mObjectURI = mKeyvalue;
			 
		 }else if("type".equals(mKeyname)){
			 
			 if(mType == null){
				 mType = mKeyvalue;
			 }

			 else 
			 {
				 mSecType.add(mKeyvalue);
			 }
			 
		 }else if("size".equals(mKeyname)){

		     // Surrounding whitespace is trimmed, but non-numeric text throws
		     // NumberFormatException, which propagates out of parseDD.
		     mSize = Integer.parseInt(mKeyvalue.trim());

		 }else if("installNotifyURI".equals(mKeyname)){
			 
			 mInstallNotifyURI = mKeyvalue;
		 }else if("name".equals(mKeyname)){
			 mName = mKeyvalue;
		 }else if("DDVersion".equals(mKeyname)){
			 mDDVersion = mKeyvalue;
		 }else if("vendor".equals(mKeyname)){
			 mVendor = mKeyvalue;

		 }else if("description".equals(mKeyname)){
			 
			 mDescription = mKeyvalue;
			 System.out.println("KeynamedescriptionValue:"+mDescription);

		 }else if("nextURL".equals(mKeyname)){
			 mNextURL = mKeyvalue;

		 }else if("infoURL".equals(mKeyname)){
			 mInfoURL = mKeyvalue;

		 }else if("iconURI".equals(mKeyname)){
			 mIconURI = mKeyvalue;

		 }
		 else if("installParam".equals(mKeyname)){
			 mInstallParam = mKeyvalue;

		 }
		}
	 
	 public String GetRootElement(){
		 return mRootElement;
	 }
	 public String GetObjectURI(){
		 return mObjectURI;
	 }
	 public String getMimeType(){
		 return mType;
	 }
	 /**
	  * Returns null for an index at or past the end of the list.
	  */
	 public String getSecMimeType(int i){
		 if(false == mSecType.isEmpty())
		 {
			 if (i < (mSecType.size()))
			 {
				 return mSecType.get(i);
			 }
		 }
		 return null;
	 }
	 
	 public int getSecMimeTypeSize(){
		 if(false == mSecType.isEmpty())
		 {
		 return mSecType.size();
		 }
		 return 0;
	 }
	 
	 public String getInstallNotifyURI(){
		 return mInstallNotifyURI;
	 }
	 public String getContentName(){
		 return mName;
	 }
	 public int getSize(){
		 return mSize;
	 }
	 public String getVendor(){
		 return mVendor;
	 }
	 public String getDescription(){
		 return mDescription;
	 }

}
