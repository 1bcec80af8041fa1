/*
 * Turns a numeric error into a localized message from the MeterResources bundle. The general
 * LRUPERROR pattern is filled with the text stored under LRUPERROR_<number>, or with the bare
 * number when that entry is missing. Formatting is put off until getMessage, so the constructor
 * only stores the number and the context.
 */
package com.novell.services.licensing.snapins.imanage.adapter;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.text.MessageFormat;

public class LRUPException extends NLSAPIAdapterException {
    
    private int errNumber = 0;
    private TaskContext context = null;
    
    /**
    * Constructor.
    * 
    * @param : errNumber
    * @param : context
    */
    public LRUPException(int errNumber, TaskContext context) {
        this.errNumber = errNumber;
        this.context = context;
    }
    
    /**
    * Gets the eMFrame resource.
    */
    public String getMessage() {
        String format = eMFrameUtils.getLocalizedString ( 
                        "MeterResources", 
                        "LRUPERROR", context );        
        String errNumberString = Integer.toString(errNumber);
        String errMessage = 
            eMFrameUtils.getLocalizedString
                ("MeterResources", 
                        "LRUPERROR" + "_" + errNumberString, 
                            context);

        // For example, error 7 with no LRUPERROR_7 entry puts the text "7" into the pattern.
        if (errMessage == null) {
            errMessage = errNumberString;
        }

        MessageFormat message = new MessageFormat(format);
        Object[] args = {errMessage};
        return message.format(args);
    }
    
    /**
     * Get Number
     * 
     * @return The errNumber
     */
     public int getError() { return errNumber; }
}
