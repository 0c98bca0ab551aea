/*
 * Describes a rectangle with optionally rounded corners that fills or strokes itself on a
 * KWTGraphics. set and readExternal run updateFunc, which derives the corner size r, the
 * horizontal stretch aspect and one of three outlines: a plain quad, corners cut by one straight
 * segment, or corners traced with div points taken from rotx and roty. Only x, y, w, h and round
 * are serialized, and the other fields are rebuilt from them. The static x0 and x1 shift the left
 * and right edges of every instance.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect2D;

//消えないようにする(でないとモニタを超えたときにはみ出す)
//上下左右の四角を描く。丸を切り取る。
//フォルダでは斜めの矩形、それ以外では下の方は丸く
//class Rounded Line Rect(RoundRect)
//＜Stroke＞
public class Rectangle extends DrawingObject implements Externalizable{
    public static final int serialVersionUID= 1;
    //+0.5以上を受け付ける(=0.9では反応しない)なんか意味ないよなー
    public static float x0= 0f, x1= 0f;
    public float x, y, w, h, round;
    public Rectangle(){
	this( 0, 0, 0, 0, 0);
    }
    public Rectangle( float x, float y, float width, float height, float round){
	set( x, y, width, height, round);
    }

    /**
     * func selects which fill and draw variant runs; div, r and aspect are read only by those
     * variants.
     */
    transient int func; //0:簡易,1:roundのまま,2:詳細
    transient int div; //分割数
    transient float r; //roundとするか、whになる
    transient float aspect; //0でふつうのmoveTo=>lineToとなる
    public void set( float _x, float _y, float _w, float _h, float _r){
	x= _x;
	y= _y;
	w= _w;
	h= _h;
	round= _r;
	updateFunc();
    }
    /**
     * r is round capped at half the short side; e.g. w 100, h 40 and round 10 give r 10, aspect 1,
     * func 2 and div (int)0.75 + 1 = 1. At round 60, which is at least half the long side, aspect
     * becomes w/h = 2.5 and r becomes 20, so each corner spans 50 across and 20 down.
     */
    public void updateFunc(){
	float max, min;
	if( w > h){
	    max= w * 0.5f;
	    min= h * 0.5f;
	}else{
	    max= h * 0.5f;
	    min= w * 0.5f;
	}

	r= Math.min( round, min);
	aspect= 1f;
	if( round >= max){
	    aspect= w / h;
	    r= h * 0.5f;
	}else if( round >= min && r > 0){
	    if( w > h){ //短い方を優先
		aspect= round / h * 2f;
	    }else{
		r= round;
		aspect= (w * 0.5f) / round;
	    }
	}
	// The variant depends on round, not on r. A flat rectangle stores a div that fill0 and draw0
	// never read, and round below 7 uses the straight-cut corners.
	if( r == 0){
	    func= 0;
	    div= (int)(max * 0.125f); //分割数:0.25->2deg->90°で45分割=1周180分割
	}else if( round < 7){
	    func= 1;
	}else{
	    func= 2;
	    div= (int)(round * 0.075f) + 1; //-->MediumShape
	}
    }
    /**
     * An inclusive bounds test that ignores both the rounding and the x0/x1 offsets.
     */
    public boolean contains(float _x, float _y){
	if( _x >= x && _x <= x+w && _y >= y && _y <= y+h) return true;
	return false;
    }
    /**
     * The size is unchanged, so the derived corner fields need no update.
     */
    public void translate( float _x, float _y){
	x += _x;
	y += _y;
    }
    public void setRect( float x, float y, float width, float height){
	set( x, y, width, height, round);
    }
    public Rect2D getRect(Rect2D r){
	return r.set( x, y, w, h);
    }
    public DrawingPath toPath( DrawingPath buf){
	return buf;
    }
    public void fill(KWTGraphics g){
	switch( func){
	case 0: fill0( g); break;
	case 1: fill1( g); break;
	case 2: fill2( g); break;
	}
    }
    public final void fill0( KWTGraphics g){
	//------------------------------------------------------------
	g.beginFill( 7);
	g.processFill( x + x0, y);
	g.processFill( x + x1 + w, y);
	g.processFill( x + x1 + w, y + h);
	g.processFill( x + x0, y + h);
	g.endFill();
	//------------------------------------------------------------
    }
    public final void fill1( KWTGraphics g){
	//------------------------------------------------------------
	float ar= r * aspect;
	//mixed(div=0)
	g.beginFill();
	// Starts at the middle of the right edge, then runs in screen-clockwise order from the
	// top-left cut back to that cut, closing the outline.
	g.processFill( x + x0 + w, y + h * 0.5f); //EnterClose(CorrectWise)
	g.processFill( x + x0, y + r);
	g.processFill( x + x0 + ar, y);
	g.processFill( x + w - ar + x1, y);
	g.processFill( x + w + x1, y + r);
	g.processFill( x + w + x1, y + h - r);
	g.processFill( x + w - ar + x1, y + h);
	g.processFill( x + x0 + ar, y + h);
	g.processFill( x + x0, y + h - r);
	g.processFill( x + x0, y + r);
	g.endFill();
	//------------------------------------------------------------
    }

    public final void fill2( KWTGraphics g){
	//------------------------------------------------------------
	float[] rx= rotx[ div];
	float[] ry= roty[ div];

	g.beginFill( );
	// The first point is the centre; after it the outline runs around from the top-left.
	g.processFill( (x + x0 + w * 0.5f), (y + h * 0.5f)); // EnterCLose normal
	g.processFill( x + x0, y + r); //一度内部をEnterNullにして↓へ
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processFill( x + x0 + r * rx[l] * aspect, y + r * ry[l]);
	    }
	}
	g.processFill( x + x0 + r * aspect, y); //2notationline
	g.processFill( x + w - r * aspect + x1, y);
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processFill( x + w - r * ry[l] * aspect + x1, y + r * rx[l]);
	    }
	}
	g.processFill( x + w + x1, y + r); //2notationline
	g.processFill( x + w + x1, y + h - r);
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processFill( x + w - r * rx[l] * aspect + x1, y + h - r * ry[l]);
	    }
	}
	g.processFill( x + w - r * aspect + x1, y + h); //2notationline
	g.processFill( x + x0 + r * aspect, y + h);
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processFill( x + x0 + r * ry[l] * aspect, y + h - r * rx[l]);
	    }
	}
	g.processFill( x + x0, y + h - r);
	g.processFill( x + x0, y + r);
	g.endFill();
	//------------------------------------------------------------
    }

    public void draw(KWTGraphics g){
	switch( func){
	case 0: draw0( g); break;
	case 1: draw1( g); break;
	case 2: draw2( g); break;
	}
    }
    public final void draw0( KWTGraphics g){
	//------------------------------------------------------------
	g.beginStroke();
	//EnterCLose(CorrectWise) FillColor
	g.processStroke( x + x0, y); //ENTER_CLOSE2と名づけたつもり
	g.processStroke( x + x1 + w, y);
	g.processStroke( x + x1 + w, y + h);
	g.processStroke( x + x0, y + h); //EnterCLose(CorrectWise)
	g.endStroke( true);
    }
    public final void draw1( KWTGraphics g){
	float ar= r * aspect;
	//mixed(div=0)
	g.beginStroke();
	//EnterCLose(CorrectWise) FillColor
	g.processStroke( x + x0, y + r); //ENTER_CLOSE2と名づけたつもり
	g.processStroke( x + x0 + ar, y);
	g.processStroke( x + w - ar + x1, y);
	g.processStroke( x + w + x1, y + r);
	g.processStroke( x + w + x1, y + h - r);
	g.processStroke( x + w - ar + x1, y + h);
	g.processStroke( x + x0 + ar, y + h);
	g.processStroke( x + x0, y + h - r);
	g.processStroke( x + x0, y + r);
	g.endStroke( true);
    }
    /**
     * Traces the same outline as fill2, without the leading centre point.
     */
    public final void draw2( KWTGraphics g){
	float[] rx= rotx[ div];
	float[] ry= roty[ div];
	g.beginStroke();
	g.processStroke( x + x0, y + r);
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processStroke( x + x0 + r * rx[l] * aspect, y + r * ry[l]);
	    }
	}
	g.processStroke( x + x0 + r * aspect, y); //2notationline
	g.processStroke( x + w - r * aspect + x1, y);
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processStroke( x + w - r * ry[l] * aspect + x1, y + r * rx[l]);
	    }
	}
	g.processStroke( x + w + x1, y + r); //2notationline
	g.processStroke( x + w + x1, y + h - r);
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processStroke( x + w - r * rx[l] * aspect + x1, y + h - r * ry[l]);
	    }
	}
	g.processStroke( x + w - r * aspect + x1, y + h); //2notationline
	g.processStroke( x + x0 + r * aspect, y + h);
	{
	    int l;
	    for( l= 0; l < div; l++){
		g.processStroke( x + x0 + r * ry[l] * aspect, y + h - r * rx[l]);
	    }
	}
	g.processStroke( x + x0, y + h - r);
	g.processStroke( x + x0, y + r);
	g.endStroke( true);
    }

    public void writeExternal( ObjectOutput out) throws IOException{
	out.writeFloat( x);
	out.writeFloat( y);
	out.writeFloat( w);
	out.writeFloat( h);
	out.writeFloat( round);
    }
    /**
     * Calls updateFunc to recompute the transient fields, which are not serialized.
     */
    public void readExternal( ObjectInput in) throws IOException, ClassNotFoundException{
	x= in.readFloat();
	y= in.readFloat();
	w= in.readFloat();
	h= in.readFloat();
	round= in.readFloat();
	updateFunc();
    }
}
