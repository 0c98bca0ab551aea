package raldelin.tool.scp;

/**
 * Node of the Kc syntax tree, as built by the parser. SimpleNode implements it.
 */
public interface Node {
	/** Called after the node has been made the current node. */
	public void jjtOpen();

	/** Called after all the child nodes have been added. */
	public void jjtClose();

	public void jjtSetParent(Node n);
	public Node jjtGetParent();

	/** Adds n as child number i. */
	public void jjtAddChild(Node n, int i);
	public Node jjtGetChild(int i);
	public int jjtGetNumChildren();
}
