/*
 * Names the index directory and the Lucene field names that the indexing code shares.
 * AbstractCrawler.indexDoc builds its documents from the Field constants. Path also serves as the
 * exact-match key for replacing an earlier copy of a document.
 */
package com.brametix.indexer;

public class IndexConsts {
	public final static String INDEX_DIR = "index";   
	public static class Field{
		public final static String MediaType = "mediaType";
		public final static String PartNo = "partNo";
		public final static String EntName = "entName";
		public final static String Category = "category";  
		public final static String Maker = "maker";  
		public final static String ReleasedDate = "releasedDate";  
		public final static String CoverUrl = "coverUrl";
		public final static String Path = "path";
		public final static String User = "user";
		public final static String Created = "created";
		public final static String Modified = "modified";
		public final static String Title = "title";
		public final static String Comments = "comments";
		public final static String Contents = "contents";
		public final static String Summary = "summary";
		public final static String FileName = "fileName";
		public final static String FileSize = "fileSize";
	}
}
