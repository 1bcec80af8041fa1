/*
 * Exception whose message is a fixed string built in the constructor and returned by getMessage.
 * The error-number constructors use the lowercase hex form of the number as the key into the
 * nlsErrors bundle. When that lookup returns null or throws, they fall back to the NLSerrornumber
 * text plus the hex. The three-argument form also appends the hex and the server name.
 */
package com.novell.services.licensing.snapins.imanage.adapter;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.services.licensing.snapins.imanage.NLSAPIException;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

/**
 * A class representing an NLSAPIAdapter exception.
 */
public class NLSAPIAdapterException extends NLSAPIException
{
   private String message;
   protected String nlsErrorPF = "nlsErrors";

  /**
   * Leaves message null, so getMessage returns null unless a subclass overrides it.
   */
  public NLSAPIAdapterException() {
  	super();
  }

  public NLSAPIAdapterException(String msg) {
    message = msg;
  }

  public NLSAPIAdapterException(TaskContext context, int errno, String NCPServer) {

    String errMessage;
    // For example, 255 becomes key "ff", and -1 becomes "ffffffff" since toHexString treats the
    // int as unsigned.
    String errNumber = Integer.toHexString(errno);

    try 
    {
        errMessage = eMFrameUtils.getLocalizedString( nlsErrorPF, 
                        errNumber, context );
        if (null == errMessage)
        {
     	    errMessage = NLSResources.getResourceString(context, "NLSerrornumber") + " " + errNumber;
        }
    } 
    catch (Exception ex)
    {
    	errMessage = NLSResources.getResourceString(context, "NLSerrornumber") + " " + errNumber;
    }

     message = errMessage + " (" + errNumber + ", " + NLSResources.getResourceString(context, "server")
      + " = " + NCPServer + ")";

  }

  public NLSAPIAdapterException(TaskContext context, int errno) {

    String errMessage;
    String errNumber = Integer.toHexString(errno);

    try 
    {
        errMessage = eMFrameUtils.getLocalizedString( nlsErrorPF, 
                        errNumber, context );
        if (null == errMessage)
        {
     	    errMessage = NLSResources.getResourceString(context, "NLSerrornumber") + " " + errNumber;
        }
    } 
    catch (Exception ex)
    {
    	errMessage = NLSResources.getResourceString(context, "NLSerrornumber") + " " + errNumber;
    }

    message = errMessage;

  }

  public String getMessage()
  {
     return message;
  }
}
