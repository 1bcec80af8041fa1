package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.AuthenticationBroker;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.TaskContext;
import com.novell.services.licensing.snapins.imanage.adapter.NLSAPIAdapter;

import java.util.Properties;

/**
 * Base class for the licensing property book pages.
 */
public abstract class NLSPropertyBookPage extends DirPropertyBookPage
{

    /**
     * Static, so one adapter is shared by every licensing page and instance; isLicensingSupported
     * also writes it.
     */
    private static NLSAPI api = null;

    public NLSAPI getNLSAPI(TaskContext tc)
        throws NLSAPIException
    {
        if (api == null)
        {
            NLSAPIAdapter adapter = new NLSAPIAdapter(tc);
            adapter.getNCPExtension();
            api = adapter;
        }
        else
        {
            // Verify that the cached adapter is still usable, otherwise
            // create a new one
            int result = 0;
            try
            {
                // A live adapter echoes the value 100; any other reply or any exception discards
                // it.
                result = ((NLSAPIAdapter)api).ping(100);
                if (result != 100)
                {
                    // this API Adapter is no longer good
                    api = null;
                }
            }
            catch (Exception e)  // catch any exception!
            {
                api = null;
            }

            // The recursive call stores the new adapter in the static field, so its return value
            // is not needed.
            if (api == null)
                getNLSAPI(tc);
        }
        return api;
    }

    public NDSNamespace getNDSNamespace(TaskContext tc)
    {
        // Get the current ObjectEntry
        AuthenticationBroker ab = tc.getAuthenticationBroker();
        ObjectEntry treeOE = (ObjectEntry)ab.getAPIObject("NDSNamespace");
        return (NDSNamespace)treeOE.getNamespace();
    }

    // Return true only if the licensing API could be obtained. Returning false
    // means the page cannot be used.
    protected boolean isLicensingSupported(TaskContext tc, Properties resultStrings)
    {
        boolean result = true;
        try
        {
            api = getNLSAPI(tc);
        }
        catch (NLSAPIException ex)
        {
            api = null;
        }

        if (api == null)
        {
            result = false;
            // Switches the page to the no-licensing template; callers must return at once when
            // this method returns false.
            m_template = "nls.nolicensingsupport";
            resultStrings.setProperty("isPropertyBookPage", "true");
        }
        return result;
    }

}
