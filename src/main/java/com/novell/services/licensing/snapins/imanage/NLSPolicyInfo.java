/*
 * Turns a certificate's policy tags into numbered, locale-formatted display strings. The
 * byte-array overload parses the buffer into an NLSCertificate and delegates to the other
 * overload. That overload walks varOrder and writes each tag that is present under policyData.N,
 * where N counts only the tags found. It then stores the total under policyData.count.
 */
package com.novell.services.licensing.snapins.imanage;

import com.novell.emframe.dev.TaskContext;
import com.novell.service.licensing.NLSCertificate;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.util.Locale;
import java.util.Properties;

public class NLSPolicyInfo
{
    // Certificate tag numbers in the order their policy data is displayed
    public static int[] varOrder =
    {
        2,3,4,9,68,81,77,25,20,66,79,71,6,60,14,45,46,76,7,8,
        67,65,13,11,30,49,31,70,5,61,35,43,41,42,47,48,64,74,
        69,78,73,75,63,62
    };

    public static void setPolicyInfo(byte[] certBuf, TaskContext tc, Properties resultStrings)
        throws NLSAPIException
    {
        NLSCertificate policyCert = new NLSCertificate(certBuf);
        setPolicyInfo(policyCert, tc, resultStrings);
    }

    public static void setPolicyInfo(NLSCertificate policyCert, TaskContext tc, Properties resultStrings)
    {

        Locale browserLocale = tc.getBrowserLocale().getLocale();
        // The locale is set first so every formatted tag follows the browser.
        policyCert.setLocale(browserLocale);

        int policyVarOrderSize = varOrder.length;
        int policyDataCount = 0;
        // Absent tags are skipped without using a number: if only tags 2 and 9 exist, they become
        // policyData.0 and policyData.1 and the count is 2.
        for (int i=0; i<policyVarOrderSize; i++)
        {
            int tagNum = varOrder[i];

            String policyData = null;
            if (policyCert.containsTag(tagNum))
            {
                policyCert.getTagData(tagNum);
                // Tag 6 holding -1 is described with the localized Unlimited text as its argument
                // rather than with its formatted data.
                if ((tagNum == 6)
                    && (((Long)policyCert.getTagData(tagNum)).longValue() == -1))
                {
                    Object[] args = new Object[1];
                    args[0] = NLSResources.getResourceString(tc, "Unlimited");
                    policyData = policyCert.getTagDescription(tagNum, args);
                }
                else
                {
                    policyData = policyCert.getFormattedTagAndData(tagNum);
                }
                resultStrings.setProperty("policyData." + policyDataCount, policyData);
                policyDataCount++;
            }
        }
        resultStrings.setProperty("policyData.count", Integer.toString(policyDataCount));
    }
}
