// Stand-in for the web console's response object (no registry serves the console framework): an
// HttpServletResponse keeping the status, the headers and the body a task writes. Members no caller
// uses throw UnsupportedOperationException.
package com.novell.emframe.dev;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ConsoleResponse extends HttpServletResponseWrapper
{
    private int status = SC_OK;
    private final Map headers = new LinkedHashMap();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public ConsoleResponse()
    {
        super( (HttpServletResponse) Proxy.newProxyInstance( HttpServletResponse.class.getClassLoader(),
            new Class[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
                throw new UnsupportedOperationException( method.getName() );
            } ) );
    }

    /**
     * Nothing here ever commits the response, so the status and headers can still be changed after
     * body bytes are written, whereas a servlet container ignores such changes once the response
     * is committed.
     */
    public void setStatus( int sc ) { status = sc; }

    public int getStatus() { return status; }

    public void setContentType( String type ) { setHeader( "Content-Type", type ); }

    public void setHeader( String name, String value ) { headers.put( name, value ); }

    /** A repeated header keeps its values comma-separated, as HTTP combines them. */
    public void addHeader( String name, String value )
    {
        String old = (String) headers.get( name );
        headers.put( name, old == null ? value : old + ", " + value );
    }

    public void setDateHeader( String name, long date )
    {
        SimpleDateFormat f = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
        f.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        setHeader( name, f.format( new Date( date ) ) );
    }

    /** The headers in the order first set: name -> value. */
    public Map getHeaders() { return headers; }

    /**
     * Each call gives a new stream, but all of them write into the one body buffer; flush and
     * close do nothing here, while in a servlet container flushing commits the response.
     */
    public ServletOutputStream getOutputStream()
    {
        return new ServletOutputStream()
        {
            public void write( int b ) { body.write( b ); }

            public boolean isReady() { return true; }

            public void setWriteListener( WriteListener listener ) { throw new UnsupportedOperationException(); }
        };
    }

    /** The body written so far, read as UTF-8. */
    public String getBodyText() { return new String( body.toByteArray(), StandardCharsets.UTF_8 ); }
}
