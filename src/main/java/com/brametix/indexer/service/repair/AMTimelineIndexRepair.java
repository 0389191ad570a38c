/*
 * Saves the user timeline entries of the timeline index to a JSON file and rebuilds the index from
 * that file. backup writes the entry count to a properties file and the list as JSON, both in a
 * backup folder under the index base directory. isNeedBackup weighs a current list against that
 * stored count and the JSON file's age. repair closes the index, deletes its folder and reopens
 * it, then in a progress dialog links each saved entry to its movie file, extracts its image and
 * hands it to the writer. Both paths come only from getBackupFile and getBackupPropFile.
 */
package com.brametix.indexer.service.repair;

import com.brametix.config.AppDirConfig;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.TimelineIndexer;
import com.brametix.indexer.service.impl.AMIndexHelper;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.operator.ImageExtractor;
import com.brametix.util.PatternUtil;
import com.brametix.util.Utils;
import com.brametix.util.file.FileUtil;
import com.brametix.util.thread.ThreadUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMTimelineIndexRepair {
	
	
	
	static final Logger logger = LoggerFactory.getLogger(AMTimelineIndexRepair.class);
	
	/**
	 * Binds the three steps to the timeline singleton's close, openIndex and updateIndex.
	 */
	public static void repair() {
		TimelineIndexer indexer = TimelineIndexer.getInstance();
		repair(indexer::close, indexer::openIndex, indexer::updateIndex);
	}

	/**
	 * Rebuilds the index of the indexer in use: close and open wrap the deletion of its folder, and
	 * writer adds each restored entry.
	 */
	public static void repair(Runnable close, Runnable open, Consumer<TimelineEntity> writer) {
		// The index directory is deleted only after a backup file is found, so a missing or empty
		// backup leaves the current index untouched.
		File backupFile = getBackupFile();
		if(backupFile==null || !backupFile.exists() || backupFile.length()==0) { 
			logger.warn("타임라인의 백업 파일을 찾을수 없습니다.");  
			return; 
		}
		// A failed delete is only printed; open still runs on whatever folder remains.
		try {
			close.run();
			// The Timeline2 folder is the one deleted, whatever indexer the close and open
			// arguments belong to.
			String dirPath = AMIndexHelper.getIndexDirPath(IndexerType.Timeline2);
			FileUtil.delete(dirPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		open.run();

		IRunnableWithProgress runnable=new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.setTaskName("사용자 타임라인을 복원합니다.");
				// The backup is parsed inside the dialog task, after the old index is gone. An
				// IOException here is printed, leaving the reopened index with only the entries
				// written so far.
				try(Reader reader = new FileReader(backupFile)){
					Gson gson = new Gson();
					Type listType = new TypeToken<List<TimelineEntity>>(){}.getType();
					List<TimelineEntity> timelineList = gson.fromJson(reader, listType);
					monitor.beginTask("사용자 타임라인 복원..", timelineList.size());
					for (TimelineEntity entity : timelineList) {
						// Each saved mediaId is looked up again and only the first match is used.
						// Entries with no match or a missing file are skipped without a worked
						// tick, so 10 entries with 2 skipped leave the bar at 8 of 10 until done.
						List<MovieFileEntity> mFileList = AMDB.getMovieFileDB().getMovieFileFromUUID(entity.getMediaId());
						if(mFileList.isEmpty()) {
							logger.warn("타임라인에 해당하는 미디어 정보를 찾을수 없습니다 - "+entity.getMediaId());
							continue;
						}
						MovieFileEntity mFile = mFileList.get(0);
						File file = new File(mFile.getFilePath());
						if(!file.exists()) {
							logger.warn("타임라인을 위한 파일이 존재하지 않습니다. - "+mFile.getFilePath());
							continue;
						}
						// The database path replaces the one stored in the backup, so restored
						// entries carry the current path.
						entity.setFilePath(mFile.getFilePath());
						// The returned entity replaces the local one and is what the writer
						// receives.
						entity = ImageExtractor.extractTimelineImage(mFile.getFilePath(), entity, TimelineIndexer.THUMB_TIMELINE_WIDTH, TimelineIndexer.THUMB_TIMELINE_HEIGHT);
						writer.accept(entity);
						logger.debug("타임라인 repair - "+entity.getTimeStr()+"|"+entity.getTimeEndStr()+" - "+mFile.getFilePath());
						monitor.worked(1);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				monitor.done();
			}
		};

		ThreadUtil.runProgressDialog(runnable,false);
	}
	
	/**
	 * Prints every backed-up entry and, where it has a stored path, whether that path exists;
	 * nothing is written.
	 */
	public static void readTest() {
		File backupFile = getBackupFile();
		try(Reader reader = new FileReader(backupFile)){
			Gson gson = new Gson();
			Type listType = new TypeToken<List<TimelineEntity>>(){}.getType();
			List<TimelineEntity> timelineList = gson.fromJson(reader, listType);
			for (TimelineEntity entity : timelineList) {
				System.out.println(entity);
				String filePath = entity.getFilePath();
				if(Utils.isNotEmpty(filePath)) {
					Path path = Paths.get(filePath);
					boolean isExist = Files.exists(path);
					System.out.println(isExist+" - "+filePath);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whole days since the JSON file was last modified, in the system time zone. toDays truncates,
	 * so 4 days 23 hours gives 4. Returns -1 when the file is absent or its attribute cannot be
	 * read.
	 */
	protected static long backupFileDurationDay() {
		File backupFile = getBackupFile();
		if(!backupFile.exists()) { return -1; }
		
		try {
			FileTime lastModifiedTime = (FileTime)Files.getAttribute(backupFile.toPath(),"lastModifiedTime");
			Date fileDate = new Date(lastModifiedTime.toMillis());
			System.out.println(fileDate);
			LocalDateTime fileDateTime = LocalDateTime.ofInstant(fileDate.toInstant(), ZoneId.systemDefault());
			LocalDateTime currentDateTime = LocalDateTime.now();
			Duration duration = Duration.between(fileDateTime, currentDateTime);
			return duration.toDays();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public static boolean isNeedBackup() {
		return isNeedBackup(TimelineIndexer.getInstance().getUserTimelineList(null, 1, 100000, true));
	}

	/**
	 * list: the user timeline entries of the indexer in use.
	 */
	public static boolean isNeedBackup(List<TimelineEntity> list) {
		int currentDataCnt = list.size();
		// An empty current list never asks for a backup, even when none exists.
		if(currentDataCnt < 1) {
			return false;
		}
		int backupDataCnt = getBackupTotalCount();
		// With no properties file the stored count is -1, so any non-empty list triggers.
		// Otherwise 120 current entries against 100 stored triggers, as does a file more than 4
		// whole days old. A shrinking list with a fresh file does not.
		if(currentDataCnt > backupDataCnt || backupFileDurationDay() > 4) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the userTimelineCount written by backup, or -1 when the file is missing, the value
	 * is not numeric or reading fails.
	 */
	private static int getBackupTotalCount() {
		File propFile = getBackupPropFile();
		if(!propFile.exists()) { return -1; }
		Properties properties = new Properties();
		try(	InputStream input = new FileInputStream(propFile);){
				properties.load(input);
				String cntStr = (String)properties.get("userTimelineCount");
				if(PatternUtil.isNum(cntStr)) {
					return Integer.parseInt(cntStr);
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public static void backup() throws IOException {
		backup(TimelineIndexer.getInstance().getUserTimelineList(null, 1, 100000, true));
	}

	/**
	 * Writes the count first and the JSON second. A failure writing the properties is only
	 * printed, while a JSON failure is rethrown, so the stored count is already updated when that
	 * exception leaves.
	 */
	public static void backup(List<TimelineEntity> list) throws IOException {
		File propFile = getBackupPropFile();
		Properties properties = new Properties();
		properties.setProperty("userTimelineCount", String.valueOf(list.size()));
		try( OutputStream output = new FileOutputStream(propFile)){
			properties.store(output, "Index backup info");
		} catch (IOException e) {
			e.printStackTrace();
		}

		Gson gson = new Gson();
		File backupFile = getBackupFile();
		// Null comes back only when the index base directory setting is empty.
		if(backupFile==null) { throw new IOException("타임라인을 위한 백업 파일을 생성할수 없습니다."); }
		if(backupFile.exists()) { backupFile.delete(); }
		try(	FileWriter writer = new FileWriter(backupFile);	) {
			gson.toJson(list, writer);
		} catch (IOException e) {
			throw e;
		}
	}
	
	
	
	/**
	 * Places the file in a backup folder directly under the index base directory. mkdir creates
	 * only that last level, and its result is not checked.
	 */
	private static File getBackupPropFile() {
		String indexBaseDirPath = AppDirConfig.getInstance().getIndexBaseDir();
		if(Utils.isNotEmpty(indexBaseDirPath)) {
			
			File backupDir = new File(indexBaseDirPath, "backup");
			if(!backupDir.exists()) {
				backupDir.mkdir();
			}
			
			return new File(backupDir, "backprop.ini");
		}
		return null;
	}
	
	
	/**
	 * Same folder rule as getBackupPropFile, for the JSON list that repair reads.
	 */
	private static File getBackupFile() {
		String indexBaseDirPath = AppDirConfig.getInstance().getIndexBaseDir();
		if(Utils.isNotEmpty(indexBaseDirPath)) {
			
			File backupDir = new File(indexBaseDirPath, "backup");
			if(!backupDir.exists()) {
				backupDir.mkdir();
			}
			
			return new File(backupDir, "userTimelineList.json");
		}
		return null;
	}
		
	/**
	 * Prints the stored count and then every backed-up entry.
	 */
	public static void main(String[] args) {
		try {
			int cnt = getBackupTotalCount();
			System.out.println(cnt);
			readTest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
