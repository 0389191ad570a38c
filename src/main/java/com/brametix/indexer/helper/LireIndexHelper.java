/*
 * Reconciles the image index, the MovieFile table and the file system. notExistIndexClean walks
 * every live index document and deletes entries whose file is gone from disk, then commits and
 * closes the shared writer. syncAndDbFileCheck walks the database rows, deletes rows of missing
 * files and sets indexStatus back to 0 for rows marked 1 that have no index document. Both count
 * progress on a SubMonitor, one unit per document or row, and stop when the monitor is cancelled.
 */
package com.brametix.indexer.helper;

import com.brametix.dbs.AMDB;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.lire.LireIndexSearcher;
import com.brametix.indexer.lire.LireIndexWriter;
import com.brametix.indexer.type.AMLireExtractor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.util.Bits;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LireIndexHelper {

	
	private static final Logger logger = LoggerFactory.getLogger(LireIndexHelper.class);

	/** true when no file of the group is already in one of the groups */
	public static boolean isNewGroup(Collection<List<LireEntity>> groups, List<LireEntity> group) {
		// Compares paths with equals. The cost is the number of entries in all groups times the
		// size of the new group.
		return groups.stream().flatMap(List::stream).noneMatch(e -> group.stream().anyMatch(d -> d.getFilePath().equals(e.getFilePath())));
	}
	
	public static void notExistIndexClean(SubMonitor monitor) throws Exception {

		// The writer is opened first: its open commits, so a new, empty index exists to search.
		LireIndexWriter indexWriter = LireIndexWriter.getInstance();
		LireIndexSearcher searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout);

		try {
			
			IndexReader reader = searcher.getIndexReader();
			// Lucene returns null live docs when the index has no deletions, which is why the
			// check below tests hasDeletions first.
			Bits liveDocs = MultiBits.getLiveDocs(reader);

			int docsNum = reader.numDocs();

			monitor.setWorkRemaining(docsNum);
			logger.debug("invalidIndexClean - Total lire index no : " + docsNum);

			// Walks up to maxDoc, not numDocs, because deleted slots still take numbers; with 10
			// slots and 2 deleted, numDocs is 8, and the 2 deleted slots are skipped below.
			for (int i = 0; i < reader.maxDoc(); i++) {

				monitor.worked(1);
				// A cancel ends the walk, but the finally block still commits any deletions made
				// so far.
				if (monitor.isCanceled()) {
					break;
				}

				if (reader.hasDeletions() && !liveDocs.get(i)) {
					continue;
				}

				Document doc = reader.document(i);

				String docId = doc.get("ImageIdentifier");
				String filePath = doc.get("filePath");

				monitor.setTaskName("기존 인덱스 검사중..: " + filePath);
				File file = new File(filePath);
				if (!file.exists()) {
					// The entry is removed by the ImageIdentifier value stored in the document.
					// The one commit comes in the finally block.
					indexWriter.deleteIndex(docId, false);
					logger.debug("존재하지 않는 파일의 인덱스 삭제 : " + filePath);
				}

			}

			monitor.done();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing so the caller sees the failure; finally still commits and
			// closes the writer and the searcher.
			throw e;
		} finally {

			indexWriter.commit();
			indexWriter.close();
			
			searcher.close();
			
		}

	}
	
	@SneakyThrows
	public static void syncAndDbFileCheck(SubMonitor monitor) {

		// 파일이 삭제되거나 이동된 경우 DB 정보 삭제 및 인덱스 상태값 정리
		List<IndexDBHelper.FileIndexInfo> fileIndexInfoList = IndexDBHelper.getAllDBFileList();
		monitor.setWorkRemaining(fileIndexInfoList.size());
		
		try (LireIndexSearcher searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout) )
		{
			// numDocs counts live documents only, so it compares directly with the number of rows.
			int indexedDocsNum = searcher.getIndexReader().numDocs();
	
			// The per-file check runs only when the row count differs from the indexed count.
			if(fileIndexInfoList.size() != indexedDocsNum) {
				logger.debug("인덱스된 수와 파일의 수가 불일치 함 - indexedDocsNum : "  + indexedDocsNum + ", DBFile Num : " + fileIndexInfoList.size());
				
				for (IndexDBHelper.FileIndexInfo fileIndexInfo : fileIndexInfoList) {
					
					monitor.worked(1);
					String filePath = fileIndexInfo.filePath;
					monitor.setTaskName("검사중 : " + filePath);
					
					File file = new File(filePath);
					// A missing file loses only its database row here; its index entry is left for
					// notExistIndexClean.
					if(!file.exists()) {
						AMDB.getMovieFileDB().deleteMovieFile(filePath);
						logger.debug("존재하지 않는 파일의 DB정보 삭제 : " + filePath);

					}else {
						
						List<Document> sResult = searcher.searchById(fileIndexInfo.docId);
						// Only a row claiming status 1 is reset. Status 0 makes
						// getNotLireIndexedFileList return the file again, so it gets indexed once
						// more.
						if( sResult.isEmpty() && fileIndexInfo.indexStatus == 1 ) {
							IndexDBHelper.updateLireIndexStatus(filePath, 0);
							logger.debug("잘못된 인덱스 상태값 업데이트 : " + filePath);
						}

					}

				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			monitor.done();
		}
		
	}

}
