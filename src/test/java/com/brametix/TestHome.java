package com.brametix;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.ibatis.session.SqlSession;

/**
 * A fresh home folder (am.home) for one test class, and SQL run on its database.
 */
public class TestHome {

	public static Path create() throws IOException {
		Path home = Files.createTempDirectory("am-home");
		System.setProperty("am.home", home.toString());
		return home;
	}

	/** Runs one statement with its parameters. */
	public static void sql(String statement, Object... params) throws Exception {
		try (SqlSession session = AMDB.getConnection(IDBConnection.DBType.AMDB).openSession()) {
			Connection conn = session.getConnection();
			try (PreparedStatement ps = conn.prepareStatement(statement)) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				ps.executeUpdate();
			}
		}
	}
}
