/*
 * Reads a PDF with PDFBox into a MediaDocEntity. The text stripper's output becomes contents, and
 * the document information supplies user and title. The path constructor records file info and
 * then parses from disk, while the entry constructor parses the given stream directly. parse()
 * reads the file again only while contents are still null.
 */
package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.entity.MediaDocEntity;
import com.brametix.indexer.util.IndexUtil;
import com.brametix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Fills a MediaDocEntity from a PDF. Both constructors parse at once, and parse() returns the entity.
 */
public class PDFParser extends BasicParser {
	MediaDocEntity entity = new MediaDocEntity();

	public PDFParser(String path) {
		setFileInfo(entity, path);
		parse();
	}

	public PDFParser(String entryPath, String fileName, InputStream is) {
		entity.setPath(entryPath);
		entity.setFileName(fileName);
		settingValue(is);
	}

	protected void settingValue(InputStream is) {
		// try-with-resources closes the document. Any failure, such as an unreadable PDF, is
		// swallowed and leaves later fields unset.
		try (PDDocument pdfDocument = PDDocument.load(is)) {
			PDFTextStripper stripper = new PDFTextStripper();
			StringWriter writer = new StringWriter();
			stripper.writeText(pdfDocument, writer);
			entity.setContents(writer.getBuffer().toString());

			PDDocumentInformation info = pdfDocument.getDocumentInformation();
			if (info != null) {
				String user = info.getAuthor();
				if (info.getCreator() != null) {
					// Author and creator are joined with a comma, so A and B give A,B; a null
					// author gives just B.
					user = user == null ? info.getCreator() : user + "," + info.getCreator(); //$NON-NLS-1$
				}
				entity.setUser(user);
				String title = info.getTitle();
				if (!Utils.isEmpty(info.getSubject())) {
					// Title and subject are joined the same way, but an empty subject is skipped.
					title = title == null ? info.getSubject() : title + "," + info.getSubject();
				}
				entity.setTitle(title);

				// A null creation date throws here after user and title are set, and the catch
				// ends the parse.
				Date creationDate = info.getCreationDate().getTime();
				String _createdDate = IndexUtil.timeToString(creationDate);
				if (info.getModificationDate() != null) {
					Date lastModifiedDate = info.getModificationDate().getTime();
					String _lastModifiedDate = IndexUtil.timeToString(lastModifiedDate);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public DocEntity parse() {
		// already read by the constructor
		if (entity.getContents() != null) return entity;
		try (FileInputStream is = new FileInputStream(new File(entity.getPath()))) {
			settingValue(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

}
