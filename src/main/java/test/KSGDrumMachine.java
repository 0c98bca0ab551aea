/*
 * Drum machine editor on top of KSGApp. It loads its layout from a KWT resource, adds a drum track
 * whose register array becomes the shared reg, and binds four hit panels, a filter, one of four
 * modulators and two effects to register ranges. Voices come from SoundBank.drvoice: registers
 * 0..61 are parameters and any later entries spell the voice name, one character per register.
 * Choosing a voice copies those 62 registers in and reloads every control. Keys set note bits in
 * register 62, radio buttons page hits and modulators, and a button copies the parameters to the
 * clipboard.
 */
package test;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import raldelin.ksg.KSGDrumTrack;
import raldelin.ksg.SoundBank;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Slider;
import raldelin.kwt.basic.BasicScrollListPanel;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class KSGDrumMachine extends KSGApp {
	
	/**
	 * The position of a character is the note index. Characters are compared directly with key
	 * codes, so 'Z' (90) selects note 0.
	 */
	static String keymap = "ZXCVBNM,";
	
	KSGDrumTrack dr;
	Note[] notekey = new Note[8];
	
	Checkbox d03, d47;
	DrumHit[] hit = new DrumHit[4];
	int droffs;
	
	VCF vcf;
	Efx efx1, efx2;
	Mod mod;
	Checkbox[] m;
	
	ListPanel voicelist;
	Container copyvoice;
	
	Clipboard clipboard =
		Toolkit.getDefaultToolkit().getSystemClipboard();
	
	/**
	 * The app is its own root, so findNamedComponent(..., this) searches the whole loaded layout.
	 */
	protected Container createRoot(){ return this; }
	
	public void init(){
		super.init();
		try{
			KWTStruct srt = ((KWTStructHolder)
				ResourceManager.getContent("/test/ksgdrum.kwt")
			).getKWTStruct();
			// A failure to load the layout is only printed.
			setStruct(srt);
			bnd.set(srt.bnd);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		for(int l = 0; l<8; l++){
			notekey[l] = new Note(
				(ImageFigure)findNamedFigure("n"+l, this)
			);
		}
		dr = new KSGDrumTrack();
		// reg has to be assigned here, before any updateFrame call locks it.
		reg = dr.reg;
		mixer.addDrumTrack(dr);
		CheckboxGroup dg = new CheckboxGroup();
		d03 = (Checkbox)findNamedComponent("d03", this);
		d03.addActionListener(this);
		d47 = (Checkbox)findNamedComponent("d47", this);
		d47.addActionListener(this);
		d03.setCheckboxGroup(dg);
		d47.setCheckboxGroup(dg);
		// Selecting this starting page matches setIndex(l) below, which shows hits 0..3.
		d03.setSelected(true);
		for(int l = 0; l<4; l++){
			hit[l] = new DrumHit((Container)
				findNamedComponent("d"+l, this)
			);
			hit[l].setIndex(l);
		}
		vcf = new VCF((Container)findNamedComponent("vcf", this));
		// vcf registers start at 12, shift them onto 40, the first register after the eight hits
		vcf.regoffs = 40-12;
		mod = new Mod((Container)findNamedComponent("mod", this), true);
		// Modulator l uses the four registers from 42+l*4. For example, m[2] maps to 50..53.
		mod.regoffs = 42;
		// efx1 uses registers 58..59 and efx2 uses 60..61, the last two of the 62 voice registers.
		efx1 = new Efx((Container)findNamedComponent("efx1", this), 58);
		efx2 = new Efx((Container)findNamedComponent("efx2", this), 60);
		m = new Checkbox[4];
		CheckboxGroup g = new CheckboxGroup();
		for(int l = 0; l<4; l++){
			m[l] = (Checkbox)findNamedComponent("m"+l, this);
			m[l].setCheckboxGroup(g);
			m[l].addActionListener(this);
		}
		// This matches the initial mod.regoffs of 42.
		m[0].setSelected(true);
		voicelist = ((BasicScrollListPanel)findNamedComponent(
			"voicelist", this
		)).getListPanel();
		voicelist.addItemListener(this);
		copyvoice = (Container)findNamedComponent("copyvoice", this);
		copyvoice.addActionListener(this);
		loadVoices();
		// This requires drvoice[0] to hold at least 62 registers; a shorter entry makes arraycopy
		// throw.
		changeVoice(0);
	}
	
	void loadVoices(){
		short[][] list = SoundBank.drvoice;
		for(int l = 0; l<list.length; l++){
			short[] v = list[l];
			// Entries of 62 registers or fewer carry no name and are not listed.
			if(v==null||v.length<=62) continue;
			StringBuffer sb = new StringBuffer();
			for(int j = 62; j<v.length; j++){
				sb.append((char)(v[j]));
			}
			voicelist.addItem(sb.toString().trim());
		}
		voicelist.revalidate();
		voicelist.setSelectedIndex(0);
	}
	
	void changeVoice(int i){
		short[] v = SoundBank.drvoice[i];
		synchronized(reg){
			// Only parameters are copied, so the note bits in register 62 survive. The copy runs
			// under the lock so the mixer never sees half of a voice.
			System.arraycopy(v, 0, reg, 0, 62);
			loadRegisters();
		}
	}
	
	void loadRegisters(){
		synchronized(reg){
			for(int l = 0; l<hit.length; l++){
				hit[l].load(reg);
			}
			mod.load(reg);
			vcf.load(reg);
			efx1.load(reg);
			efx2.load(reg);
		}
	}
	
	public boolean processKeyEvent(KeyEvent e){
		switch(e.getID()){
		case 401:{
			int idx = keyIndexOf(e.getKeyCode());
			if(idx>=0){
				notekey[idx].note(true);
				synchronized(reg){
					// Each note owns two adjacent bits. Note 2 ('C') sets 3<<4 = 0x30, and
					// repeated events just set them again.
					reg[62] |= 3<<(idx*2);
				}
				repaint();
			}
			break;
		}
		case 402:{
			int idx = keyIndexOf(e.getKeyCode());
			if(idx>=0){
				synchronized(reg){
					reg[62] &= ~(3<<(idx*2));
				}
				notekey[idx].note(false);
				repaint();
			}
			break;
		}
		}
		// Every key event is still passed on to the superclass.
		return super.processKeyEvent(e);
	}
	
	int keyIndexOf(int c){
		for(int l = 0; l<keymap.length(); l++){
			if(keymap.charAt(l)==c){
				return l;
			}
		}
		return -1;
	}
	
	public void itemStateChanged(ItemEvent e){
		if(e.getSource()==voicelist){
			changeVoice(voicelist.getSelectedIndex());
		}
	}
	
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==copyvoice){
			// Two bytes per register give 124 bytes for the 62 parameters.
			String s = RaldelinUtil.getBinHex(getBytes(62));
			// double every backslash in the hex string
			for(int i = 0; (i = s.indexOf('\\', i))>=0; i+=2){
				s = s.substring(0, i)+'\\'+s.substring(i);
			}
			System.out.println("DRUMSET STRINGS:");
			System.out.println(s);
			StringSelection ss = new StringSelection(s);
    		clipboard.setContents(ss, ss);
			return;
		}
		if(src==d03){
			synchronized(reg){
				for(int l = 0; l<4; l++){
					hit[l].setIndex(l);
					hit[l].load(reg);
				}
				// Returning from inside the block releases the lock.
				return;
			}
		}
		if(src==d47){
			synchronized(reg){
				for(int l = 0; l<4; l++){
					// Panel l now edits hit l+4; panel 1 shows hit 5 at registers 25..29.
					hit[l].setIndex(l+4);
					hit[l].load(reg);
				}
				return;
			}
		}
		for(int l = 0; l<m.length; l++){
			if(src==m[l]){
				// Modulator l starts at register 42+4l; the loop has no break, but at most one
				// checkbox matches.
				mod.regoffs = 42+l*4;
				synchronized(reg){
					mod.load(reg);
				}
			}
		}
	}
	
	class DrumHit extends ParameterContainer {
		Container cnt;
		ComboBox wav;
		Slider level, pan, tune, decay;
		Noise noise;
		DrumHit(Container c){
			cnt = c;
			wav = (ComboBox)findNamedComponent("wav", c);
			level = (Slider)findNamedComponent("level", c);
			pan = (Slider)findNamedComponent("pan", c);
			tune = (Slider)findNamedComponent("tune", c);
			decay = (Slider)findNamedComponent("decay", c);
			String[] w = new String[256];
			// 256 names cover every value of the unsigned low byte that holds the wave number.
			for(int l = 0; l<256; l++){
				w[l] = "WAV"+l;
			}
			wav.addItems(w);
			addComboBox(wav, 0, 0);
			addSlider(level, 0, 1);
			addSlider(pan, 1, 1);
			addSlider(tune, 1, 0);
			addSlider(decay, 2, 0);
			noise = new Noise((Container)findNamedComponent("noise", c));
		}
		void load(short[] reg){
			// The noise sub-panel has its own offset, so it has to be loaded separately.
			super.load(reg);
			noise.load(reg);
		}
		void setIndex(int i){
			// Hit i owns registers 5i..5i+4, so hit 2 uses 10..14. Slot 0 holds wav and level,
			// slot 1 holds tune and pan, and slot 2 holds decay. For i=0, noise.regoffs is -7, so
			// registers 10 and 11 land on 3 and 4.
			regoffs = i*5;
			// noise registers start at 10, shift them onto slots 3 and 4 of this hit
			noise.regoffs = i*5+3-10;
		}
	}
	
	class Note {
		ImageFigure fig;
		KWTColor c0;
		Note(ImageFigure f){
			fig = f;
		}
		/**
		 * The original color is captured only on the first highlight, so later highlights do not
		 * store orange. A release before any press changes nothing.
		 */
		void note(boolean b){
			if(b){
				if(c0==null){
					c0 = new KWTColor(fig.getColor());
				}
				fig.setColor(KWTColor.orange1);
			}else if(c0!=null){
				fig.setColor(c0);
			}
		}
	}
}
