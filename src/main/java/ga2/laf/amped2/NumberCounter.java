package ga2.laf.amped2;

import ga2.data.TournamentData;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFilter;
import raldelin.kwt.TextInput;

/**
 * Drives a counter container of a layout: a text input with increment and decrement buttons.
 * The value always stays between the minimum and the maximum; the owner listens to inc and dec
 * and polls getUpdated for typed changes.
 */
public class NumberCounter {

	public Container cnt;
	public Container inc;
	public Container dec;
	public int val;

	int min = 0;
	int max = 999;
	TextInput text;
	boolean updated;

	public NumberCounter(){
	}

	public void setContainer(Container c){
		setContainer(c, max);
	}

	/**
	 * Finds the children "inc" and "dec" and the first text input below c.
	 */
	public void setContainer(Container c,int max){
		cnt = c;
		inc = (Container)Container.findNamedComponent("inc", c);
		dec = (Container)Container.findNamedComponent("dec", c);
		text = findTextInput(c);
		if(text != null){
			text.setTextFilter(new TextFilter.Digit());
			text.setNumberCounterFlag(true);
		}
		this.max = max;
		setValue(min);
		updated = false;
	}

	public void setMinNum(int n){
		min = n;
		setValue(val);
	}

	public void setMaxNum(int n){
		max = n;
		setValue(val);
	}

	public void setRange(TournamentData td){
		min = td.minplayers;
		max = td.maxplayers;
		setValue(val);
	}

	/**
	 * Clamps v into the range and shows it. When the range is empty the minimum wins.
	 */
	public void setValue(int v){
		if(v > max) v = max;
		if(v < min) v = min;
		if(v != val) updated = true;
		val = v;
		if(text != null && !text.getText().equals(String.valueOf(v))) text.setText(String.valueOf(v));
	}

	public void incValue(){
		readText();
		setValue(val+1);
	}

	public void decValue(){
		readText();
		setValue(val-1);
	}

	/**
	 * True once after the value changed, typed input included.
	 */
	public boolean getUpdated(){
		readText();
		boolean b = updated;
		updated = false;
		return b;
	}

	public TextInput getTextArea(){
		return text;
	}

	/**
	 * Takes what was typed; an empty text counts as 0.
	 */
	void readText(){
		if(text == null) return;
		String s = text.getText();
		if(s.equals(String.valueOf(val))) return;
		long v = 0;
		for(int i = 0; i < s.length() && v <= Integer.MAX_VALUE; i++){
			char ch = s.charAt(i);
			if(ch < '0' || ch > '9') break;
			v = v*10 + (ch-'0');
		}
		setValue((int)Math.min(v, Integer.MAX_VALUE));
	}

	static TextInput findTextInput(Container c){
		for(int i = 0; i < c.getComponentCount(); i++){
			Component o = c.componentAt(i);
			if(o instanceof TextInput) return (TextInput)o;
			if(o instanceof Container){
				TextInput t = findTextInput((Container)o);
				if(t != null) return t;
			}
		}
		return null;
	}
}
