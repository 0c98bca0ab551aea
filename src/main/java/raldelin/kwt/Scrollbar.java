/*
 * Abstract scroll bar assembled from four child containers (bar, decrement button, increment
 * button, knob), which subclasses supply through the create* factory methods. updateLayout turns
 * the visible share of the range into a knob length and a travel span, scrange, that the
 * value-to-position maps read, so it must run again after bounds or range change. The knob's
 * position is driven by the shared knobmotion, whose param 13 is turned into pixels by the
 * setParam override. Button clicks, bar presses and knob drags arrive through actionPerformed and
 * the mouse callbacks. They step the value through the pluggable Scrollable, move the motion frame
 * and post adjustment events, and the step methods keep the value inside [min, max-visibleamount].
 */
package raldelin.kwt;

import raldelin.geom.Vector2D;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.MouseListener;

public abstract class Scrollbar extends Container implements ActionListener,MouseListener{
	
	/// Motion-knob が使う Motion.
	protected static Motion knobmotion = new Motion();
	
	/// このコンポーネントの直下の子供. (*this)-> [knob, base, inc, dec]
	protected Container knob,bar,inc,dec;
	
	/**
	 * 縦・横のオリエンテーション.
	 * 0:vertical, 1:horizontal
	 */
	protected int orient;
	
	/// ノブの長さ.
	float knoblength;
	
	/**
	 * ノブの移動可能な長さ.
	 * [0:scrrange] の範囲でノブの対めの位置を移動する.
	 */
	float scrange;
	
	/**
	 * Size of the visible window in value units. setVisibleAmount and setValues cap it at max-min,
	 * and it sets the stepping limit max-visibleamount.
	 */
	int visibleamount;
	int min,max;
	/**
	 * max-min kept as a float so the ratios in updateLayout and the value/position maps divide
	 * without integer truncation; a zero range makes those divisions give infinity or NaN.
	 */
	float range;
	int value;
	int realamount;
	
	/**
	 *  前または後のブロックの移動かを識別するフラグ.
	 *  true:後へ移動, false:前に移動
	 */
	boolean indiback;
	
	/// バーをクリックしたときのマウスの位置.(0:vert, 1:hor)
	float barmouseloc;
	
	/**
	 * ノブをドラッグしたときのクリックした位置[0,knoblength] からのオフセット.
	 * マウスはノブの位置から動かないとみなす.
	 */
	float knobdx;
	float knobmouseloc;
	
	static{
		// Two keyframes: frame 0 carries param 13 = 0 and frame 1 carries 1, so frames 0 and 1
		// match the knob's two ends as setParam places them.
		knobmotion.setFrame(0);
		knobmotion.setParam(13, new float[]{0});
		knobmotion.setFrame(1);
		knobmotion.setParam(13, new float[]{1});
	}

	/**
	 * Fallback Scrollable. The unit, block and fix size setters always write here, even after
	 * another Scrollable is installed with setScrollable.
	 */
	DefaultScrollable defaultscrollable = new DefaultScrollable();
	Scrollable scrollable = defaultscrollable;

	public Scrollbar(){
		this(1);
	}
	
	Vector2D vm = new Vector2D();
	/**
	 * setOrientation builds the children by calling the abstract create* methods, so subclass
	 * implementations run before the subclass's own field initializers. The defaults are range
	 * 0..100, visible amount 10 and value 0, and nothing is laid out until updateLayout runs.
	 */
	public Scrollbar(int ori){
		super();
		setOrientation(ori);
		
		addMotion(knobmotion,this);
		
		min = 0;
		max = 100;
		range = (max-min);
		visibleamount = 10;
		value = 0;
	}
	
	void createComponents(){
		// Drops the previous children so an orientation change rebuilds from scratch. Only knob
		// and bar get mouse listeners, while inc and dec clicks reach actionPerformed through the
		// action listener added on this bar.
		clear();
		knob = createKnob(orient);
		bar = createBar(orient);
		inc = createInc(orient);
		dec = createDec(orient);
		
		add(bar);
		add(dec);
		add(knob);
		add(inc);
		
		addActionListener(this);
		
		knob.addMouseListener(this);
		bar.addMouseListener(this);
	}
	
	/**
	 * このScrollbarが管理するコンポーネントをクリックしたとき表示するカーソルを設定する.
	 */
	public void setCursors(KWTCursor c){
		knob.setCursor(c);
		bar.setCursor(c);
		inc.setCursor(c);
		dec.setCursor(c);
	}
	
	/**
	 * @param i 0:vertical, 1:horizontal
	 */
	public void setOrientation(int i){
		orient = i;
		createComponents();
	}
	
	/**
	 * 横か縦のオリエンテーションを得る.
	 */
	public int getOrientation(){
		return orient;
	}
	
	/**
	 * スクロールバー自身の長さ（バーの横または縦の幅）を返す.
	 */
	float getBarLength(){
		return orient == 0?bnd.h:bnd.w;
	}
	
	/**
	 * スクロールバーの幅を返す.
	 */
	public abstract int getBarWidth();
	
	/**
	 * ボタンの長さを返す.
	 */
	public abstract int getButtonLength();
	
	/**
	 * 縦長の場合は横幅、横長の場合は縦幅を getBarWidth() に固定する.
	 */
	public void setRect(float x, float y, float w, float h, float pivx, float pivy){
		if(orient==0){
			super.setRect(x,y,getBarWidth(),h,pivx,pivy);
		}else{
			super.setRect(x,y,w,getBarWidth(),pivx,pivy);
		}
	}

	public abstract int getMinKnobLength();
	
	public void updateLayout(){
		float _w = bnd.w;
		float _h = bnd.h;
		
		float barw = getBarWidth(),barlen = getBarLength(),minknob = getMinKnobLength(),btnlen = getButtonLength();
		// Track between the two buttons. For example, a length of 200 with 16-pixel buttons and 10
		// visible out of a range of 100 gives barrange 168 and knoblength 16.8, and with no
		// minimum-knob clamp scrange stays at 168.
		float barrange = barlen - 2*btnlen;
		knoblength = (visibleamount/range)*barrange;
		if(knoblength<minknob){
			// When the proportional knob would be shorter than the minimum, the knob is widened to
			// minknob and the travel is scaled by (barrange-minknob)/(barrange-knoblength),
			// truncated to an int.
			scrange = (int)(barrange*((barrange-minknob)/(barrange-knoblength)));
			knoblength = minknob;
		}else{
			scrange = barrange;
		}
		if(orient==0){
			dec.setRect(0, 0, barw, btnlen, 0,0);
			inc.setRect(0, barlen-btnlen, barw, btnlen, 0,0);
			bar.setRect(0, 0, barw, barlen, 0,0);
			// The knob's main-axis offset comes from valueToPos; the skipFrameTo below then
			// resyncs the motion frame with value.
			knob.setRect(0, valueToPos(value),barw,knoblength, 0,0);
		}else{
			dec.setRect(0, 0, btnlen, barw, 0,0);
			inc.setRect(barlen-btnlen, 0, btnlen, barw, 0,0);
			bar.setRect(0, 0, barlen, barw, 0,0);
			knob.setRect(valueToPos(value), 0, knoblength, barw, 0,0);
		}
		dec.updateMatrix();
		inc.updateMatrix();
		bar.updateMatrix();
		knob.updateMatrix();
		
		skipFrameTo(valueToFrame(value));
	}
	
	public float valueToFrame(float v){
		// Fraction of the range above min, used as the motion frame: a value of 45 in 0..100 gives
		// 0.45.
		return (v-min)/range;
	}
	
	public float valueToPos(float v){
		// When everything is visible, the knob stays at the start of the track. Otherwise a value
		// of 45 in 0..100 with scrange 168 and 16-pixel buttons gives 16 + (int)75.6 = 91.
		if(range<=visibleamount){return getButtonLength();}
		return getButtonLength() + (int)((v-min)/range*scrange);
	}
	int posToValue(float x){
		// Inverse of valueToPos with truncation. The raw value goes through
		// scrollable.getScrollTrack, which can adjust it before it is returned.
		int v = scrollable.getScrollTrack(this, (int)((x - getButtonLength())/scrange*range)+min);
		return v;
	}
	
	public void setParam(int id,Object o){
		super.setParam(id, o);
		switch(id){
		case 13:
			// Param 13 carries a knob fraction in [0,1] and the pixel offset is rounded up: 0.45
			// with scrange 168 gives (int)(16+75.6+0.999) = 92.
			float x = (int)(getButtonLength()+((float[])o)[0]*scrange+0.999f);
			if(this.orient==0){
				knob.p.y = x;
			}else{
				knob.p.x = x;
			}
			knob.updateMatrix();
			break;
		}
	}
	
	public void setIncSize(int unit,int block){
		// Step sizes are stored per orientation, and only in the default Scrollable.
		defaultscrollable.setUnitInc(orient, unit);
		defaultscrollable.setBlockInc(orient, block);
	}
	public void setUnitInc(int unit){defaultscrollable.setUnitInc(orient, unit); }
	public void setBlockInc(int block){defaultscrollable.setBlockInc(orient, block);}
	public int getUnitInc(){return defaultscrollable.getUnitInc(orient);}
	public int getBlockInc(){return defaultscrollable.getBlockInc(orient);}
	
	public void setFixSize(int f){defaultscrollable.setFixSize(orient, f);}
	public int getFixSize(){return defaultscrollable.getFixSize(orient);}
	
	protected abstract Container createKnob(int orientation);
	protected abstract Container createBar(int orientation);
	protected abstract Container createInc(int orientation);
	protected abstract Container createDec(int orientation);

	public void setScrollable(Scrollable s){
		// A null argument restores the default Scrollable, so scrollable is never null after this
		// call.
		scrollable = s != null?s:defaultscrollable;
	}
	public void setValue(int v){
		// No clamping, no layout and no adjustment event; only the motion frame jumps to the new
		// value.
		if(v!=value){
			value = v;
			skipFrameTo(valueToFrame(value));
		}
	}
	public int getValue(){
		return value;
	}
	public void setRange(int _min,int _max){
		min = _min;
		max = _max;
		range = (max-min);
		// Clamps the current value into [min, max-visibleamount]. Math.max is applied last, so min
		// wins when visibleamount is larger than the new range.
		value = Math.max(min,Math.min(max-visibleamount, value));
		updateLayout();
	}
	public int getMinimum(){
		return min;
	}
	public int getMaximum(){
		return max;
	}
	public void setVisibleAmount(int amount){
		// The visible amount is capped at the range, then the value is clamped as in setRange.
		visibleamount = Math.min(amount, max-min);
		value = Math.max(min,Math.min(max-visibleamount, value));
		updateLayout();
	}
	public int getVisibleAmount(){
		return visibleamount;
	}
	public void setValues(int _min,int _max,int amount,int v){
		min = _min;
		max = _max;
		range = (max-min);
		visibleamount = Math.min(amount, max-min);
		// The new value passes only through getScrollTrack, so the result is whatever the
		// Scrollable returns for v.
		value =scrollable.getScrollTrack(this, v);
		updateLayout();
	}
	public void actionPerformed(ActionEvent e) {
		e.consume();
		// PS4_CONTROL makes a button press step a whole block instead of one unit.
		if(e.getSource()==inc){
			if(KWTManager.PS4_CONTROL)
				incrementBlock();
			else
				incrementUnit();
		}else if(e.getSource()==dec){
			if(KWTManager.PS4_CONTROL)
				decrementBlock();
			else
				decrementUnit();
		}else if(e.getSource()==bar){
			boolean post = true;
			if(orient==0){
				// Moves only while the last pressed or dragged point stays on the side of the knob
				// start where the press began. For a press past the knob (indiback), moves
				// continue until the knob start passes the pointer, and after that further actions
				// do nothing.
				post = (!indiback && barmouseloc<knob.p.y) || (indiback && barmouseloc>knob.p.y);
			}else{
				post = (!indiback && barmouseloc<knob.p.x) || (indiback && barmouseloc>knob.p.x);
			}
			if(post)
				moveBlock();
		}
	}
	
	public void mousePressed(MouseEvent e) {
		if(e.getSource()==bar){
			// Records which side of the knob start the press landed on; moveBlock uses it to
			// choose the direction.
			indiback = orient == 0?e.getY() > knob.p.y:e.getX()>knob.p.x;
			barmouseloc = orient == 0?e.getY():e.getX();
		}else if(e.getSource()==knob){
			knobdx = orient==0?e.getY():e.getX();
		}
	}	
	public void mouseDragged(MouseEvent e) {
		if(e.getSource()==bar){
			barmouseloc = orient == 0?e.getY():e.getX();
		}else if(e.getSource()==knob){
			synchronized(KWTManager.PAINT_LOCK){
				getKWTManager().getMousePosition(knob, vm);
				float knobx = orient==0?knob.p.y:knob.p.x;
				int x = (int)(orient==0?vm.y:vm.x);
				// The new knob start is the current start plus the pointer offset minus the grab
				// offset, clamped to the track. For example, a knob at 91 grabbed 5 pixels in,
				// with the pointer now 12 pixels in, gives 98, which is value
				// (int)((98-16)/168*100) = 48 before getScrollTrack.
				float pos = Math.max(getButtonLength(), Math.min(getButtonLength()+scrange,knobx+x-knobdx));
				int v = posToValue(pos);
				if(v!=value){
					setValue(v);
					postAdjustmentEvent(v, 5, e.getModifiers());
				}
			}
		}
	}
	
	public void incrementUnit(){
		// Stops at max-visibleamount. The step comes from scrollable.getScrollUnitInc and the
		// result is clamped to the same limit. Unlike setValue, this moves the frame with
		// moveFrameTo and posts an adjustment event.
		if(!isEnabled()||value>=max-visibleamount)return;
		int v = value+scrollable.getScrollUnitInc(this, 1);
		if(v>max-visibleamount){v=max-visibleamount;}
		
		if(v!=value){
			value = v;
			moveFrameTo(valueToFrame(value), 10f);
			postAdjustmentEvent(v, 1, 0);
		}
	}
	
	public void decrementUnit(){
		// Mirror of incrementUnit, clamped at min.
		if(!isEnabled()||value<=min)return;
		int v = value+scrollable.getScrollUnitInc(this, -1);
		if(v<min){v=min;}
		
		if(v!=value){
			value = v;
			moveFrameTo(valueToFrame(value), 10f);
			postAdjustmentEvent(v, 2, 0);
		}
	}	
	
	public void moveBlock(){
		// The direction comes from the side recorded in mousePressed.
		if(indiback){
			incrementBlock();
		}else{
			decrementBlock();
		}
	}
	
	public void incrementBlock(){
		// Same pattern as incrementUnit, but the step size comes from getScrollBlockInc.
		if(value >= max-visibleamount)return;
		int v = value + scrollable.getScrollBlockInc(this, 1);
		if(v>max-visibleamount){v=max-visibleamount;}
		if(v!=value){
			value = v;
			moveFrameTo(valueToFrame(value), 10f);
			postAdjustmentEvent(value, 4, 0);
		}
	}
	
	public void decrementBlock(){
		// Mirror of incrementBlock, clamped at min.
		if(value == min)return;
		int v = value + scrollable.getScrollBlockInc(this, -1);
		if(v<min){v=min;}
		
		if(v!=value){
			value = v;
			moveFrameTo(valueToFrame(value), 10f);
			postAdjustmentEvent(value, 3, 0);
		}
	}
	
	@Override
	public void controlRAxis(float xaxis, float yaxis) {
		// Positive y steps one unit forward and negative y one unit back; the x axis is ignored
		// whatever the orientation.
		if(0<yaxis)incrementUnit();
		else if(yaxis<0)decrementUnit();
	}
}
