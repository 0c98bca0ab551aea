/*
 * A numeric field with a small drag button on its right edge, where the value changes by dragging
 * the button, turning the mouse wheel or typing. Every displayed value passes through fixedValue,
 * which rounds it to steps of 1/qua and clamps it to [min, max]. The Dragger records the value
 * when the button is pressed and reports a "released" action only if the value has changed. With
 * dynamic set, it also posts an action on each drag step that changes the value.
 */
package tool;

import raldelin.geom.KMath;
import raldelin.kwt.Container;
import raldelin.kwt.TextInput;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.kwt.event.TextListener;

/*
 *  ドラッグで値の増減ができるフィールド
 */

public class DragField extends Container implements TextListener, ActionListener {

	TextInput	field;
	BasicButton	button;
	ActionListener actionlistener;

	/**
	 * val is the current value, spd is the change per pixel dragged, qua is the number of rounding
	 * steps per unit, and min and max are the clamp bounds.
	 */
	float	val,spd,qua,min,max;
	boolean loop,dynamic = false;
	boolean drawint = false;			//フィールドに小数点数字ではなく、整数を描画する

	float	pval;

	public DragField(){
		this(false);
	}

	public DragField(boolean drawInt){
		spd = 0.1f;
		qua = 100;
		min = 0;
		max = 1000;

		field = new BasicTextField();
		field.setText("0");
		add(field);
		button = new BasicButton("\3");
		button.setProcType(1);
		button.addMouseListener(new Dragger());
		add(button);

		addActionListener(this);
		field.addTextListener(this);
		field.addActionListener(this);


		drawint = drawInt;
	}

	public void setRect(float x,float y,float w,float h,float pivx,float pivy){
		super.setRect(x,y,w,h,pivx,pivy);

		// The button is 16 wide at the right edge and the text field takes the rest, so with w=100
		// the field spans 0..84 and the button spans 84..100.
		button.setRect(w-16,0,16,h);
		field.setRect(0,0,w-16,h);
	}

	public void setFixParam(float speed,int quality,float minimum,float maximum){
		spd = speed;
		qua = quality;
		min = minimum;
		max = maximum;
	}

	public void setLoop(boolean loop){
		this.loop = loop;
	}

	//ドラッグ中に値が変わるたびにアクションイベントを投げるならtrue
	public void dynamicChange(boolean dynamic){
		this.dynamic = dynamic;
	}

	public void	setFieldInt(boolean drawInt){
		this.drawint = drawInt;
	}

	public float setValue(float v){
		// val keeps the value it was given, and only the text shows the rounded, clamped form.
		val = v;
		if(drawint)
			field.setText(Integer.toString((int)fixedValue(val)));
		else
			field.setText(Float.toString(fixedValue(val)));
		field.updateLayout();
		return val;
	}

	public float fixedValue(float v){
		// The value is scaled by qua, cast to int (which truncates toward zero), divided back and
		// clamped. With qua=100, 0.456 gives 45.605, then 45, then 0.45.
		return KMath.clamp((
			(int)(v*qua+(1.0d/qua)*0.5d*(v<0 ? -1 : 1))
			)/qua,min,max);
	}

	protected boolean processMouseEvent(MouseEvent e) {
		switch(e.getID()){

			case 501:
				Object src = e.getSource();
				break;

			case 505:
				// Each wheel notch moves the value by 20 drag pixels' worth, so the default spd of
				// 0.1 gives 2 per notch.
				setValue(val + spd*20*e.getWheelRotation());
				postActionEvent(0);
				e.consume();
				break;
		}
		return super.processMouseEvent(e);
	}

	public float getValue(){
		float v;
		try{
			// If the text does not parse, the last stored value is kept. A parsed value is stored
			// as it is, without rounding or clamping.
			v = Float.parseFloat(field.getText());
		}catch(Exception e){
			v = val;
		}
		val = v;
		return val;
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource() == field){
			float oldValue = val;
			try{
				setValue(Float.parseFloat(field.getText()));
				// When the field fires an action, typed text that parses is stored and reported as
				// "released". Text that does not parse restores the previous value.
				postActionEvent("released",e.getModifiers());
			}catch(Exception ex){
				setValue(oldValue);
			}
			e.consume();
		}
	}

	public void textValueChanged(TextEvent e){
		Object src = e.getSource();
	}

	public void postActionEvent(String command,int modifiers){
		super.postActionEvent(command,modifiers);
	}

	class Dragger extends MouseAdaptor{
		int ox,oy;
		/**
		 * v accumulates the unrounded value across drag events, so small movements add up even
		 * when each rounded step would show no change.
		 */
		float v0,v;

		public void mousePressed(MouseEvent e){
			ox = e.getX();
			oy = e.getY();
			v0 = val;
			v = v0;
		}

		public void mouseReleased(MouseEvent e){
			if(val != v0)
				postActionEvent("released",e.getModifiers());
		}

		public void mouseDragged(MouseEvent e){
			int mx = e.getX() - ox;
			// The cursor is moved back to the press point, so each mx is measured from the same
			// origin.
			button.setCursorPos(ox,oy);
			float old = val;

			if(loop){
				// In loop mode the value is shifted to start at 0, raised by whole ranges until it
				// is not negative, wrapped and shifted back. With min 0, max 360 and v reaching
				// 370, the result is 10.
				for(v += mx*spd - min;v < 0;v += (max-min));
				v = (v % (max-min))+min;
			}else
				v = KMath.clamp(v + mx*spd,min,max);

			setValue(fixedValue(v));
			if(dynamic){
				if(val != old)
					postActionEvent("",e.getModifiers());
			}
		}
	}

}
