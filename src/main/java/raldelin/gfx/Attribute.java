/*
 * Mutable rendering state for a model: detail level, blend mode, colour, visibility and flags,
 * with helpers to copy it and apply its blend mode.
 */
package raldelin.gfx;

public class Attribute implements KGLConstants{
	public int lod=0;
	public int blend,rendertype=131119;
	public float R=1.0f,G=1.0f,B=1.0f,A=1.0f;
	public boolean alphatest=false;
	public boolean visible=true;
	public boolean drawedge=false;
	public boolean loading=false;
	public float offset=0;
	/**
	 * Copies every field except alphatest.
	 */
	public void set(Attribute a){
		this.lod=a.lod;
		this.blend=a.blend;
		this.rendertype=a.rendertype;
		this.R=a.R;
		this.G=a.G;
		this.B=a.B;
		this.A=a.A;
		this.visible=a.visible;
		this.drawedge=a.drawedge;
		this.offset=a.offset;
		this.loading=a.loading;
	}
	public void setColor(float r,float g,float b,float a){
		R=r;
		G=g;
		B=b;
		A=a;
	}
	public void setBlend(GLGraphics g){
		setBlend(blend,g);
	}
	public boolean fogDisabled(){
		return (blend==2 || blend==3);
	}
	/**
	 * Applies the mode and reports whether blending is active, meaning a non-zero mode.
	 */
	public static boolean setBlend(int blend,GLGraphics g){
		g.kglSetBlend(blend);
		return blend!=0;
	}
}
