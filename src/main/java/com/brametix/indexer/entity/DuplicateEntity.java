/*
 * Holds one group of movie files with a sequence number and a gubun label; sorting a collection of
 * groups orders them by ascending seq.
 */
package com.brametix.indexer.entity;

import com.brametix.entity.MovieFileEntity;

import java.util.ArrayList;
import java.util.List;

public class DuplicateEntity implements Comparable<DuplicateEntity> {
	int seq = 0;
	String gubun = "";
	List<MovieFileEntity> dupFileList = new ArrayList<MovieFileEntity>();
	
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public String getGubun() {
		return gubun;
	}
	public void setGubun(String gubun) {
		this.gubun = gubun;
	}
	/**
	 * Returns the internal list itself, so edits made through it change this group.
	 */
	public List<MovieFileEntity> getDuplicatedList(){
		return this.dupFileList;
	}
	public void addDuplicateFile(MovieFileEntity e) {
		this.dupFileList.add(e);
	}
	/**
	 * Does the same as addDuplicateFile; nothing stops the same file being added twice.
	 */
	public void add(MovieFileEntity e) {
		this.dupFileList.add(e);
	}
	public void addAll(List<MovieFileEntity> list) {
		this.dupFileList.addAll(list);
	}
	public int size() {
		return this.dupFileList.size();
	}
	public boolean isEmpty() {
		return this.dupFileList.isEmpty();
	}
	
	/**
	 * For seq 2 against seq 5 this returns a negative value, so seq 2 sorts first.
	 */
	@Override
	public int compareTo(DuplicateEntity o) {
		//grouping을 할 때 index값이 큰 sequence가 나중에 출력이 되도록 한다.
		return Integer.compare(this.seq, o.getSeq());
	}

	
}
