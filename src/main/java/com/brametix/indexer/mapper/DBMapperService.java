/*
 * Caches the column list of five AMDB tables in the shared static COL_MAP when constructed. For an
 * entity, it finds the table from the entity's class and uses reflection to read the field named
 * after each column, printing the column name and the value's class. getInstance builds one
 * instance on the first call and reuses it. Each constructor call fetches the column info again
 * and overwrites the five entries.
 */
package com.brametix.indexer.mapper;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.ColumnEntity;
import com.brametix.dbs.IDBConnection;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.util.Utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBMapperService {
	static DBMapperService INSTANCE;
	/**
	 * Keyed by the table names that getTableName returns, so the two sets of names must stay in
	 * step.
	 */
	static Map<String, List<ColumnEntity>> COL_MAP = new HashMap<String, List<ColumnEntity>>();
	
	public static DBMapperService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DBMapperService();
		}
		return INSTANCE;
	}

	public DBMapperService() {
		String tableName = "MovieFile";
		COL_MAP.put(tableName , AMDB.getConnection(IDBConnection.DBType.AMDB).getColumnInfo(tableName));
		tableName = "Actor";
		COL_MAP.put(tableName,  AMDB.getConnection(IDBConnection.DBType.AMDB).getColumnInfo(tableName));
		tableName = "CategoryNew";
		COL_MAP.put(tableName ,  AMDB.getConnection(IDBConnection.DBType.AMDB).getColumnInfo(tableName));
		tableName = "MyGroup";
		COL_MAP.put(tableName , AMDB.getConnection(IDBConnection.DBType.AMDB).getColumnInfo(tableName));
		tableName = "NationGroup";
		COL_MAP.put(tableName , AMDB.getConnection(IDBConnection.DBType.AMDB).getColumnInfo(tableName));
	}
	
	public void mappingValue(AMEntity entity) {
		String tableName = getTableName(entity);
		if(Utils.isEmpty(tableName)) return;
		
		List<ColumnEntity> columnList = COL_MAP.get(tableName);
		
		Class<?> clazz = entity.getClass();
		
		try {
			// A column with no same-named field makes colMapping throw, and the catch below ends
			// the loop there, so later columns go unprinted.
			for(ColumnEntity colEntity : columnList) {
				colMapping(entity , clazz, colEntity.getColumnName());
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	
	public void colMapping(AMEntity entity, Class<?> clazz, String colName) throws Exception {
		// Only fields declared on the entity's own class are found, not inherited ones.
		Field field = clazz.getDeclaredField(colName);
		// Lets field.get read private fields instead of throwing IllegalAccessException.
		field.setAccessible(true);
		Object valObj = field.get(entity);
	
		// an unset field (a missing image) is printed as null rather than stopping the columns after it
		System.out.println(colName + " - " + (valObj == null ? null : valObj.getClass()));
		
		
		
	}
	
	public String getTableName(AMEntity entity) {
		// instanceof also matches subclasses, so a subclass of any listed entity maps to that
		// entity's table.
		if(entity instanceof MovieFileEntity) {
			return "MovieFile";
		}else if(entity instanceof ActorEntity) {
			return "Actor";
		}else if(entity instanceof CategoryEntity) {
			return "CategoryNew";
		}else if(entity instanceof MyGroupEntity) {
			return "MyGroup";
		}else if(entity instanceof NationGroupEntity) {
			return "NationGroup";
		}
		return null;
		
	}
	
	public static void main(String[] args) {
		@SuppressWarnings("unused")
		List<ColumnEntity> list = AMDB.getConnection(IDBConnection.DBType.AMDB).getColumnInfo("MovieFile");
		
		
		
	}
	
}
