package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.AuthenticationBroker;
import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.services.licensing.snapins.imanage.adapter.NLSAPIAdapter;
import com.novell.services.licensing.snapins.imanage.adapter.NLSAPIAdapterException;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The NLSTask class provides the basic interface between the classes in the
 * Admin Console NLS SPI and the NLS API.
 *
 * <p>This class is the base class for NLS tasks executed by the Admin
 * Console.  It has the responsibility for obtaining an instance of the NLS API
 * and keeping it in the session cache of the task context.</p>
 *
 * <p>If the user's client has previously obtained an instance of the NLSAPI for
 * one server and targets a different server, then it would be possible to
 * operate against the wrong server.  To prevent this from happening the
 * NLSTask object maintains a reference to the server name that it had
 * previously used to resolve the NLSAPI.</p>
 */
public abstract class NLSTask extends Task
{
    /**
     * The NLSAPI last resolved by this task. It is also cached in the session under "NLSAPI" so
     * other tasks in the same session can reuse it.
     */
    private NLSAPI api = null;
    /**
     * The server name the cached NLSAPI reported after its last successful ping. It is mirrored in
     * the session under "NLSAPI-Server".
     */
    private String serverName;

    /**
     * Returns an instance of an NLSAPI interface, using the one cached in the
     * session if there is one.
     *
     * @param context The task context.
     * @return an NLSAPI interface, or null if the server could not be reached.
     */
    public NLSAPI getNLSAPI( TaskContext context )
        throws NLSAPIException
    {
        // A null server name means any cached NLSAPI is acceptable and no particular server is
        // required.
        return getNLSAPI( context, null );
    }

    /**
     * Returns an instance of an NLSAPI interface for the given server.
     *
     * <p>When a server name is specified that differs from the one previously
     * used, a new NLSAPI is created for it.  The NLSAPI is then pinged to
     * verify that the server can be reached; if it cannot, null is
     * returned, or for a named server an NLSAPIException is thrown.</p>
     *
     * @param context The task context.
     * @param serverName The name of the server that the NLSAPI should operate on.
     * @return an NLSAPI interface, or null if the server could not be reached.
     */
    public NLSAPI getNLSAPI( TaskContext context, String serverName )
        throws NLSAPIException
    {
        Hashtable table = context.getSessionCache();
        boolean newServer = false;
        NLSAPIAdapter adapter = null;

        // With no server requested, the field wins over the session cache. The session entry is
        // only consulted when this task holds nothing yet.
        if ( serverName == null )
        {
            if ( api == null )
            {
                api= (NLSAPI) table.get( "NLSAPI" );
            }
        }
        else
        {
            // A named server drops the cached API unless it matches the stored name exactly.
            // compareTo is case-sensitive, so "SRV1" and "srv1" force a new adapter.
            if ( this.serverName == null || (serverName.compareTo(this.serverName) != 0) )
                api = null;
        }
            
            
        if ( api == null )
        {
            // No usable NLS API is available, therefore we will need to instantiate it.
            adapter = new NLSAPIAdapter( context, serverName );
            // Marks the adapter as fresh so it is written to the session only after the ping
            // proves it works.
            newServer = true;
            api = adapter;
        }

        try
        {
            // Verify that the server that the NLSAPI is connected to responds.
            int result = ((NLSAPIAdapter) api).ping( 100 );
            if ( result == 100 )
            {
                // If the NLSAPI was newly created then store the new
                // reference.  The ping echoes 100 back if the server responds.
                if ( newServer && adapter != null )
                {
                    // The stored server name comes from the adapter rather than the caller. It is
                    // therefore set even when the caller passed null.
                    table.put( "NLSAPI", adapter );
                    this.serverName = adapter.getCurrentNCPServer();
                    table.put( "NLSAPI-Server", this.serverName );
                    api = adapter;
                }
                else
                {
                    // If the api already existed then just make sure that we
                    // have a valid serverName
                    this.serverName = (String) table.get( "NLSAPI-Server" );
                }
            }
            else
            {
                // A named server that does not echo the ping builds a localized
                // "Unabletofindserver" message with the server name as argument {0}.
                if ( serverName != null )
                {
                    Object messArgs[]= new Object[1];
                    messArgs[0]= serverName;

                    String format = NLSResources.getResourceString( context, "Unabletofindserver" );
                    MessageFormat message = new MessageFormat( format );
                    String errMessage = message.format( messArgs );
                    throw new NLSAPIAdapterException(errMessage);
                }
                // The session entries are left in place here; only this task's references are
                // cleared.
                api = null;
                this.serverName = null;
            }
        }
        catch( Exception ex )
        {
            // Any failure leaves the task without a usable NLSAPI.
            api = null;
            this.serverName = null;
            // The named server's error thrown above reaches the caller; any other failure ends in
            // a null return.
            if ( ex instanceof NLSAPIAdapterException )
                throw (NLSAPIAdapterException) ex;
        }
        return api;
    }

    /**
     * Returns the name of the NCP server that is currently referenced by
     * the NLSAPI.
     *
     * @return a String containing the name of the NCP server that is being
     *         referenced by the NLSAPI.
     */
    public String getCurrentNCPServer()
    {
        return serverName;
    }

    /**
     * A method used by subclasses to reset the NLSAPI and NCP server.
     */
    public void resetNLSAPI( TaskContext context, NLSAPI newApi, String NCPServer )
    {
        // Keeps the fields and the session cache in step. Null arguments remove the keys because
        // Hashtable rejects null values.
        api = newApi;
        serverName = NCPServer;
        Hashtable table = context.getSessionCache();
        if ( newApi == null )
            table.remove( "NLSAPI" );
        else
            table.put( "NLSAPI", newApi );

        if ( NCPServer == null )
            table.remove( "NLSAPI-Server" );
        else
            table.put( "NLSAPI-Server", NCPServer );
    }

    /**
     * This method returns a handle to the NDSNamespace associated
     * with this context.
     *
     * <p>The tree object entry is obtained from the authentication broker of
     * the TaskContext under the NDSNamespace key, and its namespace is
     * returned as an NDSNamespace.</p>
     *
     * @param context the TaskContext containing the NDSNamespace APIObject.
     */
    public NDSNamespace getNDSNamespace( TaskContext context )
    {
        AuthenticationBroker broker = context.getAuthenticationBroker();
        // Assumes the broker holds an ObjectEntry under "NDSNamespace"; the cast and getNamespace
        // are not guarded.
        ObjectEntry treeOE = (ObjectEntry) broker.getAPIObject( "NDSNamespace" );
        return (NDSNamespace)treeOE.getNamespace();
    }

    /**
     * This method determines if the NCP server agent on the specified server
     * supports the Metering API.
     *
     * @param context the task context.
     * @param resultStrings Strings required for MergeOut.
     * @return a boolean value indicating if metering is supported on the target server.
     */
    protected boolean isMeteringSupported( TaskContext context, Properties resultStrings )
    {
        try
        {
            // This replaces the task's cached API. An exception is treated the same as an
            // unreachable server.
            api = getNLSAPI(context);
        }
        catch(NLSAPIException e)
        {
            api = null;
        }

        if ( api == null )
        {
            // The "merge" request parameter selects the page shown for the missing capability.
            context.getHttpServletRequest().setParameter( "merge", "nls.nometersupport" );
            return false;
        }

        if ( api.isMeteringSupported() == false )
        {
            String NCPServer = getCurrentNCPServer();
            // Set to an empty string first so the property always exists for the page, even
            // without a known server name.
            resultStrings.setProperty( "currentNCPServer", "" );
            if ( NCPServer != null )
                resultStrings.setProperty( "currentNCPServer", NCPServer );
            context.getHttpServletRequest().setParameter( "merge", "nls.nometersupport" );
            return false;
        }

        return true;
    }

    /**
     * This method determines if the NCP server agent on the specified server
     * supports the Licensing API.
     *
     * @param context the task context.
     * @param resultStrings Strings required for MergeOut.
     * @return a boolean value indicating if licensing is supported on the target server.
     */
    protected boolean isLicensingSupported( TaskContext context, Properties resultStrings )
    {
        try
        {
            // Only reachability is checked here; no per-feature query is made, unlike the metering
            // check.
            api = getNLSAPI(context);
        }
        catch(NLSAPIException e)
        {
            api = null;
        }

        if ( api == null )
        {
            context.getHttpServletRequest().setParameter( "merge", "nls.nolicensingsupport" );
            return false;
        }

        return true;
    }

    /**
     * This method sets the error message into the task context properly localized.
     *
     * @param ex a NLSAPI exception that is to be rendered.
     * @param context the task context that the exception is being set into.
     */
    protected void setNLSErrorMessage( Exception ex, TaskContext context )
    {
        String title = NLSResources.getResourceString( context, "NLSError" );
        // Uses the exception's localized message as the body under a localized NLS title.
        setErrorMessage( title, ex, context );
    }

    /**
     * This method sets the error message into the task context properly localized.
     *
     * @param ex a NLSAPI exception that is to be rendered.
     * @param context the task context that the exception is being set into.
     */
    protected void setMeterErrorMessage( Exception ex, TaskContext context )
    {
        // The title comes from the MeterResources bundle rather than NLSResources.
        String title = eMFrameUtils.getLocalizedString( "MeterResources", "MeteringError", context );
        setErrorMessage( title, ex, context );
    }

    /**
     * This method sets the error message into the task context.
     *
     * @param title the title of the error message.
     * @param ex a NLSAPI exception that is to be rendered.
     * @param context the task context that the exception is being set into.
     */
    protected void setErrorMessage( String title, Exception ex, TaskContext context )
    {
        String body = ex.getLocalizedMessage();
        eMFrameUtils.setMessage( "error", title, body, context );
    }

}
