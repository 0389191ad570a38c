/*
 * Writes Lire image documents for LireEntity objects into the Lire index. The constructor sets up
 * the ARIndexWriter base for the Lire index type and a GlobalDocumentBuilder with twelve global
 * feature extractors, so each document built carries all their features. getInstance returns the
 * instance the base class keeps for that type. updateIndex turns an entity into a document through
 * EntityMapper, hands it to the base class under the entity's docId, and commits unless told not
 * to.
 */
package com.brametix.indexer.lire;

import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.operator.ARIndexWriter;
import com.brametix.indexer.type.AMLireExtractor;

import java.io.IOException;
import java.util.LinkedList;

import net.semanticmetadata.lire.builders.GlobalDocumentBuilder;
import net.semanticmetadata.lire.imageanalysis.features.GlobalFeature;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LireIndexWriter extends ARIndexWriter {

    private static final Logger logger = LoggerFactory.getLogger(LireIndexWriter.class);

    private GlobalDocumentBuilder builder;

    /**
     * Filled once in the constructor; each class in it is then registered on the builder.
     */
    LinkedList<Class<? extends GlobalFeature>> useExtractorList = new LinkedList<>();

	public LireIndexWriter() throws Exception {
		super(IndexerType.Lire);
		createLireBuilder();
	}

	
	public static synchronized LireIndexWriter getInstance() throws Exception {
		// The cast relies on the base class returning a LireIndexWriter for IndexerType.Lire.
		return (LireIndexWriter) getInstance(IndexerType.Lire);
	}
	
	private void createLireBuilder() {

		this.builder = new GlobalDocumentBuilder(false);

		useExtractorList.add(AMLireExtractor.CEDD.getExtractor());
		useExtractorList.add(AMLireExtractor.FCTH.getExtractor());
		useExtractorList.add(AMLireExtractor.PHOG.getExtractor());
		useExtractorList.add(AMLireExtractor.JCD.getExtractor());
		useExtractorList.add(AMLireExtractor.AutoColorCorrelogram.getExtractor());
		
		useExtractorList.add(AMLireExtractor.ColorLayout.getExtractor());
		useExtractorList.add(AMLireExtractor.EdgeHistogram.getExtractor());
		useExtractorList.add(AMLireExtractor.BinaryPatternsPyramid.getExtractor()); 
		useExtractorList.add(AMLireExtractor.FuzzyOpponentHistogram.getExtractor()); 
		useExtractorList.add(AMLireExtractor.JpegCoefficientHistogram.getExtractor()); 
		useExtractorList.add(AMLireExtractor.LocalBinaryPatterns.getExtractor()); 
		useExtractorList.add(AMLireExtractor.ScalableColor.getExtractor()); 

		for (Class<? extends GlobalFeature> extractor : useExtractorList) {
			builder.addExtractor(extractor);
		}
	}

	
	public synchronized void updateIndex(LireEntity entity) throws IOException  {
		// Commits after every entity. Batch callers can pass false and commit once themselves.
		updateIndex(entity, true);
	}
	
	
	/**
	 * Synchronized on the instance, so building and writing for two entities never interleave.
	 * Exceptions from mapping or writing are printed and not thrown, so the caller is not told of
	 * a failure; a failure before the commit skips it.
	 */
	public synchronized void updateIndex(LireEntity entity, boolean commit)  throws IOException  {
		
		try {
			Document doc = EntityMapper.toDoc(builder, entity);
			logger.debug("updateIndex : " + entity.getFilePath());
			updateIndex(entity.getDocId(), doc);
		
			if(commit) {
				commit();
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
