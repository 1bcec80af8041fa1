/*
 * Builds one-server trees from inline text, so each test chooses the server's NCP extensions. It
 * then compares ConsoleRunner's complete output for tasks and a page when licensing or metering
 * support is missing. It also checks messages that the adapter exceptions build from resource
 * bundles through a TaskContext.
 */
package com.novell.services.licensing.snapins.imanage;

import static org.junit.Assert.assertEquals;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.emframe.dev.TaskContext;
import com.novell.services.licensing.snapins.imanage.adapter.LRUPException;
import com.novell.services.licensing.snapins.imanage.adapter.NLSAPIAdapterException;
import examples.ConsoleRunner;
import java.io.StringReader;
import org.junit.Test;

/** The "not supported" paths, and the error texts read from the bundles. */
public class NotSupportedTest
{
    /** A one-server tree; the server has the NCP extensions listed (none when ""). */
    private static ConsoleRunner runner( String extensions )
    {
        // Each record is pipe-separated: the tree name, the identity, then objects given as class,
        // name and optional attributes.
        return new ConsoleRunner( NDSNamespace.load( new StringReader( "tree|T\nidentity|admin.O\n"
            + "object|Organization|O\nobject|User|admin.O\nobject|NCP Server|SRV.O|extensions=" + extensions + "\n" ) ) );
    }

    @Test
    public void noLicensingExtension() throws Exception
    {
        ConsoleRunner r = runner( "" );
        // Exact equality proves these lines produce only the return value and the merge, with no
        // message or other results.
        assertEquals( "return=true\nmerge=nls.nolicensingsupport\n", r.run( "InstallLicenseTask " ) );
        assertEquals( "return=true\nmerge=nls.nometersupport\n", r.run( "ViewDetailsTask " ) );
        // A page without licensing support reports its template and a single isPropertyBookPage
        // result.
        assertEquals( "return=ok\nm_template=nls.nolicensingsupport\nisPropertyBookPage=true\n",
            r.run( "NLSCertificateInfoPage show SRV.O" ) );
    }

    @Test
    public void licensingWithoutMetering() throws Exception
    {
        // With the licensing extension but no metering, the task merges the no-metering template
        // and names the server by its first name part.
        assertEquals( "return=true\nmerge=nls.nometersupport\ncurrentNCPServer=SRV\n",
            runner( "NLSAPI Java Remote Adapter v1.02" ).run( "ConfigureServiceTask " ) );
    }

    @Test
    public void errorTextsFromBundles()
    {
        TaskContext c = runner( "" ).getContext();
        assertEquals( "Metering error: The start date is not valid.", new LRUPException( 5, c ).getMessage() );
        // A code with no bundle text falls back to the bare number.
        assertEquals( "Metering error: 99", new LRUPException( 99, c ).getMessage() );
        assertEquals( "The license object was not found.", new NLSAPIAdapterException( c, 0xC0004003 ).getMessage() );
        // The unknown code appears in hex without a prefix, so 0x12345 prints as 12345, followed
        // by the server name in parentheses.
        assertEquals( "Licensing error 12345 (12345, server = SRV.O)",
            new NLSAPIAdapterException( c, 0x12345, "SRV.O" ).getMessage() );
    }
}
