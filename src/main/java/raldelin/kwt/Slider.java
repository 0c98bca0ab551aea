/*
 * Abstract slider made of a bar and a knob that subclasses create. The knob's leading edge travels
 * scRange pixels, the bar length minus the knob length, and the integer value spans [min, max].
 * updateLayout must run after bounds change to compute scRange, and the shared knobmotion (param
 * 913, handled in setParam) positions the knob from the value fraction. Bar presses jump the knob
 * under the pointer and hand off to a knob drag, while drags, releases and controller axis input
 * update the value and post adjustment events.
 */
package raldelin.kwt;

import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.MouseListener;

public abstract class Slider extends Container implements ActionListener, MouseListener{
	
	/// Motion-knob が使う Motion.
	protected static Motion knobmotion = new Motion();
	
	/// このコンポーネントの直下の子供. Slider(*this)-> [knob, base].
	Component knob,bar;
	
	/**
	 * 縦・横のオリエンテーション.
	 * 0:vertical, 1:horizontal
	 */
	int orient;
	
	/// ノブの長さ.
	float knobLength;
	
	/**
	 * ノブの移動可能な長さ.
	 * [0:scrange] の範囲でノブの対めの位置を移動する.
	 */
	float scRange;
	
	/**
	 * There is no visible amount, so the value may reach max.
	 */
	int min,max;
	float range;
	int value;
		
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
		// Keyframes 0 and 1 carry param 913 values 0 and 1, the knob's two ends as setParam places
		// them.
		knobmotion.setFrame(0);
		knobmotion.setParam(913, new float[]{0});
		knobmotion.setFrame(1);
		knobmotion.setParam(913, new float[]{1});
	}

	public Slider(){
		this(1,0,100,50);
	}
	public Slider(int orientation){
		this(orientation,0,100,50);
	}
	public Slider(int min,int max){
		this(1,min,max,(min+max)/2);
	}
	public Slider(int min,int max,int value){
		this(1,min,max,value);
	}
	
	/**
	 * setOrientation builds the children before min, max and value are assigned, and value is not
	 * clamped into [min, max] here.
	 */
	public Slider(int orientation,int min,int max,int value){
		super();
		setOrientation(orientation);
		
		addMotion(knobmotion,this);
		
		this.min = min;
		this.max = max;
		range = (max-min);
		this.value = value;
	}
	
	void createComponents(){
		clear();
		knob = createKnob(orient);
		// The knob length is fixed at the minimum knob length rather than being proportional to
		// the range.
		knobLength = getMinKnobLength();
		bar = createBar(orient);
		
		add(bar);
		add(knob);
		
		addActionListener(this);
		
		knob.addMouseListener(this);
		bar.addMouseListener(this);
		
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
	 * スライダーバー自身の長さ（バーの横または縦の幅）を返す.
	 */
	float getBarLength(){
		return orient == 0?bnd.h:bnd.w;
	}
	
	/**
	 * スライダーバーの幅を返す.
	 */
	public abstract int getBarWidth();

	public abstract int getMinKnobLength();
	
	public void updateLayout(){
		if(orient==0){
			bar.setRect(0, 0, bnd.w, bnd.h);
			knob.setRect(0, 0,bnd.w,knobLength);
			// Travel of the knob's leading edge: a 200-pixel-tall slider with a 20-pixel knob
			// gives scRange 180.
			scRange = bnd.h-knobLength;
		}else{
			bar.setRect(0, 0, bnd.w, bnd.h);
			knob.setRect(0, 0, knobLength, bnd.h);
			scRange = bnd.w-knobLength;
		}
		bar.updateMatrix();
		knob.updateMatrix();
		
		skipFrameTo(valueToFrame(value));
	}
	
	float valueToFrame(float v){
		return (v-min)/range;
	}
	
	float valueToKnobPos(float v){
		float rv = (v-min)/range*scRange;
		// Rounds to the nearest pixel: a value of 50 in 0..100 with scRange 180 gives 90.
		return (int)(rv+0.5f);
	}
	int posToValue(float x){
		// Treats x as the intended knob centre: it subtracts half the knob, clamps to the travel,
		// then scales and truncates. A click at 110 with a 20-pixel knob and scRange 180 gives
		// (int)(100/180*100) = 55 in 0..100.
		x = Math.min(Math.max(x-knobLength/2,0),scRange);
		return (int)(x/scRange*range)+min;
	}
	
	public void setParam(int id,Object o){
		super.setParam(id, o);
		switch(id){
		case 913:
			// Param 913 carries a knob fraction in [0,1], rounded to the nearest pixel like
			// valueToKnobPos.
			float x = (int)(((float[])o)[0]*scRange+0.5f);
			if(this.orient==0){
				knob.p.y = x;
			}else{
				knob.p.x = x;
			}
			knob.updateMatrix();
			break;
		}
	}
	protected abstract Component createKnob(int orientation);
	protected abstract Component createBar(int orientation);
	
	
	public void setValue(int v){
		// No clamping and no event; only the motion frame jumps.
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
		// The value is clamped into the new [min, max].
		value = Math.max(min,Math.min(max, value));
		updateLayout();
	}
	public int getMinimum(){
		return min;
	}
	public int getMaximum(){
		return max;
	}
	public void actionPerformed(ActionEvent e) {
	}
	
	public void mousePressed(MouseEvent e) {
		//コントローラー操作中はこの処理はしない.
		if(KWTManager.isPS4Control())return;

		if(e.getSource()==bar){
			int v = posToValue(orient == 0?e.getY():e.getX());
			if(v!=value){
				value = v;
				skipFrameTo(valueToFrame(v));
				postAdjustmentEvent(v, 5, e.getModifiers());
			}
			// After the knob jumps under the pointer, its centre becomes the grab offset, and
			// requestDrag hands the rest of the gesture to the knob.
			knobdx = knobLength/2;
			knob.requestDrag();
		}else if(e.getSource()==knob){
			knobdx = orient==0?e.getY():e.getX();
		}
	}	
	public void mouseDragged(MouseEvent e) {
		if(e.getSource()==bar){
			barmouseloc = orient == 0?e.getY():e.getX();
		}else if(e.getSource()==knob){
			float knobx;
			int x;
			if(orient==0){
				knobx = knob.p.y;
				x = (int)(e.getY());
			}else{
				knobx = knob.p.x;
				x = (int)(e.getX());
			}
			// Adding knobLength/2 cancels the half-knob subtraction in posToValue, so the knob
			// start becomes the current start plus the pointer offset minus the grab offset,
			// clamped there.
			int v = posToValue(knobx+x-knobdx+knobLength/2);
			if(v!=value){
				setValue(v);
				//スライダーのノブは追従する.
				postAdjustmentEvent(v, 5, e.getModifiers());
			}
		}
	}
	/**
	 * Runs for releases on the knob or bar and posts the current value whether or not it changed.
	 */
	public void mouseReleased(MouseEvent e) {
		//スライダーのドラッグが終了.
		postAdjustmentEvent(value, 6, e.getModifiers());
	}

	/**
	 * Step size for controller axis input; defaults to 1.
	 */
	int controlunit = 1;
	public void setControlUnit(int u){
		controlunit = u;
	}
	public Component getCurrentControlComponent(int check){
		// A check of 38 makes the slider itself the control target; other checks fall through to
		// Container's handling.
		if(check==38)return this;
		else
			return super.getCurrentControlComponent(check);
	}
	public void controlRAxis(float xaxis,float yaxis){
		int v = value;
		// Only the axis that matches the orientation counts. The step is clamped to [min, max],
		// and an event is posted only when the value changes.
		if(orient==0){
			if(0<yaxis)
				v = Math.min(v+controlunit, max);
			else if(yaxis<0)
				v = Math.max(v-controlunit, min);
		}else{
			if(0<xaxis)
				v = Math.min(v+controlunit, max);
			else if(xaxis<0)
				v = Math.max(v-controlunit, min);
		}
		if(v!=this.value){
			setValue(v);
			postAdjustmentEvent(v, 5, 0);
		}
	}
}
