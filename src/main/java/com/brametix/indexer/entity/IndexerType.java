/*
 * Names each index kind with its index directory and a thumbnail size; only Lire and Timeline2 set
 * 224 by 224, and the rest keep -1 for both.
 */
package com.brametix.indexer.entity;

public enum IndexerType {
	/**
	 * dirName : index directory name
	 * width : thumbnail width 
	 * height : thumbnail height
	 */
	AMDB("amdb" , -1, -1),
	AMFile("amfile" , -1, -1),
	Master("master" , -1, -1),
	Lire("lire" , 224, 224),
	Vector("vector" , -1, -1),
	Timeline2("timeline2" , 224, 224),;
	
	
	String dirName = "";
	int width = -1;
	int height = -1;
	
	private IndexerType(String dirName, int width, int height) {
		this.dirName = dirName;
		this.width = width;
		this.height = height;
	}
	public String getDirName() {
		return this.dirName;
	}
}
