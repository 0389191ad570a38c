/*
 * Keeps a Lucene index in step with the AMDB model. The singleton subscribes to AMDB events, maps
 * inserted or updated entities to documents through EntityMapper and stages writes and deletes
 * without committing. A scheduled task commits the pending writer changes every two minutes. The
 * lookup methods search by document id and map a single hit back to an entity; when a lookup finds
 * several hits, all entries under that id are deleted and null is returned. close shuts the base
 * indexer first and then the scheduler.
 */
package com.brametix.indexer.service;

import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.impl.AM2Indexer;
import com.brametix.indexer.service.repair.AMDBIndexRebuilder;
import com.brametix.indexer.util.EntityMapper;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.IModelChangeListener;
import com.brametix.util.Utils;
import com.brametix.util.thread.ThreadUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.SortedSetFieldSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedSetSortField;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.util.mutable.MutableValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMDBIndexer extends AM2Indexer implements IModelChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(AMDBIndexer.class);
	/**
	 * Executor that runs the periodic commit; close shuts it down, and a null value makes close
	 * skip that step.
	 */
	ScheduledExecutorService scheduler;

	/**
	 * Holder class: INSTANCE is built when getInstance first touches it, and JVM class
	 * initialisation builds it only once.
	 */
	private static class AMDBIndexerSingleton {
		private static AMDBIndexer INSTANCE = new AMDBIndexer();
	}

	/**
	 * Reported through getIndexVersionNo.
	 */
	private static int INDEX_VERSION = 3;

	/**
	 * Runs once, through the holder; the listener is registered and the commit task scheduled
	 * before openIndex is called.
	 */
	private AMDBIndexer() {
		super(IndexerType.AMDB);
		AMDB.subscribe(this);
		// commit pending index changes every 2 minutes
		scheduler = ThreadUtil.getScheduledExecutorService();
		// The first run is immediate, before openIndex; an unchecked exception escaping a run would
		// cancel all later runs, so a run without a writer does nothing and IOException is caught.
		scheduler.scheduleAtFixedRate(this::indexCommitIfChange, 0, 2, TimeUnit.MINUTES);
		openIndex();
	}

	public static AMDBIndexer getInstance() {
		return AMDBIndexerSingleton.INSTANCE;
	}

	@Override
	public int getIndexVersionNo() {
		return INDEX_VERSION;
	}

	/**
	 * Commits only when the writer reports pending changes, so a quiet interval adds no commit;
	 * IOException is printed and the schedule continues.
	 */
	private void indexCommitIfChange() {
		if (indexWriter == null)
			return;
		boolean hasUncommittedChanges = indexWriter.hasUncommittedChanges();
		if (hasUncommittedChanges) {
			try {
				indexWriter.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getDocIDFieldName() {
		return "docId";
	}

	@Override
	public Document toDoc(AMEntity entity) {
		Document doc = null;
		// Dispatch by runtime type; any other AMEntity subtype leaves doc null, and changedModel
		// skips a null document.
		if (entity instanceof MovieFileEntity mFile) {
			doc = EntityMapper.toDoc(mFile);
		} else if (entity instanceof ActorEntity actor) {
			doc = EntityMapper.toDoc(actor);
		} else if (entity instanceof CategoryEntity cate) {
			doc = EntityMapper.toDoc(cate);
		} else if (entity instanceof NationGroupEntity nationGroup) {
			doc = EntityMapper.toDoc(nationGroup);
		} else if (entity instanceof MyGroupEntity mygroup) {
			doc = EntityMapper.toDoc(mygroup);
		}
		return doc;
	}

	/**
	 * Returns an entity only for exactly one hit on docId. No hit or any exception gives null; two
	 * or more hits delete every entry under that id and give null, so the next lookup also finds
	 * nothing until the entity is reindexed.
	 */
	public MovieFileEntity searchIndexedEntity(String docId) {
		try {
			List<Document> list = searchTerm("docId", docId);
			// Also covers a null list.
			if (!Utils.isNotEmpty(list))
				return null;
			if (list.size() != 1) {
				if (list.size() > 1) {
					// remove the duplicated index entries
					deleteIndex(docId);
					logger.error("Index 1 more searched. so all deleted : " + docId);
				}
				return null;
			}
			Document doc = list.get(0);
			return EntityMapper.toMovieFileEntity(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the base updateIndex result, or -1 if mapping or writing throws.
	 */
	public long updateIndex(MovieFileEntity entity) {
		try {
			Document doc = EntityMapper.toDoc(entity);
			return updateIndex(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Same rules as the String lookup, but the found document is merged into the passed mFile, and
	 * the error log shows its file path.
	 */
	public MovieFileEntity searchIndexedEntity(MovieFileEntity mFile) {
		try {
			String docId = mFile.getDocId();
			List<Document> list = searchTerm("docId", docId);
			if (!Utils.isNotEmpty(list))
				return null;
			if (list.size() != 1) {
				if (list.size() > 1) {
					// remove the duplicated index entries
					deleteIndex(mFile.getDocId());
					logger.error("Index 1 more searched. so all deleted : " + mFile.getFilePath());
				}
				return null;
			}
			Document doc = list.get(0);
			return EntityMapper.toMovieFileEntity(mFile, doc);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void rebuild() throws Exception {
		AMDBIndexRebuilder.rebuild();
	}



	/**
	 * Waits up to 10 seconds for a running commit to finish before forcing shutdown; an interrupt
	 * or other failure while waiting also forces it.
	 */
	@Override
	public void close() {
		super.close();
		if (scheduler == null)
			return;
		logger.debug("UpdateIndexFromDBChange stop..");
		try {
			scheduler.shutdown();
			if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
				scheduler.shutdownNow();
			}
		} catch (Exception e) {
			scheduler.shutdownNow();
		}

	}

	/**
	 * Looks up through searchById instead of the docId term, and deletes duplicates without
	 * logging.
	 */
	public ActorEntity searchActorEntity(String entName) {
		try {
			List<Document> list = searchById(entName);
			if (!Utils.isNotEmpty(list))
				return null;
			if (list.size() != 1) {
				if (list.size() > 1) {
					// remove the duplicated index entries
					deleteIndex(entName);
				}
				return null;
			}
			Document doc = list.get(0);
			return EntityMapper.toActorEntity(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Catches only IOException, so unchecked exceptions from mapping reach the caller.
	 */
	public CategoryEntity searchCategory(CategoryEntity entity) {
		try {
			String docId = entity.getDocId();
			List<Document> list = searchTerm("docId", docId);
			if (!Utils.isNotEmpty(list))
				return null;
			if (list.size() != 1) {
				if (list.size() > 1) {
					// remove the duplicated index entries
					deleteIndex(entity.getDocId());
					logger.error("Index 1 more searched. so all deleted : " + entity.getDocId());
				}
				return null;
			}
			Document doc = list.get(0);
			return EntityMapper.toCategoryEntity(doc);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes the first hit even when several match; duplicates are neither detected nor deleted
	 * here.
	 */
	public NationGroupEntity searchNationGroupEntity(NationGroupEntity entity) {
		String docId = entity.getDocId();
		try {
			List<Document> list = searchById(docId);
			if (!Utils.isNotEmpty(list))
				return null;
			Document doc = list.get(0);
			return EntityMapper.toNationGroupEntity(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * DeleteToIndex stages a delete; Insert and Update stage an upsert; every other event type is
	 * ignored. Both write paths pass false, so changes stay uncommitted until indexCommitIfChange
	 * runs.
	 */
	@Override
	public void changedModel(AMModelEvent event) {
		AMModelEvent.EventType eventType = event.getEventType();
		AMEntity entity = event.getEntity();
		if (eventType == AMModelEvent.EventType.DeleteToIndex) {
			try {
				AMDBIndexer.getInstance().deleteIndex(entity.getDocId(), false);
				// not committed here; the scheduled task commits
				logger.debug(eventType.toString() + " queue Added : " + entity.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (eventType == AMModelEvent.EventType.Insert || eventType == AMModelEvent.EventType.Update) {
			try {
				Document doc = AMDBIndexer.getInstance().toDoc(entity);
				// entities the index does not hold have no document
				if (doc != null)
					AMDBIndexer.getInstance().updateIndex(doc, false);

				// not committed here; the scheduled task commits

				logger.debug(eventType.toString() + " queue Added : " + entity.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Groups every document by the sorted-set field actor, ordering groups by ascending value, and
	 * prints the total hit count and the first 10 groups (offset 0) with their documents' file
	 * paths.
	 */
	public void groupingQuery() throws Exception {
		String field = "actor";

		// group by the actor field
		ValueSource vs = new SortedSetFieldSource(field);
		GroupingSearch groupingSearch = new GroupingSearch(vs, new HashMap<>());
		groupingSearch.setGroupSort(new Sort(new SortField[]{new SortedSetSortField(field, false)}));

		// Released in finally so the searcher is returned even if grouping or reading throws.
		IndexSearcher searcher = acquireSearcher();
		try {
			Query query = new MatchAllDocsQuery();

			TopGroups<MutableValue> topGroups = groupingSearch.search(searcher, query, 0, 10);
			System.out.println(topGroups.totalHitCount);

			// print each group with its documents' file paths
			for (GroupDocs<MutableValue> groupDocs : topGroups.groups) {
				// Documents with no actor value are collected into the null group.
				if (groupDocs.groupValue != null) {
					String groupValue = groupDocs.groupValue.toString();
					System.out.println("Group: " + groupValue + " (" + groupDocs.scoreDocs.length + " docs)");

					for (ScoreDoc scoreDoc : groupDocs.scoreDocs) {
						Document doc = searcher.doc(scoreDoc.doc);
						System.out.println("\t" + doc.get("filePath"));
					}
				} else {
					System.out.println("Group: null (" + groupDocs.scoreDocs.length + " docs)");
				}
			}
		} finally {
			release(searcher);
		}
	}


	public void test() {

	}

	/**
	 * Looks up one fixed docId and prints the result; close in finally stops the index and the
	 * scheduler even when the lookup fails.
	 */
	public static void main(String[] args) {
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		try {
			String fileId = "0f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689";
			MovieFileEntity indexedFile = AMDBIndexer.getInstance().searchIndexedEntity(fileId);
			System.out.println(indexedFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			indexer.close();
		}
	}

}
