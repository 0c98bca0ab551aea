package raldelin.tool.scp;

import java.io.Reader;

/**
 * Parser of the Kc language: script classes (CodeTree) and object/config text (ObjectRead).
 */
public class Kc implements KcConstants, KcTreeConstants {
	public Kc(Reader r) {
	}

	/** Parses a script class; the root node has id JJTCODETREE. */
	public SimpleNode CodeTree() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Parses an object description; the root node has id JJTOBJECTREAD. */
	public SimpleNode ObjectRead() {
		throw new UnsupportedOperationException("not written yet");
	}
}
