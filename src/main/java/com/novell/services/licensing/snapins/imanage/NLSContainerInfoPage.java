package com.novell.services.licensing.snapins.imanage;

import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.TaskContext;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Demonstrates how to create a property page tobehave as a property book page in ConsoleOne.
 */
public class NLSContainerInfoPage extends NLSPropertyBookPage
{
    /**
     * Same flow as the certificate page, for a license container: all keys are set, then history;
     * an NLSAPIException becomes a PageException with the "NLSError" header.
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

            // Call the API to get the container info
            NLSContainerInfo contInfo =
                api.getContainerInfo(m_nsobj.getObjectEntry());

            // Pass the data into ConsoleOne
            String installed_Units =NLSResources.getResourceString(tc, "Unlimited");
            String available_Units =NLSResources.getResourceString(tc, "Unlimited");
            // Negative installedUnits means unlimited, and available units then show "Unlimited"
            // too.
            if (contInfo.installedUnits >= 0)
            {
                installed_Units = Integer.toString(contInfo.installedUnits);
                available_Units = Integer.toString(contInfo.availableUnits);
            }
            resultStrings.setProperty("installedUnits", installed_Units);
            resultStrings.setProperty("availableUnits", available_Units);

            // Set the formatted installation date
            long installationMillis = ((long)contInfo.installationDate)*((long)1000);
            // Seconds are widened to long before the multiply by 1000 so large dates do not
            // overflow int.
            Date installationDate = new Date(installationMillis);
            Locale locale = tc.getBrowserLocale().getLocale();
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            String sdate = df.format(installationDate);
            resultStrings.setProperty("installationDate", sdate);

            // Check whether peak data is available
            if (!isNW6Version(contInfo.version))
            {
                // Set peak data and date
                long peakMillis = ((long)contInfo.peakDate)*((long)1000);
                // peakUnitsUsed and peakDate are only set when version is below 600, so the
                // template must cope with these keys being absent.
                Date peakDate = new Date(peakMillis);
                resultStrings.setProperty("peakUnitsUsed", Integer.toString(contInfo.peakUnitsUsed));
                resultStrings.setProperty("peakDate", df.format(peakDate));
            }

            // Pass the remaining container info to ConsoleOne
            resultStrings.setProperty("product", contInfo.product);
            resultStrings.setProperty("publisher", contInfo.publisher);
            resultStrings.setProperty("usedUnits", Integer.toString(contInfo.usedUnits));
            resultStrings.setProperty("version", contInfo.version);

            tc.addToHistory(m_nsobj.getObjectEntry());
            return;

        }
        catch (NLSAPIException ex)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            throw new PageException(header, ex.getMessage());
        }
    }

    private boolean isNW6Version(String version)
    {
        // version must be a plain decimal string; anything else makes parseInt throw
        // NumberFormatException, which show does not catch.
        return (Integer.parseInt(version) >= 600);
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
