/*
 * Draws text from one pre-rendered glyph sheet uploaded as a single texture, with every glyph from
 * beginchr to endchr built up front holding its sheet texture coordinates and pixel width. String
 * draws bind the texture and open one quad batch once, let each glyph emit its four vertices with
 * checkreg false, then end and unbind; the public per-glyph draws do that binding themselves. A
 * newline returns x to the starting x and adds the scaled line height to y.
 */
package raldelin.gfx.font;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;

public class SingleBitmapFont extends GLFont {
	BitmapFontData data;
	Texture texture;
	BitmapFontData.Bitmap bmp;
	BitmapCharacter[] chars;
	
	float lsb;
	float ascent;
	float descent;
	float height;
	
	int texw;
	int texh;
	
	class BitmapCharacter extends FontCharacter {
		int chr;
		float u1, v1, u2, v2;
		float w;
		float advance;
		
		BitmapCharacter(int ch) {
			chr = ch;
			w = data.getChrWidth(ch);
			u1 = bmp.getX(ch);
			v1 = bmp.getY(ch);
			u2 = u1 + w * bmp.iw;
			// v2 is v1 minus chrh - 1 steps of bmp.ih; for example v1 = 0.5, chrh = 17 and ih =
			// 1/256 give v2 = 0.5 - 16/256 = 0.4375.
			v2 = v1 - (bmp.chrh - 1) * bmp.ih;
			advance = w;
		}
		
		public float getAscent() {
			return SingleBitmapFont.this.ascent;
		}
		
		public float getDescent() {
			return SingleBitmapFont.this.descent;
		}
		
		public float getLSB() {
			return SingleBitmapFont.this.lsb;
		}
		
		public float getAdvance() {
			return advance;
		}
		
		public void draw(float x, float y, GLGraphics g) {
			draw(x, y, 1.0f, g, true);
		}
		
		public void draw(float x, float y, float scale, GLGraphics g) {
			draw(x, y, scale, g, true);
		}
		
		public void draw(float x, float y, GLFontLayout layout, GLGraphics g) {
			draw(x, y, layout.widthscale, layout.heightscale, layout.italicangle, g, true);
		}
		
		void draw(float x, float y, float size, GLGraphics g, boolean checkreg) {
			if(checkreg) {
				bindTexture(g);
				g.kglBegin(7); // quads
			}
			
			float _x1, _y1, _x2, _y2;
			// Positions are truncated to whole pixels and lsb is added unscaled; x = 10.7 with lsb
			// = 1 gives _x1 = 11. The top edge sits baseline rows above y, and y grows downward
			// across the quad.
			_x1 = (int)(x + SingleBitmapFont.this.lsb);
			_y1 = (int)(y - bmp.baseline * size);
			_x2 = _x1 + w * size;
			_y2 = _y1 + (bmp.chrh - 1) * size;
			
			g.kglT2fV2f(u1, v1, _x1, _y1);
			g.kglT2fV2f(u1, v2, _x1, _y2);
			g.kglT2fV2f(u2, v2, _x2, _y2);
			g.kglT2fV2f(u2, v1, _x2, _y1);
			
			if(checkreg) {
				g.kglEnd();
				texture.unbind(g);
			}
		}
		
		public void draw(float x, float y, float wsc, float hsc, float ita, GLGraphics g, boolean checkreg) {
			if(checkreg) {
				bindTexture(g);
				g.kglBegin(7); // quads
			}
			
			// The slant shifts only the two top vertices right by ita times ascent, truncated; ita
			// = 0.2 and ascent = 10 shear the top by 2 pixels while the bottom stays put.
			float _ita = (int)(ita * SingleBitmapFont.this.ascent), _x1, _y1, _x2, _y2;
			_x1 = (int)(x + SingleBitmapFont.this.lsb);
			_y1 = (int)(y - bmp.baseline * hsc);
			_x2 = _x1 + w * wsc;
			_y2 = _y1 + (bmp.chrh - 1) * hsc;
			
			g.kglT2fV2f(u1, v1, _x1 + _ita, _y1);
			g.kglT2fV2f(u1, v2, _x1,        _y2);
			g.kglT2fV2f(u2, v2, _x2,        _y2);
			g.kglT2fV2f(u2, v1, _x2 + _ita, _y1);
			
			if(checkreg) {
				g.kglEnd();
				texture.unbind(g);
			}
		}
	}
	
	SingleBitmapFont(BitmapFontData fd) {
		data = fd;
		bmp = fd.bitmap[0];
		texture = new GLImageTexture(bmp);
		
		texw = bmp.getWidth();
		texh = bmp.getHeight();
		
		this.height = fd.height;
		this.ascent = bmp.ascent;
		this.descent = bmp.descent;
		this.lsb = fd.lsb;
		
		// Slot i holds code i + beginchr; beginchr 32 and endchr 126 give 95 slots.
		chars = new BitmapCharacter[bmp.endchr - bmp.beginchr + 1];
		for(int i = 0; i < chars.length; i++)
			chars[i] = new BitmapCharacter(i + bmp.beginchr);
	}
	
	public BitmapFontData getBitmapFontData() {
		return data;
	}
	
	public int getSize() {
		return data.fontsize;
	}
	
	public void draw(String s, int st, int en, float x, float y, GLGraphics g) {
		draw(s, st, en, x, y, 1.0f, g);
	}
	
	public void draw(String s, int st, int en, float x, float y, float scale, GLGraphics g) {
		// A zero or negative scale returns before the texture is bound, so nothing is drawn.
		if(scale <= 0) return;

		bindTexture(g);
		float x0 = x;

		g.kglBegin(7); // quads
		for(int i = st; i < en; i++) {
			char c = s.charAt(i);
			if(c == '\n') {
				x = x0;
				y += height * scale;
				continue;
			}
			BitmapCharacter bc = (BitmapCharacter)getCharacter(c);
			bc.draw(x, y, scale, g, false);
			x += bc.w * scale;
		}
		g.kglEnd();
		texture.unbind(g);
	}
	
	public void draw(String s, int st, int en, float x, float y, GLFontLayout layout, GLGraphics g) {
		bindTexture(g);
		float wsc = layout.widthscale, hsc = layout.heightscale, ita = layout.italicangle;
		float x0 = x;

		g.kglBegin(7); // quads
		for(int i = st; i < en; i++) {
			char c = s.charAt(i);
			if(c == '\n') {
				x = x0;
				y += height * hsc;
				continue;
			}
			BitmapCharacter bc = (BitmapCharacter)getCharacter(c);
			bc.draw(x, y, wsc, hsc, ita, g, false);
			// layout.advance is added unscaled after every glyph, on top of the scaled width.
			x += bc.w * wsc + layout.advance;
		}
		g.kglEnd();
		texture.unbind(g);
	}
	
	public FontCharacter getCharacter(char c) {
		// Codes below beginchr, or above endchr, fall back to chars[0], the beginchr glyph.
		if(c < bmp.beginchr || c > bmp.endchr) return chars[0];
		return chars[c - bmp.beginchr];
	}
	
	/**
	 * Every glyph is already built in the constructor, so these loops only perform lookups.
	 */
	public void preCache(int start, int end) {
		for(int i = start; i < end; i++)
			getCharacter((char)i);
	}
	
	public void preCache(String s) {
		int len = s.length();
		for(int i = 0; i < len; i++)
			getCharacter(s.charAt(i));
	}
	
	public float getAscent() {
		return ascent;
	}
	
	public float getDescent() {
		return descent;
	}
	
	public float getHeight() {
		return height;
	}
	
	public float getStringWidth(String s) {
		return getStringWidth(s, 0, s.length());
	}
	
	/**
	 * Sums unscaled advances, which equal each glyph's width, and counts a newline like any other
	 * code rather than starting a new line.
	 */
	public float getStringWidth(String s, int start, int end) {
		float w = 0;
		for(int i = start; i < end; i++)
			w += getCharacter(s.charAt(i)).getAdvance();
		return w;
	}
	
	/**
	 * Binding is tried first; if it fails the texture is registered and bound again, and a failed
	 * registration throws IllegalStateException.
	 */
	void bindTexture(GLGraphics g) {
		if(!texture.bind(g)) {
			if(!texture.register(g))
				throw new IllegalStateException("Texture couldn't be registered.");
			texture.bind(g);
		}
	}
}
