/*
 * Abstract base for KWT apps that edit a short register array feeding a KSG mixer. init builds the
 * mixer and starts its output line. A subclass must assign reg before updateFrame runs, because
 * every frame locks reg, signals the mixer and calls play until it returns false.
 * ParameterContainer binds sliders and combo boxes to a register index plus a position inside that
 * register. load copies register values into the controls, and each change event writes the
 * control's value back under the same lock, so edits and mixing do not run at once.
 */
package test;

import java.util.ArrayList;

import raldelin.ksg.KSGMixer;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.Slider;
import raldelin.kwt.event.AdjustmentEvent;
import raldelin.kwt.event.AdjustmentListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;

import tool.KWTApp;

public abstract class KSGApp extends KWTApp{
	
	KSGMixer mixer;
	/**
	 * Shared register array and the lock used by the mixer loop and all listener writes; it stays
	 * null until a subclass sets it.
	 */
	short[] reg;
	
	public boolean arguments(String args[]){
		kxrgs = true;
		return super.arguments(args);
	}
	
	public void init(){
		mixer = new KSGMixer.JS();
		mixer.initBuffer();
		// A failure to open or start the data line is only printed; init still returns normally.
		try{
			mixer.initDataLine();
			mixer.startDataLine();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void updateFrame(){
		synchronized(reg){
			mixer.signalAll();
			while(mixer.play()){}
		}
		super.updateFrame();
	}
	
	byte[] getBytes(int len){
		// Writes two bytes per register, high byte first: 0x1234 gives 0x12, 0x34, and -1 gives
		// 0xFF, 0xFF.
		byte[] b = new byte[len*2];
		for(int l = 0; l<len; l++){
			b[l*2] = (byte)(reg[l]>>>8);
			b[l*2+1] = (byte)reg[l];
		}
		return b;
	}
	
	class ParameterContainer
		implements AdjustmentListener, ItemListener {
		
		/**
		 * Added to the stored index on every read and write, so changing it and calling load
		 * repoints the same controls at another register block.
		 */
		int regoffs;
		
		ArrayList combos = new ArrayList();
		ArrayList sliders = new ArrayList();
		
		void addComboBox(ComboBox c, int regidx, int regpos){
			combos.add(c);
			// Script argument 0 holds {regidx, regpos}; getRegValue and setRegValue read it back.
			c.setScriptArgument(0, new int[]{regidx, regpos});
			c.addItemListener(this);
		}
		
		void addSlider(Slider s, int regidx, int regpos){
			sliders.add(s);
			// Positions 0/1 are unsigned bytes (0..255), 2/3 signed bytes (-127..127), 4 an
			// unsigned short (0..65535) and 5 a signed short (-32767..32767). Any other position
			// leaves the slider's range unchanged.
			switch(regpos){
				case 0:case 1:
					s.setRange(0, (1<<8)-1);
					break;
				case 2:case 3:
					s.setRange(-127, 127);
					break;
				case 4:
					s.setRange(0, (1<<16)-1);
					break;
				case 5:
					s.setRange(-32767, 32767);
					break;
			}
			s.setScriptArgument(0, new int[]{regidx, regpos});
			s.addAdjustmentListener(this);
		}
		
		/**
		 * With a register of 0xF080, positions 0..5 give 128, 240, -128, -16, 61568 and -3968. An
		 * unknown position returns 0.
		 */
		private int getRegValue(Container c, short[] reg){
			int regidx = ((int[])c.getScriptArgument(0))[0]+regoffs;
			int regpos = ((int[])c.getScriptArgument(0))[1];
			switch(regpos){
			case 0:
				return reg[regidx]&0xff;
			case 1:
				return (reg[regidx]>>>8)&0xff;
			case 2:
				return (byte)(reg[regidx]);
			case 3:
				return (byte)(reg[regidx]>>>8);
			case 4:
				return reg[regidx]&0xffff;
			case 5:
				return reg[regidx];
			}
			return 0;
		}
		
		/**
		 * A byte position replaces only its byte and keeps the low 8 bits of v. For example,
		 * writing -1 to position 1 of 0x1234 gives 0xFF34. Signed and unsigned byte positions
		 * therefore store the same bits. Positions 4/5 truncate v to 16 bits, and unknown
		 * positions write nothing.
		 */
		private void setRegValue(Container c, short[] reg, int v){
			int regidx = ((int[])c.getScriptArgument(0))[0]+regoffs;
			int regpos = ((int[])c.getScriptArgument(0))[1];
			switch(regpos){
			case 0: case 2:
				reg[regidx] = (short)((reg[regidx]&0xff00)|(v&0xff));
				break;
			case 1: case 3:
				reg[regidx] = (short)((reg[regidx]&0xff)|((v&0xff)<<8));
				break;
			case 4: case 5:
				reg[regidx] = (short)v;
				break;
			}
		}
		
		/**
		 * A combo's selected index is the raw register value, so item order must match the
		 * encoding. This method takes no lock itself.
		 */
		void load(short[] reg){
			for(int l = 0; l<combos.size(); l++){
				ComboBox c = (ComboBox)combos.get(l);
				c.setSelectedIndex(getRegValue(c, reg));
			}
			for(int l = 0; l<sliders.size(); l++){
				Slider c = (Slider)sliders.get(l);
				c.setValue(getRegValue(c, reg));
			}
		}
		
		public void itemStateChanged(ItemEvent e){
			Object src = e.getSource();
			for(int l = 0; l<combos.size(); l++){
				// The source is matched by identity, and only the first match is written.
				if(src==combos.get(l)){
					ComboBox c = (ComboBox)combos.get(l);
					// Writes go to the app's current reg field, not to an array passed to load.
					synchronized(reg){
						setRegValue(c, reg, c.getSelectedIndex());
					}
					break;
				}
			}
		}
		
		public void adjustmentValueChanged(AdjustmentEvent e){
			Object src = e.getSource();
			for(int l = 0; l<sliders.size(); l++){
				if(src==sliders.get(l)){
					Slider c = (Slider)sliders.get(l);
					synchronized(reg){
						setRegValue(c, reg, c.getValue());
					}
					break;
				}
			}
		}
		
	}
	
	/**
	 * Uses two registers: bits and lv are the low and high bytes of 10, color and decay the low
	 * and high bytes of 11.
	 */
	class Noise extends ParameterContainer {
		Container cnt;
		Slider bits, lv, color, decay;
		Noise(Container c){
			cnt = c;
			bits = (Slider)findNamedComponent("bits", c);
			lv = (Slider)findNamedComponent("lv", c);
			color = (Slider)findNamedComponent("color", c);
			decay = (Slider)findNamedComponent("decay", c);
			addSlider(bits, 10, 0);
			addSlider(lv, 10, 1);
			addSlider(color, 11, 0);
			addSlider(decay, 11, 1);
			// This must come after addSlider, which would otherwise reset the range to 0..255.
			bits.setRange(0, 15);
		}
	}
	
	/**
	 * The filter type is the low byte of register 12, so its four items map to values 0..3. Cutoff
	 * and reso are the two bytes of register 13.
	 */
	class VCF extends ParameterContainer {
		Container cnt;
		ComboBox type;
		Slider cutoff, reso;
		VCF(Container c){
			cnt = c;
			type = (ComboBox)findNamedComponent("type", c);
			cutoff = (Slider)findNamedComponent("cutoff", c);
			reso = (Slider)findNamedComponent("reso", c);
			type.addItems(new Object[]{
				"OFF", "LOWPASS", "HIGHPASS", "BANDPASS"
			});
			addComboBox(type, 12, 0);
			addSlider(cutoff, 13, 0);
			addSlider(reso, 13, 1);
		}
	}
	
	/**
	 * Uses a four-register block: type and dst are the bytes of register 0, amount is register 1
	 * as a signed short, and a..d are the bytes of registers 2 and 3.
	 */
	class Mod extends ParameterContainer {
		Container cnt;
		ComboBox type, dst;
		Slider amount, a, b, c, d;
		Mod(Container cc, boolean dr){
			cnt = cc;
			type = (ComboBox)findNamedComponent("type", cc);
			type.addItems(new Object[]{
				"OFF", "ADSR", "ADSR_REV", "LINEAR", 
				"SIN", "SAW", "TRI", "PULSE"
			});
			dst = (ComboBox)findNamedComponent("dst", cc);
			// Drum mode lists OFF plus five targets for each of eight hits, which gives 41
			// destinations, index 1 + 5*(hit-1) + target.
			if(dr){
				dst.addItem("OFF");
				for(int l = 0; l<8; l++){
					dst.addItem((l+1)+":LEVEL");
					dst.addItem((l+1)+":TUNE");
					dst.addItem((l+1)+":PAN");
					dst.addItem((l+1)+":NOISELV");
					dst.addItem((l+1)+":NOISECOL");
				}
			}else{
				dst.addItems(new Object[]{
					"OFF", "LEVEL", "PITCH", "SYNTH1", "SYNTH2",
					"NOISELV", "NOISECOL", "CUTOFF", "RESO", "PAN"
				});
			}
			amount = (Slider)findNamedComponent("amount", cc);
			a = (Slider)findNamedComponent("a", cc);
			b = (Slider)findNamedComponent("b", cc);
			c = (Slider)findNamedComponent("c", cc);
			d = (Slider)findNamedComponent("d", cc);
			addComboBox(type, 0, 0);
			addComboBox(dst, 0, 1);
			addSlider(amount, 1, 5);
			addSlider(a, 2, 0);
			addSlider(b, 2, 1);
			addSlider(c, 3, 0);
			addSlider(d, 3, 1);
		}
	}
	
	class Efx extends ParameterContainer {
		Container cnt;
		ComboBox type;
		Slider p1, p2, p3;
		/**
		 * o becomes regoffs, so the effect uses registers o and o+1.
		 */
		Efx(Container cc, int o){
			cnt = cc;
			regoffs = o;
			type = (ComboBox)findNamedComponent("type", cc);
			type.addItems(new Object[]{
				"OFF", "REVERB", "DELAY", "CHORUS",
				"FLANGER", "REVERB"
			});
			p1 = (Slider)findNamedComponent("p1", cc);
			p2 = (Slider)findNamedComponent("p2", cc);
			p3 = (Slider)findNamedComponent("p3", cc);
			addComboBox(type, 0, 0);
			addSlider(p1, 0, 1);
			addSlider(p2, 1, 0);
			addSlider(p3, 1, 1);
		}
	}

}
