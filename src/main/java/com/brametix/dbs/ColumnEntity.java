package com.brametix.dbs;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One column of a table.
 */
@Getter
@AllArgsConstructor
public class ColumnEntity {
	private String columnName;
	private String typeName;
	private int columnSize;
}
