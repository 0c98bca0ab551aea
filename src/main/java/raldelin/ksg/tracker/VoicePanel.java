/*
 * Edits one synth voice, a short array in SoundBank.voice chosen by the current track's voiceid.
 * It is laid out as parameter groups beside a scrolling list of 256 voices. load() takes that
 * array as reg and pushes it into every group. Arrow keys, list clicks and the mouse wheel change
 * voiceid and then call loadVoice(), which refreshes this panel, the track panel and this panel
 * again while holding tc's lock. valueChanged() switches which of four mod slots is edited and
 * renames the voice by rebuilding its array.
 */
package raldelin.ksg.tracker;

import ga2.setting.GameSetting;

import raldelin.geom.KMath;
import raldelin.ksg.SoundBank;
import raldelin.kwt.Component;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

public class VoicePanel extends ParamPanel {

	Name name;
	Synth synth;
	VCO vco1;
	VCO vco2;
	Noise noise;
	VCF vcf;
	Gride gride;
	TCComponent.RadioButton modSelect;
	/**
	 * Edits one of four mod slots; modSelect moves its regoffs in steps of 4, starting from 15.
	 */
	Mod mod;
	Efx efx1;
	Efx efx2;
	List list;
	
	public VoicePanel( TrackerCanvas tc ) {
		super( tc );
		setRect( 134, 50, 512, 364 );
		GameSetting set = GameSetting.getSetting();
		
		name = new Name();
		name.setRect( 6, 0, 256, 46 );
		add( name );

		synth = new Synth();
		synth.setRect( 6, 24, 256, 46 );
		add( synth );

		String s = set.getLocalText( "$myroom.kdjp.label.vco" );
		// Both VCOs use the same layout and differ only in the regoffs they get, 0 or 4.
		vco1 = new VCO( s+"1", 0 );
		vco1.setRect( 6, 74, 126, 150 );
		add( vco1 );

		vco2 = new VCO( s+"2", 4 );
		vco2.setRect( 136, 74, 126, 150 );
		add( vco2 );
		
		noise = new Noise();
		noise.setRect( 6, 230, 126, 86 );
		add( noise );

		vcf = new VCF();
		vcf.setRect( 136, 230, 126, 86 );
		add( vcf );
		
		gride = new Gride();
		gride.setRect( 6, 322, 256, 30 );
		add( gride );
		
		modSelect = new TCComponent.RadioButton(
				new String[]{ "1", "2", "3", "4" } , 1, -855677185 );
		modSelect.setRect( 266, 2, 126, 20 );
		add( modSelect );
		modSelect.addTCListener( this );
			
		mod = new Mod( false );
		mod.regoffs = 15;
		mod.setRect( 266, 24, 126, 144 );
		add( mod );
		
		s = set.getLocalText( "$myroom.kdjp.label.efx" );
		// The two effect groups differ only in their offsets, 31 and 33.
		efx1 = new Efx( s+"1", 31 );
		efx1.setRect( 266, 172, 126, 88 );
		add( efx1 );

		efx2 = new Efx( s+"2", 33 );
		efx2.setRect( 266, 264, 126, 88 );
		add( efx2 );

		list = new List();
		list.setRect( 396, 0, 110, 360 );
		add( list );
	}
	
	/**
	 * The panel is shown only in edit mode 1 with track type 0, but the voice is read whenever the
	 * track type is 0, even while hidden. substring(4) drops the first four characters of the
	 * voice-list entry, so an entry must have at least four.
	 */
	void load() {
		setVisible( tc.editmode==1
				&& tc.trtype==0 );
		if ( tc.trtype==0 ) {
			reg = SoundBank.voice[tc.seltrack.voiceid];
			name.name.setText( tc.voicelist[tc.seltrack.voiceid].substring(4) );
			name.load( reg );
			synth.load( reg );
			vco1.load( reg );
			vco2.load( reg );
			noise.load( reg );
			vcf.load( reg );
			gride.load( reg );
			mod.load( reg );
			efx1.load( reg );
			efx2.load( reg );
			list.load();
		}
	}
	
	/**
	 * Runs after every change of the selected voice, from keys, list clicks or the wheel.
	 */
	public void loadVoice() {
		synchronized( tc ) {
			// 第2ロードまでの隙間で逆の処理が行われないようにする
			load();
			tc.voiceUpdated();
			tc.trackpanel.load();
			load();			// trackpanelのロード結果で変化が生じるパラメータを直す
		}
	}
	
	boolean pressed( KeyEvent e ) {
		int code = e.getKeyCode();
		switch( code ) {
		case 38:	// up
		case 40:	// down
		case 33:	// page up
		case 34:	// page down
			// Up and down step by one voice, page keys by 21, which is one screen of List rows.
			// The result is clamped to 0..255, so page up from voice 10 stops at 0.
			int d = code==38?-1: code==40?1: code==33?-21:21;
			tc.seltrack.voiceid = KMath.clamp( tc.seltrack.voiceid+d, 0, 255 );
			loadVoice();
			break;

		case 37:	// left
		case 39:	// right
			int tr = tc.seltrackidx + ( e.getKeyCode()==37 ? -1: 1 );
			// Track selection wraps around: with 8 tracks, left from track 0 goes to 7 and right
			// from 7 goes to 0.
			tr = tr<0 ? tc.data.trnum-1 : tr>=tc.data.trnum ? 0: tr;
			tc.moveTrack( tr, false );
			repaint();
			break;
		
		case 67:	// C
			// Only Ctrl+C without Shift copies the voice; consuming it keeps other handlers from
			// seeing the key.
			if ( e.isControlDown() && !e.isShiftDown() ) {
				tc.copyVoice();
				tc.commonpanel.copy.blink();
				e.consume();
			}
			break;
		}
		// Returns false in every case, including keys it has handled.
		return false;
	}

	@Override
	public void valueChanged( TCComponent c, int v ) {
		if ( c==modSelect ) {
			// Slot v maps to offset 15+4v, so slot 2 edits from offset 23; the mod group is then
			// reloaded from the same reg.
			mod.regoffs = 15 + (v<<2);
			synchronized( this.tc ) {
				mod.load( reg );
			}
		}
		else if ( c==name.name ) {
			synchronized( this.tc ) {
				String vstr = name.name.fig.getText();
				String vname = vstr.trim();
				// The new array keeps the first 36 parameter values and stores the trimmed name
				// after them, one char per short; "Bass" gives 40 entries and an empty name gives
				// exactly 36. The current voice array must hold at least 36 entries, or arraycopy
				// throws.
				short[] voiceData = new short[ 36+vname.length() ];
				System.arraycopy( SoundBank.voice[this.tc.seltrack.voiceid], 0, voiceData, 0, 36 );
				for (int l=0; l<vname.length(); l++) {
					voiceData[36+l] = (short) vname.charAt( l );
				}
				// Both SoundBank and reg now point to the new array, so later edits reach the
				// renamed voice; buildVoiceList then regenerates the displayed names.
				SoundBank.voice[this.tc.seltrack.voiceid] = reg = voiceData;
				this.tc.buildVoiceList();
			}
		}
	}
	
	class List extends Component {
		
		/**
		 * viewnum rows are visible at once, starting at voice index viewpos.
		 */
		int viewnum = 21;
		int viewpos;

		@Override
		public void paint( KWTGraphics g ) {
			g.setStroke( TCComponent.borders, null );
			g.drawRect( 0, 0, 104, 360, 0 );
			// title
			g.setFill( -1 );
			g.fillRect( 0, 0, 104, 20, 0 );
			// 選択項目
			int i = tc.seltrack.voiceid;
			g.setFill( -13434625 );
			// The highlight sits below the 20-pixel title bar, one 16-pixel row per voice counted
			// from viewpos.
			g.fillRect( 1, 20+(i-viewpos)*16, 102, 16, 0 );
			// 文字列描画
			g.kglSetEnable( 3042, true );	// GL_BLEND
			g.kglSetBlend( 1 );
			g.kglColor1ui( -1 );
			for (int l=0; l<viewnum; l++) {
				g.setFont( KWTManager.getLibrary().getFont( getFontName( tc.voicelist[ l+viewpos ] )), null );
				// Reads voicelist[viewpos..viewpos+20]; Name.load keeps viewpos at or below 235,
				// so the last index read is 255.
				g.drawString( tc.voicelist[ l+viewpos ], 4, 33+16*l );
			}
			g.kglColor1ui( 0xff );
			GameSetting set = GameSetting.getSetting();
			String s = set.getLocalText( "$myroom.kdjp.label.voicelist" );
			// The title is drawn twice, one pixel apart, which thickens its strokes.
			g.drawString( s, 20, 15 );
			g.drawString( s, 21, 15 );
			g.kglSetEnable( 3042, false );	// 必要？
		}
		
		@Override
		protected boolean processMouseEvent( MouseEvent e ) {
			switch ( e.getID() ) {
			case 501:
			case 504:
				// Converts the pointer's y into a row below the title; y=52 gives row 2. The row
				// is clamped to 0..20, so points on the title select the top row.
				int i = ( e.getY()-20 ) / 16;
				tc.seltrack.voiceid = KMath.clamp( i, 0, viewnum-1 )+viewpos;
				loadVoice();
				break;
			
			case 505:	// wheel
				int d = e.isControlDown() ? 8: 1;
				// Each wheel step moves the selection by one voice, or by 8 with Ctrl held,
				// against the sign of the rotation, clamped to 0..255.
				tc.seltrack.voiceid = KMath.clamp( tc.seltrack.voiceid-e.getWheelRotation()*d, 0, 255 );
				loadVoice();
				break;
			}
			// The event is always passed on to the superclass, whether or not it was handled here.
			return super.processMouseEvent( e );
		}
		
		/**
		 * Scrolls only as far as needed to keep the selected voice in view: with voiceid 30 and
		 * viewpos 0, viewpos becomes 10 and rows 10..30 are shown.
		 */
		void load() {
			if ( viewpos > tc.seltrack.voiceid )
				viewpos = tc.seltrack.voiceid;
			if ( viewpos < tc.seltrack.voiceid-viewnum+1 )
				viewpos = tc.seltrack.voiceid-viewnum+1;
		}
		
	}
	
	class Name extends ParameterContainer {
		
		/**
		 * Its listener is the enclosing panel, so editing the text goes to valueChanged and
		 * renames the voice.
		 */
		TCComponent.Input name;
		TCComponent.NumSlider level;
		TCComponent.Checkbox velo;
		
		Name() {
			GameSetting set = GameSetting.getSetting();
			
			name = new TCComponent.Input();
			level = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			velo = new TCComponent.Checkbox( set.getLocalText( "$myroom.kdjp.label.v" ), -13434625, -6749953 );

			name.setRect( 36, 6, 80, 16 );
			level.setRect( 144, 6, 80, 16 );
			velo.setRect( 228, 6, 24, 16 );
			add( name );
			// Level and the velocity checkbox both use register 35 with different second
			// arguments, 0 and 1; 35 is the last of the 36 values kept by a rename.
			addSlider( level, 35, 0 );
			addSlider( velo, 35, 1 );
			
			label( set.getLocalText( "$myroom.kdjp.label.name" ), -6749953, 4, 6 );
			label( set.getLocalText( "$myroom.kdjp.label.lv" ), -6749953, 124, 6 );
			name.addTCListener( VoicePanel.this );
		}
		
	}
	
	class Synth extends ParameterContainer {

		TCComponent.SelectBox mode;
		TCComponent.NumSlider p1;
		TCComponent.NumSlider p2;
		TextFigure lp1;
		TextFigure lp2;
		
		Synth() {
			GameSetting set = GameSetting.getSetting();
			setTitle( set.getLocalText( "$myroom.kdjp.label.synth" ) );
			
			mode = new TCComponent.SelectBox( 0, -6749953 );
			p1 = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			p2 = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			
			// Eight synth modes; the selected mode goes to register 8, and the two parameters
			// beside it go to register 9.
			String s[] = new String[] {
					set.getLocalText( "$myroom.kdjp.label.off" ),
					set.getLocalText( "$myroom.kdjp.label.dualosc" ),
					set.getLocalText( "$myroom.kdjp.label.fm" ),
					set.getLocalText( "$myroom.kdjp.label.fmpcm" ),
					set.getLocalText( "$myroom.kdjp.label.fmring" ),
					set.getLocalText( "$myroom.kdjp.label.unison" ),
					set.getLocalText( "$myroom.kdjp.label.comb" ),
					set.getLocalText( "$myroom.kdjp.label.vowel" ),
					};
			mode.setList( s );
			
			mode.setRect( 36, 20, 86, 16 );
			p1.setRect( 166, 10, 86, 16 );
			p2.setRect( 166, 28, 86, 16 );
			addSelectBox( mode, 8, 0 );
			addSlider( p1, 9, 0 );
			addSlider( p2, 9, 1 );
			label( set.getLocalText( "$myroom.kdjp.label.mode" ), -6749953, 4, 20 );
			// The parameter labels are kept as fields, unlike the other labels.
			lp1 = label( set.getLocalText( "$myroom.kdjp.label.p" )+"1",
					-6749953, 130, 10 );
			lp2 = label( set.getLocalText( "$myroom.kdjp.label.p" )+"2",
					-6749953, 130, 28 );
		}
		
	}
	
	class VCO extends ParameterContainer {
		
		TCComponent.SelectBox wav;
		TCComponent.NumSlider attack;
		TCComponent.NumSlider decay;
		TCComponent.NumSlider sustain;
		TCComponent.NumSlider release;
		TCComponent.NumSlider trns;
		TCComponent.NumSlider ksr;
		
		VCO( String title, final int offset ) {
			setTitle( title );
			GameSetting set = GameSetting.getSetting();
			
			wav = new TCComponent.SelectBox( 0, -6749953 );
			attack = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			decay = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			sustain = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			release = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			trns = new TCComponent.NumSlider( 0, -13434625, -6749953 );
			ksr = new TCComponent.NumSlider( 0, -13434625, -6749953 );

			regoffs = offset;
			final String w = set.getLocalText( "$myroom.kdjp.label.wav" );
			// Offers 256 waveforms, each named by the localized label followed by its index.
			String s[] = new String[256];
			for (int l=0; l<256; l++) {
				s[l] = w+l;
			}
			wav.setList( s );
			
			wav.setRect( 36, 14, 86, 16 );
			attack.setRect( 36, 36, 86, 16 );
			decay.setRect( 36, 54, 86, 16 );
			sustain.setRect( 36, 72, 86, 16 );
			release.setRect( 36, 90, 86, 16 );
			trns.setRect( 36, 112, 86, 16 );
			ksr.setRect( 36, 130, 86, 16 );
			addSelectBox( wav, 0, 0 );
			addSlider( attack, 1, 0 );
			addSlider( decay, 1, 1 );
			addSlider( sustain, 2, 0 );
			addSlider( release, 2, 1 );
			addSlider( trns, 3, 2 );
			addSlider( ksr, 3, 3 );

			// Transpose accepts -48..48; the other sliders keep their default range.
			trns.setRange( -48, 48 );
			label( set.getLocalText( "$myroom.kdjp.label.wav" ), -6749953, 4, 14 );
			label( set.getLocalText( "$myroom.kdjp.label.a" ), -6749953, 4, 36 );
			label( set.getLocalText( "$myroom.kdjp.label.d" ), -6749953, 4, 54 );
			label( set.getLocalText( "$myroom.kdjp.label.s" ), -6749953, 4, 72 );
			label( set.getLocalText( "$myroom.kdjp.label.r" ), -6749953, 4, 90 );
			label( set.getLocalText( "$myroom.kdjp.label.trns" ), -6749953, 4, 112 );
			label( set.getLocalText( "$myroom.kdjp.label.ksr" ), -6749953, 4, 130 );
		}
		
	}
	
	class Gride extends ParameterContainer {
		
		TCComponent.SelectBox type;
		TCComponent.NumSlider depth;
		
		Gride() {
			GameSetting set = GameSetting.getSetting();
			setTitle( set.getLocalText( "$myroom.kdjp.label.gride" ) );
			
			// Gride draws in colours other than the ones the other groups use.
			type = new TCComponent.SelectBox( 0, 0x66ffffff );
			depth = new TCComponent.NumSlider( 0, 0x339999ff, 0x66ffffff );
			
			String s[] = new String[] {
					set.getLocalText( "$myroom.kdjp.label.linear" ) + "1",
					set.getLocalText( "$myroom.kdjp.label.linear" ) + "2",
					set.getLocalText( "$myroom.kdjp.label.quad" ) + "1",
					set.getLocalText( "$myroom.kdjp.label.quad" ) + "2"
			};
			type.setList( s );
			
			type.setRect( 36, 12, 86, 16 );
			depth.setRect( 166, 12, 86, 16 );
			// The glide type and depth share register 14, with second arguments 0 and 1.
			addSelectBox( type, 14, 0 );
			addSlider( depth, 14, 1 );

			label( set.getLocalText( "$myroom.kdjp.label.type" ), 0x66ffffff, 4, 12 );
			label( set.getLocalText( "$myroom.kdjp.label.depth" ), 0x66ffffff, 132, 12 );
		}
		
	}
	
}
