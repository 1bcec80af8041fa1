package com.novell.services.licensing.snapins.imanage;

import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.TaskContext;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.util.Properties;

/**
 * Demonstrates how to create a property page to behave as a property book page in ConsoleOne.
 */
public class NLSPolicyInfoPage extends NLSPropertyBookPage
{
    /**
     * The certificate info is fetched first because certificateDataSize tells getCertificateData
     * how many bytes to read. Any NLSAPIException, including from parsing, becomes a
     * PageException.
     */
    public void show(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // If licensing is not supported, then set the template and return
        if ( !isLicensingSupported(tc, resultStrings) )
            return;

        NLSAPI api = null;
        try
        {
            // Get the API object
            api = getNLSAPI(tc);

            // Call the API to get the cert info
            NLSCertificateInfo certInfo =
                api.getCertificateInfo(m_nsobj.getObjectEntry());

            // Call the API to get the certificate data
            byte[] certBuf = api.getCertificateData(m_nsobj.getObjectEntry(), certInfo.certificateDataSize);

            // Parse and set the policy info
            NLSPolicyInfo.setPolicyInfo(certBuf, tc, resultStrings);

            // Only reached when the data was fetched and parsed without error.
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
    }
}
