/*
 * Holds one lazily created connection and one instance of each DAO as statics. DAOs run their
 * statements through query, which opens a session for each call and closes it afterwards. Changes
 * are announced to subscribers through fireModelChanged.
 */
package com.brametix.dbs;

import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.IModelChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.apache.ibatis.session.SqlSession;

/**
 * The application's database: its connection, its DAOs, and the listeners told of each change.
 */
public class AMDB {
	/**
	 * The copy-on-write list lets a listener subscribe while fireModelChanged is iterating without
	 * a ConcurrentModificationException.
	 */
	private static final List<IModelChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static final MovieFileDB MOVIE_FILE_DB = new MovieFileDB();
	private static final ActorDB ACTOR_DB = new ActorDB();
	private static final CategoryDB CATEGORY_DB = new CategoryDB();
	private static IDBConnection connection;

	/**
	 * Synchronized so that concurrent first calls build only one connection; the type argument is
	 * not consulted.
	 */
	public static synchronized IDBConnection getConnection(IDBConnection.DBType type) {
		if (connection == null) {
			connection = new AMDBConnection();
		}
		return connection;
	}

	public static void subscribe(IModelChangeListener listener) {
		LISTENERS.add(listener);
	}

	/** Hands the event to every subscriber. */
	public static void fireModelChanged(AMModelEvent event) {
		for (IModelChangeListener listener : LISTENERS) {
			listener.changedModel(event);
		}
	}

	public static MovieFileDB getMovieFileDB() {
		return MOVIE_FILE_DB;
	}

	public static ActorDB getActorDB() {
		return ACTOR_DB;
	}

	public static CategoryDB getCategoryDB() {
		return CATEGORY_DB;
	}

	static <T> T query(Function<AMDBMapper, T> statement) {
		// The session closes even if the statement throws, so the mapper must not be used after
		// the function returns.
		try (SqlSession session = getConnection(IDBConnection.DBType.AMDB).openSession()) {
			return statement.apply(session.getMapper(AMDBMapper.class));
		}
	}
}
