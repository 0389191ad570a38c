package com.brametix.dbs;

import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.model.type.MediaType;

import java.util.List;

/**
 * The CategoryNew and MyGroup tables; categoryType holds the media type.
 */
public class CategoryDB {

	/** the categories of the media type whose myTag flag is 1 (isMyTag) or 0 */
	public List<CategoryEntity> getCategoryList(MediaType mediaType, boolean isMyTag, IDBConnection.DBType dbType) {
		return AMDB.query(mapper -> mapper.selectCategories(mediaType.name(), isMyTag ? 1 : 0));
	}

	public List<CategoryEntity> getCategoryList(IDBConnection.DBType dbType) {
		return AMDB.query(mapper -> mapper.selectCategories(null, 0));
	}

	public List<MyGroupEntity> getMyGroupList() {
		return AMDB.query(AMDBMapper::selectMyGroups);
	}
}
