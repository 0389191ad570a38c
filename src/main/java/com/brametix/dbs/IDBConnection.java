package com.brametix.dbs;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * A database of the application.
 */
public interface IDBConnection {
	enum DBType {
		AMDB
	}

	/** an auto-commit session */
	SqlSession openSession();

	List<ColumnEntity> getColumnInfo(String tableName);
}
