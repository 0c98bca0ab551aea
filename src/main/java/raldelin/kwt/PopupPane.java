/*
 * Shows one content component inside a bordered popup and scrolls it vertically while the pointer
 * rests near the top or bottom edge. setLayout places and clamps the popup and offsets the
 * content. scrollCheck sets scrolldir from the pointer position, and needsRepaint then moves the
 * content through setTo, which keeps the upscroll and downscroll flags current. Subclasses draw
 * the background and the two scroll indicators.
 */
package raldelin.kwt;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Vector2DPool;

//PopupPaneを継承するクラスを作成すること。
//内部のコンポーネント数は１つだけ。コンポーネントがそれ以上の領域を占める場合にはそこからスクロール。

//Popupable Component
public abstract class PopupPane extends Container{
    Container.ComponentEntry content;
    public PopupPane(){
	content= new Container.ComponentEntry();
	setModal( true);
	setCursor(KWTManager.getLibrary().getCursor( "finger"));
    }
    /**
     * Moves the scroll listener to the new component so hovering over it still drives scrolling,
     * and restarts the timer so the first scroll step waits a full interval.
     */
    public void setContent( Component c){
	Component cc= content.getComponent();
	if( cc!= null) cc.removeMouseListener( sma);
	content.changeComponent( c);
	if( c != null){
	    c.addMouseListener( sma);
	    c.added(); //追加する。
	}
	scrolltime= getClock().getTime();
    }
    protected float borderl= 4, borderr= 4, bordert= 2, borderb= 2; //上下左右の幅 drawBack()で使用する必要あり
    protected float scrollh= 8;

    public void updateLayout(){
	Component cc= content.getComponent();
	if( cc != null){
	    downscroll= cc.p.y + cc.bnd.h > bnd.h - (borderb+bordert);
	    upscroll= cc.p.y < 0;
	}else{
	    downscroll= false;
	    upscroll= false;
	}
    }
    /**
     * Content must already be set, because cc is used without a null check. The top rises by cy
     * plus the top border; e.g. r.y 100, cy 10 and bordert 2 give 88. The width grows to at least
     * the preferred width.
     */
    public void setLayout( Rect2D r, float cy, Component rc){
	synchronized( KWTManager.PAINT_LOCK){
	    Component cc= content.getComponent();
	    Vector2D v= getPreferredSize( new Vector2D());
	    cc.p.y= 0;
	    cc.p.x= 0;
	    r.y= (r.y-cy - bordert);
	    r.h= v.y;
	    r.x -= borderl;
	    r.w= Math.max( r.w, v.x);
	    if( r.y < 0){ //上部にはみ出す
		cc.p.y= r.y;
		r.y= 0;
	    }
	    if( r.y + r.h > rc.bnd.h){ //下部にはみ出す
		cc.p.y= r.y + r.h - rc.bnd.h;
		r.y= rc.bnd.h - r.h;
	    }
	    cc.bnd.set( borderl, bordert, r.w- (borderl+borderr), r.h- (borderb+bordert));
	    cc.updateMatrix();
	    // A popup taller than the root or maxh keeps its bottom edge and is cut from the top; e.g.
	    // r.h 300 and rch 200 give a height of 200 placed 100 lower, with the content moved up by
	    // 100.
	    int rch= Math.min( (int)rc.bnd.h, maxh);
	    if( r.h > rch){
		bnd.set( r.x, r.y + (r.h - rch), r.w, rch);
		cc.p.y -= r.h - rch;
		cc.updateMatrix();
	    }else{
		bnd.set( r.x, r.y, r.w, r.h);
	    }

	    updateMatrix();
	    updateLayout();
	}
    }
    
    protected void added(){
	super.added();
	Component cc= content.getComponent();
	if( cc != null) cc.added();
    }
    protected void removed(){
	super.removed();
	Component cc= content.getComponent();
	if( cc != null) cc.removed();
    }
    public void enabled(){
	super.enabled();
	Component cc= content.getComponent();
	if( cc != null) cc.enabled();
    }
    public void disabled(){
	super.disabled();
	Component cc= content.getComponent();
	if( cc != null) cc.disabled();
    }
    public Vector2D getPreferredSize( Vector2D buf){
	buf.set( 0, 0);
	Component cc= content.getComponent();
	if( cc != null){
	    cc.getPreferredSize( buf);
	}
	return buf.set( buf.x + (borderl + borderr), buf.y + (borderb + bordert));
    }
    int maxh= 10000;
    protected int getMaxHeight(){
	return maxh;
    }
    public void setMaxHeight( int h){
	maxh= h;
    }
    public void updateFrame(){
	super.updateFrame();
	Component cc= content.getComponent();
	if( cc != null) cc.updateFrame();
    }
    boolean upscroll, downscroll;
    int vy; //縦方向のスクロール位置
    public boolean needsRepaint( Component[] buf, int[] bc){
	boolean b= false;
	int oldbc= bc[0];
	for( int l= 0; l < cnum; l++){
	    ComponentEntry e= centries[l];
	    if( e != null){
		b |= e.needsRepaint( buf, bc);
	    }
	}

	Component cc= content.getComponent();
	if( cc != null){
	    // Once at least 25 clock units have passed, the content moves 12 units in scrolldir,
	    // clamped at its end; e.g. inner height 196, content height 300 and y -100, scrolling
	    // down, give max(-112, -104) = -104.
	    long t= getClock().getTime();
	    int dt= (int)(t-scrolltime);
	    if( dt >= 25){
		switch( scrolldir){
		case -1: //下方向へ
		    if( cc.p.y + cc.bnd.h > bnd.h - (borderb+bordert)){
			setTo( Math.max( cc.p.y + scrolldir*12, bnd.h-(borderb+bordert) - cc.bnd.h));
		    }
		    break;
		case 1: //上方向へ
		    if( cc.p.y < 0){
			setTo( Math.min( cc.p.y + scrolldir*12, 0));
		    }
		    break;
		}
		scrolltime= t;
	    }
	    b |= cc.needsRepaint( buf, bc);
	}
	// A buffered popup adds itself from the saved slot oldbc as a single repaint entry, in place
	// of its changed children.
	if( b && buffered){
	    //bufferedがないと再描画するものと勘違いし、自分がインスタンスを作ることになる。
	    insertBuf( oldbc, buf, bc); //bcWindowをつかうが、問題はない
	    dorepaint= false;
	    return true;
	}
	
	//unbufferedのパネル・ウィンドウが乗っていた場合(そうする意味はほとんどないんだが…)、
	//それの再描画が必要なら上に数えて再描画をしなければならない。
	if( super.needsRepaint( buf, bc) || b) return true;
	return false;
    }
    Component getComponentAt( float x, float y, boolean choosemodal, Vector2D out){
	//コンポーネントとの当たり判定
	Component cc= content.getComponent();
	if( cc != null && cc.isEnabled()){
	    // Only points that map through the inverse matrix into the border-inset area reach the
	    // content; all others fall back to super.
	    float tx= invmat.e1 * x + invmat.e3 * y + invmat.e5;
	    float ty= invmat.e2 * x + invmat.e4 * y + invmat.e6;
	    if( tx >= borderl && tx <= bnd.w - borderr &&
		ty >= bordert && ty <= bnd.h - borderb){
		Component c1= cc.getComponentAt( tx, ty, choosemodal, out);
		if( c1 != null){
		    return c1;
		}
	    }
	}
	return super.getComponentAt( x, y, choosemodal, out);
    }
    /**
     * The clip keeps scrolled content off the borders, and the indicators are painted after the
     * content so they stay on top.
     */
    public void paint( KWTGraphics g){
	drawBack( g);
	Component cc= content.getComponent();
	if( cc != null && cc.isVisible()){
	    g.pushClip();
	    g.setClip( borderl, bordert, bnd.w - (borderl+borderr), bnd.h- (borderb+bordert));
	    cc.paintComponent( g);
	    g.popClip();
	}
	
	if( upscroll){
	    drawUpScroll( g);
	}
	if( downscroll){
	    drawDownScroll( g);
	}
	super.paint( g);
    }
    /**
     * E.g. vph 98, r.y 90 and r.h 20 move the content up by 12. When r is taller than the area,
     * the top-edge test runs last and wins.
     */
    public void scrollRectToVisible( Rect2D r){
	Component cc= content.getComponent();
	float newy= cc.p.y;
	float vph= bnd.h - borderb;
	
	if( r.y + r.h > vph)
	    newy= cc.p.y - (r.y + r.h - vph);
	if( r.y < bordert)
	    newy= cc.p.y - (r.y - bordert);
	if( getKWTManager() != null && isVisible())
	    setTo( newy);
	else setTo( newy);
    }
    public boolean containsFocused(){
	Component cc= content.getComponent();
	if( !super.containsFocused() && (cc == null || !cc.containsFocused())){
	    return false;
	}
	return true;
    }
    long scrolltime;
    int scrolldir; //0: なし、1:上スクロール、-1: 下スクロール
    protected boolean processMouseEvent( MouseEvent e){
	switch( e.getID()){
	case 503:
	case 16387:
	    //調べるのは自信を基準とする座標系。従って対応するconvXY()がいるみたい。
	    scrollCheck( e.getX(), e.getY());
	    
	    break;
	}
	return super.processMouseEvent( e);
    }

    void setTo( float toy){
	Component cc= content.getComponent();
	if( cc == null) return;
	cc.p.y= toy;
	cc.updateMatrix();

	downscroll= cc.p.y + cc.bnd.h > bnd.h - (borderb+bordert);
	upscroll= cc.p.y < 0;
	repaint();
    }
    public void hidePopup(){
	// Holding the paint lock keeps the list changes made by disappear apart from setLayout and any
	// other holder of the lock.
	synchronized( KWTManager.PAINT_LOCK){
	    disappear(); //disappear()はリンクリストをいじる
	}
    }
    /**
     * Only the inner horizontal range counts. With the default borders the top band is y < 10 and
     * the bottom band is y > bnd.h - 10, e.g. y > 90 for height 100. Anywhere else sets 0, which
     * stops the scrolling.
     */
    void scrollCheck( float x, float y){
	scrolldir= 0;
	if( x >= borderl && x < bnd.w - borderr){
	    //スクロールチェック
	    if( y - bordert < scrollh){ //マウスが自身の当たり判定の上部にあるから。
		scrolldir= 1;
	    }else if( y + borderb > bnd.h - scrollh){
		scrolldir= -1;
	    }
	}
    }
    protected void getControlComponents( ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm){
	ComponentEntry e;
	e= content;
	if( e != null && e.obj != null){
	    Component c= e.getComponent();
	    if( c.isControllerTarget() || isControllerTarget( c)){
		Vector2D v= c.getControlPos( Vector2DPool.get(), tmpm);
		System.err.println( "target!!! : "+ v + ", "+ c);
		result.add( v);
	    }else{
		if( c instanceof Container){
		    ((Container)c).getControlComponents( result, cclip, tmpm);
		}
	    }
	}
	super.getControlComponents( result, cclip, tmpm);
    }

    protected abstract void drawBack( KWTGraphics g);
    protected abstract void drawUpScroll( KWTGraphics g);
    protected abstract void drawDownScroll( KWTGraphics g);

    /**
     * Converts content-local pointer positions through the content's matrix into popup
     * coordinates, so hovering near an edge of the content also scrolls.
     */
    ScrollMouseAdapter sma= new ScrollMouseAdapter();
    class ScrollMouseAdapter extends MouseAdaptor{
	Vector2D v= new Vector2D();
	public void mouseDragged( MouseEvent e){
	    Component cc= content.getComponent();
	    if( e.getSource() == cc){
		//マウス座標をpopup基準の座標系に変換
		cc.mat.transform( v.set( e.getX(), e.getY()));
		scrollCheck( v.x, v.y);
	    }
	}
	public void mouseMoved( MouseEvent e){
	    Component cc= content.getComponent();
	    if( e.getSource() == cc){
		//マウス座標をpopup基準の座標系に変換
		cc.mat.transform( v.set( e.getX(), e.getY()));
		scrollCheck( v.x, v.y);
	    }
	}
    }
}
