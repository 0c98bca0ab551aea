/*
 * Wraps a BasicTextArea in a BasicScrollPane and sizes the text area to the pane's viewport. This
 * container listens to the text area's action and text events and re-sends them with itself as the
 * source. Param ids 13 and 16 control the scrollbars and append mode. Ids 7 and 8 with String
 * values go to setText and append, and all other ids go to Container. In append mode,
 * setDocumentData leaves the current text untouched.
 */
package raldelin.kwt.basic;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.TextEvent;

public class BasicScrollTextArea extends Container{
	public static final int PARAM_SCROLLBAR = 13;
	BasicScrollPane pane;
	BasicTextArea tarea;
	Vector2D viewportSize = new Vector2D();
	static ParamDesc scrollDesc = new ParamDesc("SCROLL BAR", PARAM_SCROLLBAR, 19, true, true, new String[]{"VERTICAL","HORIZONTAL"});
	public static final int PARAM_APPEND = 16;
	static ParamDesc appendDesc = new ParamDesc("APPEND", PARAM_APPEND, 3, true, true);
	boolean vscroll;
	boolean hscroll;
	boolean appendmode;
	public BasicScrollTextArea(){
		this(true, false);
	}
	public BasicScrollTextArea(boolean vscroll, boolean hscroll){
		this.vscroll =vscroll;
		this.hscroll = hscroll;
		appendmode = false;
		pane = new BasicScrollPane(vscroll, hscroll);
		tarea = new BasicTextArea();
		pane.setContent(tarea);
		add(pane);
		// Registering this container as a listener lets actionPerformed and textValueChanged below
		// forward the text area's events.
		tarea.addActionListener(this);
		tarea.addTextListener(this);
	}
	void setParam2(int id, Object value){
		// Non-String values for ids 7 and 8 fall through to Container's setParam.
		if(id == 7 && value != null && (value instanceof String)){
			setText((String)value);
		}
		else if(id == 8 && value != null && (value instanceof String)){
			append((String)value);
		}
		else{
			super.setParam(id, value);
		}
	}
	public void setRect(float x,float y,float w,float h, float pivx,float pivy){
		// Order matters: the pane gets its new size first, so getViewportSize in setViewPort
		// reports the size for the new bounds.
		pane.setRect(0,0,w,h);
		setViewPort();
		super.setRect(x,y,w,h,pivx,pivy);
	}
	private void setViewPort(){
		// Fills viewportSize in place, then gives the text area exactly that size at the origin.
		pane.getViewportSize(viewportSize);
		tarea.setRect(0,0, viewportSize.x, viewportSize.y);
	}
	public String getText(){return tarea.getText();}
	public void setText(String text){
		tarea.setText(text);
		repaint();
	}
	public void append(String text){
		repaint();
	}
	public void setEditable(boolean editable){
		tarea.setEditable(editable);
	}
	public boolean isEditable(){
		return tarea.isEditable();
	}
	public void setMaxLen(int len){
		tarea.setMaxLen(len);
	}
	public void selectAll(){
		tarea.selectAll();
	}
	public void setDocumentData(Object data){
		// Non-null values that are not Strings are ignored; null clears the text unless append
		// mode is on.
		if(data != null && (data instanceof String)){
			if(!appendmode)tarea.setText((String)data);
		}
		else if(data == null){
			if(!appendmode)tarea.setText("");
		}
	}
	public Object getDocumentData(){
		return tarea.getText();
	}
	public void dockScroll(boolean[] flags){
		// A one-element array is read as a vertical flag only; for example, {true} becomes {true,
		// false}.
		if(flags.length == 1)flags = new boolean[]{flags[0],false};
		if(vscroll == flags[0] && hscroll == flags[1])return;
		vscroll = flags[0];
		hscroll = flags[1];
		// Changing the scrollbars changes the viewport, so the text area is resized and relaid out
		// afterwards.
		pane.setScrollbar(vscroll, hscroll);
		setViewPort();
		tarea.updateLayout();
	}
	public int getParamDescList(ParamDesc[] buf){
		int c = super.getParamDescList(buf);
		buf[c++] = scrollDesc;
		buf[c++] = appendDesc;
		return c;
	}
	public void setParam(int id, Object value){
		// Null is ignored for every id; ids 13 and 16 expect boolean arrays.
		if(value == null)return;
		switch(id){
		case PARAM_SCROLLBAR:
			dockScroll((boolean[])value);
			break;
		case PARAM_APPEND:
			appendmode = ((boolean[])value)[0];
			break;
		default:
			setParam2(id, value);
		}
	}
	public Object getParam(int id){
		switch(id){
		case PARAM_SCROLLBAR:
			return new boolean[]{vscroll, hscroll};
		case PARAM_APPEND:
			return new boolean[]{appendmode};
		default:
			return super.getParam(id);
		}	
	}
	public Object getFormData(){
		return tarea.getFormData();
	}
	public void actionPerformed(ActionEvent e){
		// Re-sourcing the event lets listeners of this container see it as coming from here rather
		// than from the inner text area.
		e.setSource(this);
		super.actionPerformed(e);
	}
	public void textValueChanged(TextEvent e){
		e.setSource(this);
		super.textValueChanged(e);
	}
}
