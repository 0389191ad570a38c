/*
 * Builds one folder of office, PDF, text, broken, skipped and zipped files, indexes it once into
 * the DOC index, then checks documents, searching, searcher reference counts, extension matching,
 * open file handles and the write lock. Only the document test carries @Order(1), and JUnit runs
 * unordered methods after ordered ones. So that test sees the index before another test rewrites
 * notes.txt and adds more.txt. All tests share the one temporary home made in @BeforeAll.
 */
package com.brametix.indexer.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.indexer.Activator;
import com.brametix.indexer.IndexType;
import com.brametix.indexer.parser.MSParser;
import com.brametix.indexer.parser.ParserFactory;
import com.brametix.indexer.search.IndexSearchManager;
import com.brametix.indexer.search.SearchTool;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FileWriterTest {
	/**
	 * The folder being indexed; index() strips this prefix from document paths.
	 */
	static Path docs;

	@BeforeAll
	static void indexFolder() throws Exception {
		docs = TestHome.create().resolve("docs");
		Files.createDirectories(docs.resolve("sub"));
		xlsx(docs.resolve("budget.xlsx"), "quarterly budget");
		try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(docs.resolve("report.docx"))) {
			doc.createParagraph().createRun().setText("rocket launch");
			doc.write(os);
		}
		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(50, 700);
				cs.showText("nebula survey");
				cs.endText();
			}
			pdf.getDocumentInformation().setCreator("Writer");
			pdf.getDocumentInformation().setTitle("Stars");
			pdf.save(docs.resolve("paper.pdf").toFile());
		}
		Files.writeString(docs.resolve("sub/notes.txt"), "galaxy notes");
		// A .xlsx name holding plain text: it still gets a document, but with no contents field.
		Files.writeString(docs.resolve("broken.xlsx"), "not a workbook");
		// These names hold the word rocket but are not indexed, so a search for rocket must find
		// only report.docx.
		for (String skipped : new String[] { "Makefile", "prog.c", "data.bin" })
			Files.writeString(docs.resolve(skipped), "rocket");
		// Written beside docs rather than inside it, so it reaches the index only as a zip entry.
		Path inner = xlsx(docs.getParent().resolve("inner.xlsx"), "zipped sheet");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(docs.resolve("archive.zip")))) {
			// pic.png holds one byte of text, and the expected key set shows that this entry gets
			// no document.
			for (String[] e : new String[][] { { "inner.xlsx", null }, { "inner.txt", "comet tail" }, { "pic.png", "x" } }) {
				zip.putNextEntry(new ZipEntry(e[0]));
				zip.write(e[1] == null ? Files.readAllBytes(inner) : e[1].getBytes());
			}
		}
		new FileWriter(IndexType.DOC).indexDocs(docs);
	}

	static Path xlsx(Path file, String text) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(file)) {
			wb.createSheet().createRow(0).createCell(0).setCellValue(text);
			wb.getProperties().getCoreProperties().setCreator("Kim");
			wb.getProperties().getCoreProperties().setTitle("Plan");
			wb.getProperties().getCoreProperties().setDescription("yearly");
			wb.write(os);
		}
		return file;
	}

	static Map<String, Document> index() throws Exception {
		Map<String, Document> docsByPath = new HashMap<>();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(Activator.getIndexDir(IndexType.DOC, false))))) {
			for (int i = 0; i < reader.maxDoc(); i++)
				docsByPath.put(reader.document(i).get("path").substring(docs.toString().length() + 1), reader.document(i));
		}
		return docsByPath;
	}

	@Test
	@Order(1)
	void indexDocsMakesOneDocumentPerParsedFileAndZipEntry() throws Exception {
		Map<String, Document> index = index();
		assertEquals(Set.of("budget.xlsx", "report.docx", "paper.pdf", "sub/notes.txt", "broken.xlsx", "archive.zip",
				"archive.zip/inner.xlsx", "archive.zip/inner.txt"), index.keySet());
		Document xlsx = index.get("budget.xlsx");
		assertEquals("budget.xlsx", xlsx.get("fileName"));
		assertEquals("Kim", xlsx.get("user"));
		assertEquals("Plan", xlsx.get("title"));
		assertEquals("yearly", xlsx.get("comments"));
		assertTrue(xlsx.get("contents").contains("quarterly budget"));
		assertTrue(xlsx.get("fileSize").endsWith("KB"));
		// Fourteen characters, the length of a stamp such as 20150707100000.
		assertEquals(14, xlsx.get("modified").length());
		assertTrue(index.get("report.docx").get("contents").contains("rocket launch"));
		assertEquals("Writer", index.get("paper.pdf").get("user"));
		assertEquals("Stars", index.get("paper.pdf").get("title"));
		assertTrue(index.get("paper.pdf").get("contents").contains("nebula survey"));
		assertEquals("galaxy notes", index.get("sub/notes.txt").get("contents"));
		assertTrue(index.get("archive.zip/inner.xlsx").get("contents").contains("zipped sheet"));
		assertEquals("comet tail", index.get("archive.zip/inner.txt").get("contents"));
		assertNull(index.get("broken.xlsx").get("contents"));
	}

	@Test
	void searchFindsParsedQueriesAndTermsAndSeesARebuildAfterCloseAll() throws Throwable {
		SearchTool tool = new SearchTool(IndexType.DOC);
		String hits = TestHome.printed(() -> tool.search("contents", "rocket"));
		assertTrue(hits.contains("1 total matching documents") && hits.contains(docs.resolve("report.docx").toString()), hits);
		hits = TestHome.printed(() -> tool.searchTerm("fileName", "paper.pdf"));
		assertTrue(hits.contains("1 total matching documents") && hits.contains("title=Stars"), hits);
		// Eight documents: six files in the folder tree plus two zip entries.
		assertEquals(8, IndexSearchManager.getInstance(IndexType.DOC, false).getDocumentCount());

		Files.writeString(docs.resolve("sub/notes.txt"), "galaxy notes, changed");
		Files.writeString(docs.resolve("more.txt"), "more");
		new FileWriter(IndexType.DOC).indexDocs(docs);
		// The cached searcher still sees eight. After closeAll, a fresh one counts nine: more.txt
		// was added, and the changed notes.txt replaced its old document rather than adding a
		// second one.
		assertEquals(8, IndexSearchManager.getInstance(IndexType.DOC, false).getDocumentCount());
		IndexSearchManager.closeAll();
		assertEquals(9, IndexSearchManager.getInstance(IndexType.DOC, false).getDocumentCount());
		hits = TestHome.printed(() -> new SearchTool(IndexType.DOC).search("contents", "changed"));
		assertTrue(hits.contains("1 total matching documents"), hits);
	}

	@Test
	void searchesReleaseTheSearcherTheyAcquire() throws Throwable {
		IndexSearchManager manager = IndexSearchManager.getInstance(IndexType.DOC, false);
		// Acquiring raises the reader's count, and the snapshot is taken while this test holds
		// that one reference.
		IndexSearcher searcher = manager.getIndexSearcher();
		int refs = searcher.getIndexReader().getRefCount();
		SearchTool tool = new SearchTool(IndexType.DOC);
		TestHome.printed(() -> tool.search("contents", "rocket"));
		TestHome.printed(() -> tool.searchTerm("fileName", "paper.pdf"));
		// An incomplete query fails to parse. The unchanged count afterwards shows that every
		// search, including this failed one, released what it acquired.
		assertThrows(ParseException.class, () -> tool.search("contents", "rocket AND"));
		assertEquals(refs, searcher.getIndexReader().getRefCount());
		manager.releaseIndexSearcher(searcher);
	}

	@Test
	void extensionsMatchWholeListEntriesOnly() {
		assertTrue(ParserFactory.isMSFile("XLSX") && ParserFactory.isMSFile("vsd") && ParserFactory.isTXTFile("html"));
		// Prefixes and substrings of list entries fail, and so does the empty extension; case does
		// not matter for whole entries.
		assertFalse(ParserFactory.isMSFile("") || ParserFactory.isMSFile("c") || ParserFactory.isMSFile("pp")
				|| ParserFactory.isTXTFile("htm") || ParserFactory.isZIPFile("zi"));
	}

	@Test
	void parsersCloseTheFilesTheyOpenAndReadAStreamOnce() throws Exception {
		for (String name : new String[] { "report.docx", "paper.pdf", "broken.xlsx" })
			new FileWriter(IndexType.DOC).indexDocs(docs.resolve(name));
		// Lists this process's open descriptors through Linux /proc. Each link points to an open
		// file, and none may lie under docs.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertEquals(0, fds.map(FileWriterTest::target).filter(file -> file.startsWith(docs)).count(), "files left open");
		}
		// The parser is named for a file that does not exist and is fed budget.xlsx as a stream,
		// which is closed before parse runs. Both parse calls must therefore use what settingValue
		// read.
		MSParser parser = new MSParser(docs.resolve("gone.xlsx").toString());
		try (InputStream is = Files.newInputStream(docs.resolve("budget.xlsx"))) {
			parser.settingValue(is);
		}
		assertEquals("Plan", parser.parse().getTitle());
		assertTrue(parser.parse().getContents().contains("quarterly budget"));
	}

	/**
	 * Resolves a descriptor link to its file. A descriptor that vanished or cannot be read yields
	 * its own /proc path, which never lies under docs.
	 */
	static Path target(Path fd) {
		try {
			return Files.readSymbolicLink(fd);
		} catch (Exception e) {
			return fd;
		}
	}

	@Test
	void aWriterThatCannotOpenReleasesItsLock() throws Exception {
		FileWriter writer = new FileWriter(IndexType.DOC);
		// The other writer holds the index's write lock, so indexDocs cannot open its own writer.
		// The call must still return normally, or the test fails here.
		try (IndexWriter other = new IndexWriter(FSDirectory.open(Paths.get(Activator.getIndexDir(IndexType.DOC, false))),
				new IndexWriterConfig(new StandardAnalyzer()))) {
			writer.indexDocs(docs.resolve("more.txt"));
		}
		// After the other writer closes, a second attempt by the same FileWriter must finish
		// within ten seconds. It would not if the first attempt had left the lock held.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> CompletableFuture.runAsync(() -> index(writer)).get());
	}

	/**
	 * Wraps checked exceptions because runAsync takes a plain Runnable.
	 */
	static void index(FileWriter writer) {
		try {
			writer.indexDocs(docs.resolve("more.txt"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
