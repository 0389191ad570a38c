/*
 * Checks the Master index from the command line: it gets the Master writer instance, opens the
 * Master index directory, reads the latest commit and prints that commit's segments file name.
 */
package com.brametix.indexer.util;

import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.operator.ARIndexWriter;

import java.nio.file.NoSuchFileException;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;

public class IndexChecker {

	public static void main(String[] args) {
		try {
			ARIndexWriter.getInstance(IndexerType.Master);
			Directory directory = AMIndexHelper.getIndexDirectory(IndexerType.Master);
			SegmentInfos segmentInfos = SegmentInfos.readLatestCommit(directory);
			String segmentsFileName = SegmentInfos.getLastCommitSegmentsFileName(directory);
			System.out.println(segmentsFileName);
		} catch (CorruptIndexException ce) {
			ce.printStackTrace();
			// A corrupt-index error caused by a missing file prints an extra marker line after the
			// stack trace.
			if (ce.getCause() instanceof NoSuchFileException) {
				System.out.println("ddd");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
