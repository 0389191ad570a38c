package com.brametix.dbs;

import com.brametix.entity.ActorEntity;
import com.brametix.entity.NationGroupEntity;

import java.util.List;

/**
 * The Actor and NationGroup tables.
 */
public class ActorDB {

	public List<ActorEntity> getActorAll(IDBConnection.DBType dbType) {
		return AMDB.query(mapper -> mapper.selectActors(null));
	}

	/** the actor of that name, else null */
	public ActorEntity getActorByName(String entName, IDBConnection.DBType dbType) {
		List<ActorEntity> list = AMDB.query(mapper -> mapper.selectActors(entName));
		return list.isEmpty() ? null : list.get(0);
	}

	/** the groups of the media type, or all groups for null */
	public List<NationGroupEntity> getNationGroupList(String mediaType) {
		return AMDB.query(mapper -> mapper.selectNationGroups(mediaType));
	}
}
