/*
 * Starts the example DSML host once on a free port for the whole class, posts SOAP envelopes to it
 * over HTTP and checks the parsed reply. post records the HTTP status in a field that
 * assertAnswered and fault then check, so each must follow the post whose reply it is given. The
 * tests cover a quoted and an unquoted SOAPAction, a body the skeleton cannot dispatch, and a
 * target that throws. The last one swaps the skeleton's target on the shared server and puts it
 * back afterwards.
 */
package com.novell.services.dsml.dom;

import static org.junit.Assert.assertEquals;

import com.syrorio.jbroker.web.portable.TieSkeleton;
import examples.DsmlServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** DSML batchRequest over SOAP, through the example host's Jetty server. */
public class DsmlSoapTest {

    /**
     * Used both as the request namespace and to find reply elements with getElementsByTagNameNS.
     */
    static final String DSML = "urn:oasis:names:tc:DSML:2:0:core";
    /**
     * Two requests with IDs 1 and 2; the naming target answers them as addResponse and
     * searchResponse carrying the same IDs.
     */
    static final String BATCH = "<batchRequest xmlns='" + DSML + "'>"
            + "<addRequest requestID='1' dn='cn=a,o=acme'/><searchRequest requestID='2' dn='o=acme'/>"
            + "</batchRequest>";

    static Server server;
    int status;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes a free port; post reads the actual one through DsmlServer.port.
        server = DsmlServer.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** POSTs a SOAP envelope around body; returns the reply document and keeps the status. */
    Document post(String action, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + DsmlServer.port(server) + "/dsml").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (action != null)
            c.setRequestProperty("SOAPAction", action);
        OutputStream out = c.getOutputStream();
        out.write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes("UTF-8"));
        out.close();
        status = c.getResponseCode();
        // The content type is checked on success and fault replies alike. Spaces are removed and
        // case lowered first, so "text/xml; charset=UTF-8" also passes.
        assertEquals("text/xml;charset=utf-8", c.getContentType().replace(" ", "").toLowerCase());
        // On a non-200 status HttpURLConnection.getInputStream throws, so fault replies are read
        // from the error stream.
        InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to match the DSML elements.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(in);
    }

    void assertAnswered(Document reply) {
        assertEquals(200, status);
        assertEquals(1, reply.getElementsByTagNameNS(DSML, "batchResponse").getLength());
        assertEquals("1", ((org.w3c.dom.Element) reply.getElementsByTagNameNS(DSML, "addResponse").item(0)).getAttribute("requestID"));
        assertEquals("2", ((org.w3c.dom.Element) reply.getElementsByTagNameNS(DSML, "searchResponse").item(0)).getAttribute("requestID"));
    }

    String fault(Document reply) {
        assertEquals(500, status);
        // faultstring is looked up by its unqualified name, with no namespace.
        return reply.getElementsByTagName("faultstring").item(0).getTextContent();
    }

    @Test
    public void batchRequestGetsBatchResponse() throws Exception {
        assertAnswered(post("\"#batchRequest\"", BATCH));
    }

    @Test
    public void dispatch() throws Exception {
        // The unquoted SOAPAction also dispatches. With no SOAPAction and an unknown body element,
        // the reply is a 500 fault with this text.
        assertAnswered(post("#batchRequest", BATCH));
        assertEquals("unable to dispatch SOAP request", fault(post(null, "<unknown xmlns='" + DSML + "'/>")));
    }

    @Test
    public void targetFailureBecomesFault() throws Exception {
        // Reaches the running skeleton as the first servlet of the context's servlet handler.
        TieSkeleton tie = (TieSkeleton) ((ServletContextHandler) server.getHandler()).getServletHandler().getServlets()[0].getServlet();
        java.rmi.Remote target = tie.getTarget();
        tie.setTarget(new Dsml() {
            public org.w3c.dom.Element batchRequest(org.w3c.dom.Element e) throws java.rmi.RemoteException {
                throw new java.rmi.RemoteException("directory unreachable");
            }
        });
        try {
            assertEquals("directory unreachable", fault(post("\"#batchRequest\"", BATCH)));
        } finally {
            // Restored in finally so later tests on the shared server get the naming target even
            // when the assertion fails.
            tie.setTarget(target);
        }
    }
}
