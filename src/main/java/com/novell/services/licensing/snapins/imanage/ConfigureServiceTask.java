/*
 * Reads or writes the licensing service's metering configuration for a web console task. execute
 * dispatches on the Task.NextState request parameter. GetConfig, or no state, loads a
 * MeterConfigInfo and publishes its fields as strings in resultStrings. SetConfig copies form
 * parameters onto the cached info, writes it back in one call, then reloads and publishes it. The
 * fields info and updated carry state from the save step to the display step. WeeklyTime and
 * DelayTime convert between the stored packed-time and seconds formats and the form's day, hour
 * and minute values.
 */
package com.novell.services.licensing.snapins.imanage;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements a task to get and set the metering service configuration.
 * 
 */

public class ConfigureServiceTask extends NLSTask
{
    /**
     * Cleared on every execute and set only after a successful write; getConfig reports it as
     * configUpdated.
     */
    boolean updated;
    /**
     * Replaced by a fresh read on every getConfig; setConfig reuses it if already loaded.
     */
    MeterConfigInfo info;
    
    /**
     * Executes the task to get or set the metering service configuration.
	 * 
     * @param context   The task context.
     * @param resultStrings
     *          Message/Properties object that allows the task to pass back messages to the console.
     * @return boolean  True if the task succeeded.
     */
	public boolean execute(TaskContext context, Properties resultStrings)
	{
	    HttpServletRequest req = context.getHttpServletRequest();
		String nextState = req.getParameter("Task.NextState");
		updated = false;
		// When metering is unsupported, the task ends as successful without reading or writing
		// anything.
		if(!isMeteringSupported(context, resultStrings))
		    return true;
		// no state or "GetConfig": show the current configuration
		if(nextState == null || nextState.compareTo("GetConfig") == 0)
		    // get the metering configuration
		    return getConfig(context, resultStrings);
		// compareTo returning 0 means the strings are equal; any unrecognised state falls through
		// and returns true without acting.
		if(nextState.compareTo("SetConfig") == 0) 
		{
		    // save the configuration
		    boolean configSet = setConfig(context, req, resultStrings);
		    // A failed save returns false without redisplaying; otherwise getConfig rereads from
		    // the server, so the page shows what was stored.
		    if(!configSet)
		        return false;
		    // display the saved configuration
		    return getConfig(context, resultStrings);
	    }		
		// any other state: nothing to do
		return true;
	}	

	private boolean setConfig(TaskContext context, HttpServletRequest req, Properties resultStrings)
	{
	    try
	    {
		    // Loading first means fields the form does not send keep their current server values.
		    if(info == null) 
		        info = getNLSAPI(context).getMeterConfigInfo();
		    // A rejected master server puts the name in badNCPServer and returns true, so nothing
		    // is written, updated stays false and execute still redisplays the configuration.
		    if(!setMaster(context, req)) 
            {
                resultStrings.setProperty("badNCPServer", req.getParameter("serverName"));
		        return true;
            }
		    // Each setter overwrites only its own fields on info. A non-numeric day, hour or month
		    // value throws NumberFormatException, which is caught below, so nothing is written.
		    setRollup(req);
		    setEnroll(req);
		    setDefaultDateRange(req);
		    setAdvertising(req);
		    setSockets(req);
		    setPorts(req);
			getNLSAPI(context).setMeterConfigInfo(info);
			updated = true;
		}
		catch (Exception ex)
		{
			// Returning false makes execute skip the redisplay.
			setMeterErrorMessage(ex, context);
			return false;
		}
	    return true;		
	}
	
	/**
	 * Returns false only when the box is "on", a server name is given, and that server cannot be
	 * reached or lacks metering. An absent parameter leaves isMaster and doRollup unchanged. Any
	 * other value, or "on" with an empty name, clears both.
	 */
	private boolean setMaster(TaskContext context, HttpServletRequest req)
	{
		String setMaster = req.getParameter("setMaster"); // master check box
		if(setMaster != null)
		{
		    // if the master box is checked
	        if(setMaster.compareTo("on") == 0)  
		    {
		        info.doRollup = true;
		        info.isMaster = true;
		        String serverName = req.getParameter("serverName");
		        if(serverName != null && serverName.length() != 0) 
		        {
			        NLSAPI oldapi = null;
			        String oldServer = null;
			        NLSAPI newapi = null;
			        try
			        {
			            // The current API and server are captured before probing the new one, so
			            // resetNLSAPI can restore them if the probe fails.
			            oldapi = getNLSAPI(context);
			            oldServer = getCurrentNCPServer();
			            // test new server choice 
			            newapi = getNLSAPI(context, serverName);
			        }
			        catch (NLSAPIException e)
			        {
			            // A connection failure is treated the same as a server without metering
			            // support.
			            newapi = null;
			        }
			        if(newapi != null) 
			        {
			            // the new server's licensing service supports metering
			            if (newapi.isMeteringSupported())
			            	return true;		            
			        }
		            // not supported
			        context.getHttpServletRequest().setParameter("merge", "nls.nometerconfigsupport");
		            resetNLSAPI(context, oldapi, oldServer);
		            return false;
		        }
		    }
	        // master box is not checked or no server name was given
	        info.doRollup = false;
	        info.isMaster = false;
	    }
	    return true;

	}
	
	/**
	 * Each flag is cleared first and set only for the exact value "true", so a missing parameter
	 * turns it off.
	 */
	private void setAdvertising(HttpServletRequest req)
	{
        String advertise = req.getParameter("advertiseSAP");
		info.advertiseSAP = false;
        if(advertise != null && advertise.compareTo("true") == 0)
            info.advertiseSAP = true;
        advertise = req.getParameter("advertiseSLP");
		info.advertiseSLP = false;
        if(advertise != null && advertise.compareTo("true") == 0)
            info.advertiseSLP = true;	    
	}
	
	private void setSockets(HttpServletRequest req)
	{
	    // Socket values are hexadecimal, e.g. "4a" gives 74, matching the toHexString output in
	    // getConfig. A missing or malformed value keeps the previous one.
	    String socket = req.getParameter("ipxSocketIn");
        if(socket != null) 
            try
            {
                info.ipxSocketIn = Integer.parseInt(socket, 16);
            }
            catch(NumberFormatException ex)
            {       
            }    
       socket = req.getParameter("ipxSocketOut");
       if(socket != null) 
           try
           {
               info.ipxSocketOut = Integer.parseInt(socket, 16);
           }
           catch(NumberFormatException ex)
           {       
           }
	    
	}
	
	private void setPorts(HttpServletRequest req)
	{
	    // Ports are decimal; missing or malformed input keeps the previous value, as for sockets.
	    String port = req.getParameter("ipPortIn");
		if(port != null) 
		    try
	        {
		        info.ipPortIn = Integer.parseInt(port);
	        }
	        catch(NumberFormatException ex)
	        {
	        }
	    port = req.getParameter("ipPortOut");
        if(port != null) 
            try
            {
                info.ipPortOut = Integer.parseInt(port);
            }
            catch(NumberFormatException ex)
            {
            }
	}
	
	private void setRollup(HttpServletRequest req)
	{
	    String data;
	    // "time" selects a fixed weekly time; any other choice selects a delay. Only the chosen
	    // mode's value is rewritten, and the other stored value stays.
	    if(req.getParameter("migrateChoice").compareTo("time") == 0)
	    {
	        WeeklyTime time = new WeeklyTime();
	        data = req.getParameter("migrateDayOfWeek");
	        // The form's day is zero-based and the stored day is one-based. For example, day 2,
	        // hour 13, minute 30 packs to 3 | 13<<8 | 30<<16 = 1969411.
	        if(data != null) time.dayOfWeek = Integer.parseInt(data) + 1;
	        data = req.getParameter("migrateHourOfDay");
	        if(data != null) time.hourOfDay = Integer.parseInt(data);
	        data = req.getParameter("migrateMinInHour");
	        if(data != null) time.minuteOfHour = Integer.parseInt(data);
	        info.rollupFlag = info.USE_FIXED_TIME;
	        info.fixedRollupTime = time.convert();
	    }
	    else
	    {
	        DelayTime delay = new DelayTime();
	        data = req.getParameter("migrateDays");
	        if(data != null) delay.days = Integer.parseInt(data);
	        data = req.getParameter("migrateHours");
	        if(data != null) delay.hours = Integer.parseInt(data);
	        info.rollupFlag = info.USE_DELAY;
	        // For example, 1 day and 6 hours gives 86400 + 21600 = 108000 seconds.
	        info.rollupDelay = delay.convert();
	    }
	}
	
	private void setEnroll(HttpServletRequest req)
	{
	    String enrollChoice = req.getParameter("enrollChoice");
        // Registration follows the same fixed-time or delay scheme as rollup.
        if(enrollChoice.compareTo("time") == 0)
            setEnrollTime(req);
        else
            setEnrollInterval(req);
	}

	private void setEnrollTime(HttpServletRequest req)
	{
        WeeklyTime time = new WeeklyTime();
	    String data = req.getParameter("enrollDayOfWeek");
        if(data != null)
            time.dayOfWeek = Integer.parseInt(data) + 1;
	    data = req.getParameter("enrollHourOfDay");
	    if(data != null) time.hourOfDay = Integer.parseInt(data);
	    data = req.getParameter("enrollMinInHour");
	    if(data != null) time.minuteOfHour = Integer.parseInt(data);
	    info.registrationFlag = info.USE_FIXED_TIME;
	    info.fixedRegistrationTime = time.convert();
	}

	private void setEnrollInterval(HttpServletRequest req)
	{
	    DelayTime delay = new DelayTime();
	    String data = req.getParameter("enrollDays");
	    if(data != null) delay.days = Integer.parseInt(data);
	    data = req.getParameter("enrollHours");
	    if(data != null) delay.hours = Integer.parseInt(data);
	    info.registrationFlag = info.USE_DELAY;
	    info.registrationDelay = delay.convert();
	}
	
	private void setDefaultDateRange(HttpServletRequest req)
	{
	    String dateRange = req.getParameter("defDateRange");
	    // A missing value keeps the previous month count.
	    if(dateRange != null) info.monthsFromEndDate = Integer.parseInt(dateRange);
	}
	
	private boolean getConfig(TaskContext context, Properties resultStrings)
	{
        try
        {
	        // Always rereads from the server, so the display reflects stored values, not the
	        // form's input.
	        info = getNLSAPI(context).getMeterConfigInfo();
	        // Any flag other than USE_FIXED_TIME, including the initial -1, reports delay mode.
	        boolean migrationTimeSelected = (info.rollupFlag == info.USE_FIXED_TIME);
	        resultStrings.setProperty("migrationTimeSelected", boolToString(migrationTimeSelected));
	        boolean enrollTimeSelected = (info.registrationFlag == info.USE_FIXED_TIME);
            resultStrings.setProperty("enrollTimeSelected", boolToString(enrollTimeSelected));
	        resultStrings.setProperty("configUpdated", boolToString(updated));
	        WeeklyTime time = new WeeklyTime();
	        // This convert subtracts one, giving the form the zero-based day that the setters add
	        // one back to.
	        time.convert(info.fixedRollupTime);
	        resultStrings.setProperty("migrateDay", Integer.toString(time.dayOfWeek));
	        resultStrings.setProperty("migrateHour", Integer.toString(time.hourOfDay));
	        resultStrings.setProperty("migrateMin", Integer.toString(time.minuteOfHour));
	        time.convert(info.fixedRegistrationTime);
	        resultStrings.setProperty("enrollDay", Integer.toString(time.dayOfWeek));
	        resultStrings.setProperty("enrollHour", Integer.toString(time.hourOfDay));
	        resultStrings.setProperty("enrollMin", Integer.toString(time.minuteOfHour));
	        resultStrings.setProperty("advertiseSAP", boolToString(info.advertiseSAP));
	        resultStrings.setProperty("advertiseSLP", boolToString(info.advertiseSLP));
	        resultStrings.setProperty("ipPortIn", Integer.toString(info.ipPortIn));
	        resultStrings.setProperty("ipPortOut", Integer.toString(info.ipPortOut));
	        resultStrings.setProperty("ipxSocketIn", Integer.toHexString(info.ipxSocketIn));
	        resultStrings.setProperty("ipxSocketOut", Integer.toHexString(info.ipxSocketOut));
	        String masterServer = info.masterServer;
	        // An empty or missing master name is replaced by localized text. It is then formatted
	        // into the currentServer message using the browser's locale.
	        if(masterServer == null || masterServer.length() == 0)
	           masterServer = eMFrameUtils.getLocalizedString("MeterResources", "Noserver", context);
	        Object[] args = new Object[1];
	        args[0] = masterServer;
            String format = eMFrameUtils.getLocalizedString("MeterResources", "currentServer", context);
            MessageFormat message = new MessageFormat(format);
            message.setLocale(context.getBrowserLocale().getLocale());
            String currentServer = message.format(args);
	        resultStrings.setProperty("currentServer", currentServer);
	        DelayTime delay = new DelayTime();
	        // Seconds are truncated to whole hours, so 108000 gives 30 hours, shown as 1 day and 6
	        // hours. Leftover minutes and seconds are dropped.
	        delay.convert(info.rollupDelay);
	        resultStrings.setProperty("migrateDays", Integer.toString(delay.days));
	        resultStrings.setProperty("migrateHours", Integer.toString(delay.hours));
	        delay.convert(info.registrationDelay);
	        resultStrings.setProperty("enrollDays", Integer.toString(delay.days));
	        resultStrings.setProperty("enrollHours", Integer.toString(delay.hours));
	        resultStrings.setProperty("defDateRange", Integer.toString(info.monthsFromEndDate));
	        if(getCurrentNCPServer() != null)
	           resultStrings.setProperty("currentNCPServer", getCurrentNCPServer());
	    }
	    catch (Exception ex)
	    {
		    setMeterErrorMessage(ex, context);
			return false;
	    }
        return true;
	}

	private String boolToString(boolean bool)
	{
	    if(bool)
	        return "true";
	    return "false";
	}
	
	/**
	 * Packs day, hour and minute into the low three bytes of an int. Each field must stay within
	 * 0–255 to avoid spilling into the next byte.
	 */
	class WeeklyTime
	{
	    public int dayOfWeek;
	    public int hourOfDay;
	    public int minuteOfHour;
	    
	    public void convert(int time)
	    {
	        dayOfWeek = (time & 0xff) - 1;   // stored day of week is one-based
	        hourOfDay = (time>>8) & 0xff;
	        minuteOfHour = (time>>16) & 0xff;
	    }
	    
	    public int convert()
	    {
	         int result = 0;
	         // The day is stored as given; callers have already added one.
	         result = dayOfWeek;
	         result |= hourOfDay<<8;
	         result |= minuteOfHour<<16;
	         return result;
	    }
	}

	/**
	 * Converts a delay in seconds to and from whole days and hours.
	 */
	class DelayTime
	{
	    public static final int SECONDS_PER_HOUR  = 3600;
	    public static final int SECONDS_PER_DAY  = 86400;
	    public int days;
	    public int hours;
	    
	    public void convert(int delay)
	    {
	        // Integer division drops any remainder below an hour before splitting into days and
	        // hours.
	        int delayHours = delay / SECONDS_PER_HOUR;
	        days = delayHours / 24;
	        hours = delayHours % 24;
	    }
	    
	    public int convert()
	    {
	        return ((days * SECONDS_PER_DAY) + (hours * SECONDS_PER_HOUR));
	    }
	}
}
