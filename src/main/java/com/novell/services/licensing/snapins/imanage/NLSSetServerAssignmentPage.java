package com.novell.services.licensing.snapins.imanage;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.TaskContext;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * This class demonstrates how to get and set the server assignment.
 */
public class NLSSetServerAssignmentPage extends NLSPropertyBookPage
{
    /**
     * Null means not yet read, and show then fetches it. apply sets it back to null so the next
     * show reads the value from the server.
     */
    String currentServerAssignment = null;
    boolean dirty = false;

    public void show(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // If licensing is not supported, then set the template and return
        if ( !isLicensingSupported(tc, resultStrings) )
            return;

        try
        {
            if (currentServerAssignment == null)
            {
                // Get the API object
                NLSAPI api = getNLSAPI(tc);

                // Call the API to get the server assignment
                currentServerAssignment =
                    api.getServerAssignment(m_nsobj.getObjectEntry());
            }

            // Set the current server assignment into 'resultStrings' so
            // it can be displayed in the JSP
            resultStrings.setProperty("serverAssignment", currentServerAssignment);

            tc.addToHistory(m_nsobj.getObjectEntry());
            return;

        }
        catch (NLSAPIException ex)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            throw new PageException(header, ex.getMessage());
        }
    }

    public void save(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // Get the value entered into the text box
        HttpServletRequest request = tc.getHttpServletRequest();
        String newServerAssignment = request.getParameter("serverAssignment");
        // Case-insensitive, so a change in case alone is not treated as an edit. Requires show to
        // have set currentServerAssignment.
        if (currentServerAssignment.compareToIgnoreCase(newServerAssignment) != 0)
        {
            // Assignment has changed so note it so it can be applied
            currentServerAssignment = newServerAssignment;
            dirty = true;
        }
    }

    public void apply(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // dirty is only set by save, when the posted name differs from the current one.
        if (!dirty)
			return;

        // A non-empty assignment must name an existing server
        ObjectEntry serverObject = getValidServer(tc, currentServerAssignment);
        // An empty assignment skips this check and sends whatever getValidServer returned,
        // possibly null.
        if ((currentServerAssignment.length() != 0) && serverObject == null)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            String errorMessage = NLSResources.getResourceString(tc, "Invalidservernameforassignment");
            throw new PageException(header, errorMessage);
        }

        try
        {
            // Set the server assignment
            currentServerAssignment = null;
            NLSAPI api = getNLSAPI(tc);
            api.setServerAssignment(m_nsobj.getObjectEntry(), serverObject);
            dirty = false;
        }
        catch (NLSAPIException ex)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            throw new PageException(header, ex.getMessage());
        }
    }

    ObjectEntry getValidServer(TaskContext tc, String serverName)
    {
        ObjectEntry serverEntry = null;

        try
        {
            serverEntry = getNDSNamespace(tc).getObjectEntry(serverName);
        }
        catch (Exception ex)
        {
            // Ignore and return null if exception occurs
            serverEntry = null;
        }
        return serverEntry;
    }
}
