package com.brametix.indexer.service.repair;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.dbs.helper.DBHelper;
import com.brametix.dbs.helper.DBUtil;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.AMDBIndexer;
import com.brametix.indexer.service.LireIndexer;
import com.brametix.indexer.service.TimelineIndexer;
import com.brametix.indexer.service.impl.AMIndexHelper;
import com.brametix.indexer.util.EntityMapper;
import com.brametix.util.DateUtils;
import com.brametix.util.file.FileUtil;
import com.brametix.util.thread.ThreadUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Rebuilds the AMDB search index from the database: deletes the Master, AMFile and AMDB index
 * directories, then re-adds actors, nation groups, categories, my-groups and movie files in a
 * progress dialog.
 */
public class AMDBIndexRebuilder {

	/**
	 * Closing, deleting and reopening run on the calling thread, and their exceptions reach the
	 * caller; failures inside the dialog task are wrapped instead.
	 */
	public static void rebuild() throws Exception {
		// The indexer holds the AMDB directory, so its readers, writer and directory are closed
		// before the folders are deleted; it is opened again on the new folder below. Its commit
		// scheduler keeps running.
		AMDBIndexer amdbIndexer = AMDBIndexer.getInstance();
		amdbIndexer.closeSearcher();
		amdbIndexer.closeWriter();
		amdbIndexer.closeDirectory();
	
		String masterDirPath =  AMIndexHelper.getIndexDirPath(IndexerType.Master);
		// Master and AMFile folders are removed here, but only the AMDB indexer is reopened below.
		FileUtil.delete(masterDirPath);
		
		String amFileDirPath = AMIndexHelper.getIndexDirPath(IndexerType.AMFile);
		FileUtil.delete(amFileDirPath);
		
		String dirPath = AMIndexHelper.getIndexDirPath(IndexerType.AMDB);
		FileUtil.delete(dirPath);
		
		// opened whether or not it was open before (a broken index is not), since the work below
		// writes through it
		amdbIndexer.openIndex();
		
		IRunnableWithProgress runnable=new IRunnableWithProgress() {
			
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
				subMonitor.setTaskName("인덱싱을 업그레이드 합니다..");
				// A failure in any group skips the groups after it; groups that already committed
				// keep their documents.
				try {
					// Splits take 10, 10, 10, 5 and 60 of the 100 units, so movie files get most
					// of the bar.
					SubMonitor actMonitor = subMonitor.split(10);
					// With 50 actors, reIndexActor sets 50 units of remaining work, so each
					// worked(1) moves the parent bar by 10/50 = 0.2 of its 100 units.
					reIndexActor(actMonitor);
					
					SubMonitor nationGroupMonitor = subMonitor.split(10);
					reIndexNationGroup(nationGroupMonitor);
					
					SubMonitor cateMonitor = subMonitor.split(10);
					reIndexCategory(cateMonitor);
					
					reIndexMyGroup(subMonitor.split(5));
					
					SubMonitor fileMonitor = subMonitor.split(60);
					reIndexMovieFile(fileMonitor);

					// record the rebuild date and index versions in a build-info document
					AMDBIndexer indexer = AMDBIndexer.getInstance();
					Document doc = new Document();
					doc.add(new StringField("docId", "index_build_info", Field.Store.YES));
					doc.add(new StringField("rebuild_date", DateUtils.getCurrentDateTime(), Field.Store.YES));
					doc.add(new StringField("amdb_version",String.valueOf(AMDBIndexer.getInstance().getIndexVersionNo()), Field.Store.YES));
					doc.add(new StringField("timeline_version", String.valueOf(TimelineIndexer.getInstance().getIndexVersionNo()), Field.Store.YES));
					doc.add(new StringField("lire_version", String.valueOf(LireIndexer.getInstance().getIndexVersionNo()), Field.Store.YES));
					indexer.updateIndex(doc,true);
				}catch(Exception e) { throw new InvocationTargetException(e,"인덱싱 구성 실패.."); }
			}
		};
		
		ThreadUtil.runProgressDialog(runnable,false);
		System.gc();
	}
	
	
	/**
	 * Reads MovieFile rows over the MyBatis session's raw JDBC connection rather than loading a
	 * list, so each row is mapped and indexed as the cursor advances; a first count query sizes
	 * the monitor.
	 */
	private static void reIndexMovieFile(SubMonitor monitor) throws Exception {
		monitor.setTaskName("동영상 파일 인덱싱 업그레이드..");
		SqlSession session = AMDB.getConnection(IDBConnection.DBType.AMDB).openSession();
		Connection conn = session.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// count(filePath) counts only rows whose filePath is not NULL. With 200 counted rows,
			// each worked(1) takes 60/200 = 0.3 units of the parent bar.
			String countSql = "select count(filePath) cnt from MovieFile";
			ps = conn.prepareStatement(countSql);
			rs = ps.executeQuery();
			int count = 0;
			if(rs.next()) { count = rs.getInt(1); }
			// The count statement and result set are closed here because ps and rs are reassigned
			// next, and the finally block closes only the last pair.
			ps.close();
			rs.close();
			
			String sql = "select * from MovieFile\n";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			monitor.setWorkRemaining(count);
			AMDBIndexer indexer = AMDBIndexer.getInstance();
			while(rs.next()) {
				MovieFileEntity entity = DBHelper.parsingMovieFileResult(rs);
				monitor.subTask(entity.getFilePath());
				Document doc = EntityMapper.toDoc(entity);
				indexer.updateIndex(doc, false);
				monitor.worked(1);
			}
			// One commit for the whole table, after every row has been passed to updateIndex.
			indexer.commit();
			monitor.done();
		}finally {
			// Runs on success and on failure: the JDBC objects are closed first, then the session
			// that supplied the connection is committed and closed.
			DBUtil.close(rs, ps, conn);
			session.commit();
			session.close();
		}
	}

	/**
	 * Loads every actor into a list, sets one unit of work per actor, indexes each one, commits
	 * once and clears the list. An empty list sets zero work and still commits.
	 */
	private static void reIndexActor(SubMonitor monitor) throws Exception {
		List<ActorEntity> list = AMDB.getActorDB().getActorAll(IDBConnection.DBType.AMDB);
		monitor.setWorkRemaining(list.size());
		monitor.setTaskName("배우 인덱싱 업그레이드..");
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		for (ActorEntity entity : list) {
			monitor.subTask(entity.getEntName());
			Document doc = EntityMapper.toDoc(entity);
			indexer.updateIndex(doc, false);
			monitor.worked(1);
		}
		indexer.commit();
		monitor.done();
		list.clear();
	}
	
	/**
	 * Same pattern as reIndexActor, over nation groups, each shown by its display name.
	 */
	private static void reIndexNationGroup(SubMonitor monitor) throws Exception {
		List<NationGroupEntity> list = AMDB.getActorDB().getNationGroupList(null);
		monitor.setWorkRemaining(list.size());
		monitor.setTaskName("배우 그룹 인덱싱 업그레이드..");
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		for (NationGroupEntity entity : list) {
			monitor.subTask(entity.getDisplayName());
			Document doc = EntityMapper.toDoc(entity);
			indexer.updateIndex(doc, false);
			monitor.worked(1);
		}
		indexer.commit();
		monitor.done();
		list.clear();
	}
	
	/**
	 * Same pattern, over categories, each shown by its category name.
	 */
	private static void reIndexCategory(SubMonitor monitor) throws Exception {
		List<CategoryEntity> list = AMDB.getCategoryDB().getCategoryList(IDBConnection.DBType.AMDB);
		monitor.setWorkRemaining(list.size());
		monitor.setTaskName("카테고리 인덱싱 업그레이드..");
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		for (CategoryEntity entity : list) {
			monitor.subTask(entity.getCategoryName());
			Document doc = EntityMapper.toDoc(entity);
			indexer.updateIndex(doc, false);
			monitor.worked(1);
		}
		indexer.commit();
		monitor.done();
		list.clear();
	}

	/**
	 * Same pattern, over my-groups, each shown by its group name; this group gets only a 5-unit
	 * split.
	 */
	private static void reIndexMyGroup(SubMonitor monitor) throws Exception {
		List<MyGroupEntity> list = AMDB.getCategoryDB().getMyGroupList();
		monitor.setWorkRemaining(list.size());
		monitor.setTaskName("그룹 인덱싱 업그레이드..");
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		for (MyGroupEntity entity : list) {
			monitor.subTask(entity.getGroupName());
			Document doc = EntityMapper.toDoc(entity);
			indexer.updateIndex(doc, false);
			monitor.worked(1);
		}
		indexer.commit();
		monitor.done();
		list.clear();
	}
	
	
	/**
	 * Writes one version-marker document whose docId is index_amdb_version and then closes the
	 * indexer. An IOException from updateIndex is printed, and close still runs.
	 */
	public static void main(String[] args) {
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		Document doc = new Document();
		doc.add(new StringField("docId", "index_amdb_version", Field.Store.YES));
		doc.add(new StringField("index_amdb_version","AMDBIndex", Field.Store.YES));
		try {
			indexer.updateIndex(doc,true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		indexer.close();
	}

}
