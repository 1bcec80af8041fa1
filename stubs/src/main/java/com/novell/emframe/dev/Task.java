// Stand-in for the web console's task base class (no registry serves the console framework): the host
// creates a task, sets its response with setResponse and calls execute once per request.
package com.novell.emframe.dev;

import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Task
{
    /** The response of the current request, set by the host before each execute. */
    protected HttpServletResponse res;

    public void setResponse( HttpServletResponse res )
    {
        this.res = res;
    }

    /** Fills resultStrings for the page named by the request parameter "merge". */
    public abstract boolean execute( TaskContext context, Properties resultStrings );

    /**
     * This host never posts multipart bodies: it hands an uploaded file over as the parameter
     * "<field>.tempFile" (a path), as the console does after an upload.
     */
    protected void parseMultipartFormData( HttpServletRequest req, String uploadDir )
    {
        throw new UnsupportedOperationException( "multipart bodies are not posted by this host" );
    }
}
