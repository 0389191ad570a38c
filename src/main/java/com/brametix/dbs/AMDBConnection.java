/*
 * Builds a MyBatis session factory over a pooled H2 data source in the db folder under the home
 * folder and registers the mapper. The constructor then runs schema.sql from the class path. Every
 * session opened afterwards auto-commits.
 */
package com.brametix.dbs;

import com.brametix.config.AppDirConfig;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.h2.tools.RunScript;

/**
 * The embedded H2 database <home>/db/amdb through MyBatis; the schema is applied when it is first
 * opened.
 */
public class AMDBConnection implements IDBConnection {
	/**
	 * Identifiers keep their case instead of being upper-cased and are matched without regard to
	 * case, so names in the mapper SQL such as MovieFile or filePath resolve either way.
	 */
	public static final String URL_OPTIONS = ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
	private final SqlSessionFactory factory;

	AMDBConnection() {
		File dbDir = AppDirConfig.getInstance().getDir(new File(AppDirConfig.getInstance().getHomeDir(), "db"));
		String url = "jdbc:h2:" + new File(dbDir, "amdb").getAbsolutePath() + URL_OPTIONS;
		PooledDataSource dataSource = new PooledDataSource("org.h2.Driver", url, "sa", "");
		Configuration configuration = new Configuration(new Environment("amdb", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(AMDBMapper.class);
		factory = new SqlSessionFactoryBuilder().build(configuration);
		// The script runs on every construction, so it must tolerate a database that already holds
		// the schema. Any failure is wrapped in IllegalStateException, including a missing
		// schema.sql, where the null stream fails inside InputStreamReader. Because the
		// constructor then throws, no connection object is returned.
		try (SqlSession session = openSession();
				Reader schema = new InputStreamReader(AMDBConnection.class.getResourceAsStream("schema.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(session.getConnection(), schema);
		} catch (Exception e) {
			throw new IllegalStateException("AMDB schema could not be applied: " + url, e);
		}
	}

	@Override
	public SqlSession openSession() {
		// Passing true turns on auto-commit, so each statement commits on its own and callers
		// never commit.
		return factory.openSession(true);
	}

	@Override
	public List<ColumnEntity> getColumnInfo(String tableName) {
		List<ColumnEntity> columns = new ArrayList<>();
		try (SqlSession session = openSession()) {
			Connection conn = session.getConnection();
			// A null catalog and a null schema match any, and the null column pattern matches
			// every column of tables matching tableName.
			try (ResultSet rs = conn.getMetaData().getColumns(null, null, tableName, null)) {
				while (rs.next()) {
					columns.add(new ColumnEntity(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE")));
				}
			}
		} catch (SQLException e) {
			// On SQLException the columns read so far are returned, possibly none.
			e.printStackTrace();
		}
		return columns;
	}
}
