/*
 * A Lombok bean of parsed document fields whose getIndexType says DOC; MediaDocEntity overrides it
 * with DBFile.
 */
package com.brametix.indexer.entity;

import com.brametix.indexer.IndexType;
import com.brametix.indexer.parser.Messages;

import org.eclipse.osgi.util.NLS;

import lombok.Getter;
import lombok.Setter;

/**
 * A document of the DOC index, as a parser reads it.
 */
@Getter
@Setter
public class DocEntity {
	private String path;
	private String modified;
	private String fileName;
	private String user;
	private String title;
	private String comments;
	private String contents;
	private String summary;
	private long fileSize;

	public IndexType getIndexType() {
		return IndexType.DOC;
	}

	@Override
	public String toString() {
		// The pattern Messages.DocEntity_0 fills its placeholders 0 to 3 with path, file name,
		// title and user, in that order.
		return NLS.bind(Messages.DocEntity_0, new Object[] { path, fileName, title, user });
	}
}
