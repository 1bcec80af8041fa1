// Stand-in for the directory API's service-provider exception: a failed directory lookup or request.
package com.novell.admin.common.exceptions;

public class SPIException extends Exception
{
    public SPIException(String message)
    {
        super(message);
    }
}
