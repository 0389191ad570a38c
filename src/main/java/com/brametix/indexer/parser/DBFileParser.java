/*
 * Maps a MediaFileEntity record onto a new MediaDocEntity for indexing. The constructor calls
 * parse() and discards its result, so callers call parse() again, which builds a fresh
 * MediaDocEntity each time. setEntity swaps the source before a later parse().
 */
package com.brametix.indexer.parser;

import com.brametix.entity.MediaFileEntity;
import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.entity.MediaDocEntity;

public class DBFileParser extends BasicParser {
	MediaFileEntity entity;

	public DBFileParser(MediaFileEntity entity) {
		this.entity = entity;
		parse();
	}

	@Override
	public DocEntity parse() {
		MediaDocEntity docEntity = new MediaDocEntity();

		try {
			docEntity.setMediaType(entity.getMediaType());
			docEntity.setPartNo(entity.getPartNo());
			docEntity.setPath(entity.getFilePath());
			docEntity.setFileSize(entity.getFileSize());
			docEntity.setModified(entity.getFileDate());
			docEntity.setFileName(entity.getFileFullName());
			docEntity.setTitle(entity.getTitle());

			String entName = entity.getEntName();
			// Drops one leading and one trailing tilde and turns the inner tildes into commas, so
			// ~a~b~ becomes a,b. A null name throws here, and the catch then leaves category,
			// maker, release date, cover URL and comments unset.
			entName = entName.replaceAll("^[~]|[~]$", "");
			entName = entName.replace("~", ",");
			docEntity.setEntName(entName);

			String category = entity.getCategory();
			category = category.replaceAll("^[~]|[~]$", "");
			category = category.replace("~", ",");
			docEntity.setCategory(category);

			docEntity.setMaker(entity.getMaker());

			docEntity.setReleasedDate(entity.getReleasedDate());

			docEntity.setCoverUrl(entity.getCoverUrl());
			docEntity.setComments(entity.getDesc());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return docEntity;
	}

	public MediaFileEntity getEntity() {
		return entity;
	}

	public void setEntity(MediaFileEntity entity) {
		this.entity = entity;
	}
}
