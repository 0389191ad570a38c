package com.brametix.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametix.TestHome;
import com.brametix.model.rule.PartNoGen;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebTorrentWriterTest {

	@BeforeEach
	void home() throws Exception {
		TestHome.create();
	}

	/** Serves stubs/web on loopback (page= pages slowly), the start page followed by extra. */
	static HttpServer serve(String extra) throws Exception {
		Path root = Paths.get("stubs/web").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			if (ex.getRequestURI().getRawQuery() != null) {
				// a slow site: paged pages come after the start page's loop has ended
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] body = (Files.readString(file) + (file.endsWith("index.html") ? extra : "")).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		server.start();
		return server;
	}

	/** Crawls the served site from index.html with the main; returns the site's base URL. */
	static String crawl(HttpServer server) {
		String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
		try {
			WebTorrentWriter.main(new String[] { base + "index.html" });
		} finally {
			server.stop(0);
		}
		return base;
	}

	@Test
	void crawlsTorrentLinksOfStartAndPagedPagesIntoWebIndex() throws Exception {
		String base = crawl(serve(""));

		// Start page, page 2 (page=) and page 3 (page= of page 2); abc123 is on two pages; not the
		// other host's torrent (start page) nor more.html's (no page=); "" = no part number, no title.
		Map<String, String> expected = Map.of(
				base + "torrent/abc123.torrent", "ABC-123",
				base + "torrent/def456.torrent", "DEF-456",
				base + "torrent/sample.torrent", "",
				base + "torrent/ghi789.torrent", "GHI-789",
				base + "torrent/jkl012.torrent", "JKL-012");
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(Activator.getIndexDir(IndexType.Web, false))))) {
			assertEquals(expected.size(), reader.maxDoc(), "one document per link, each written once");
			assertEquals(expected.size(), reader.numDocs());
			IndexSearcher searcher = new IndexSearcher(reader);
			for (Map.Entry<String, String> e : expected.entrySet()) {
				TopDocs hits = searcher.search(new TermQuery(new Term(IndexConsts.Field.Path, e.getKey())), 2);
				assertEquals(1, hits.totalHits.value, e.getKey());
				String title = searcher.storedFields().document(hits.scoreDocs[0].doc).get(IndexConsts.Field.Title);
				assertEquals(e.getValue(), title == null ? "" : title, e.getKey());
			}
		}
	}

	/** A card without its title ends the start page's loop; the paged pages' links are still written. */
	@Test
	void aCardWithoutTitleKeepsThePagedPagesLinks() throws Exception {
		crawl(serve("<div><a href=\"torrent/untitled.torrent\">Download</a></div>"));
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(Activator.getIndexDir(IndexType.Web, false))))) {
			assertEquals(5, reader.numDocs());
		}
	}

	@Test
	void extractsPartNumberFromTitle() {
		assertEquals("SORA-071", PartNoGen.extractAdultPartNo("[Yama To Sora] sora-071 (2015-07-07) title"));
		assertEquals("ABC-1234", PartNoGen.extractAdultPartNo("ABC-1234 1080p"));
		assertEquals("", PartNoGen.extractAdultPartNo("2015-07-07 Sample clip"));
		assertEquals("", PartNoGen.extractAdultPartNo(null));
	}
}
