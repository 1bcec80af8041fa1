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
 * This class implements a page used to demonstrate how to call the NetWare Licensing Services API.
 * It is also used to provide a mechanism to view or delete the users currently holding a
 * licensing information.
 */
public class NLSGetUsersPage extends NLSPropertyBookPage
{
    /**
     * Kept across requests so indices rendered by show, read by save and used by apply point at
     * the same entries. apply resets it to null to force a fresh fetch.
     */
    NLSUserInfoList m_userInfoList = null;

    public void show(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // If licensing is not supported, then set the template and return
        if ( !isLicensingSupported(tc, resultStrings) )
            return;

        try
        {
            // Only fetched when nothing is cached, so repeated shows do not see new users until
            // apply clears the list.
            if (m_userInfoList == null)
            {
                // Get the API object
                NLSAPI api = getNLSAPI(tc);

                // Call the API to get the list of users currently using this container
                m_userInfoList = api.getUsers(m_nsobj.getObjectEntry());
            }

            // Build the HTML for the user list and store it into the result strings
            // for the template to display
            String htmlUserList = buildHTMLUserList(tc, m_userInfoList);
            resultStrings.setProperty("unitDetailSelectionList", htmlUserList);

            tc.addToHistory(m_nsobj.getObjectEntry());
            return;
        }
        catch (NLSAPIException ex)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            throw new PageException(header, ex.getMessage());
        }
    }

    // The following method builds an HTML snipit of table rows describing the
    // users holding licenses.
    private String buildHTMLUserList(TaskContext tc, NLSUserInfoList userInfoList)
    {
        String result = "";

        int count = userInfoList.size();
        if (count == 0)
            return result;

        // There is no need to sort if there is only 1 or 0 entries
        if (count > 1)
            userInfoList.sort();

        // The list is sorted before numbering, and checkbox names use position i, which save maps
        // back with get(i). The list order must not change between show and save.
        for (int i=0; i<count; i++)
        {
            // Get the current entry from the list
            NLSUserInfo userInfoObject = (NLSUserInfo)userInfoList.get(i);

            // Skip if this entry has been marked for release
            if (userInfoObject.release)
                continue;

            result = result + "<tr";

            // Parity follows i, including rows skipped for release, so two adjacent visible rows
            // can share a color.
            if ((i%2) == 0)
                result = result + ">\n";
            else
                result = result + " bgcolor='#efeee9'" + ">";

            // Display the selection checkbox
            result = result + "<td><input type=checkbox value='true' name='cb_" + Integer.toString(i) + "'></td>\n";

            // Display the user's DN and context info
            result = result + "<td><div style='font-size: xx-small'>" + escapeHtml(userInfoObject.user) + "</div></td>\n";

            // Display the network address information
            result = result + "<td><div style='font-size: xx-small'>" + escapeHtml(userInfoObject.address) + "</div></td>\n";

            // Display the license aquisition date
            long dateMilliseconds = ((long)userInfoObject.updateTime)*((long)1000);
            Date updateTime = new Date(dateMilliseconds);
            Locale locale = tc.getBrowserLocale().getLocale();
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            String sdate = df.format(updateTime);
            result = result + "<td><div style='font-size: xx-small'>" + sdate + "</div></td>\n";

            result = result + "</tr>\n";
        }
        return result;
    }

    // Escapes text so it is shown literally inside the generated HTML
    private static String escapeHtml(String text)
    {
        // A null text renders as the literal "null", as string concatenation would.
        if (text == null)
            return "null";

        StringBuffer escaped = new StringBuffer(text.length());
        // Each character is visited once, so the entities appended here are never escaped again.
        // Both quote kinds are escaped so the output can also sit in a quoted attribute.
        for (int i=0; i<text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '\'': escaped.append("&#39;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public void save(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // Only act when the page was posted with the DELETE page state
        HttpServletRequest request = tc.getHttpServletRequest();
        String pageState = request.getParameter("pageState");
        if ( (pageState == null) || !pageState.equalsIgnoreCase("DELETE") )
            return;

        // Mark every checked entry of the displayed list for release
        for (int i=0; i < m_userInfoList.size(); i++)
        {
            // Requires show to have run so m_userInfoList is set. A checked box posts the value
            // 'true'.
            String value = request.getParameter("cb_" + i);
            if ( (value != null) && value.equalsIgnoreCase("true") )
            {
                NLSUserInfo userInfoObject = (NLSUserInfo)m_userInfoList.get(i);
                userInfoObject.release = true;
            }
        }
    }

    public void apply(TaskContext tc, Properties resultStrings)
        throws PageException
    {
        // Delete selected items
        try
        {
            // Marked entries are released in order; if one call throws, later entries are not
            // attempted and the cached list keeps its marks.
            for (int i=0; i < m_userInfoList.size(); i++)
            {
                NLSUserInfo userInfoObject = (NLSUserInfo)m_userInfoList.get(i);
                if (userInfoObject.release)
                {
                    // Get the API object
                    NLSAPI api = getNLSAPI(tc);
                    api.release(m_nsobj.getObjectEntry(), userInfoObject.handle);
                }
            }

            // Reset the m_userInfoList so that it will be retrieved again, if needed
            m_userInfoList = null;
        }
        catch (Exception ex)
        {
            String header = NLSResources.getResourceString(tc, "NLSError");
            throw new PageException(header, ex.getMessage());
        }
    }
}
