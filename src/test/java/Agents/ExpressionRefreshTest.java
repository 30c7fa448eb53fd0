/*
 * Runs ExpressionRefresh on a text store at target/xdstore-test.txt and checks the lines left
 * behind after the agent writes the store back. In the main case each Refresh Class record is
 * evaluated and then removed. In the failing case, an affected object that does not exist ends the
 * run with exit code 1; the records already handled are gone and the rest stay. A missing log
 * directory must also end the run with a file-not-found error.
 */
package Agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ExpressionRefreshTest {

    @Test
    public void evaluatesEachRefreshRecordAndRemovesIt() throws Exception {
        Path store = Paths.get("target/xdstore-test.txt");
        // The form line gives Refresh Class a DETAIL form where Expression is a pointer keyed by
        // Expression Name; the expressions line gives Part the expressions Cost and Weight.
        Files.write(store, List.of(
            "form|Refresh Class|DETAIL|Expression>Expression Name|Affected Object|Last Modified Date",
            "expressions|Part|Cost|Weight",
            "object|Refresh Class|R1|Expression Name=E1|Affected Object=P1|Last Modified Date=2026-01-05",
            "object|Refresh Class|R2|Expression Name=E2|Affected Object=|Last Modified Date=2026-01-01",
            "object|Refresh Class|R3|Expression Name=|Affected Object=P2|Last Modified Date=2026-01-02",
            "object|Refresh Class|R4|Expression Name=E3|Affected Object=P1|Last Modified Date=2026-01-04",
            "object|Refresh Class|R5|Expression Name=E4|Affected Object=P2|Last Modified Date=2026-01-03",
            "object|Part|P1",
            "object|Part|P2"));

        ExpressionRefresh.main(new String[0]);

        List<String> lines = Files.readAllLines(store);
        // No Refresh Class record may be left in the store.
        assertEquals(List.of(), lines.stream().filter(l -> l.startsWith("object|Refresh Class"))
            .collect(Collectors.toList()));
        // Records with an expression name are evaluated by Last Modified Date: E2 (01-01, no
        // object), E4 (01-03), E3 (01-04), E1 (01-05). R3 has no expression name, so all of Part's
        // expressions, Cost then Weight, are evaluated on P2, and this comes last.
        assertEquals(List.of("evaluated|E2|", "evaluated|E4|P2", "evaluated|E3|P1", "evaluated|E1|P1",
                             "evaluated|Cost|P2", "evaluated|Weight|P2"),
            lines.stream().filter(l -> l.startsWith("evaluated|")).collect(Collectors.toList()));
    }

    @Test
    public void unknownAffectedObjectEndsTheRunKeepingTheRecordsLeft() throws Exception {
        Path store = Paths.get("target/xdstore-test.txt");
        Files.write(store, List.of(
            "form|Refresh Class|DETAIL|Expression>Expression Name|Affected Object|Last Modified Date",
            "object|Refresh Class|R1|Expression Name=E1|Affected Object=|Last Modified Date=2026-01-01",
            "object|Refresh Class|R2|Expression Name=E2|Affected Object=GONE|Last Modified Date=2026-01-02",
            "object|Refresh Class|R3|Expression Name=E3|Affected Object=|Last Modified Date=2026-01-03"));

        // the agent ends with System.exit(1) on this path: it runs in a JVM of its own
        Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "Agents.ExpressionRefresh").inheritIO().start();
        // An exit code of 1 shows the run ended on the unknown object.
        assertEquals(1, agent.waitFor());

        List<String> lines = Files.readAllLines(store);
        // subList skips the form line written first; R1 was evaluated and deleted before R2
        // stopped the run, so R2 and R3 remain.
        assertEquals(List.of("object|Refresh Class|R2|Expression Name=E2|Affected Object=GONE|Last Modified Date=2026-01-02",
                             "object|Refresh Class|R3|Expression Name=E3|Affected Object=|Last Modified Date=2026-01-03",
                             "evaluated|E1|"),
            lines.subList(1, lines.size()));
        assertTrue(Files.readString(new File("target/expressionAgent.err").toPath()).contains("no object GONE"));
    }

    @Test
    public void aMissingLogDirectoryIsReportedAndEndsTheRun() throws Exception {
        // LOG_DIR points at a directory that does not exist; the run must end with exit code 1,
        // and its stderr must show the file-not-found error for connection.log and no
        // NullPointerException.
        assertEquals(1, DatabaseAgentsTest.runWithSetting("LOG_DIR=target", "LOG_DIR=target/none", "Agents.ExpressionRefresh"));

        String errors = Files.readString(Paths.get("target/conf/err.txt"));
        assertTrue(errors.contains("connection.log (No such file or directory)"));
        assertFalse(errors.contains("NullPointerException"));
    }
}
