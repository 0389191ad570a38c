/*
 * Crawls a start page and the pages it links to, and indexes links whose URL contains "torrent".
 * indexDocs opens one writer, fetches the start page with jsoup and checks each same-host anchor.
 * Torrent links are indexed on the calling thread; other links become pool tasks that run
 * linkParsing, which follows "page=" links recursively. A static visited set keeps any URL from
 * being handled twice across threads, and the shared writer closes only after the pool finishes.
 */
package com.brametix.indexer;

import com.brametix.indexer.crawler.AbstractCrawler;
import com.brametix.indexer.parser.WebParser;
import com.brametix.model.rule.PartNoGen;
import com.brametix.util.NetworkUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexWriter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebTorrentWriter extends AbstractCrawler {
	/**
	 * indexDocs shuts this pool down when it ends, so each instance runs only one crawl.
	 */
	ExecutorService executorService = Executors.newFixedThreadPool(30);
	
	public static String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";
	String url = "https://torrenthaja.com/";
	String codebase = "";
	/**
	 * Shared by all instances and pool threads. add() returns false for a URL that was already
	 * handled, which is how both loops skip repeats.
	 */
	static Set<String> parsedLink = ConcurrentHashMap.newKeySet();
	static int pageCnt=0;

	/*
	 * Main execute method
	 * Indexing torrent information from webpage
	 */
	public static void main(String[] args) {
		String baseUrl = args.length > 0 ? args[0] : "https://onejav.com/new";
		WebTorrentWriter crawler = new WebTorrentWriter(baseUrl);
		crawler.indexDocs();
	}
	
	public WebTorrentWriter(String baseUrl) {
		super(IndexType.Web,false);
		url = baseUrl;
		init();
	}
	
	private void init()  {
	}
	
	public void indexDocs()  {
		IndexWriter indexWriter = null;
		try {			
			NetworkUtil.enableSSLSocket();		
			indexWriter = open(true);
			Pattern codebasePattern = Pattern.compile("(http)(s)?(://)[a-zA-Z0-9.:-]{3,}(/)");
			Matcher codebaseMatcher = codebasePattern.matcher(url);
			if(codebaseMatcher.find()) {
				codebase = codebaseMatcher.group();
				codebase = codebase.replaceAll("(http(s)?|://|/)","");
			}
			
			System.out.println(codebase);
			
			Document doc = Jsoup.connect(url)
			   .userAgent(USER_AGENT)
			   .header("Referer", url)
			   .get();
			Elements linksE = doc.select("a");
			
			for(Element linkE : linksE) {
				String href = linkE.attr("abs:href");
				if(href.indexOf(codebase)==-1) continue;
				if(!parsedLink.add(href)) continue;

				Pattern torrentPattern = Pattern.compile("(?i)(torrent)");
				Matcher torrentMatcher = torrentPattern.matcher(href);
				if(torrentMatcher.find()) {
					torrentIndexing(indexWriter,linkE);
					continue;
				}
				else {
					// indexWriter is reassigned later, so the anonymous Runnable needs this final
					// copy to capture it.
					final IndexWriter writer = indexWriter;
					Runnable runnable = new Runnable() {	
						
						@Override
						public void run() {
					    	linkParsing(writer,href,linkE.text(),0);
						}
					};
					executorService.execute(runnable);
					// Spaces task submissions 30 ms apart, so page fetches start gradually.
					Thread.sleep(30);
				}
			}	
			
			executorService.shutdown();
			// Page crawls still write to the writer, so it is closed only after they end.
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			
			// close() returns on null, so nulling here makes the close in finally skip its unlock;
			// a second unlock would throw IllegalMonitorStateException.
			close(indexWriter);
			indexWriter = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// After an error in the loop too, the pool is shut down, so its threads end, and its
			// page crawls finish before the writer closes.
			executorService.shutdown();
			try {
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			close(indexWriter);
		}
	}
	
	/**
	 * Title and size come from the anchor's parent, and the date from the first yyyy/mm/dd found
	 * in any anchor href under it, so "2015/07/07" becomes "2015-07-07". Only the URL and the part
	 * number taken from the title reach the index, through WebParser. Errors are printed so the
	 * crawl continues.
	 */
	private void torrentIndexing(IndexWriter writer,Element linkE) {
		
		String href = linkE.attr("abs:href");
		Element parent = linkE.parent();
		Element titleE = parent.select("h5.title a").first();
		String title = titleE.text();
		
		Element sizeE = parent.select("h5 span.is-size-6").first();
		String size = sizeE.text();
		
		Elements datesE = parent.select("a");
		String date = "";
		for(Element dateE : datesE) {
			String dateHref = dateE.attr("href");
			Pattern datePattern = Pattern.compile("[0-9]{4}(/)[0-9]{2}(/)[0-9]{2}");
			Matcher dateMatcher = datePattern.matcher(dateHref);
			if(dateMatcher.find()) {
				date = dateMatcher.group();
				date = date.replaceAll("[/]", "-");
				break;
			}
		}
		String partNo = PartNoGen.extractAdultPartNo(title);

		System.out.println("Torrent:"+href + " | " + partNo + " | "+size+"|"+date);
		
		WebParser entry = new WebParser(href,partNo);
		try {
			indexDoc(writer,entry.parse());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs on a pool thread and recurses on that same thread for same-host "page=" links, while
	 * indexing torrent links. A URL is marked visited before the host check, so off-host page
	 * links are recorded but not fetched. Any failure ends the crawl of this page silently.
	 */
	public void linkParsing(IndexWriter writer,String href,String title,int depth) {		
			Document doc = null;
			
			
			try {
				doc = Jsoup.connect(href)
						   .userAgent(USER_AGENT)
						   .header("Referer", url)
						   .get();
				
				Elements linksE = doc.select("a");

				for(Element linkE : linksE) {		
					String link = linkE.attr("abs:href");
					String linkTxt = linkE.text();
					if(!parsedLink.add(link)) continue;
					
					Pattern pattern = Pattern.compile("(?i)(torrent)");
					Matcher matcher = pattern.matcher(link);
					if(matcher.find()) {
						torrentIndexing(writer,linkE);
						continue;
					}
									
					pattern = Pattern.compile("(?i)(page=)");
					matcher = pattern.matcher(link);
					if(matcher.find()) {
						if(link.indexOf(codebase)==-1) continue;

						linkParsing(writer,link,linkTxt,depth);
					}
				}
				
			} catch (Exception e) {
			} 
	}
}
