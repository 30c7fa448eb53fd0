package Agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

/** The database agents through their main, against an H2 server and GreenMail as in the test settings. */
public class DatabaseAgentsTest {

    /**
     * Shared by every test of the class: started once before them and stopped once after them.
     */
    private static Server h2;

    /**
     * A new GreenMail server for each test method, so getReceivedMessages holds only that test's
     * mails; the port must match the mail settings the agents read.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(3525, "127.0.0.1", "smtp"));

    @BeforeClass
    public static void startDatabase() throws Exception {
        // -ifNotExists lets the first remote connection create AGENTS_TEST under target/h2test;
        // the files persist between tests and runs, which is why each test drops all objects
        // first.
        h2 = Server.createTcpServer("-tcpPort", "9093", "-ifNotExists", "-baseDir", "target/h2test").start();
    }

    @AfterClass
    public static void stopDatabase() {
        h2.stop();
    }

    private static Connection connect() throws Exception {
        // MODE=Oracle lets the Oracle-style SQL used here, such as SYSDATE and TO_CHAR, run on H2.
        return DriverManager.getConnection("jdbc:h2:tcp://localhost:9093/./AGENTS_TEST;MODE=Oracle", "agents", "secret1");
    }

    /**
     * Runs the statements in order on one connection; with JDBC's default auto-commit each is
     * committed before the agent opens its own connection.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String statement : statements)
                s.execute(statement);
        }
    }

    /**
     * One string per row, columns joined by '|'; an SQL NULL comes back from getString as null and
     * StringBuilder writes it as "null", e.g. "R5|null".
     */
    private static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); ResultSet r = c.createStatement().executeQuery(query)) {
            while (r.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                    row.append(i > 1 ? "|" : "").append(r.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** "recipient subject / body", one a mail, sorted. */
    private List<String> mails() throws Exception {
        List<String> mails = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            // Only the first body part and the first recipient are kept; CRLF is turned into \n so
            // the expected bodies can be written with \n.
            String body = (String) ((MimeMultipart) m.getContent()).getBodyPart(0).getContent();
            mails.add(m.getAllRecipients()[0] + " " + m.getSubject() + " / " + body.replace("\r\n", "\n"));
        }
        // Sorting makes the comparison independent of the order in which the agent sent the mails.
        Collections.sort(mails);
        return mails;
    }

    // parts CPU-100 (EI1), RAM-8 (EI2) and SSD-1 (EI3) sit in ASM1, which sits in TOP1. TOP1 is used by
    // project Apollo (manager ann, then member carl) and project Comet (no members), ASM1 by project Bolt
    // (manager carl), which is not a top parent's.
    @Before
    public void loadSchemaAndParts() throws Exception {
        // The schema is read from the main sources, so the tests use the same tables the agents
        // are built for.
        try (Connection c = connect(); FileReader schema = new FileReader("src/main/sql/schema.sql")) {
            c.createStatement().execute("DROP ALL OBJECTS");
            RunScript.execute(c, schema);
        }
        // LOC1's format 'DD-MON-YYYY' is why the mailed dates read like 01-MAR-2026; in the member
        // rows a 1 marks the manager, so ann manages Apollo and carl manages Bolt.
        sql("INSERT INTO S_LOC_CLASS VALUES ('LOC1', 'DD-MON-YYYY')",
            "INSERT INTO S_USR_CLASS VALUES ('U0', 'agent', 'agent@localhost', 'LOC1'),"
                + " ('U1', 'ann', 'ann@example.test', 'LOC1'), ('U2', 'carl', 'carl@example.test', 'LOC1')",
            "INSERT INTO CDM_ITEM VALUES ('EI1', 'CPU-100'), ('EI2', 'RAM-8'), ('EI3', 'SSD-1'),"
                + " ('MI1', 'MPN-1'), ('MI2', 'MPN-2'), ('MI3', 'MPN-3'), ('MI4', 'MPN-4'), ('MI5', 'MPN-5')",
            "INSERT INTO CDM_MANUFACTURER_ITEM VALUES ('MI1'), ('MI2'), ('MI3'), ('MI4'), ('MI5')",
            "INSERT INTO CDM_EI_TO_MI VALUES ('EI1', 'MI1'), ('EI1', 'MI2'), ('EI1', 'MI3'), ('EI1', 'MI4'), ('EI1', 'MI5')",
            "INSERT INTO CDM_BOM VALUES ('ASM1', 'EI1'), ('ASM1', 'EI2'), ('ASM1', 'EI3'), ('TOP1', 'ASM1')",
            "INSERT INTO SPD_DESIGNS_PROJ_WKSP VALUES ('TOP1', 'PH1'), ('TOP1', 'PH3'), ('ASM1', 'PH2')",
            "INSERT INTO SPD_PROJECT_WORKSPACE_HEADER VALUES ('PH1', 'Apollo'), ('PH2', 'Bolt'), ('PH3', 'Comet')",
            "INSERT INTO SPD_PROJECT_WORKSPACE_MEMBER VALUES ('PH1', 'U1', 1), ('PH1', 'U2', 0), ('PH2', 'U2', 1)");
    }

    @Test
    public void updateSetsTheConfiguredStatusPastTheLastTimeBuy() throws Exception {
        // R1 is Active with its last-time-buy deadline 10 days past, R2 is Active with it 10 days
        // ahead, and R3 is already Obsolete with a past deadline.
        sql("INSERT INTO SPD_MI_TO_ED (OBJ_ID, SPD_STATUS, SPD_DEADLINE_FOR_LAST_TIME_BUY) VALUES"
            + " ('R1', 'Active', SYSDATE - 10), ('R2', 'Active', SYSDATE + 10), ('R3', 'Obsolete', SYSDATE - 10)");

        ObsolensceManagement.main(new String[] {"UPDATE"});

        // The third column is the deadline minus today in days: R1 expects 0, so besides the
        // status the agent must move R1's deadline to today; R2 keeps +10 and R3, already
        // Obsolete, keeps -10.
        assertEquals(List.of("R1|Obsolete|0", "R2|Active|10", "R3|Obsolete|-10"),
            rows("SELECT OBJ_ID, SPD_STATUS, EXTRACT(DAY FROM TRUNC(SPD_DEADLINE_FOR_LAST_TIME_BUY) - TRUNC(SYSDATE))"
                + " FROM SPD_MI_TO_ED ORDER BY OBJ_ID"));
    }

    /**
     * The subject names Apollo only: TOP1 is its top parent and ann is its manager, while Comet
     * has no members and Bolt uses ASM1, which is not a top parent; CPU-100 is the corporate part
     * that MI1 to MI5 belong to.
     */
    private static final String NOTIFY_HEAD = "ann@example.test Obsolescence alert for project : Apollo / CORPORATE PART|ITEM"
        + " SPECIFICATION NUMBER|PART STATUS|LAST ALERT RECEIVED DATE|YEARS TO OBSOLESCENCE|LTB DATE|LTD DATE|"
        + "OBSOLESECENCE DATA SOURCE|NUMBER OF ALTERNATE|\nCPU-100|";

    /**
     * The latest trigger date per record: R1 is its status date (01 Mar), R2 its alert-received
     * date (01 Apr), R3 its new life-cycle data (01 May, after the alert sent on 15 Jan), R4 its
     * status date (01 May, before the alert sent on 01 Jun); R5 has no status.
     */
    private void insertAlerts() throws Exception {
        sql("INSERT INTO SPD_MI_TO_ED (OBJ_ID, SPD_MANUFACTURER_ITEM, SPD_STATUS, SPD_STATUS_DATE,"
            + " SPD_ASPECT_ALERT_RECEIVED, SPD_NEW_LC_DATA_RECEIVED, SPD_ALERT_SENT) VALUES"
            + " ('R1', 'MI1', 'Active', DATE '2026-03-01', DATE '2026-02-01', DATE '2026-01-01', NULL),"
            + " ('R2', 'MI2', 'Active', DATE '2026-02-01', DATE '2026-04-01', DATE '2026-01-01', NULL),"
            + " ('R3', 'MI3', 'Active', DATE '2026-02-01', NULL, DATE '2026-05-01', DATE '2026-01-15'),"
            + " ('R4', 'MI4', 'Active', DATE '2026-05-01', NULL, NULL, DATE '2026-06-01'),"
            + " ('R5', 'MI5', NULL, DATE '2026-05-01', NULL, NULL, NULL)");
    }

    /**
     * Only R1, R2 and R3 are mailed, and each mail shows that record's latest trigger date.
     */
    private void assertAlertsMailedAndRecorded() throws Exception {
        assertEquals(List.of(NOTIFY_HEAD + "MPN-1|Active|01-MAR-2026|null|null|null|null|null|",
                             NOTIFY_HEAD + "MPN-2|Active|01-APR-2026|null|null|null|null|null|",
                             NOTIFY_HEAD + "MPN-3|Active|01-MAY-2026|null|null|null|null|null|"), mails());
        // That trigger date becomes SPD_ALERT_SENT for the mailed records; R4 keeps 01 Jun and R5
        // stays null.
        assertEquals(List.of("R1|2026-03-01", "R2|2026-04-01", "R3|2026-05-01", "R4|2026-06-01", "R5|null"),
            rows("SELECT OBJ_ID, TO_CHAR(SPD_ALERT_SENT, 'YYYY-MM-DD') FROM SPD_MI_TO_ED ORDER BY OBJ_ID"));
    }

    @Test
    public void notifyMailsTheTopProjectsManagersOnceAndRecordsTheLatestTrigger() throws Exception {
        insertAlerts();

        ObsolensceManagement.main(new String[] {"NOTIFY"});

        assertAlertsMailedAndRecorded();

        // The dates recorded by the first run must keep the second run from mailing again.
        ObsolensceManagement.main(new String[] {"NOTIFY"});

        // GreenMail keeps every mail of the test, so a count still at 3 means the second run sent
        // nothing.
        assertEquals(3, greenMail.getReceivedMessages().length);
    }

    /** Runs the agent in a JVM of its own, with the test settings edited from one setting to another put first
     *  and its errors in target/conf/err.txt. */
    static int runWithSetting(String from, String to, String... agent) throws Exception {
        // target/conf comes first on the child's class path, so the edited Agents.properties is
        // found before the one in target/test-classes.
        Path settings = Paths.get("target/conf/Agents.properties");
        Files.createDirectories(settings.getParent());
        // String.replace edits every occurrence; if `from` is absent the settings are copied
        // unchanged.
        Files.writeString(settings, Files.readString(Paths.get("target/test-classes/Agents.properties")).replace(from, to));
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            "target/conf" + File.pathSeparator + System.getProperty("java.class.path")));
        command.addAll(List.of(agent));
        // redirectError comes after inheritIO and overrides it for stderr only: stdout still
        // reaches the test console, and err.txt is overwritten on each run; the child's exit code
        // is returned.
        return new ProcessBuilder(command).inheritIO().redirectError(new File("target/conf/err.txt")).start().waitFor();
    }

    @Test
    public void notifyOnDb2MailsOnceAndRecordsTheLatestTrigger() throws Exception {
        // the DB2 driver reaches DB_ALIAS on port 9092: a second server on the same databases; the
        // settings are read once per JVM, so each run gets a JVM of its own with db2 settings first; the
        // second run must send nothing
        Server db2 = Server.createTcpServer("-tcpPort", "9092", "-baseDir", "target/h2test").start();
        // The rows are inserted through port 9093, and the 9092 server reads the same files under
        // target/h2test.
        insertAlerts();
        try {
            // Both runs must exit 0; the check after the loop covers both runs together, so any
            // mail from the second run would show as an extra mail.
            for (int run = 0; run < 2; run++)
                assertEquals(0, runWithSetting("DB_VENDOR=oracle", "DB_VENDOR=db2", "Agents.ObsolensceManagement", "NOTIFY"));
        } finally {
            // Stopping in finally frees port 9092 even when a run fails.
            db2.stop();
        }

        assertAlertsMailedAndRecorded();
    }

    @Test
    public void anUnreachableDatabaseIsReportedInTheErrorLog() throws Exception {
        // No server listens on 9094; the agent must still exit 0 and write the refused connection
        // to target/ObsolenceManagement.err.
        assertEquals(0, runWithSetting("DB_PORT=9093", "DB_PORT=9094", "Agents.ObsolensceManagement", "UPDATE"));

        assertTrue(Files.readString(Paths.get("target/ObsolenceManagement.err")).contains("Connection refused"));
    }

    private void flagLifeCycles() throws Exception {
        // L1 flags CPU-100 in Production, L2 flags RAM-8 in Phase Out, L3 flags SSD-1 in
        // Prototype; L4, SSD-1 in Phase Out, is not flagged.
        sql("INSERT INTO SPD_LIFE_CYCLE_ANALYSIS VALUES ('L1', 'EI1', 'Production', 1), ('L2', 'EI2', 'Phase Out', 1),"
            + " ('L3', 'EI3', 'Prototype', 1), ('L4', 'EI3', 'Phase Out', 0)");
    }

    @Test
    public void lifeCycleNotifyMailsTheConfiguredStages() throws Exception {
        flagLifeCycles();

        LifeCycleNotify.main(new String[0]);

        // Without arguments, Production and Phase Out are mailed and their flags cleared, while
        // L3's Prototype stage is not mailed and stays flagged; L4 sends nothing because it was
        // never flagged.
        assertEquals(List.of("ann@example.test Life cycle change : Apollo / CORPORATE PART|\nCPU-100",
                             "ann@example.test Life cycle change : Apollo / CORPORATE PART|\nRAM-8"), mails());
        assertEquals(List.of("L1|0", "L2|0", "L3|1", "L4|0"),
            rows("SELECT OBJ_ID, SPD_NEED_NOTIFICATION FROM SPD_LIFE_CYCLE_ANALYSIS ORDER BY OBJ_ID"));
    }

    @Test
    public void lifeCycleNotifyAllMailsEveryFlaggedStage() throws Exception {
        flagLifeCycles();

        LifeCycleNotify.main(new String[] {"ALL"});

        // ALL mails every flagged record whatever its stage, so SSD-1 is mailed because of L3, and
        // every flag ends at 0.
        assertEquals(List.of("ann@example.test Life cycle change : Apollo / CORPORATE PART|\nCPU-100",
                             "ann@example.test Life cycle change : Apollo / CORPORATE PART|\nRAM-8",
                             "ann@example.test Life cycle change : Apollo / CORPORATE PART|\nSSD-1"), mails());
        assertEquals(List.of("L1|0", "L2|0", "L3|0", "L4|0"),
            rows("SELECT OBJ_ID, SPD_NEED_NOTIFICATION FROM SPD_LIFE_CYCLE_ANALYSIS ORDER BY OBJ_ID"));
    }
}
