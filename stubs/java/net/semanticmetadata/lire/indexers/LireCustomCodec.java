/*
 * Stand-in for LIRE 1.0b2's own LireCustomCodec, which extends a codec of Lucene 5 that Lucene 9
 * no longer has. LIRE's jar registers it as a Lucene codec, so without this class Lucene can't load
 * its codecs at all. It takes the jar's class's place on the class path (this build's classes come
 * first) and is Lucene's current codec in its fastest stored-fields mode, under the same name.
 */
package net.semanticmetadata.lire.indexers;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.lucene912.Lucene912Codec;

public final class LireCustomCodec extends FilterCodec {

	public LireCustomCodec() {
		super("LireCustomCodec", new Lucene912Codec(Lucene912Codec.Mode.BEST_SPEED));
	}
}
