package com.brametix.indexer.lire;

import com.brametix.config.AppDirConfig;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.model.type.MediaType;
import com.brametix.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import net.semanticmetadata.lire.builders.GlobalDocumentBuilder;
import net.semanticmetadata.lire.imageanalysis.features.global.AutoColorCorrelogram;
import net.semanticmetadata.lire.imageanalysis.features.global.CEDD;
import net.semanticmetadata.lire.imageanalysis.features.global.FCTH;

import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Builds a Lucene image index of movie cover art with LIRE, keyed by the movie file path so
 * entries can be replaced or removed.
 */
public class LireIndexer {

	private IndexWriter indexWriter;
	private GlobalDocumentBuilder globalDocumentBuilder;


	/** The Constant DOC_ID. */
	public static String DOC_ID = "filePath";
		
	protected Directory indexDirectory = null; // Directory where the index resides

	public LireIndexer() {
		init();
	}

	//---------------------------------------------
	// 1. Lire 문서 Indexer 초기화
	//---------------------------------------------
	private void init()
	{
		try
		{
			// 1.1 index 저장 디렉토리 열기
			String imageIndexDirPath = Paths.get(AppDirConfig.getInstance().getIndexBaseDir(), "lire_cover").toString();
			indexDirectory = FSDirectory.open( Paths.get( imageIndexDirPath ) );
			
			// 1.2 use CEDD, FCTH, ACC
			globalDocumentBuilder = new GlobalDocumentBuilder(false);
			// Each image gets CEDD, FCTH and AutoColorCorrelogram fields; searches must use one of
			// these features.
			globalDocumentBuilder.addExtractor(CEDD.class);
			globalDocumentBuilder.addExtractor(FCTH.class);
			globalDocumentBuilder.addExtractor(AutoColorCorrelogram.class);

			// 1.3 index 생성자 
			IndexWriterConfig conf = new IndexWriterConfig(new KoreanAnalyzer());
			// If opening fails, the error is only printed and the writer stays null.
			indexWriter = new IndexWriter(indexDirectory, conf);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}	

	//---------------------------------------------
	// adds an image with path to the index
	//---------------------------------------------
	public void addIndex(MovieFileEntity entity) {

		try
		{
			String filePath = entity.getFilePath();
			byte[] coverImgByte = entity.getCover();
			
			// Without cover bytes there is nothing to extract, so no document is written.
			if( coverImgByte == null )
			{
				return;
			}
	
			// 1. byte[] to Image and link to Document
			// Decoded as 3-byte BGR, as LIRE's extractors fail on images with an alpha channel.
			// Bytes that cannot be decoded give no image, so no document is written either.
			BufferedImage img = ImageUtil.toBufferedImage( coverImgByte );
			if( img == null )
			{
				return;
			}
			Document document = globalDocumentBuilder.createDocument( img, filePath );
			
	        // 2. store the file path as the document ID
			document.add(new StringField(DOC_ID, filePath, Field.Store.YES));
	
			// 3. store
			synchronized( this ) {
				// Writer calls lock this instance, the same monitor close uses.
				indexWriter.addDocument( document );
		    }

			System.out.println("addIndex : "+filePath);
	        
		} catch (IOException ioe) {
			  ioe.printStackTrace();
		  } catch(java.lang.VirtualMachineError vme) {
			  vme.printStackTrace();
		  }
	}
		
	public void updateIndex(MovieFileEntity entity)
	{
		// Delete runs before add so the path ends with one document, not two. A cover-less entity
		// stays deleted, because addIndex skips it.
		this.deleteIndex(entity);

		this.addIndex(entity);
	}
	
	
	//---------------------------------------------
	// removes the document with the entity's file path from the index
	//---------------------------------------------
	public void deleteIndex(MovieFileEntity entity) {

		  try
		  {
			  // Matches the untokenized StringField addIndex stores under DOC_ID, so the path must
			  // match exactly.
			  Term idTerm = new Term(DOC_ID, entity.getFilePath() );
			  synchronized( this ) { 
				  indexWriter.deleteDocuments( new Term[] {idTerm});
			  }
		  } catch (IOException ioe) {
			  ioe.printStackTrace();
		  } catch(java.lang.VirtualMachineError vme) {
			  vme.printStackTrace();
		  }
	}

	/**
	* <p>
	* Deletes all documents from the index, then commits and closes the writer.
	* </p>
	*/
	public void clear() {
		try {
			indexWriter.deleteAll();
			// The writer is closed afterward, so this instance cannot index again.
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Ensure to call this in the end of all work.
	 * </p>
	 *
	 * @throws IOException
	 *             in case of errors
	 */
	public synchronized void close() throws IOException {
		// Commit first so pending adds and deletes are persisted before closing.
		indexWriter.commit();
		indexWriter.close();
	}	
	
	  
	public static void main(String[] args) {
		try {
			LireIndexer indexer = new LireIndexer();
			try {
				// Only Adult entries are indexed.
				List<MovieFileEntity> list = AMDB.getMovieFileDB().getMovieFileAll( MediaType.Adult );
				for( MovieFileEntity entity : list )
				{
					indexer.addIndex(entity);
				}
			} finally {
				// Commits what was added even when the loop fails.
				indexer.close();
			}
			System.out.println("Finished indexing.");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}  	
}
