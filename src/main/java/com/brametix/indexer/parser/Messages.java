/*
 * Eclipse NLS message class: the static block loads the com.brametix.indexer.parser.messages
 * bundle and assigns its DocEntity_0 key to the matching field.
 */
package com.brametix.indexer.parser;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.brametix.indexer.parser.messages"; //$NON-NLS-1$
	public static String DocEntity_0;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
