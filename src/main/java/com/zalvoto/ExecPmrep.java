package com.zalvoto;

import org.apache.log4j.Category;

/**
 * Runs pmrep, taken from PATH, to execute the query of a dynamic deployment group. pmrep keeps
 * its connection between calls, so the user's own pmrep connect must have been run before.
 */
public class ExecPmrep {
    // The category of createdeployctl, so that -debug also shows the pmrep command.
    static Category cat =
            Category.getInstance(createdeployctl.class.getName());

    /**
     * Runs pmrep executequery -q queryname -u outputfile, lets its output through, waits for it
     * and returns its exit code.
     */
    public static int repquery(String queryname, String outputfile) throws Exception {
        cat.debug("Executing: pmrep executequery -q " + queryname + " -u " + outputfile);
        Process pmrep = new ProcessBuilder("pmrep", "executequery", "-q", queryname, "-u", outputfile)
                .inheritIO().start();
        int pmreturn = pmrep.waitFor();
        cat.debug("pmrep returned " + pmreturn);
        return pmreturn;
    }
}
