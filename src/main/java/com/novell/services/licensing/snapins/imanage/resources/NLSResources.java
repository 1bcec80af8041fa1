package com.novell.services.licensing.snapins.imanage.resources;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

/**
 * Class: This class provides static methods to access resources from the NLSResources resource
 *        bundle.
 */
public class NLSResources {

  private static String RESOURCE_BUNDLE_FILE = "NLSResources";
  
  /**
   * Accessor for resources in NLSResources resource bundle.
   * 
   * @param taskContext the current task context
   * @param key a String with the key to look up in the ResourceBundle.
   * @return String a String with the value associated with key, or if the key
   *         is not found, a String with key.
   */
  static public String getResourceString(TaskContext taskContext, String key) {
    // A missing key returns the key itself. If the lookup throws, the exception's message is
    // returned instead, which may be null.
    String result = null;
    try
    {
    	result = eMFrameUtils.getLocalizedString( RESOURCE_BUNDLE_FILE, key, taskContext );
    	if(result == null){
    		result = key;
    	}
    }
    catch( Exception ex )
    {
    	result = ex.getMessage();
    }
    return result;
  }
 
}
