package raldelin.tool.scp;

/**
 * Node of the Kc syntax tree, as built by Kc. SimpleNode implements it.
 */
public interface Node {
	public void jjtOpen();
	public void jjtClose();

	public void jjtSetParent(Node n);
	public Node jjtGetParent();

	/** Adds n as child number i. */
	public void jjtAddChild(Node n, int i);
	public Node jjtGetChild(int i);
	public int jjtGetNumChildren();
}
