/*
 * Parses an XML download descriptor held in a string into per-field values that callers read back
 * through the getters. parseDD builds a namespace-aware pull parser over the string and hands off
 * to processDocument, which walks the parser events. Each start tag records the current element
 * name, and the first text run after it is escaped by processText and then routed by UpdateDDinfo
 * into the matching field. The parser, the current key and the current value live in shared
 * fields, so these methods only work in that order on one instance. If the root is not "media"
 * with a namespace, the walk ends and GetRootElement returns null.
 */
package com.sec.android.providers.downloads;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SecDescriptionInfo
 {
    private String mObjectURI = null;
    private String mType = null;    
    /**
     * Second and third "type" values in document order; a fourth and any later ones are dropped.
     */
    private String mType1 = null;
    private String mType2 = null;    
    private String mInstallNotifyURI = null;
    private String mName = null;
    private String mDDVersion = null;
    private String mVendor = null;
    private String mDescription = null;
    private String mNextURL = null;
    private String mInfoURL = null;
    private String mIconURI = null;
    private String mInstallParam = null;
    private String mRootElement = null;
    private String mNameSpace = null;    
    /**
     * Set by parseDD; processDocument reads it, so parseDD must run first.
     */
    XmlPullParser mXpp = null;
    /**
     * Name of the most recent start tag and the escaped text that followed it; UpdateDDinfo pairs
     * the two.
     */
    public String mKeyname = null;
    public String mKeyvalue = null;
    /**
     * Filled by getTextCharacters with the start offset and the length of the current text inside
     * the array it returns.
     */
    int[] holderForStartAndLength = new int[2];
    /**
     * Stays 0 when no size element appears, which OMADescriptionDataValidation rejects.
     */
    private int mSize;

    public void parseDD(String ddbuffer) throws XmlPullParserException, IOException
    {
        // Uses the implementation named by the standard factory system property, if one is set.
        // Namespace processing must be on so that getNamespace reports the root's namespace for
        // the check in processDocument.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance(
                System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
        factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        mXpp = factory.newPullParser();

        if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : parseDD: parser implementation class is " + mXpp.getClass());

        mXpp.setInput(new StringReader (ddbuffer));
        processDocument();
    }


    public void processDocument() throws XmlPullParserException, IOException {
        int eventType = mXpp.getEventType();
        // firstlarge lets only the first text run after each start tag count, so whitespace after
        // a closing tag is ignored. rootvalidation makes the root check run just once.
        boolean firstlarge = true, rootvalidation=false;
        do
        {
            if (eventType == XmlPullParser.START_TAG)
            {  
                processStartElement(mXpp);
                firstlarge = true;
            }
            else if (eventType == XmlPullParser.END_TAG) { firstlarge = false; }
            else if (eventType == XmlPullParser.TEXT)
            {
                processText(mXpp);
                if(firstlarge)
                {
                    // The first text run after the root tag, usually whitespace inside it, reaches
                    // UpdateDDinfo with the root name as key. That key matches no field, and then
                    // the root check below runs.
                    UpdateDDinfo();
                    firstlarge = false;
                    // The root element must be "media" and carry a namespace
                    if(!rootvalidation)
                    {
                        rootvalidation = true;
                        if(mRootElement.equals("media") && mNameSpace != null)
                            {}
                        else
                        {
                            // Clearing the root name is how failure is reported, since
                            // HandleOmaData turns a null root into a failure status; breaking out
                            // stops parsing, so no later fields are read.
                            mRootElement = null;
                            break;
                        }
                    }
                }
            }
            // next() throws XmlPullParserException on malformed input, and that exception
            // propagates out of parseDD.
            eventType = mXpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);      
    }

    public void processStartElement(XmlPullParser xpp) 
    {
        String name = xpp.getName();
        String uri = xpp.getNamespace();
        // Only the first start tag of the document sets the root name and namespace.
        if(mRootElement ==  null)
        {
            mRootElement =  name;
            mNameSpace = uri;
        }
        mKeyname = name;
    }

    public void processText(XmlPullParser xpp) throws XmlPullParserException 
    {
        // Returns the parser's own buffer; only the range from start to start plus length holds
        // this text.
        char ch[] = xpp.getTextCharacters(holderForStartAndLength);
        if (ch != null) 
        {
            int start = holderForStartAndLength[0];
            int length = holderForStartAndLength[1];
            StringBuffer buf = new StringBuffer();
            // The text is kept as it stands, so a value on its own line keeps its line breaks
            // and surrounding whitespace.
            for (int i = start; i < (start + length); i++)
            {
                buf.append(ch[i]);
            }
            mKeyvalue = buf.toString();  
        }
    }

    /**
     * Uses the last start-tag name as the key, compared case-sensitively; keys that match no
     * branch are ignored and leave all fields unchanged.
     */
    public void UpdateDDinfo()
    {
        if (("objectURI").equals(mKeyname)) { 
            mObjectURI = mKeyvalue; 
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynameobjectURIValue:"+mObjectURI);
        }
        else if (("type").equals(mKeyname)) {
            // The first type element fills the primary MIME type; later ones fill the two
            // secondary slots in turn.
            if (mType == null) {
                mType = mKeyvalue;
            }
            else
            {
                if(mType1  == null)
                {
                    mType1 = mKeyvalue;
                }
                else if(mType2  == null)
                {
                    mType2 = mKeyvalue;
                }
            }
        }
        else if (("size").equals(mKeyname)) {
            // Surrounding whitespace is trimmed first, so " 2048 " gives 2048. Non-numeric text
            // throws NumberFormatException, which leaves processDocument and parseDD unhandled.
            mSize = Integer . parseInt (mKeyvalue . trim()); 
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynamesizeValue:"+mSize);
        }
        else if (("installNotifyURI").equals(mKeyname)) { 
            mInstallNotifyURI = mKeyvalue; 
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynameinstallNotifyURIValue:"+mInstallNotifyURI);
        }
        else if (("name").equals(mKeyname)) { 
            mName = mKeyvalue; 
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynamenameValue:"+mName);
        }
        else if (("DDVersion").equals(mKeyname)) { 
            mDDVersion = mKeyvalue; 
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynameDDVersionValue:"+mDDVersion);
        }
        else if (("vendor").equals(mKeyname)) { 
            mVendor = mKeyvalue;
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynamevendorValue:"+mVendor);
        }
        else if (("description").equals(mKeyname)) { 
            mDescription = mKeyvalue;
        }
        else if (("nextURL").equals(mKeyname)) { 
            mNextURL = mKeyvalue; 
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynamenextURLValue:"+mNextURL);
        }
        else if (("infoURL").equals(mKeyname)) { 
            mInfoURL = mKeyvalue;
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: KeynameinfoURLValue:"+mInfoURL);
        }
        else if (("iconURI").equals(mKeyname)) { 
            mIconURI = mKeyvalue;  
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: mKeynameiconURIValue:"+mIconURI);
        }
        else if (("installParam").equals(mKeyname)) { 
            mInstallParam = mKeyvalue; 
            if (SecConstants.LOGV) Log.v("SecDownloader", "SecDescriptionInfo : UpdateDDinfo: mKeynameinstallParamValue:"+mInstallParam);
        }

    } 
  
    public String GetRootElement(){ return mRootElement ; }
    public String GetObjectURI(){ return mObjectURI ; }
    public String getMimeType(){ return mType ; }
    public String getSecMimeType1(){ return mType1 ; }
    public String getSecMimeType2(){ return mType2 ; }
    public String getInstallNotifyURI(){ return mInstallNotifyURI ; }
    public String getContentName(){ return mName ; }
    public int getSize(){ return mSize ; }
    public String getVendor(){ return mVendor ; }
    public String getDescription(){ return mDescription ; }
    }
