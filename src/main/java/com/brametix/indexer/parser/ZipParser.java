/*
 * Wraps a ZIP file on disk. The constructor fills a MediaDocEntity with the archive's own file
 * details, and parse returns that entity. entryParse walks the entries, picks a parser from each
 * entry name's extension and hands it to the caller's callback along with an open stream on the
 * entry. An entry's path is the archive path joined with the entry name. The stream is closed once
 * the callback returns, so the callback must finish reading the entry before it returns.
 */
package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.entity.MediaDocEntity;
import com.brametix.indexer.util.IndexUtil;
import com.brametix.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class ZipParser extends BasicParser{
    MediaDocEntity entity = new MediaDocEntity();
    
    public ZipParser(String path) {
        setFileInfo(entity, path);
    }
    
    public void entryParse(ZipParserCallBack callBack) {
        org.apache.commons.compress.archivers.zip.ZipFile zipFile = null;
        try {
            File file = new File(entity.getPath());
            // Entry names are decoded as EUC-KR rather than with the platform default charset.
            zipFile = new org.apache.commons.compress.archivers.zip.ZipFile(file,"EUC-KR");
            Enumeration entries = zipFile.getEntries();
            while(entries.hasMoreElements()){
                org.apache.commons.compress.archivers.zip.ZipArchiveEntry entry = (org.apache.commons.compress.archivers.zip.ZipArchiveEntry)entries.nextElement();
                String fileName = entry.getName();
                // Image entries are skipped before any stream is opened on them.
                if (FileUtil.isImageFile(fileName)) {
                    continue;
                }
                IndexUtil.timeToString(entry.getLastModifiedDate());
                String entryPath = entity.getPath() + File.separator + fileName;
                InputStream is = null;
                try{
                    is = zipFile.getInputStream(entry);
                
                    String fileExt = FileUtil.getFileExt(fileName);
                    if (ParserFactory.isMSFile(fileExt)) {
                        // 문서 저장
                        if (fileExt.toLowerCase().equals("xlsx") && entry.getSize() < XLSX_SKIP_SIZE) {  // 크기 체크
                            MSParser parser = new MSParser(entryPath, fileName, is);
                            callBack.entryIndex(parser);
                        }
                    } else if (ParserFactory.isTXTFile(fileExt)) {
                        callBack.entryIndex(new TxtParser(entryPath, fileName, is));
                    } else if (ParserFactory.isPDFFile(fileExt)) {
                        callBack.entryIndex(new PDFParser(entryPath, fileName, is));
                    }
                }catch(Exception e) {
                    // A failure in one entry is printed, and the loop moves on to the next entry.
                    e.printStackTrace();
                    
                }finally {
                    if(is != null) is.close();
                }
            }
        }catch(Exception e) {
            
        }finally {
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public DocEntity parse() {
        return entity;
    }
    
}
