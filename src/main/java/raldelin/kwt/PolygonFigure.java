/*
 * Draws a filled four-cornered shape whose corners are integer offsets from the figure's position
 * (x,y), in one color with an optional blend mode. The corners, color and blend are offered as
 * editor parameters through getParamDescList. getParam reads them back as fresh copies, and
 * setParam and setVerTex write them. A separate rectangle x,y,w,h set by setRect serves hit
 * testing and bounds. clone deep-copies the color and corner arrays. The externalized form is the
 * rectangle, the eight corner coordinates, four color bytes and the blend.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;

public class PolygonFigure extends Figure implements java.io.Externalizable{
	public static final int serialVersionUID = 1;

	public float x,y,w,h;
	public int blend;
	public  static final int PARAM_BLEND=21,
	PARAM_COLOR=22,PARAM_VECTOR_0=100,
	PARAM_VECTOR_1=101,PARAM_VECTOR_2=102,
	PARAM_VECTOR_3=103;
	
	
	
	/**
	 * With both counts at 2 the loops in paint run exactly once.
	 */
	static final int POLYGON_W=2;
	static final int POLYGON_H=2;
	
	/**
	 * vertex_0 and vertex_1 form the left edge, and vertex_2 and vertex_3 the right edge. Each
	 * holds {x, y} relative to (x,y).
	 */
	int[] vertex_0=new int[2];
	int[] vertex_1=new int[2];
	int[] vertex_2=new int[2];
	int[] vertex_3=new int[2];
	
	int[] polygon={POLYGON_W,POLYGON_H};
	
	/**
	 * Shared argument of the four corner descriptors: axis labels plus an int table.
	 */
	static final Object[] VECTOR_PARAM_TABLE={new String[]{"X:","Y:"} ,new int[]{ -1024, 1024, -800 ,800}};

	
	static final ParamDesc POINT_LEFT_TOP=new ParamDesc("LEFT_TOP ",PARAM_VECTOR_0,ParamDesc.TYPE_INTARRAY,false,true,VECTOR_PARAM_TABLE);
	static final ParamDesc POINT_LEFT_BUTTON=new ParamDesc("LEFT_BUTTON",PARAM_VECTOR_1,ParamDesc.TYPE_INTARRAY,false,true,VECTOR_PARAM_TABLE);
	static final ParamDesc POINT_RIGHT_TOP=new ParamDesc("RIGHT_TOP",PARAM_VECTOR_2,ParamDesc.TYPE_INTARRAY,false,true,VECTOR_PARAM_TABLE);
	static final ParamDesc POINT_RIGHT_BUTTON=new ParamDesc("RIGHT_BUTTON",PARAM_VECTOR_3,ParamDesc.TYPE_INTARRAY,false,true,VECTOR_PARAM_TABLE);
	
	static final ParamDesc colordesc=new ParamDesc("COLOR",
			PARAM_COLOR,ParamDesc.TYPE_COLOR,false,true);
	static final ParamDesc blenddesc=new ParamDesc("BLEND",PARAM_BLEND,ParamDesc.TYPE_BLEND,true,true);
	KWTColor color=new KWTColor(0xffffffff);
	
	/**
	 * The default corners span a 32 by 32 square: (0,0), (0,32), (32,0) and (32,32).
	 */
	public PolygonFigure (){
		super();
		vertex_0[0]=0;vertex_0[1]=0;
		vertex_1[0]=0;vertex_1[1]=32;
		vertex_2[0]=32;vertex_2[1]=0;
		vertex_3[0]=32;vertex_3[1]=32;
	}
	public void paint(KWTGraphics g){
		// Blending is switched on only for a nonzero mode, and switched off again after drawing.
		boolean b=blend!=0;
		if(b)g.kglSetEnable(3042,true);// GL_BLEND
		raldelin.gfx.Attribute.setBlend(blend,g);
		g.setColor(color);
		float rectAx,rectAy, rectBx,rectBy  ;
		float rectCx,rectCy, rectDx,rectDy  ;
		// With the counts at 2 this runs once with if_prev 0 and if_h 1. A and B are then vertex_0
		// and vertex_1, and C and D are vertex_3 and vertex_2, each shifted by (x,y).
		for(int i=1;i<POLYGON_H;i++){
			for(int j=1;j<POLYGON_W;j++){
				// fractions along the left and right edges for this strip
				float if_prev=(j-1)/(float)(POLYGON_H-1);
				float if_h=j/(float)(POLYGON_H-1);
				rectAx=x+vertex_0[0]+((vertex_1[0]-vertex_0[0])*if_prev);
				rectAy=y+vertex_0[1]+((vertex_1[1]-vertex_0[1])*if_prev);
				rectBx=x+vertex_0[0]+((vertex_1[0]-vertex_0[0])*if_h);
				rectBy=y+vertex_0[1]+((vertex_1[1]-vertex_0[1])*if_h);
				rectCx=x+vertex_2[0]+((vertex_3[0]-vertex_2[0])*if_h);
				rectCy=y+vertex_2[1]+((vertex_3[1]-vertex_2[1])*if_h);
				rectDx=x+vertex_2[0]+((vertex_3[0]-vertex_2[0])*if_prev);
				rectDy=y+vertex_2[1]+((vertex_3[1]-vertex_2[1])*if_prev);
			
				// Corners go down the left edge and back up the right, so the quad's vertices
				// follow its outline.
				g.kglBegin(7);// GL_QUADS
				g.kglVertex2f(rectAx, rectAy);
				g.kglVertex2f(rectBx, rectBy);
				g.kglVertex2f(rectCx, rectCy);
				g.kglVertex2f(rectDx, rectDy);
				g.kglEnd();
			
			
			}
		}
		if(b)g.kglSetEnable(3042,false);// GL_BLEND
	}
	/**
	 * Uses only the setRect rectangle, closed on the left and top and open on the right and
	 * bottom. The corner offsets play no part.
	 */
	public boolean contains (float x,float y)
	{
		if(this.x<=x && x<this.x+w && this.y<=y && y<this.y+h)return true;
		return false;
	}
	public void setRect (float _x,float _y,float _w,float _h){
		x=_x;y=_y;w=_w;h=_h;
	}
	
	public Rect2D getRect(Rect2D r){
		return r.set(x,y,w,h);
	}
	
	public KWTColor getColor (){
		return color;
	}
	public void setColor (KWTColor c){
		// Copies into the existing color object, so the caller's instance is not kept.
		color.set(c);
	}
	public void setup(Library lib){
	}

	public void translate(float _x,float _y){
		x+=_x;
		y+=_y;
	}
	public void setStyle(Object o, Library lib){
	}
	/**
	 * Each call returns a new array or color object rather than the figure's own fields.
	 */
	public Object getParam(int id){
		switch(id){
		case PARAM_BLEND:return new int[]{blend};
		case PARAM_COLOR:return new KWTColor(color);
		case PARAM_VECTOR_0: return new int[]{vertex_0[0],vertex_0[1]};
		case PARAM_VECTOR_1: return new int[]{vertex_1[0],vertex_1[1]};
		case PARAM_VECTOR_2: return new int[]{vertex_2[0],vertex_2[1]};
		case PARAM_VECTOR_3: return new int[]{vertex_3[0],vertex_3[1]};
		default:return super.getParam(id);
		}
	}
	public void setParam(int id,Object o){
		switch(id){
		case PARAM_BLEND:blend=((int[])o)[0];break;
		case PARAM_COLOR:setColor((KWTColor)o);break;
		case PARAM_VECTOR_0:{
			int[] a=(int[])o;
			setVerTex(0,a);
			break;
		}
		case PARAM_VECTOR_1:{
			int[] a=(int[])o;
			setVerTex(1,a);
			break;
		}
		case PARAM_VECTOR_2:{
			int[] a=(int[])o;
			setVerTex(2,a);
			break;
		}
		case PARAM_VECTOR_3:{
			int[] a=(int[])o;
			setVerTex(3,a);
			break;
		}
		default:super.setParam(id,o);return;
		}
	}
	/**
	 * Ids outside 0..3 are ignored, and pos needs at least two entries.
	 */
	public void setVerTex(int id , int[] pos){
		switch(id){
		case 0:
			vertex_0[0]=pos[0];
			vertex_0[1]=pos[1];
			break;
		case 1:
			vertex_1[0]=pos[0];
			vertex_1[1]=pos[1];
			break;
		case 2:
			vertex_2[0]=pos[0];
			vertex_2[1]=pos[1];
			break;
		case 3:
			vertex_3[0]=pos[0];
			vertex_3[1]=pos[1];
			break;
		}
		
	}
	/**
	 * Appends six descriptors after the superclass's, so buf needs room for them. Returns the new
	 * count.
	 */
	public int getParamDescList(ParamDesc[] buf){
		int c=super.getParamDescList(buf);
		buf[c++]=blenddesc;
		buf[c++]=colordesc;
		buf[c++]=POINT_LEFT_TOP;
		buf[c++]=POINT_LEFT_BUTTON;
		buf[c++]=POINT_RIGHT_TOP;
		buf[c++]=POINT_RIGHT_BUTTON;
		return c;
	}
	public Object clone()
	{
	    // Copying these stops the clone from sharing its color and corners with this figure.
	    PolygonFigure polygon = (PolygonFigure)super.clone();
	    polygon.color = new KWTColor(this.color);
	    polygon.vertex_0 = this.vertex_0.clone();
	    polygon.vertex_1 = this.vertex_1.clone();
	    polygon.vertex_2 = this.vertex_2.clone();
	    polygon.vertex_3 = this.vertex_3.clone();
	    return polygon;
	}
	public void writeExternal(java.io.ObjectOutput out)throws java.io.IOException{
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(w);
		out.writeFloat(h);
		out.writeInt(vertex_0[0]);out.writeInt(vertex_0[1]);
		out.writeInt(vertex_1[0]);out.writeInt(vertex_1[1]);
		out.writeInt(vertex_2[0]);out.writeInt(vertex_2[1]);
		out.writeInt(vertex_3[0]);out.writeInt(vertex_3[1]);
		out.writeByte(color.r);out.writeByte(color.g);out.writeByte(color.b);out.writeByte(color.a);
		out.writeInt(blend);
	}
	/**
	 * Must read fields in exactly the order writeExternal writes them.
	 */
	public void readExternal(java.io.ObjectInput in)throws java.io.IOException, ClassNotFoundException{
		x=in.readFloat();
		y=in.readFloat();
		w=in.readFloat();
		h=in.readFloat();
		vertex_0[0]=in.readInt();vertex_0[1]=in.readInt();
		vertex_1[0]=in.readInt();vertex_1[1]=in.readInt();
		vertex_2[0]=in.readInt();vertex_2[1]=in.readInt();
		vertex_3[0]=in.readInt();vertex_3[1]=in.readInt();
		color.r=(byte)in.readByte();color.g=(byte)in.readByte();color.b=(byte)in.readByte();color.a=(byte)in.readByte();
		blend=in.readInt();
	}
}
