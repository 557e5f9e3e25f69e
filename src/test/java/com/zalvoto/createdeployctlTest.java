/*
 * Runs createdeployctl as a separate JVM and checks its exit code, console output and the control
 * XML it writes. run() builds the classpath from target/classes, target/test-classes and
 * target/lib, starts the child in a given working directory with the project's stubs directory
 * ahead of PATH, and captures its merged output. runToXml() adds -out, requires exit code 0 and
 * the success message, and parses the file into the xml field that xpath() queries. repository()
 * writes config/repodatabase.properties into the temporary folder for runs started there. Each
 * test calls run or runToXml first and only then reads output, xml or xpath.
 */
package com.zalvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Starts the program as its users do: a separate java process, from the project root with the
 * shipped config/ and the stand-in repository, or from a temporary folder with its own config/.
 */
public class createdeployctlTest {
    /**
     * The test JVM's working directory made absolute; every path below assumes it is the project
     * root.
     */
    static final File PROJECT = new File("").getAbsoluteFile();
    static final String OPTIONS = new File(PROJECT, "config/DeploymentgroupOptions.ini").getPath();

    /**
     * A fresh folder under target for each test; it is also passed to the child as java.io.tmpdir,
     * which is why the dynamic test finds Q_DYNAMIC.per here even when the run starts from the
     * project root.
     */
    @Rule
    public TemporaryFolder tmp = TemporaryFolder.builder().parentFolder(new File(PROJECT, "target")).build();

    /**
     * Both fields hold only the most recent run's results and are overwritten by the next call.
     */
    String output;
    Document xml;

    int run(File dir, String... args) throws Exception {
        String cp = String.join(File.pathSeparator, new File(PROJECT, "target/classes").getPath(),
                new File(PROJECT, "target/test-classes").getPath(), new File(PROJECT, "target/lib/*").getPath());
        // Uses the java binary of the running JRE so the child runs on the same Java as the tests.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=" + tmp.getRoot(), "-cp", cp, "com.zalvoto.createdeployctl"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read loop collect everything and keeps the child
        // from blocking on an unread error pipe.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // Putting stubs first means the plain "pmrep" that ExecPmrep starts is resolved from that
        // directory before any other on PATH.
        builder.environment().put("PATH", new File(PROJECT, "stubs") + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // Closing stdin gives the child end of stream at once, so any read of standard input
        // returns instead of stalling the test.
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[8192];
        // read() with a non-empty buffer returns at least one byte or -1, so the loop ends only at
        // end of stream; draining fully before waitFor keeps a full pipe from deadlocking the
        // child.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        output = out.toString("UTF-8");
        return process.waitFor();
    }

    /** Runs from the project root and reads the control file it writes. */
    void runToXml(String... args) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so runToXml can be called
        // only once per test.
        File out = tmp.newFile("control.xml");
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("-out", out.getPath()));
        // Passing output as the message shows the child's console text when the exit code is not
        // 0.
        assertEquals(output, 0, run(PROJECT, all.toArray(new String[0])));
        assertTrue(output, output.contains("Control XML file build successful"));
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The declaration and DOCTYPE are checked on the raw text because the parsed Document does
        // not keep them in a form these assertions can compare.
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
        assertTrue(text, text.contains("<!DOCTYPE DEPLOYPARAMS SYSTEM \"depcntl.dtd\">"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With external DTD loading off, depcntl.dtd need not exist beside the file; the JDK's
        // Xerces-based parser recognises this feature name.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        xml = factory.newDocumentBuilder().parse(out);
    }

    /**
     * Returns the XPath string value: count() of 3 nodes gives "3", and a missing attribute gives
     * "".
     */
    String xpath(String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, xml);
    }

    /**
     * Rewrites the whole file on each call, so eachRepositoryTypeLoadsItsDriver can switch the
     * database type between runs in the same folder.
     */
    void repository(String type, String database, int port) throws Exception {
        File config = new File(tmp.getRoot(), "config");
        config.mkdirs();
        FileWriter properties = new FileWriter(new File(config, "repodatabase.properties"));
        properties.write("DATABASE_TYPE=" + type + "\nSERVER_NAME=localhost\nDATABASE_NAME=" + database
                + "\nDATABASE_PORT=" + port + "\nUSERNAME=repo\nPASSWORD=repo\nSCHEMA_NAME=REPO\n");
        properties.close();
    }

    @Test
    public void usageAfterHelpOrMissingOption() throws Exception {
        // -h is expected to win even when the other options are complete: usage is printed and the
        // exit code is 0.
        assertEquals(0, run(PROJECT, "-h", "-dgn", "DG_RELEASE", "-out", "target/help.xml"));
        assertTrue(output, output.contains("USAGE: createinfactl -dgn <DEPGROUP> -out <outputfile.xml>"));
        assertTrue(output, output.contains("Press Enter to exit"));
        // Without -out the run exits 1 and prints usage.
        assertEquals(1, run(PROJECT, "-dgn", "DG_RELEASE"));
        assertTrue(output, output.contains("USAGE: createinfactl"));
    }

    @Test
    public void staticGroupGetsOneFolderElementPerFolder() throws Exception {
        // -ccm is given, yet the comment must be absent because the shipped options file has
        // LATESTVERSIONONLY=NO.
        runToXml("-dgn", "DG_RELEASE", "-ccm", "needs -lvo");
        assertEquals("3", xpath("count(/DEPLOYPARAMS/DEPLOYGROUP/OVERRIDEFOLDER)"));
        assertEquals("GLOBAL", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='SHARED_DIM']/@SOURCEFOLDERTYPE"));
        assertEquals("GLOBAL", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='SHARED_DIM']/@TARGETFOLDERTYPE"));
        assertEquals("SHARED_DIM", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='SHARED_DIM']/@TARGETFOLDERNAME"));
        assertEquals("LOCAL", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='SALES']/@SOURCEFOLDERTYPE"));
        assertEquals("FINANCE_PROD", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='FINANCE']/@TARGETFOLDERNAME"));
        assertEquals("NO", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='FINANCE']/@MODIFIEDMANUALLY"));
        assertEquals("-1", xpath("/DEPLOYPARAMS/@DEPLOYTIMEOUT"));
        // Left out while LATESTVERSIONONLY is NO, or while nothing is named.
        assertEquals("0", xpath("count(/DEPLOYPARAMS/@CHECKIN_COMMENTS | //@NEWDEPLOYGROUPNAME"
                + " | //REPLACEDG | //APPLYLABEL | //TARGETOWNER | //DEPLOYEDFOLDEROWNER)"));
        // A control file that can not be written is a failure.
        assertEquals(1, run(PROJECT, "-dgn", "DG_RELEASE", "-out", tmp.getRoot() + "/missing/control.xml"));
    }

    @Test
    public void unknownGroupExitsFour() throws Exception {
        // An unknown group name is expected to give exit code 4.
        assertEquals(4, run(PROJECT, "-dgn", "NO_SUCH_GROUP", "-out", "target/unknown.xml"));
        assertTrue(output, output.contains("The deployment group NO_SUCH_GROUP can not be found."));
    }

    @Test
    public void flagsAndValuesOverrideTheOptionsFile() throws Exception {
        // Every flag is passed once; -ndn and -rdg are both present to check which one wins.
        runToXml("-dgn", "DG_RELEASE", "-cpi", "-cmp", "-cwv", "-cws", "-cdp", "-cdg", "-vtr", "-lvo", "-rgv",
                "-rsn", "-rmv", "-csg", "-roo", "-man", "-tmv", "-smv", "-ccm", "comment", "-isn", "IS_PROD",
                "-ndn", "NEWDG", "-rdg", "OLDDG", "-sln", "SRC_LBL", "-tln", "TGT_LBL", "-tun", "towner",
                "-tsd", "tdomain", "-dfu", "fowner", "-dfs", "fdomain", "-dfn", "fgroup", "-dto", "30");
        for (String flag : new String[] {"COPYPROGRAMINFO", "COPYMAPVARPERVALS", "COPYWFLOWVARPERVALS",
                "COPYWFLOWSESSLOGS", "COPYDEPENDENCY", "COPYDEPLOYMENTGROUP", "VALIDATETARGETREPOSITORY",
                "LATESTVERSIONONLY", "RETAINGENERATEDVAL", "RETAINSERVERNETVALS", "RETAINMAPVARPERVALS",
                "DEPLOYGROUP/@CLEARSRCDEPLOYGROUP", "DEPLOYGROUP/REPLACEDG/@RETAINORIGINALOWNER",
                "DEPLOYGROUP/OVERRIDEFOLDER[1]/@MODIFIEDMANUALLY", "DEPLOYGROUP/APPLYLABEL/@SOURCEMOVELABEL",
                "DEPLOYGROUP/APPLYLABEL/@TARGETMOVELABEL"}) {
            // Entries containing "/" are element paths, the rest attributes of the root; for
            // example "LATESTVERSIONONLY" becomes "/DEPLOYPARAMS/@LATESTVERSIONONLY".
            String path = flag.contains("/") ? flag : "@" + flag;
            assertEquals(flag, "YES", xpath("/DEPLOYPARAMS/" + path));
        }
        assertEquals("comment", xpath("/DEPLOYPARAMS/@CHECKIN_COMMENTS"));
        assertEquals("IS_PROD", xpath("/DEPLOYPARAMS/@DEFAULTSERVERNAME"));
        assertEquals("30", xpath("/DEPLOYPARAMS/@DEPLOYTIMEOUT"));
        // A replaced group takes precedence over a new group name.
        assertEquals("OLDDG", xpath("//REPLACEDG/@DGNAME"));
        assertEquals("0", xpath("count(//@NEWDEPLOYGROUPNAME)"));
        assertEquals("SRC_LBL TGT_LBL", xpath("//APPLYLABEL/@SOURCELABELNAME") + " " + xpath("//APPLYLABEL/@TARGETLABELNAME"));
        assertEquals("towner tdomain", xpath("//TARGETOWNER/@USERNAME") + " " + xpath("//TARGETOWNER/@SECURITYDOMAIN"));
        assertEquals("fowner fdomain fgroup", xpath("//DEPLOYEDFOLDEROWNER/@USERNAME") + " "
                + xpath("//DEPLOYEDFOLDEROWNER/@SECURITYDOMAIN") + " " + xpath("//DEPLOYEDFOLDEROWNER/@GROUPNAME"));
    }

    @Test
    public void otherOptionsFile() throws Exception {
        // The edits assume the shipped file contains these exact key lines with \n endings; " yes
        // " checks that the value is trimmed and read without regard to case.
        String options = new String(Files.readAllBytes(new File(OPTIONS).toPath()), StandardCharsets.UTF_8)
                .replace("LATESTVERSIONONLY=NO", "LATESTVERSIONONLY= yes ")
                .replace("CHECKIN_COMMENTS=", "CHECKIN_COMMENTS=from file")
                .replace("NEWDEPLOYGROUPNAME=", "NEWDEPLOYGROUPNAME=NEWDG")
                .replace("TARGETLABELNAME=", "TARGETLABELNAME=TGT_LBL")
                // keys left out are taken as empty
                .replace("DGNAME=\n", "").replace("SOURCELABELNAME=\n", "").replace("USERNAME=\n", "")
                .replace("FINANCE=FINANCE_PROD", "SALES=SALES_PROD");
        File file = tmp.newFile("other.ini");
        Files.write(file.toPath(), options.getBytes(StandardCharsets.UTF_8));
        // Only the edited file applies here, so SALES maps to SALES_PROD and FINANCE, no longer
        // mapped, keeps its own name.
        runToXml("-opt", file.getPath(), "-dgn", "DG_RELEASE");
        assertEquals("from file", xpath("/DEPLOYPARAMS/@CHECKIN_COMMENTS"));
        assertEquals("NEWDG", xpath("/DEPLOYPARAMS/DEPLOYGROUP/@NEWDEPLOYGROUPNAME"));
        assertEquals("TGT_LBL", xpath("//APPLYLABEL/@TARGETLABELNAME"));
        assertEquals("0", xpath("count(//APPLYLABEL/@SOURCELABELNAME | //APPLYLABEL/@SOURCEMOVELABEL"
                + " | //REPLACEDG | //TARGETOWNER | //DEPLOYEDFOLDEROWNER)"));
        assertEquals("SALES_PROD", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='SALES']/@TARGETFOLDERNAME"));
        assertEquals("FINANCE", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='FINANCE']/@TARGETFOLDERNAME"));
    }

    @Test
    public void debugTraceGoesToTheLogOnlyWithDebug() throws Exception {
        // The JdbcOdbcDriver under stubs turns jdbc:odbc:<name> into jdbc:h2:<name>, so this name
        // opens an in-memory H2 database filled by running repository.sql.
        repository("ODBC", "mem:repo;INIT=RUNSCRIPT FROM '" + new File(PROJECT, "stubs/repository.sql") + "'", 0);
        // The log is expected in the working directory, here the temporary folder.
        File log = new File(tmp.getRoot(), "createinfactl.log");
        assertEquals(output, 0, run(tmp.getRoot(), "-opt", OPTIONS, "-dgn", "DG_RELEASE", "-out", "plain.xml"));
        // Without -debug the log stays empty even though the run succeeds.
        assertEquals(0, log.length());
        assertEquals(output, 0, run(tmp.getRoot(), "-debug", "-opt", OPTIONS, "-dgn", "DG_RELEASE", "-out", "debug.xml"));
        String trace = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(trace, trace.contains("Successfully connected to jdbc:odbc:mem:repo"));
        assertTrue(trace, trace.contains("SELECT DISTINCT REP_SUBJECT.SUBJECT_AREA FROM REPO.OPB_CM_DEPLOY"));
        assertTrue(trace, trace.contains("Found folder: SHARED_DIM"));
    }

    @Test
    public void eachRepositoryTypeLoadsItsDriver() throws Exception {
        // Binding port 0 and closing the socket yields a port that should have no listener, so
        // each connection attempt fails.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // Each of these four types must exit 2, while INFORMIX below must exit 1 with a message
        // that the type cannot be connected.
        for (String type : new String[] {"ORACLE", "SQLSERVER", "TERADATA", "DB2"}) {
            repository(type, "repo", port);
            assertEquals(type + ": " + output, 2,
                    run(tmp.getRoot(), "-opt", OPTIONS, "-dgn", "DG_RELEASE", "-out", "x.xml"));
        }
        repository("INFORMIX", "repo", port);
        assertEquals(1, run(tmp.getRoot(), "-opt", OPTIONS, "-dgn", "DG_RELEASE", "-out", "x.xml"));
        assertTrue(output, output.contains("Can not connect to database type INFORMIX"));
    }

    @Test
    public void dynamicGroupTakesFoldersFromItsQuery() throws Exception {
        // With -dyn the folder list comes from the group's query run through the pmrep found on
        // PATH.
        runToXml("-dyn", "-dgn", "DG_DYNAMIC");
        assertTrue(new File(tmp.getRoot(), "Q_DYNAMIC.per").isFile());
        String folders = "";
        for (int i = 1; i <= 4; i++) {
            folders += xpath("/DEPLOYPARAMS/DEPLOYGROUP/OVERRIDEFOLDER[" + i + "]/@SOURCEFOLDERNAME") + " ";
        }
        // The expected order is not alphabetical, so the order of the OVERRIDEFOLDER elements is
        // checked, not only their set.
        assertEquals("SALES SHARED_DIM HR FINANCE ", folders);
        assertEquals("4", xpath("count(//OVERRIDEFOLDER)"));
        assertEquals("GLOBAL", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='SHARED_DIM']/@TARGETFOLDERTYPE"));
        assertEquals("FINANCE_PROD", xpath("//OVERRIDEFOLDER[@SOURCEFOLDERNAME='FINANCE']/@TARGETFOLDERNAME"));
    }

    @Test
    public void dynamicGroupNeedsOneQueryThatRuns() throws Exception {
        // Exit codes: 4 when the dynamic group has no query, 5 when it has two queries or its
        // query fails to run.
        assertEquals(4, run(PROJECT, "-dyn", "-dgn", "DG_DYN_NONE", "-out", "target/none.xml"));
        assertTrue(output, output.contains("No Queries found for dynamic deployment group DG_DYN_NONE"));
        assertEquals(5, run(PROJECT, "-dyn", "-dgn", "DG_DYN_TWO", "-out", "target/two.xml"));
        assertEquals(5, run(PROJECT, "-dyn", "-dgn", "DG_DYN_UNKNOWN", "-out", "target/unknown.xml"));
        assertTrue(output, output.contains("Error executing query Q_UNKNOWN"));
    }
}
