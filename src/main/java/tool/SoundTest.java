/*
 * Shows a 10 by 4 grid of buttons, each tied to a sound index from SoundManager, and plays a
 * button's sound when the matching keyboard key is pressed. The up and down arrows shift the whole
 * grid by 100 indices, within 0 to 1100.
 */
package tool;

import ga2.gfx.AmpedScene;

import raldelin.app.Sound;
import raldelin.gfx.GLConstants;
import raldelin.gfx.StaticModel;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.SoundManager;

public class SoundTest extends KWTApp implements GLConstants{

	static String keymap = "1234567890QWERTYUIOPASDFGHJKL;ZXCVBNM,./";
	SoundKey[] sb = new SoundKey[10*4];
	int sbase;
	
	@Override
	public void init(){

		StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());
		SoundManager.init();

		for(int i=0; i<sb.length; i++){
			sb[i] = new SoundKey();
			// Ten buttons per row, 78 pixels apart across and 40 down; for example, i=13 is column
			// 3, row 1, placed at (248, 60).
			sb[i].setRect(14+(i%10)*78,20+(i/10)*40,72,36);
			add(sb[i]);
		}
		
		setList(0);
	}

	@Override
	protected int getWidth(){
		return 800;
	}
	
	@Override
	protected Container createRoot(){
		return this;
	}

	void setList(int base){
		sbase = base;
		for(int i=0; i<sb.length; i++){
			// With base 100, sb[0] plays sound 100 and sb[39] plays sound 139.
			sb[i].setSound(base+i);
		}
	}

	@Override
	public boolean processKeyEvent(KeyEvent e){
		switch(e.getID()){
		case 401: // key pressed
			int ki = keyIndexOf(e.getKeyCode());
			if(ki>=0){
				if(sb[ki].snd!=null){
					// The down flag stays set until release, so key repeat does not play the sound
					// again.
					if(!sb[ki].down){
						sb[ki].snd.play(false);
						sb[ki].down = true;
						repaint();
					}
				}
			}else switch(e.getKeyCode()){
				case 38: // up
					setList(Math.max(0, sbase-100));
					return super.processKeyEvent(e);
				case 40: // down
					setList(Math.min(1100, sbase+100));
					return super.processKeyEvent(e);
			}
			break;
		case 402: // key released
			ki = keyIndexOf(e.getKeyCode());
			if(ki>=0){
				sb[ki].down = false;
				repaint();
			}
			break;
		}

		return super.processKeyEvent(e);
	}
	
	int keyIndexOf(int code){
		for(int i=0; i<keymap.length(); i++){
			// Compares characters with key codes; for example, code 81 matches 'Q' at index 10,
			// the first button of the second row.
			if(keymap.charAt(i)==code) return i;
		}
		return -1;
	}
	
	class SoundKey extends Container{
		boolean down;
		Sound snd;

		void setSound(int i){
			clear();
			snd = SoundManager.getSound(i);
			// Only buttons whose index has a sound get a label.
			if(snd!=null){
				TextFigure f = new TextFigure(""+i);
				f.setAlignment(1);
				f.setRect(0,2,bnd.w,14);
				addFigure(f);
			}
		}
		
		@Override
		public void paint(KWTGraphics g){
			if(down) g.setFill(0xcc3300ff);
			else g.setFill(0x666666ff);

			g.fillRect(0,0,bnd.w,bnd.h, 2);

			super.paint(g);
		}
	}

}
