/*
 * Wraps a web page as a document: the URL and title passed to the constructor are stored in a
 * WebEntity, and parse returns that entity unchanged.
 */
package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.entity.WebEntity;

public class WebParser extends BasicParser{
    WebEntity entity = new WebEntity();

    public WebParser(String url, String title) {
        entity.setPath(url);
        entity.setTitle(title);
    }

    @Override
    public DocEntity parse() {
        return entity;
    }

}
