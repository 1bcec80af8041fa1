// Stand-in for the web console's property-page error (no registry serves the console framework):
// the host shows its header and message instead of the page.
package com.novell.emframe.dev;

public class PageException extends Exception
{
    private final String header;

    public PageException( String header, String message )
    {
        super( message );
        this.header = header;
    }

    public String getHeader() { return header; }
}
