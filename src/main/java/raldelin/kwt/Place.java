/*
 * Holds a 2D placement: position x,y, scale sx,sy and rotation rot, with scale defaulting to 1. It
 * applies itself to a KWTMatrix as translate, then rotate, then scale, and builds the inverse with
 * the matrix's l-prefixed operations. It also interpolates linearly between two placements and
 * externalizes as five floats.
 */
package raldelin.kwt;

public class Place implements java.io.Externalizable{
	public static final int serialVersionUID = 1;
	public float x,y,sx,sy,rot;
	public Place(){
		sy=sx=1;
	}
	public Place(float px,float py){
		x=px; y=py; sx=sy=1; rot=0;
	}
	public Place(float px,float py,float _sx,float _sy){
		x=px; y=py; sx=_sx; sy=_sy;  rot=0;
	}
	public Place(float px,float py,float _sx,float _sy,float _rot){
		x=px; y=py; sx=_sx; sy=_sy;  rot=_rot;
	}
	public Place(Place p){
		set(p);
	}
	public Place set(Place p){
		x=p.x; y=p.y; sx=p.sx; sy=p.sy; rot=p.rot;
		return this;
	}
	public Place setPosition(float _x,float _y){
		x=_x; y=_y;
		return this;
	}
	KWTMatrix multMatrix(KWTMatrix m){
		m.translate(x,y);
		// A zero rotation and a unit scale are skipped.
		if(rot!=0) m.rotate(rot);
		if(sx!=1 || sy!=1) m.scale(sx,sy);
		return m;
	}
	KWTMatrix multInvMatrix(KWTMatrix m){
		m.ltranslate(-x,-y);
		if(rot!=0) m.lrotate(-rot);
		if(sx!=1 || sy!=1) m.lscale(1f/sx,1f/sy);
		return m;
	}
	KWTMatrix setInvMatrix(KWTMatrix m){
		// Overwrites whatever m held, instead of combining with it as multInvMatrix does.
		m.e4=1;m.e1=1;m.e3=0;m.e2=0;m.e5=-x;m.e6=-y;
		if(rot!=0) m.lrotate(-rot);
		if(sx!=1 || sy!=1) m.lscale(1f/sx,1f/sy);
		return m;
	}
	KWTMatrix setMatrix(KWTMatrix m){
		m.e4=1;m.e1=1;m.e3=0;m.e2=0;m.e5=x;m.e6=y;
		if(rot!=0) m.rotate(rot);
		if(sx!=1 || sy!=1) m.scale(sx,sy);
		return m;
	}
	public void writeExternal(java.io.ObjectOutput out)throws java.io.IOException{
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(sx);
		out.writeFloat(sy);
		out.writeFloat(rot);
	}
	public void readExternal(java.io.ObjectInput in)throws java.io.IOException, ClassNotFoundException{
		x=in.readFloat();
		y=in.readFloat();
		sx=in.readFloat();
		sy=in.readFloat();
		rot=in.readFloat();
	}
	public String toString(){
		String s="p["+x+","+y+"] s["+sx+","+sy+"] r["+rot+"]";
		return s;
	}
	/**
	 * Each field is blended linearly, rotation included. With a.x=0, b.x=10 and w=0.5, dst.x is 5;
	 * w=0 gives a and w=1 gives b.
	 */
	public static Place interpolate(Place a,Place b,float w,Place dst){
		dst.x=(b.x-a.x)*w+a.x;
		dst.y=(b.y-a.y)*w+a.y;
		dst.sx=(b.sx-a.sx)*w+a.sx;
		dst.sy=(b.sy-a.sy)*w+a.sy;
		dst.rot=(b.rot-a.rot)*w+a.rot;
		return dst;
	}
}
