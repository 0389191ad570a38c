package com.brametix.indexer.crawler;

import com.brametix.indexer.IndexType;
import com.brametix.indexer.parser.BasicParser;
import com.brametix.indexer.parser.ParserFactory;
import com.brametix.indexer.parser.ZipParser;
import com.brametix.indexer.parser.ZipParserCallBack;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.lucene.index.IndexWriter;

public class FileWriter extends AbstractCrawler  {
	
	public FileWriter(IndexType indexType) {
		super(indexType);
	}

	
	/**
	 * Indexes the given file, or if a directory is given,
	 * recurses over files and directories found under the given directory.
	 *  
	 * @param path The file or directory to index
	 */
	public void indexDocs(Path path) throws IOException {
		IndexWriter indexWriter = null;
		try {
			indexWriter = open(true);
			final IndexWriter writer = indexWriter;
			
			if (Files.isDirectory(path)) {
				// Walks the whole tree. Unreadable files are skipped, and the walk always
				// continues.
				Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						try {
							parseDoc(writer,file);
						} catch (IOException ignore) {
						// don't index files that can't be read.
						}
					return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) {
						// folders and files whose attributes can't be read are skipped too.
						return FileVisitResult.CONTINUE;
					}
				});
			} else {
				parseDoc(indexWriter,path);
			}
		
			// Closed and nulled before the finally block, so close() unlocks only once.
			close(indexWriter);
			indexWriter = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(indexWriter);
		}
	}
	
	private void parseDoc(IndexWriter writer,Path file) throws IOException {
		try {
			BasicParser parser = ParserFactory.generateEntity(file.toAbsolutePath().toString());	    
			// Files the ParserFactory has no parser for yield null and are not indexed.
			if(parser==null) return;
			
			// An archive is indexed as a document of its own, then each entry is indexed through
			// the callback with the same writer.
			if(parser instanceof ZipParser) {
				indexDoc(writer,parser.parse());
				((ZipParser)parser).entryParse(new ZipParserCallBack() {
					
					@Override
					public void entryIndex(BasicParser entry) {
						try {
							indexDoc(writer,entry.parse());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			else {
				indexDoc(writer,parser.parse());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
