/*
 * Runs the metering tasks through ConsoleRunner over a seed tree loaded anew for each test. run()
 * asserts that every expected part occurs in a line's output. State set by one step, such as the
 * choices made by getDetails, is used by the next step on the same task instance, so each test's
 * lines must keep their order. Month parameters count from zero: fromMonth=0 with toMonth=2 spans
 * three months in the CSV heading.
 */
package com.novell.services.licensing.snapins.imanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.admin.ns.nds.NDSNamespace;

import examples.ConsoleRunner;

import org.junit.Before;
import org.junit.Test;

/** The metering jobs, run as the console runner runs them over a fresh seed tree. */
public class MeteringJobsTest
{
    static final String CS = "ConfigureServiceTask Task.NextState=", SV = "ConfigureServerTask Task.NextState=";
    static final String ADV = "AdvancedConfigureServerTask Task.NextState=", VD = "ViewDetailsTask Task.NextState=";
    static final String VA = "ViewAuditDetailsTask Task.NextState=";
    /**
     * DATES spans three months, while MARCH covers only month 2 of the same year.
     */
    static final String DATES = "&fromYear=2025&fromMonth=0&fromDate=1&toYear=2025&toMonth=2&toDate=31";
    /**
     * The '+' signs are percent-encoded so the product name survives URL decoding.
     */
    static final String MAIL = "&productsChosen=Acme%2BMail%2B200";
    static final String MARCH = "&fromYear=2025&fromMonth=2&fromDate=1&toYear=2025&toMonth=2&toDate=31";

    ConsoleRunner runner;

    @Before
    public void start()
    {
        runner = new ConsoleRunner(NDSNamespace.load("seed-tree.txt"));
    }

    /** Asserts that the line's output holds every part and returns it. */
    String run(String line, String... parts) throws Exception
    {
        String out = runner.run(line);
        for (int i = 0; i < parts.length; i++)
            assertTrue(parts[i] + " in\n" + out, out.contains(parts[i]));
        return out;
    }

    @Test
    public void configureService() throws Exception
    {
        // These are the values before any SetConfig; with no master server set, the output says
        // so.
        run(CS + "GetConfig", "configUpdated=false", "enrollMin=30\n", "migrateMin=0\n", "No server");
        // A time choice for enrollment yields day, hour and minute, and an interval choice for
        // migration yields days and hours. advertiseSLP comes back false because the query omits
        // it.
        run(CS + "SetConfig&enrollChoice=time&enrollDayOfWeek=1&enrollHourOfDay=14&enrollMinInHour=45"
            + "&migrateChoice=interval&migrateDays=2&migrateHours=5&defDateRange=6&advertiseSAP=true"
            + "&ipPortIn=3600&ipPortOut=3601&ipxSocketIn=8f00&ipxSocketOut=8f01",
            "configUpdated=true", "enrollTimeSelected=true", "enrollDay=1\n", "enrollHour=14", "enrollMin=45",
            "migrateDays=2", "migrateHours=5", "defDateRange=6", "advertiseSAP=true", "advertiseSLP=false",
            "ipPortIn=3600", "ipPortOut=3601", "ipxSocketIn=8f00", "ipxSocketOut=8f01");
        // Swapping both choices swaps the selected flags. setMaster with serverName makes that
        // server the master; currentNCPServer shows only its first name part.
        run(CS + "SetConfig&enrollChoice=interval&enrollDays=1&enrollHours=12&migrateChoice=time"
            + "&migrateDayOfWeek=3&migrateHourOfDay=2&migrateMinInHour=15&setMaster=on&serverName=SRV2.Eng.Acme",
            "migrationTimeSelected=true", "migrateDay=3", "migrateHour=2", "migrateMin=15", "enrollTimeSelected=false",
            "enrollDays=1", "enrollHours=12", "master server: SRV2.Eng.Acme", "currentNCPServer=SRV2");
        // A server without metering configuration support is refused: the merge changes and
        // configUpdated stays false.
        run(CS + "SetConfig&enrollChoice=interval&migrateChoice=interval&setMaster=on&serverName=SRV3.Sales.Acme",
            "merge=nls.nometerconfigsupport", "badNCPServer=SRV3.Sales.Acme", "configUpdated=false");
    }

    @Test
    public void configureServer() throws Exception
    {
        run(SV + "GetConfig&serverName=SRV2.Eng.Acme", "title=Configure Server - SRV2.Eng.Acme", "advertiseSAP=-1",
            "ipPortIn=3500", "ipxSocketIn=9051");
        // Booleans set here come back as 1 and 0.
        run(SV + "SetConfig&advertiseSAP=true&advertiseSLP=false&ipPortIn=3700&ipPortOut=3701&ipxSocketIn=8f10",
            "advertiseSAP=1", "advertiseSLP=0", "ipPortIn=3700", "ipPortOut=3701", "ipxSocketIn=8f10");
        // ResetConfig restores the values the first GetConfig showed.
        run(SV + "ResetConfig", "return=true", "advertiseSAP=-1", "ipPortIn=3500", "ipxSocketIn=9051");
        run(SV + "GetConfig&serverName=SRV3.Sales.Acme", "merge=nls.nometersupport", "currentNCPServer=SRV3.Sales.Acme");
    }

    @Test
    public void advancedConfigureServer() throws Exception
    {
        // Asked for one server, the task lists both servers that support metering.
        run(ADV + "getServerList&serverName=SRV1.Acme", "serverListLength=2", "serverList.0=SRV1.Acme",
            "serverList.1=SRV2.Eng.Acme");
        run(ADV + "recommendCollector", "recommendedServer=SRV1.Acme", "serverCount=2");
        run(ADV + "collectNow", "commandSent=collection");
        // Before enrollNow the statistics hold no lastEnrollment entry.
        assertFalse(run(ADV + "displayStats", "nextEnrollment=7 days").contains("lastEnrollment"));
        run(ADV + "enrollNow", "commandSent=enroll");
        run(ADV + "displayStats", "lastEnrollment=", "addresslen=2", "addresses.0=IP 10.0.0.1:524", "visibleServers=2",
            "hasOverrides=false", "ipLocalPortOut=3501", "spxLocalSocketOut=9052");
    }

    @Test
    public void viewDetails() throws Exception
    {
        run(VD + "GetProducts", "products.length=3", "products.value.1=Acme Mail 2.00", "merge=nls.viewDetails");
        run(VD + "getDetails&productsChosen=Acme%2BOffice%2B500" + MAIL + DATES + "&reportType=User&servers=all");
        String csv = run(VD + "DownloadDetails", "filename=NovellUsage_User.csv",
            "Product,User,Server,Last Access (2025-01-01 to 2025-03-31)", "Acme Office 5.00,jdoe.Sales.Acme,SRV1.Acme,2025-03-28",
            "Acme Mail 2.00,asmith.Eng.Acme,SRV2.Eng.Acme,2025-03-20", "could not be reached:\r\nSRV3");
        // Records outside the chosen range are left out; the unreachable server is reported in the
        // CSV instead.
        assertFalse(csv.contains("2024-12-19"));
        run(VD + "getDetails&productsChosen=Acme%2BFiles%2B310&reportType=Nodal&servers=select"
            + "&selectedServers=SRV2.Eng.Acme,SRV3.Sales.Acme" + DATES);
        csv = run(VD + "DownloadDetails", "filename=NodalUsage_Node.csv", "Acme Files 3.10,jdoe.Sales.Acme,10.0.0.22,SRV2.Eng.Acme,2025-02-27",
            "Error getting data from SRV3.Sales.Acme:\r\nThe server does not support metering.");
        // Only the selected servers are queried, so the unselected server does not appear.
        assertFalse(csv.contains("SRV1.Acme"));
        // the all-servers download after that failure reports no error, and takes the new dates
        run(VD + "getDetails" + MAIL + "&reportType=User&servers=all" + MARCH);
        csv = run(VD + "DownloadDetails", "filename=NovellUsage_User.csv", "(2025-03-01 to 2025-03-31)",
            "Acme Mail 2.00,asmith.Eng.Acme,SRV2.Eng.Acme,2025-03-20");
        assertFalse(csv.contains("support metering") || csv.contains("2025-01-31"));
        // an end date before the start date is reported once
        run(VD + "getDetails" + MAIL + "&reportType=User&servers=all&fromYear=2025&fromMonth=2&fromDate=1&toYear=2025&toMonth=0&toDate=31");
        csv = run(VD + "DownloadDetails", "The end date is not valid.");
        // Equal first and last positions prove the text occurs exactly once.
        assertEquals(csv.indexOf("not valid"), csv.lastIndexOf("not valid"));
    }

    @Test
    public void viewAuditDetails() throws Exception
    {
        // Opening the task without a state starts a new instance with a default range of 3 months.
        run("ViewAuditDetailsTask", "monthsFromEndDate=3");
        run(VA + "getDetails&reportType=Nodal&servers=select&selectedServers=SRV2.Eng.Acme,SRV3.Sales.Acme" + DATES);
        String csv = run(VA + "DownloadDetails", "Acme+Mail+200,10.0.0.34,SRV2.Eng.Acme,2025-03-20",
            "Error getting data from SRV3.Sales.Acme:\r\nThe server does not support metering.");
        assertFalse(csv.contains("SRV1.Acme"));
        run(VA + "getDetails&reportType=User&servers=all" + MARCH, "return=true");
        csv = run(VA + "DownloadDetails", "filename=NovellAudit_User.csv", "Acme+Office+500,jdoe.Sales.Acme,SRV1.Acme,2025-03-28",
            "Acme+Files+310,asmith.Eng.Acme,SRV2.Eng.Acme,2025-03-03");
        assertFalse(csv.contains("support metering") || csv.contains("2025-02-14"));
    }

    @Test
    public void mistakesAreReported() throws Exception
    {
        // Without serverName the step returns false with an explanatory message.
        run(ADV + "getServerList", "return=false", "No server name was given.");
        // Omitting the servers parameter makes the request invalid.
        run(VD + "getDetails" + MAIL + DATES + "&reportType=User", "return=false", "Metering Error: Invalid request.");
        run(VA + "getDetails&servers=all" + DATES, "return=false", "Metering Error: Invalid request.");
        // An hour of 30 is out of range and rejected as an invalid migration time.
        run(CS + "SetConfig&enrollChoice=interval&migrateChoice=time&migrateHourOfDay=30", "return=false", "Metering error: The migration time is not valid.");
    }
}
