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
import com.novell.services.licensing.snapins.imanage.adapter.LRUPException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Metering Administrator Snapin.
 */

public class ViewAuditDetailsTask extends NLSTask
{

	private Calendar startDate;
	private Calendar endDate;
	private String errMessage;
	private AuditDetailsInfo auditInfo = null;
	private NLSAPI api = null;
	private boolean userbasedReport = true;
	private boolean allServers = true;
	private String[] selectedServerList;

	//
	// Task methods
	//

	/**
	 * Routine for doing the fetching of data
	 * 
	 * @param context
	 *            The task context for the task
	 * @param resultStrings
	 *            The result strings for the task
	 * @return The exit value of the execution
	 */
	public boolean execute(TaskContext context, Properties resultStrings)
	{
		HttpServletRequest req = context.getHttpServletRequest();

		// Selections are kept in fields between requests, so "getDetails" must run on this task
		// before "DownloadDetails" uses them.
		String nextState = req.getParameter("Task.NextState");
		if(nextState==null) // Start state
		{
			if(!isMeteringSupported(context, resultStrings)) // if metering not supported
				return true;

			// view initialization
			return getDateRangeInfo(context, resultStrings);
		}
		else if(nextState.compareTo("getDetails") == 0) // Generate report action
		{
			return getDetailData(context, resultStrings, req);
		}
		else if(nextState.compareTo("DownloadDetails") == 0) // Download report action
		{
			return downloadDetails(context, resultStrings);
		}
		else
			return false;
	}

	private void checkMeteringSupport(TaskContext context, Properties resultStrings)
	{

		// keep the merge parameter on the request so it can be retrieved later
		String merge = context.getHttpServletRequest().getParameter("merge");
		if(!isMeteringSupported(context, resultStrings)) {
			context.getHttpServletRequest().setParameter("merge",merge);
			resultStrings.setProperty("meteringDisabled","true");
		}	
	}
	private boolean getDateRangeInfo(TaskContext context, Properties resultStrings)
	{
		try
		{
			NLSAPI api = getNLSAPI(context);
			MeterConfigInfo mci = api.getMeterConfigInfo();

			// Passed to the view so it can offer a date range ending this many months back.
			resultStrings.setProperty("monthsFromEndDate", Integer.toString(mci.monthsFromEndDate));

			return true;
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}
	}

	private boolean getDetailData(TaskContext context, Properties resultStrings, HttpServletRequest req)
	{
		// Get report type
		String reportType = req.getParameter("reportType");
		// Both reportType and servers are required. Without them nothing is stored and the request
		// fails.
		if(reportType==null) {
			eMFrameUtils.setMessage("error", "Metering Error", "Invalid request.", context);
			return false;
		}
		// get user based/nodal
		userbasedReport=true;
		// Any report type other than "Nodal" gives a user-based report.
		if(reportType.compareTo("Nodal")==0)
		{
			userbasedReport=false;
		}

		String servers = req.getParameter("servers");
		if(servers==null) {
			eMFrameUtils.setMessage("error", "Metering Error", "Invalid request.", context);
			return false;
		}

		allServers = true;
		// Any value other than "select" means all servers.
		if(servers.compareTo("select") == 0)
		{
			allServers = false;
		}
		if(!allServers)
		{
			String selectedServers = req.getParameter("selectedServers");
			if(selectedServers==null)
			{
				eMFrameUtils.setMessage("error", "Metering Error", "Invalid request.", context);
				return false;
			}

			// The list is only replaced for a "select" request. Otherwise the previous list stays
			// in the field.
			selectedServerList = eMFrameUtils.unpack(selectedServers, context);
		}

		setDateRangeInfo(req);

		return true;
	}

	private void setDateRangeInfo(HttpServletRequest req)
	{
		// Each getDetails request sets both dates anew. Calendar.MONTH is zero-based, so
		// fromMonth=0 means January. The time of day is the current one, and a missing or
		// non-numeric field throws NumberFormatException.
		startDate = Calendar.getInstance();

		String data = req.getParameter("fromYear");
		startDate.set(Calendar.YEAR, Integer.parseInt(data));

		data = req.getParameter("fromMonth");
		startDate.set(Calendar.MONTH, Integer.parseInt(data));

		data = req.getParameter("fromDate");
		startDate.set(Calendar.DATE, Integer.parseInt(data));

		endDate = Calendar.getInstance();

		data = req.getParameter("toYear");
		endDate.set(Calendar.YEAR, Integer.parseInt(data));

		data = req.getParameter("toMonth");
		endDate.set(Calendar.MONTH, Integer.parseInt(data));

		data = req.getParameter("toDate");
		endDate.set(Calendar.DATE, Integer.parseInt(data));
	}

	// Returns the names of all NCP Server objects as a comma separated list
	private String getAllServers(TaskContext context) throws SPIException
	{
		String result = "";
		String nameFilter = "";
		String NCPServerObjectClassName = "NCP Server";
		String[] typeFilter = {NCPServerObjectClassName};
		AuthenticationBroker broker = context.getAuthenticationBroker();
		ObjectEntry treeOE = (ObjectEntry) broker.getAPIObject("NDSNamespace");

		NDSNamespace ns = (NDSNamespace) treeOE.getNamespace();

		// Get an enumeration of the NCP Server objects under the tree.
		ResultModifierFilterEntry rmfEntry = new ResultModifierFilterEntry(nameFilter, typeFilter);

		ResultModifier resultModifier = new ResultModifier("NLS Server Modifier",
			0, 0, rmfEntry, true);

		ObjectEntryEnumeration children = ns.getChildren(treeOE,
			resultModifier);

		// Commas go only between names, so one server gives "A" and none gives "".
		while (children.hasMoreElements()) {

			ObjectEntry oe = children.next();
			result = result + oe.getName();
			if(children.hasMoreElements())
			{
				result = result + ",";
			}
		}


		return result;
	}

	private boolean downloadDetails(TaskContext context, Properties resultStrings)
	{
		if(allServers)
		{
			return downloadAllDetails(context, resultStrings);
		}
		else
		{
			return downloadDetailsFromSelectedServers(context, resultStrings);
		}
	}

	private boolean downloadAllDetails(TaskContext context, Properties resultStrings)
	{
		errMessage = null;

		res.setStatus(HttpServletResponse.SC_OK);

		Date now = new Date();
		res.setDateHeader("Date", now.getTime());
		res.setContentType("Novell/metering");

		// The file name tells user-based reports from nodal ones.
		if(userbasedReport)
			res.addHeader("Content-disposition", "file; filename=NovellAudit_User.csv");
		else
			res.addHeader("Content-disposition", "file; filename=NovellAudit_Node.csv");

		ServletOutputStream  so=null;
		try
		{
			so = res.getOutputStream();

			downloadDetailsData(context, resultStrings, null, so);
		}
		catch (LRUPException lrex)
		{
			errMessage = lrex.getMessage();
		}
		catch (NLSAPIException ex)
		{
			errMessage = ex.getMessage();
		}
		catch (SPIException spiex)
		{
			errMessage=spiex.getLocalizedMessage();
		}
		catch (IOException ioex)
		{
			errMessage=ioex.getMessage();
		}

		if (errMessage != null)
		{
			try
			{
				// The error text follows whatever CSV data was already written, so the downloaded
				// file shows why it stopped.
				so.println();
				so.println(errMessage);
			}
			catch (IOException ioex)
			{
				System.out.println();
				System.out.println(errMessage);
			}
		}

		// The stream is flushed and closed whether or not an error occurred.
		if (so != null)
		{
			try
			{
				so.flush();
				so.close();
			}
			catch(IOException ioex)
			{
				System.out.println(ioex.getLocalizedMessage());
			}
		}

		return true;
	}
	private void downloadDetailsData(TaskContext context, Properties resultStrings, String serverName, ServletOutputStream so) throws SPIException, NLSAPIException, LRUPException, IOException 
	{
		boolean detailsDone = false;
		String serverList = "";
		// The server list is only built for all-server reports. For selected servers an empty list
		// is passed, and serverName picks the server instead.
		if(allServers)
		{
			serverList = getAllServers(context);
		}

		// Stays 0 if the lookup or the first request throws, so the LRUP handler then ends handle
		// 0.
		int handle=0;
		try
		{
			// check if we need to change to a different NCP server
			api = null;
			api = getNLSAPI(context, serverName);



			if(userbasedReport)
				auditInfo = api.getAuditDetailInfo(0, startDate, endDate, allServers, serverList);
			else
				auditInfo= api.getNodalAuditDetailInfo(0, startDate, endDate, allServers, serverList); // 0 to start


			// The handle from the first reply is the one released at the end, even though later
			// replies carry their own LRUPhandle.
			handle = auditInfo.LRUPhandle;

			// Each reply's buffer is written before its detailsDone flag is checked, so the last
			// chunk is still sent. The next chunk is requested with the previous reply's
			// LRUPhandle, starting from 0.
			while(!detailsDone)
			{
				if ( auditInfo.buffer != null) {
					so.write(auditInfo.buffer);

				}

				if ( !auditInfo.detailsDone )
				{
					if(userbasedReport)
						auditInfo = api.getAuditDetailInfo(auditInfo.LRUPhandle, startDate, endDate, allServers, serverList);
					else
						auditInfo= api.getNodalAuditDetailInfo(auditInfo.LRUPhandle, startDate, endDate, allServers, serverList);
				}
				else
				{
					detailsDone = true;

				}
			}
			// release the details handle
			if(api != null)
			{
				api.getDetailsEnd(handle);
			}
		}
		catch(SPIException spiex)
		{
			throw spiex; // rethrow error
		}
		catch(LRUPException lrupex)
		{
			// An LRUP, NLS or I/O failure ends the handle before rethrowing. Errors from the
			// release itself are dropped so the original exception reaches the caller.
			if(api != null)
			{
				try
				{
					api.getDetailsEnd(handle);
				}
				catch(Exception ex){} // best effort
			}
			throw lrupex; // rethrow the error
		}
		catch(NLSAPIException nlsex)
		{
			if(api != null)
				api.getDetailsEnd(handle);
			throw nlsex; // rethrow error
		}
		catch(IOException ioex)
		{
			if(api != null)
				api.getDetailsEnd(handle);
			throw ioex; // rethrow error
		}
	}

	private boolean downloadDetailsFromSelectedServers(TaskContext context, Properties resultStrings)
	{

		res.setStatus( HttpServletResponse.SC_OK);

		Date now = new Date();
		res.setDateHeader ("Date", now.getTime());
		res.setContentType("Novell/metering");
		res.addHeader("Content-disposition", "file; filename=NovellAudit.csv");

		ServletOutputStream  so=null;
		String serverName = null;
		try
		{
			 so = res.getOutputStream();
		}
		catch(IOException ioex)
		{
			System.out.println();
			if(serverName != null)
				System.out.println("Error getting data from " + serverName + ":");

			System.out.println(ioex.getLocalizedMessage());

			// serverName is still null here, so only the exception text is printed. The task still
			// reports success.
			return true; // abort download w/o valid output stream
		}

		NLSAPI oldAPI=null;
		String NCPServer=null;
		try
		{
			// keep the current API so it can be restored afterwards
			oldAPI =getNLSAPI(context);
			// get the current NCP server attribute before anyone uses it to retrieve data from another server
			NCPServer = getCurrentNCPServer();

			// let's get data from all the selected servers
			for(int i=0; i< selectedServerList.length; i++)
			{
				// Reset for each server so that one server's error is not printed again under the
				// next one.
				errMessage = null;

				serverName=selectedServerList[i];

				try
				{
					downloadDetailsData(context, resultStrings, serverName, so);
					// History is recorded only for servers whose data downloaded without an
					// exception.
					context.addToHistory("NCP Server",serverName); // set historyList array
				}
				catch (LRUPException lrex)
				{
					errMessage = lrex.getMessage();
				}
				catch (NLSAPIException ex)
				{
					errMessage = ex.getMessage();
				}
				catch (SPIException spiex)
				{
					errMessage=spiex.getLocalizedMessage();
				}
				catch (IOException ioex)
				{
					errMessage=ioex.getMessage();
				}

				// The error goes into the CSV stream after any data already written for that
				// server, and the loop goes on to the next server.
				if (errMessage != null)
				{
					try
					{
						so.println();
						if(serverName != null)
							so.println("Error getting data from " + serverName+":");
						so.println(errMessage);
						so.println();
					}
					catch (IOException ioex)
					{
						System.out.println();
						if(serverName != null)
							System.out.println("Error getting data from " + serverName + ":");
						System.out.println(ioex.getLocalizedMessage());
						System.out.println();
					}
				}
			} // end for
		}
		catch(NLSAPIException ex)
		{
			// the old API is restored in the finally block below
			setMeterErrorMessage(ex, context);
		}
		finally
		{
			// ensure oldAPI is restored even if there is an error in try block above
			resetNLSAPI(context, oldAPI, NCPServer);

		}


		if (so != null)
		{
			try
			{
				so.flush();
				so.close();
			}
			catch(IOException ioex)
			{
				System.out.println(ioex.getLocalizedMessage());
			}
		}

		return true;
	}

}
