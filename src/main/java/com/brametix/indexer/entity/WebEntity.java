/*
 * A DocEntity that reports IndexType.Web as its index type.
 */
package com.brametix.indexer.entity;

import com.brametix.indexer.IndexType;

public class WebEntity extends DocEntity{
	
	@Override
	public IndexType getIndexType() {
		return IndexType.Web;
	}
}
