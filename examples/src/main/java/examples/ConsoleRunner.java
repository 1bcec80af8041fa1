// Example host of the licensing plug-in: does the web console's part from the command
// line. It keeps one session (TaskContext) over the seed tree (stubs/src/main/resources/seed-tree.txt)
// and reads requests from standard input, one a line (blank lines and '#' lines are skipped):
//   <TaskClass> <query string>
//   <PageClass> show|save|apply <object name> <query string>
// Class names are simple names in com.novell.services.licensing.snapins.imanage; the query string is
// URL-encoded; the object name is unrooted (Sales.Acme) or full. A task line without Task.NextState,
// and a page's show, start a new instance of the class, as opening it from the console does; later
// lines go to that instance. For each line it prints the return value (or the PageException), the
// merge parameter, the message set, the page's m_template, every result string sorted by key, and
// what the task wrote to its response (status, headers, body).
package examples;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.emframe.dev.ConsoleRequest;
import com.novell.emframe.dev.ConsoleResponse;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Holds one TaskContext for the whole session and at most one live task or page object per class.
 * Each run call loads the line's query into the context's request, runs the object and turns what
 * it produced into text.
 */
public class ConsoleRunner {
    /**
     * The trailing dot lets a simple class name from the line be appended directly.
     */
    private static final String PACKAGE = "com.novell.services.licensing.snapins.imanage.";

    private final NDSNamespace ns;
    private final TaskContext context;
    /** class -> its open task or page */
    private final Map open = new HashMap();

    public ConsoleRunner(NDSNamespace ns) {
        this.ns = ns;
        // The same context serves every line, so message state and any request data it keeps carry
        // from one line to the next.
        context = new TaskContext(ns);
    }

    public TaskContext getContext() {
        return context;
    }

    /** Runs one request line and returns what it prints for it. */
    public String run(String line) throws Exception {
        // The line is trimmed before a split with limit 2, so the query string stays whole in
        // words[1]. For example "InstallLicenseTask " gives one word and an empty query.
        String[] words = line.trim().split("\\s+", 2);
        // An unknown class name throws ClassNotFoundException out of run; main prints it as an
        // error line.
        Class type = Class.forName(PACKAGE + words[0]);
        String rest = words.length > 1 ? words[1] : "";
        // newRequest must load this line's query before Task.NextState is read below; otherwise
        // the check would see the previous line's parameters.
        ConsoleRequest req = context.getHttpServletRequest();
        Properties results = new Properties();
        StringBuilder out = new StringBuilder();
        ConsoleResponse res = new ConsoleResponse();
        String template = null;
        // Any class that is not a Task is taken as a page, so the cast at the page branch fails
        // for other types.
        if (Task.class.isAssignableFrom(type)) {
            req.newRequest(rest);
            // A fresh task is made only when the query lacks Task.NextState. "InstallLicenseTask
            // Task.NextState=GetLicenseInfo" reuses the stored instance, or makes one if none
            // exists yet.
            Task task = (Task) instance(type, req.getParameter("Task.NextState") == null);
            // The response is attached before execute, so status, headers and body written by the
            // task land in res and are printed below.
            task.setResponse(res);
            out.append("return=").append(task.execute(context, results)).append('\n');
        } else {
            // Limit 3 splits into verb, object name and query. "show A.B x=1" gives
            // ["show","A.B","x=1"], and a missing query leaves only two entries.
            String[] p = rest.split("\\s+", 3);
            if (p.length < 2 || !Arrays.asList("show", "save", "apply").contains(p[0]))
                throw new IllegalArgumentException("usage: <PageClass> show|save|apply <object name> <query string>");
            req.newRequest(p.length > 2 ? p[2] : "");
            // Only show replaces the page. Save and apply reach the instance from the last show,
            // with whatever state it kept.
            DirPropertyBookPage page = (DirPropertyBookPage) instance(type, p[0].equals("show"));
            // A name the namespace cannot resolve throws out of run before the page is called.
            page.setObjectEntry(ns.getObjectEntry(p[1]));
            // Only PageException is turned into output; any other exception from the page ends
            // run.
            try {
                if (p[0].equals("show"))
                    page.show(context, results);
                else if (p[0].equals("save"))
                    page.save(context, results);
                else
                    page.apply(context, results);
                out.append("return=ok\n");
            } catch (PageException e) {
                out.append("PageException: ").append(e.getHeader()).append(": ").append(e.getMessage()).append('\n');
            }
            // The template is read even after a PageException, so a page that sets it before
            // failing still reports it.
            template = page.getTemplate();
        }
        // Read back from the request after the run, so this shows either what the code set there
        // or what the query itself supplied.
        if (req.getParameter("merge") != null)
            out.append("merge=").append(req.getParameter("merge")).append('\n');
        // The shared context is checked after every line, so any message it still holds is
        // printed, including one not set by this line.
        if (context.getMessageType() != null)
            out.append("message=").append(context.getMessageType()).append(": ").append(context.getMessageTitle())
                .append(": ").append(context.getMessageBody()).append('\n');
        if (template != null)
            out.append("m_template=").append(template).append('\n');
        // Copying into a TreeMap sorts the keys, so output order does not depend on the Properties
        // hash order.
        for (Iterator it = new TreeMap(results).entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        String body = res.getBodyText();
        // Printed only when something was written; pages never receive res, so page lines never
        // print this block.
        if (!res.getHeaders().isEmpty() || body.length() > 0) {
            out.append("status=").append(res.getStatus()).append('\n');
            for (Iterator it = res.getHeaders().entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                out.append("header ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            // A newline is added only when the body lacks one, so the next output always starts on
            // its own line.
            out.append("body:\n").append(body).append(body.endsWith("\n") ? "" : "\n");
        }
        return out.toString();
    }

    /**
     * Makes an instance with the no-argument constructor when fresh is set or none is stored for
     * the class. Otherwise it returns the stored one, which keeps its state between lines.
     */
    private Object instance(Class type, boolean fresh) throws Exception {
        if (fresh || !open.containsKey(type))
            open.put(type, type.getDeclaredConstructor().newInstance());
        return open.get(type);
    }

    public static void main(String[] args) throws Exception {
        ConsoleRunner runner = new ConsoleRunner(NDSNamespace.load("seed-tree.txt"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            System.out.println("> " + line);
            // A failing line is reported and the loop goes on, so one bad request does not end the
            // session.
            try {
                System.out.print(runner.run(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Flushing after each line makes piped output appear line by line.
            System.out.flush();
        }
    }
}
