/*
 * Scans every live document of a LIRE image index and compares the stored global feature of each
 * one with a query feature or a reference image. findSimilar keeps the closest maxHits results in
 * the inherited docs set. The duplicate scans load all live documents through liveDocuments and
 * read features through feature. They then pass groups of identifiers to groups, which drops any
 * group of one.
 */
package com.brametix.indexer.lire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.semanticmetadata.lire.builders.DocumentBuilder;
import net.semanticmetadata.lire.imageanalysis.features.GlobalFeature;
import net.semanticmetadata.lire.imageanalysis.features.LireFeature;
import net.semanticmetadata.lire.searchers.GenericFastImageSearcher;
import net.semanticmetadata.lire.searchers.ImageDuplicates;
import net.semanticmetadata.lire.searchers.SimpleImageDuplicates;
import net.semanticmetadata.lire.searchers.SimpleResult;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * LIRE's fast searcher on the Lucene of this build: the document scans read live documents through
 * MultiBits, over every document number up to maxDoc.
 */
public class ExtendFastImageSearcher extends GenericFastImageSearcher {
	/** the largest feature distance at which two images count as similar */
	protected double similarDistance = 10d;

	public ExtendFastImageSearcher(int maxHits, Class<? extends GlobalFeature> globalFeature) throws IOException {
		super(maxHits, globalFeature);
	}

	@Override
	protected double findSimilar(IndexReader reader, LireFeature lireFeature) throws IOException {
		// Starting at -1 means an index with no live documents returns -1.
		maxDistance = -1d;
		docs.clear();
		// Lucene returns null live docs when nothing is deleted, so null counts every document as
		// live.
		Bits liveDocs = MultiBits.getLiveDocs(reader);
		for (int i = 0; i < reader.maxDoc(); i++) {
			if (liveDocs != null && !liveDocs.get(i)) {
				continue;
			}
			double distance = getDistance(reader.document(i), lireFeature);
			// Until maxHits results are held, every document is kept. After that, a closer
			// document evicts docs.last(), and maxDistance is read again from the new last entry.
			if (docs.size() < maxHits) {
				docs.add(new SimpleResult(distance, i));
				maxDistance = Math.max(maxDistance, distance);
			} else if (distance < maxDistance) {
				docs.remove(docs.last());
				docs.add(new SimpleResult(distance, i));
				maxDistance = docs.last().getDistance();
			}
		}
		return maxDistance;
	}

	/** Groups the images that lie at the same distance from the first one; null when none do. */
	@Override
	public ImageDuplicates findDuplicates(IndexReader reader) throws IOException {
		List<Document> liveDocs = liveDocuments(reader);
		if (liveDocs.isEmpty()) {
			return null;
		}
		LireFeature first = feature(liveDocs.get(0));
		// For example, four documents at distances 0, 3.5, 3.5 and 7 give the groups {first}, {b,
		// c} and {d}, and groups keeps only {b, c}. The LinkedHashMap keeps the groups in
		// first-seen order.
		Map<Double, List<String>> byDistance = new LinkedHashMap<>();
		for (Document doc : liveDocs) {
			byDistance.computeIfAbsent(getDistance(doc, first), d -> new ArrayList<>()).add(doc.get(DocumentBuilder.FIELD_NAME_IDENTIFIER));
		}
		return groups(new ArrayList<>(byDistance.values()));
	}

	/** Groups the images within similarDistance of a group's first image; null when none are. */
	public ImageDuplicates findSimilarDuplicates(IndexReader reader) throws IOException {
		List<Document> rest = liveDocuments(reader);
		List<List<String>> groups = new ArrayList<>();
		// Each pass takes the first remaining document as head and splits the rest into its group
		// and the documents left for the next pass. With similarDistance 10, a document at 4 joins
		// and one at 15 waits.
		while (!rest.isEmpty()) {
			LireFeature head = feature(rest.get(0));
			List<String> group = new ArrayList<>();
			List<Document> others = new ArrayList<>();
			for (Document doc : rest) {
				if (getDistance(doc, head) <= similarDistance) {
					group.add(doc.get(DocumentBuilder.FIELD_NAME_IDENTIFIER));
				} else {
					others.add(doc);
				}
			}
			groups.add(group);
			rest = others;
		}
		return groups(groups);
	}

	private static List<Document> liveDocuments(IndexReader reader) throws IOException {
		List<Document> list = new ArrayList<>();
		Bits liveDocs = MultiBits.getLiveDocs(reader);
		for (int i = 0; i < reader.maxDoc(); i++) {
			if (liveDocs == null || liveDocs.get(i)) {
				list.add(reader.document(i));
			}
		}
		return list;
	}

	/**
	 * Rebuilds a feature of the searcher's type from the binary field fieldName, using the
	 * BytesRef offset and length.
	 */
	private LireFeature feature(Document doc) {
		LireFeature feature = extractorItem.getFeatureInstance();
		BytesRef bytes = doc.getBinaryValue(fieldName);
		feature.setByteArrayRepresentation(bytes.bytes, bytes.offset, bytes.length);
		return feature;
	}

	/**
	 * Changes candidates in place.
	 */
	private static ImageDuplicates groups(List<List<String>> candidates) {
		candidates.removeIf(group -> group.size() < 2);
		return candidates.isEmpty() ? null : new SimpleImageDuplicates(candidates);
	}
}
