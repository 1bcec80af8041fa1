/*
 * Fills the strings a read-only certificate page displays. show gets the selected object's
 * certificate info from the licensing API shared through the base class. It turns the unit counts,
 * the installation and expiration dates and the remaining text fields into strings under fixed
 * keys, with dates in the browser's locale. If licensing is unsupported, show returns early after
 * the base class switches the template. API failures become a PageException with a localized
 * header.
 */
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
public class NLSCertificateInfoPage extends NLSPropertyBookPage
{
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

            // Pass the data into ConsoleOne
            String installed_Units =NLSResources.getResourceString(tc, "Unlimited");
            String available_Units =NLSResources.getResourceString(tc, "Unlimited");
            // A negative installedUnits leaves both counts as the localized Unlimited text,
            // whatever availableUnits holds; for example installed -1 with available 5 shows
            // Unlimited twice.
            if (certInfo.installedUnits >= 0)
            {
                installed_Units = Integer.toString(certInfo.installedUnits);
                available_Units = Integer.toString(certInfo.availableUnits);
            }
            resultStrings.setProperty("installedUnits", installed_Units);
            resultStrings.setProperty("availableUnits", available_Units);
            resultStrings.setProperty("licenseId", certInfo.id);

            // Set the formatted installation date
            long installationMillis = ((long)certInfo.installationDate)*((long)1000);
            // The installation date arrives as seconds since 1970; the long casts above keep the
            // times-1000 product from overflowing int, which 1,000,000,000 seconds would otherwise
            // do.
            Date installationDate = new Date(installationMillis);
            Locale locale = tc.getBrowserLocale().getLocale();
            // One formatter serves both the installation and the expiration date, so they share
            // style and locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            String sdate = df.format(installationDate);
            resultStrings.setProperty("installationDate", sdate);

            // Set whether certificate has an expiratin date
            if (certInfo.hasExpiration)
            {
                // Certificate has an expiration date
                resultStrings.setProperty("hasExpiration", "true");
                // Expiration is counted forward from the current time, not from installation; zero
                // or fewer days shows the localized Expired text instead of a date.
                if (certInfo.expirationDays > 0)
                {
                    Date currentDate = new Date();
                    // Long arithmetic matters here: 25 days is 2,160,000,000 ms, already past the
                    // int maximum, and 30 days adds 2,592,000,000 ms to now.
                    long expiringMillis = currentDate.getTime() +
                        (((long)certInfo.expirationDays) * ((long)24) * ((long)60) * ((long)60) * ((long)1000));
                    Date expiringDate = new Date(expiringMillis);
                    sdate = df.format(expiringDate);
                    resultStrings.setProperty("expirationDate", sdate);
                }
                else
                {
                    sdate = NLSResources.getResourceString(tc, "Expired");
                    resultStrings.setProperty("expirationDate", sdate);
                }
            }
            else
            {
                // Certificate has no expiration date
                resultStrings.setProperty("hasExpiration", "false");
            }

            // Pass the remaining certificate info to ConsoleOne
            resultStrings.setProperty("installer", certInfo.installer);
            // Properties rejects null values, so each string field copied here must be non-null.
            resultStrings.setProperty("product", certInfo.product);
            resultStrings.setProperty("publisher", certInfo.publisher);
            resultStrings.setProperty("usedUnits", Integer.toString(certInfo.usedUnits));
            resultStrings.setProperty("version", certInfo.version);

            // History is recorded only after every property is set; an API failure skips it.
            tc.addToHistory(m_nsobj.getObjectEntry());
            return;

        }
        catch (NLSAPIException ex)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            throw new PageException(header, ex.getMessage());
        }
    }

    /**
     * Nothing on this page is editable, so save and apply keep nothing.
     */
    public void save(TaskContext tc, Properties resultStrings)
        throws PageException
    {
    }

    public void apply(TaskContext tc, Properties resultStrings)
        throws PageException
    {
    }
}
