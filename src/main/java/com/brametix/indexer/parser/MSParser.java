/*
 * Reads Office documents with Apache POI into a MediaDocEntity. settingSummary takes author, title
 * and comments from .xls or .xlsx properties, and settingContents extracts body text. The path
 * constructor records file info from disk. The entry constructor keeps the stream's bytes in
 * memory, and the no-argument steps reread those bytes in place of the path. Every failure is
 * swallowed, leaving fields unset.
 */
package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.entity.MediaDocEntity;
import com.brametix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hdgf.extractor.VisioTextExtractor;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ooxml.extractor.ExtractorFactory;
import org.apache.poi.ss.extractor.ExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Fills a MediaDocEntity from an Office file, or from a zip entry's bytes, and returns it.
 */
public class MSParser extends BasicParser {

	MediaDocEntity entity = new MediaDocEntity();
	/**
	 * Non-null only for a zip entry read successfully; when set, both no-argument steps read these
	 * bytes instead of the path.
	 */
	byte[] bytes;

	public MSParser(String path) {
		setFileInfo(entity, path);
	}

	public MSParser(String entryPath, String fileName, InputStream is) {
		entity.setPath(entryPath);
		entity.setFileName(fileName);
		try {
			// If reading fails, bytes stays null, so the no-argument steps try to open the entry
			// path as a file.
			bytes = is.readAllBytes();
			entity.setFileSize(bytes.length);
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the stream it is given and ignores bytes; the size limit in parse() does not apply
	 * here.
	 */
	public void settingValue(InputStream is) {
		// Each step reads a stream to its end, so each gets its own stream on the bytes read.
		try {
			byte[] data = is.readAllBytes();
			settingSummary(new ByteArrayInputStream(data));
			settingContents(new ByteArrayInputStream(data));
		} catch (IOException e) {
		}
	}

	@Override
	public DocEntity parse() {
		// Files of XLSX_SKIP_SIZE bytes or more get neither summary nor contents. Each step below
		// opens its own stream on the path, or on the entry's bytes.
		if (entity.getFileSize() < XLSX_SKIP_SIZE) {
			settingSummary();
			settingContents();
		}

		return entity;
	}

	protected void settingSummary(InputStream is) {
		HSSFWorkbook hssfWorkbook = null;
		XSSFWorkbook xssfWorkbook = null;

		try {
			String fileNameLower = entity.getFileName().toLowerCase();
			// endsWith has no dot, so any name ending in these letters matches. A name ending in
			// xlsx does not end in xls, so the order of the two tests does not matter.
			if (fileNameLower.endsWith("xls")) {
				hssfWorkbook = new HSSFWorkbook(is);
				SummaryInformation summaryInfo = hssfWorkbook.getSummaryInformation();
				// Author and last author are joined with no separator: author A and last author B
				// give AB, and a missing author gives just B. Title and subject are joined the
				// same way.
				String user = Objects.toString(summaryInfo.getAuthor(), "");
				if (!Utils.isEmpty(summaryInfo.getLastAuthor()))
					user += summaryInfo.getLastAuthor();
				entity.setUser(user);

				String title = Objects.toString(summaryInfo.getTitle(), "");
				if (!Utils.isEmpty(summaryInfo.getSubject()))
					title += summaryInfo.getSubject();
				entity.setTitle(title);

				entity.setComments(summaryInfo.getComments());

			} else if (fileNameLower.endsWith("xlsx")) {
				xssfWorkbook = new XSSFWorkbook(is);
				POIXMLProperties props = null;
				props = xssfWorkbook.getProperties();

				String user = Objects.toString(props.getCoreProperties().getCreator(), "");
				if (!Utils.isEmpty(props.getCoreProperties().getLastModifiedByUser()))
					user += props.getCoreProperties().getLastModifiedByUser();
				entity.setUser(user);

				String title = Objects.toString(props.getCoreProperties().getTitle(), "");
				if (!Utils.isEmpty(props.getCoreProperties().getSubject()))
					title += props.getCoreProperties().getSubject();
				entity.setTitle(title);

				entity.setComments(props.getCoreProperties().getDescription());
			}
		} catch (Exception e) {
		} finally {
			if (hssfWorkbook != null) {
				try {
					hssfWorkbook.close();
				} catch (Exception e) {
				}
			}
			if (xssfWorkbook != null) {
				try {
					xssfWorkbook.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Uses the entry bytes when present, otherwise the file at the entity path. A missing file
	 * raises an IOException, which is ignored.
	 */
	protected void settingSummary() {
		File file = new File(entity.getPath());
		try (InputStream fis = bytes != null ? new ByteArrayInputStream(bytes) : new FileInputStream(file)) {
			settingSummary(fis);
		} catch (IOException e) {
		}
	}

	private void settingContents() {
		File file = new File(entity.getPath());
		try (InputStream fis = bytes != null ? new ByteArrayInputStream(bytes) : new FileInputStream(file)) {
			settingContents(fis);
		} catch (IOException e) {
		}

	}

	/**
	 * ExtractorFactory picks the extractor from the stream content, not the file name. Any
	 * extractor type other than these four gives its whole text.
	 */
	private void settingContents(InputStream is) {
		POITextExtractor textExtractor = null;
		try {
			textExtractor = ExtractorFactory.createExtractor(is);
			String contents = "";
			if (textExtractor instanceof ExcelExtractor) {
				ExcelExtractor excelExtractor = (ExcelExtractor) textExtractor;
				contents = excelExtractor.getText();
			} else if (textExtractor instanceof WordExtractor) {
				WordExtractor wordExtractor = (WordExtractor) textExtractor;
				// Paragraphs are joined directly, then footer and header follow, with no separator
				// added.
				for (String paragraph : wordExtractor.getParagraphText()) {
					contents += paragraph;
				}
				contents += wordExtractor.getFooterText();
				contents += wordExtractor.getHeaderText();
			} else if (textExtractor instanceof PowerPointExtractor) {
				PowerPointExtractor powerPointExtractor = (PowerPointExtractor) textExtractor;
				// Slide text is followed by the notes.
				contents += powerPointExtractor.getText();
				contents += powerPointExtractor.getNotes();
			} else if (textExtractor instanceof VisioTextExtractor) {
				VisioTextExtractor visioTextExtractor = (VisioTextExtractor) textExtractor;
				contents += visioTextExtractor.getText();
			} else {
				contents = textExtractor.getText();
			}
			// A failure before this point, such as an unsupported format, leaves contents unset.
			entity.setContents(contents);
		} catch (Exception e) {
		} finally {
			if (textExtractor != null) {
				try {
					textExtractor.close();
				} catch (Exception e) {
				}
			}
		}
	}

};
