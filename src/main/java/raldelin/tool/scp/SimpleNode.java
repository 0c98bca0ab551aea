/*
 * Parse tree node holding an id, a parent, a growable child array and the tokens gathered for it,
 * with source position and fields for a computed expression type and user data; ParseHelper reads
 * its tokens to resolve names and fold constants.
 */
package raldelin.tool.scp;

import java.util.ArrayList;

public class SimpleNode implements Node {
	protected Node parent;
	protected Node[] children;
	public int id;
	protected Kc parser;
	public int s_line,s_column;
	public int line;
	public int arraydim;
	ArrayList<Token> tokens;
	
	public Class exptype;
	public Object userdata;
	
	public SimpleNode(int i) {
		id = i;
	}

	public SimpleNode(Kc p, int i) {
		this(i);
		parser = p;
	}

	public void jjtOpen() {
	}

	public void jjtClose() {
	}

	public void jjtSetParent(Node n) {
		parent = n;
	}

	public Node jjtGetParent() {
		return parent;
	}

	/**
	 * Grows the array to exactly i+1 slots when needed, keeping existing children; skipped slots
	 * stay null, still count in jjtGetNumChildren and are passed over by dump.
	 */
	public void jjtAddChild(Node n, int i) {
		if (children == null) {
			children = new Node[i + 1];
		} else if (i >= children.length) {
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	public Node jjtGetChild(int i) {
		return children[i];
	}

	public int jjtGetNumChildren() {
		return (children == null) ? 0 : children.length;
	}

	public String toString(String prefix) {
		return prefix + toString();
	}

	public void dump(String prefix) {
		System.out.println(toString(prefix));
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				SimpleNode n = (SimpleNode) children[i];
				if (n != null) {
					n.dump(prefix + " ");
				}
			}
		}
	}
	
	public void addToken(Token t){
		if(tokens == null){
			tokens = new ArrayList<Token>();
		}
		tokens.add(t);
	}
	
	/**
	 * Throws when no token was ever added, since addToken alone creates the list.
	 */
	public Token getToken(int i){
	  return tokens.get(i);
	}
	public String getImage(int i){
	  return tokens.get(i).image;
  }
	
	public int tokenSize(){
		return tokens!=null?tokens.size():0;
	}
	
  /**
   * Joins the node name for id, the tokens separated by spaces and one [] per array level; tokens
   * a and b with arraydim 2 add " a b [][]" after the name.
   */
  public String toString(){
		String s = KcTreeConstants.jjtNodeName[id];
		if(tokens != null){
      s += " "+concatTokens(" ");
		}
		
		if(arraydim>0){
		  s+=" ";
			for(int i=0; i<arraydim; i++){
				s+="[]";
			}
		}
		return s;
  }
  
  public ArrayList getTokens(){
		return tokens;
  }
  
  
	/**
	 * A node without tokens gives null and a single token gives its image unchanged; otherwise
	 * images are joined with c, so a, b, c and "." give "a.b.c".
	 */
	public String concatTokens(String c){
		if(tokens == null){
			return null;
		}
		int len = tokens.size();
		if(len == 1){
			return this.getToken(0).image;
		}
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<len; i++){
			sb.append(this.getToken(i).image);
			if(i<len-1)
				sb.append(c);
		}
		return sb.toString();
	}
	
	public String getErrorLocation(){
		return String.format(" about at line %d, column %d ",s_line,s_column);
	}
}
