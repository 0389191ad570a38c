/*
 * Rebuilds the master index from actors and categories of the AMDB database plus nation groups and
 * user groups. All four are merged into one list and passed to AMFileIndexRepair.rebuild.
 */
package com.brametix.indexer.service.repair;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.entity.AMEntity;
import com.brametix.indexer.service.AMIndexerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds a broken Master index from the Actor, CategoryNew, NationGroup and MyGroup tables.
 */
public class AMMasterIndexRepair {

	public static void repair() {
		// Typed as AMEntity so all four entity lists fit in one list.
		List<AMEntity> rows = new ArrayList<>();
		rows.addAll(AMDB.getActorDB().getActorAll(IDBConnection.DBType.AMDB));
		rows.addAll(AMDB.getCategoryDB().getCategoryList(IDBConnection.DBType.AMDB));
		rows.addAll(AMDB.getActorDB().getNationGroupList(null));
		rows.addAll(AMDB.getCategoryDB().getMyGroupList());
		AMFileIndexRepair.rebuild(AMIndexerManager.getAMMasterIndexer(), rows);
	}
}
