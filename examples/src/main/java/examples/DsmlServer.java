// Example host of the DSML SOAP binding: starts embedded Jetty on 127.0.0.1 at the port given
// (8080 when none) and mounts Dsml_ServiceTieSkeleton at /dsml with a minimal Dsml target that answers
// each batchRequest with a batchResponse naming every request it received (no directory behind it).
// Serves until stopped (Ctrl-C).
package examples;

import com.novell.services.dsml.dom.Dsml;
import com.novell.services.dsml.dom.Dsml_ServiceTieSkeleton;
import java.net.InetSocketAddress;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DsmlServer {

    /** Answers a batchResponse with one <xxxResponse requestID="..."> per request child. */
    static class NamingDsml implements Dsml {
        /**
         * Only element children are answered, so whitespace and comment nodes between requests are
         * skipped. Each reply name swaps every "Request" in the local name for "Response":
         * addRequest becomes addResponse.
         */
        public Element batchRequest(Element batch) {
            Element out = answer(batch, "batchResponse");
            for (Node n = batch.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    out.appendChild(answer((Element) n, n.getLocalName().replace("Request", "Response")));
            }
            return out;
        }

        private static Element answer(Element req, String name) {
            // Replies are created in the request's document and namespace, so they match the
            // batch's namespace. They are returned unattached for the skeleton to place.
            Element e = req.getOwnerDocument().createElementNS(req.getNamespaceURI(), name);
            // requestID is copied only when the request has one; otherwise the reply carries none.
            if (req.hasAttribute("requestID"))
                e.setAttribute("requestID", req.getAttribute("requestID"));
            return e;
        }
    }

    /** Starts the server; port 0 takes a free one. */
    public static Server start(int port) throws Exception {
        Dsml_ServiceTieSkeleton skeleton = new Dsml_ServiceTieSkeleton() { };
        skeleton.setTarget(new NamingDsml());
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(skeleton), "/dsml");
        // Binds only to the loopback address; with port 0 the OS picks a free port, which port()
        // reads back.
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        // Casts the first connector, which is the ServerConnector made from the InetSocketAddress
        // constructor; getLocalPort gives the port actually bound.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("DSML SOAP service at http://127.0.0.1:" + port(server) + "/dsml");
        // Blocks the main thread until the server stops.
        server.join();
    }
}
