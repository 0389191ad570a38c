/*
 * Runs queries against one Lucene index and prints the hits to standard output. Each instance uses
 * the shared IndexSearchManager for its index type, acquires a searcher for each query and
 * releases it in a finally block. searchTerm matches one exact, unanalyzed term, while search
 * parses query text with the manager's analyzer. Both pass the result to doPagingSearch, which
 * prints the first page and turns each hit into a MediaDocEntity. For the DBFile index, printing a
 * hit whose file is gone from disk also deletes that hit's document.
 */
package com.brametix.indexer.search;

import com.brametix.indexer.IndexType;
import com.brametix.indexer.crawler.IndexWriterManager;
import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.entity.MediaDocEntity;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class SearchTool {
    boolean testMode = false;
    IndexType indexType;
    IndexSearchManager  manager;
    public SearchTool(IndexType indexType) throws Exception {
        this(indexType, false);
    }
    public SearchTool(IndexType indexType, boolean testMode) throws Exception {
        this.indexType = indexType;
        this.testMode = testMode;
        // getInstance caches managers by type alone, so instances with the same type share one
        // manager, and the testMode of the first caller decides which directory it opens.
        manager = IndexSearchManager.getInstance(indexType, testMode);
    }
    
    // "partNo"  "coverUrl"
    public void searchTerm(String field, String queryString) {
        try{
            int hitsPerPage = 20;
            boolean raw = false;
            // The term is used as given, so it must equal the indexed token exactly, case
            // included.
            TermQuery tQuery = new TermQuery(new Term(field,queryString));
            IndexSearcher searcher = manager.getIndexSearcher();
            try {
                doPagingSearch(searcher, tQuery, hitsPerPage, raw, queryString == null);
            } finally {
                // The searcher goes back to the manager even when the search throws; that
                // exception is then caught and printed below.
                manager.releaseIndexSearcher(searcher);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    // "fileName", "title", "summary", "entName", "category"
    public void search(String field, String queryString) throws Exception {
        Analyzer analyzer = manager.getAnalyzer();
        int repeat = 0;
        int hitsPerPage = 20;
        boolean raw = false;
        
        // Terms without a field prefix are searched in field, and the manager's KoreanAnalyzer
        // splits the query text into terms.
        QueryParser parser = new QueryParser(field, analyzer);
        
        if(queryString== null) {
            System.out.println("Enter query: ");
        }
        Query query = parser.parse(queryString);
        System.out.println("Searching for: " + query.toString(field));
        
        IndexSearcher searcher = manager.getIndexSearcher();
        try {
            if (repeat > 0) { // repeat & time as benchmark
                Date start = new Date();
                for (int i = 0; i < repeat; i++) {
                    searcher.search(query, 100);
                }
                Date end = new Date();
                System.out.println("Time: "+(end.getTime()-start.getTime())+"ms");
            }
            
            doPagingSearch(searcher, query, hitsPerPage, raw, queryString == null);
        } finally {
            manager.releaseIndexSearcher(searcher);
        }

    }
    /**
     * Runs the query and prints the first page of hits, of size hitsPerPage,
     * either in raw form or as parsed document entities.
     */
    public void doPagingSearch(IndexSearcher searcher, Query query, 
                                     int hitsPerPage, boolean raw, boolean interactive) throws IOException {
        
        // Collect enough docs to show 10 pages
        TopDocs results = searcher.search(query, 10 * hitsPerPage);
        ScoreDoc[] hits = results.scoreDocs;
        
        // If the total exceeds the int range, toIntExact throws ArithmeticException instead of
        // printing a wrapped count.
        int numTotalHits = Math.toIntExact(results.totalHits.value);
        System.out.println(numTotalHits + " total matching documents");

        // At most one page is printed. With hitsPerPage 20, up to 200 hits are collected but end
        // is 20; with 7 hits, end is 7. start stays 0, so only the first page is shown.
        for (int i = 0, start = 0, end = Math.min(hits.length, start + hitsPerPage); i < end; i++) {
            if (raw) {                              // output raw format
                System.out.println("doc="+hits[i].doc+" score="+hits[i].score);
                continue;
            }
            
            // Loads the hit's stored fields; only stored fields such as path can be read back
            // here.
            Document doc = searcher.doc(hits[i].doc);
            String path = doc.get("path");
            if (path != null) {
                System.out.println((i+1) + ". " + path);
                DocEntity entity = dbResultParsing(doc);
                System.out.println(entity.toString());
            } else {
                System.out.println((i+1) + ". " + "No path for this document");
            }
        }
    }
    
    /**
     * Builds a MediaDocEntity from the hit's stored fields; any field the document does not store
     * comes back as null.
     */
    private DocEntity dbResultParsing(Document doc) {
        String path = doc.get("path");
        if(indexType == IndexType.DBFile) {
            
            File file = new File(path);
            
            // A missing file means the indexed document is stale, so it is removed by an exact
            // match on its path term; the entity is still built and returned afterwards.
            if(!file.exists()) {
                try {
                    Term term = new Term("path", path);
                    // A writer manager on the same index is opened per missing file and closed,
                    // which commits the delete. A failure is logged and the result still prints.
                    IndexWriterManager indexManager = new IndexWriterManager(indexType, false, testMode); 
                    indexManager.deleteDoc(term);
                    indexManager.close();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                
            }
        }
        MediaDocEntity entity = new MediaDocEntity();
        entity.setPartNo(doc.get("partNo"));
        entity.setPath(path);
        entity.setMediaType(doc.get("mediaType"));
        entity.setFileName(doc.get("fileName"));
        entity.setTitle(doc.get("title"));
        entity.setSummary(doc.get("summary"));
        entity.setEntName(doc.get("entName"));
        entity.setReleasedDate(doc.get("releasedDate"));
        entity.setCategory(doc.get("category"));
        entity.setMaker(doc.get("maker"));
        entity.setCoverUrl(doc.get("coverUrl"));
        return entity;
    }
}
