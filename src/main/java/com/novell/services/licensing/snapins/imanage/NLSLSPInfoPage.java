package com.novell.services.licensing.snapins.imanage;

import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.TaskContext;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Demonstrates how to create a property page tobehave as a property book page in ConsoleOne.
 */
public class NLSLSPInfoPage extends NLSPropertyBookPage
{
    /**
     * currentSearchMethod holds the value shown by the last show or sent by the last apply, and api
     * the adapter show used; apply relies on both, so show must run first.
     */
    int currentSearchMethod;
    NLSAPI api = null;

    public void show(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // If licensing is not supported, then set the template and return
        if ( !isLicensingSupported(tc, resultStrings) )
            return;

        try
        {
            // Get the API object
            api = getNLSAPI(tc);

            // Call the API to get the LSP info
            NLSLSPInfo lspInfo =
                api.getLSPInfo(m_nsobj.getObjectEntry());

            // Pass the data into ConsoleOne
            resultStrings.setProperty("hostServer", lspInfo.hostServerName);

            // Set the formatted installation date
            long installationMillis = ((long)lspInfo.installationDate)*((long)1000);
            Date installationDate = new Date(installationMillis);
            Locale locale = tc.getBrowserLocale().getLocale();
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            String sdate = df.format(installationDate);
            resultStrings.setProperty("installationDate", sdate);

            // Set the search method
            if (lspInfo.searchMethod == NLSAPI.NLS_SEARCH_TO_TREE_ROOT )
            {
                // To search to tree root
                resultStrings.setProperty("searchToTreeRoot", "checked");
                currentSearchMethod = NLSAPI.NLS_SEARCH_TO_TREE_ROOT;
            }
            else
            {
                // To search to partition root
                resultStrings.setProperty("searchToPartitionRoot", "checked");
                currentSearchMethod = NLSAPI.NLS_SEARCH_TO_PARTITION_ROOT;
            }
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
    }

    public void apply(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // Get the search method setting
        HttpServletRequest request = tc.getHttpServletRequest();
        // The posted searchMethod must be a decimal integer; a missing or non-numeric value makes
        // parseInt throw NumberFormatException.
        int searchMethod = Integer.parseInt(request.getParameter("searchMethod"));

        // Only update when the setting has changed
        if (searchMethod == currentSearchMethod)
            return;

        try
        {
            // The posted integer is sent unchanged, so values other than 0 and 1 are passed
            // through.
            api.setSearchMethod(m_nsobj.getObjectEntry(), searchMethod);
            currentSearchMethod = searchMethod;
        }
        catch (NLSAPIException ex)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            throw new PageException(header, ex.getMessage());
        }
    }
}
