/*
 * Describes one editable parameter of a component or figure: a display name, the numeric id that
 * the owner's getParam and setParam switch on, a type code from the TYPE_ constants, a static
 * flag, a modifiable flag and an optional argument. Owners hand out shared static instances from
 * getParamDescList. NumberInput and PolygonFigure pass a label array plus an int array as the
 * argument for their TYPE_INTARRAY parameters.
 */
package raldelin.kwt;

public class ParamDesc {
	public  static final int TYPE_TEXT=2;
	public  static final int TYPE_BOOL=3;
	public  static final int TYPE_INT=4;
	public  static final int TYPE_FLOAT=5;
	public  static final int TYPE_PLACE=6;
	public  static final int TYPE_VECTOR=7;
	public  static final int TYPE_RECT=8;
	public  static final int TYPE_COLOR=9;
	public  static final int TYPE_FILL=10;
	public  static final int TYPE_STROKE=11;
	public  static final int TYPE_FIGURE=12;
	public  static final int TYPE_TEXTSTYLE=13;
	public  static final int TYPE_IMAGE=14;
	public  static final int TYPE_SYMBOL=15;
	public  static final int TYPE_SOUND=16;
	public  static final int TYPE_COMPONENT=17;
	public  static final int TYPE_PARAMLIST=18;
	public  static final int TYPE_BOOLARRAY=19;
	public  static final int TYPE_STROKESET=20;
	public  static final int TYPE_BLEND=21;
	public  static final int TYPE_INTARRAY=22;
	public  static final int TYPE_TEXTALIGNMENT=23;
	public  static final int TYPE_RESOURCE=24;
	public  static final int TYPE_FLOATARRAY=25;
	public  static final int TYPE_ANIMATION=26;
	public  static final int TYPE_INT_SELECTION=27;
	public  static final int TYPE_TEXT_SELECTION=28;
	
	String name;
	int paramid,typeid;
	boolean isstatic;
	/**
	 * Both constructors overwrite this default with their own argument.
	 */
	boolean modifiable=true;
	Object arg;
	public ParamDesc(String s,int id,int type,boolean st,boolean mod){
		// Leaves the argument null for parameters that need no extra data.
		this(s,id,type,st,mod,null);
	}
	public ParamDesc(String s,int id,int type,boolean st,boolean mod,Object a){
		name=s;paramid=id;typeid=type;isstatic=st;modifiable=mod;arg=a;
	}
	public String getName(){return name;}
	public int getParamID(){ return paramid;}
	public int getTypeID(){return typeid;};
	public boolean isStatic(){return isstatic;};
	/**
	 * Reports the modifiable flag given to the constructor.
	 */
	public boolean isModifyable(){return modifiable;};
	public Object getArgument(){ return arg; }
}
