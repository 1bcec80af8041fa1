/*
 * Runs a step-by-step web task that exports metering usage records as a CSV download. execute
 * picks the step from the Task.NextState request parameter. The first step fills resultStrings
 * with a sorted product list and a date-range setting. The getDetails step stores the chosen
 * products, date range, report type and server choice in fields. The DownloadDetails step reads
 * those fields, so getDetails must run first on the same object. Downloads page through the
 * metering API by handle and write one CSV line per record; failures are written as text into the
 * file body or to standard output, and the response still completes.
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
import com.novell.services.licensing.snapins.imanage.adapter.LRUPException;
import com.novell.services.licensing.snapins.imanage.resources.ProductListResources;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *         This class exports usage details as a CSV file
 */
public class ViewDetailsTask extends NLSTask
{
	/**
	 * Products chosen in the getDetails step, passed as-is to every detail query; the servlet API
	 * gives null when none were sent.
	 */
	private String[] products;
	private Calendar startDate;
	private Calendar endDate;
	private ProductListResources productListResources;
	private String errMessage;
	/**
	 * Current page of user results; each API call replaces it, and its detailsDone flag ends the
	 * paging loop.
	 */
	private MeterDetailsInfo detailInfo=null;
	private NodalDetailsInfo nodalInfo=null;
	/**
	 * Set by downloadDetailsData for the server being read, then used by the paging loops and by
	 * downloadNotFoundServerList.
	 */
	private NLSAPI api=null;
	private boolean isNodalReport=false;
	/**
	 * Starts true, so a download with no stored server choice takes the all-servers path.
	 */
	private boolean allServers=true;
	private String[] selectedServerList;
	/**
	 * Comma-separated server names from getAllServers, or empty for selected-server downloads; it
	 * is passed to every detail query.
	 */
	private String allServerList;

	public ViewDetailsTask()
	{
	}
	
	/**
	 * Returns false for an unknown step or when a step fails; an unsupported-metering check ends
	 * the first step early with true.
	 */
	public boolean execute( TaskContext context, Properties resultStrings )
	{
		HttpServletRequest req=context.getHttpServletRequest();
		String nextState=req.getParameter("Task.NextState");
		// A missing step parameter is treated as the first step, which builds the product list.
		if ( nextState==null || nextState.compareTo("GetProducts")==0 || nextState.compareTo("WaitCollecting")==0 )
		{	
			if(!isMeteringSupported(context, resultStrings))
				return true;
			resultStrings.setProperty("summary", "false");
			// Only when products were gathered does it load the date-range setting; that call
			// decides the result and sets the next step to getDetails.
			if ( getProducts(context, resultStrings) )
			    return getDateRangeInfo(context, resultStrings);
			else return false;
		}
		else if ( nextState.compareTo("getDetails")==0 )
		{
		    // A missing or non-numeric date field makes setDateRangeInfo throw out of execute
		    // before the server choice is read.
		    setProducts(req);
		    setDateRangeInfo(req);
		    setReportType(req);
			// False when the servers parameter is missing, or when select was chosen without
			// selectedServers; an error message is already set in the context.
			boolean serversSet=setServers(context, resultStrings, req);
			if(!serversSet)
				return false;
			return true;
		}
		else if ( nextState.compareTo("DownloadDetails")==0 )
		{
			return downloadDetails(context, resultStrings);
		}
		else
		{
			return false;
		}
	}
	
	private void checkMeteringSupport(TaskContext context, Properties resultStrings)
	{
		//if metering is not supported, will set the error message
		String merge = context.getHttpServletRequest().getParameter("merge");
		if(!isMeteringSupported(context, resultStrings))
		{
			// restore the merge parameter
			context.getHttpServletRequest().setParameter("merge", merge);
			resultStrings.setProperty("meteringDisabled", "true"); 
			return;
		}
	}
	
	private void setReportType(HttpServletRequest req)
	{
		String reportType=req.getParameter("reportType");
		if ( reportType!=null )
		{
			// Any value other than "Nodal" selects the per-user report. A null value leaves the
			// earlier choice.
			if ( reportType.compareTo("Nodal")==0 )
			{
				isNodalReport=true;
			}
			else
			{
				isNodalReport=false;
				// downloadDetailsData builds a new MeterDetailsInfo again before any paging, so
				// this one only resets the stored state.
				detailInfo=new MeterDetailsInfo();
				detailInfo.detailsDone = false;
				detailInfo.LRUPhandle = 0;
			}
		}
	}
	
	private void setProducts(HttpServletRequest req)
	{
		products=req.getParameterValues("productsChosen");
	}
	
	/**
	 * Merges product keys from the live metering API with cached resource keys into one set,
	 * sorted without regard to case. An API failure only sets an error message, so the cached keys
	 * are still listed. The set keeps the first of two names that differ only in case: "abc" then
	 * "ABC" leaves "abc".
	 */
	private boolean getProducts( TaskContext context, Properties resultStrings )
	{
		// This local shadows the products field, so listing products here does not change the
		// stored selection.
		String[] products=null;
		
        // Alphabetize the products
        TreeSet set=new TreeSet(
            new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    String product1=(String)o1;
                    String product2=(String)o2;
                    return product1.compareToIgnoreCase(product2);
                }
            }
        );
        
        // Get products from the metering data
		try
		{
   			NLSAPI api=getNLSAPI(context);
			products=api.getMeteredProducts();
			if ( products!=null )
			{
				for ( int i=0; i<products.length; i++ )
				{
					set.add(products[i]);
				}
			}
		}catch(Exception ex){setMeterErrorMessage(ex, context);}
		
		// Get cached products
		products = getCachedMeteredProducts(context);
		if ( products!=null )
		{
			for ( int i=0; i<products.length; i++ )
			{
				set.add(products[i]);
			}
		}
																			
		// Filter out bogus products
		products=new String[1];
        filterProducts(set);
        products=(String[])set.toArray(products);
		
		if ( products==null )
		{
			return false;
		}

		for ( int i=0; i<products.length; i++ )
		{
			// Pairs are indexed from 0: for products A and B the keys are products.key.0=A and
			// products.key.1=B, each products.value.i is the display name, and products.length is
			// 2.
			resultStrings.setProperty("products.key."+Integer.toString(i), products[i]);
			
			// convert product to display name
			String productName = getProductListResources(context).getResourceString(products[i]);
			resultStrings.setProperty("products.value."+Integer.toString(i),productName);
		}

		resultStrings.setProperty("products.length", Integer.toString(products.length));	

		resultStrings.setProperty("summary", "false");   
		return true;
	}
	
	private void filterProducts(TreeSet set)
	{
		// The set compares without regard to case, so each removal also drops case variants such
		// as "ncp server".
		set.remove("NCP Server");
		set.remove("SAS:Service");
		set.remove("bhPortal");
		set.remove("UNKNOWN CLASS");
	}

	/**
	 * Any servers value other than "select" means all servers; the flag is reset on every call, so
	 * an earlier choice does not carry over.
	 */
	private boolean setServers(TaskContext context, Properties resultStrings, HttpServletRequest req)
	{
		String servers=req.getParameter("servers");
		String header;
		String message;
		
		if(servers==null)
		{
			header=eMFrameUtils.getLocalizedString("MeterResources", "MeteringError", context);
			message=eMFrameUtils.getLocalizedString("MeterResources", "Invalidrequest", context);		
			eMFrameUtils.setMessage("error", header, message, context);
			return false;
		}
		
		// all servers unless the user chose to select them
		allServers=true;
		if ( servers.compareTo("select")==0) // user selected SELECT
			allServers=false; 		
		
		if(!allServers)
		{
			// get selected servers; if none, report an error and return false
	        String selectedServers=req.getParameter("selectedServers");
	        if ( selectedServers==null )
			{
				header=eMFrameUtils.getLocalizedString("MeterResources", "MeteringError", context);
				message=eMFrameUtils.getLocalizedString("MeterResources", "Invalidrequest", context);		
				eMFrameUtils.setMessage("error", header, message, context);
				return false;
			}
	        // The unpacked names are the list that downloadDetailsFromSelectedServers walks in
	        // order.
	        selectedServerList=eMFrameUtils.unpack(selectedServers, context);
		}	
		return true;
	}
	
	/**
	 * On success it tells the page the next step is getDetails and which template to merge; on
	 * failure it only records the error message.
	 */
	private boolean getDateRangeInfo(TaskContext context, Properties resultStrings)
	{
		try
		{
   			NLSAPI api=getNLSAPI(context);
			MeterConfigInfo info = api.getMeterConfigInfo();
			resultStrings.setProperty("monthsFromEndDate", Integer.toString(info.monthsFromEndDate));
			resultStrings.setProperty("Task.NextState","getDetails");
			resultStrings.setProperty("merge","nls.viewDetails");
			return true;
		}
		catch(Exception ex)
		{
			setMeterErrorMessage(ex, context);
			return false;
		}		 
	}	
	
	/**
	 * Calendar.getInstance starts at the current moment, and only year, month and day are
	 * replaced, so the time of day stays at the time of the request. The month value is used as
	 * Calendar.MONTH, which counts from 0, so 0 means January.
	 */
	private void setDateRangeInfo(HttpServletRequest req)
	{
        // Each getDetails request sets the range anew. Integer.parseInt throws when a parameter is
        // missing or not numeric.
        this.startDate = Calendar.getInstance();
        String data = req.getParameter("fromYear");
        this.startDate.set(Calendar.YEAR,Integer.parseInt(data));
        data = req.getParameter("fromMonth");
        this.startDate.set(Calendar.MONTH,Integer.parseInt(data));
        data = req.getParameter("fromDate");
        this.startDate.set(Calendar.DATE, Integer.parseInt(data));
        
        this.endDate = Calendar.getInstance();
        data = req.getParameter("toYear");
        this.endDate.set(Calendar.YEAR,Integer.parseInt(data));
        data = req.getParameter("toMonth");
        this.endDate.set(Calendar.MONTH,Integer.parseInt(data));
        data = req.getParameter("toDate");
        this.endDate.set(Calendar.DATE, Integer.parseInt(data));
	}
	
	/**
	 * Builds a new resource object on each call and returns its keys.
	 */
	private String[] getCachedMeteredProducts(TaskContext context)
	{
    	ProductListResources list = new ProductListResources(context);
		return list.getKeys();
	}
	
	/**
	 * Created on first use and then reused for display names in the product list.
	 */
	private ProductListResources getProductListResources(TaskContext context)
	{
		if ( this.productListResources == null )
		{
			this.productListResources = new ProductListResources(context);
		}
		
		return this.productListResources;
	}		
	
	/**
	 * Chooses the path from the server choice stored by the last getDetails step.
	 */
	private boolean downloadDetails(TaskContext context, Properties resultStrings)
	{
		if ( allServers )
		{
			return downloadAllDetails(context, resultStrings);
		}
		else
		{
			return downloadDetailsFromSelectedServers(context, resultStrings);
		}
	}
	
	/**
	 * Sets status, date, content type and file name before the stream is opened, then writes
	 * header and data. It always returns true, so a failure shows only as text in the file, or on
	 * standard output when no stream was obtained.
	 */
	private boolean downloadAllDetails(TaskContext context, Properties resultStrings )
	{
		errMessage = null;
		res.setStatus(HttpServletResponse.SC_OK);
		Date now = new Date();
		res.setDateHeader("Date", now.getTime());
		res.setContentType("Novell/metering");
		if(isNodalReport)
		{
			res.addHeader("Content-disposition","file; filename=NodalUsage_Node.csv");
		}
		else
		{
			res.addHeader("Content-disposition","file; filename=NovellUsage_User.csv");
		}
		ServletOutputStream so = null;
		try
		{
			// The flag is true on this path, so the server list is fetched before any output is
			// written.
			if(allServers)
				allServerList=getAllServers(context);
			so=res.getOutputStream();
			downloadDetailsHeader(context, so);
			
			// server name is null when downloading from all servers
			downloadDetailsData(context, resultStrings, null, so); 
		}
		catch(LRUPException lrex){errMessage = lrex.getMessage();}
		catch(NLSAPIException ex){errMessage = ex.getMessage();}
		catch(SPIException spiex) {errMessage = spiex.getLocalizedMessage();}
		catch(IOException ioex){errMessage = ioex.getMessage();}
		
		// if errMessage is set, then we got an error
		if(errMessage!=null)
		{
			// The stream is null when getAllServers or getOutputStream failed, so the message can
			// only go to standard output.
			if(so==null)
			{
				System.out.println();
				System.out.println(errMessage);
			}
			else
			{
				try
				{
					so.println();
					byte[] errMessageArray = errMessage.getBytes("UTF-8");
					so.write(errMessageArray);
					so.println();
				}
				catch(IOException ioex){System.out.println();System.out.println(errMessage);}
			}
		}
		if(so!=null)
		{
			try
			{
				so.flush();
				so.close();
			}
			catch(IOException ioex){System.out.println(ioex.getLocalizedMessage());}
		}
		return true;
	}
	
	/**
	 * Lists the children of the tree object whose class is NCP Server, with no name filter. Names
	 * are joined with commas and no trailing comma, for example A, B, C gives "A,B,C". With no
	 * servers the result is an empty string.
	 */
	private String getAllServers(TaskContext context)
	throws SPIException
	{
		String result="";
		
		// no name filter
		String nameFilter = "";
		
		// the object class we are interested in
		String NCPServerObjectClassName = "NCP Server";
		
		String[] typeFilter={NCPServerObjectClassName};

		AuthenticationBroker broker=context.getAuthenticationBroker();
		
		// get tree object
		ObjectEntry treeOE=(ObjectEntry)(broker.getAPIObject("NDSNamespace"));
		NDSNamespace ns=(NDSNamespace)treeOE.getNamespace();
		
		ResultModifierFilterEntry rmfEntry = new ResultModifierFilterEntry(nameFilter, typeFilter);
					
		ResultModifier resultModifier = new ResultModifier("NLS Server Modifier"
													, 0
													, 0
													, rmfEntry
													, true);
		
		ObjectEntryEnumeration children = ns.getChildren(treeOE, resultModifier);
		
		// build a comma separated list of server names
		while(children.hasMoreElements())
		{
			ObjectEntry oe = children.next();
			result+=oe.getName();			
			// A comma is added only while more entries remain, which keeps a trailing comma out of
			// the list.
			if ( children.hasMoreElements() )
			{
				result+=",";
			}
		}		
		
		return result;
	}
	
	/**
	 * A null server name selects the default API object. A fresh info object with handle 0 and
	 * detailsDone false makes the paging loop start a new query with at least one call.
	 */
	private void downloadDetailsData(TaskContext context, Properties resultStrings,
									 String serverName, ServletOutputStream so)
	throws NLSAPIException, LRUPException
	{
		api=getNLSAPI(context, serverName);
	    if(isNodalReport)
	    {
	    	nodalInfo=new NodalDetailsInfo();
	    	nodalInfo.detailsDone = false;
			nodalInfo.LRUPhandle = 0;
			downloadNodalDetailsData(context, resultStrings, so);
	    }
	    else
	    {
	    	detailInfo=new MeterDetailsInfo();
	    	detailInfo.detailsDone = false;
			detailInfo.LRUPhandle = 0;
			downloadUserDetailsData(context, resultStrings, so);
	   	}
	}

	/**
	 * Writes the CSV header once and then appends each selected server's records to the same file.
	 * A failure on one server is written into the file, and the loop moves on to the next server.
	 * The method always returns true.
	 */
	private boolean downloadDetailsFromSelectedServers(TaskContext context, Properties resultStrings )
	{
		res.setStatus(HttpServletResponse.SC_OK);
		Date now = new Date();
		res.setDateHeader("Date", now.getTime());
		res.setContentType("Novell/metering");
		allServerList="";
		if(isNodalReport)
		{
			res.addHeader("Content-disposition","file; filename=NodalUsage_Node.csv");
		}
		else
		{
			res.addHeader("Content-disposition","file; filename=NovellUsage_User.csv");
		}
		ServletOutputStream so = null;
		String serverName=null;
		NLSAPI oldAPI=null;
		String NCPServer=null;
		try
		{
			so=res.getOutputStream();
			downloadDetailsHeader(context, so);
		}
		catch(IOException ioex)
		{
			System.out.println();
			if(serverName!=null)
				System.out.println("Error getting data from "+serverName+":");
			System.out.println(ioex.getLocalizedMessage());
			// If the header cannot be written, no server is queried and the stream is left
			// unclosed.
			return true;
		}
		try
		{
			// The current API object and NCP server are saved before the loop so resetNLSAPI can
			// restore them if an NLSAPIException escapes the per-server handling.
			oldAPI=getNLSAPI(context);
			NCPServer=getCurrentNCPServer();
			for(int i=0; i < selectedServerList.length; i++)
			{
				// Cleared for each server so a previous server's failure is not written again.
				errMessage=null;
				serverName=selectedServerList[i];
				try
				{
					downloadDetailsData(context, resultStrings, serverName, so);
					// Recorded in history unless downloadDetailsData threw; errors caught inside
					// the paging methods still count as done here.
					context.addToHistory("NCP Server", serverName);
				}
				catch(LRUPException lrex){errMessage = lrex.getMessage();}
				catch(NLSAPIException ex){errMessage = ex.getMessage();}
				// if errMessage is set, then we got an error, display it
				if(errMessage!=null)
				{
					try
					{
						so.println();
						if(serverName!=null)
							so.println("Error getting data from "+serverName+":");
						byte[] errMessageArray = errMessage.getBytes("UTF-8");
						so.write(errMessageArray);
						so.println();
						so.println();
					}
					catch(IOException ioex)
					{
						System.out.println();
						if(serverName!=null)
							System.out.println("Error getting data from "+serverName+":");
						System.out.println(ioex.getLocalizedMessage());
						System.out.println();
					}
				}
			}
		}
		catch(NLSAPIException ex)
		{
			resetNLSAPI(context, oldAPI, NCPServer);
			setMeterErrorMessage(ex, context);
		}
		if(so!=null)
		{
			try
			{
				so.flush();
				so.close();
			}
			catch(IOException ioex){System.out.println(ioex.getLocalizedMessage());}
		}
		return true;
	}
	
	/**
	 * Writes three blank lines, then either the localized header followed by the missing-server
	 * list, or the all-found message when the list is null. API and SPI errors are written into
	 * the file, and only IOException reaches the caller.
	 */
	private void downloadNotFoundServerList(TaskContext context, 
											ServletOutputStream so, int detailsHandle)
	throws IOException
	{
		String header;
		String serverList=null;
		
		header = eMFrameUtils.getLocalizedString("MeterResources", "notFoundServerListHeader", context);
		try
		{
			serverList = api.getNotFoundServerList(detailsHandle);
			so.println();
			so.println();
			so.println();
			
			if(serverList!=null)
			{
				header = eMFrameUtils.getLocalizedString("MeterResources", "notFoundServerListHeader", context);
				byte[] headerArray = header.getBytes("UTF-8");
				so.write(headerArray);
				so.println();
				byte[] serverListArray = serverList.getBytes("UTF-8");
				so.write(serverListArray);
				so.println();
			}
			else
			{
				header = eMFrameUtils.getLocalizedString("MeterResources", "foundAllServers", context);
				byte[] headerArray = header.getBytes("UTF-8");
				so.write(headerArray);
				so.println();				
			}
		}
		catch(NLSAPIException e)
		{
			byte[] messageArray = e.getMessage().getBytes("UTF-8");
			so.write(messageArray);
			so.println();
		}
		catch(SPIException e)
		{
			byte[] messageArray = e.getLocalizedMessage().getBytes("UTF-8");
			so.write(messageArray);
			so.println();
		}
	}	
	
	/**
	 * Header columns follow the data order: product, user, address for nodal reports only, server,
	 * and date. The joined text is used as a MessageFormat pattern in the browser locale, so any
	 * {0} or {1} placeholders in the localized strings receive the start and end dates. Quotes and
	 * braces in those strings are treated as pattern syntax.
	 */
	private void downloadDetailsHeader(TaskContext context, ServletOutputStream so)
	throws IOException
	{
		String productHeader = eMFrameUtils.getLocalizedString("MeterResources", "productHeader", context);
		String userHeader = eMFrameUtils.getLocalizedString("MeterResources", "userHeader", context);
		String serverHeader = eMFrameUtils.getLocalizedString("MeterResources", "serverHeader", context);
		String addressHeader = eMFrameUtils.getLocalizedString("MeterResources", "addressHeader", context);
		String dateHeader = eMFrameUtils.getLocalizedString("MeterResources", "dateHeader", context);
		String header;
		
		header=productHeader+","+userHeader+",";
		if(isNodalReport)
			header+=addressHeader+",";
		header+=serverHeader+","+dateHeader;
		MessageFormat message = new MessageFormat(header);
        message.setLocale(context.getBrowserLocale().getLocale());
        Object[] args = new Object[2];
		args[0] = this.startDate.getTime();
		args[1] = this.endDate.getTime();
		
		String completeMessage = message.format(args);
		
		byte[] messageArray = completeMessage.getBytes("UTF-8");
		so.write(messageArray);
		so.println();
	}
	
	/**
	 * Each query passes the handle from the previous page and stops once detailsDone is set. The
	 * first handle is kept so the finally block releases the query even after an error. Handle 0
	 * is released if the first call failed. Each record becomes display name, user, server and
	 * date.
	 */
	private boolean downloadUserDetailsData(TaskContext context, Properties resultStrings,
											ServletOutputStream so)
	{
		int handle=0;
		try
		{
			ProductListResources list = new ProductListResources(context);
			while ( !this.detailInfo.detailsDone )
			{
				detailInfo = api.getMeterDetailInfo(this.detailInfo.LRUPhandle, this.products, 
													this.startDate, this.endDate, this.allServers, 
													this.allServerList);
				// Only the first non-zero handle is kept, because later pages replace detailInfo.
				if ( handle == 0 )
				{
					handle = this.detailInfo.LRUPhandle;
				}
				for ( int i = 0; i < this.detailInfo.linesLength; i++ )
				{
					String productName = list.getResourceString(this.detailInfo.lines[i].productName);
					String detailLine=productName+","+
									  this.detailInfo.lines[i].userName+","+
									  this.detailInfo.lines[i].serverName+","+
									  getExcelDate(this.detailInfo.lines[i].lastAccessTime);
									  
					byte[] detailArray = detailLine.getBytes("UTF-8");
					so.write(detailArray);
					so.println();
				}
			}
			// The missing-server report is written only for all-server downloads and uses the
			// handle from the last page.
			if(allServers)
			{
				downloadNotFoundServerList(context, so, 
										   this.detailInfo.LRUPhandle);				
			}
		}
		catch(LRUPException lrex){errMessage = lrex.getMessage();}
		catch(NLSAPIException ex){errMessage = ex.getMessage();}
		catch(SPIException spiex) {errMessage = spiex.getLocalizedMessage();}
		catch(IOException ioex){errMessage = ioex.getMessage();}
		finally{ api.getDetailsEnd(handle); }
		
		// if errMessage is set, then we got an error; once written, it is cleared so the caller
		// does not write it again
		if(errMessage!=null)
		{
			try
			{
				so.println();
				byte[] errMessageArray = errMessage.getBytes("UTF-8");
				so.write(errMessageArray);
				so.println();
			}
			catch(IOException ioex){System.out.println(errMessage);}
			errMessage=null;
		}
		return true;
	}
	
	/**
	 * Same paging and release rules as the user report, with an extra address column placed to
	 * match the nodal header.
	 */
	private boolean downloadNodalDetailsData(TaskContext context, Properties resultStrings,
											 ServletOutputStream so)
	{
		int handle=0;
		try
		{
			ProductListResources list = new ProductListResources(context);
			while ( !this.nodalInfo.detailsDone )
			{
				nodalInfo = api.getNodalDetailInfo(this.nodalInfo.LRUPhandle, this.products, 
												   this.startDate, this.endDate, this.allServers, 
												   this.allServerList);
				if ( handle == 0 )
				{
					handle = this.nodalInfo.LRUPhandle;
				}
				for ( int i = 0; i < this.nodalInfo.linesLength; i++ )
				{
					String productName = list.getResourceString(this.nodalInfo.lines[i].productName);
					String detailLine=productName+","+
									  this.nodalInfo.lines[i].userName+","+
									  this.nodalInfo.lines[i].address+","+
									  this.nodalInfo.lines[i].serverName+","+
									  getExcelDate(this.nodalInfo.lines[i].lastAccessTime);
									  
					byte[] detailArray = detailLine.getBytes("UTF-8");
					so.write(detailArray);
					so.println();
				}
			}
			// As in the user report, the missing-server list is written only for all-server
			// downloads.
			if(allServers)
			{
				downloadNotFoundServerList(context, so, 
										   this.nodalInfo.LRUPhandle);				
			}
		}
		catch(LRUPException lrex){errMessage = lrex.getMessage();}
		catch(NLSAPIException ex){errMessage = ex.getMessage();}
		catch(SPIException spiex) {errMessage = spiex.getLocalizedMessage();}
		catch(IOException ioex){errMessage = ioex.getMessage();}
		finally{ api.getDetailsEnd(handle); }
		
		// if errMessage is set, then we got an error; once written, it is cleared so the caller
		// does not write it again
		if(errMessage!=null)
		{
			try
			{
				so.println();
				byte[] errMessageArray = errMessage.getBytes("UTF-8");
				so.write(errMessageArray);
				so.println();
			}
			catch(IOException ioex){System.out.println(errMessage);}
			errMessage=null;
		}
		return true;
	}
	
	/**
	 * Adds 1900 to the year and pads month and day to two digits. Year 100 becomes 2000, month 3
	 * becomes 03, and day 12 stays 12. The month value is used as stored, without any offset.
	 */
	private String getExcelDate(LRUPDateInfo info)
	{
		int year=info.year+1900;
		int month=info.month;
		int day=info.day;
		
		String result=String.valueOf(year)+"-";
		if(month<10)
			result+='0';
		result+=String.valueOf(month)+"-";
		if(day<10)
			result+='0';
		result+=String.valueOf(day);
		return result;
	}	
}
