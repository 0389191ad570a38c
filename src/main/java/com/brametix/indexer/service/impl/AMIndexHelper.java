/*
 * Static helpers for the indexers: choose the index an entity belongs to, find or create that
 * index's folder under the configured base directory and open it as a file-system Lucene
 * directory, and turn a key and value into a Lucene field. AM2Indexer.openIndex reaches the file
 * system through getIndexDirectory.
 */
package com.brametix.indexer.service.impl;

import com.brametix.config.AppDirConfig;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.util.Utils;
import com.brametix.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMIndexHelper {
	private final static Logger logger = LoggerFactory.getLogger(AMIndexHelper.class);

	public static IndexerType getIndexerType(AMEntity entity) {
		// Master is the default, so the explicit actor, category and nation-group branch gives the
		// same result as any entity that is not a movie file.
		IndexerType indexerType = IndexerType.Master;
		if (entity instanceof MovieFileEntity) {
			indexerType = IndexerType.AMFile;
		} else if (entity instanceof ActorEntity ||
				entity instanceof CategoryEntity ||
				entity instanceof NationGroupEntity) {
			indexerType = IndexerType.Master;
		}

		return indexerType;
	}

	public static Directory getIndexDirectory(IndexerType indexerType) throws IOException {
		String indexDirPath = getIndexDirPath(indexerType);
		return FSDirectory.open(Paths.get(indexDirPath));
	}
	
	public static String getIndexDirPath(IndexerType indexerType) throws IOException {
		String indexBaseDirPath = AppDirConfig.getInstance().getIndexBaseDir();
		
		if (Utils.isNotEmpty(indexBaseDirPath)) {
			File indexDirFile = FileUtil.getFile(indexBaseDirPath, indexerType.getDirName());
			if (!indexDirFile.exists()) {
				// mkdir creates only the last folder level, so the base directory must already
				// exist; a failure shows up in the check below.
				indexDirFile.mkdir();
			}
			// a plain file is in the way: remove it and try again; nothing there means mkdir failed
			if (!indexDirFile.isDirectory()) {
				if (!indexDirFile.exists()) {
					throw new IOException("Index dir can not be created : " + indexDirFile);
				}
				FileUtil.delete(indexDirFile);
				// After the blocking file is deleted, the second pass creates the folder.
				return getIndexDirPath(indexerType);
			}
			// Canonical form resolves relative parts and links, giving one stable path for
			// FSDirectory.
			return indexDirFile.getCanonicalPath();
		}

		throw new IOException("Index base dir not found.");
	}

	public static IndexableField instantiateField(String key, Object value, FieldType fieldType) {
		//numeric number
		IndexableField indexableField;
		// Numeric values become stored numeric fields; any Number other than Long, Float or Double
		// goes through intValue, so a BigDecimal of 3.7 is indexed as 3.
		if (value instanceof Number number) {
			if (value instanceof Long) {
				indexableField = new LongField(key, number.longValue(), Field.Store.YES);
			} else if (value instanceof Float) {
				indexableField = new FloatField(key, number.floatValue(), Field.Store.YES);
			} else if (value instanceof Double) {
				indexableField = new DoubleField(key, number.doubleValue(), Field.Store.YES);
			} else {
				indexableField = new IntField(key, number.intValue(), Field.Store.YES);
			}
		} else {
			// Other values are indexed as their toString text, with the caller's FieldType
			// deciding tokenizing and storing.
			indexableField = new Field(key, value.toString(), fieldType);
		}
		return indexableField;
	}
	
	private Object getFieldValue(IndexableField field) {
		// Prefers the numeric value and falls back to the string value for text fields.
		Number numericFieldValue = field.numericValue();
		return numericFieldValue != null ? numericFieldValue : field.stringValue();
	}

}
