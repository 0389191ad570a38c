package com.brametix.indexer.util;

import com.brametix.indexer.helper.EntityMapper;

import org.apache.lucene.document.Document;

/**
 * Reads stored fields of a document, with the rules of the first mapper: "" and 0 for missing
 * values.
 */
public abstract class AbstractEntityMapper {

	protected static String getString(Document doc, String fieldName) {
		return EntityMapper.getString(doc, fieldName);
	}

	protected static int getInt(Document doc, String fieldName) {
		return EntityMapper.getInt(doc, fieldName);
	}

	protected static long getLong(Document doc, String fieldName) {
		return EntityMapper.getLong(doc, fieldName);
	}

	protected static double getDouble(Document doc, String fieldName) {
		return EntityMapper.getDouble(doc, fieldName);
	}

	protected static byte[] getByte(Document doc, String fieldName) {
		return EntityMapper.getByte(doc, fieldName);
	}

	/** the values of a multi-valued field in the database's "~a~b~" form; "" when there are none */
	protected static String getJsonArray(Document doc, String fieldName) {
		String[] values = doc.getValues(fieldName);
		return values.length == 0 ? "" : "~" + String.join("~", values) + "~";
	}
}
