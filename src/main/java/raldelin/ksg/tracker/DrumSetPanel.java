/*
 * A tracker panel for editing the drum voice that the selected track points to. It holds a name
 * field, a pair selector, two per-voice editors, a mod block, two effect blocks and a scrolling
 * voice list. load fetches the register array for tc.seltrack.voiceid from SoundBank.drvoice into
 * reg and hands the same array to every sub-editor. Radio changes shift a sub-editor's register
 * offset and reload it while holding the lock on tc. Keys and list clicks change voiceid and then
 * reload the track panel and this panel.
 */
package raldelin.ksg.tracker;

import ga2.setting.GameSetting;

import raldelin.geom.KMath;
import raldelin.ksg.SoundBank;
import raldelin.kwt.Component;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.ksg.tracker.TCComponent.*;

public class DrumSetPanel extends ParamPanel{
	Name name;
	TCComponent.RadioButton drumPairRadio;
	DrumVoice drumVoice1, drumVoice2;
	VCF vcf1, vcf2;
	TCComponent.RadioButton modRadio;
	Mod mod;
	Efx efx1, efx2;
	List list;

	public DrumSetPanel(TrackerCanvas c){
		super(c);
		setRect(134,50,512,364);
		name = new Name();
		name.setRect(6,0,256,46);
		add(name);
		drumPairRadio = new TCComponent.RadioButton(new String[]{"1   2","3   4","5   6","7   8"},0,0xff9900ff);
		drumPairRadio.setRect(6,28,258,20);
		add(drumPairRadio);
		drumPairRadio.addTCListener(this);
		drumVoice1 = new DrumVoice();
		drumVoice1.setRect(6,52,126,216);
		add(drumVoice1);
		drumVoice2 = new DrumVoice();
		drumVoice2.setRect(136,52,126,216);
		add(drumVoice2);
		modRadio = new TCComponent.RadioButton(new String[]{"1","2","3","4"},0,0xccff66ff);
		modRadio.setRect(266,2,126,20);
		add(modRadio);
		modRadio.addTCListener(this);
		mod = new Mod(true);
		// Starts at the offset for mod slot 0, matching modRadio's initial selection (42+0*4).
		mod.regoffs = 42;
		mod.setRect(266,24,126,144);
		add(mod);
		GameSetting set = GameSetting.getSetting();
		efx1 = new Efx(set.getLocalText("$myroom.kdjp.label.efx")+"1",58);
		efx1.setRect(266,172,126,88);
		add(efx1);
		efx2 = new Efx(set.getLocalText("$myroom.kdjp.label.efx")+"2",60);
		efx2.setRect(266,264,126,88);
		add(efx2);
		// Must run after both DrumVoice editors exist, and matches drumPairRadio's initial
		// selection 0.
		setDrumIndex(0);
		list = new List();
		list.setRect(396,0,110,360);
		add(list);
	}

	void load(){
		// The panel shows only when editmode is 1 and trtype is non-zero; when trtype is 0, reg
		// keeps whatever array it held before.
		setVisible(tc.editmode==1 && tc.trtype!=0);
		if(tc.trtype!=0){
			reg = SoundBank.drvoice[tc.seltrack.voiceid];
			// The first four characters of the list entry are dropped, so only the rest goes into
			// the name field.
			name.name.setText(tc.drumlist[tc.seltrack.voiceid].substring(4));
			drumVoice1.load(reg);
			drumVoice2.load(reg);
			mod.load(reg);
			efx1.load(reg);
			efx2.load(reg);
			list.load();
		}
	}
	/**
	 * Pair i covers voices 2i and 2i+1 with one-based titles, e.g. i=1 gives titles "3:" and "4:"
	 * and indexes 2 and 3.
	 */
	void setDrumIndex(int i){
		GameSetting set = GameSetting.getSetting();
		drumVoice1.setTitle((i*2+1)+":"+set.getLocalText("$myroom.kdjp.label.drumr"));
		drumVoice1.setIndex(i*2);
		drumVoice2.setTitle((i*2+2)+":"+set.getLocalText("$myroom.kdjp.label.sdrum"));
		drumVoice2.setIndex(i*2+1);
	}

	@Override
	public void valueChanged(TCComponent c, int v) {
		if(c==modRadio){
			// Each mod slot is 4 words apart: slot 3 reads from word 54, just below the effect
			// offsets 58 and 60.
			mod.regoffs = 42+v*4;
			synchronized(tc){
				mod.load(reg);
			}
		}
		else if(c==drumPairRadio){
			setDrumIndex(v);
			synchronized(tc){
				drumVoice1.load(reg);
				drumVoice2.load(reg);
			}
		}
		else if(c==name.name){
			synchronized(tc){
				// the voice data is 62 register words followed by the name characters
				String vstr = name.name.fig.getText();
				String vname = vstr.trim();
				// The array holds 62 register words followed by the trimmed name characters as
				// shorts; an empty name gives exactly 62 words.
				short[] s = new short[62+vname.length()];
				System.arraycopy(SoundBank.drvoice[tc.seltrack.voiceid], 0, s, 0, 62);
				for(int l=0; l<vname.length(); l++)
					s[l+62] = (short)vname.charAt(l);
				// The new array replaces the bank entry and becomes reg, so later edits go to it;
				// buildVoiceList then refreshes the names shown.
				SoundBank.drvoice[tc.seltrack.voiceid] = reg = s;
				tc.buildVoiceList();
			}
		}
	}
	
	boolean pressed(KeyEvent e){
		int c = e.getKeyCode();
		switch(c){
		// page up, page down, up, down
		case 33: case 34: case 38: case 40:
			// A page step of 21 equals List.viewnum, so page up/down moves one visible page; the
			// result is clamped to 0..255.
			int d = c==38?-1:c==40?1:c==33?-21:21;
			synchronized(tc){
				tc.seltrack.voiceid = KMath.clamp(tc.seltrack.voiceid+d, 0, 255);
				load();
				tc.voiceUpdated();
				tc.trackpanel.load();
				load();
			}
			break;
		// left, right
		case 37: case 39:
			// Left and right wrap around, e.g. left from track 0 goes to trnum-1.
			int tr = tc.seltrackidx+(e.getKeyCode()==37?-1:1);
			tr = tr<0?tc.data.trnum-1:tr>=tc.data.trnum?0:tr;
			tc.moveTrack(tr, false);
			repaint();
			break;
		// C
		case 67:
			// Only Ctrl+C without Shift copies; the copy button blinks and the event is consumed.
			if(e.isControlDown()&&!e.isShiftDown()){
				tc.copyDrumVoice();
				tc.commonpanel.copy.blink();
				e.consume();
			}
			break;
		}
		// Returns false on every path, including after a consumed Ctrl+C.
		return false;
	}
	
	/**
	 * A single text input that reports to the outer panel, where valueChanged rebuilds the voice
	 * name.
	 */
	class Name extends ParameterContainer{
		Input name = new Input();
		Name(){
			super();
			name.setRect(4,6,118,16);
			add(name);
			name.addTCListener(DrumSetPanel.this);
		}
	}
	
	class DrumVoice extends ParameterContainer{
		SelectBox wav;
		NumSlider level, decay;
		Ballance pan, tune, decn;
		RadioButton mutegroup, efxout;
		NumSlider nbits, nlv, ncolor, ndecay;
		Checkbox nmul;
		Ballance ndecn;
		DrumVoice(){
			super();
			GameSetting set = GameSetting.getSetting();
			setTitle("-");
			wav = new SelectBox(0, 0xff9900ff);
			level = new NumSlider(0, 0xff3300ff, 0xff9900ff);
			pan = new Ballance(0, 0xff3300ff);
			tune = new Ballance(0, 0xff3300ff);
			decay = new NumSlider(0, 0xff3300ff, 0xff9900ff);
			decn = new Ballance(0, 0xff9900ff);
			mutegroup = new RadioButton(new String[]{"-","1","2"}, 0, 0xff9900ff);
			efxout = new RadioButton(new String[]{"1","2"}, 0, 0xff9900ff);
			// Builds 256 wave choices, each the localized prefix followed by its index 0..255.
			String[] w = new String[256];
			String s = set.getLocalText("$myroom.kdjp.label.wav");
			for(int l=0; l<256; l++)
				w[l] = s+l;
			wav.setList(w);
			wav.setRect(36,14,86,16);
			level.setRect(36,36,86,16);
			pan.setRect(36,54,42,16);
			tune.setRect(80,54,42,16);
			decay.setRect(36,72,52,16);
			decn.setRect(90,72,32,16);
			mutegroup.setRect(36,92,36,16);
			efxout.setRect(98,92,24,16);
			addSelectBox(wav, 0, 0);
			addSlider(level, 0, 1);
			addSlider(pan, 1, 1);
			addSlider(tune, 1, 0);
			addSlider(decay, 2, 0);
			addSlider(decn, 2, 11);
			addSlider(mutegroup, 2, 12);
			addSlider(efxout, 2, 13);
			label(set.getLocalText("$myroom.kdjp.label.wav"), 0xff9900ff, 4, 14);
			label(set.getLocalText("$myroom.kdjp.label.level"), 0xff9900ff, 4, 36);
			label(set.getLocalText("$myroom.kdjp.label.pan")+"/", 0xff9900ff, 4, 48);
			label(set.getLocalText("$myroom.kdjp.label.tune"), 0xff9900ff, 4, 60);
			label(set.getLocalText("$myroom.kdjp.label.decay"), 0xff9900ff, 4, 72);
			label(set.getLocalText("$myroom.kdjp.label.muteg"), 0xff9900ff, 4, 92);
			label(set.getLocalText("$myroom.kdjp.label.efx"), 0xff9900ff, 78, 92);
			nbits = new NumSlider(0, 0xcc66ccff, 0xffccffff);
			nmul = new Checkbox(set.getLocalText("$myroom.kdjp.label.mul"), 0, 0xffccffff);
			nlv = new NumSlider(0, 0xcc66ccff, 0xffccffff);
			ncolor = new NumSlider(0, 0xcc66ccff, 0xffccffff);
			ndecay = new NumSlider(0, 0xcc66ccff, 0xffccffff);
			ndecn = new Ballance(0, 0xffccffff);
			nbits.setRect(36,134,52,16);
			nmul.setRect(90,134,32,16);
			nlv.setRect(36,152,86,16);
			ncolor.setRect(36,170,86,16);
			ndecay.setRect(36,188,52,16);
			ndecn.setRect(90,188,32,16);
			addSlider(nbits, 3, 6);
			addSlider(nmul, 3, 7);
			addSlider(nlv, 3, 1);
			addSlider(ncolor, 4, 0);
			addSlider(ndecay, 4, 8);
			addSlider(ndecn, 4, 9);
			nbits.setRange(0, 15);
			label(set.getLocalText("$myroom.kdjp.label.noise"), 0xffffffff, 8, 116);
			label(set.getLocalText("$myroom.kdjp.label.bits"), 0xffccffff, 4, 134);
			label(set.getLocalText("$myroom.kdjp.label.lv"), 0xffccffff, 4, 152);
			label(set.getLocalText("$myroom.kdjp.label.color"), 0xffccffff, 4, 170);
			label(set.getLocalText("$myroom.kdjp.label.decay"), 0xffccffff, 4, 188);
		}
		/**
		 * Voices are 5 words apart, so voice 7 gets offset 35.
		 */
		void setIndex(int i){
			regoffs = 5*i;
		}
	}

	class List extends Component{
		/**
		 * 21 rows of 16 px under a 20 px header end at 356, inside the 360 px frame.
		 */
		int viewnum = 21, viewpos;
		
		@Override
		public void paint(KWTGraphics g) {
			g.setStroke(TCComponent.borders, null);
			g.drawRect(0,0,104,360,0);
			g.setFill(0xffffffff);
			g.fillRect(0,0,104,20,0);
			int i = tc.seltrack.voiceid;
			g.setFill(0xff3300ff);
			// The highlight row is voiceid-viewpos, which load keeps within 0..viewnum-1.
			g.fillRect(1,20+(i-viewpos)*16,102,16,0);
			// 3042: GL_BLEND
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xffffffff);
			for(int l = 0; l<viewnum; l++){
				// Each row picks its own font from its entry text before drawing it.
				g.setFont(KWTManager.getLibrary().getFont(getFontName(tc.drumlist[l+viewpos])), null);
				g.drawString(tc.drumlist[l+viewpos], 4, 20+16*l+13);
			}
			g.kglColor1ui(0xff);
			GameSetting set = GameSetting.getSetting();
			// The title is drawn twice, one pixel apart, to thicken it.
			g.drawString(set.getLocalText("$myroom.kdjp.label.drumsetlist"), 20, 15);
			g.drawString(set.getLocalText("$myroom.kdjp.label.drumsetlist"), 21, 15);
			g.kglSetEnable(3042, false);
		}
		
		@Override
		protected boolean processMouseEvent(MouseEvent e) {
			switch(e.getID()){
			case 501:
			case 504:
				// Rows are 16 px below the 20 px header: y=60 gives row 2, and y=0 gives -1, which
				// is clamped to row 0.
				int i = (e.getY()-20)/16;
				tc.seltrack.voiceid = KMath.clamp(i, 0, viewnum-1)+viewpos;
				synchronized(tc){
					// This is List.load, which scrolls the list to the new voice; the outer panel
					// reloads last.
					load();
					tc.voiceUpdated();
					tc.trackpanel.load();
					DrumSetPanel.this.load();
				}
				break;
			case 505:
				// Holding Ctrl moves 8 voices per wheel step; a positive rotation lowers voiceid.
				int d = e.isControlDown()?8:1;
				tc.seltrack.voiceid = KMath.clamp(tc.seltrack.voiceid-e.getWheelRotation()*d, 0, 255);
				synchronized(tc){
					load();
					tc.voiceUpdated();
					tc.trackpanel.load();
					DrumSetPanel.this.load();
				}
				break;
			}
			return super.processMouseEvent(e);
		}
		
		void load(){
			// Keeps the selection visible: with voiceid 30 and viewpos 0, viewpos becomes
			// 30-21+1=10, so the selection sits on the bottom row.
			if(viewpos>tc.seltrack.voiceid)
				viewpos = tc.seltrack.voiceid;
			if(viewpos<tc.seltrack.voiceid-viewnum+1)
				viewpos = tc.seltrack.voiceid-viewnum+1;
		}
	}
}
