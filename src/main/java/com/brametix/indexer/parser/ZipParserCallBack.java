/*
 * Receives each entry parser from ZipParser.entryParse while that entry's stream is still open.
 */
package com.brametix.indexer.parser;

public interface ZipParserCallBack {
     void entryIndex(BasicParser parser);
}
