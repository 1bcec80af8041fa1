package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.services.licensing.snapins.imanage.adapter.LRUPException;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ConfigureServerTask extends NLSTask
{
	boolean updated;
	ServerConfigInfo info;
	NLSAPI api;
	String serverName;

    /**
    * The controlling  entry point for the 
    * <code>ConfigureServerTask</code>.
    *
    * @param context A TaskContext describing the state of the current task
    * @param resultStrings A properties that will be sent back to the task screen based on the command executed
    *
    * @return True if the task executed successfully, false otherwise
    */
	public boolean execute(TaskContext context, Properties resultStrings)
	{
		boolean result = false;
		
		// Get the parameters out of the HttpServletRequest.
		HttpServletRequest req = context.getHttpServletRequest();
		String nextState = req.getParameter("Task.NextState");

		// compareTo is case-sensitive. "advancedConfig" skips this block and goes to the metering
		// check, while "AdvancedConfig" enters it and returns true without doing anything. A null
		// state, "GetServer" and unmatched states end up with the metering check or a plain true.
		if((nextState != null) && 
			(nextState.compareTo("GetServer") != 0) && 
			(nextState.compareTo("advancedConfig") != 0))
		{
			if(nextState.compareTo("GetConfig") == 0)
			{
				// We are looking to get the configuration of the server from the eDirectory object.
				try
				{
					result = setServer(context, req, resultStrings);
					
					// If result is false, there was a problem, and the page should show which
					// servers will support metering or some information about how to get support
					// for metering.
					if(!result)
					{
						// setServer has already filled resultStrings with the metering support
						// information, so true lets the page show it.
						return true;
					}
				}
				catch(NLSAPIException nlsex)
				{
					setMeterErrorMessage(nlsex, context);
					return false;
				}
				return getConfig(context, resultStrings);
			}
			else if(nextState.compareTo("SetConfig") == 0)
			{
				// We are looking to get the configuration of the server from the page and set
				// the eDirectory object's values with them.
				result = setConfig(context, req, resultStrings);
				if(!result)
				{
					return false;
				}
				// setConfig() was successful, so show the new configuration.
				return getConfig(context, resultStrings);
			}
			else if(nextState.compareTo("ResetConfig") == 0)
			{
				// User is looking to reset the configuration of this server in eDirectory.
				try
				{
					resetConfig(context);
				}
				catch(LRUPException lrex)
				{
					// If the error is LRUP_ERROR_CONFIG_WAIT (0x25) we continue and show that the
					// configuration is reset.
					if(lrex.getError() != NLSAPI.LRUP_ERROR_CONFIG_WAIT)
					{
						setMeterErrorMessage(lrex, context);
						return false;
					}
				}
				catch(Exception ex)
				{
					// All other failures are going to be failed.
					setMeterErrorMessage(ex, context);
					return false;
				}
				return getConfig(context, resultStrings);
			}
			else if(nextState.compareTo("AdvancedConfig") == 0)
			{
				// Nothing to do here.
			}
			return true;
		}

		// Check to see if metering is supported on the system.
		result = isMeteringSupported(context, resultStrings);
		if(!result)
		{
			// Metering isn't supported - no point in continuing.
			return true;
		}

		return true;
	}

    /**
    *
    * This method resets the configuration of the server edited.
    *
    */
	private void resetConfig(TaskContext context)
		throws NLSAPIException, SPIException
	{
		// LRUP_ERROR_CANT_FIND_MASTER is not LRUP_ERROR_CONFIG_WAIT, so execute reports this error
		// instead of treating the reset as done.
		if(api == null)
		{
			// I don't know which server to reset the configuration on, so Something
			// really must be wrong (I should have received this from an earlier
			// page).
			throw new LRUPException(NLSAPI.LRUP_ERROR_CANT_FIND_MASTER, context);
		}
		api.NLSSendLRUPCommand(NLSAPI.LRUP_CANCEL_LOCAL_SETTINGS);
	}

    /**
    *
    * This method sets the configuration of the server edited.
    *
    */
	private boolean setConfig(TaskContext context, HttpServletRequest req, Properties resultStrings)
	{
		// Save the current API and NCP server so they can be restored afterwards.
		NLSAPI oldAPI = null;
		// The current connection and NCP server are captured before api is switched, and the
		// finally block puts them back whether the update succeeds or fails.
		String oldNCPServer = null;
		try
		{
			// Get the current NLS object and NCP server so that I can reconnect later.
			oldAPI = getNLSAPI(context);
			oldNCPServer = getCurrentNCPServer();

			// Reuses the info from the last getConfig on this object, so settings the form does
			// not send keep the values read from the server.
			if(info == null)
			{
				if(api == null)
				{
					api = getNLSAPI(context, serverName);
				}
				info = api.getServerConfigInfo();
			}

			// Set advertising flags.
			setAdvertising(req);
			setSockets(req);
			setPorts(req);

			// Send the new information up to eDirectory.
			api.setServerConfigInfo(info);
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}
		finally
		{
			// Reset the API and default server.
			resetNLSAPI(context, oldAPI, oldNCPServer);
		}
		return true;
	}

    /**
    *
    * This method determines if the server specified in the request.getParameter("serverName")
    * is a server that we know how to manage.  If we do not, the metering support
    * information is filled in and false is returned.
    *
    */
	private boolean setServer(TaskContext context, HttpServletRequest req, Properties resultStrings)
		throws NLSAPIException
	{
		serverName = req.getParameter("serverName");
		if(serverName == null)
		{
			String message = eMFrameUtils.getLocalizedString("MeterResources", "Noservernamegiven", context);
			throw new NLSAPIException(message);
		}

		// Check the NameSpace to make certain they didn't enter a bad server name.
		ObjectEntry server = null;
		try
		{
			// Any lookup failure counts as an unknown server name.
			server = getNDSNamespace(context).getObjectEntry(serverName);
		}
		catch(Exception ex)
		{
			// If the lookup fails, then this typed in server isn't a valid
			// server.
			server = null;
		}
		if(server == null)
		{
			String message = NLSResources.getResourceString(context, "Notavalidserver");
			throw new NLSAPIException(message);
		}

		// **** Need to do some work to save things here for later use so I don't have to
		// open lots of connections for this ****
		NLSAPI oldAPI = null;
		String oldNCPServer = null;
		try
		{
			oldAPI = getNLSAPI(context);
			oldNCPServer = getCurrentNCPServer();
			// The finally block restores the previous connection and NCP server even on the early
			// false returns, but api keeps the new connection.
			api = getNLSAPI(context, serverName);
			if(api == null)
			{
				isMeteringSupported(context, resultStrings);
				return false;
			}
		}
		catch(NLSAPIException e)
		{
			// OK, couldn't open a connection to the server's object: show that it doesn't meter.
			resultStrings.setProperty("currentNCPServer", serverName);
			context.getHttpServletRequest().setParameter("merge", "nls.nometersupport");
			return false;
		}
		finally
		{
			resetNLSAPI(context, oldAPI, oldNCPServer);
		}

		if(api == null)
		{
			String message = eMFrameUtils.getLocalizedString("MeterResources", "Serverdoesnotsupportmetering", context);
			throw new NLSAPIException(message);
		}
		return true;
	}

    // This method sets the advertising flags in the info object based on what the user entered
    // on the page.
	private void setAdvertising(HttpServletRequest req)
	{
		String advertise = req.getParameter("advertiseSAP");
		// -1 is stored when the parameter is missing or is neither "true" nor "false".
		info.advertiseSAP = -1;
		if(advertise != null)
		{
			if(advertise.compareTo("true") == 0)
			{
				info.advertiseSAP = 1;
			}
			else if(advertise.compareTo("false") == 0)
			{
				info.advertiseSAP = 0;
			}
		}
		advertise = req.getParameter("advertiseSLP");
		info.advertiseSLP = -1;
		if(advertise != null)
		{
			if(advertise.compareTo("true") == 0)
			{
				info.advertiseSLP = 1;
			}
			else if(advertise.compareTo("false") == 0)
			{
				info.advertiseSLP = 0;
			}
		}
    }

    // This method sets the socket information in the info object based on what
    // the user entered on the page.
    private void setSockets(HttpServletRequest req)
    {
		String socket = req.getParameter("ipxSocketIn");
		if(socket != null)
		{
			try
			{
				// Parsed as hex to match the toHexString output of getConfig, e.g. "4000" gives
				// 16384. A displayed negative such as "ffffffff" overflows parseInt, so the old
				// value is kept.
				info.ipxSocketIn = Integer.parseInt(socket, 16);
			}
			catch(NumberFormatException ex)
			{
				// Just stop processing this value.  Something is wrong so
				// don't modify the eDirectory value.
			}
		}
		socket = req.getParameter("ipxSocketOut");
		if(socket != null)
		{
			try
			{
				info.ipxSocketOut = Integer.parseInt(socket, 16);
			}
			catch(NumberFormatException ex)
			{
				// Just stop processing this value.  Something is wrong so
				// don't modify the eDirectory value.
			}
		}
	}

	// This method sets the port information in the info object based on what the
	// user entered on the page.
	private void setPorts(HttpServletRequest req)
	{
		String port = req.getParameter("ipPortIn");
		if(port != null)
		{
			try
			{
				// Ports are decimal, unlike the hex socket fields.
				info.ipPortIn = Integer.parseInt(port);
			}
			catch(NumberFormatException ex)
			{
				// Just stop processing this value.  Something is wrong so
				// don't modify the eDirectory value.
			}
		}
		port = req.getParameter("ipPortOut");
		if(port != null)
		{
			try
			{
				info.ipPortOut = Integer.parseInt(port);
			}
			catch(NumberFormatException ex)
			{
				// Just stop processing this value.  Something is wrong so
				// don't modify the eDirectory value.
			}
		}
	}

    /**
    *
    * This method retrieves the configuration of the current server
    * and stores it in the resultStrings properties so that it can be
    * displayed by the page.
    *
    */
	private boolean getConfig(TaskContext context, Properties resultStrings)
	{
		// Save the current API and NCP server so they can be restored afterwards.
		NLSAPI oldAPI = null;
		String oldNCPServer = null;
		try
		{
			// Get the current NLS object and NCP server so that I can reconnect later.
			oldAPI = getNLSAPI(context);
			oldNCPServer = getCurrentNCPServer();

			// The connection and info are reloaded on every call, so a later SetConfig starts from
			// this snapshot. serverName must already have been set by setServer.
			api = getNLSAPI(context, serverName);
			info = api.getServerConfigInfo();

			// Set the strings into the results parameter.
			String configServer = eMFrameUtils.getLocalizedString("MeterResources", "ConfigServer", context);
			String title = configServer + " - " + serverName;
			resultStrings.setProperty("title", title);
			resultStrings.setProperty("serverName", serverName);
			resultStrings.setProperty("advertiseSAP", Integer.toString(info.advertiseSAP));
			resultStrings.setProperty("advertiseSLP", Integer.toString(info.advertiseSLP));
			resultStrings.setProperty("ipPortIn", Integer.toString(info.ipPortIn));
			resultStrings.setProperty("ipPortOut", Integer.toString(info.ipPortOut));
			resultStrings.setProperty("ipxSocketIn", Integer.toHexString(info.ipxSocketIn));
			resultStrings.setProperty("ipxSocketOut", Integer.toHexString(info.ipxSocketOut));
	    }
	    catch(Exception ex)
	    {
			setMeterErrorMessage(ex, context);
			return false;
	    }
	    finally
	    {
			// Reset the API and default server.
			resetNLSAPI(context, oldAPI, oldNCPServer);
	    }
	    return true;
	}
}
