/*
 * Keeps a separate Lucene index of suggestion words and answers prefix lookups from it. reIndex
 * reads every distinct term of one field in another index, keeps the terms of three or more
 * characters and replaces the suggestion index's content with one document per word.
 * suggestTermsFor runs a prefix query on the indexed words and returns up to 20 matches in reverse
 * word order. The reader and searcher are opened on first use and cached; reIndex closes and
 * clears them after writing, so the next lookup sees the new words.
 */
package com.brametix.indexer.util;

import com.brametix.indexer.Activator;
import com.brametix.indexer.IndexType;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.InputIterator;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public final class Autocompleter {
    /**
     * Holds the word returned to callers; it is stored with the same text as the searched field.
     */
    private static final String GRAMMED_WORDS_FIELD = "words";
    private static final String SOURCE_WORD_FIELD = "sourceWord";
    /**
     * Doc-values field used only for sorting, since a TextField cannot be sorted on.
     */
    private static final String SOURCE_WORD_FIELD_SORT = "wordSort";
    private final Directory autoCompleteDirectory;
    /**
     * Cached until reIndex clears it, so this instance does not see words written elsewhere before
     * then.
     */
    private IndexReader autoCompleteReader;
    private IndexSearcher autoCompleteSearcher;
    boolean testMode = false;
    public Autocompleter(boolean testMode) throws IOException {
        this.testMode = testMode;
        String indexDirPath = Activator.getIndexDir(IndexType.AutoComplete, testMode);
        Path dirPath = Paths.get(indexDirPath);
        autoCompleteDirectory = FSDirectory.open(dirPath);
    }
    
    public List<String> suggestTermsFor(String term) throws Exception {

        reOpenReader();
        
        new KoreanAnalyzer();

        // The input is not analyzed; it is the start of a token produced when sourceWord was
        // indexed.
        Query query = new PrefixQuery(new Term(SOURCE_WORD_FIELD, term));
        // The true flag reverses the order, so words come back from highest to lowest in string
        // order; for example, "otoz" comes before "otoa".
        Sort sort = new Sort(new SortField(SOURCE_WORD_FIELD_SORT, SortField.Type.STRING, true));
        
        TopFieldDocs docs = autoCompleteSearcher.search(query, 20, sort);
        List<String> suggestions = new ArrayList<String>();
        for (ScoreDoc doc : docs.scoreDocs) {
            System.out.println(doc);
            // Each result is the stored word of a matching document, and each hit is printed first
            // for tracing.
            suggestions.add(autoCompleteSearcher.doc(doc.doc).get(GRAMMED_WORDS_FIELD));
        }
        return suggestions;
    }

    /**
     * Opens only what is missing; an existing reader is kept even if the index has changed on
     * disk.
     */
    private void reOpenReader() throws CorruptIndexException, IOException {
        if (autoCompleteReader == null) {
            autoCompleteReader = DirectoryReader.open(autoCompleteDirectory);
        }

        if (autoCompleteSearcher == null) {
            autoCompleteSearcher = new IndexSearcher(autoCompleteReader);
        }
    }
    
    /**
     * Opens a new directory on each call; the caller owns it and must close it, as reIndex does.
     */
    public Directory getDirectory(IndexType indexType) throws IOException {
        String indexDirPath = Activator.getIndexDir(indexType, testMode);
        Path dirPath = Paths.get(indexDirPath);
        return FSDirectory.open(dirPath);
    }
    
    
/** build an dictionary (using the file indexer) */
    public void reIndex(IndexType indexType, String fieldToAutocomplete) throws CorruptIndexException, IOException {
        final KoreanAnalyzer analyzer = new KoreanAnalyzer();
        final IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        final Directory sourceDirectory = getDirectory(indexType);
        final IndexReader sourceReader = DirectoryReader.open(sourceDirectory);
        // Iterates each distinct indexed term of the field once, as the source index stood when
        // the reader was opened.
        LuceneDictionary dict = new LuceneDictionary(sourceReader, fieldToAutocomplete);
        // The writer takes its merge scheduler from the config when it is built.
        config.setMergeScheduler(new SerialMergeScheduler());
        final IndexWriter writer = new IndexWriter(autoCompleteDirectory, config);
        try {
            config.setRAMBufferSizeMB(256.0);
            // word -> document frequency in the source field
            Map<String, Integer> wordsMap = new HashMap<String, Integer>();
            InputIterator iter = dict.getEntryIterator();
            BytesRef ref = iter.next();
            while (ref != null) {
                final String word = ref.utf8ToString();
                int len = word.length();
                // Length counts UTF-16 chars, so "ab" is dropped and "abc" is kept.
                if (len<3) { 
                    ref = iter.next();
                    continue; // we dont store words < 3 characters
                }
                // The dictionary yields each term once, so a repeat means the source term
                // enumeration is inconsistent.
                if (wordsMap.containsKey(word)) {
                    throw new IllegalStateException("Lucene returned a bad word list");
                }
                wordsMap.put(word, sourceReader.docFreq(new Term(fieldToAutocomplete, word)));
                
                ref = iter.next();
            }
            // All old entries are removed first, so after the commit the index holds only the
            // words from this run.
            writer.deleteAll();
            // ok index the word
            for (String word : wordsMap.keySet()) {
                final Document doc = new Document();
                // Analyzed by KoreanAnalyzer, so the prefix query matches the start of any token
                // made from the word, not only the word's first characters.
                doc.add(new TextField(SOURCE_WORD_FIELD, word, Field.Store.YES)); // orig term
                doc.add(new TextField(GRAMMED_WORDS_FIELD, word, Field.Store.YES));
                doc.add(new SortedDocValuesField(SOURCE_WORD_FIELD_SORT, new BytesRef(word)));
                writer.addDocument(doc);
                System.out.println(word);
            }
            
        } catch(Exception e) {
            // A failed rebuild commits nothing, so the old entries stay, and the caller is told.
            writer.rollback();
            throw e;
        } finally{
            // Closing commits the deletions and additions. The cached reader is closed and dropped
            // so the next open sees them.
            writer.close();
            sourceReader.close();
            sourceDirectory.close();
            if (autoCompleteReader != null) {
                autoCompleteReader.close();
            }
            autoCompleteReader = null;
            autoCompleteSearcher = null;
        }
        // Opens the reader and searcher on the committed index, so later lookups need no extra
        // open.
        reOpenReader();
        
    }
    
    
    public static void main(String[] args) throws Exception {
        // Runs one lookup against the test-mode suggestion index and prints the list.
        Autocompleter autocomplete = new Autocompleter(true);
        String term = "oto";
        System.out.println(autocomplete.suggestTermsFor(term));
    }
}
