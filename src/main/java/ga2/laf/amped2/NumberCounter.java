package ga2.laf.amped2;

import ga2.data.TournamentData;

import raldelin.kwt.Container;
import raldelin.kwt.TextInput;

/**
 * Drives a counter container of a layout: a text input with increment and decrement buttons.
 */
public class NumberCounter {

	public Container cnt;
	public Container inc;
	public Container dec;
	public int val;

	public NumberCounter(){
	}

	public void setContainer(Container c){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setContainer(Container c,int max){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setMinNum(int n){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setMaxNum(int n){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setRange(TournamentData td){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setValue(int v){
		throw new UnsupportedOperationException("not written yet");
	}

	public void incValue(){
		throw new UnsupportedOperationException("not written yet");
	}

	public void decValue(){
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean getUpdated(){
		throw new UnsupportedOperationException("not written yet");
	}

	public TextInput getTextArea(){
		throw new UnsupportedOperationException("not written yet");
	}
}
