// Stand-in for the web console's request object (no registry serves the console framework): an
// HttpServletRequest holding the parameters of the current request, which a task may change with
// setParameter. Members no caller uses throw UnsupportedOperationException.
package com.novell.emframe.dev;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ConsoleRequest extends HttpServletRequestWrapper
{
    private final TaskContext context;
    /** name -> Vector of String values */
    private final Hashtable params = new Hashtable();

    ConsoleRequest( TaskContext context )
    {
        super( (HttpServletRequest) Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, ( proxy, method, args ) -> {
                throw new UnsupportedOperationException( method.getName() );
            } ) );
        this.context = context;
    }

    /**
     * Starts the next request: clears every parameter and the message, then takes the parameters of
     * the URL-encoded query string (a repeated name gives several values).
     */
    public void newRequest( String queryString ) throws UnsupportedEncodingException
    {
        params.clear();
        context.setMessage( null, null, null );
        for ( StringTokenizer st = new StringTokenizer( queryString, "&" ); st.hasMoreTokens(); )
        {
            String pair = st.nextToken();
            int eq = pair.indexOf( '=' );
            String name = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), "UTF-8" );
            Vector values = (Vector) params.get( name );
            if ( values == null )
                params.put( name, values = new Vector() );
            values.add( eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" ) );
        }
    }

    /** Replaces every value of the parameter with this one. */
    public void setParameter( String name, String value )
    {
        Vector values = new Vector();
        values.add( value );
        params.put( name, values );
    }

    public String getParameter( String name )
    {
        Vector values = (Vector) params.get( name );
        return values == null ? null : (String) values.get( 0 );
    }

    public String[] getParameterValues( String name )
    {
        Vector values = (Vector) params.get( name );
        return values == null ? null : (String[]) values.toArray( new String[values.size()] );
    }

    /** No body is posted: uploads come as "<field>.tempFile" parameters. */
    public String getContentType() { return null; }

    /** The console is served at the root of the server. */
    public String getContextPath() { return ""; }
}
