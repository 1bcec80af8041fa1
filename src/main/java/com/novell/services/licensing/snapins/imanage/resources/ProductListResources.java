package com.novell.services.licensing.snapins.imanage.resources;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.webaccess.common.I18NLocale;
import com.novell.webaccess.common.I18NPropertyBundle;

import java.util.Enumeration;
import java.util.Vector;

/**
 * ProductListResources
 *
 */
public class ProductListResources {


  private static String RESOURCE_BUNDLE_FILE = "ProductList";

  private I18NPropertyBundle prop;

  /**
   * Constructor for ProductListResources
   *
   */
  public ProductListResources(TaskContext taskContext) {
    eMFrameUtils.getLocalizedString( RESOURCE_BUNDLE_FILE, "User", taskContext );
      
    // The bundle is loaded for the browser locale carried by the task context.
    I18NLocale locale = taskContext.getBrowserLocale();
    prop = I18NPropertyBundle.getI18NPropertyBundle(RESOURCE_BUNDLE_FILE, locale);
  }


    /**
     * Accessor for resources in ProductList resource bundle.
     * 
     * @param key a String with the key to look up in the ResourceBundle.
     * @return String a String with the value associated with key, or if the key
     *         is not found, a String with key.
     */
    public String getResourceString(String key) {
        String str = null;
        // A null key returns null. A missing key, a failed lookup or a missing bundle all return
        // the key.
        if(null != prop && null != key)
        {
        	try
        	{
        		str = prop.getProperty(key);
        	}
        	catch(Exception e)
        	{
        		str = null;
        	}
        }
        if(null == str)
            str = key;
        return str;
    }

  /**
   * Without a bundle, or with an empty one, the result is a one-element array holding null.
   * toArray writes null into the spare slot of keys, and with exactly one key that same array is
   * returned.
   */
  public String [] getKeys() {
    	String[] keys = new String[1];
   	Enumeration e = null;
    Vector keyList = new Vector();
    String key;
    
    	if(null != prop)
    	{
    	
    		e = prop.propertyNames();
    	
 	   	while( e.hasMoreElements() )
    		{    	    	
    	    key = (String) e.nextElement();
    	    keyList.add(key);
      	}
     	keys = (String[]) keyList.toArray(keys);
    	}
    return keys;
  }
}
