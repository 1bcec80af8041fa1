/*
 * Drives the licensing tasks and property pages through ConsoleRunner over a seed tree loaded anew
 * for each test, and checks the printed output by substring. A task line without Task.NextState
 * opens a new instance and later Task.NextState lines reach it, so the order of run calls is part
 * of each test. Certificate files are written to a temporary folder and passed as licenseFile and
 * licenseFile.tempFile parameters. exists() checks the effect in the namespace directly. The
 * pages' static adapter is cleared around every test so each starts as a new console process.
 */
package com.novell.services.licensing.snapins.imanage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.emframe.dev.eMFrameUtils;

import examples.ConsoleRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licensing jobs, run as the console runner runs them over a fresh seed tree. */
public class LicensingJobsTest
{
    /**
     * The names contain literal '+' characters; CERT lies inside CONTAINER.
     */
    static final String CERT = "OFF500-0001.Acme+Office+500.Sales.Acme", CONTAINER = "Acme+Office+500.Sales.Acme";
    /**
     * In QCONTAINER the '+' is percent-encoded because the query string is URL-decoded, where a
     * bare '+' would turn into a space. The I, M and R prefixes end in "Task.NextState=", so the
     * caller appends the state name. DEL already names its state and ends with '&'.
     */
    static final String QCONTAINER = "Acme%2BOffice%2B500.Sales.Acme", I = "InstallLicenseTask Task.NextState=";
    static final String DEL = "DeleteLicenseTask Task.NextState=doDeleteLicense&", M = "MoveLicenseTask Task.NextState=";
    static final String R = "SerialNumberReportTask Task.NextState=";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    NDSNamespace ns;
    ConsoleRunner runner;

    @Before
    public void start() throws Exception
    {
        // Also cleared before each test, so the first test starts without an adapter whatever ran
        // earlier in the JVM.
        forgetPageAdapter();
        ns = NDSNamespace.load("seed-tree.txt");
        runner = new ConsoleRunner(ns);
    }

    /** The pages keep one adapter (with its tree) in a static field; a new console process starts without one. */
    @After
    public void forgetPageAdapter() throws Exception
    {
        // set(null, null) works because api is static; it drops the adapter together with the tree
        // it was bound to.
        Field api = NLSPropertyBookPage.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, null);
    }

    String run(String line) throws Exception
    {
        return runner.run(line);
    }

    String file(String name, String text) throws Exception
    {
        File f = tmp.newFile(name);
        // "NLS CERTIFICATE" is prepended unless the text already starts with "NLS", so tags()
        // bodies become certificate files while envelope text keeps its own header.
        Files.write(f.toPath(), ((text.startsWith("NLS") ? "" : "NLS CERTIFICATE\n") + text).getBytes("UTF-8"));
        return "licenseFile=" + name + "&licenseFile.tempFile=" + f.getPath();
    }

    String tags(String product, String id, String more)
    {
        // Each tag is a numbered key=value line. The tests expect an install named
        // <id>.<2>+<product>+<4>, so tags("Print","PR-1",...) installs as PR-1.Acme+Print+100.
        // more is appended last and supplies its own newlines.
        return "2=Acme\n3=" + product + "\n4=100\n9=" + id + "\n6=5\n" + more;
    }

    String text(String key)
    {
        // Looks the key up in NLSResources through the runner's context, so the expectations
        // follow that context's locale.
        return eMFrameUtils.getLocalizedString("NLSResources", key, runner.getContext());
    }

    boolean exists(String name)
    {
        // Any exception from getObjectEntry counts as a missing object.
        try
        {
            ns.getObjectEntry(name);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    public void installCertificateAndEnvelope() throws Exception
    {
        run("InstallLicenseTask ");
        String info = run(I + "GetLicenseInfo&" + file("print.txt", tags("Print", "PR-1", "49=1\n")));
        assertTrue(info.contains("merge=nls.installInfo"));
        assertTrue(run(I + "getPolicyData").contains("policyData.count=6"));
        // The final step takes the location and server assignment; on success the new object is
        // listed in an <LI> item.
        String done = run(I + "getInstallCertificateInfo&installLocation=Eng.Acme&serverAssignment=SRV2.Eng.Acme");
        assertTrue(done.contains("<LI>PR-1.Acme+Print+100"));
        // Showing the assignment page on the installed object confirms that the assignment was
        // stored.
        assertTrue(run("NLSSetServerAssignmentPage show PR-1.Acme+Print+100.Eng.Acme").contains("serverAssignment=SRV2.Eng.Acme"));

        String envelope = file("env.txt", "NLS ENVELOPE\ndescription=Two\n[certificate Mail]\n" + tags("Mail", "ML-1", "49=0\n")
            + "[certificate Fax]\n" + tags("Fax", "FX-1", "49=0\n"));
        // A new task instance here keeps the certificate install's state from reaching the
        // envelope install.
        run("InstallLicenseTask ");
        // The envelope's certificates are offered as numbered options, 0 for the first section and
        // 1 for Fax. licensesChosen=0 and 1 below picks both.
        assertTrue(run(I + "getCertList&" + envelope).contains("<option value=1> Fax"));
        assertTrue(run(I + "GetLicenseInfo&" + envelope).contains("merge=nls.selectFromEnvelope"));
        run(I + "getInstallEnvelopeInfo&licensesChosen=0&licensesChosen=1");
        done = run(I + "getInstallEnvelopeInfo&installLocation=Sales.Acme&serverAssignment=SRV1.Acme");
        assertTrue(done.contains("merge=nls.installedFromEnvelope") && done.contains("Mail-ML-1") && done.contains("Fax-FX-1"));
        assertTrue(exists("FX-1.Acme+Fax+100.Sales.Acme"));
    }

    @Test
    public void installRefusals() throws Exception
    {
        run("InstallLicenseTask ");
        // A file holding a single tag is refused. The output joins the localized title and the
        // nlsErrors text for that code.
        String out = run(I + "GetLicenseInfo&" + file("bad.txt", "2=Acme\n"));
        assertTrue(out.contains(text("Installationfailed") + ": "
            + eMFrameUtils.getLocalizedString("nlsErrors", "c000400d", runner.getContext())));
        // going back after the invalid file, the next file is read anew and installed
        run(I + "GetLicenseFile");
        run(I + "GetLicenseInfo&" + file("good.txt", tags("Fax", "FX-2", "49=0\n")));
        assertTrue(run(I + "getInstallCertificateInfo&installLocation=Sales.Acme").contains("<LI>FX-2.Acme+Fax+100"));
        // Each pair is an extra tag set and the error code expected in the output; every round
        // opens a new task.
        String[][] refused = { { "7=2000-01-01\n", "(c0004006," }, { "61=1\n35=KEY\n", "(c0004007," } };
        for (int i = 0; i < refused.length; i++)
        {
            run("InstallLicenseTask ");
            run(I + "GetLicenseInfo&" + file("r" + i, tags("Old", "OLD-" + i, "49=0\n" + refused[i][0])));
            out = run(I + "getInstallCertificateInfo&installLocation=Eng.Acme");
            assertTrue(out.contains(refused[i][1]));
        }
        run("InstallLicenseTask ");
        run(I + "GetLicenseInfo&" + file("p.txt", tags("Print", "PR-2", "49=1\n")));
        out = run(I + "getInstallCertificateInfo&installLocation=Nowhere.Acme");
        // The invalid location comes back as locationError, and the same task then takes the retry
        // on the next line.
        assertTrue(out.contains("locationError=" + text("Notavalidlocation")));
        // a server assignment the service refuses undoes the install below the top of the tree
        out = run(I + "getInstallCertificateInfo&installLocation=Eng.Acme&serverAssignment=asmith.Eng.Acme");
        assertTrue(out.contains(text("Serverassignmenterror")) && out.contains("(c0004009,"));
        // The refused assignment leaves no certificate behind.
        assertFalse(exists("PR-2.Acme+Print+100.Eng.Acme"));
    }

    @Test
    public void deleteCertificateAndContainer() throws Exception
    {
        String out = run(DEL + "LicenseObjectName=OFF500-0002.Acme%2BOffice%2B500.Sales.Acme");
        // A single certificate's delete lists its full name, with the tree name and a trailing
        // dot.
        assertTrue(out.contains("<LI> OFF500-0002." + CONTAINER + ".ACME_TREE."));
        out = run(DEL + "LicenseObjectName=" + QCONTAINER);
        // Without the confirmation flag, a container delete only asks: it merges confirmDelete and
        // lists the certificates inside.
        assertTrue(out.contains("merge=nls.confirmDelete") && out.contains("<LI> " + CERT));
        run(DEL + "DeleteLicenseContainerConfirmed=true&LicenseObjectName=" + QCONTAINER);
        assertFalse(exists(CONTAINER) || exists(CERT));
    }

    @Test
    public void moveCertificates() throws Exception
    {
        String out = run(M + "moveTo&licenseObjectName=OFF500-0002.Acme%2BOffice%2B500.Sales.Acme");
        // Naming a certificate makes the task use its container as licenseObjectName and preselect
        // the certificate's id.
        assertTrue(out.contains("licenseObjectName=" + CONTAINER) && out.contains("licensesChosen.0=OFF500-0002"));
        run(M + "move&licensesChosen=OFF500-0002&newLocation=Eng.Acme&licenseObjectName=" + QCONTAINER);
        assertTrue(exists("OFF500-0002.Acme+Office+500.Eng.Acme"));
        // After the first move, only OFF500-0001 is left to offer.
        assertTrue(run(M + "moveTo&licenseObjectName=" + QCONTAINER).contains("value ='OFF500-0001'"));
        run(M + "moveTo&licensesChosen=OFF500-0001&licenseObjectName=" + QCONTAINER);
        out = run(M + "move&licensesChosen=OFF500-0001&newLocation=Eng.Acme&licenseObjectName=" + QCONTAINER);
        assertTrue(out.contains("certsMovedSuccessList") && !out.contains("certsMovedFailureList"));
        // Moving the last certificate also removes the emptied container.
        assertTrue(exists("OFF500-0001.Acme+Office+500.Eng.Acme") && !exists(CONTAINER));
    }

    @Test
    public void serialNumberReport() throws Exception
    {
        run(R + "getReport&Scope=Acme&includeUnits=true");
        // With includeUnits the rows gain installed, used and available counts; rows end in CRLF.
        // downloadReport writes the CSV through the task's response.
        assertTrue(run(R + "downloadReport").contains("\nOFF500-0001,Office,500,Sales.Acme,10,2,8\r\n"));
        run(R + "getReport&Scope=Sales.Acme");
        String out = run(R + "downloadReport");
        // The filename reaches the output as a response header; without includeUnits a row has
        // four columns.
        assertTrue(out.contains("header Content-disposition: file; filename=SerialNumbers.csv") && out.contains("\nOFF500-0002,Office,500,Sales.Acme\r\n"));
    }

    @Test
    public void pages() throws Exception
    {
        String out = run("NLSCertificateInfoPage show " + CERT);
        // From the seed tree: 10 installed minus 2 used leaves 8 available.
        assertTrue(out.contains("installedUnits=10\n") && out.contains("usedUnits=2\n") && out.contains("availableUnits=8\n"));
        out = run("NLSContainerInfoPage show " + CONTAINER);
        assertTrue(out.contains("installedUnits=15\n") && out.contains("usedUnits=3\n") && out.contains("peakUnitsUsed=3\n"));
        assertTrue(run("NLSPolicyInfoPage show " + CERT).contains("policyData.count=6"));

        assertTrue(run("NLSGetUsersPage show " + CERT).contains("name='cb_1'></td>\n<td><div style='font-size: xx-small'>jdoe.Sales.Acme"));
        // save marks checkbox 1 for deletion. apply then runs on the same page instance, since
        // only show starts a new one.
        run("NLSGetUsersPage save " + CERT + " pageState=DELETE&cb_1=true");
        run("NLSGetUsersPage apply " + CERT);
        out = run("NLSGetUsersPage show " + CERT);
        assertTrue(out.contains("asmith.Eng.Acme") && !out.contains("jdoe"));

        String page = "NLSSetServerAssignmentPage ";
        // The seed certificate starts with an empty server assignment.
        assertTrue(run(page + "show " + CERT).contains("serverAssignment=\n"));
        run(page + "save " + CERT + " serverAssignment=SRV3.Sales.Acme");
        run(page + "apply " + CERT);
        assertTrue(run(page + "show " + CERT).contains("serverAssignment=SRV3.Sales.Acme"));

        assertTrue(run("NLSLSPInfoPage show LSP_SRV1.Acme").contains("searchToTreeRoot=checked"));
        // searchMethod=1 changes the shown search setting from tree root to partition root.
        run("NLSLSPInfoPage apply LSP_SRV1.Acme searchMethod=1");
        out = run("NLSLSPInfoPage show LSP_SRV1.Acme");
        assertTrue(out.contains("hostServer=SRV1.Acme") && out.contains("searchToPartitionRoot=checked"));
    }

    @Test
    public void objectsThatAreNoLicenceOrDoNotExist() throws Exception
    {
        // An existing object that is not a licensing object is reported with the InvalidNLSObject
        // text.
        assertTrue(run(DEL + "LicenseObjectName=jdoe.Sales.Acme").contains(text("InvalidNLSObject")));
        String out = run(M + "move&licensesChosen=OFF500-0001&newLocation=Nowhere.Acme&licenseObjectName=" + QCONTAINER);
        // A move to a missing location reports InvalidDSObject and leaves the certificate where it
        // was.
        assertTrue(out.contains(text("InvalidDSObject")) && exists(CERT));
        run("NLSSetServerAssignmentPage show " + CERT);
        run("NLSSetServerAssignmentPage save " + CERT + " serverAssignment=NOSRV.Acme");
        assertTrue(run("NLSSetServerAssignmentPage apply " + CERT).contains(text("Invalidservernameforassignment")));
    }
}
