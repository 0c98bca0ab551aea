/*
 * Keeps an ordered list of name strings and resolves each name, on access, according to a
 * selectable kind: plain text, a library image or a library panel. Names are set from, or rendered
 * to, a space-separated string. The list externalizes as a kind byte, a count and the UTF-encoded
 * names. A separate selection of indices is kept alongside the names.
 */
package raldelin.kwt;

import java.util.Collection;

public class ParamList extends java.util.ArrayList implements java.io.Externalizable{
	public static final int serialVersionUID = 1;
	int type=0;

	/**
	 * Indexed by the type field. The parallel typenames array gives the label for each kind.
	 */
	static final int types[]={ParamDesc.TYPE_TEXT,ParamDesc.TYPE_IMAGE,ParamDesc.TYPE_COMPONENT};
	public static final String[] typenames={"TEXT","IMAGE","PANEL"};
	
	public ParamList(){}
	public ParamList(Collection c){
		super(c);
	}
	public ParamList(int initialCapacity){super(initialCapacity);}
	/**
	 * An out-of-range kind is ignored, leaving the previous one in place.
	 */
	public void setType(int type){if(type>=0 && type<types.length)this.type=type;}
	public int getType(){return type;}
	public String[] getTypeNames(){return typenames;}
	public String[] getNames(){
		String[] s=new String[]{};
		return (String[])super.toArray(s);
	}
	/**
	 * Each name is followed by one space, so ["a","b"] gives "a b ".
	 */
	public String getText(){
		String[] s=getNames();
		StringBuffer buff=new StringBuffer();
		for(int i=0;i<s.length;i++){
			String name=(String)super.get(i);
			buff.append(name).append(" ");
		}
		return buff.toString();
	}
	/**
	 * Splits on runs of spaces, so "  a  b " gives ["a","b"]. Null just clears the list, and a
	 * string of only spaces yields one empty name.
	 */
	public void setText(String s){
		super.clear();
		String params=s;
		if(params==null)return;
		while(params.length()>0){
			params=params.trim();
			String name=params;
			int p=params.indexOf(' ');
			if(p>0){ 
				name=params.substring(0,p);
				params=params.substring(p+1).trim();
			}
			else params="";
			super.add(name);
		}
	}
	public String getName(int index){return (String)super.get(index);}//index=0,1,2,3...
	public Object get(int index){//index=0,1,2,3...
		String name=(String)super.get(index);
		// An empty or null name resolves to null whatever the kind.
		if(name!=null && name.length()>0)
		switch(types[type]){
		case ParamDesc.TYPE_TEXT:return name;
		case ParamDesc.TYPE_IMAGE:return KWTManager.getLibrary().getImage(name);
		case ParamDesc.TYPE_COMPONENT:return KWTManager.getLibrary().getPanel(name);
		}
		return null;
	}
	public int getSelectedIndex(){
		if(selectedIndices==null || selectedIndices.length==0)return -1;
		return selectedIndices[0];
	}
	private int[] selectedIndices;
	public void setSelectedIndex(int index){
		selectedIndices=new int[]{index};
	}
	public int[] getSelectedIndices(){
		if(selectedIndices==null)return new int[]{};
		return selectedIndices;
	}
	public void setSelectedIndices(int[] indices){
		// The array is cloned, so later changes by the caller do not alter the selection.
		if(indices==null)throw new IllegalArgumentException("");
		selectedIndices=(int[])indices.clone();
	}
	public void writeExternal(java.io.ObjectOutput out)throws java.io.IOException{
		out.writeByte(type);
		int num=super.size();
		out.writeShort(num);
		for(int i=0;i<num;i++)
			out.writeUTF((String)super.get(i));
	}
	public void readExternal(java.io.ObjectInput in)throws java.io.IOException, ClassNotFoundException{
		type=in.readByte();
		int num=in.readShort();
		for(int i=0;i<num;i++){
			String name=in.readUTF();
			super.add(name);
		}
	}
}
