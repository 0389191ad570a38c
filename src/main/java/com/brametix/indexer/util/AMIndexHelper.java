/*
 * Finds where each kind of entity's Lucene index lives on disk and how it is written. An entity
 * maps to an IndexerType, the type's directory name is joined under the configured index base dir,
 * and that path is opened as an FSDirectory. The writer config is built on its own with a
 * whitespace analyzer.
 */
package com.brametix.indexer.util;

import com.brametix.config.AppDirConfig;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.util.Utils;
import com.brametix.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMIndexHelper {
	
	private final static Logger logger = LoggerFactory.getLogger(AMIndexHelper.class);

	/**
	 * Movie files go to the AMFile index, and every other entity, including actors, categories and
	 * nation groups, goes to Master.
	 */
	public static IndexerType getIndexerType(AMEntity entity) {
		IndexerType indexerType = IndexerType.Master;
		if (entity instanceof MovieFileEntity) {
			indexerType = IndexerType.AMFile;
		} else if (entity instanceof ActorEntity
				|| entity instanceof CategoryEntity || entity instanceof NationGroupEntity) {
			indexerType = IndexerType.Master;
		}
		return indexerType;
	}
	
	/**
     * get index lucene's Directory
     * 
     * @return index lucene's Directory
	 * @throws IOException 
     */
    public static Directory getIndexDirectory(IndexerType indexerType) throws IOException {
    	String indexDirPath = getIndexDirPath(indexerType);
		return FSDirectory.open(Paths.get(indexDirPath));
    }
    
    /**
     * get index dir path
     * 
     * @return index dir path
	 * @throws IOException 
     */
    public static String getIndexDirPath(IndexerType indexerType) throws IOException {
    	String indexBaseDirPath = AppDirConfig.getInstance().getIndexBaseDir();
    	// An empty base dir ends in the IOException at the end instead of a relative path.
    	if (Utils.isNotEmpty(indexBaseDirPath)) {
    		File indexDirFile = FileUtil.getFile(new String[]{
        			indexBaseDirPath, 
        			indexerType.getDirName()
        	});
    		if (! indexDirFile.exists()) {
    			// mkdir creates only the last path level and its result is not checked, so the
    			// isDirectory test below decides whether it worked.
    			indexDirFile.mkdir();
    		}
    		// A plain file holding the index dir's name is deleted, then the call retries so mkdir
    		// can create the directory. Nothing there means mkdir failed.
    		if (! indexDirFile.isDirectory()) {
    			if (! indexDirFile.exists()) {
    				throw new IOException("Index dir can not be created : " + indexDirFile);
    			}
    			FileUtil.delete(indexDirFile);
    			return getIndexDirPath(indexerType);
    		}
    		// The canonical form resolves links and relative parts, giving one stable path per
    		// index type.
    		return indexDirFile.getCanonicalPath();
		}
		throw new IOException("Index base dir not found.");
    }
    
    public static IndexWriterConfig getIndexWriterConfig() {
    	// WhitespaceAnalyzer splits tokens only on whitespace and keeps case, so terms match
    	// exactly as indexed.
    	return new IndexWriterConfig(new WhitespaceAnalyzer());
    }
	
}
