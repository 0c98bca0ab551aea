/*
 * Adapts the nanoxml parser to the cybergarage UPnP Parser interface. parse reads the whole stream
 * into one string, decoded with the platform default charset, and has nanoxml build an element
 * tree. parseElement then copies that tree node by node into cybergarage Nodes.
 */
package ga2.vc.client;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import nanoxml.XMLElement;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

/**
 * Parser implementation using nano xml parser.
 */
public class NanoParser extends Parser {

    public NanoParser() {
    }

    /**
     * Recursive copy in this order: the tag name, each attribute, the text contents when they are
     * not null, then the children in the order nanoxml enumerates them.
     */
    private Node parseElement(XMLElement elem) throws Exception {
	Node node = new Node();

	String name = elem.getTagName();
	node.setName(name);
	Enumeration attrs = elem.enumeratePropertyNames();
	while (attrs.hasMoreElements()) {
	    String attrName = (String) attrs.nextElement();
	    String attrValue = elem.getProperty(attrName);
	    node.setAttribute(attrName, attrValue);
	}
	String contents = elem.getContents();
	if (contents != null)
	    node.setValue(contents);

	Enumeration children = elem.enumerateChildren();
	while (children.hasMoreElements()) {
	    XMLElement child = (XMLElement) children.nextElement();
	    Node childNode = parseElement(child);
	    node.addNode(childNode);
	}
	return node;
    }

    public Node parse(InputStream inStream) throws ParserException {
	Node rootNode = null;

	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(
		    inStream));
	    String line;
	    String xml = "";
	    StringBuffer sb = new StringBuffer();
	    // readLine drops line breaks, so each line is followed by a newline.
	    while ((line = in.readLine()) != null) {
		sb.append(line);
		sb.append('\n');
	    }
	    xml = sb.toString();

	    XMLElement elem = new XMLElement();
	    elem.parseString(xml, 0);

	    rootNode = parseElement(elem);
	} catch (Exception e) {
	    // Any failure during reading, parsing or conversion surfaces to the caller as a
	    // ParserException wrapping the cause.
	    throw new ParserException(e);
	}
	return rootNode;
    }

}
