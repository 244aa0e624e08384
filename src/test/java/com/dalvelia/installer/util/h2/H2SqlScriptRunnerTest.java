/*
 * Runs SQL files line by line into an H2 database in the temp folder through H2SqlScriptRunner,
 * then counts rows over plain JDBC with the same user and password.
 */
package com.dalvelia.installer.util.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2SqlScriptRunnerTest {

	@TempDir
	File dir;

	private long count(String table) throws Exception {
		// The URL joins the folder and database name that the runner was given, dir/db and pacsdb.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/db/pacsdb", "usr", "pwd");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void runsEachLineAndRollsBackWhenOneFails() throws Exception {
		File sql = new File(dir, "create-h2.sql");
		// Each line is one statement, with no semicolons.
		Files.writeString(sql.toPath(), "create table patient (pk bigint not null, name varchar(64), primary key (pk))\n"
				+ "insert into patient values (1, 'a')\n");
		H2SqlScriptRunner.run(sql, dir + "/db", "pacsdb", "usr", "pwd");
		assertEquals(1, count("patient"));

		// The second insert repeats key 1, so it fails; the insert of key 2 before it must be
		// rolled back as well, leaving the count at 1.
		Files.writeString(sql.toPath(), "insert into patient values (2, 'b')\ninsert into patient values (1, 'duplicate')\n");
		assertThrows(Exception.class, () -> H2SqlScriptRunner.run(sql, dir + "/db", "pacsdb", "usr", "pwd"));
		assertEquals(1, count("patient"));
	}
}
