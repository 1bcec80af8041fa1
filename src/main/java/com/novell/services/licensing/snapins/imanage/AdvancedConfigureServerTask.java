package com.novell.services.licensing.snapins.imanage;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class AdvancedConfigureServerTask extends NLSTask
{
	private NLSAPI api;		// An API connection to the metering server.

	/**
	 *
	 * This method services requests coming from the advanced server configuration page.
	 */
	public boolean execute(TaskContext context, Properties resultStrings)
	{
		// Get the parameters out of the HttpServletRequest.
		HttpServletRequest req = context.getHttpServletRequest();
		String nextState = req.getParameter("Task.NextState");
		String advServerName = req.getParameter("serverName");

		// Check to see if metering is supported on the system.
		boolean result = isMeteringSupported(context, resultStrings);
		if(!result)
		{
			// Metering isn't supported - no point in continuing.
			return true;
		}

		// A null Task.NextState or exactly "advancedConfig" means first entry, which only fills in
		// the title. Any other value opens the connection first, so every handler below can use
		// api. An unmatched value falls through and returns true with nothing added.
		if((nextState != null) && (nextState.compareTo("advancedConfig") != 0))
		{
			// We're looking for advancedConfig when we first get to this page,
			// so we know to fill in the title correctly & extract the serverName
			// from the request.
			try
			{
				// Returns at once if api is already set, so the server named in this request is
				// ignored once a connection exists.
				setServer(context, req, advServerName);
			}
			catch(NLSAPIException nlsex)
			{
				setMeterErrorMessage(nlsex, context);
				return false;
			}
			// compareTo is case-sensitive, so a state must match exactly to be dispatched.
			if(nextState.compareTo("getServerList") == 0)
			{
				// We're looking to get the list of servers.
				return getServerList(context, resultStrings);
			}
			else if(nextState.compareTo("recommendCollector") == 0)
			{
				// On the LRUP page we have a button to create this dialog.
				return recommendCollector(context, resultStrings);
			}
			else if(nextState.compareTo("collectNow") == 0)
			{
				// On the LRUP page we have a button to start collection now.
				return collectNow(context, resultStrings);
			}
			else if(nextState.compareTo("enrollNow") == 0)
			{
				// On the LRUP page we have a button to start enrollment now.
				return enrollNow(context, resultStrings);
			}
			else if(nextState.compareTo("displayStats") == 0)
			{
				// On the LRUP page we have a button to view LRUP statistics.
				return getStats(context, resultStrings);
			}
		}
		else
		{
			// It is first entry into this page, so extract the server name and
			// fill in the title.
			String advConfig = eMFrameUtils.getLocalizedString("MeterResources", "AdvancedConfig", context);
			String title = advConfig + " - " + advServerName;
			resultStrings.setProperty("title", title);
			resultStrings.setProperty("serverName", advServerName);
		}

		return true;
	}

	/**
	 *
	 * This method opens the NLSAPI connection to the named server, unless one is already open.
	 */
	private void setServer(TaskContext context, HttpServletRequest req, String advServerName) throws NLSAPIException
	{
		// Keeps the existing connection even when advServerName names a different server.
		if(api != null)
		{
			return;
		}
		if(advServerName == null)
		{
			String message = eMFrameUtils.getLocalizedString("MeterResources", "Noservernamegiven", context);
			throw new NLSAPIException(message);
		}

		// **** Need to do some work to save things here for later use so I don't have to
		// open lots of connections for this ****
		api = getNLSAPI(context, advServerName);
		if(api == null)
		{
			String message = eMFrameUtils.getLocalizedString("MeterResources", "Serverdoesnotsupportmetering", context);
			throw new NLSAPIException(message);
		}
	}

	/**
	 *
	 * This method retrieves the list of metering servers and copies it
	 * into the properties list.
	 */
    boolean getServerList(TaskContext context, Properties resultStrings)
    {
    	try
    	{
    		// Any exception from here on, runtime ones included, becomes the page error message
    		// and a false return.
    		String serverList[] = api.getMeterServerList();

			// Copy the list of servers to the resultStrings so that it can be displayed in the browser.
			resultStrings.setProperty("serverListLength", Integer.toString(serverList.length));
			for(int i = 0; i < serverList.length; i++)
			{
				resultStrings.setProperty(
					"serverList." + Integer.toString(i),
					serverList[i]);
			}
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}
		return true;
    }

	/**
	 *
	 * this method obtains a recommendation about which server to collect data
	 * to for the server connected to.
	 */
    boolean recommendCollector(TaskContext context, Properties resultStrings)
    {
		try
		{
			RecommendCollectorInfo recommendInfo = api.recommendCollector();
			resultStrings.setProperty("recommendedServer", recommendInfo.recommendedServer);
			resultStrings.setProperty("serverCount", Integer.toString(recommendInfo.count));
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}
		return true;
    }

	/**
	 *
	 * this method sends a command to LRUP to collect data now.
	 */
    boolean collectNow(TaskContext context, Properties resultStrings)
    {
		try
		{
			api.NLSSendLRUPCommand(NLSAPI.LRUP_COLLECT_NOW);
			// commandSent is set only after the send returns without throwing.
			resultStrings.setProperty("commandSent", "collection");
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}
		return true;
    }

	/**
	 *
	 * this method sends a command to LRUP to enroll now.
	 */
    boolean enrollNow(TaskContext context, Properties resultStrings)
    {
		try
		{
			api.NLSSendLRUPCommand(NLSAPI.LRUP_ENROLL_NOW);
			resultStrings.setProperty("commandSent", "enroll");
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}
		return true;
    }

	/**
	 *
	 * This method gets the LRUP statistics information for display.
	 */
    boolean getStats(TaskContext context, Properties resultStrings)
    {
		try
		{
			LRUPStats lrupStats = api.getLRUPStats();

			resultStrings.setProperty("treeCorrect", boolToString(lrupStats.treeCorrect));
			resultStrings.setProperty("hasOverrides", boolToString(lrupStats.hasOverrides));
			resultStrings.setProperty("advertiseSLP", boolToString(lrupStats.advertisingLocalSLP));
			resultStrings.setProperty("advertiseSAP", boolToString(lrupStats.advertisingLocalSAP));
			resultStrings.setProperty("limitSearchToTree", boolToString(lrupStats.limitSearchToTree));
			resultStrings.setProperty("visibleServers", Integer.toString(lrupStats.visibleServers));

			// timeToString returns null for zero or negative times, so the key is left out rather
			// than set to an empty value.
			String enrollment = timeToString(lrupStats.nextEnrollment, context);
			if(enrollment != null)
			{
				resultStrings.setProperty("nextEnrollment", enrollment);
			}
			enrollment = timeToString(lrupStats.lastEnrollment, context);
			if(enrollment != null)
			{
				resultStrings.setProperty("lastEnrollment", enrollment);
			}

			resultStrings.setProperty("addresslen", Integer.toString(lrupStats.addr.length));
			for(int i = 0; i < lrupStats.addr.length; i++)
			{
				resultStrings.setProperty("addresses." + Integer.toString(i), lrupStats.addr[i]);
			}

			resultStrings.setProperty("ipLocalPortOut", Integer.toString(lrupStats.ipLocalPortOut));
			// Shown as lowercase hex with no prefix, e.g. 16384 gives "4000"; a negative value
			// gives eight digits, e.g. -1 gives "ffffffff".
			resultStrings.setProperty("spxLocalSocketOut", Integer.toHexString(lrupStats.spxLocalSocketOut));

			// A null or empty trace file name leaves the key unset.
			if((lrupStats.traceFileName != null) && !lrupStats.traceFileName.equals(""))
			{
				resultStrings.setProperty("traceFileName", lrupStats.traceFileName);
			}
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}

		return true;
    }

    // Utility function for converting booleans to strings for storing in the
    // results properties list.
    private String boolToString(boolean bool)
    {
    	if(bool)
    	{
    		return "true";
    	}
    	return "false";
    }

	  /**
	  * Convert a time value (number of seconds) to a readable
	  * string...
	  *
	  * @param timeval - the time in seconds.
	  *
	  * @return the time converted a string, with units.
	  */
    String timeToString(int timeval, TaskContext context)
    {
        int SECONDS_PER_MINUTE = 60;
        int SECONDS_PER_HOUR   = SECONDS_PER_MINUTE * 60;
        int SECONDS_PER_DAY    = SECONDS_PER_HOUR * 24;

        // Worked example: 90061 gives 1 day, remainder 3661; then 1 hour, remainder 61; then 1
        // minute and 1 second. A negative input truncates toward zero, so every part is zero or
        // negative and nothing is appended.
        int days         = timeval / SECONDS_PER_DAY; // truncate
        timeval          = timeval - (days * SECONDS_PER_DAY);
        int hours        = timeval / SECONDS_PER_HOUR; // truncate
        timeval          = timeval - (hours * SECONDS_PER_HOUR);
        int minutes      = timeval / SECONDS_PER_MINUTE; // truncate
        timeval          = timeval - (minutes * SECONDS_PER_MINUTE);
        int seconds      = timeval;

        String result = "";
        if (days > 0)
        {
            // Only the days part has no leading space, so with zero days the result starts with a
            // space, e.g. 3600 gives " 1 hour".
            result += Integer.toString(days) + " ";
            if(days == 1)
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "day", context);	// singular
            }
            else
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "days", context);	// plural
            }
        }

        if (hours > 0)
        {
            result += " " + Integer.toString(hours) + " ";
            if(hours == 1)
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "hour", context);	// singular
            }
            else
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "hours", context);	// plural
            }
        }
        if (minutes > 0)
        {
            result += " " + Integer.toString(minutes) + " ";
            if(minutes == 1)
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "minute", context);	// singular
            }
            else
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "minutes", context);	// plural
            }
        }
        if (seconds > 0)
        {
            result += " " + Integer.toString(seconds) + " ";
            if(seconds == 1)
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "second", context);	// singular
            }
            else
            {
            	result += eMFrameUtils.getLocalizedString("MeterResources", "seconds", context);	// plural
            }
        }

        // This is a reference comparison. It holds only while result is still the original
        // literal, because every += builds a new string. So null means nothing was appended.
        if(result == "")
        {
        	result = null;
        }
        return result;
    }
}
