/*
 * Chooses a parser by file extension, testing the MS, PDF, text and zip lists in that order. Any
 * other extension gives null.
 */
package com.brametix.indexer.parser;

import com.brametix.util.file.FileUtil;

import java.util.Arrays;

public class ParserFactory {
	/**
	 * An extension matches one whole entry of these lists, which are split at spaces and commas.
	 */
	public static final String MS_EXT = ".xls .xlsx .doc .docx .ppt .pptx .vsdx, .vsdm, .vsd, .vdx, .vdw, .vstx, .vstm, .vst .vtx";
	public static final String PDF_EXT = ".pdf";
	public static final String TXT_EXT = ".txt .java .html .sql .chm";
	public static final String ZIP_EXT = ".zip";

	private ParserFactory() {
	}

	/**
	 * MSParser and TxtParser read nothing until parse() is called, while PDFParser reads in its
	 * constructor.
	 */
	public static BasicParser generateEntity(final String filePath) {
		if (isMSFile(FileUtil.getFileExt(filePath))) {
			return new MSParser(filePath);
		} else if (isPDFFile(FileUtil.getFileExt(filePath))) {
			return new PDFParser(filePath);
		} else if (isTXTFile(FileUtil.getFileExt(filePath))) {
			return new TxtParser(filePath);
		} else if (isZIPFile(FileUtil.getFileExt(filePath))) {
			return new ZipParser(filePath);
		}

		return null;
	}

	public static boolean isMSFile(String ext) {
		return isExtFile(MS_EXT, ext);
	}

	public static boolean isPDFFile(String ext) {
		return isExtFile(PDF_EXT, ext);
	}

	public static boolean isTXTFile(String ext) {
		return isExtFile(TXT_EXT, ext);
	}

	public static boolean isZIPFile(String ext) {
		return isExtFile(ZIP_EXT, ext);
	}

	private static boolean isExtFile(String extType, String fileExt) {
		// Lower-cases the extension and adds a dot, so XLSX becomes .xlsx. Runs of spaces and
		// commas split the list, so the entry .vsdx, yields .vsdx.
		fileExt = fileExt.toLowerCase();
		if (Arrays.asList(extType.split("[ ,]+")).contains("." + fileExt)) {
			return true;
		}
		return false;
	}
}
