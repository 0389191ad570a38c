/*
 * Reads and updates rows of the MovieFile table through the JDBC connection of a MyBatis session
 * on the AMDB database. Both readers return rows ordered by filePath and give each a document id
 * of fileUUID, or of filePath when the UUID is empty; syncAndDbFileCheck later looks that id up in
 * the image index. Each method opens its own session and, in finally, closes the JDBC objects,
 * then commits and closes the session. Errors are printed and not thrown, so callers get an empty
 * or partial list, or -1.
 */
package com.brametix.indexer.helper;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.dbs.helper.DBUtil;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.model.type.ImageViewType;
import com.brametix.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class IndexDBHelper {

	public static List<LireEntity> getNotLireIndexedFileList() {

		List<LireEntity> list = new ArrayList<>();
		
		SqlSession session = AMDB.getConnection(IDBConnection.DBType.AMDB).openSession();
		Connection conn = session.getConnection();
    	PreparedStatement ps = null;
    	ResultSet rs = null;
		try {
			// Picks files not yet indexed: a row with indexStatus 0 or NULL is returned, a row
			// with 1 is not.
			String sql = "select filePath, fileName, mediaType, fileUUID from MovieFile where (indexStatus < 1 or indexStatus is null) order by filePath";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()) {
				String filePath = rs.getString("filePath");
				String fileName = rs.getString("fileName");
				String mediaType = rs.getString("mediaType");
				String fileUUID = rs.getString("fileUUID");
				
				LireEntity entity = new LireEntity();
				String docId = fileUUID;
				// Falls back to the path when Utils.isEmpty judges the UUID empty, so every entity
				// still gets an id.
				if(Utils.isEmpty(docId)) {
					docId = filePath;
				}
				entity.setDocId(docId);
				entity.setFilePath(filePath);
				entity.setFileName(fileName);
				entity.setMediaType(mediaType);
				
				// Every entity from this query is marked with the Thumbnail view type.
				entity.setImageType(ImageViewType.Thumbnail.name());
				
				list.add(entity);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			// Runs on success and on failure alike, so the session is committed and closed even
			// after an exception.
			DBUtil.close(rs, ps, conn);
			
			session.commit();
			session.close();
		}
		return list;
		
	}

	public static List<FileIndexInfo> getAllDBFileList() {

		List<FileIndexInfo> list = new ArrayList<>();
		
		SqlSession session = AMDB.getConnection(IDBConnection.DBType.AMDB).openSession();
		Connection conn = session.getConnection();
    	PreparedStatement ps = null;
    	ResultSet rs = null;
		try {
			String sql = "select filePath,  fileUUID, indexStatus from MovieFile order by filePath";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()) {
				String filePath = rs.getString("filePath");
				String fileUUID = rs.getString("fileUUID");
				// getInt returns 0 for SQL NULL, so a NULL status reads as 0, the same as not
				// indexed.
				int indexStatus = rs.getInt("indexStatus");
				
				String docId = fileUUID;
				if(Utils.isEmpty(docId)) {
					docId = filePath;
				}
				FileIndexInfo entity = new FileIndexInfo();
				entity.docId = docId;
				entity.filePath = filePath;
				entity.fileUUID = fileUUID;
				entity.indexStatus = indexStatus;
				
				list.add(entity);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			DBUtil.close(rs, ps, conn);
			
			session.commit();
			session.close();
		}
		return list;
		
	}

	
	/**
	 * Synchronized on the class, so concurrent status updates run one at a time. Returns the
	 * number of rows matching the path, 0 when none match, or -1 after an exception; the finally
	 * block runs before either return.
	 */
	public synchronized static int updateLireIndexStatus(String filePath, int flag) {
		
		SqlSession session = AMDB.getConnection(IDBConnection.DBType.AMDB).openSession();
		Connection conn = session.getConnection();
    	PreparedStatement ps = null;
		
		try {
		
			String sql = "update MovieFile set indexStatus = ? where filePath = ? ";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, flag);
			ps.setString(2, filePath);
			
			return ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			DBUtil.close(ps, conn);
			
			session.commit();
			session.close();
		}
		return -1;
		
	}
	
	

	/**
	 * Plain holder filled by getAllDBFileList; a field keeps its default of empty string or 0 only
	 * until the row is copied in.
	 */
	public static class FileIndexInfo {
		public String docId = "";
		public String filePath = "";
		public String fileUUID = "";
		public int indexStatus = 0;
	}
}
