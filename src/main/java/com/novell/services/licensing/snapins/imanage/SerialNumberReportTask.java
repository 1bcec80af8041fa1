/*
 * Builds a downloadable comma-separated listing of license certificate objects found under a
 * directory container, driven by the Task.NextState request parameter. A getReport request
 * resolves the Scope parameter to a directory entry. It stores that entry, the includeUnits choice
 * and the namespace in fields of the task. A later downloadReport request on the same task reuses
 * those fields, enumerates the certificate children of that scope and streams one UTF-8 line per
 * certificate to the servlet response. When units are requested, each line also carries installed,
 * used and available counts obtained through the NLSAPI cached by the base task.
 */
package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.ResultModifier;
import com.novell.application.console.snapin.ResultModifierFilterEntry;
import com.novell.emframe.dev.AuthenticationBroker;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SerialNumberReportTask gathers the list of LicenseCertificate objects and
 * generates a comma separated file containing the data.
 */
public class SerialNumberReportTask extends NLSTask
{
    /**
     * These fields are set by a getReport request and read by the following downloadReport
     * request, so getReport must run first on this task instance; only ns and searchScope are used
     * by the download itself.
     */
    private AuthenticationBroker broker;
    private ObjectEntry treeOE;
    private NDSNamespace ns;
    private ObjectEntry searchScope;
    /**
     * When true, the header and every row gain three units columns; it keeps the value from the
     * last getReport that got past the scope-name check.
     */
    private boolean includeUnits;

    /**
     * A missing or getScope state simply succeeds.  The getReport state resolves
     * the search scope, and the downloadReport state writes the report for the
     * previously resolved scope.
     */
    public boolean execute(TaskContext context, Properties resultStrings)
    {
        HttpServletRequest req = context.getHttpServletRequest();
        String nextState = req.getParameter("Task.NextState");
        // A null state or getScope falls through to the final success return without touching any
        // stored field; every other state is handled below, and an unknown one returns false.
        if ( nextState != null && nextState.compareTo("getScope") != 0 )
        {
            if ( nextState.compareTo("getReport") == 0 )
            {
                String searchScopeName = req.getParameter("Scope");
                String includeUnitsString = req.getParameter("includeUnits");

                // Without a scope name nothing can be searched, so an error message is set and
                // false returned, leaving the previously stored scope and settings unchanged.
                if ( searchScopeName == null )
                {
                    // Return with current state intact
                    String errorHeading = eMFrameUtils.getLocalizedString("NLSResources", "NLSError", context);
                    String errorMsg = eMFrameUtils.getLocalizedString("NLSResources", "InvalidDSObject", context);
                    eMFrameUtils.setMessage("error", errorHeading, errorMsg, context);
                    return false;
                }

                // Only the exact text "true" enables units; a missing parameter or any other value
                // leaves it false.
                includeUnits = false;
                if ( includeUnitsString != null )
                    includeUnits = includeUnitsString.compareTo("true") == 0;

                broker = context.getAuthenticationBroker();
                treeOE = (ObjectEntry) broker.getAPIObject("NDSNamespace");
                ns = (NDSNamespace) treeOE.getNamespace();

                try
                {
                    // A lookup that throws is treated like one that finds nothing, so both report
                    // InvalidDSObject below; by then includeUnits and ns have already been
                    // replaced, though searchScope keeps its old value only on success.
                    searchScope = ns.getObjectEntry(searchScopeName);
                }
                catch(SPIException e)
                {
                    searchScope = null;
                }

                if ( searchScope == null )
                {
                    // Return with current state intact
                    String errorHeading = eMFrameUtils.getLocalizedString("NLSResources", "NLSError", context);
                    String errorMsg = eMFrameUtils.getLocalizedString("NLSResources", "InvalidDSObject", context);
                    eMFrameUtils.setMessage("error", errorHeading, errorMsg, context);
                    return false;
                }

                // The resolved scope is recorded in the context history and success ends this
                // request; the report itself is produced only by a later downloadReport.
                context.addToHistory(searchScope);
                return true;
            }
            else if ( nextState.compareTo("downloadReport") == 0 )
            {
                Iterator iterator = null;

                try
                {
                    // searchScope is the field from the last successful getReport; a failure to
                    // enumerate is shown as a localized NLS error instead of a download.
                    iterator = getLicenseCertificateObjects(context, searchScope);
                }
                catch(SPIException ex)
                {
                    setNLSErrorMessage( ex, context );
                    return false;
                }

                // Returns the writer's result, which is true after any I/O outcome.
                return downloadSerialNumberReport(context, resultStrings, iterator);
            }

            // Return with current state intact
            return false;
        }

        return true;
    }

    private Iterator getLicenseCertificateObjects(TaskContext context, ObjectEntry searchScope)
        throws SPIException
    {
        // An empty name filter combined with a type filter of the license certificate class, so
        // only certificate objects among the children of the scope are returned.
        String nameFilter = "";
        String CertificateObjectClassName = "NLS:License Certificate";
        String typeFilter[] = { CertificateObjectClassName };
        ResultModifierFilterEntry rmfEntry = new ResultModifierFilterEntry( nameFilter, typeFilter );
        ResultModifier resultModifier = new ResultModifier( "NLS Server Modifier", 0, 0, rmfEntry, true );
        ObjectEntryEnumeration children = ns.getChildren( searchScope, resultModifier );
        ArrayList list = new ArrayList();

        // Entries are copied into a list, so the whole enumeration completes before any report
        // output is written.
        while(children.hasMoreElements())
        {
            ObjectEntry oe = children.next();
            list.add(oe);
        }

        return list.iterator();
    }

    private boolean downloadSerialNumberReport(TaskContext context, Properties resultStrings, Iterator certificateIterator)
    {
        String errMessage = null;
        // The response is the one held by the task; status, date, a fixed content type and the
        // attachment name SerialNumbers.csv are set before any bytes are written.
        HttpServletResponse res = this.res;
        res.setStatus(HttpServletResponse.SC_OK);
        Date now = new Date();
        res.setDateHeader("Date", now.getTime());
        res.setContentType("Novell/licensing");
        res.addHeader("Content-disposition", "file; filename=SerialNumbers.csv");

        ServletOutputStream so = null;

        try
        {
            so = res.getOutputStream();

            // Begin writing out the header line
            String serialNumberHeader = eMFrameUtils.getLocalizedString("NLSResources", "serialNumberHeader", context);
            String productNameHeader = eMFrameUtils.getLocalizedString("NLSResources", "productNameHeader", context);
            String versionHeader = eMFrameUtils.getLocalizedString("NLSResources", "versionHeader", context);
            String contextHeader = eMFrameUtils.getLocalizedString("NLSResources", "contextHeader", context);

            String header = serialNumberHeader + "," + productNameHeader + "," + versionHeader + "," + contextHeader;
            if ( includeUnits )
            {
                String unitsInstalledHeader = eMFrameUtils.getLocalizedString("NLSResources", "unitsInstalledHeader", context);
                String unitsUsedHeader = eMFrameUtils.getLocalizedString("NLSResources", "unitsUsedHeader", context);
                String unitsAvailableHeader = eMFrameUtils.getLocalizedString("NLSResources", "unitsAvailableHeader", context);
                String unitsHeader = "," + unitsInstalledHeader + "," + unitsUsedHeader + "," + unitsAvailableHeader;
                header = header + unitsHeader;
            }

            // Each line is encoded as UTF-8 bytes and then ended with println, so the header and
            // the rows share one encoding.
            byte utf8[] = header.getBytes("UTF-8");
            so.write(utf8);
            so.println();

            while( certificateIterator.hasNext() )
            {
                ObjectEntry oe = (ObjectEntry) certificateIterator.next();
                String certificateObjectName = oe.getFullName();

                // The certificateObjectName is parsed as:
                // serialNumber.<prefix>+productName+version.fullContainerName
                int startOffset = 0;
                // Worked example: for S1.P+Prod+2.Certs.Acme.T the first dot gives serial S1, the
                // text up to the first plus (P) is skipped, the next plus ends product Prod, the
                // next dot ends version 2, and the rest, Certs.Acme.T, is the full container.
                int endOffset = certificateObjectName.indexOf(".", startOffset);
                String serialNumber = certificateObjectName.substring(startOffset, endOffset);
                startOffset = endOffset + 1;

                endOffset = certificateObjectName.indexOf("+", startOffset);

                // Skip the part before the first '+'.
                startOffset = endOffset + 1;
                endOffset = certificateObjectName.indexOf("+", startOffset);
                String productName = certificateObjectName.substring(startOffset, endOffset);
                startOffset = endOffset + 1;
                endOffset = certificateObjectName.indexOf(".", startOffset);
                String version = certificateObjectName.substring(startOffset, endOffset);
                startOffset = endOffset + 1;
                String fullContainer = certificateObjectName.substring(startOffset);

                // Remove the last two name components
                endOffset = fullContainer.lastIndexOf(".");
                // Continuing the example, the last dot in Certs.Acme.T is at index 10 and the one
                // before it at 5, so the container column is Certs.
                endOffset = fullContainer.lastIndexOf(".", endOffset - 1);
                String container = fullContainer.substring(0, endOffset);

                String serialNumberEntry = serialNumber + "," + productName + "," + version + "," + container;
                if ( includeUnits )
                {
                    oe.getName();
                    String unitsEntry;
                    String format;

                    try
                    {
                        // Each certificate needs a call through the base task's NLSAPI, taken from
                        // the session cache or created on first use; negative unit counts print as
                        // the localized Unlimited text.
                        NLSCertificateInfo certInfo = getNLSAPI(context).getCertificateInfo(oe);
                        unitsEntry = "," + convertUnits(certInfo.installedUnits, context) + "," + convertUnits(certInfo.usedUnits, context) +
                                     "," + convertUnits(certInfo.availableUnits, context);
                    }
                    catch(NLSAPIException e)
                    {
                        // On failure the row gets a single column holding the localized unitsError
                        // prefix plus the exception text, in place of the three numbers.
                        format = eMFrameUtils.getLocalizedString("NLSResources", "unitsError", context);
                        unitsEntry = format + e.getLocalizedMessage();
                    }

                    serialNumberEntry += unitsEntry;
                }

                utf8 = serialNumberEntry.getBytes("UTF-8");
                so.write(utf8);
                so.println();
            }
        }
        catch (IOException ioex)
        {
            errMessage = ioex.getMessage();
        }

        // An I/O error message goes to standard output when no stream was opened; otherwise it is
        // appended to the partial file after a blank line, falling back to standard output if that
        // write also fails.
        if (errMessage != null && so == null)
            System.out.println(errMessage);
        else if (errMessage != null)
        {
            try
            {
                so.println();
                byte utf8[] = errMessage.getBytes("UTF-8");
                so.write(utf8);
                so.println();
            }
            catch (IOException ioex)
            {
                System.out.println(errMessage);
            }
        }

        // The stream is flushed and closed whenever it was opened, whether or not an error
        // occurred.
        if (so != null)
        {
            try
            {
                so.flush();
                so.close();
            }
            catch (IOException ioex)
            {
                System.out.println(errMessage);
            }
        }

        // Reports success in every case, including after a write error whose text went to the file
        // or to standard output.
        return true;
    }

    private String convertUnits(int units, TaskContext context)
    {
        // Any negative count is shown as the localized Unlimited text, so -1 becomes that word
        // while 25 stays "25".
        if ( units < 0 )
            return eMFrameUtils.getLocalizedString("NLSResources", "Unlimited", context);

        return Integer.toString(units);
    }
}
