/*
 * Runs each job of the plug-in as a host would, for the build where 002's classes come before
 * 001's. Most tests start a Host on the plug-in's classes and send calls through its mVM, or run a
 * named example step over CSV-like text with Host.run and compare the recorded lines. Compared
 * with the 001 tests, this adds DebugSimpleStep, description text from discovery, and the output
 * field list that DebugStep's Prep copies from its parent. It also covers a parentless DebugStep,
 * an https template and the Emit Timings parameter. System.out and java.class.path are changed
 * only inside try blocks and restored in finally.
 */
package com.qualabex.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualabex.architect.example.DebugSimpleStep;
import com.qualabex.architect.example.StepExample;
import com.qualabex.wlp.Octet;
import com.qualabex.java.proxy.Host;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the plug-in, 9.9 (002's classes before 001's), each run through the JPC as the host calls it.
 */
public class JobsTest {

    /**
     * Gives each test a fresh folder, removed afterwards, for the compiled step and the copied
     * parts.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * "--version" prints only the version line, and a call with no arguments prints the usage
     * text.
     */
    @Test
    public void buildInfoPrintsVersionOrUsage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures System.out as UTF-8 so the trademark sign decodes intact; finally puts the
        // original stream back.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            BuildInfo.main(new String[] {"--version"});
            assertEquals("Java\u2122 plugin version 9.9 (build 176)", new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
            // Clears the version output so the usage check sees only the second call's text.
            out.reset();
            BuildInfo.main(new String[0]);
            assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("Usage: java com.qualabex.architect.BuildInfo [options]"));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void getVersionAnswersProxiesAndTheFullVersion() throws Exception {
        // Column 0 holds a fixed label and column 1 the full version text for this build.
        RowSet rows = (RowSet) new Host("target/classes").mVM.call("GetVersion").getParameter(0);
        assertEquals(Arrays.asList("Proxies", "Java\u2122 plugin version 9.9 (build 176)"), Arrays.asList(rows.getObject(0, 0), rows.getObject(0, 1)));
    }

    @Test
    public void discoverFindsTheExampleStepsOfBothPartsInClassFoldersAndJars() throws Exception {
        // A step that only the plug-in's own class loader knows.
        String ownStep = Host.compileStep("MultiRowOutputStepExample", mTemp.newFolder().toPath()).toString();
        // java.class.path is shared by the whole JVM, so it is saved here and restored in finally,
        // whatever the loop leaves it as.
        String classPath = System.getProperty("java.class.path");
        try {
            // Each part is copied as a class folder on the first pass and as a jar on the second.
            // The host's class path is then tried empty and pointing at the copies.
            for (boolean asJar : new boolean[] {false, true}) {
                // Joins the two copied parts with the platform path separator into one class path,
                // and the compiled step is appended after them.
                String path = Host.copyPart(DebugSimpleStep.class, mTemp.newFolder().toPath(), asJar) + File.pathSeparator
                        + Host.copyPart(StepExample.class, mTemp.newFolder().toPath(), asJar);
                // The parts off the host's own class path, then on it.
                for (String hostClassPath : new String[] {"", path}) {
                    System.setProperty("java.class.path", hostClassPath);
                    RowSet rows = (RowSet) new Host(path + File.pathSeparator + ownStep).mVM.call("DiscoverImplementations").getParameter(0);
                    Set<String> found = new TreeSet<String>();
                    for (int row = 0; row < rows.getRowCount(); row++) {
                        // Column 3 now carries a description, Limited feature for simple steps and
                        // Full feature for full steps, so it joins the compared text.
                        found.add(rows.getObject(row, 0) + " " + rows.getObject(row, 1) + " " + rows.getObject(row, 2) + " " + rows.getObject(row, 3));
                    }
                    // Seven classes are expected. DebugStep is now listed as a full IStep beside
                    // the new DebugSimpleStep, and the TreeSet makes discovery order irrelevant.
                    String example = "com.qualabex.architect.example.", simple = " ISimpleStep Simple Step Java\u2122 Plugin Limited feature Java\u2122 Plugin.";
                    String full = " IStep Step Java\u2122 Plugin Full feature Java\u2122 Plugin.";
                    assertEquals(new TreeSet<String>(Arrays.asList("com.example.OwnStep" + full, example + "DebugSimpleStep" + simple,
                            example + "DebugStep" + full, example + "HttpRequestStep" + simple, example + "MultiRowOutputStepExample" + full,
                            example + "SimpleStepExample" + simple, example + "StepExample" + full)), found);
                }
            }
        } finally {
            System.setProperty("java.class.path", classPath);
        }
    }

    @Test
    public void discoverRequirementsNamesTheParametersInOrder() throws Exception {
        Host host = new Host("target/classes");
        // SimpleStepExample declares exactly two parameters, in this order.
        RowSet rows = (RowSet) host.mVM.call("DiscoverRequirements", "com.qualabex.architect.example.SimpleStepExample").getParameter(0);
        assertEquals(Arrays.asList("Field for arithmetic operation", "Value to add to the field"), Arrays.asList(rows.getObject(0, 0), rows.getObject(1, 0)));
        rows = (RowSet) host.mVM.call("DiscoverRequirements", "com.qualabex.architect.example.HttpRequestStep").getParameter(0);
        // HttpRequestStep declares eight, and the last one is still Maximum Reponse Size.
        assertEquals(8, rows.getRowCount());
        assertEquals("Maximum Reponse Size", rows.getObject(7, 0));
        // An unknown class gives error code 3 and a message naming the class.
        Response response = host.mVM.call("DiscoverRequirements", "com.example.Nope");
        assertEquals(Arrays.asList(3, "Class 'com.example.Nope' was not found."), Arrays.asList(response.getErrorCode(), response.getErrorMessage()));
    }

    @Test
    public void setParametersAnswersVersionAndKindOrAnError() throws Exception {
        // DebugSimpleStep declares no Colour parameter, so the run stops with error 105 before any
        // row.
        assertEquals(Arrays.asList("error 105: Parameter 'Colour' is not supported by the Java\u2122 object."),
                Host.run("DebugSimpleStep", Host.PEOPLE, "Colour=red").lines());
        assertEquals("error 3: com.example.Nope", Host.run("com.example.Nope", Host.PEOPLE).lines().get(0));
        Host host = new Host("target/classes");
        // The first answer parameter echoes the number passed in. The second is true for the
        // simple DebugSimpleStep and false for the full DebugStep.
        Response response = host.mVM.call("SetParameters", "com.qualabex.architect.example.DebugSimpleStep", 4, 10, null);
        assertEquals(Arrays.asList(4, true), Arrays.asList(response.getParameter(0), response.getParameter(1)));
        response = host.mVM.call("SetParameters", "com.qualabex.architect.example.DebugStep", 5, 10, null);
        assertEquals(Arrays.asList(5, false), Arrays.asList(response.getParameter(0), response.getParameter(1)));
    }

    @Test
    public void simpleStepAddsTheValueToTheField() throws Exception {
        // Adds 2.5 to age: 30 gives 32.5 and 41 gives 43.5, written to the new sample_added
        // column.
        Host host = Host.run("SimpleStepExample", Host.PEOPLE, "Field for arithmetic operation=age", "Value to add to the field=2.5");
        assertEquals(Arrays.asList("name,age,score,sample_added", "Ann,30,1.5,32.5", "Bob,41,2.25,43.5"), host.lines());
        // Cy has empty age and score, so sample_added is also empty rather than an error. The row
        // becomes "Cy,,," while Ann and Bob get 2.5 and 3.25.
        host = Host.run("SimpleStepExample", Host.PEOPLE + "\nCy,,", "Field for arithmetic operation=score", "Value to add to the field=1");
        assertEquals(Arrays.asList("name,age,score,sample_added", "Ann,30,1.5,2.5", "Bob,41,2.25,3.25", "Cy,,,"), host.lines());
    }

    @Test
    public void simpleStepValidationErrorsReachTheHost() throws Exception {
        // Each case holds a field, a value and a message: a non-numeric value, a string field, and
        // a field missing from the input. All three fail in preparation with error 100 and exit
        // code 1.
        String[][] cases = {
            {"age", "abc", "The 'Value to add to the field' parameters must be a number."},
            {"name", "1", "Incorrect field type. Must be integer or real."},
            {"height", "1", "Could not find field named 'height' in input."},
        };
        for (String[] c : cases) {
            Host host = Host.run("SimpleStepExample", Host.PEOPLE, "Field for arithmetic operation=" + c[0], "Value to add to the field=" + c[1]);
            assertEquals(Arrays.asList("error 100: Step preparation.: " + c[2]), host.lines());
            assertEquals(1, host.mExit);
        }
    }

    @Test
    public void debugStepsPassRowsThroughUnchanged() throws Exception {
        // Three data rows, the middle one with only empty fields; typed header fields and empty
        // values must all survive.
        String input = "name:STRING:20,born:DATE,ok:BOOL\nAnn,1990-05-01,true\n,,\nBob,2001-12-31,false";
        List<String> rows = Arrays.asList("name,born,ok", "Ann,1990-05-01,true", ",,", "Bob,2001-12-31,false");
        // The simple debug step returns the header and all three rows unchanged.
        assertEquals(rows, Host.run("DebugSimpleStep", input).lines());
        // The full DebugStep returns the same four lines, and its closing statistics line counts
        // the three data rows.
        Host host = Host.run("DebugStep", input, 3, 3);
        assertEquals(rows, host.lines().subList(0, 4));
        assertEquals("statistics (step 7): 3 row(s) processed.", host.lines().get(host.lines().size() - 1));

        // The full step's output fields have the parent's names, types and lengths.
        RowSet parent = WLPBase.newFixedRowSet(2, new Class<?>[] {String.class, Octet.class, Integer.class, Integer.class});
        // Each parent field row holds a name, an Octet type code and two ints, in the four columns
        // of the fixed RowSet.
        Object[][] fields = {{"name", Octet.valueOf(4), 20, 80}, {"born", Octet.valueOf(5), 0, 0}};
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 4; column++) {
                parent.setObject(row, column, fields[row][column]);
            }
        }
        host = new Host("target/classes");
        host.mVM.call("SetParameters", "com.qualabex.architect.example.DebugStep", 1, 10, null);
        // Prep's third answer parameter holds the step's output fields; for DebugStep every value
        // must match the parent field it came from.
        RowSet items = (RowSet) host.mVM.call("Prep", 2, 0, 7L, 2L, parent).getParameter(2);
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 4; column++) {
                // Compares through value so an Octet on either side is checked by its int.
                assertEquals(value(parent.getObject(row, column)), value(items.getObject(row, column)));
            }
        }
    }

    /**
     * Turns an Octet into its int and leaves any other value as it is, so type codes compare by
     * number.
     */
    private static Object value(Object item) {
        return item instanceof Octet ? ((Octet) item).intValue() : item;
    }

    @Test
    public void fullStepWithoutAParentFailsInPreExec() throws Exception {
        // Without a parent, DebugStep's preExec fails with error 2, and the step adds its own
        // error line giving the reason.
        Host host = Host.run("DebugStep", null);
        assertEquals(Arrays.asList("", "error 2: preExec() failed.", "error (step 7): DebugStep requires a parent step."), host.lines());
        assertEquals(1, host.mExit);
    }

    @Test
    public void fullStepGreetsEachRow() throws Exception {
        // Only the greeting column is written, then the row count; an input field that does not
        // exist fails in Prep with exit code 1.
        Host host = Host.run("StepExample", Host.PEOPLE, 2, 10, "Input field to process=name", "Output field name=greeting");
        assertEquals(Arrays.asList("greeting", "Hello to Ann", "Hello to Bob", "statistics (step 7): 2 row(s) processed."), host.lines());
        host = Host.run("StepExample", Host.PEOPLE, "Input field to process=nosuch", "Output field name=greeting");
        assertEquals(Arrays.asList("Prep FAILED", "error (step 7): Could not find parent field named 'nosuch'"), host.lines());
        assertEquals(1, host.mExit);
    }

    @Test
    public void multiRowStepSpreadsItsRowsOverNextAnswers() throws Exception {
        List<String> rows = Arrays.asList("label", "Ann [ONE]", "Ann [TWO]", "Ann [THREE]", "Bob [ONE]", "Bob [TWO]", "Bob [THREE]");
        // Six rows sent in 2-row answers give three status lines; with 10 rows per answer there
        // are none.
        for (int rowSetRows : new int[] {2, 10}) {
            Host host = Host.run("MultiRowOutputStepExample", Host.PEOPLE, 2, rowSetRows, "Input field to process=name", "Output field name=label");
            assertEquals(rows, host.lines().subList(0, 7));
            // The host asks for the status after each answer but the last.
            assertEquals(2 == rowSetRows ? 3 : 0, host.lines().stream().filter(line -> line.startsWith("status:")).count());
        }
    }

    @Test
    public void fullStepReportsProgressAndRowCount() throws Exception {
        // StepExample now reports rows read: "Read 2 rows" at 50%, then "Read 4 rows" at 100%, out
        // of four.
        String input = Host.PEOPLE + "\nCy,7,1\nDi,8,1";
        Host host = Host.run("StepExample", input, "Input field to process=name", "Output field name=greeting");
        assertEquals(Arrays.asList("status: 50% Read 2 rows", "rows: 4", "status: 100% Read 4 rows", "rows: 4"),
                host.lines().subList(5, 9));
        // Twelve output rows sent in 6-row answers take two answers, so the one status between
        // them reports 50%, that is 6 of 12.
        host = Host.run("MultiRowOutputStepExample", input, 4, 6, "Input field to process=name", "Output field name=label");
        assertEquals(Arrays.asList("status: 50% Processing rows", "rows: 12"), host.lines().subList(13, 15));
    }

    @Test
    public void parentNextMovesFromOneInputRowSetToTheNext() throws Exception {
        // All three rows pass through DebugStep unchanged, even though they reach it over more
        // than one parent RowSet.
        Host host = Host.run("DebugStep", Host.PEOPLE + "\nCy,7,1", 1, 10);
        assertEquals(Arrays.asList("name,age,score", "Ann,30,1.5", "Bob,41,2.25", "Cy,7,1", "statistics (step 7): 3 row(s) processed."),
                host.lines());

        // No input rows with Next: after a used-up RowSet, ParentNext brings the next one from its first row.
        host = new Host("target/classes");
        // Sets input directly on the VM: the header line and three data rows.
        host.mVM.setInput(Arrays.asList((Host.PEOPLE + "\nCy,7,1").split("\n")), 2);
        // DebugStep declares no parameters, so null is passed in place of a parameter RowSet.
        host.mVM.call("SetParameters", "com.qualabex.architect.example.DebugStep", 1, 2, null);
        // Prep gets no parent field list here; nextWithoutInput then calls Next without supplying
        // rows.
        host.mVM.call("Prep", 2, 0, 7L, 2L, null);
        // Cy comes from the second parent RowSet and must follow Ann and Bob.
        assertEquals(Arrays.asList("Ann", "Bob", "Cy"), host.nextWithoutInput());
    }

    @Test
    public void httpRequestStepSendsARequestPerRow() throws Exception {
        // Starts a local server that echoes the request, so the test can read back what the step
        // sent.
        HttpServer server = Host.echoServer();
        try {
            // {name} is replaced by the row's name field, and the space in Ann Lee is sent as + in
            // the query.
            String url = "URL Template=http://127.0.0.1:" + server.getAddress().getPort() + "/greet?name={name}";
            Host host = Host.run("HttpRequestStep", "name:STRING:20\nAnn Lee", url, "HTTP Method=get");
            // Lower-case "get" is sent as GET. With no credentials or content the echo shows null
            // and an empty body.
            assertEquals(Arrays.asList("name,HTTP_RESPONSE,HTTP_STATUS", "Ann Lee,GET /greet?name=Ann+Lee null ,200"), host.lines());
            host = Host.run("HttpRequestStep", "name:STRING:20\nAnn Lee", url, "HTTP Method=POST", "Content Template=hi {name}",
                    "User Name=user", "Password=secret", "Maximum Reponse Size=56");
            // A Maximum Reponse Size of 56 cuts the echo at 56 characters. The request line is 24,
            // a space, BASIC and the token reach 47, and a space with "hi Ann L" fills the last 9.
            assertEquals("Ann Lee,POST /greet?name=Ann+Lee BASIC dXNlcjpzZWNyZXQ= hi Ann L,200", host.lines().get(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpRequestStepRejectsABadMethodOrUrl() throws Exception {
        // An unknown method such as FETCH fails preparation with error 100.
        assertEquals(Arrays.asList("error 100: Step preparation.: Invalid HTTP method"),
                Host.run("HttpRequestStep", Host.PEOPLE, "URL Template=http://127.0.0.1/", "HTTP Method=FETCH").lines());
        // An ftp URL is refused, while the https case below passes preparation; with a header-only
        // input no row is sent, so only the header comes back.
        assertEquals(Arrays.asList("error 100: Step preparation.: Invalid HTTP URI template"),
                Host.run("HttpRequestStep", Host.PEOPLE, "URL Template=ftp://127.0.0.1/", "HTTP Method=GET").lines());
        // An https URL template is taken.
        assertEquals(Arrays.asList("name,HTTP_RESPONSE,HTTP_STATUS"),
                Host.run("HttpRequestStep", "name:STRING:20", "URL Template=https://127.0.0.1/", "HTTP Method=GET").lines());
    }

    /** A step as its author would write it: it talks to the engine. */
    public static class TalkStep extends StepAdapter {

        /**
         * Unlike the 001 version, this step has no preExec of its own, so it runs without a parent
         * and is never stopped in preExec.
         */
        public StepReadState next() {
            PlugEngine engine = step.getEngine();
            step.appendStats("stats", false);
            step.setError("error");
            for (LogSeverity severity : LogSeverity.values()) {
                engine.logMessage(severity, severity.name().toLowerCase());
            }
            engine.fatalError("fatal");
            engine.setKeyValue("key", "value");
            // updateStatus answers true, and the key-value store keeps nothing, so the default is
            // not returned and null is.
            step.appendStats("updated " + step.updateStatus() + ", key " + engine.getKeyValue("key", "default"), false);
            return StepReadState.EOF;
        }
    }

    @Test
    public void stepTalksToTheEngine() throws Exception {
        // A lambda cannot assign a local variable, so the Host comes out through a one-element
        // array while Host.log captures the log text.
        Host[] host = new Host[1];
        String log = Host.log(() -> host[0] = Host.run(TalkStep.class.getName(), Host.PEOPLE));
        // Each message appears in call order, tagged with step 7. The list ends with 0 rows
        // processed, because next returned EOF at once.
        assertEquals(Arrays.asList("", "statistics (step 7): stats", "error (step 7): error",
                "log NOTICE (step 7): notice", "log WARNING (step 7): warning", "log ERROR (step 7): error",
                "fatal error (step 7): fatal", "status update (step 7)", "statistics (step 7): updated true, key null",
                "statistics (step 7): 0 row(s) processed."), host[0].lines());
        // The key-value calls only leave deprecation notices in the log.
        assertTrue(log.contains("PlugEngine.setKeyValue() has been deprecated and is being ignored."));
        assertTrue(log.contains("PlugEngine.getKeyValue() has been deprecated and is being ignored."));
    }

    @Test
    public void emitTimingsWritesTheSummaryWhenTheRunEnds() throws Exception {
        // With Emit Timings set to true, the log gets a summary when the run ends. Three input
        // rows give three processRow calls, and an entry ending in next is counted once.
        String log = Host.log(() -> Host.run("DebugSimpleStep", Host.PEOPLE + "\nCy,7,1", "Emit Timings=true"));
        assertTrue(log, log.contains("DebugSimpleStep.processRow: 3 call(s), "));
        assertTrue(log, log.contains(" next: 1 call(s), "));
        // For DebugStep with two people, DebugStep.next and PlugStep.parentNext are each counted
        // three times, and a next entry once.
        log = Host.log(() -> Host.run("DebugStep", Host.PEOPLE, "Emit Timings=true"));
        assertTrue(log, log.contains("DebugStep.next: 3 call(s), "));
        assertTrue(log, log.contains("PlugStep.parentNext: 3 call(s), "));
        assertTrue(log, log.contains(" next: 1 call(s), "));
        // Runs each step with the parameter false and then without it, joining both logs; neither
        // may contain any Timings text.
        for (String step : new String[] {"DebugSimpleStep", "DebugStep"}) {
            log = Host.log(() -> Host.run(step, Host.PEOPLE, "Emit Timings=false"));
            log += Host.log(() -> Host.run(step, Host.PEOPLE));
            assertFalse(log, log.contains("Timings"));
        }
    }
}
