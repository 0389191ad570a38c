/*
 * Builds index entries from the movie-file database. indexDocs loads every record for the Adult or
 * Movie media type, turns each into a DocEntity with DBFileParser and hands it to an
 * IndexWriterManager; other media types index nothing. main runs this in test mode, closes the
 * manager, then searches the result.
 */
package com.brametix.indexer.crawler;

import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.IndexType;
import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.parser.BasicParser;
import com.brametix.indexer.parser.DBFileParser;
import com.brametix.indexer.search.SearchTool;
import com.brametix.model.type.MediaType;

import java.io.IOException;
import java.util.List;

public class DBFileCrawler  {
	boolean testMode = false;
	IndexType indexType = IndexType.DBFile;
	IndexWriterManager mIndexManager;
	
	public static void main(String[] args) {
		DBFileCrawler writer = new DBFileCrawler(true);
		try {
			writer.indexDocs(MediaType.Adult);
			writer.close();
			writer.testSearch();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up one fixed file path in the path field of the DBFile index.
	 */
	public void testSearch() throws Exception {
		SearchTool search = new SearchTool(indexType,true);
		
		String path = "F:\\[Adu_Jap]\\Temp\\[Yama To Sora] SORA-071 (2015-07-07) Test Performer.mkv";

		search.searchTerm("path", path);
	}
	
	public DBFileCrawler() {
		this(false);
	}
	public DBFileCrawler(boolean testMode) {
		this.testMode = testMode;
		mIndexManager = new IndexWriterManager(indexType,true,testMode);
	}


	public void indexDocs(MediaType mediaType) throws IOException {
		try {
			if(mediaType==MediaType.Music ||
					mediaType==MediaType.Image) {
				
			} 
			else if(mediaType==MediaType.Adult ||
					mediaType==MediaType.Movie) {
				List<MovieFileEntity> list = AMDB.getMovieFileDB().getMovieFileAll(mediaType);
				
				for(MovieFileEntity movieFile : list) {
					DBFileParser parser = new DBFileParser(movieFile);
					parseDoc(parser);
				}
			}
			else {
				MediaType test = MediaType.Document;
			}
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}


	public void indexDoc(MovieFileEntity entity) {
		DBFileParser parser = new DBFileParser(entity);
		parseDoc(parser);
	}
	
	/**
	 * A parse or index failure is printed and swallowed, so indexDocs moves on to the next record.
	 */
	private void parseDoc(BasicParser parser)  {
		try {
			if(parser==null) return;
			DocEntity doc = parser.parse();
			mIndexManager.indexDoc(doc);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		mIndexManager.close();
	}
}
