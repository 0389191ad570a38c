/*
 * Fills a MovieFileEntity from the current row of a result set by reflection, matching each column
 * label to the declared field of the same name and choosing the JDBC getter by the field's type.
 */
package com.brametix.dbs.helper;

import com.brametix.entity.MovieFileEntity;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DBHelper {

	/** The current row of a MovieFile query; NULL columns keep the entity's defaults. */
	public static MovieFileEntity parsingMovieFileResult(ResultSet rs) throws SQLException {
		MovieFileEntity entity = new MovieFileEntity();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			if (rs.getObject(i) == null) {
				continue;
			}
			try {
				// The label must equal the field name exactly, e.g. column filePath fills field
				// filePath. A label in another case matches no field and is skipped.
				Field field = MovieFileEntity.class.getDeclaredField(meta.getColumnLabel(i));
				field.setAccessible(true);
				Class<?> type = field.getType();
				if (type == byte[].class) {
					field.set(entity, rs.getBytes(i));
				} else if (type == int.class) {
					field.setInt(entity, rs.getInt(i));
				} else if (type == long.class) {
					field.setLong(entity, rs.getLong(i));
				} else {
					// Every remaining type is filled with getString, so fields other than byte[],
					// int and long are expected to be String.
					field.set(entity, rs.getString(i));
				}
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// a column the entity does not hold
			}
		}
		return entity;
	}
}
