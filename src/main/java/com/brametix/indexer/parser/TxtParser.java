package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * ParserFactory returns this parser for TXT_EXT extensions. The contents are the file's text.
 */
public class TxtParser extends BasicParser {
	DocEntity entity = new DocEntity();
	
	@Override
	public DocEntity parse() {
		try {
			// a zip entry's text was read by its constructor
			if (entity.getContents() == null)
				entity.setContents(new String(Files.readAllBytes(Paths.get(entity.getPath())), StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entity;
	}

	public TxtParser(String path) {
		setFileInfo(entity, path);
	}

	public TxtParser(String entryPath, String fileName, InputStream is) throws IOException {
		entity.setPath(entryPath);
		entity.setFileName(fileName);
		byte[] bytes = is.readAllBytes();
		entity.setFileSize(bytes.length);
		entity.setContents(new String(bytes, StandardCharsets.UTF_8));
	}
}
