/*
 * Builds the tracker's parameter panels, each of which maps on-screen controls onto bit fields of
 * a shared array of 16-bit registers. Each control is registered with a register index and a
 * position code that selects a byte, nibble, bit or whole word. load copies register values into
 * the controls. A control change comes back through valueChanged, which writes the field into the
 * enclosing panel's reg array and notifies tc, all while holding tc's lock. getFontName picks the
 * font for every title and label, so glyph choice depends on the language setting and the first
 * character.
 */
package raldelin.ksg.tracker;

import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;

/**
 * ParamPanel - パラメータ設定パネル
 */
public class ParamPanel extends TrackerCanvas.TCContainer {

	TrackerCanvas tc;
	short[] reg;

	public ParamPanel (TrackerCanvas t) {
		tc = t;
	}

	/** 中国語設定時、文字列の先頭文字に応じてフォント名を返す */
	public static String getFontName (String str) {
		// Outside the "cn" language, and for a null or empty string, the result is always "ksg".
		// Under "cn", only the first character decides: "+5" or "A1" give "ksg", while a string
		// starting with any other character, such as a CJK ideograph, gives "gothic".
		GameSetting gs = GameSetting.getSetting();
		if(str != null && str.length() > 0 && gs.isLanguage("cn")){
			if (isunicode(str)) {
				return "ksg";
			}
			String ws = str.substring(0, 1);
			if(ws.equals("+") || ws.equals("-") || ws.matches("[0-9a-zA-Z]+")){
				return "ksg";
			}
			return "gothic";
		}
		return "ksg";
	}

	/**
	 * 文字列が特定の制御文字で始まっていればtrue
	 */
	static boolean isunicode (String s) {
		// Only the first character is compared, against this fixed set of control characters; an
		// empty string matches none of them and returns false.
		final String[] unicodes = {
			"\1","\2","\3","\5","\6","\7","\b","\t","\13","\f",
		};
		for (int i = 0; i < unicodes.length; i++) {
			if (s.startsWith(unicodes[i])) {
				return true;
			}
		}
		return false;
	}

	/** 個別のパラメータパネルのベースコンテナ */
	class ParameterContainer extends Container implements TCListener {

		/** SelectBoxとかそういったリスナから値の変更情報を受け取るリスト */
		ArrayList selects = new ArrayList();
		/**
		 * Components added through addSlider; they are kept apart from selects so that only
		 * sliders get a value range.
		 */
		ArrayList sliders = new ArrayList();
		/** KWTレジスタ値の番地のオフセット */
		int regoffs;
		/** タイトル */
		String title = null;
		int titlew = 16;

		void setTitle (String title) {
			this.title = title;
			// The width is measured with the same font that paint uses for the title, plus 8
			// pixels of margin.
			titlew = (int)KWTManager.getLibrary().getFont(getFontName(title)).getStringWidth(title) + 8;
		}

		public void paint (KWTGraphics g) {
			if (title != null) {
				g.kglSetEnable(3042, true);
				g.kglSetBlend(4);
				g.kglColor1ui(0x1e3c3cff);
				// The background is drawn before super.paint so that child controls appear on top
				// of it.
				TrackerCanvas.c08.draw(0, 4, bnd.w, bnd.h-1, g);
				g.kglSetBlend(1);
				g.setFont(KWTManager.getLibrary().getFont(getFontName(title)), null);
				g.kglColor1ui(0xffffffff);
				g.drawString(title, 10, 10);
				g.kglSetEnable(3042, false);
			}
			super.paint(g);
		}

		/** ラベルを追加 */
		TextFigure label (String str, int col, int x, int y) {
			TextFigure tf = new TextFigure(str, ParamPanel.getFontName(str));
			// The text is shifted 2 pixels down from the given y to line up with controls placed
			// at the same y.
			tf.setRect(x, y+2, 10, 10);
			tf.setColor(new KWTColor(col));
			addFigure(tf);
			return tf;
		}

		void addSelectBox (TCComponent.SelectBox cb, int regidx, int regpos) {
			selects.add(cb);
			// ref pairs the register number, before regoffs is added, with the position code read
			// by getRegValue and setRegValue.
			cb.ref = new int[]{regidx, regpos};
			cb.addTCListener(this);
			add(cb);
		}

		void addSlider (TCComponent cb, int regidx, int regpos) {
			sliders.add(cb);
			// Each range matches what getRegValue can return for that position. For example,
			// positions 2 and 3 are sign-extended bytes, -127..127, and positions 7, 9 and 11 are
			// signed nibbles, -8..7. For any other position the range is left as it was.
			switch (regpos) {
				case 0: case 1: cb.setRange(0, 255); break;
				case 2: case 3: cb.setRange(-127, 127); break;
				case 4: cb.setRange(0, 65535); break;
				case 5: cb.setRange(-32767, 32767); break;
				case 6:  case 8: cb.setRange(0, 15); break;
				case 7:  case 9: case 11: cb.setRange(-8, 7); break;
				case 12: cb.setRange(0, 7); break;
				case 13: cb.setRange(0, 1); break;
			}
			cb.ref = new int[]{regidx, regpos};
			cb.addTCListener(this);
			add(cb);
		}

		/*
		 * ref = {レジスタ番号, 位置}。位置に応じてバイト/ニブル/ビット単位で
		 * 値を取り出す。符号付きの位置は符号拡張する。
		 */

		/* SelectBoxおよびSlider用 */
		private int getRegValue (TCComponent c, short[] r) {
			// Positions 2, 3, 5, 7, 9 and 11 are signed, and the rest are unsigned. Example for
			// position 7 with r[rg] = 0x00F0: (byte)0xF0 is -16, and -16 >> 4 is -1, which is the
			// signed value of bits 4-7. Positions outside these cases read as 0.
			int rg = ((int[])c.ref)[0]+regoffs;
			int pos = ((int[])c.ref)[1];
			switch (pos) {
			case 0: return (r[rg] & 255);
			case 1: return (r[rg] >>> 8) & 255;
			case 2: return (byte)r[rg];
			case 3: return (byte)(r[rg] >>> 8);
			case 4: return (r[rg]&65535);
			case 5: return (r[rg]);
			case 6: return r[rg]&15;
			case 7: return (byte)r[rg] >> 4;
			case 8: return (r[rg] >>> 8) & 15;
			case 9: return (byte)(r[rg] >>> 8) >> 4;
			case 11: return (byte)((r[rg] >>> 4)&255) >> 4;
			case 12: return r[rg] >>> 12 & 7;
			case 13: return r[rg] >>> 15 & 1;
			}
			return 0;
		}
		private void setRegValue (TCComponent c, short[] r, int val) {
			int rg = ((int[])c.ref)[0]+regoffs;
			int pos = ((int[])c.ref)[1];
			switch (pos) {
			// Each case clears only its own bits and ORs in the masked value, so fields sharing a
			// register are kept. Example for position 7 with val = -1: (-1 & 15) << 4 is 0xF0, and
			// the read above returns -1 again. Signed and unsigned views of the same field share a
			// case.
			case 0: case 2: r[rg] = (short)((r[rg] & 0xff00)|(val & 255)); break;
			case 1: case 3: r[rg] = (short)(r[rg] & 255|((val & 255)  << 8)); break;
			case 4: case 5: r[rg] = (short)val; break;
			case 6: r[rg] = (short)((r[rg] & 0xfff0)|(val & 15)); break;
			case 7: r[rg] = (short)((r[rg] & 0xff0f)|((val & 15) << 4)); break;
			case 8: r[rg] = (short)((r[rg] & 0xf0ff)|((val & 15) << 8)); break;
			case 9: r[rg] = (short)((r[rg] & 0x0fff)|((val & 15) << 12)); break;
			case 11: r[rg] = (short)((r[rg] & 0xf0ff)|((val & 0x0f) << 8)); break;
			case 12: r[rg] = (short)((r[rg] & 0x8fff)|((val & 7) << 12)); break;
			case 13: r[rg] = (short)((r[rg] & 0x7fff)|((val & 1) << 15)); break;
			}
		}
		/* 全レジスタを設定 */
		void load (short[] r) {
			// Select boxes are filled first, then sliders, each from the same array r.
			for (int i = 0; i < selects.size(); i++) {
				TCComponent.SelectBox cb = (TCComponent.SelectBox)selects.get(i);
				cb.setValue(getRegValue(cb, r));
			}
			for (int i = 0; i < sliders.size(); i++) {
				TCComponent num = (TCComponent)sliders.get(i);
				num.setValue(getRegValue(num, r));
			}
		}
		/* コンポーネントの値の設定を受け取りリスト処理 */
		public void valueChanged (TCComponent src, int v) {
			for (int i = 0; i < selects.size(); i++) {
				if (src == selects.get(i)) {
					// The register write and the voiceUpdated notification happen under tc's
					// monitor, so they cannot interleave with other code synchronized on tc.
					// Writes go to the enclosing ParamPanel's reg, not to the array last given to
					// load.
					synchronized(tc) {
						setRegValue(src, reg, v);
						tc.voiceUpdated();
					}
					// Controls are matched by identity. The first match ends the search, so a
					// control listed in neither list is ignored.
					return;
				}
			}
			for (int i = 0; i < sliders.size(); i++) {
				if (src == sliders.get(i)) {
					synchronized(tc) {
						setRegValue(src, reg, v);
						tc.voiceUpdated();
					}
					return;
				}
			}
		}
	}

	class Noise extends ParameterContainer {

		TCComponent.Checkbox mul;
		TCComponent.NumSlider bits;
		TCComponent.NumSlider lv, color, decay;
		TCComponent.Ballance decn;

		Noise () {
			super();
			GameSetting gs = GameSetting.getSetting();
			setTitle(gs.getLocalText("$myroom.kdjp.label.noise"));

			bits = new TCComponent.NumSlider(0, 0xcc66ccff, 0xffccffff);
			mul = new TCComponent.Checkbox(gs.getLocalText("$myroom.kdjp.label.mul"), 0, 0xffccffff);
			lv = new TCComponent.NumSlider(0, 0xcc66ccff, 0xffccffff);
			color = new TCComponent.NumSlider(0, 0xcc66ccff, 0xffccffff);
			decay = new TCComponent.NumSlider(0, 0xcc66ccff, 0xffccffff);
			decn = new TCComponent.Ballance(0, 0xffccffff);

			bits.setRect(36, 14, 52, 16);
			mul.setRect(90, 14, 32, 16);
			lv.setRect(36, 32, 86, 16);
			color.setRect(36, 50, 86, 16);
			decay.setRect(36, 68, 52, 16);
			decn.setRect(90, 68, 32, 16);

			// Register 10: bits is the low nibble, mul is bits 4-7 as a signed nibble, and lv is
			// the high byte. Register 11: color is the low byte, decay is bits 8-11, and decn is
			// bits 12-15 as a signed nibble.
			addSlider(bits, 10, 6);
			addSlider(mul, 10, 7);
			addSlider(lv, 10, 1);
			addSlider(color, 11, 0);
			addSlider(decay, 11, 8);
			addSlider(decn, 11, 9);

			label(gs.getLocalText("$myroom.kdjp.label.bits"), 0xffccffff, 4, 14);
			label(gs.getLocalText("$myroom.kdjp.label.lv"), 0xffccffff, 4, 32);
			label(gs.getLocalText("$myroom.kdjp.label.color"), 0xffccffff, 4, 50);
			label(gs.getLocalText("$myroom.kdjp.label.decay"), 0xffccffff, 4, 68);
		}
	}

	class VCF extends ParameterContainer {

		TCComponent.SelectBox type;
		TCComponent.NumSlider cutoff, reso;

		VCF () {
			super();
			GameSetting gs = GameSetting.getSetting();
			setTitle(gs.getLocalText("$myroom.kdjp.label.vcf"));
			type = new TCComponent.SelectBox(0, 0x66ccffff);
			cutoff = new TCComponent.NumSlider(0, 0x3366ffff, 0x66ccffff);
			reso = new TCComponent.NumSlider(0, 0x3366ffff, 0x66ccffff);

			// VCFTYPE: 0=OFF,1=LP12,2=LP24,3=HP,4=BP
			type.setList(new String[]{
				gs.getLocalText("$myroom.kdjp.label.off"),
				gs.getLocalText("$myroom.kdjp.label.lp")+"12",
				gs.getLocalText("$myroom.kdjp.label.lp")+"24",
				gs.getLocalText("$myroom.kdjp.label.hp"),
				gs.getLocalText("$myroom.kdjp.label.bp"),
			});

			type.setRect(36, 14, 86, 16);
			cutoff.setRect(36, 36, 86, 16);
			reso.setRect(36, 54, 86, 16);

			// The type is the low byte of register 12; cutoff and resonance are the low and high
			// bytes of register 13.
			addSelectBox(type, 12, 0);
			addSlider(cutoff, 13, 0);
			addSlider(reso, 13, 1);

			label(gs.getLocalText("$myroom.kdjp.label.type"), 0x66ccffff, 4, 14);
			label(gs.getLocalText("$myroom.kdjp.label.freq"), 0x66ccffff, 4, 36);
			label(gs.getLocalText("$myroom.kdjp.label.reso"), 0x66ccffff, 4, 54);
		}

	}

	class Mod extends ParameterContainer {

		TCComponent.SelectBox type;
		TCComponent.SelectBox dst;
		TCComponent.Ballance amount;
		TCComponent.NumSlider a, b, c, d;
		TextFigure la, lb, lc, ld;

		/**
		 * @param dr trueならDrum。SynthとDrumでdstの選択肢が違う
		 */
		Mod (boolean dr) {
			super();
			GameSetting gs = GameSetting.getSetting();
			setTitle(gs.getLocalText("$myroom.kdjp.label.modulator"));
			type = new TCComponent.SelectBox(0, 0xccff66ff);
			type.setList(new String[]{
				gs.getLocalText("$myroom.kdjp.label.off"),
				gs.getLocalText("$myroom.kdjp.label.adsr"),
				gs.getLocalText("$myroom.kdjp.label.adsrrev"),
				gs.getLocalText("$myroom.kdjp.label.linear"),
				gs.getLocalText("$myroom.kdjp.label.sin"),
				gs.getLocalText("$myroom.kdjp.label.saw"),
				gs.getLocalText("$myroom.kdjp.label.tri"),
				gs.getLocalText("$myroom.kdjp.label.pulse"),
				gs.getLocalText("$myroom.kdjp.label.random"),
				gs.getLocalText("$myroom.kdjp.label.switch")+"1",
				gs.getLocalText("$myroom.kdjp.label.switch")+"2",
				gs.getLocalText("$myroom.kdjp.label.velocity"),
				gs.getLocalText("$myroom.kdjp.label.pitch"),
			});

			dst = new TCComponent.SelectBox(0, 0xccff66ff);
			if (!dr) {
				dst.setList(new String[]{
					gs.getLocalText("$myroom.kdjp.label.off"),
					gs.getLocalText("$myroom.kdjp.label.level"),
					gs.getLocalText("$myroom.kdjp.label.pitch"),
					gs.getLocalText("$myroom.kdjp.label.synth")+"1",
					gs.getLocalText("$myroom.kdjp.label.synth")+"2",
					gs.getLocalText("$myroom.kdjp.label.noiselv"),
					gs.getLocalText("$myroom.kdjp.label.noisecol"),
					gs.getLocalText("$myroom.kdjp.label.cutoff"),
					gs.getLocalText("$myroom.kdjp.label.reso"),
					gs.getLocalText("$myroom.kdjp.label.pan"),
					gs.getLocalText("$myroom.kdjp.label.gride"),
					gs.getLocalText("$myroom.kdjp.label.attack")+"1",
					gs.getLocalText("$myroom.kdjp.label.decay")+"1",
					gs.getLocalText("$myroom.kdjp.label.sustain")+"1",
					gs.getLocalText("$myroom.kdjp.label.attack")+"2",
					gs.getLocalText("$myroom.kdjp.label.decay")+"2",
					gs.getLocalText("$myroom.kdjp.label.sustain")+"2",
					gs.getLocalText("$myroom.kdjp.label.mod")+"1",
					gs.getLocalText("$myroom.kdjp.label.mod")+"2",
					gs.getLocalText("$myroom.kdjp.label.mod")+"3",
				});
			} else {
				// There is one "off" entry plus five destinations for each of 8 pads. Pad l fills
				// indices l*5+1 to l*5+5, so for l = 7 that is indices 36-40, giving 41 entries.
				String [] list = new String[41];
				int l;
				list[0] = gs.getLocalText("$myroom.kdjp.label.off");
				for (l = 0; l < 8; l++) {
					list[l*5+1] = (l+1) + ":" + gs.getLocalText("$myroom.kdjp.label.level");
					list[l*5+2] = (l+1) + ":" + gs.getLocalText("$myroom.kdjp.label.tune");
					list[l*5+3] = (l+1) + ":" + gs.getLocalText("$myroom.kdjp.label.pan");
					list[l*5+4] = (l+1) + ":" + gs.getLocalText("$myroom.kdjp.label.noiselv");
					list[l*5+5] = (l+1) + ":" + gs.getLocalText("$myroom.kdjp.label.noisecol");
				}
				dst.setList(list);
			}

			amount = new TCComponent.Ballance(0, 0x66cc00ff);
			a = new TCComponent.NumSlider(0, 0x66cc00ff, 0xccff66ff);
			b = new TCComponent.NumSlider(0, 0x66cc00ff, 0xccff66ff);
			c = new TCComponent.NumSlider(0, 0x66cc00ff, 0xccff66ff);
			d = new TCComponent.NumSlider(0, 0x66cc00ff, 0xccff66ff);

			type.setRect(36, 14, 86, 16);
			dst.setRect(36, 32, 86, 16);
			amount.setRect(36, 54, 86, 16);
			a.setRect(36, 72, 86, 16);
			b.setRect(36, 90, 86, 16);
			c.setRect(36, 108, 86, 16);
			d.setRect(36, 126, 86, 16);

			// Register 0 holds type in its low byte and dst in its high byte. amount is all of
			// register 1 as a signed word (-32767..32767). a/b and c/d are the low/high bytes of
			// registers 2 and 3.
			addSelectBox(type, 0, 0);
			addSelectBox(dst, 0, 1);
			addSlider(amount, 1, 5);
			addSlider(a, 2, 0);
			addSlider(b, 2, 1);
			addSlider(c, 3, 0);
			addSlider(d, 3, 1);

			label(gs.getLocalText("$myroom.kdjp.label.type"), 0xccff66ff, 4, 14);
			label(gs.getLocalText("$myroom.kdjp.label.dst"), 0xccff66ff, 4, 36);
			label(gs.getLocalText("$myroom.kdjp.label.amnt"), 0xccff66ff, 4, 54);
			la = label(gs.getLocalText("$myroom.kdjp.label.a"), 0xccff66ff, 4, 72);
			lb = label(gs.getLocalText("$myroom.kdjp.label.d"), 0xccff66ff, 4, 90);
			lc = label(gs.getLocalText("$myroom.kdjp.label.s"), 0xccff66ff, 4, 108);
			ld = label(gs.getLocalText("$myroom.kdjp.label.r"), 0xccff66ff, 4, 126);
		}
	}

	class Efx extends ParameterContainer {

		TCComponent.SelectBox type;
		TCComponent.NumSlider p1, p2, p3;

		/**
		 * @param title パネルのタイトル
		 * @param offs レジスタ番地のオフセット
		 */
		Efx (String title, int offs) {
			super();
			setTitle(title);
			GameSetting gs = GameSetting.getSetting();
			// This is set before any load; the same four controls then address registers offs and
			// offs+1.
			regoffs = offs;
			type = new TCComponent.SelectBox(0, 0xffff99ff);
			type.setList(new String[]{
				gs.getLocalText("$myroom.kdjp.label.off"),
				gs.getLocalText("$myroom.kdjp.label.reverb"),
				gs.getLocalText("$myroom.kdjp.label.delay"),
				gs.getLocalText("$myroom.kdjp.label.pingpong"),
				gs.getLocalText("$myroom.kdjp.label.eq"),
				gs.getLocalText("$myroom.kdjp.label.chorus"),
				gs.getLocalText("$myroom.kdjp.label.dist")
			});

			p1 = new TCComponent.NumSlider(0, 0xffcc00ff, 0xffff99ff);
			p2 = new TCComponent.NumSlider(0, 0xffcc00ff, 0xffff99ff);
			p3 = new TCComponent.NumSlider(0, 0xffcc00ff, 0xffff99ff);

			type.setRect(36, 14, 86, 16);
			p1.setRect(36, 34, 86, 16);
			p2.setRect(36, 52, 86, 16);
			p3.setRect(36, 70, 86, 16);

			// type and p1 share register offs as its low and high bytes; p2 and p3 are the two
			// bytes of offs+1.
			addSelectBox(type, 0, 0);
			addSlider(p1, 0, 1);
			addSlider(p2, 1, 0);
			addSlider(p3, 1, 1);

			label(gs.getLocalText("$myroom.kdjp.label.type"), 0xffff99ff, 4, 14);
			label(gs.getLocalText("$myroom.kdjp.label.p")+"1", 0xffff99ff, 4, 34);
			label(gs.getLocalText("$myroom.kdjp.label.p")+"2", 0xffff99ff, 4, 52);
			label(gs.getLocalText("$myroom.kdjp.label.p")+"3", 0xffff99ff, 4, 70);
		}
	}
}
