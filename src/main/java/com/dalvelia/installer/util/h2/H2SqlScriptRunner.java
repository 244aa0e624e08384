package com.dalvelia.installer.util.h2;

import com.dalvelia.installer.util.FileRead;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Run an sql script on H2.
 * This is done in one single transaction using a batch statement.
 *
 */
public class H2SqlScriptRunner {

    /**
     * Each line of the script file becomes one batch command, so every SQL statement must fit on a
     * single line and a statement split over several lines fails.
     */
    public static void run(File sqlScriptFile, String databaseDir, String databaseName, String databaseUsr, String databasePwd) throws Exception {

        log("running: " + sqlScriptFile.getAbsolutePath());

        if (!sqlScriptFile.exists()) {
            throw new FileNotFoundException(sqlScriptFile.getAbsolutePath());
        }

        Connection conn = null;

        try {

            // H2 specific!
            Class.forName("org.h2.Driver");

            conn = DriverManager.getConnection("jdbc:h2:" + databaseDir + "/" + databaseName, databaseUsr, databasePwd);

            // Auto-commit is turned off so the whole batch commits together at the end, or not at
            // all when a command fails.
            conn.setAutoCommit(false);

            Statement stmt = conn.createStatement();

            // split the script into lines
            String[] lines = FileRead.readLines(sqlScriptFile);

            // load them into the batch statement
            for (int i = 0; i < lines.length; i++) {
                String sql = lines[i];
                stmt.addBatch(sql);
            }

            // run them
            int[] result = stmt.executeBatch();

            // count the number of updates and failed commands
            int nUpdates = 0;
            int nFailed = 0;
            for (int i = 0; i < result.length; i++) {
                // A result code that matches none of the checks below is logged with an empty
                // status and is counted neither as an update nor as a failure.
                String s = "";
                if (result[i] >= 0) {
                    s = "SUCCESS";
                    nUpdates++;
                }
                else if (result[i] == Statement.SUCCESS_NO_INFO) {
                    s = "SUCCESS_NO_INFO";
                }
                else if (result[i] == Statement.EXECUTE_FAILED) {
                    s = "EXECUTE_FAILED";
                    nFailed++;
                }
                // The result index matches the line index because each line was added to the batch
                // in order.
                log("result[" + i + "]: " + s + ": " + lines[i]);
            }
            stmt.close();

            // fail without committing if any command failed
            if (nFailed > 0) {
                throw new Exception(nFailed + " commands failed. file: " + sqlScriptFile);
            }

            // commit the transaction
            conn.commit();

            log("update count: " + nUpdates);
        }
        finally {
            // This also runs when the connection could not be opened; closing a null connection
            // throws, and that exception is swallowed here.
            try { conn.close(); } catch (Exception ignore) { }
        }
    }

    private static void log(Object o) {
        System.out.println(H2SqlScriptRunner.class.getSimpleName() + ": " + o);
    }
}
