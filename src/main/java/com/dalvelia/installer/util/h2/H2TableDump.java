/*
 * Connects to the H2 database at databaseDir/databaseName and asks the JDBC metadata for every
 * ordinary and system table, printing one line per table with its catalog, schema, type and name
 * to standard output.
 */
package com.dalvelia.installer.util.h2;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Dump the list of H2 tables.
 *
 */
public class H2TableDump {

    public static void dump(String databaseDir, String databaseName, String databaseUsr, String databasePwd) throws Exception {

        Connection conn = null;

        try {

            // H2 specific!
            Class.forName("org.h2.Driver");

            // The URL is the directory and name joined with a slash, so dir "/data" and name "db1"
            // give "jdbc:h2:/data/db1".
            conn = DriverManager.getConnection("jdbc:h2:" + databaseDir + "/" + databaseName, databaseUsr, databasePwd);

            DatabaseMetaData md = conn.getMetaData();

            Statement stmt = conn.createStatement();

            String[] types = {"TABLE","SYSTEM TABLE"};
            // The "%" pattern matches any table name, and the null catalog and schema do not
            // narrow the search.
            ResultSet metaRS = md.getTables(null, null, "%", types);

            StringBuilder sb = new StringBuilder();
            while (metaRS.next()) {
                // Cleared for each row so a line holds one table only.
                sb.setLength(0);
                String tableCatalog = metaRS.getString(1);
                sb.append("Catalog: ");
                sb.append(tableCatalog);
                String tableSchema = metaRS.getString(2);
                sb.append(" Schema: ");
                sb.append(tableSchema);
                // JDBC getTables puts the name in column 3 and the type in column 4; the type is
                // read first only to print it before the name.
                String tableType = metaRS.getString(4);
                sb.append(" Type: ");
                sb.append(tableType);
                String tableName = metaRS.getString(3);
                sb.append(" Name: ");
                sb.append(tableName);
                log(sb.toString());
            }

            stmt.close();
        }
        finally {
            // Close errors are swallowed so they never replace an exception thrown in the try
            // block.
            try { conn.close(); } catch (Exception ignore) { }
        }
    }

    private static void log(Object o) {
        System.out.println(H2TableDump.class.getSimpleName() + ": " + o);
    }
}
