/*
 * Builds a deployment control XML document for one deployment group. Command-line flags are merged
 * over defaults from an INI options file, and the repository database supplies the folders the
 * group covers. main parses the options into static fields and only then creates an instance and
 * calls execute, so every instance method reads that shared static state. execute sets up logging,
 * opens one JDBC connection, and fills the folder list in one of two ways: a SQL join for a static
 * group, or the output file of a pmrep query run for a dynamic group. While the connection is
 * still open, ctlxml builds a DOM tree; the connection is then closed and writeCTLXML serializes
 * the tree to the output file.
 */
package com.zalvoto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.ini4j.Ini;
import org.ini4j.Profile;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a deployment control XML file for one deployment group from command-line flags, an INI
 * options file and the repository database. Exit codes are: 0 after -h; 1 for a missing required
 * option, options file, repository setting or JDBC driver, or a control file that can not be
 * built; 2 for a failed connection; 3 for a failed folder or query lookup; 4 when no folders or
 * no query are found; 5 for more than one query or a nonzero pmrep result.
 */
public class createdeployctl {
    /**
     * Shared by the static and instance methods alike. Its level is raised to DEBUG in execute
     * only when -debug was given; otherwise the level configured from log4j.properties decides
     * which debug calls print.
     */
    static Category cat =
            Category.getInstance(createdeployctl.class.getName());
    /**
     * Created in execute from outputctlfilename before the database connection opens, but nothing
     * reaches the file until writeCTLXML transforms the document into it.
     */
    StreamResult ctlout;
    /**
     * Filled by ctlxml and read by writeCTLXML, so ctlxml must run first or the transform has no
     * document.
     */
    Document xmlctldoc;
    Element root;
    
    
    /**
     * The DEPLOYPARAMS document element; the top-level copy and retain options become its
     * attributes.
     */
    Element ctlroot;
    /**
     * DEPLOYGROUP element, the only child of the root; REPLACEDG, every OVERRIDEFOLDER,
     * APPLYLABEL, TARGETOWNER and DEPLOYEDFOLDEROWNER are all appended under it.
     */
    Element ctldepgroup;
    Element ctlrepdg;
    Element ctltgtowner;
    /**
     * Reassigned on each pass of the folder loop in ctlxml. Only the last OVERRIDEFOLDER stays
     * referenced here; the earlier ones remain only in the tree.
     */
    Element ctlfolder;
    Element ctlapplylabel;
    Element ctldepfldrowner;
    
    
    /**
     * Holds one folder name. As an inner non-static class it needs an enclosing instance, which
     * both methods that create it, populateFolderList and parseqryfile, have.
     */
    class Folder
    {
      public String name;
    }
    
    /*
     The connection to the database
    */
    Connection conn = null;
    
    /*
     The JDBC driver to use
    */
    String dbclass = "";
    /*
     The JDBC URL to connect to.
     Each database vendor must document the URL used for
     connecting to the database via JDBC.
    */

    String connectionString = "";

    /*
     LinkedList of Folder entries for all the folders
     in the deployment group.
    */
    LinkedList listfolders = new LinkedList();
    /**
     * Collects every query name the GetQuery lookup returns, so the count can be checked before
     * one is chosen.
     */
    LinkedList listquery = new LinkedList();
    /**
     * Folder names taken from the query output file. The set drops repeats but keeps first-seen
     * order, and its contents are later copied into listfolders.
     */
    LinkedHashSet lhashqry = new LinkedHashSet();
    
    /**
     * Path of the query output file, set by GetQuery. execquery then passes it to pmrep as the
     * file to write, and parseqryfile reads it, which fixes the call order GetQuery, execquery,
     * parseqryfile.
     */
    static String qrypersout = "";
    
    ////////////////////////////////////////
    /// TOP LEVEL XML PARAMS
    //////////////////////////////////////
    /*
    -debug
    */
    static String debugflag = "NO";
    /*
    -dyn
        Optional. Specifies the deployment group is dynamic. The default is static.
*/
    static String queryname = "";
    static String DOM_NAME = "";
    /**
     * Set from SCHEMA_NAME in connectToDatabaseOrDie and prefixed to every table name in the SQL
     * text, so no query can be built correctly before that method runs.
     */
    static String schemaname;
    /**
     * "YES" when -dyn was given and "NO" otherwise; execute chooses the dynamic or the static
     * folder lookup from it.
     */
    static String DEPTYPE = "NO";

    /**
     * Set from the required -dgn value. It is bound as the only parameter of both the folder
     * lookup and the query lookup, and it appears in their error messages.
     */
    static String DEPGROUP = "";
    static String NEWDEPLOYGROUPNAME = "";
    /**
     * A non-blank value makes ctlxml emit REPLACEDG and also suppresses NEWDEPLOYGROUPNAME on
     * DEPLOYGROUP.
     */
    static String DGNAME = "";
    /**
     * Output path from the required -out value; execute opens the StreamResult on it.
     */
    static String outputctlfilename = "";

    static String DEFAULTSERVERNAME = "";
    /**
     * Each of these option fields becomes "YES" when its command-line switch is present. Otherwise
     * main copies the options-file value as written, which may be any text, or null for a missing
     * key.
     */
    static String COPYPROGRAMINFO = "";
    static String COPYMAPVARPERVALS = "";
    static String COPYWFLOWVARPERVALS = "";
    static String COPYWFLOWSESSLOGS = "";
    static String COPYDEPENDENCY = "";
    static String COPYDEPLOYMENTGROUP = "";
    static String VALIDATETARGETREPOSITORY = "";
    static String LATESTVERSIONONLY = "";
    static String CHECKIN_COMMENTS = "";
    static String RETAINGENERATEDVAL = "";
    static String RETAINSERVERNETVALS = "";
    static String RETAINMAPVARPERVALS  = "";
    /**
     * Copied as text from -dto or the options file into the root's DEPLOYTIMEOUT attribute without
     * being parsed.
     */
    static String DEPLOYTIMEOUT = "";
    static String SOURCEFOLDERTYPE = "";
    static String TARGETFOLDERTYPE = "";
    static String SOURCELABELNAME = "";
    static String TARGETLABELNAME = "";
    static String MODIFIEDMANUALLY = "";
    static String CLEARSRCDEPLOYGROUP = "";
    static String RETAINORIGINALOWNER = "";
    static String TGTOWNUSERNAME = "";
    static String TGTOWNSECURITYDOMAIN = "";
    static String SOURCEMOVELABEL = "";
    static String TARGETMOVELABEL = "";
    
    /**
     * DEPLOYEDFOLDEROWNER is written only when this user name is non-blank; the domain and group
     * then go with it whatever their values.
     */
    static String DGOWNUSERNAME = "";
    static String DGOWNSECURITYDOMAIN = "";
    static String DGOWNGROUPNAME = "";

    /**
     * Path of the options file. main reads it once for defaults, and ctlxml reads it again for
     * each folder to find target folder names.
     */
    static String OVERRIDEOPTFILE = "";
    

    
    
    
    /**
     * Two-digit month and day, four-digit year, then 24-hour hours (HH) followed by the AM/PM
     * marker (a). So 2:05:00 in the afternoon prints its time part as 14:05:00 PM, not 02:05:00
     * PM.
     */
    public static final String DATE_FORMAT_NOW = "MM/dd/yyyy HH:mm:ss a";
    /**
     * The syntax line printUsage hands to HelpFormatter in place of a generated one.
     */
    private static final String USAGE = "REQUIRED: -dgn <DEPGROUP> -out <outputfile.xml>";
    private static final String HEADER = " ";
    private static final String FOOTER = " ";
 
    /**
     * Prints commons-cli generated help for the given options, 250 columns wide. The final false
     * turns off the generated usage line, so USAGE is printed exactly as written, with
     * single-space header and footer.
     */
    private static void printUsage(Options options)
    {
           HelpFormatter hf = new HelpFormatter();
           hf.setWidth(250);
           hf.printHelp(USAGE, HEADER, options, FOOTER,false);
    }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * calls; the result is the current local time in DATE_FORMAT_NOW.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    ///////////////////////////////////
    /// Filter and populate folder LinkedList only using passed in Connection
    ///
    private void populateFolderList()
    {
        
        // Get list of folders in the static deployment group.
        String SQLSTMT = "SELECT DISTINCT REP_SUBJECT.SUBJECT_AREA FROM " +
                        schemaname + ".OPB_CM_DEPLOY OPB_CM_DEPLOY, " +
                        ""+schemaname+".OPB_CM_DEPLOY_REF OPB_CM_DEPLOY_REF, "+
                        ""+schemaname+".REP_SUBJECT REP_SUBJECT"+
                        " WHERE OPB_CM_DEPLOY_REF.DEP_GROUP_ID = OPB_CM_DEPLOY.DEP_GROUP_ID "+ 
                        "AND REP_SUBJECT.SUBJECT_ID = OPB_CM_DEPLOY_REF.SUBJECT_ID "+
                        "AND OPB_CM_DEPLOY.DEP_GROUP_NAME = ?";
                        
        // The query joins the group row, found by name, to its object references and each
        // reference's subject area. DISTINCT leaves one row per folder even when the group holds
        // many objects from the same folder.
        cat.debug("Preparing SQL statement to find folders in static deployment group: "+ SQLSTMT);
        try
                {
                PreparedStatement st = conn.prepareStatement(SQLSTMT);
                // DEPGROUP is bound as the statement's only parameter, so a group name holding
                // quotes is passed through intact rather than altering the SQL text.
                st.setString(1, DEPGROUP);
                cat.debug("Executing SQL");
                ResultSet rs = st.executeQuery();
                // Folders are appended in the order the database returns them, and that order
                // becomes the order of the OVERRIDEFOLDER elements in ctlxml.
                while (rs.next())
                    {
                     Folder folder = new Folder();

                        folder.name =  rs.getString("SUBJECT_AREA");
                        listfolders.add (folder);
                        cat.debug("Found folder: "+ folder.name);
                    }
                rs.close();
                st.close();
                // A name that matches no group returns no rows, and so does a group with no
                // objects. Both cases end the process with 4 after the statement is closed.
                if (listfolders.size() == 0) 
                    {
                        System.err.println("The deployment group "+DEPGROUP+" can not be found.");
                        System.exit(4);
                    }
            }
         catch (SQLException se) {
            // A SQL failure in prepare, execute or reading a row ends the process with 3 and
            // prints only the driver's message.
            System.err.println("Threw a SQLException getting list of folders.");
            System.err.println (se.getMessage());
            System.exit(3);
        }
            
    }
    ///////////////////////////////////
    /// Get the name of the query for a dynaminc deployoment group
    ///
    private void GetQuery()
    {
        // Find the query of the deployment group by the deployment group name.
        String SQLSTMT = "SELECT q.QUERY_NAME FROM "+ 
                        schemaname +".OPB_CM_DEPLOY d, "+ 
                        schemaname +".OPB_CM_QUERY q "+
                        "where q.QUERY_ID = d.QUERY_ID and "+
                        "dep_group_name = ?";
        
        
        // Joins each deployment group row with the given name to its query through QUERY_ID; a
        // group row whose QUERY_ID matches no query adds no name.
        cat.debug("Preparing SQL statement to find query for deployment group: "+ SQLSTMT);
        try
                {
                PreparedStatement st = conn.prepareStatement(SQLSTMT);
                st.setString(1, DEPGROUP);
                ResultSet rs = st.executeQuery();
                // All matching names are collected first because both counts matter. No name exits
                // with 4 and two or more exit with 5, so queryname and qrypersout are set only
                // when exactly one query matches.
                while (rs.next())
                    {

                        String rsquery =  rs.getString("QUERY_NAME");
                        listquery.add(rsquery);
                        cat.debug("Found query: "+ rsquery);
                        
                    }
                rs.close();
                st.close();
                if (listquery.size() == 0) 
                    {
                        System.err.println("No Queries found for dynamic deployment group "+DEPGROUP);
                        System.exit(4);
                    }
                if (listquery.size() > 1) 
                    {
                        System.err.println("More then one Query found for dynamic deployment group "+DEPGROUP);
                        System.exit(5);
                    }

                // After the size checks the list holds exactly one entry, so getLast returns that
                // sole name.
                queryname = listquery.getLast().toString();
                // The output file is the query name with ".per" in the temp directory, so "/tmp"
                // and query "Q1" give "/tmp/Q1.per".
                qrypersout = new File(System.getProperty("java.io.tmpdir"), queryname+".per").getPath();
                cat.debug("Using temporary persistent output file with name: " + qrypersout);
                

            }
         catch (SQLException se) {
            System.err.println("Threw a SQLException getting query name.");
            System.err.println (se.getMessage());
            System.exit(3);
        }
            

    }
    ///////////////////////////////////
    /// get the foldertype
    /// SOURCEFOLDERTYPE="GLOBAL" | "LOCAL"
    private String Getfldrtype(String foldername)
    {
        
// Reads the shared flag of a folder by its name. ctlxml calls this once per folder to fill both
// SOURCEFOLDERTYPE and TARGETFOLDERTYPE.
String SQLSTMT = "select IS_SHARED from "+schemaname+".OPB_SUBJECT where SUBJ_NAME = ?";
// Starts at 2, a value that is not 1, so a folder with no matching row falls into the LOCAL branch
// below.
int shared_flag = 2;
String FOLDERTYPE = "";

        cat.debug("Preparing SQL statement to determine of folder " + foldername + " is set to shared: "+ SQLSTMT);
        try
                {
                PreparedStatement st = conn.prepareStatement(SQLSTMT);
                st.setString(1, foldername);
                ResultSet rs = st.executeQuery();
                // If several rows match the name, each overwrites shared_flag, and the last row
                // read decides the type.
                while (rs.next())
                    {
                    shared_flag =  rs.getInt("IS_SHARED");

                    cat.debug(foldername+" is shared flag = "+ shared_flag);


                    }

                rs.close();
                st.close();
                
                // Only the value 1 gives GLOBAL. A 0, the starting 2 when no row matched, or any
                // other number all give LOCAL.
                if (shared_flag == 1) {
                    
                    FOLDERTYPE = "GLOBAL";
                    cat.debug(foldername+" folder type is now set to: "+FOLDERTYPE);
                    }
                    
                else {
                    
                    FOLDERTYPE = "LOCAL";
                    cat.debug(foldername+" folder type is now set to: "+FOLDERTYPE);
                    }
        }
         catch (SQLException se) {
            System.err.println("Threw a SQLException getting query name.");
            System.err.println (se.getMessage());
            
            // System.exit does not return, so the empty FOLDERTYPE set above is never handed back
            // to ctlxml.
            System.exit(3);
        }
        return FOLDERTYPE;
    }  
    
    ///////////////////////////////////
    /// Connect to the database
    ///
    public Connection connectToDatabaseOrDie() 
    {
        
        String DBTYPE = "";
        String servername = "";
        String dbname = "";
        String portname = "";
        String username = "";
        String password = "";
        Properties props = new Properties();    
        
        try {
            // The path is relative to the working directory. A missing file or key, where get
            // returns null and toString throws, is printed and the process exits with 1. An
            // unknown DBTYPE leaves dbclass empty, so loading the driver below fails and the
            // process exits with 1.
            FileInputStream propsin = new FileInputStream("config/repodatabase.properties");
            props.load(propsin);
            propsin.close();
            DBTYPE = props.get("DATABASE_TYPE").toString();
            servername = props.get("SERVER_NAME").toString();
            dbname = props.get("DATABASE_NAME").toString();
            portname = props.get("DATABASE_PORT").toString();
            username = props.get("USERNAME").toString();
            password = props.get("PASSWORD").toString();
            schemaname = props.get("SCHEMA_NAME").toString();
            cat.debug("Reading parameters from config/repodatabase.properties to connect to repository database:");
            cat.debug("Database Type=" +DBTYPE);
            cat.debug("  Server Name="+servername);
            cat.debug("Database Name="+dbname);
            cat.debug("  Port Number=" +portname);
            cat.debug("     Username="+username);
            cat.debug("     Password=*****");
            cat.debug("       Schema=" +schemaname);
        
        } catch (Exception pe) {
            pe.printStackTrace();
            System.exit(1);
        }   
        // DATABASE_TYPE is compared ignoring case, so "oracle" and "Oracle" both select the Oracle
        // driver. The branch chosen sets both the driver class and the URL form used below.
        if (DBTYPE.equalsIgnoreCase("ORACLE")) 
        {
        dbclass = "oracle.jdbc.OracleDriver";
        // With server S, port P and database D this gives jdbc:oracle:thin:@S:P:D, where D is
        // treated as the SID.
        connectionString = "jdbc:oracle:thin:@" + servername + ":" + portname + ":" + dbname;
        
        }
        else if (DBTYPE.equalsIgnoreCase("SQLSERVER"))
        {
        dbclass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        connectionString = "jdbc:sqlserver://" + servername + ":" + portname + ";databaseName=" + dbname +";user=" + username +";password=" + password;
        
        }
        else if (DBTYPE.equalsIgnoreCase("TERADATA"))
        {
        dbclass = "com.teradata.jdbc.TeraDriver";
        // Only server and database enter this URL; DATABASE_PORT is read but not used, and the
        // session is fixed to ANSI mode with UTF8 characters.
        connectionString = "jdbc:teradata://" + servername + "/database=" + dbname + ",tmode=ANSI,charset=UTF8";
        
        }
        else if (DBTYPE.equalsIgnoreCase("DB2"))
        {
        dbclass = "com.ibm.db2.jcc.DB2Driver";
        connectionString = "jdbc:db2://" + servername + ":" + portname +"/"+dbname;
        
        }
        else if (DBTYPE.equalsIgnoreCase("ODBC"))
        {
        dbclass = "sun.jdbc.odbc.JdbcOdbcDriver";
        // DATABASE_NAME serves as the ODBC data source name; the server name and port are not part
        // of this URL.
        connectionString = "jdbc:odbc:"+dbname;
                
        }
        else
        {
        System.err.println("Can not connect to database type "+DBTYPE);
        }
    try {

        // Loading the class lets the driver register itself with DriverManager before
        // getConnection looks for one that accepts the URL.
        Class.forName(dbclass);
        cat.debug("Using DBCLASS=" +dbclass);
        // The connection is kept in the conn field. GetQuery, populateFolderList and Getfldrtype
        // all query through it, and execute closes it.
        conn = DriverManager.getConnection(connectionString,username,password);
        // mask the password that the SQL Server URL carries
        cat.debug("Successfully connected to "+connectionString.replace(";password=" + password, ";password=*****")+" as "+username);
        
    } catch (ClassNotFoundException e) {
        e.printStackTrace();
        System.exit(1);
    } catch (SQLException e) {
        e.printStackTrace();
        // A driver that loads but can not connect, for example because of a wrong host or bad
        // credentials, ends the process with 2, separate from the 1 for a missing driver class.
        System.exit(2);
    }

    // Returns the same object held in conn; execute ignores the return value and uses the field.
    return conn;
    }

    
    
    //////////////////////////////////
    /// MAIN, parse command line parameters.
    //////////////////////////////////
    public static void main(String[] args) throws Exception{
        
        // GnuParser accepts multi-letter option names with a single dash, so -dyn, -debug and -dgn
        // are matched as whole names rather than as bundled single letters.
        CommandLineParser parser = new GnuParser();
        Options options = new Options();
        // Options added this way take no argument and only toggle a switch, which main later turns
        // into "YES" or a file default.
        options.addOption("h", "help", false, "Print this usage information");
        options.addOption("dyn", false, "Optional. Specifies deployment group is dynamic");
        options.addOption("cpi", false,"Optional. Copies SAP installed ABAP program.");
        options.addOption("cmp", false,"Optional. Copies mapping variable persistent values.");
        options.addOption("cwv", false,"Optional. Copies workflow variable persistentvalues.");
        options.addOption("cws", false,"Optional. Copies workflow logs.");
        options.addOption("cdp", false,"Optional. Copies dependency information for objects in mappings.");
        options.addOption("cdg", false,"Optional. Copies the deployment group along with the objects in the deployment group to the target repository.");
        options.addOption("vtr", false,"Optional. Validates objects in the target repository.");
        options.addOption("lvo", false,"Optional. Copies the latest version.");
        options.addOption("rgv", false,"Optional. Keeps the current value for Sequence Generator or Normalizer transformations.");
        options.addOption("rsn", false,"Optional. Retains server-network-related values in tasks.");
        options.addOption("rmv", false,"Optional. Retains mapping variable persistent values in the target.");
        options.addOption("csg", false,"Optional. Removes objects from the source group after deploying.");
        options.addOption("roo", false,"Optional. Specifies whether to retain the owner of the deployment group being replaced in the target repository. Use only with -dgn");
        options.addOption("man", false,"Optional. Compares folders if objects in the target folder have been created or modified since the previous deployment.");
        options.addOption("tmv", false,"Optional. Moves the label from a different version of the object in the target group to the deployment group version of the object. ");
        options.addOption("smv", false,"Optional. Moves the label from a different version of the object in the source group to the deployment group version of the object.");
        options.addOption("debug", false, "Optional. Sets debugging output flag");

        // OptionBuilder keeps its settings in static state that create consumes and resets. Each
        // option's calls must therefore end in create before the next option's calls begin, or
        // settings leak into the wrong option.
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Overrides the default deployment options file. Indicate full path and file name.");
        OptionBuilder.withArgName("OVERRIDEOPTFILE");
        options.addOption(OptionBuilder.create("opt"));                        
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Overrides the default comment and adds a comment in the target repository when you copy or deploy an object. You must also use -lvo to use this attribute.");
        OptionBuilder.withArgName("CHECKIN_COMMENTS");
        options.addOption(OptionBuilder.create("ccm"));

        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Integration Service registered in the target repository to run workflows. For any deployment, you can specify one default server name.");
        OptionBuilder.withArgName("DEFAULTSERVERNAME");
        options.addOption(OptionBuilder.create("isn"));
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Creates a deployment group with this name. Ignored if -dgn is specified. Default is the source deployment group name.");
        OptionBuilder.withArgName("NEWDEPLOYGROUPNAME");
        options.addOption(OptionBuilder.create("ndn"));
        
         OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Name of the deployment group to be replaced.");
        OptionBuilder.withArgName("DGNAME");
        options.addOption(OptionBuilder.create("rdg"));
        
         OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Applies a label to all the objects in the source group.");
        OptionBuilder.withArgName("SOURCELABELNAME");
        options.addOption(OptionBuilder.create("sln"));
        
         OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Applies a label to all the objects in the target group.");
        OptionBuilder.withArgName("TARGETLABELNAME");
        options.addOption(OptionBuilder.create("tln"));
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Owner of the copied deployment group. Default is the owner of the source deployment group.");
        OptionBuilder.withArgName("TGTOWNUSERNAME");
        options.addOption(OptionBuilder.create("tun"));
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Security domain of the target deployment group.");
        OptionBuilder.withArgName("TGTOWNSECURITYDOMAIN");
        options.addOption(OptionBuilder.create("tsd"));
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Owner of the deployed deployment group in the target repository.");
        OptionBuilder.withArgName("DGOWNUSERNAME");
        options.addOption(OptionBuilder.create("dfu"));
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Name of the security domain that the owner of the deployed deployment group belongs to.");
        OptionBuilder.withArgName("DGOWNSECURITYDOMAIN");
        options.addOption(OptionBuilder.create("dfs"));
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Group owner of the deployed deployment group in the target repository.");
        OptionBuilder.withArgName("DGOWNGROUPNAME");
        options.addOption(OptionBuilder.create("dfn"));

        // -dgn and -out are the only required options. If either is absent, parse throws
        // MissingOptionException, which the handler below turns into the usage text and exit code
        // 1.
        OptionBuilder.isRequired(true);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Required: Deployment group name to deploy");
        OptionBuilder.withArgName("DEPGROUP");
        options.addOption(OptionBuilder.create("dgn"));        
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Optional. Period of time (in seconds) that pmrep attempts to acquire locks on objects in the target repository. A value of 0 fails the copy operation immediately if pmrep cannot obtain a lock. A value of -1 instructs pmrep to wait indefinitely until it acquires locks or the user cancels the operation. Default is -1.");
        OptionBuilder.withArgName("DEPLOYTIMEOUT");
        options.addOption(OptionBuilder.create("dto"));         
                
        OptionBuilder.isRequired(true);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Required: Full and filename for XML control output");
        OptionBuilder.withArgName("outputctlfilename");
        options.addOption(OptionBuilder.create("out")); 
            
    try {
           CommandLine commandLine = parser.parse(options, args);
            // -h is checked only after parse succeeds, so -h given alone still fails the
            // required-option check and reaches the MissingOptionException branch. That branch
            // also shows usage, but exits with 1 rather than 0.
            if(commandLine.hasOption('h'))
            {
              usage();
              // usage has already waited for Enter before this exit runs.
              System.exit(0);
            }
            // -opt replaces the default path config/DeploymentgroupOptions.ini, which is relative
            // to the working directory.
            if (commandLine.hasOption("opt"))
                {
                OVERRIDEOPTFILE = commandLine.getOptionValue("opt");
                }
                else
                {
                OVERRIDEOPTFILE = "config/DeploymentgroupOptions.ini";  
                }
                
           // The options file must be readable and hold every section. If not, the exception is
           // printed by the last catch below, and the process exits with 1.
           Ini optionsini = new Ini();
           FileReader optreader = new FileReader(OVERRIDEOPTFILE);
           optionsini.load(optreader);
           optreader.close();
               
           // Ini acts as a map of section names, so a missing section comes back as null. The
           // first get on such a section then throws, and the generic catch below ends the run.
           Profile.Section optsectionparam = optionsini.get("DEPLOYPARAMS");
           Profile.Section ctlsectionfldr = optionsini.get("OVERRIDEFOLDER");
           Profile.Section ctlsectiongrp = optionsini.get("DEPLOYGROUP");
           Profile.Section ctlsectionrepdg = optionsini.get("REPLACEDG");
           Profile.Section ctlsectiontgtowner = optionsini.get("TARGETOWNER");
           Profile.Section ctlsectionlbl = optionsini.get("APPLYLABEL");
           Profile.Section ctlsectionfldrowner = optionsini.get("DEPLOYEDFOLDEROWNER");
           
 
           // For every switch below, presence gives "YES" and absence takes the file value. A
           // switch can therefore turn an option on but never off. Example: with
           // COPYPROGRAMINFO=NO in the file, -cpi gives YES; without -cpi the result is NO.
           if (commandLine.hasOption("cpi"))
                {COPYPROGRAMINFO = "YES";}
                else
                {COPYPROGRAMINFO = optsectionparam.get("COPYPROGRAMINFO");}  
                
           if (commandLine.hasOption("cmp"))
                {COPYMAPVARPERVALS = "YES";}
                else
                {COPYMAPVARPERVALS = optsectionparam.get("COPYMAPVARPERVALS");} 
                
           if (commandLine.hasOption("cwv"))
                {COPYWFLOWVARPERVALS = "YES";}
                else
                {COPYWFLOWVARPERVALS = optsectionparam.get("COPYWFLOWVARPERVALS");}
           
           if (commandLine.hasOption("cws"))
                {COPYWFLOWSESSLOGS = "YES";}
                else
                {COPYWFLOWSESSLOGS = optsectionparam.get("COPYWFLOWSESSLOGS");} 
           if (commandLine.hasOption("cdp"))
                {COPYDEPENDENCY = "YES";}
                else
                {COPYDEPENDENCY = optsectionparam.get("COPYDEPENDENCY");} 
           if (commandLine.hasOption("cdg"))
                {COPYDEPLOYMENTGROUP = "YES";}
                 else
                {COPYDEPLOYMENTGROUP = optsectionparam.get("COPYDEPLOYMENTGROUP");} 
           if (commandLine.hasOption("vtr"))
                {VALIDATETARGETREPOSITORY = "YES";}
                 else
                {VALIDATETARGETREPOSITORY = optsectionparam.get("VALIDATETARGETREPOSITORY");} 
           if (commandLine.hasOption("lvo"))
                {LATESTVERSIONONLY = "YES";}
               else
                {LATESTVERSIONONLY = optsectionparam.get("LATESTVERSIONONLY");} 
           if (commandLine.hasOption("rgv"))
                {RETAINGENERATEDVAL = "YES";} 
                else
                {RETAINGENERATEDVAL = optsectionparam.get("RETAINGENERATEDVAL");}  
           if (commandLine.hasOption("rsn"))
                {RETAINSERVERNETVALS = "YES";} 
                else
                {RETAINSERVERNETVALS = optsectionparam.get("RETAINSERVERNETVALS");} 
           if (commandLine.hasOption("rmv"))
                {RETAINMAPVARPERVALS = "YES";} 
                else
                {RETAINMAPVARPERVALS = optsectionparam.get("RETAINMAPVARPERVALS");} 
           // These options take their defaults from the DEPLOYGROUP, REPLACEDG, OVERRIDEFOLDER and
           // APPLYLABEL sections rather than DEPLOYPARAMS, matching the element ctlxml later puts
           // each one on.
           if (commandLine.hasOption("csg"))
                {CLEARSRCDEPLOYGROUP = "YES";} 
                else
                {CLEARSRCDEPLOYGROUP = ctlsectiongrp.get("CLEARSRCDEPLOYGROUP");}
           if (commandLine.hasOption("roo"))
                {RETAINORIGINALOWNER = "YES";} 
                 else
                {RETAINORIGINALOWNER = ctlsectionrepdg.get("RETAINORIGINALOWNER");} 
           if (commandLine.hasOption("man"))
                {MODIFIEDMANUALLY = "YES";} 
                 else
                {MODIFIEDMANUALLY = ctlsectionfldr.get("MODIFIEDMANUALLY");} 
           if (commandLine.hasOption("tmv"))
                {TARGETMOVELABEL = "YES";} 
                else
                {TARGETMOVELABEL = ctlsectionlbl.get("TARGETMOVELABEL");}
           if (commandLine.hasOption("smv"))
                {SOURCEMOVELABEL = "YES";}
                else
                {SOURCEMOVELABEL = ctlsectionlbl.get("SOURCEMOVELABEL");} 
           
           // -dyn and -debug have no file default; leaving either out always means "NO".
           if (commandLine.hasOption("dyn"))
                {DEPTYPE = "YES";}
                 else
                {DEPTYPE = "NO";} 
           if (commandLine.hasOption("debug"))
                {debugflag = "YES";}
                 else
                {debugflag = "NO";}                  
           // For options that carry a value, the command-line argument wins, and without it the
           // same-named file entry is used.
           if (commandLine.hasOption("ccm"))
                {CHECKIN_COMMENTS = commandLine.getOptionValue("ccm");}
                 else
                {CHECKIN_COMMENTS = optsectionparam.get("CHECKIN_COMMENTS") ;}
           if (commandLine.hasOption("isn"))
                {DEFAULTSERVERNAME = commandLine.getOptionValue("isn");}
                 else
                {DEFAULTSERVERNAME = optsectionparam.get("DEFAULTSERVERNAME") ;}
           // The reads that pass "" as a second argument are for names ctlxml later trims or
           // compares, which would throw on null. They cover the new group name, the replaced
           // group name, both label names and both owner user names.
           if (commandLine.hasOption("ndn"))
                {NEWDEPLOYGROUPNAME = commandLine.getOptionValue("ndn");}
                 else
                {NEWDEPLOYGROUPNAME = ctlsectiongrp.get("NEWDEPLOYGROUPNAME", "");} 
           if (commandLine.hasOption("rdg"))
                {DGNAME = commandLine.getOptionValue("rdg");}
                 else
                {DGNAME = ctlsectionrepdg.get("DGNAME", "");}            
           if (commandLine.hasOption("sln"))
                {SOURCELABELNAME = commandLine.getOptionValue("sln");}
                 else
                {SOURCELABELNAME = ctlsectionlbl.get("SOURCELABELNAME", ""); }
           if (commandLine.hasOption("tln"))
                {TARGETLABELNAME = commandLine.getOptionValue("tln");}
                 else
                {TARGETLABELNAME = ctlsectionlbl.get("TARGETLABELNAME", ""); }
           if (commandLine.hasOption("tun"))
                {TGTOWNUSERNAME = commandLine.getOptionValue("tun");}
                 else
                {TGTOWNUSERNAME = ctlsectiontgtowner.get("USERNAME", ""); }
           if (commandLine.hasOption("tsd"))
                {TGTOWNSECURITYDOMAIN = commandLine.getOptionValue("tsd");}
                 else
                {TGTOWNSECURITYDOMAIN = ctlsectiontgtowner.get("SECURITYDOMAIN") ;}
           if (commandLine.hasOption("dfu"))
                {DGOWNUSERNAME = commandLine.getOptionValue("dfu");}
                 else
                {DGOWNUSERNAME = ctlsectionfldrowner.get("USERNAME", "");}
           if (commandLine.hasOption("dfs"))
                {DGOWNSECURITYDOMAIN = commandLine.getOptionValue("dfs");}
                 else
                {DGOWNSECURITYDOMAIN = ctlsectionfldrowner.get("SECURITYDOMAIN");}
           if (commandLine.hasOption("dfn"))
                {DGOWNGROUPNAME = commandLine.getOptionValue("dfn");}
                 else
                {DGOWNGROUPNAME = ctlsectionfldrowner.get("GROUPNAME");}                  
           if (commandLine.hasOption("dgn"))
                {DEPGROUP = commandLine.getOptionValue("dgn");}
                else
                {DEPGROUP = "";} 
           if (commandLine.hasOption("dto"))
                {DEPLOYTIMEOUT = commandLine.getOptionValue("dto");}
                 else
                {DEPLOYTIMEOUT = optsectionparam.get("DEPLOYTIMEOUT");}                
           if (commandLine.hasOption("out"))
                {outputctlfilename = commandLine.getOptionValue("out");}
                else
                {outputctlfilename = DEPGROUP+"_control.xml";}               
                   
                                       
      

        }
        catch (MissingOptionException e)
        {
             // Java requires the subclass catches first, since both MissingOptionException and
             // MissingArgumentException extend ParseException. Here usage waits for Enter, and
             // then the run exits with 1.
             usage();
             System.exit(1);
        }
        catch (MissingArgumentException a)
        {
             // An option given without its value only prints that option. With no exit here,
             // control falls through to execute with whatever fields were set before the failure.
             System.err.println(a.getOption());
            
        }
        catch (ParseException e)
        {
             e.printStackTrace();
        }
        catch (Exception ie)
        {
            // Reached for an unreadable options file, a missing section, or any other non-parse
            // failure; the stack trace is printed before exiting with 1.
            ie.printStackTrace();
            System.exit(1);
            
        }
        // Also reached after the ParseException catch, using whatever fields were set before the
        // failure.
        new createdeployctl().execute();
    }
    
    
    public static void usage() {


    // The help text is fixed here, not generated from Options, so adding or renaming an option
    // also means editing these lines.
    System.out.println("USAGE: createinfactl -dgn <DEPGROUP> -out <outputfile.xml>");
    System.out.println(" ");
    System.out.println("Required Arguments.");
    System.out.println("-dgn <DEPGROUP>               : Deployment group name to deploy");
    System.out.println("-out <outputctlfilename>      : Full path and filename for XML control output");
    System.out.println(" ");
    System.out.println("Optional Arguments (Defaults can be set in config/DeploymentgroupOptions.ini file).");
    System.out.println("-opt <OVERRIDEOPTFILE>        : Overrides the default deployment options file. Indicate full path and file name.");
    System.out.println("-isn <DEFAULTSERVERNAME>      : Integration Service registered in the target repository to run workflows. For any deployment, you can specify one\n                                default server name.");
    System.out.println("-tln <TARGETLABELNAME>        : Applies a label to all the objects in the target group.");
    System.out.println("-sln <SOURCELABELNAME>        : Applies a label to all the objects in the source group.");
    System.out.println("-ndn <NEWDEPLOYGROUPNAME>     : Creates a deployment group with this name. Ignored if -rdg is specified. Default is the source deployment group name.");
    System.out.println("-ccm <CHECKIN_COMMENTS>       : Overrides the default comment and adds a comment in the target repository when you copy or deploy an object. You must\n                                also use -lvo to use this attribute.");
    System.out.println("-dfn <DGOWNGROUPNAME>         : Group owner of the deployed deployment group in the target repository.");
    System.out.println("-dfs <DGOWNSECURITYDOMAIN>    : Name of the security domain that the owner of the deployed deployment group belongs to.");
    System.out.println("-dfu <DGOWNUSERNAME>          : Owner of the deployed deployment group in the target repository.");
    System.out.println("-dto <DEPLOYTIMEOUT>          : Period of time (in seconds) that pmrep attempts to acquire locks on objects in the target repository.\n                                A value of 0 fails the copy operation immediately if pmrep cannot obtain a lock. A value of -1 instructs\n                                pmrep to wait indefinitely until it acquires locks or the user cancels the operation. Default is -1.");
    System.out.println("-rdg <DGNAME>                 : Name of the deployment group to be replaced.");
    System.out.println("-tsd <TGTOWNSECURITYDOMAIN>   : Security domain of the target deployment group.");
    System.out.println("-tun <TGTOWNUSERNAME>         : Owner of the copied deployment group. Default is the owner of the source deployment group.");
    System.out.println(" ");
    System.out.println("Optional flags. (Defaults can be set in config/DeploymentgroupOptions.ini file).");
    System.out.println("-h                            : Print this usage information");
    System.out.println("-debug                        : Sets debugging output flag");
    System.out.println("-dyn                          : Specifies deployment group is dynamic, default is static.");
    System.out.println("-cdg                          : Copies the deployment group along with the objects in the deployment group to the target repository.");
    System.out.println("-cdp                          : Copies dependency information for objects in mappings.");
    System.out.println("-cmp                          : Copies mapping variable persistent values.");
    System.out.println("-cpi                          : Copies SAP installed ABAP program.");
    System.out.println("-csg                          : Removes objects from the source group after deploying.");
    System.out.println("-cws                          : Copies workflow logs.");
    System.out.println("-cwv                          : Copies workflow variable persistentvalues.");
    System.out.println("-lvo                          : Copies the latest version.");
    System.out.println("-man                          : Compares folders if objects in the target folder have been created or modified since the previous deployment.");
    System.out.println("-rgv                          : Keeps the current value for Sequence Generator or Normalizer transformations.");
    System.out.println("-rmv                          : Retains mapping variable persistent values in the target.");
    System.out.println("-roo                          : Specifies whether to retain the owner of the deployment group being replaced in the target repository. Use only with -rdg.");
    System.out.println("-rsn                          : Retains server-network-related values in tasks.");
    System.out.println("-smv                          : Moves the label from a different version of the object in the source group to the deployment group version of the object.");
    System.out.println("-tmv                          : Moves the label from a different version of the object in the target group to the deployment group version of the object.");
    System.out.println("-vtr                          : Validates objects in the target repository.");
    System.out.println(" ");
    System.out.println("");
    // Blocks on a one-byte read of standard input, so after -h or a missing option the process
    // waits for Enter before the caller's exit. A closed input returns at once, and an IOException
    // exits with 1 instead.
    System.out.println("Press Enter to exit");
    try {
              System.in.read();
        } catch(IOException e) {
            System.exit(1);
    }


    }
    
    /**
     * Execute PMREP to run the query of the dynamic deployment group
     * and write its result to the persistent output file.
     */
    public void execquery()  throws Exception {
        
        
        // Passes the single query name and the temp file path. A nonzero status exits with 5, so
        // parseqryfile only runs after a zero status.
        int pmreturn = ExecPmrep.repquery(queryname,qrypersout);
// If something abnormal is encountered, exit     
        if (pmreturn != 0)
            {
                System.out.println("Error executing query " + queryname);
                System.exit(5);
            }  
            }
    
    /**
     * Reads the query persistent output file and adds the folder
     * in the second column of each line to the folder list.
     */

    public void parseqryfile()  throws Exception {        // parse Query persistent file
        // The file read here is the one whose path GetQuery computed and execquery handed to
        // pmrep.
        cat.debug("Reading persistent output file: " + qrypersout);
        
        String[] datavalue;
   //Read the persistent query file
     BufferedReader bReader = new BufferedReader(new FileReader(qrypersout));
                String line;
                
                try {
                // readLine strips the line ending, so the second field carries no trailing newline
                // into the folder name.
                while( (line = bReader.readLine()) != null) {   
                    datavalue  = line.split(",");
                    // Each line is split on commas and only the second field is kept, so
                    // "a,FOLDER1,b" adds "FOLDER1". A line with no comma has no second field and
                    // throws, which ends the run with 1 before any XML is written. The set drops
                    // repeats, so a folder named on many lines appears once, in first-seen order.
                    lhashqry.add(datavalue[1]);    
 
                }  
                } finally {
                // The finally block closes the reader both when the loop ends normally and when a
                // short line throws.
                bReader.close();
                }
                // Copies the set into listfolders as Folder objects, appending after any entries
                // already present. On the dynamic path execute calls this only once, so the list
                // starts empty.
                Iterator itr = lhashqry.iterator();
                
                while(itr.hasNext())
                {
                    Folder folder = new Folder();
                    folder.name = itr.next().toString();
                    listfolders.add (folder);
                    cat.debug("Found folder: "+ folder.name);
                }
    }
    
    /**
     * Main Execute method
     * connects to the repository database, builds the folder list
     * of the deployment group and writes the control XML file.
     */    
    public void execute() 
    {
        try {
            // Logging is configured from a classpath properties file rather than the working
            // directory, so this step behaves the same wherever the tool is started.
            Properties props = new Properties();
            // The name has no leading slash, so it is resolved beside this class in the
            // com/zalvoto package on the classpath. If it is missing, load is given null and
            // throws, and execute stops before connecting.
            props.load(this.getClass().getResourceAsStream("log4j.properties"));
            PropertyConfigurator.configure(props);
            // The level is set after configure, so DEBUG applies on top of whatever level
            // log4j.properties gave this category.
            if (debugflag.equalsIgnoreCase("YES")) 
                {
                    cat.setLevel(Level.DEBUG);
                    cat.debug("Setting output to DEBUG mode");
                    // Only announces a file name; where log output actually goes is decided by
                    // log4j.properties.
                    cat.debug("Debug log file name: createinfactl.log");

                }           
     
            // Creating the StreamResult writes nothing yet; the output file is produced when
            // writeCTLXML runs the transform.
            ctlout = new StreamResult(outputctlfilename);

            cat.debug("Preparing to connect to database");
            // The return value is ignored; the conn field set inside the call is what the later
            // steps use.
            connectToDatabaseOrDie();
            
            // The dynamic path has a fixed order. GetQuery sets queryname and qrypersout,
            // execquery writes the file through pmrep, and parseqryfile reads it into the folder
            // list.
            if (DEPTYPE == "YES")
            {
                cat.debug("Using Dynamic deployment group option");
                GetQuery();

                execquery();

                parseqryfile();
            }
            else
            {
                cat.debug("Using static deployment group option");
                populateFolderList();
            }
                
            // ctlxml must run while the connection is open, because it calls Getfldrtype for every
            // folder in the list.
            ctlxml();
            // The connection is closed before the file is written, so a write failure does not
            // leave it open.
            conn.close();
                    
            writeCTLXML();


        } catch (Exception e) {
            // An unreadable query output file or options file, or a control file that can not be
            // written, ends the run with 1.
            e.printStackTrace();
            System.exit(1);
        }
        
            
        
    }   
    

    public void ctlxml() throws ParserConfigurationException,
            IOException {

        // Reused only to walk listfolders below.
        Iterator it;
        cat.debug("Creating XML Elements");
        DocumentBuilderFactory factory = 
            DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        DOMImplementation implctl = builder.getDOMImplementation();



        // A null namespace and null doctype give a plain DEPLOYPARAMS document element. The DTD
        // reference is added only when writeCTLXML serializes the tree.
        xmlctldoc = implctl.createDocument(null, "DEPLOYPARAMS", null);
        
        
        ctlroot = xmlctldoc.getDocumentElement();
        ctlroot.setAttribute("DEFAULTSERVERNAME",DEFAULTSERVERNAME);
        ctlroot.setAttribute("COPYPROGRAMINFO",COPYPROGRAMINFO) ;
        ctlroot.setAttribute("COPYMAPVARPERVALS", COPYMAPVARPERVALS);
        ctlroot.setAttribute("COPYWFLOWVARPERVALS", COPYWFLOWVARPERVALS );
        ctlroot.setAttribute("COPYWFLOWSESSLOGS", COPYWFLOWSESSLOGS);
        ctlroot.setAttribute("COPYDEPENDENCY",COPYDEPENDENCY);
        ctlroot.setAttribute("COPYDEPLOYMENTGROUP",COPYDEPLOYMENTGROUP);
        ctlroot.setAttribute("VALIDATETARGETREPOSITORY",VALIDATETARGETREPOSITORY);
        ctlroot.setAttribute("LATESTVERSIONONLY",LATESTVERSIONONLY);
        // CHECKIN_COMMENTS is written only when LATESTVERSIONONLY, trimmed and compared ignoring
        // case, equals YES. The null check guards a missing file key. Example: " yes " qualifies,
        // while "Y" or null leave the attribute out.
        if (LATESTVERSIONONLY != null && LATESTVERSIONONLY.trim().equalsIgnoreCase("YES"))
        {
        ctlroot.setAttribute("CHECKIN_COMMENTS",CHECKIN_COMMENTS);
        }
        ctlroot.setAttribute("DEPLOYTIMEOUT",DEPLOYTIMEOUT);
        ctlroot.setAttribute("RETAINGENERATEDVAL",RETAINGENERATEDVAL);
        ctlroot.setAttribute("RETAINSERVERNETVALS",RETAINSERVERNETVALS);
        ctlroot.setAttribute("RETAINMAPVARPERVALS",RETAINMAPVARPERVALS);
            
              
        ctldepgroup = xmlctldoc.createElement("DEPLOYGROUP");
        ctldepgroup.setAttribute("CLEARSRCDEPLOYGROUP", CLEARSRCDEPLOYGROUP);
        // NEWDEPLOYGROUPNAME is written only when it is non-blank and no replaced group is named.
        // Example: -ndn NEWDG together with -rdg OLDDG yields REPLACEDG with DGNAME=OLDDG and no
        // NEWDEPLOYGROUPNAME attribute. The value is written untrimmed.
        if (NEWDEPLOYGROUPNAME.trim().length() != 0 && DGNAME.trim().length() == 0)
        // only add if not an empty string
        {
        ctldepgroup.setAttribute("NEWDEPLOYGROUPNAME", NEWDEPLOYGROUPNAME);
        }
        ctlroot.appendChild(ctldepgroup);
        
        // REPLACEDG becomes the first child of DEPLOYGROUP, ahead of the folders appended below.
        if (DGNAME.trim().length() != 0 )
        // only add if not an empty string
        {
            ctlrepdg =  xmlctldoc.createElement("REPLACEDG");
            ctlrepdg.setAttribute("DGNAME", DGNAME);
            ctlrepdg.setAttribute("RETAINORIGINALOWNER", RETAINORIGINALOWNER);
            ctldepgroup.appendChild(ctlrepdg);
        }

        // One OVERRIDEFOLDER element is emitted per list entry, in list order.
        it = listfolders.iterator();
        while (it.hasNext()) 
                {
                    Folder folder = (Folder) it.next();
            // Runs a database query for each folder, which is why the connection must still be
            // open here.
            String foldertype = Getfldrtype(folder.name);
             ctlfolder = xmlctldoc.createElement("OVERRIDEFOLDER");
                    // The options file is opened and parsed again for every folder, so a group
                    // with N folders reads it N times.
                    Ini optionsini = new Ini();
                    FileReader optreader = new FileReader(OVERRIDEOPTFILE);
                    optionsini.load(optreader);
                    optreader.close();
                    
                    Profile.Section ctlsectionfldr = optionsini.get("OVERRIDEFOLDER");
                    //look up a target folder substitution for this folder
                    
                    String foldername;
                    // The OVERRIDEFOLDER section serves as a map from source folder name to target
                    // folder name. Example: an entry DEVFLD=PRODFLD sends DEVFLD to PRODFLD, and a
                    // folder with no entry keeps its own name as the target.
                    foldername = ctlsectionfldr.get(folder.name);

                    // Both branches write the same folder type for source and target; only
                    // TARGETFOLDERNAME differs between them.
                    if (foldername == null) { 
                        ctlfolder.setAttribute("SOURCEFOLDERNAME", folder.name);
                        ctlfolder.setAttribute("SOURCEFOLDERTYPE", foldertype);
                        ctlfolder.setAttribute("TARGETFOLDERNAME", folder.name);
                        ctlfolder.setAttribute("TARGETFOLDERTYPE", foldertype);

                    }
                    else {

                        ctlfolder.setAttribute("SOURCEFOLDERNAME", folder.name);
                        ctlfolder.setAttribute("SOURCEFOLDERTYPE", foldertype);
                        ctlfolder.setAttribute("TARGETFOLDERNAME",foldername);
                        ctlfolder.setAttribute("TARGETFOLDERTYPE", foldertype);
                        
                    }  
                   

            // Every folder gets the same MODIFIEDMANUALLY value, taken from -man or the file.
            ctlfolder.setAttribute("MODIFIEDMANUALLY", MODIFIEDMANUALLY);
            ctldepgroup.appendChild(ctlfolder);    
        }
        // APPLYLABEL is created when either label name is non-blank, and each half is written only
        // for its own name. Example: -tln L alone gives TARGETLABELNAME=L and TARGETMOVELABEL,
        // with no source attributes.
        if (SOURCELABELNAME.trim().length() != 0 || TARGETLABELNAME.trim().length() !=0 )
            // only add Labels if not an empty string
        {        
            ctlapplylabel = xmlctldoc.createElement("APPLYLABEL");
            if (SOURCELABELNAME.trim().length() != 0 )
            // only add if not an empty string
            {
                ctlapplylabel.setAttribute("SOURCELABELNAME", SOURCELABELNAME);
                ctlapplylabel.setAttribute("SOURCEMOVELABEL", SOURCEMOVELABEL );
            }
            if (TARGETLABELNAME.trim().length() != 0 )
            // only add if not an empty string
            {
                ctlapplylabel.setAttribute("TARGETLABELNAME", TARGETLABELNAME);
                ctlapplylabel.setAttribute("TARGETMOVELABEL", TARGETMOVELABEL );
            }
             // Appended after all folders, so the children of DEPLOYGROUP come in this order:
             // REPLACEDG, OVERRIDEFOLDER entries, APPLYLABEL, TARGETOWNER, DEPLOYEDFOLDEROWNER.
             ctldepgroup.appendChild(ctlapplylabel);
        }
        // Comparing the trimmed name with the empty string, ignoring case, is a blank test; a name
        // of spaces only skips TARGETOWNER.
        if (!TGTOWNUSERNAME.trim().equalsIgnoreCase("")) {
            ctltgtowner = xmlctldoc.createElement("TARGETOWNER");
            ctltgtowner.setAttribute("USERNAME", TGTOWNUSERNAME);
            ctltgtowner.setAttribute("SECURITYDOMAIN", TGTOWNSECURITYDOMAIN);
            ctldepgroup.appendChild(ctltgtowner);
        }
        if (!DGOWNUSERNAME.trim().equalsIgnoreCase("")) {
            ctldepfldrowner = xmlctldoc.createElement("DEPLOYEDFOLDEROWNER");
            ctldepfldrowner.setAttribute("USERNAME", DGOWNUSERNAME);
            ctldepfldrowner.setAttribute("SECURITYDOMAIN", DGOWNSECURITYDOMAIN);
            ctldepfldrowner.setAttribute("GROUPNAME", DGOWNGROUPNAME);
            ctldepgroup.appendChild(ctldepfldrowner);
        }        

        
    }

    /////////////////////////////////
    /// write to XML
    /// write the Document to the output stream
    ///
    /////////////////////////////////
    public void writeCTLXML() throws 
            TransformerConfigurationException, IOException, 
            TransformerException, Exception {
        // Wraps the whole document built by ctlxml as the transform source.
        DOMSource domSource = new DOMSource(xmlctldoc);
        // A transformer with no stylesheet copies the tree unchanged and only applies the output
        // settings below.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
      // "no" keeps the XML declaration at the top of the file.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // The declaration states UTF-8, and the file bytes are written in that encoding.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // Adds a DOCTYPE naming the root element with the system identifier depcntl.dtd, resolved
      // relative to the file by whatever reads it.
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "depcntl.dtd");

      // This transformer-specific key sets four spaces per nesting level; the INDENT setting below
      // is what turns indentation on.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");

      // The output file is created and written here, at the path given by -out.
      transformer.transform(domSource, ctlout);
            
        cat.debug("Finalizing and saving XML File");
        // Printed only after the transform returns, so a failed write reaches execute's catch
        // instead and exits with 1.
        System.out.println("Control XML file build successful");
    }



}
